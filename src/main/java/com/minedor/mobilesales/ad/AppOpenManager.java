/*
 * Keeps at most one app-open ad cached and shows it on request. Construction starts a load, and
 * the load callbacks store the ad and update the shared load-error flag in AdUtils.
 * showAdIfAvailable shows the cached ad unless one is already on screen; on dismissal it clears
 * the cache and loads the next. When nothing is cached it only starts a load.
 */
package com.minedor.mobilesales.ad;

import android.app.Activity;

import com.minedor.mobilesales.Global;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager {

	private AppOpenAd appOpenAd;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000005";
	/**
	 * Static, so all instances share it: set when an ad appears, cleared on dismissal.
	 */
	private static boolean isShowingAd = false;

	public AppOpenManager() throws Exception {
		fetchAd();
	}

	private AdRequest getAdRequest() {

		return new AdRequest.Builder().build();
	}

	public void fetchAd() {

		// No load starts while an ad is cached, but calls made before a pending load finishes each
		// start another request.
		if (isAdAvailable()) return;
		AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {

			@Override
			public void onAdLoaded(AppOpenAd ad) {
				super.onAdLoaded(ad);
				appOpenAd = ad;
				AdUtils.setAdLoadError(false);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				AdUtils.setAdLoadError(true);
			}
		};

		AdRequest request = getAdRequest();
		// Global.ORIENTATION 0 selects landscape, any other value portrait.
		int orientation = Global.ORIENTATION == 0 ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
		AppOpenAd.load(Global.context, AD_UNIT_ID, request, orientation, callback);
	}

	public void showAdIfAvailable(final Activity activity) {

		if (!isShowingAd && isAdAvailable()) {

			FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

				@Override
				public void onAdDismissedFullScreenContent() {

					// The cache is emptied only on dismissal, after which the next ad is
					// requested.
					appOpenAd = null;
					isShowingAd = false;
					fetchAd();
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
				}

				@Override
				public void onAdShowedFullScreenContent() {
					isShowingAd = true;
				}
			};
			appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
			try {
				appOpenAd.show(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			fetchAd();
		}
	}

	public boolean isAdAvailable() { return appOpenAd != null; }
}
