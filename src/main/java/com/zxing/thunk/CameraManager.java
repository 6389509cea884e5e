package com.zxing.thunk;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on a surface and hands single
 * preview frames to a handler for decoding.
 */
public final class CameraManager {
	
	private static final String TAG = "CameraManager";
	
	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 160;
	
	private final CameraConfigurationManager configManager;
	private Camera camera;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean initialized;
	private boolean previewing;
	
	public CameraManager(Context context) {
		configManager = new CameraConfigurationManager(context);
	}
	
	public synchronized void openDriver(SurfaceHolder holder) throws IOException
	{
		Camera theCamera = camera;
		if(theCamera == null)
		{
			theCamera = Camera.open();
			if(theCamera == null)
				throw new IOException("Camera is not available");
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		if(!initialized)
		{
			initialized = true;
			configManager.initFromCameraParameters(theCamera);
		}
		try
		{
			configManager.setDesiredCameraParameters(theCamera);
		}
		catch(RuntimeException e)
		{
			Log.w(TAG, "Camera rejected parameters", e);
		}
		if(isPortrait())
			theCamera.setDisplayOrientation(90);
	}
	
	public synchronized boolean isOpen() { return camera != null; }
	
	public synchronized void closeDriver()
	{
		if(camera != null)
		{
			camera.release();
			camera = null;
			previewing = false;
			framingRect = null;
			framingRectInPreview = null;
		}
	}
	
	public synchronized void startPreview()
	{
		if(camera != null && !previewing)
		{
			camera.startPreview();
			previewing = true;
		}
	}
	
	public synchronized void stopPreview()
	{
		if(camera != null && previewing)
		{
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}
	
	/**
	 * Hands the next preview frame to the handler as message {@code what}:
	 * arg1 = width, arg2 = height, obj = the YUV data.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what)
	{
		if(camera != null && previewing)
		{
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Point resolution = configManager.getCameraResolution();
					if(handler != null && resolution != null)
						handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
				}
			});
		}
	}
	
	public synchronized void requestAutoFocus()
	{
		if(camera != null && previewing)
		{
			try
			{
				camera.autoFocus(null);
			}
			catch(RuntimeException e)
			{
				Log.w(TAG, "Unexpected exception while focusing", e);
			}
		}
	}
	
	boolean isPortrait()
	{
		Point screen = configManager.getScreenResolution();
		return screen != null && screen.x < screen.y;
	}
	
	/**
	 * The rectangle on the screen where the barcode has to be placed.
	 */
	public synchronized Rect getFramingRect()
	{
		if(framingRect == null)
		{
			if(camera == null)
				return null;
			Point screen = configManager.getScreenResolution();
			if(screen == null)
				return null;
			int width = Math.max(screen.x * 3 / 4, MIN_FRAME_WIDTH);
			int height = Math.max(Math.min(screen.y, screen.x) / 2, MIN_FRAME_HEIGHT);
			if(width > screen.x)
				width = screen.x;
			if(height > screen.y)
				height = screen.y;
			int leftOffset = (screen.x - width) / 2;
			int topOffset = (screen.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}
		return framingRect;
	}
	
	/**
	 * The framing rectangle in preview frame coordinates (after the frame has
	 * been turned upright for a portrait screen).
	 */
	public synchronized Rect getFramingRectInPreview()
	{
		if(framingRectInPreview == null)
		{
			Rect frame = getFramingRect();
			Point cameraResolution = configManager.getCameraResolution();
			Point screen = configManager.getScreenResolution();
			if(frame == null || cameraResolution == null || screen == null)
				return null;
			int previewWidth = isPortrait() ? cameraResolution.y : cameraResolution.x;
			int previewHeight = isPortrait() ? cameraResolution.x : cameraResolution.y;
			Rect rect = new Rect(frame);
			rect.left = rect.left * previewWidth / screen.x;
			rect.right = rect.right * previewWidth / screen.x;
			rect.top = rect.top * previewHeight / screen.y;
			rect.bottom = rect.bottom * previewHeight / screen.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}
	
	/**
	 * Cuts the framing rectangle out of a preview frame, turning the frame
	 * upright first when the screen is in portrait.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		if(isPortrait())
		{
			byte[] rotated = new byte[width * height];
			for(int y = 0; y < height; y++)
				for(int x = 0; x < width; x++)
					rotated[x * height + height - y - 1] = data[x + y * width];
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect rect = getFramingRectInPreview();
		if(rect == null)
			return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		int left = Math.max(0, Math.min(rect.left, width - 1));
		int top = Math.max(0, Math.min(rect.top, height - 1));
		int w = Math.min(rect.width(), width - left);
		int h = Math.min(rect.height(), height - top);
		return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
	}
}
