/*
 * Declares what a scanning screen supplies to the decoding code: camera manager, handler,
 * viewfinder and a callback for the decoded result with its bitmap.
 */
package com.zxing.thunk;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

public interface IDecoderActivity
{
	public abstract CameraManager getCameraManager();
	
	public abstract Handler getHandler();
	
	public abstract ViewfinderView getViewfinder();
	
	public abstract void handleDecode(Result result, Bitmap bitmap);
}
