/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not available here.
 * Told when the map of a SupportMapFragment is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
