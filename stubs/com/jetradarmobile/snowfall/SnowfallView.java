/*
 * Stand-in for com.jetradarmobile.snowfall.SnowfallView (the "snowfall" library, not served by any registry).
 * A frame that hands the drawing on to the app's own falling snow, com.minedor.launcher.FallingSnow.
 */
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.minedor.launcher.FallingSnow;

public class SnowfallView extends FrameLayout {

    public SnowfallView(Context context) {
        this(context, null);
    }

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new FallingSnow(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
