/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * A group of map objects; it keeps them in the order they were added (read them with traverse).
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection() {
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point, null));
    }

    public PlacemarkMapObject addPlacemark(Point point, ViewProvider view) {
        return add(new PlacemarkMapObject(point, view));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public void remove(MapObject mapObject) {
        children.remove(mapObject);
    }

    public void clear() {
        children.clear();
    }

    public void traverse(MapObjectVisitor visitor) {
        for (MapObject child : new ArrayList<>(children)) {
            if (child instanceof PlacemarkMapObject) {
                visitor.onPlacemarkVisited((PlacemarkMapObject) child);
            } else if (child instanceof PolylineMapObject) {
                visitor.onPolylineVisited((PolylineMapObject) child);
            } else if (child instanceof MapObjectCollection) {
                MapObjectCollection collection = (MapObjectCollection) child;
                if (visitor.onCollectionVisitStart(collection)) {
                    collection.traverse(visitor);
                    visitor.onCollectionVisitEnd(collection);
                }
            }
        }
    }

    private <T extends MapObject> T add(T child) {
        children.add(child);
        return child;
    }
}
