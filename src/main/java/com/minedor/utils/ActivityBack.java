/*
 * Base activity for the app's screens. Before super.onCreate it applies a stored orientation and
 * makes sure the shared preferences exist. It colours the header and bottom bar with the theme
 * colour, slides screens in and out, treats a rightward swipe as a header event and finishes on
 * the back key. After setContentView it loads a Google Mobile Ads banner, which is shown when it
 * loads and swapped for mMinedorAd when it fails, with a retry every 30 seconds until a load
 * succeeds or the activity is destroyed.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class ActivityBack extends ActivityListenerProvider {


    /**
     * X coordinate of the last ACTION_DOWN, compared on ACTION_UP to detect a rightward swipe.
     */
    private float fromPosition;

    /**
     * One listener shared by the first load and every retry.
     */
    private final AdListener mAdListener = new AdRefreshListener();
    /**
     * Created lazily on the first posted run of loadAd, so it is null until then; destroyed in
     * onDestroy.
     */
    private AdView mAdView;
    private FrameLayout mAdViewHolder;
    private MinedorAd mMinedorAd;
    /**
     * Used only for the 30-second banner retries, so onDestroy can drop every pending retry at
     * once.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int orientation = Global.ORIENTATION;
        // -1 leaves the orientation the activity already has.
        if (orientation != -1)
            setRequestedOrientation(orientation);

        // Static and shared, so whichever activity starts first creates it and later code can rely
        // on it being non-null.
        if (Global.preferences == null)
            Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        // set animation for activity start finish
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    @Override
    protected void onResume() {

        // Reapplied on every resume, so a colour changed on another screen shows when the user
        // returns here.
        Global.setAndroidBarColor(getWindow());

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        int color;

        color = Global.getThemeColor();

        // Both bars are optional; layouts without them are skipped.
        View v = this.findViewById(R.id.header_holder);
        if (v != null)
            v.setBackgroundColor(color);

        v = this.findViewById(R.id.bottom_bar);
        if (v != null)
            v.setBackgroundColor(color);

    }

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
        // Views are looked up only after inflation. Only this int overload is overridden, so
        // layouts set through other overloads get no banner.
        this.mMinedorAd = this.findViewById(R.id.minedorAd);
        LinearLayout linearLayout = this.findViewById(R.id.admob_banner);
        if (!Global.disableAd && linearLayout != null && Global.SHOW_AD) {
            linearLayout.setVisibility(View.VISIBLE);
            this.loadAd();

        }
    }


    private void loadAd() {
        this.getWindow().getDecorView().postDelayed(() -> {
            // The first run builds and sizes the AdView once. Later runs, such as retries, only
            // send a new request. Any layout with admob_banner must also contain adview_holder.
            if (this.mAdViewHolder == null) {
                this.mAdViewHolder = this.findViewById(R.id.adview_holder);

                this.mAdView = new AdView(this);
                this.mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                this.mAdViewHolder.addView(this.mAdView);

                // Runs after the AdView is added to the holder, because the size is derived from
                // that holder.
                AdSize adSize = AdUtils.getAdSize(this, this.mAdViewHolder);
                this.mAdView.setAdSize(adSize);
            }

            AdRequest.Builder builder = new AdRequest.Builder();
            this.mAdView.loadAd(builder.build());

            this.mAdView.setAdListener(mAdListener);
        }, 33);


    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!Global.disableAd && Global.SHOW_AD) {
            MinedorAd minedorAd = findViewById(R.id.minedorAd);
            // Stops the fallback view's refresh timer while the screen is not visible.
            if (minedorAd != null) minedorAd.stopRefreshTimer();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed first, so no loadAd runs against a destroyed activity.
        mRetryHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fromPosition = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                final float toPosition = ev.getX();
                // Example: down at x=100 with an offset of 150 triggers only when the finger lifts
                // beyond x=250. Returning true consumes the UP, so views under the finger never
                // get it.
                if (fromPosition + Global.getOffsetForSwaping() < toPosition) {
                    Global.onHeaderEvent(this);
                    return true;
                }
        }

        return super.dispatchTouchEvent(ev);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen with the reverse of the opening slide.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();

        // set animation for activity start finish
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Takes a View so layouts can bind it through android:onClick.
     */
    public void onHeaderEvent(View v) {
        Global.onHeaderEvent(this, v);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 1 is handled. If any permission was denied, the code shows a toast,
        // finishes and kills the process. Otherwise, including an empty result, the application
        // restarts.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Global.showToast("The program requires permission!");
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            break;
                        }

                    }
                }
                Global.restartApplication();
                break;
        }
    }


    /**
     * Inner class, so the callbacks read the activity's mAdView, mMinedorAd and retry handler.
     */
    private class AdRefreshListener extends AdListener {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Records the load outcome in AdUtils for other code to read.
            AdUtils.setAdLoadError(false);
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
            }
            // Shows the real banner and hides the fallback; a failure does the reverse.
            mMinedorAd.setVisibility(View.GONE);
        }


        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            super.onAdFailedToLoad(loadAdError);
            AdUtils.setAdLoadError(true);
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
            mMinedorAd.setVisibility(View.VISIBLE);

            // retry loading the banner after a delay
            mRetryHandler.postDelayed(() -> {
                // Each failure schedules exactly one more attempt, which reuses the existing
                // AdView and is again deferred 33 ms by loadAd.
                loadAd();
            }, 30000);
        }
    }

}
