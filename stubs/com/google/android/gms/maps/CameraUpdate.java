/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not available here.
 * A camera move, made by CameraUpdateFactory: the new target and zoom (a negative zoom keeps the current one).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
