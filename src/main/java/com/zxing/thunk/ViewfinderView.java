package com.zxing.thunk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lies over the camera preview: darkens everything outside the framing
 * rectangle, draws a moving laser line and the points the decoder found.
 */
public final class ViewfinderView extends View implements ResultPointCallback {
	
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 80L;
	private static final int MAX_RESULT_POINTS = 20;
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor = 0x60000000;
	private final int frameColor = Color.WHITE;
	private final int laserColor = Color.RED;
	private final int resultPointColor = Color.YELLOW;
	private CameraManager cameraManager;
	private int scannerAlpha;
	private List<ResultPoint> possibleResultPoints = new ArrayList<>();
	
	public ViewfinderView(Context context) { super(context); }
	
	public ViewfinderView(Context context, AttributeSet attrs) { super(context, attrs); }
	
	public void setCameraManager(CameraManager cameraManager) { this.cameraManager = cameraManager; }
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if(cameraManager == null)
			return;
		Rect frame = cameraManager.getFramingRect();
		if(frame == null)
			return;
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);
		
		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);
		
		paint.setColor(laserColor);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
		
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		List<ResultPoint> currentPossible;
		synchronized(this)
		{
			currentPossible = possibleResultPoints;
			possibleResultPoints = new ArrayList<>();
		}
		if(previewFrame != null && !currentPossible.isEmpty())
		{
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();
			paint.setAlpha(255);
			paint.setColor(resultPointColor);
			for(ResultPoint point : currentPossible)
				canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY, 6.0f, paint);
		}
		
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
	
	public void drawViewfinder() { invalidate(); }
	
	public synchronized void addPossibleResultPoint(ResultPoint point)
	{
		possibleResultPoints.add(point);
		if(possibleResultPoints.size() > MAX_RESULT_POINTS)
			possibleResultPoints.remove(0);
	}
	
	@Override
	public void foundPossibleResultPoint(ResultPoint point) { addPossibleResultPoint(point); }
}
