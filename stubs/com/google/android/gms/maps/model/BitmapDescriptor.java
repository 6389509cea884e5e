/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not available here.
 * A marker icon; the stand-in only remembers which resource it is (0 for the default marker).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
