/*
 * LinearLayout measured as a square whose side is the offered width, or the height when the width
 * is 0.
 */
package com.minedor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example: a 320x600 offer measures 320x320, and the children are laid out in that square;
		// 0x200 measures 200x200. Any positive width overrides the height.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width > 0 ? width : height, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(width > 0 ? width : height, MeasureSpec.EXACTLY));
	}
}
