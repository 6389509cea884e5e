/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not available here.
 * The map's own controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
