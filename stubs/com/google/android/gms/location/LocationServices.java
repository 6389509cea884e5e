/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which is not available here.
 * Hands out the fused location client, which works on android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
