/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which is not available here.
 * Receives the locations of a request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
