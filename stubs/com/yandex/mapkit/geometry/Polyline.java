/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * A broken line through points.
 */
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<Point> points;

    public Polyline(List<Point> points) {
        this.points = new ArrayList<>(points);
    }

    public List<Point> getPoints() {
        return points;
    }
}
