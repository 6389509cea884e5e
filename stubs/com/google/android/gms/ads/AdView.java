/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available here.
 * The banner view; see BaseAdView: no ad ever comes.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
