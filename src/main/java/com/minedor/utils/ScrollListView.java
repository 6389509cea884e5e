/*
 * ListView that, in fast input mode, stops intercepting touches while SwipeLayout reports a move,
 * leaving the gesture with the row being swiped.
 */
package com.minedor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.minedor.mobilesales.Global;

public class ScrollListView extends ListView {
	private boolean mFastInput;

	public ScrollListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Read once from the fast_input preference, which defaults to true; setFastInput can
		// change it later.
		setFastInput(Global.preferences.getBoolean("fast_input", true));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mFastInput && SwipeLayout.isMove()) return false;
		else return super.onInterceptTouchEvent(event);
	}

	public void setFastInput(boolean fast) {
		mFastInput = fast;
	}
}
