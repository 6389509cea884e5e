/*
 * Stand-in for Yandex MapKit (com.yandex.mapkit), a native map library that is not available here.
 * A placemark: a point with an icon or a view (label); it keeps what the code sets on it.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private final ViewProvider view;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1;

    PlacemarkMapObject(Point geometry, ViewProvider view) {
        this.geometry = geometry;
        this.view = view;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    /** The view of a placemark made from a view (a label), else null. */
    public ViewProvider getView() {
        return view;
    }

    public ImageProvider getIcon() {
        return icon;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIconStyle(IconStyle style) {
        this.iconStyle = style;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
