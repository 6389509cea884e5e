/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * How a camera move is animated; the stand-in moves the camera at once.
 */
package com.yandex.mapkit;

public class Animation {
    public enum Type {SMOOTH, LINEAR}

    public Animation(Type type, float duration) {
    }
}
