/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available here.
 * A banner view that never gets an ad: every loadAd() reports onAdFailedToLoad (no fill) to the listener,
 * later, on the main thread. It draws nothing and takes no room unless its parent forces a size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: the ads stand-in serves no ads.", "com.google.android.gms.ads"));
            }
        }
    };
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    protected BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad comes: the listener set at delivery time gets onAdFailedToLoad on the main thread. */
    public void loadAd(AdRequest adRequest) {
        mainHandler.removeCallbacks(reportNoFill);
        mainHandler.post(reportNoFill);
    }

    public void destroy() {
        mainHandler.removeCallbacks(reportNoFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
