/*
 * Map overlay that draws each PathOverlayItem as a blue polyline through its points, with black
 * direction arrows at higher zoom. The constructor installs a private renderer that reads the map
 * controller's current zoom to pick a stroke width. For each pair of neighbouring points, it
 * converts geo points to screen points and strokes one segment. compareTo returns 0 for every
 * other overlay.
 */
package com.minedor.mobilesales.map.yandex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YandexMapPathOverlay extends Overlay {

	public YandexMapPathOverlay(MapController mapController) {
		super(mapController);
		// The renderer keeps this overlay so it can reach the map controller for zoom and
		// screen-point projection during draw.
		this.setIRender(new PathOverlayIRender(this));
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}


	private class PathOverlayIRender extends OverlayIRender{

		Overlay mOverlay;

		public PathOverlayIRender(Overlay _this) {
			mOverlay = _this;
		}

		@Override
		public void draw(Canvas canvas, OverlayItem item) {
			super.draw(canvas, item);
			PathOverlayItem o = (PathOverlayItem) item; 
			// A single point or an empty list has no segment, so only the base drawing remains.
			if(o.points.size() < 2){
				return;
			}

			Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Recomputed on every draw so line and arrow size follow the zoom; at zoom 10, for
			// example, both get width 3 and 2.
			int pathSize = getPathStokeSize(mOverlay.getMapController().getZoomCurrent());

			paint.setStrokeWidth(pathSize);
			
			Paint arrowPaint = new Paint();
			arrowPaint.setColor(Color.BLACK);
			arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			arrowPaint.setStrokeWidth(pathSize-1);

			// n points give n-1 segments; segment i joins points i and i+1, and its arrow sits at
			// point i+1.
			for (int i = 0; i < o.points.size()-1; i++) {
				Path path = new Path();
				ScreenPoint geoPointFrom = mOverlay.getMapController().getScreenPoint(o.points.get(i));
				ScreenPoint geoPointTo = mOverlay.getMapController().getScreenPoint(o.points.get(i+1));
				path.moveTo(geoPointTo.getX(), geoPointTo.getY());
				path.lineTo(geoPointFrom.getX(), geoPointFrom.getY());
				canvas.drawPath(path, paint);
				// direction arrow at the segment end, only when the line is thick enough
				if(pathSize>4){
					// Segment direction in degrees in screen coordinates, where y grows downward,
					// for use with Canvas.rotate.
					float angle = (float) (180.0*Math.atan2((geoPointTo.getY() - geoPointFrom.getY()),(geoPointTo.getX() - geoPointFrom.getX()))/3.14);
					// The save and restore pair keep this rotation from carrying over into later
					// segments.
					canvas.save();
					// The triangle below is drawn with its apex at the end point and its base 8.66
					// px lower, so it points toward negative y. Adding 90 degrees turns that
					// direction onto the segment's heading.
					canvas.rotate(angle+90, geoPointTo.getX(), geoPointTo.getY());
					Path arrow = new Path();
					arrow.moveTo(geoPointTo.getX(), geoPointTo.getY());
					arrow.lineTo(geoPointTo.getX()+5, geoPointTo.getY()+8.66f);
					arrow.lineTo(geoPointTo.getX()-5, geoPointTo.getY()+8.66f);
					arrow.close();
					canvas.drawPath(arrow, arrowPaint);
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Picks stroke width in pixels from zoom bands: below 7 gives 1, below 9 gives 2, below 12
	 * gives 3, below 14 gives 4, below 16 gives 5, and anything else gives 6. For example, zoom
	 * 13.5 gives 4.
	 */
	private int getPathStokeSize(double zoomCurrent) {
		if (zoomCurrent < 7){
			return 1;
		} else if (zoomCurrent < 9) {
			return 2;
		} else if (zoomCurrent < 12) {
			return 3;
		} else if (zoomCurrent < 14){
			return 4;
		} else if (zoomCurrent < 16){
			return 5;
		} else {
			return 6;
		}
	}

}
