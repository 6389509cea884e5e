/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * The library object that screens tell when they start and stop.
 */
package com.yandex.mapkit;

public interface MapKit {
    void onStart();

    void onStop();
}
