/*
 * LinearLayout that slides in from the left when it is attached to a window. On removePanel it
 * slides out and then detaches itself from its parent. When the exit animation ends, the removal
 * is posted to the main thread and the listener is called at once, so onPanelRemoved runs before
 * the view has actually left the hierarchy.
 */
package com.minedor.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

public class SlidingPanel extends LinearLayout {
	private final Context context;
	private PanelListener listener;

	public SlidingPanel(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}

	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_left));
		// The theme colour is applied on every attach, not only the first.
		Global.setThemeColor(this);
	}

	public void removePanel() {
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewGroup container = (ViewGroup) getParent();
				if (container != null) {
					// The removal is deferred to a later main-thread pass instead of changing the
					// parent while the animation callback is still running.
					Handler handler = new Handler(context.getMainLooper());
					handler.post(() -> container.removeView(SlidingPanel.this));
				}
				// A listener cleared with clearListener before the animation ends is not called.
				if (listener != null) listener.onPanelRemoved();
			}
		});
		startAnimation(anim);
	}

	public interface PanelListener {
		void onPanelRemoved();
	}
}
