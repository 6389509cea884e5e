package com.zxing.thunk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Full screen dialog that shows the camera preview, decodes barcodes from its
 * frames and hands the first decoded text to the {@link OnDecodeListener}.
 */
public class DecoderDialog extends Dialog implements IDecoderActivity, SurfaceHolder.Callback {
	
	private static final String TAG = "DecoderDialog";
	
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;
	private static final int AUTO_FOCUS = 4;
	private static final long AUTO_FOCUS_INTERVAL = 1500L;
	
	public interface OnDecodeListener {
		void onDecode(String string);
	}
	
	private OnDecodeListener mListener;
	private CameraManager mCameraManager;
	private ViewfinderView mViewfinderView;
	private SurfaceView mSurfaceView;
	private boolean mHasSurface;
	private Handler mHandler;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final MultiFormatReader mReader = new MultiFormatReader();
	
	public DecoderDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
	
	public void setDecodeListener(OnDecodeListener listener) { mListener = listener; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(getContext());
		mSurfaceView = new SurfaceView(getContext());
		mViewfinderView = new ViewfinderView(getContext());
		root.addView(mSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mViewfinderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		if(getWindow() != null)
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mCameraManager = new CameraManager(getContext());
		mViewfinderView.setCameraManager(mCameraManager);
		SurfaceHolder holder = mSurfaceView.getHolder();
		if(mHasSurface)
			initCamera(holder);
		else
			holder.addCallback(this);
	}
	
	@Override
	protected void onStop() {
		stopDecoding();
		if(mCameraManager != null)
			mCameraManager.closeDriver();
		if(!mHasSurface && mSurfaceView != null)
			mSurfaceView.getHolder().removeCallback(this);
		super.onStop();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { mHasSurface = false; }
	
	private void initCamera(SurfaceHolder holder) {
		if(mCameraManager == null || mCameraManager.isOpen())
			return;
		try {
			mCameraManager.openDriver(holder);
		}
		catch(IOException | RuntimeException e) {
			Log.w(TAG, "Camera could not be opened", e);
			mCameraManager.closeDriver();
			dismiss();
			return;
		}
		startDecoding();
	}
	
	private Map<DecodeHintType, Object> buildHints() {
		Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if(Preferences.KEY_DECODE_1D) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
					BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		if(Preferences.KEY_DECODE_QR)
			formats.add(BarcodeFormat.QR_CODE);
		if(Preferences.KEY_DECODE_DATA_MATRIX)
			formats.add(BarcodeFormat.DATA_MATRIX);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		if(!formats.isEmpty())
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, mViewfinderView);
		return hints;
	}
	
	private void startDecoding() {
		mReader.setHints(buildHints());
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				switch(message.what) {
					case DECODE_SUCCEEDED:
						handleDecode((Result) message.obj, null);
						break;
					case DECODE_FAILED:
						if(mCameraManager != null && mDecodeHandler != null)
							mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
						break;
					case AUTO_FOCUS:
						if(mCameraManager != null) {
							mCameraManager.requestAutoFocus();
							sendEmptyMessageDelayed(AUTO_FOCUS, AUTO_FOCUS_INTERVAL);
						}
						break;
				}
			}
		};
		mDecodeThread = new HandlerThread("DecodeThread");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if(message.what == DECODE)
					decode((byte[]) message.obj, message.arg1, message.arg2);
			}
		};
		mCameraManager.startPreview();
		mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
		mHandler.sendEmptyMessage(AUTO_FOCUS);
		mViewfinderView.drawViewfinder();
	}
	
	private void stopDecoding() {
		if(mCameraManager != null)
			mCameraManager.stopPreview();
		if(mDecodeThread != null) {
			mDecodeThread.quit();
			mDecodeThread = null;
		}
		mDecodeHandler = null;
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	/** Runs on the decode thread. */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		LuminanceSource source = mCameraManager.buildLuminanceSource(data, width, height);
		try {
			rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		}
		catch(ReaderException re) {
			if(Preferences.KEY_REVERSE_IMAGE) {
				try {
					rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert())));
				}
				catch(ReaderException ignored) { }
			}
		}
		finally {
			mReader.reset();
		}
		Handler handler = mHandler;
		if(handler == null)
			return;
		if(rawResult != null)
			handler.obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
		else
			handler.sendEmptyMessage(DECODE_FAILED);
	}
	
	@Override
	public CameraManager getCameraManager() { return mCameraManager; }
	
	@Override
	public Handler getHandler() { return mHandler; }
	
	@Override
	public ViewfinderView getViewfinder() { return mViewfinderView; }
	
	@Override
	public void handleDecode(Result result, Bitmap bitmap) {
		if(result == null)
			return;
		if(mListener != null)
			mListener.onDecode(result.getText());
		dismiss();
	}
}
