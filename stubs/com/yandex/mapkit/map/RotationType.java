/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * Whether a placemark's icon turns with the map.
 */
package com.yandex.mapkit.map;

public enum RotationType {
    NO_ROTATION,
    ROTATE
}
