/*
 * Small fixed-size popup holding an animated wait image. showAtLocation shows it and starts either
 * an endless rotation (animationType 0) or an endless fade pulse. showFrontOf delays showing by
 * 350 ms and skips it if dismiss has run in the meantime. dismiss sets that flag at once but hides
 * the popup on the main thread, through the last parent view's queue when one is known.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.minedor.mobilesales.R;

@SuppressLint("ViewConstructor")
public class PopupWait extends PopupWindow {
	public final ImageView image;
	/**
	 * Set by dismiss and never cleared, so after a dismiss, showFrontOf no longer shows this
	 * instance.
	 */
	private boolean dismissed;
	private int animationType;
	private View parent;

	public PopupWait(View parent) {
		// The given view becomes the content view of a focusable popup, and the wait image is
		// looked up inside it.
		super(parent, (int) parent.getResources().getDimension(R.dimen.wait_side), (int) parent.getResources().getDimension(R.dimen.wait_side), true);
		image = parent.findViewById(R.id.pw_wait_image);
	}

	public PopupWait(Context context) {
		super(context);
		View view = View.inflate(context, R.layout.pw_wait_window, null);
		setBackgroundDrawable(null);
		setContentView(view);
		setHeight((int) context.getResources().getDimension(R.dimen.wait_side));
		setWidth((int) view.getResources().getDimension(R.dimen.wait_side));
		setFocusable(false);
		setOutsideTouchable(false);
		image = view.findViewById(R.id.pw_wait_image);
	}

	public PopupWait(Context context, int animationType) {
		super(context);
		View view = View.inflate(context, R.layout.pw_wait_window, null);
		setBackgroundDrawable(null);
		setContentView(view);
		setHeight((int) context.getResources().getDimension(R.dimen.wait_side));
		setWidth((int) view.getResources().getDimension(R.dimen.wait_side));
		setFocusable(false);
		setOutsideTouchable(false);
		image = view.findViewById(R.id.pw_wait_image);
		this.animationType = animationType;
		// With clipping off, the popup may extend past the screen edges.
		setClippingEnabled(false);
	}

	public void setImage(int id) {
		image.setImageResource(id);
	}

	@Override
	public void showAtLocation(final View parent, int gravity, int x, int y) {
		// Stored even when null, so dismiss can tell whether to go through a view's queue.
		this.parent = parent;
		if (parent == null) return;
		// Failures to show the popup or start the animation are caught and only printed.
		try {
			super.showAtLocation(parent, gravity, x, y);
			if (animationType == 0) {
				// Rotates 0 to 359 degrees around the image centre every 2.5 s and restarts
				// forever.
				RotateAnimation rotate = new RotateAnimation(0, 359,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(2500);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setRepeatMode(Animation.RESTART);
				rotate.setRepeatCount(Animation.INFINITE);
				image.startAnimation(rotate);
			} else {
				// Fades in over 500 ms after a 200 ms offset, then reverses, looping forever.
				Animation animation = new AlphaAnimation(0, 1);
				animation.setDuration(500);
				animation.setStartOffset(200);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setRepeatCount(Animation.INFINITE);
				image.startAnimation(animation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showFrontOf(final View parent) {
		this.parent = parent;
		// While already showing, nothing is scheduled; during the 350 ms delay a dismiss can still
		// cancel the show.
		if (super.isShowing()) return;
		parent.postDelayed(() -> {
			if (!dismissed) PopupWait.this.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}, 350);
	}

	@Override
	public void dismiss() {
		dismissed = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if (parent != null) {
				parent.post(() -> {
					try {
						// Checked when the runnable runs, because the delayed show may not have
						// happened yet.
						if (PopupWait.this.isShowing()) {
							image.clearAnimation();
							// The superclass method is called directly; calling dismiss() here
							// would re-enter this override and keep posting.
							PopupWait.super.dismiss();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
			} else {
				if (PopupWait.super.isShowing())
					try {
						super.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}
}
