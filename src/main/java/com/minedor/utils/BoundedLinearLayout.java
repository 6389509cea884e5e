/*
 * A LinearLayout whose width and height can be capped in pixels through the BoundedView
 * attributes. During measurement a bound only lowers the size the parent offers and keeps its
 * mode. The layout still wraps or matches, but within the smaller limit.
 */
package com.minedor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.minedor.mobilesales.R;

public class BoundedLinearLayout extends LinearLayout {

    /**
     * 0 means unbounded. Bounds come only from XML; the code-only constructor leaves both at 0.
     */
    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BoundedView);
        // BoundedView attribute indices: 1 = width bound, 0 = height bound
        mBoundedWidth = a.getDimensionPixelSize(1, 0);
        mBoundedHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: the parent offers AT_MOST 1080 and the width bound is 600, so the spec becomes
        // AT_MOST 600. With a bound of 1200 the offer stays 1080, because a bound never enlarges
        // it. An UNSPECIFIED spec of size 0 is left untouched.
        if (mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
        }

        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mBoundedHeight > 0 && mBoundedHeight < measureHeight) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
