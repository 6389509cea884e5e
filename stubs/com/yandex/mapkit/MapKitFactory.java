/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * The entry point of the library; the stand-in has nothing to load and draws nothing.
 */
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKit INSTANCE = new MapKit() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    };

    private MapKitFactory() {
    }

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return INSTANCE;
    }
}
