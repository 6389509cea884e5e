/*
 * ImageView forced into a square whose side is the smaller of the offered width and height.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class SquareImageView extends ImageView {
	public SquareImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public SquareImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example: a 300x200 offer gives 200x200. If either size is 0, the larger one is used, so
		// 0x150 becomes 150x150, and 0x0 stays 0.
		final int side = Math.min(width, height);
		// Both specs are EXACTLY, so the parent class cannot size the view from its drawable.
		super.onMeasure(MeasureSpec.makeMeasureSpec(side > 0 ? side : Math.max(width, height), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(side > 0 ? side : Math.max(width, height), MeasureSpec.EXACTLY));
	}

}
