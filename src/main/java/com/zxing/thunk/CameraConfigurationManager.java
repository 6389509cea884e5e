/*
 * Picks a camera preview size that suits the screen and applies focus, flash and preview settings
 * to an Android camera. initFromCameraParameters records the display size and the chosen preview
 * size as points for the getters. setDesiredCameraParameters turns the flash off, picks a focus
 * mode, sets the same preview size and writes the parameters back. Both call getOptimalPreviewSize
 * with rotation 90, so the screen's height over width is the target ratio. findSettableValue
 * returns the first wanted value the camera supports, or null, and callers then leave that setting
 * unchanged.
 */
package com.zxing.thunk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Collection;
import java.util.List;

public final class CameraConfigurationManager {
	
	private Point cameraResolution;
	
	private final Context context;
	private Point screenResolution;
	
	public CameraConfigurationManager(Context context) { this.context = context; }
	
	/**
	 * Turning on prefers "torch" over "on". Turning off asks only for "off". If the camera
	 * supports none of them, the flash mode is left as it was.
	 */
	private static void doSetTorch(Camera.Parameters p, boolean newSetting)
	{
		String flashMode;
		if (newSetting)
			flashMode = findSettableValue(p.getSupportedFlashModes(), new String[] { "torch", "on" } );
		else
			flashMode = findSettableValue(p.getSupportedFlashModes(), new String[] { "off" } );
		if(flashMode != null)
		{
			p.setFlashMode(flashMode);
		}
	}
	
	/**
	 * The order of desiredValues is the priority. A null supported list, or no match, gives null.
	 */
	private static String findSettableValue(Collection<String> supportedValues, String... desiredValues)
	{
		String result = null;
		Log.i("CameraConfiguration", "Supported values: " + supportedValues);
		if(supportedValues != null)
		{
			for(String desiredValue : desiredValues)
			{
				if(!supportedValues.contains(desiredValue))
					continue;
				result = desiredValue;
				break;
			}
		}
		Log.i("CameraConfiguration", "Settable value: " + result);
		return result;
	}
	
	/**
	 * Switches the flash off whatever the preferences hold.
	 */
	private static void initializeTorch(Camera.Parameters p, SharedPreferences prefs)
	{
		doSetTorch(p, false);
	}
	
	public Point getCameraResolution() { return cameraResolution; }
	
	public Point getScreenResolution() { return screenResolution; }
	
	/**
	 * Keeps sizes whose width/height is within 0.5 of the target and picks the one whose height is
	 * nearest surfaceHei. For example, with a 1080x1920 surface at rotation 90 the target is about
	 * 1.78. Both 1920x1080 (1.78) and 640x480 (1.33) pass, and 1920x1080 wins with a height gap of
	 * 840 against 1440.
	 */
	public Camera.Size getOptimalPreviewSize(int rotation, int surfaceWid, int surfaceHei, Camera.Parameters parameters) {
		final double ASPECT_TOLERANCE = 0.5;
		double targetRatio = (double)surfaceWid/(double)surfaceHei;
		
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		
		// At 90 or 270 the surface ratio is inverted before it is compared with the camera's
		// width/height. The height match below still uses surfaceHei.
		if(rotation == 90 || rotation == 270)
			targetRatio = (double)surfaceHei/(double)surfaceWid;
		minDiff = Double.MAX_VALUE;
		for(Camera.Size size : sizes){
			double ratio = (double) size.width / size.height;
			if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// The strict comparison keeps the earliest size when two sizes tie on height.
			if(Math.abs(size.height - surfaceHei) < minDiff){
				optimalSize = size;
				minDiff = Math.abs(size.height - surfaceHei);
			}
		}
		// No size matches the aspect ratio: take the one closest in height
		if(optimalSize == null){
			minDiff = Double.MAX_VALUE;
			for(Camera.Size size : sizes){
				if(Math.abs(size.height - surfaceHei) < minDiff){
					optimalSize = size;
					minDiff = Math.abs(size.height - surfaceHei);
				}
			}
		}
		// Null only when the supported list is empty.
		return optimalSize;
	}
	
	void initFromCameraParameters(Camera camera)
	{
		Camera.Parameters parameters = camera.getParameters();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		screenResolution = new Point(width, height);
		Camera.Size size = getOptimalPreviewSize(90, width, height, parameters);
		cameraResolution = new Point(size.width, size.height);
	}
	
	void setDesiredCameraParameters(Camera camera)
	{
		Camera.Parameters parameters = camera.getParameters();
		// With no parameters, the camera is used unconfigured.
		if(parameters == null)
		{
			Log.w("CameraConfiguration", "Device error: no camera parameters are available. Proceeding without configuration.");
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		initializeTorch(parameters, prefs);
		// Continuous modes are not tried. "auto" is taken when present, else "macro".
		String focusMode = findSettableValue(parameters.getSupportedFocusModes(), new String[] { "auto", "macro" });
		if(focusMode != null)
			parameters.setFocusMode(focusMode);
		Camera.Size size = getOptimalPreviewSize(90, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, parameters);
		parameters.setPreviewSize(size.width, size.height);
		// Changes to the Parameters object take effect only once they are written back here.
		camera.setParameters(parameters);
	}
}
