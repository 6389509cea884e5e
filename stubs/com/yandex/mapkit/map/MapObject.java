/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * Something put on the map (placemark, line, collection); it keeps what the code sets on it.
 */
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private boolean visible = true;
    private boolean draggable;
    private Object userData;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }
}
