/*
 * Map overlay item that holds an ordered list of geo points for a path renderer. The no-argument
 * constructor anchors the item at (0,0) with the ic_point drawable, so Global.resources must
 * already be set.
 */
package com.minedor.mobilesales.map.yandex;

import android.graphics.drawable.Drawable;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PathOverlayItem extends OverlayItem {

	/**
	 * Ordered path vertices; consecutive pairs become drawn segments, and fewer than two points
	 * draws no line.
	 */
	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	public PathOverlayItem() {
		super(new GeoPoint(0,0), Global.resources.getDrawable(R.drawable.ic_point));
	}
	
	public PathOverlayItem(GeoPoint geoPoint, Drawable drawable) {
		super(geoPoint, drawable);
	}

}
