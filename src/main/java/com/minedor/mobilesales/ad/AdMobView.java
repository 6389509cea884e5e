/*
 * Runs a countdown screen that rewards the user for viewing ads. It shows a wait popup and loads
 * three banners and an interstitial. It starts a ten-step countdown once the first banner loads,
 * or decides after 40 seconds whether to start it or close the screen. At zero it sets result 1,
 * pushes Global's next beggar time forward, swaps the counter for a shaking smile and shows the
 * interstitial if one loaded. timerTick is shared by onCreate, the timer task and
 * onSaveInstanceState, so a recreated screen resumes the count, and a disable-ads button leads
 * through a promo check or a purchase to setOwned.
 */
package com.minedor.mobilesales.ad;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.MainFrame;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.billing.BillingHelper;
import com.minedor.mobilesales.foreground.Foreground;
import com.minedor.nativefunc.Nklib;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.minedor.utils.Stat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobView extends ActivityBack {
	/**
	 * Null until startTimer runs, so every site that cancels it checks for null first.
	 */
	private Timer adTimer;
	/**
	 * Filled by the load callback in onCreate, shown at countdown end only when not null, and
	 * cleared by setOwned.
	 */
	private InterstitialAd mInterstitialAd;
	private FrameLayout mAdViewHolder1;
	private FrameLayout mAdViewHolder2;
	private FrameLayout mAdViewHolder3;
	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP X in dispatchTouchEvent to detect a
	 * rightward swipe.
	 */
	private float fromPosition;
	/**
	 * Remaining countdown steps, decremented on the main thread every 1.1 s and saved across
	 * recreation; zero means the countdown already finished.
	 */
	private int timerTick = 10;
	/**
	 * Set when the first banner loads; the 40 second fallback reads it to choose between starting
	 * the timer and giving up.
	 */
	private boolean adLoaded;
	private TextView timerText;
	private ImageView smileImage;
	/**
	 * While this popup is showing the countdown has not started, so whichever of onAdLoaded and
	 * the fallback finds it showing first dismisses it and starts the timer.
	 */
	private PopupWait pw;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admob_view);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		pw = new PopupWait(View.inflate(this, R.layout.pw_wait_window, null));
		// Posted because a popup can only be shown once the decor view is attached to a window.
		this.getWindow().getDecorView().post(() -> pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0));
		
		MinedorAd ad = (MinedorAd) findViewById(R.id.minedorAd);
		ad.setRandomItem();
		timerText = (TextView) findViewById(R.id.title);
		smileImage = (ImageView) findViewById(R.id.smile_image);
		mAdViewHolder1 = (FrameLayout) findViewById(R.id.adview_holder1);
		mAdViewHolder2 = (FrameLayout) findViewById(R.id.adview_holder2);
		mAdViewHolder3 = (FrameLayout) findViewById(R.id.adview_holder3);
		
		// Restoring the count means recreating the screen, for example on rotation, does not
		// restart the countdown from 10.
		if(savedInstanceState != null) {
			timerTick = savedInstanceState.getInt("timerTick");
		}
		
		// Fallback after 40 s: if no banner load has dismissed the popup yet, give up when nothing
		// loaded (next beggar time 6*60*1000 = 360000 ms, six minutes), otherwise start the timer.
		this.getWindow().getDecorView().postDelayed(()->{
			if(pw.isShowing()) {
				pw.dismiss();
				if(!adLoaded) {
					Global.showToast(R.string.text_load_error);
					Global.setNextBeggarTime(6*60*1000);
					Global.log(R.string.log_beggar_time, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Global.getNextBeggarTime()), false);
					finish();
				} else {
					startTimer();
				}
			}
		}, 40*1000);
		
		View disableAd = (LinearLayout) findViewById(R.id.disable_ad);
		View boneView = findViewById(R.id.bone_view);
		TextView tvMsg = findViewById(R.id.bone_text);

		// On devices flagged by Global.isDeviceLuckyPatcher the disable-ads button gets no click
		// listener, only a message.
		if(Global.isDeviceLuckyPatcher()) {
			tvMsg.setText(R.string.shopping_impossible);
			boneView.setVisibility(View.GONE);

		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
			boneView.startAnimation(animation);
			disableAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A promo grants ownership directly; otherwise a BillingHelper purchase does,
					// but only when it reports purchased, and errors are just logged.
					Stat.isPromo(AdMobView.this, new Stat.PromoListener() {
						@Override
						public void onResult(boolean isPromo) {
							if(isPromo) {
								Global.showToast("PROMO: "+Global.getResourceString(R.string.ads_disable));
								setOwned();
							} else {
								new BillingHelper().purchaseSku(AdMobView.this, new BillingHelper.SkuPurchaseListener() {

									@Override
									public void onPurchase(boolean purchased) {

										if (purchased) {
											Global.showToast(R.string.ads_disable);
											setOwned();
										}
									}

									@Override
									public void onError(String message) {

										Global.log(message, true);
									}
								});
							}
						}
					});
				}
			});
		}
		
		// The interstitial is only stored here; it is shown when the countdown reaches zero.
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000001", new AdRequest.Builder().build(), new InterstitialAdLoadCallback(){
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				super.onAdLoaded(ad);

				mInterstitialAd = ad;
			}
		});

		loadAd();
	}
	
	/**
	 * Holders 1 and 3 get adaptive sizes from their widths, holder 2 a fixed medium rectangle.
	 * Only the first banner has a listener, so only it can dismiss the popup, start the timer and
	 * update the shared load-error flag.
	 */
	private void loadAd() {
		// getAdSize reads the holder width, which is 0 until layout, so the setup is posted with a
		// 33 ms delay to let a layout pass happen first.
		getWindow().getDecorView().postDelayed(()-> {
			BaseAdView mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
			mAdViewHolder1.addView(mAdView);
			AdSize adSize = AdUtils.getAdSize(this, mAdViewHolder1);
			mAdView.setAdSize(adSize);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new OnAdOpen());

			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
			mAdViewHolder2.addView(mAdView);
			mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000004");
			mAdViewHolder3.addView(mAdView);
			adSize = AdUtils.getAdSize(this, mAdViewHolder3);
			mAdView.setAdSize(adSize);
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}, 33);
	}

	/**
	 * Listener for the first banner only; it records success or failure in the persisted flag that
	 * AdUtils.isAdBlockerEnable reads.
	 */
	private class OnAdOpen extends AdListener {

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			super.onAdFailedToLoad(loadAdError);
			AdUtils.setAdLoadError(true);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			AdUtils.setAdLoadError(false);
			// Only the first of this and the 40 s fallback to find the popup showing starts the
			// timer; a later banner reload sets adLoaded again without restarting it.
			if(pw.isShowing()) {
				pw.dismiss();
				startTimer();
			}
			adLoaded = true;
		}

		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void startTimer() {
		if(timerTick == 0) {
			timerText.setVisibility(View.GONE);
			smileImage.setVisibility(View.VISIBLE);
			smileImage.post(()->{
				smileImage.clearAnimation();
				smileImage.setImageResource(Global.getSmilesArray().get(9));
				Animation animation = AnimationUtils.loadAnimation(AdMobView.this, R.anim.shake);
				smileImage.startAnimation(animation);
			});
		} else {
			adTimer = new Timer();
			timerText.setText("10");
			adTimer.scheduleAtFixedRate(new adTimetTask(), 1100, 1100);
		}
	}

	/**
	 * Timer callbacks run on the Timer's own thread, so each tick is posted to the main looper,
	 * where timerTick and the views are touched.
	 */
	private class adTimetTask extends TimerTask {

		@Override
		@SuppressLint("SetTextI18n")
		public void run() {

			new Handler(getMainLooper()).post(()-> {
				timerTick--;
				timerText.setText(timerTick+"");
				// At zero: result 1, stop the timer, next beggar time 18*6*60*1000 = 6480000 ms
				// (108 minutes), play the happy sound, replace the count with the shaking smile
				// and show the interstitial if loaded.
				if(timerTick == 0) {
					AdMobView.this.setResult(1);
					adTimer.cancel();
					Global.setNextBeggarTime(18*6*60*1000);
					Global.log(R.string.log_beggar_time, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Global.getNextBeggarTime()), false);
					Global.playBeggarHappy();
					timerText.setVisibility(View.GONE);
					smileImage.setVisibility(View.VISIBLE);
					smileImage.setImageResource(Global.getSmilesArray().get(9));
					Animation animation = AnimationUtils.loadAnimation(AdMobView.this, R.anim.shake);
					smileImage.startAnimation(animation);
					if(mInterstitialAd != null) {
						mInterstitialAd.show(AdMobView.this);
					}
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("timerTick", timerTick);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Closes the screen; takes a View so it can serve as a click handler.
	 */
	public void onClickSmile(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the timer scheduling ticks before the default back handling runs.
			if(adTimer != null) adTimer.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onHeaderEvent(View header) {

		if(adTimer != null) adTimer.cancel();
		super.onHeaderEvent(header);
	}

	@Override
	protected void onDestroy() {
		if(adTimer != null) adTimer.cancel();
		// Each banner in the three holders is destroyed; a null holder is skipped.
		for(FrameLayout holder : new FrameLayout[]{mAdViewHolder1, mAdViewHolder2, mAdViewHolder3}) {
			if(holder == null) continue;
			for(int i = 0; i < holder.getChildCount(); i++) {
				View child = holder.getChildAt(i);
				if(child instanceof BaseAdView) ((BaseAdView) child).destroy();
			}
		}
		super.onDestroy();
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				fromPosition = e.getX();
				return super.dispatchTouchEvent(e);

			case MotionEvent.ACTION_UP:
				float toPosition = e.getX();
				// The up X must exceed the down X by more than Global.getOffsetForSwaping(); with
				// an offset of 100, 50 to 200 qualifies but 50 to 140 does not. A qualifying swipe
				// is consumed and handed to Global.onHeaderEvent.
				if(fromPosition + Global.getOffsetForSwaping() < toPosition) { // Swipe L -> R
					if(adTimer != null) adTimer.cancel();
					Global.onHeaderEvent(this);
					return true;
				}
				return super.dispatchTouchEvent(e);
		}
		return super.dispatchTouchEvent(e);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the owner via Nklib, clears Foreground's ad, drops the interstitial and stops the
	 * timer, then restarts MainFrame as the root of a fresh task and closes this screen.
	 */
	private void setOwned() {

		Nklib.setOwner(this);
		Foreground.getInstance().clearAd();
		mInterstitialAd = null;
		if(adTimer != null) adTimer.cancel();
		Global.log(R.string.log_consume_purchase_complected, false);
		Intent mostRecent = new Intent(getApplicationContext(), MainFrame.class);
		mostRecent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | // If set, then any activities that are currently running in the task should be closed before the new activity is started.
				Intent.FLAG_ACTIVITY_NEW_TASK | // If set, this activity will become the start of a new task on this history stack.
				Intent.FLAG_ACTIVITY_SINGLE_TOP | // If set, then this activity won't be started if it exists at top of history stack.
				Intent.FLAG_ACTIVITY_CLEAR_TASK); // If set, any existing task associated with the activity is cleared before it is started.
		startActivity(mostRecent);
		finish();
	}
}
