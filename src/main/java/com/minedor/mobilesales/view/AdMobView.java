/*
 * Shows three banner ads behind a wait popup, then runs a ten-step countdown that ends with
 * setResult(1), a next-beggar-time update and, in some cases, an interstitial ad. The popup closes
 * either on the first banner load (OnAdOpen) or after a 40-second timeout; the timeout closes the
 * screen if no banner has loaded. In parallel, the activity binds the in-app billing service.
 * Tapping the disable area fetches product details (ShowPurshaseItems), lists them in a
 * ListDialog, and launches the buy flow (Purchase). onActivityResult then applies the bought
 * product. Time-limited products are consumed (ConsumePurchase), while disable_ad calls setOwned.
 * The pw, adLoaded, timerTick, adTimer, mService and detailsList fields are shared across these
 * callbacks.
 */
package com.minedor.mobilesales.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.MinedorAd;
import com.minedor.utils.PopupWait;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class AdMobView extends ActivityBack {
	
	

	private Timer adTimer;
	/**
	 * Countdown steps left. It starts at 10, is decremented on the main thread once per tick, and
	 * is saved in onSaveInstanceState so a recreated activity resumes from it.
	 */
	private int timerTick = 10;
	private TextView timerText;
	private ImageView smileImage;
	/**
	 * Null until onServiceConnected runs, and reset to null on disconnect. The click handler
	 * checks it before starting a billing task.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private Intent serviceIntent;
	/**
	 * Timeout in milliseconds for the wait popup; the decor-view runnable posted in onCreate uses
	 * it.
	 */
	private final int AD_CANCEL_TIME = 40000;
	/**
	 * Filled only by ShowPurshaseItems. While it stays empty, the user never opened the product
	 * list, and only then may the interstitial be shown at countdown end.
	 */
	private ArrayList<Tables.O_BASE_INFO_TYPE> detailsList;
	/**
	 * Layout ids of the three banner views; onCreate loads each one and attaches the same listener
	 * type.
	 */
	private ArrayList<Integer> adArray;
	private MinedorAd mMinedorAd;

	public final String BILLING_SKU_NAME_30 = "30_day_no_ad";
	public final String BILLING_SKU_NAME_3M = "3_months_no_ad";
	public final String BILLING_SKU_NAME_6M = "6_months_no_ad";
	public final String BILLING_SKU_NAME_DISABLE = "disable_ad";
	public final String BILLING_PACKAGE_NAME = "com.minedor.mobilesales";

	private final int BILLING_RESPONSE_RESULT_OK = 0;   // success

	private final int BILLING_ACTIVITY_REQUEST = 1001;

	private InterstitialAd mInterstitialAd;
	
	private float fromPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		detailsList = new ArrayList<Tables.O_BASE_INFO_TYPE>();
		adArray = new ArrayList<Integer>();
		adArray.add(R.id.adView1);
		adArray.add(R.id.adView2);
		adArray.add(R.id.adView3);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admob_view);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		mMinedorAd = (MinedorAd) findViewById(R.id.minedorAd);
		
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		pw = new PopupWait(View.inflate(this, R.layout.pw_wait_window, null));
		// Posted rather than shown directly, so showAtLocation runs once the decor view is
		// attached to a window.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
		});

		timerText = (TextView) findViewById(R.id.title);
		smileImage = (ImageView) findViewById(R.id.smile_image);

		for (Integer id : adArray) { 
			AdView ad = (AdView) findViewById(id);
			AdRequest.Builder builder = new AdRequest.Builder()
			.addTestDevice("96275F2D9DF2979728D945844FF89D91") //1 Sym SYmph
			.addTestDevice("47289E219713C16CFFD684B41B56C20A") //2 Sym SYmph
			.addTestDevice("901819043EA43255224AB696A3845F1A") //3 HTC
			.addTestDevice("FE4682B4552CAD58DC15FEB2D996BFFB") //4 Samsung
			.addTestDevice("7E12DF276476DC710CBA657EA17917F3") //5 Xperia
			.addTestDevice("A6BD9F558BD2E62A7359B7B2A3486F56") //6 
			.addTestDevice("D49B5641F444778955F2A785A7AE8463") //7
			.addTestDevice("BCEE2FAFD94BE9A80032DD42F471BA0D") //8 
			.addTestDevice("DF241ADF51CBEA535CDC92D8ECAC6DEE") //9 N7
			;
			ad.loadAd(builder.build());
			// The first of the three banners to load dismisses the wait popup and starts the
			// countdown; later loads find the popup closed.
			ad.setAdListener(new OnAdOpen());
		}

		// Restores the countdown after recreation. If it was saved at 0, startTimer goes straight
		// to the smile image.
		if(savedInstanceState != null){
			timerTick = savedInstanceState.getInt("timerTick");
		}


		// If the popup is still up after 40,000 ms, no onAdLoaded closed it. When adLoaded is also
		// false, the screen passes 480,000 ms (8 × 60 × 1000, eight minutes) as the next beggar
		// time and finishes. adLoaded can be true here only if a banner loaded before the posted
		// popup appeared, and in that case the countdown starts now.
		getWindow().getDecorView().postDelayed(new Runnable() {
			public void run() {
				if (pw.isShowing()) {
					pw.dismiss();
					if(!adLoaded){
						Global.showToast(R.string.text_load_error);
						Global.setNextBeggarTime(8 * 60 * 1000);
						Global.Log(R.string.log_beggar_time, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Global.getNextBeggarTime()), false);
						finish();
					}else{
						startTimer();
					}
				}
			}
		}, AD_CANCEL_TIME);

		serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, 
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		// Asynchronous bind; mService becomes usable only in onServiceConnected, and onDestroy
		// unbinds it.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		LinearLayout llDisable = (LinearLayout) findViewById(R.id.disable_ad);
		View bone_view = findViewById(R.id.bone_view);
		TextView bone_text = (TextView) findViewById(R.id.bone_text);
		// If Global.isDeviceLuckyPather() returns true, the purchase area only shows the
		// shopping_impossible text and gets no click listener.
		if(Global.isDeviceLuckyPather()){
			bone_text.setText(R.string.shopping_impossible);
			bone_view.setVisibility(View.GONE);
		} else {
			Animation shake = AnimationUtils.loadAnimation(AdMobView.this, R.anim.shake);
			bone_view.startAnimation(shake);
			llDisable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mService != null) {
						Global.executeAsyncTask(new ShowPurshaseItems(), false);
					}
				}
			});
		}

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create ad request.
		AdRequest.Builder builder = new AdRequest.Builder()
		.addTestDevice("96275F2D9DF2979728D945844FF89D91") //1 Sym SYmph
		.addTestDevice("47289E219713C16CFFD684B41B56C20A") //2 Sym SYmph
		.addTestDevice("901819043EA43255224AB696A3845F1A") //3 HTC
		.addTestDevice("FE4682B4552CAD58DC15FEB2D996BFFB") //4 Samsung
		.addTestDevice("7E12DF276476DC710CBA657EA17917F3") //5 Xperia
		.addTestDevice("D49B5641F444778955F2A785A7AE8463") //6 
		.addTestDevice("A6BD9F558BD2E62A7359B7B2A3486F56") //7 
		.addTestDevice("BCEE2FAFD94BE9A80032DD42F471BA0D") //8 
		.addTestDevice("DF241ADF51CBEA535CDC92D8ECAC6DEE") //9 N7
		;
		AdRequest request = builder.build();
		// Begin loading your interstitial.
		mInterstitialAd.loadAd(request);
	}

	/**
	 * With nothing left to count, it shows the smile right away. Otherwise a Timer fires every
	 * 1100 ms, first after 1100 ms, so 10 ticks take about 11 seconds.
	 */
	private void startTimer() {
		if (timerTick == 0){
			timerText.setVisibility(View.GONE);
			smileImage.setVisibility(View.VISIBLE);
			smileImage.post(new Runnable() {
				@Override
				public void run() {
					smileImage.clearAnimation();
					smileImage.setImageResource((Integer) Global.getSmilesArray().get(9));
					Animation shake = AnimationUtils.loadAnimation(AdMobView.this, R.anim.shake);
					smileImage.startAnimation(shake);
				}
			});
		} else {
			adTimer = new Timer();
			timerText.setText("10");
			adTimer.scheduleAtFixedRate(new adTimetTask(), 1100, 1100);
		}
	}

	/**
	 * Shared by all three banners. Only onAdLoaded adds behaviour: it starts the countdown if the
	 * wait popup is still open and records that an ad has loaded.
	 */
	private class OnAdOpen extends AdListener{
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			if(pw.isShowing()){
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

	/**
	 * Timer tasks run off the main thread, so each tick posts its work to the main looper.
	 * timerTick and the views are then only touched there.
	 */
	private class adTimetTask extends TimerTask {
		@Override
		public void run() {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Pre-decrement: the first tick shows 9 and the tenth shows 0.
					timerText.setText("" + --timerTick);
					if (timerTick == 0) {
						setResult(1);
						adTimer.cancel();
						// 8 × 60 × 60 × 1000 × 3 / 10 = 8,640,000 ms, which is 144 minutes. It
						// stays within int range, since the largest intermediate value is
						// 86,400,000.
						Global.setNextBeggarTime(8 * 60 * 60 * 1000 * 3 / 10);
						Global.Log(R.string.log_beggar_time, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Global.getNextBeggarTime()), false);
						Global.playBeggarHappy();
						timerText.setVisibility(View.GONE);
						smileImage.setVisibility(View.VISIBLE);
						smileImage.setImageResource((Integer) Global.getSmilesArray().get(9));
						Animation shake = AnimationUtils.loadAnimation(AdMobView.this, R.anim.shake);
						smileImage.startAnimation(shake);
						// Shows the interstitial only if it has finished loading and the user
						// never fetched the purchase list.
						if(mInterstitialAd.isLoaded() && detailsList.size() == 0){
							mInterstitialAd.show();
						}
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
	 * Stops the custom ad view's refresh timer while the screen is hidden; onResume restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMinedorAd.stopRefreshTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMinedorAd.startRefreshTimer();
	}

	public void onClickSmile(View v){
		finish();
	}

	/**
	 * Back, header events and a right swipe all cancel the countdown, so no tick can call
	 * setResult or change the beggar time after the user leaves. adTimer is null until startTimer
	 * schedules it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(adTimer!=null){
				adTimer.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onHeaderEvent(View v) {
		if(adTimer!=null){
			adTimer.cancel();
		}
		super.onHeaderEvent(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

	/**
	 * Queries price and title for the four products in the background. A failed remote call
	 * returns null, and onPostExecute then shows nothing.
	 */
	private class ShowPurshaseItems extends AsyncTask<Void, Void, Bundle>{

		private PopupWait pw;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pw = new PopupWait(AdMobView.this);
			pw.showFrontOf(getWindow().getDecorView());
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Thread.currentThread().setName("ShowPurchase");
			Bundle purchases = null;

			ArrayList<String> skuList = new ArrayList<String> ();
			skuList.add(BILLING_SKU_NAME_30);
			skuList.add(BILLING_SKU_NAME_3M);
			skuList.add(BILLING_SKU_NAME_6M);
			skuList.add(BILLING_SKU_NAME_DISABLE);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {

				// Billing API version 3 with product type inapp; the product ids go in the
				// ITEM_ID_LIST bundle entry.
				purchases = mService.getSkuDetails(3, BILLING_PACKAGE_NAME,
						"inapp", querySkus);
			} catch (RemoteException e) {
				Global.Log(e);
				e.printStackTrace();
			}
			return purchases;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			pw.dismiss();
			if (result != null){
				int response = result.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					// Cleared before refilling, so tapping again does not duplicate entries. A
					// malformed JSON entry ends the loop but keeps entries added before it.
					detailsList.clear();
					ArrayList<String> responseList
					= result.getStringArrayList("DETAILS_LIST");
					try{
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							Tables.O_BASE_INFO_TYPE rec_obit = new Tables.O_BASE_INFO_TYPE();
							rec_obit.N_NAME = object.getString("title");
							rec_obit.N_OBJECT = object.getString("productId");
							rec_obit.N_VALUE = object.getString("price");
							// disable_ad gets the smile_9 icon and one_account text; every other
							// product gets smile_0 and one_copy.
							if(rec_obit.N_OBJECT.equals("disable_ad")) {
								rec_obit.N_IMAGE_ID = R.drawable.ic_smile_9;
								rec_obit.N_DESCRIPTION = getResources().getString(R.string.one_account);
							} else {
								rec_obit.N_IMAGE_ID = R.drawable.ic_smile_0;
								rec_obit.N_DESCRIPTION = getResources().getString(R.string.one_copy);
							}
							detailsList.add(rec_obit);
						}
					}catch (Exception e) {
						Global.Log(e);
					}
					if(detailsList.size() != 0){
						ListDialog<Tables.O_BASE_INFO_TYPE> dialog = new ListDialog<Tables.O_BASE_INFO_TYPE>(AdMobView.this, detailsList, 2, false);
						dialog.show();
						dialog.setOnListItemSelectListener(new ListDialog.OnListItemSelectedListener() {
							@Override
							public void onItemSelect(Object listItem) {
								// Concatenating with "" turns a null product id into the string
								// "null" instead of throwing.
								String object = "" + ((Tables.O_BASE_INFO_TYPE)listItem).N_OBJECT;
								// For disable_ad, it first asks the service for owned items. If
								// the returned id list already contains it, setOwned applies it
								// and no purchase starts. On any other result or on an exception,
								// the code falls through to Purchase.
								if(object.equals("disable_ad")){
									// already bought: apply it without a new purchase
									try {
										Bundle purchases = mService.getPurchases(3, BILLING_PACKAGE_NAME, "inapp", null);
										if (purchases.getInt("RESPONSE_CODE") == 0) {
											ArrayList<String> purchaseDataList =
													purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
											if(purchaseDataList.contains("disable_ad")){
												setOwned();
												return;
											}
										}
									}catch (Exception e){
										Global.Log(e);
									}
								}
								Global.executeAsyncTask(new Purchase(object), false);
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * An ACTION_UP more than Global.getOffsetForSwaping() to the right of the ACTION_DOWN point
	 * counts as a back swipe and consumes the event. With an offset of 100, down at x=50 and up at
	 * x=200 qualifies. A shorter ACTION_UP falls through to the default case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fromPosition = ev.getX();
			return super.dispatchTouchEvent(ev);
		case MotionEvent.ACTION_UP:
			float toPosition = ev.getX();
			if(fromPosition + Global.getOffsetForSwaping() < toPosition){
				if(adTimer!=null){
					adTimer.cancel();
				}
				Global.onHeaderEvent(this);
				return true;
			}
		default:
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Requests a buy intent for one product and launches it. Each instance makes a fresh random
	 * UUID as the developer payload, and the outcome returns to onActivityResult with
	 * BILLING_ACTIVITY_REQUEST.
	 */
	private class Purchase extends AsyncTask<Void, Void, Bundle>{

		private final String skuName;
		private PopupWait pw;
		private String developerPayload;

		public Purchase(final String skuName) {
			this.skuName = skuName;
			developerPayload = UUID.randomUUID().toString();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pw = new PopupWait(AdMobView.this);
			pw.showFrontOf(getWindow().getDecorView());
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Thread.currentThread().setName("Purchase");
			Bundle buyIntentBundle = null;
			try {
				buyIntentBundle = mService.getBuyIntent(3, BILLING_PACKAGE_NAME,
						skuName, "inapp", developerPayload);
			} catch (RemoteException e) {
				Global.Log(e);
				e.printStackTrace();
			}
			return buyIntentBundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			pw.dismiss();
			if(result != null){
				int response = result.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");
					try {
						startIntentSenderForResult(
								pendingIntent.getIntentSender(), BILLING_ACTIVITY_REQUEST, 
								new Intent(),
								Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0));

					} catch (Exception e) {
						Global.Log(e);
						e.printStackTrace();
					}
				}
			}
		}
	}

	private boolean adLoaded;
	private PopupWait pw;

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		// Acts only on a completed buy flow with data. A cancelled flow or other request codes do
		// nothing.
		if(requestCode == BILLING_ACTIVITY_REQUEST){
			if (resultCode == Activity.RESULT_OK){
				if(data != null) {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					try {
						JSONObject purObj = new JSONObject(purchaseData);
						String token = purObj.getString("purchaseToken");
						String productId = purObj.getString("productId");
						SharedPreferences.Editor ed = Global.preferences.edit();
						// Counts purchases in the bay_count preference before the product is
						// applied, including disable_ad.
						int bay_count = Global.preferences.getInt("bay_count", 0);
						ed.putInt("bay_count", bay_count + 1);
						ed.commit();
						if(productId.equalsIgnoreCase(BILLING_SKU_NAME_30)){
							// The long literal makes the product long. 30 days is 2,592,000,000
							// ms, which is above the int maximum of 2,147,483,647.
							Global.setNextBeggarTime(30 * 24 * 60 * 60 * 1000L);
						} else if(productId.equalsIgnoreCase(BILLING_SKU_NAME_3M)){
							Global.setNextBeggarTime(3 * 30 * 24 * 60 * 60 * 1000L);
						}else if(productId.equalsIgnoreCase(BILLING_SKU_NAME_6M)){
							Global.setNextBeggarTime(6 * 30 * 24 * 60 * 60 * 1000L);
						}else if(productId.equalsIgnoreCase(BILLING_SKU_NAME_DISABLE)){
							// disable_ad is never consumed, so getPurchases keeps reporting it as
							// owned.
							setOwned();
							return;
						}
						Global.Log(R.string.log_consume_purchase_complected, false);
						Global.Log(R.string.log_beggar_time, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Global.getNextBeggarTime()), false);
						// Time-limited products are consumed so they can be bought again. A
						// product id that matches none of the four still reaches this consume and
						// success alert without changing the beggar time.
						Global.executeAsyncTask(new ConsumePurchase(token), false);
						Global.alert(this, R.string.text_billing_successfull);
					} catch (Exception e) {
						// Any failure reading the purchase JSON is shown to the user as the
						// exception text.
						Global.alert(this, ""+e);
						e.printStackTrace();
					}
				}
			} 
		}
	}

	/**
	 * Consumes a purchase token in the background. Only a nonzero response code logs the
	 * not-completed message.
	 */
	private class ConsumePurchase extends AsyncTask<Void, Void, Integer>{

		private String token;
		private PopupWait pw;

		public ConsumePurchase(String token) {
			this.token = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pw = new PopupWait(AdMobView.this);
			pw.showFrontOf(getWindow().getDecorView());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName("Consume");
			// Stays 0 if the remote call throws, so that case logs nothing in onPostExecute.
			int response = 0;
			try {
				response = mService.consumePurchase(3, BILLING_PACKAGE_NAME, token);
			}catch(Exception e) {
				e.printStackTrace();
				Global.Log(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pw.dismiss();
			if(result != 0){
				Global.Log(R.string.log_consume_purchase_not_complected, false);
			}
		}

	}

	/**
	 * Writes the beggar_happy flag with a synchronous commit before finishing and killing the
	 * process. That way the flag is stored before the process ends.
	 */
	private void setOwned() {
		SharedPreferences.Editor ed = Global.preferences.edit();
		ed.putBoolean("beggar_happy", true);
		ed.commit();
		Global.Log(R.string.log_consume_purchase_complected, false);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
