package com.minedor.mobilesales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAdView;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.datatransfer.StorageDataTransfer;
import com.minedor.mobilesales.datatransfer.TransferListener;
import com.minedor.utils.CustomProgress;
import com.minedor.utils.ZipArchive;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("NonConstantResourceId, HardwareIds")
public class Exchange extends Activity {
	/**
	 * Set in onPreExecute and cleared at the start of onPostExecute. The choice buttons and the
	 * file picker result pass it to Global.executeAsyncTask.
	 */
	public static boolean updaterRunning = false;
	/**
	 * Set before the task runs. It is cleared only when onPostExecute finds the activity still
	 * alive, so a task that outlives its activity leaves it true.
	 */
	public static boolean ExchangeInProgress =false;

	public static final int TODO_LOAD = 1;
	public static final int TODO_UPLOAD= 2;
	public static final int TODO_EXCHANGE = 3; // Обмен
	public static final int TODO_LOAD_LOCAL = 4;
	public static final int TODO_UPLOAD_LOCAL = 5;
	public static final int TODO_NEW_USER_LOCAL = 6;
	public static final int TODO_LOAD_PICTURES = 7;

	/**
	 * Used when the intent has no extras. It shows the load, unload and cancel buttons instead of
	 * starting the task at once.
	 */
	public static final int TODO_USER_CHOICE = 9;

	/**
	 * Request code for the document picker started by the load button; onActivityResult only acts
	 * on this code.
	 */
	private static final int REQ_OPEN_FILE = 257;

	/**
	 * Codes carried in Message.arg1. For MSG_SETMAXPROGRESS, arg2 holds the new maximum; for the
	 * text and error codes, obj holds the string.
	 */
	public static final int MSG_SETMAXPROGRESS = 1;
	public static final int MSG_SETCOMMENTTEXT = 3;
	public static final int MSG_ERRORMESSAGE = 4;
	public static final int MSG_FINISHPROCESS = 5;
	
	private CustomProgress progressBar;
	private TextView commentTextView;
    private String remoteDirectory;
	
	/**
	 * Cleared by the local modes. Upload then copies the archive to external storage instead of
	 * sending it, and load skips the remote download and the coordinates fetch.
	 */
	private boolean needNetwork = true;
	
	/**
	 * One task per activity. The automatic start, the buttons and the picker result all pass this
	 * same instance to Global.executeAsyncTask.
	 */
	private final AsyncExchange task = new AsyncExchange(this);

	/**
	 * Holds one row as upper-cased column name to text. loadTable clears it at the start of each
	 * row, so values never carry over between rows.
	 */
	private final HashMap<String, String> tableMap = new HashMap<>();

	private int TODO = 0;
	
	/**
	 * Names of tables cleared by clear_table during this load, passed to every insertValues call.
	 */
	private ArrayList<String> mClearedTable;
	/**
	 * Row counter shared by loadTable across all tables of one load, so the bar advances over the
	 * whole package. Only loadPictures resets it to zero.
	 */
	private int current_progress;

	/**
	 * Static, so it survives the activity. updateSettings fills it from clear_table elements
	 * marked delayed; while a table is listed, loadTable skips its rows. The end of upload clears
	 * the listed tables and sets the list back to null.
	 */
	private static ArrayList<String> mDelayClearTable;
	/**
	 * Static list of QUERY texts marked delayed in a load. They run only at the end of a later
	 * upload that got past the transfer step; the list is then set to null.
	 */
	private static ArrayList<String> mDelayQuery;

	/**
	 * Set by the ad load callback. onPostExecute shows it, and the screen closes once it is
	 * dismissed or fails to show.
	 */
	private InterstitialAd mInterstitialAd;

	private ImageView waitView;
	private RotateAnimation animationRotate;

	/**
	 * Transfer backend from DataTransferFactory. Whether it is a StorageDataTransfer decides the
	 * automatic start and the share step on newer Android.
	 */
	private DataTransfer dataTransfer;
	
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);  
		setContentView(R.layout.exchange_view);

		// Preferences may not be set yet when this screen is the first to run. The same file name
		// is used again in loadLastReseivedCoord.
		if(Global.preferences == null) {
			Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);
		}
		
		remoteDirectory = Global.getRemoteDirectory();
		mClearedTable = new ArrayList<>();
		setFinishOnTouchOutside(false);
        // Refuses to start while ExchangeCoordsService reports it is running: it plays an error
        // sound, shows a toast, closes and returns before any view is bound.
        if(ExchangeCoordsService.serviceRunning){
            Global.playError();
            Global.showToast(R.string.toast_exchange_coords_running);
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            return;
        }
		progressBar = findViewById(R.id.exchange_progress_bar);
    	commentTextView = findViewById(R.id.exchange_comment_text);		

    	if(getIntent().getExtras() == null){
    		TODO = TODO_USER_CHOICE;
    	}
    	else{
    		TODO = getIntent().getExtras().getInt("TODO");
    	}
    	
    	if(TODO == 0){
    		finish();
    		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    	}

		waitView = findViewById(R.id.exchange_wait_image);
    	waitView.setDrawingCacheEnabled(true);
		// One full turn about the view centre every 2.5 s at constant speed, repeating without
		// end. startWaitRotation starts it.
		animationRotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
		animationRotate.setDuration(2500);    	 
		animationRotate.setInterpolator(new LinearInterpolator());
		animationRotate.setRepeatMode(Animation.RESTART);
		animationRotate.setRepeatCount(Animation.INFINITE);
    	
    	dataTransfer = DataTransferFactory.getInstance();

		// The interstitial is only requested when ads are on. The outcome is recorded with
		// AdUtils, and a loaded ad is kept for onPostExecute.
		if (!Global.disableAd && Global.SHOW_AD) {
			InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						AdUtils.setAdLoadError(false);
						mInterstitialAd = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
						super.onAdFailedToLoad(errorCode);
						AdUtils.setAdLoadError(true);
					}
				});
		}

		// On newer Android versions local storage exchange always needs the user's choice
		if( TODO != TODO_USER_CHOICE && (Build.VERSION.SDK_INT <= 29 || !(dataTransfer instanceof StorageDataTransfer))){
			// Automatic start: the choice buttons are hidden, the spinner starts, and the task
			// runs 300 ms later from a message posted on the window's decor view.
			startWaitRotation();
			findViewById(R.id.separate_holder).setVisibility(View.GONE);
			getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					Global.executeAsyncTask(task, false, TODO);
				}
			}, 300);

		}
		else{
    		// One listener serves all three buttons and switches on the view id.
    		UserChoiceController choiceController = new UserChoiceController();
    		findViewById(R.id.separate_load).setOnClickListener(choiceController);
    		findViewById(R.id.separate_unload).setOnClickListener(choiceController);
    		findViewById(R.id.separate_cancel).setOnClickListener(choiceController);
    		commentTextView.setText(R.string.text_make_choice);
    	}

	}
    
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    /**
     * Starts the spinner through a message posted on the view, so the animation begins on the
     * view's own thread whoever calls this.
     */
    private void startWaitRotation(){
    	waitView.post(new Runnable() {		
			@Override
			public void run() {
				waitView.startAnimation(animationRotate);
			}
		});
    }
    
    /**
     * Closes the screen with the same slide transition used when it opened. onPostExecute calls it
     * after the ad or straight away.
     */
    private void finishExchange(){
    	finish();
    	overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Back is swallowed, so an exchange cannot be left halfway. Only the cancel button or the end
     * of the task closes the screen.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
    		return true;
    	}
    	else return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Receives status messages from the worker thread and switches on arg1. Unknown codes fall
     * through to the base handler.
     */
    private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case MSG_SETCOMMENTTEXT:
				commentTextView.setText((String)msg.obj);
				break;
			case MSG_ERRORMESSAGE:
				Global.playError();
				Global.showToast((String)msg.obj);
				break;
			case MSG_FINISHPROCESS:
				progressBar.finish();
				break;
			case MSG_SETMAXPROGRESS:
				// Progress goes back to zero before the new maximum is set, so a bar left over
				// from an earlier phase never shows beyond the new range.
				progressBar.setProgress(0);
				progressBar.setMax(msg.arg2);
				break;				
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Static nested task that holds the activity only through a WeakReference. Every step checks
	 * get() and isFinishing(), and skips its work once the screen is gone.
	 */
	public static class AsyncExchange extends AsyncTask<Integer, Integer, Void> {
		private final WeakReference<Exchange> mExchange;

		public AsyncExchange(Exchange exchange) {
			mExchange = new WeakReference<>(exchange);
		}
		
		/**
		 * Public entry to the protected publishProgress, used by upload, loadTable, loadPictures
		 * and FileTransferListener from the worker thread.
		 */
		public final void updateProgress(int progress) {
			publishProgress(progress);
		}

		/**
		 * Asks the screen to mark the bar finished. Nothing is sent when the activity was
		 * collected or is finishing.
		 */
		public final void finishProgress() {
			if (mExchange.get() == null || mExchange.get().isFinishing()) {
				return;
			}
			Global.sendHandlerMessage(mExchange.get().handler, MSG_FINISHPROCESS, 0, "");
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {

			if (mExchange.get() != null && !mExchange.get().isFinishing()) {

				mExchange.get().progressBar.setProgress(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected Void doInBackground(Integer... param) {
			Thread.currentThread().setName("AsyncExchange");
			try{
				switch(param[0]){
				case TODO_LOAD:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						mExchange.get().load();
					}
					break;

				case TODO_UPLOAD:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						mExchange.get().upload();
					}
					break;

				case TODO_EXCHANGE:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						// With the emergency_backup preference on, the database is copied first.
						// The copy is deleted only when both exchange steps complete.
						mExchange.get().archivDatabaseLastExhange();
					
						// In this mode the upload comes first. A failed load is rolled back and
						// swallowed, so the backup copy and old archives are still cleaned up; a
						// failed upload reaches the outer catch and keeps the backup.
						if(Global.preferences.getInt("connection_type", 0) == 8){
							mExchange.get().upload();
							try{
								mExchange.get().load();

							}
							catch(Exception e){
								e.printStackTrace();
								try {
									DataBaseHelper.getInstance().rollbackTransaction();

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							mExchange.get().deleteLastExhangeArchiv();
							mExchange.get().deleteOldArchives();
						}
						else {
							// Load runs first. A load that throws is rolled back, and the exchange
							// still goes on to the guid check below.
							try {
								mExchange.get().load();
							} catch (Exception e) {
								e.printStackTrace();
								try {
									DataBaseHelper.getInstance().rollbackTransaction();

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// The guid is read after the load, so a first load whose settings
							// block wrote user_guid lets the upload run in the same pass. Without
							// a guid, no upload runs and the backup copy is kept.
							if (Global.preferences.getString("user_guid", null) != null) {
								mExchange.get().upload();
								mExchange.get().deleteLastExhangeArchiv();
								mExchange.get().deleteOldArchives();
							}
						}
					}
					break;

				case TODO_LOAD_LOCAL:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						// The local modes clear needNetwork before calling the shared load and
						// upload code.
						mExchange.get().needNetwork = false;
						mExchange.get().load();
					}
					break;
				case TODO_UPLOAD_LOCAL:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						mExchange.get().needNetwork = false;
						mExchange.get().upload();
					}
					break;
				case TODO_NEW_USER_LOCAL:
					if (mExchange.get() != null && !mExchange.get().isFinishing()) {
						mExchange.get().needNetwork = false;
						// User settings are cleared before the load, so the package's settings
						// block fills them from scratch.
						Global.clear_USER_SETTINGS();
						mExchange.get().load();
					}
					break;
					case TODO_LOAD_PICTURES:
						if (mExchange.get() != null && !mExchange.get().isFinishing()) {
							mExchange.get().loadPictures(true);
						}
						break;
				}
			}
			catch(Exception e){
				// The load's transaction may still be open here, so it is rolled back before
				// logging. The log call with true also shows a message to the user.
				try {
					DataBaseHelper.getInstance().rollbackTransaction();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Global.log(R.string.log_exchange_not_corrent, true);
				Global.log(e);
				return null;
			}
			if (mExchange.get() != null && !mExchange.get().isFinishing()) {

				// Reached only when no exception escaped. The transfer is closed only while the
				// screen is still alive.
				mExchange.get().dataTransfer.disconnect();
			}
			return null;
		}
		@Override
        protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so both flags are already set when the
			// worker starts.
			updaterRunning = true;
			ExchangeInProgress = true;
        	super.onPreExecute();		        	
		}
		
		@Override
	    protected void onPostExecute(Void param) {
			// Cleared before the liveness check, so it is reset even when the screen is gone.
			updaterRunning = false;
			super.onPostExecute(param);
			if (mExchange.get() == null || mExchange.get().isFinishing()) {
				return;
			}
			// Removes temporary exchange files from the work directory before the screen closes.
			mExchange.get().deleteFilesInWorkDirectory();
			ExchangeInProgress = false;
			// When an interstitial was loaded, it is shown and the screen closes once it is
			// dismissed or fails to show. Otherwise the screen closes at once.
			if(!Global.disableAd && Global.SHOW_AD && mExchange.get().mInterstitialAd != null) {
				if (mExchange.get().mInterstitialAd != null) {
					mExchange.get().mInterstitialAd.show(mExchange.get());
					mExchange.get().mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							super.onAdDismissedFullScreenContent();
							mExchange.get().finishExchange();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
							super.onAdFailedToShowFullScreenContent(adError);
							mExchange.get().finishExchange();
						}
					});
				} else {
					if (Global.isNetworkAvailable()) {
						MinedorAdView ad = new MinedorAdView(mExchange.get());
						ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mExchange.get().finishExchange();
							}
						});
						ad.show();
					} else {
						mExchange.get().finishExchange();
					}
				}
			}
			else{
				mExchange.get().finishExchange();
			}
	    }
	}
	
    /**
     * Builds the upload package and sends or copies it. It gathers pending records, writes them as
     * XML under a mobile_sales root, zips the file as <guid>.mbsu and removes the XML. After a
     * successful transfer it marks the records uploaded and then runs the delayed table clears and
     * queries. Without a guid nothing is written at all.
     */
    private void upload() throws Exception{
    		
		 Global.sendHandlerMessage(handler, MSG_SETCOMMENTTEXT, 0, Global.getResourceString(R.string.text_upload));
		 Global.log(R.string.log_start_upload_data, false);
		 
		 String guid = Global.preferences.getString("user_guid", null);
		 
		 // Without a user guid there is nothing to name the file after. The method returns before
		 // any file work, and the delayed lists stay for a later upload.
		 if(Global.isEmpty(guid))
			 return;
		 

		 // Both files live in the work directory and are named after the user guid. Only the .mbsu
		 // archive is sent.
		 String uploadFileName = Global.workDirectory + guid + ".xml"; 
		 String zipFileName = Global.workDirectory + guid + ".mbsu";
		 File uploadFile = new File(uploadFileName);
		 

		 ArrayList<Tables.T_ORDER_TITLE> T_ORDER_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_ORDER_TABLE> T_ORDER_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_RETURN_TITLE> T_RETURN_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_RETURN_TABLE> T_RETURN_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_INVENTORY_TITLE> T_INVENTORY_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_INVENTORY_TABLE> T_INVENTORY_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_STORECHECK_TITLE> T_STORECHECK_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_STORECHECK_TABLE> T_STORECHECK_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_ANSWER_TITLE> T_ANSWER_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_ANSWER_TABLE> T_ANSWER_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_PURCHASE_TITLE> T_PURCHASE_TITLE = new ArrayList<>();
		 ArrayList<Tables.T_PURCHASE_TABLE> T_PURCHASE_TABLE = new ArrayList<>();
		 ArrayList<Tables.T_CASH_WARRANTS> T_CASH_WARRANTS = new ArrayList<>();
		 ArrayList<Tables.T_COORDS> T_COORDS = new ArrayList<>();
		 ArrayList<Tables.T_PHOTO_FILE> T_PHOTO_FILE = new ArrayList<>();
		 ArrayList<Tables.T_CASH_ORDERS> T_CASH_ORDERS = new ArrayList<>();
		 ArrayList<Tables.T_CLIENT> T_CLIENT = new ArrayList<>();
		 ArrayList<Tables.T_CONTRACT> T_CONTRACT = new ArrayList<>();
		 ArrayList<Tables.T_TASK_EXECUTION> T_TASK_EXECUTION = new ArrayList<>();
		 ArrayList<Tables.T_NOMENCLATURE> T_NOMENCLATURE = new ArrayList<>();
		 ArrayList<Tables.T_PRICE_NAME> T_PRICE_NAME = new ArrayList<>();


		 // Each get_ call fills its list with the rows waiting to go. Document line lists are
		 // filled per title further down.
		 DataBaseHelper.getInstance().get_NOMENCLATURE_UPDATES(T_NOMENCLATURE);
		 DataBaseHelper.getInstance().get_PRICENAME_UPDATES(T_PRICE_NAME);
		 DataBaseHelper.getInstance().get_ORDER_TITLE_FOR_UPLOAD(T_ORDER_TITLE);
		 DataBaseHelper.getInstance().get_PURCHASE_TITLE_FOR_UPLOAD(T_PURCHASE_TITLE);
		 DataBaseHelper.getInstance().get_RETURN_TITLE_FOR_UPLOAD(T_RETURN_TITLE);
		 DataBaseHelper.getInstance().get_INVENTORY_TITLE_FOR_UPLOAD(T_INVENTORY_TITLE);
		 DataBaseHelper.getInstance().get_STORECHECK_TITLE_FOR_UPLOAD(T_STORECHECK_TITLE);
		 DataBaseHelper.getInstance().get_ANSWER_TITLE_FOR_UPLOAD(T_ANSWER_TITLE);
		 DataBaseHelper.getInstance().get_CASH_ORDERS_FOR_UPLOAD(T_CASH_ORDERS);
		 DataBaseHelper.getInstance().get_COORDS_FOR_UPLOAD(T_COORDS);
		 DataBaseHelper.getInstance().get_PHOTOS_FOR_UPLOAD(T_PHOTO_FILE);
		 DataBaseHelper.getInstance().get_CLIENT_UPDATES(T_CLIENT);
		 DataBaseHelper.getInstance().get_CONTRACT_UPDATES(T_CONTRACT);
		 DataBaseHelper.getInstance().get_TASK_EXECUTION_FOR_UPLOAD(T_TASK_EXECUTION);
		 DataBaseHelper.getInstance().get_CASH_WARRANTS_FOR_UPLOAD(T_CASH_WARRANTS);
		 
		 // One progress step per record or document title; line rows are not counted. For example,
		 // 3 orders with 10 lines each plus 2 new clients give 5. The same number goes into the
		 // root's count attribute.
		 int progress_count = 0;
		 progress_count += T_ORDER_TITLE.size();
		 progress_count += T_STORECHECK_TITLE.size();
		 progress_count += T_COORDS.size();
		 progress_count += T_PHOTO_FILE.size();
		 progress_count += T_CASH_ORDERS.size();
		 progress_count += T_CLIENT.size();
		 progress_count += T_CONTRACT.size();
		 progress_count += T_RETURN_TITLE.size();
		 progress_count += T_STORECHECK_TABLE.size();
		 progress_count += T_ANSWER_TITLE.size();
		 progress_count += T_TASK_EXECUTION.size();
		 progress_count += T_INVENTORY_TITLE.size();
		 progress_count += T_NOMENCLATURE.size();
		 progress_count += T_PRICE_NAME.size();
		 progress_count += T_PURCHASE_TITLE.size();
		 progress_count += T_CASH_WARRANTS.size();
		 
		 
		 // The header declares UTF-8. FileWriter uses the platform default charset, which is UTF-8
		 // on Android.
		 Writer writer = new FileWriter(uploadFile);
		 writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		 writer.append("\r\n");
		 // The root attributes carry the message number, the app version, the root, mock-location,
		 // auto-time and emulator checks, the record count, the last import time and the device
		 // serial.
		 writer.append("<mobile_sales version_code=\"189\" message_number=\"" + Global.get_MESSAGE_NUMBER() + "\"" +
				 		" version_name=\"" + Global.getVersionName() + "\" root=\"" + Global.isDeviceRooted() + "\"" +
				 		" fake_location=\"" + TrackService.mockLocationEnabled() + "\"" +
				 		" count=\"" + progress_count + "\"" +
				 		" last_import=\"" + Global.getExchangeTimeLong() + "\"" +
				 		" serial=\"" + Global.preferences.getString("serial_number", Global.preferences.getString("serial_number", Build.SERIAL)) + "\"" +
				 		" use_auto_time=\"" + !TrackService.mockTimeEnabled() + "\"" +
                        " emulator =\"" + Global.isEmulator() + "\">");
		 writer.append("\r\n");
		 // The bar's maximum is set before the first record is written, so the updates below fall
		 // inside the range.
		 Global.sendHandlerMessage(handler, MSG_SETMAXPROGRESS, progress_count, "");
		 
		 // A local counter that shadows the field; upload does not change the field that loadTable
		 // uses.
		 int current_progress = 0;

		 // Reference data (nomenclature, price names, clients, contracts) is written first,
		 // followed by the documents, cash records, coordinates, photos and task executions.
		 for(Tables.T_NOMENCLATURE nomenclature : T_NOMENCLATURE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(nomenclature));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);
		 }

		 for(Tables.T_PRICE_NAME priceName : T_PRICE_NAME){
			 writer.append(DataBaseHelper.getInstance().tableToXML(priceName));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);
		 }

		 for(Tables.T_CLIENT client : T_CLIENT){
			 writer.append(DataBaseHelper.getInstance().tableToXML(client));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }
		 
		 for(Tables.T_CONTRACT contract : T_CONTRACT){
			 writer.append(DataBaseHelper.getInstance().tableToXML(contract));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);
		 }

		 // Each title is followed at once by its lines. The same list object is passed to
		 // get_ORDER_TABLE for every title, and only the title advances the progress.
		 for(Tables.T_ORDER_TITLE orderTitle : T_ORDER_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(orderTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_ORDER_TABLE(orderTitle, T_ORDER_TABLE);
			 for(Tables.T_ORDER_TABLE orderTable : T_ORDER_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(orderTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_PURCHASE_TITLE purchaseTitle : T_PURCHASE_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(purchaseTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_PURCHASE_TABLE(purchaseTitle, T_PURCHASE_TABLE);
			 for(Tables.T_PURCHASE_TABLE purchaseTable : T_PURCHASE_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(purchaseTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_RETURN_TITLE returnTitle : T_RETURN_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(returnTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_RETURN_TABLE(returnTitle, T_RETURN_TABLE);
			 for(Tables.T_RETURN_TABLE returnTable : T_RETURN_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(returnTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_INVENTORY_TITLE inventoryTitle : T_INVENTORY_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(inventoryTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_INVENTORY_TABLE(inventoryTitle, T_INVENTORY_TABLE);
			 for(Tables.T_INVENTORY_TABLE inventoryTable : T_INVENTORY_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(inventoryTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_STORECHECK_TITLE storecheckTitle : T_STORECHECK_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(storecheckTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_STORECHECK_TABLE(storecheckTitle, T_STORECHECK_TABLE);
			 for(Tables.T_STORECHECK_TABLE storecheckTable : T_STORECHECK_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(storecheckTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_ANSWER_TITLE answerTitle : T_ANSWER_TITLE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(answerTitle));
			 writer.append("\r\n");
			 DataBaseHelper.getInstance().get_ANSWER_TABLE(answerTitle, T_ANSWER_TABLE);
			 for(Tables.T_ANSWER_TABLE answerTable : T_ANSWER_TABLE){
				 writer.append(DataBaseHelper.getInstance().tableToXML(answerTable));
				 writer.append("\r\n");
			 }
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_CASH_ORDERS cashOrder : T_CASH_ORDERS){
			 writer.append(DataBaseHelper.getInstance().tableToXML(cashOrder));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_CASH_WARRANTS cashWarrant : T_CASH_WARRANTS){
			 writer.append(DataBaseHelper.getInstance().tableToXML(cashWarrant));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_COORDS coords_xml : T_COORDS){
			 writer.append(DataBaseHelper.getInstance().tableToXML(coords_xml));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_PHOTO_FILE photo_file: T_PHOTO_FILE){
			 writer.append(DataBaseHelper.getInstance().tableToXML(photo_file));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }

		 for(Tables.T_TASK_EXECUTION taskExecution : T_TASK_EXECUTION){
			 writer.append(DataBaseHelper.getInstance().tableToXML(taskExecution));
			 writer.append("\r\n");
			 current_progress++;
			 task.updateProgress(current_progress);			 
		 }
		 // Closing the root and the writer flushes the file before it is zipped.
		 writer.append("</mobile_sales>");
		 writer.close();
		 
		 ZipArchive.zip(uploadFileName, zipFileName);
		 
		 // A leftover XML file is only logged. deleteFilesInWorkDirectory later removes .xml files
		 // anyway.
		 if(!uploadFile.delete()){
			 Global.log("Warning: upload file not delete", false);
		 }
		 
		 Global.log(R.string.log_create_upload_file_fin, false);
		 
		 // Network mode: connect, switch to the remote directory, and send the archive as
		 // <guid>.mbsu while the listener reports transfer progress.
		 if(needNetwork){
			 boolean fileTransfer = false;
			 if(dataTransfer.connect()){
				 dataTransfer.setDirectory(remoteDirectory);
				 dataTransfer.setTransferListener(new FileTransferListener());
				 Global.log(R.string.log_start_file_transfer, false);
				 fileTransfer = dataTransfer.putFile(zipFileName, guid+".mbsu");
			 }
			 // A failed connect or transfer deletes the archive and returns. Records are not
			 // marked uploaded, the bar is not finished, and the delayed lists stay for the next
			 // upload.
			 if(!fileTransfer){
				 if(!new File(zipFileName).delete()){
					 Global.log("Warning: zip file not delete", false);
				 }
				 Global.playError();
				 return;
			 }
			 else{
				 // Records are marked uploaded only after the transfer reported success, so a
				 // failed send leaves them pending.
				 DataBaseHelper.getInstance().set_UPLOAD();
				 Global.playSuccesful();
				 Global.log(R.string.log_end_file_transfer, false);
				 // With file storage on Android versions newer than API 29, the copy in the remote
				 // directory is also offered to a share target. A content URI from FileProvider is
				 // used, with read and write access granted to the default handler.
				 if(Build.VERSION.SDK_INT > 29 && dataTransfer instanceof StorageDataTransfer){
					 Intent sendIntent = new Intent();
					 sendIntent.setAction(Intent.ACTION_SEND);
					 File zipFile = new File(Global.getRemoteDirectory()+guid+".mbsu");
					 Uri uri = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", zipFile);
					 sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					 sendIntent.setType("application/octet-stream"); //send file type not text
					 ActivityInfo resInfo = sendIntent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
					 if (resInfo != null) {
						 grantUriPermission(resInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					 }
					 try {
						 startActivity(sendIntent);
					 }catch (Exception ex){
						 Global.log(ex);
					 }
				 }
			 }
		 }
		 else{
			 // Local mode copies the archive to the root of external storage. Records are marked
			 // uploaded only when the copy does not throw; a failed copy is logged and the method
			 // goes on.
			 String dstFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + guid+".mbsu";
			 try {
				 Global.copyFile(zipFileName, dstFile);
				 Global.log(R.string.log_file_copy_to_sd, false);
				 Global.playSuccesful();
				 DataBaseHelper.getInstance().set_UPLOAD();
			 } catch (Exception e) {
				 
				 Global.log(e);
			 }
		 }
		 
		 if(!new File(zipFileName).delete()){
			 Global.log("Warning: zip file not delete", false);
		 }
		 // Resets the flag so the next load checks coordinate time again.
		 Global.no_need_check_coords_time = false;
		 task.finishProgress();
		 Global.log(R.string.log_end_upload_data, false);
		 // Delayed clears run only here, after the pending records left the device. The list is
		 // then dropped, so loadTable accepts rows for these tables again.
		 if(mDelayClearTable != null) {
			 for (String table : mDelayClearTable) {
				 DataBaseHelper.getInstance().clearTable(table, true);
			 }
			 mDelayClearTable = null;
		 }
		 // Delayed queries from the last load run after the upload in the order they arrived, and
		 // are then dropped.
		 if(mDelayQuery != null) {
			 for (String query : mDelayQuery) {
				 Global.log(R.string.log_execute_query, false);
				 DataBaseHelper.getInstance().execSimpleQueryFast(query);
			 }
			 mDelayQuery = null;
		 }
	}

	
	/**
	 * Removes temporary exchange files by suffix, except the current user's <guid>.mbsu. With guid
	 * "abc", "abc.mbsu" is kept while "abc.xml", "x.mbsl" and "abc.coordl" are deleted. The "xml"
	 * test has no dot, so any name ending in xml matches.
	 */
	private void deleteFilesInWorkDirectory(){		
		String guid = Global.preferences.getString("user_guid", "");
		String mbsu = guid+".mbsu";
		
		String[] files = getFilesDir().list();
		if(files != null){
			for(String f: files){
				if(!f.equals(mbsu)){
					if(f.endsWith("coordl") || f.endsWith("coordu") || f.endsWith("xml") || f.endsWith("mbsl") || f.endsWith("mbsu")){
						if(!new File(Global.workDirectory + f).delete()){
							Global.log("Warning: file " + f + " not delete", false);
						}
					}
				}
			}
		}
		 
	 }
	
	 /**
	  * Fetches and applies a load package. With a network and a user guid it first downloads
	  * <guid>.mbsl; without a guid it searches for a .mbsi file. It then unzips the package and
	  * parses it inside one database transaction. Afterwards it runs the approval updates, stores
	  * the exchange time when table data was seen and, if set up, loads pictures. An exception
	  * after beginTransaction reaches the caller, which rolls back.
	  */
	 private void load() throws Exception{

			Global.sendHandlerMessage(handler, MSG_SETCOMMENTTEXT, 0, Global.getResourceString(R.string.text_load));
			Global.log(R.string.log_start_load_data, false);
			 
			String guid = Global.preferences.getString("user_guid", null);
			File workDirectory = getFilesDir();
			if(needNetwork && guid != null && guid.length() > 0){

				// The coordinates file is fetched only when the one-time skip flag is off and
				// background coordinate exchange is on.
				if(!Global.no_need_check_coords_time){
					if(Global.preferences.getBoolean("ftp_background_exchange_coords", false)) {
						loadLastReseivedCoord();
					}
				}

				String prefixBuffer = ".mbsl";
				String fileNameBuffer = guid+prefixBuffer;
				String pathBuffer = Global.workDirectory + fileNameBuffer; 
				
				if(dataTransfer.connect()){
					dataTransfer.setDirectory(remoteDirectory);
					dataTransfer.setTransferListener(new FileTransferListener());
					// The remote copy is deleted only after a successful download, so the same
					// package is not fetched twice.
					if(dataTransfer.getFile(fileNameBuffer, pathBuffer)){
						task.updateProgress(100);
						dataTransfer.deleteFile(fileNameBuffer);
					}
				}
			}
			 
			String restoreCloudFileName = "";
			String[] filenames = workDirectory.list();
			ArrayList<String> supportTables = DataBaseHelper.getInstance().getSupportTables();

		// A missing, empty or literal "null" guid means no user yet. The package must then be a
		// .mbsi file, looked for first in the work directory and then on external storage.
		if(guid == null || guid.length() == 0 || guid.equalsIgnoreCase("null")){
			Global.log(R.string.log_start_search_user, false);
			// Takes the first .mbsi name in listing order. A null listing counts as empty.
			for(String str: filenames != null ? filenames : new String[]{}) {
				if(str.endsWith(".mbsi")){
					restoreCloudFileName = str;
					break;
				}
			}

			if(Global.isEmpty(restoreCloudFileName)){
				File sdCard = Environment.getExternalStorageDirectory();
				if(sdCard != null){
					String[] sdFiles = sdCard.list();
					// A .mbsi found on external storage is copied into the work directory and the
					// source is deleted. Its name is used even if the copy threw, and the
					// readability check below then catches the missing file.
					for(String str : sdFiles != null ? sdFiles : new String[]{}){
						if(str.endsWith(".mbsi")){
							String from = sdCard.getAbsolutePath()+"/"+str;
							String to = Global.workDirectory + str;
							try {
								Global.copyFile(from, to);
								if(!new File(from).delete()){
									Global.log("Warning: load file not delete", false);
								}
							} catch (Exception e) {
								Global.log(e);
							}
							restoreCloudFileName = str;
							break;
						}
					}
				}
			}
		}
		else{
			restoreCloudFileName = guid+".mbsl";
		}
		 // When the package is not in the work directory, a file of the same name on external
		 // storage is moved there.
		 File zipFile = new File(Global.workDirectory + restoreCloudFileName);
		 if(!zipFile.exists()){
			 String sdcard = "" + Environment.getExternalStorageDirectory();
			 if(new File(sdcard+"/"+restoreCloudFileName).exists()){
				String fileFromSD = sdcard+"/"+restoreCloudFileName;
				String fileToWork = Global.workDirectory + restoreCloudFileName;
				 try {
					Global.copyFile(fileFromSD, fileToWork);
					zipFile = new File(Global.workDirectory + restoreCloudFileName);
					if(!new File(fileFromSD).delete()){
						Global.log("Warning: load file not delete", false);
					}
				} catch (Exception e) {
					Global.log(e);
				}
			 }
		 }
		 // No package name or no readable file: the message is shown to the user only when
		 // separate_exchange is set, and the database is left untouched.
		 if(Global.isEmpty(restoreCloudFileName) || !zipFile.canRead()){
			 Global.log(R.string.toast_no_restore_files, Global.preferences.getBoolean("separate_exchange", false));
			 return;
		 }

		 // The archive is deleted right after unzipping, so a failure past this point needs a
		 // fresh package.
		 String xmlFileName = ZipArchive.unzip(Global.workDirectory + restoreCloudFileName);
		 if(zipFile.exists() && !zipFile.delete()){
			 Global.log(R.string.log_zip_file_not_delete, false);
		 }
		 
		 File xmlFile = new File(xmlFileName);
		 
		 if(!xmlFile.canRead()){
			 throw new Exception("Error read load file");
		 }
		 
		 // A directory as the extracted result is removed and the load is aborted.
		 if(xmlFile.isDirectory()){
			 Global.deleteDirectory(xmlFile);
			 throw new Exception("Error: bad files in archeve!");
		 }
		
		 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		 XmlPullParser xml = factory.newPullParser();

		 InputStream stream = new BufferedInputStream(new FileInputStream(xmlFile));
		 xml.setInput(stream, null);
		 int eventType = xml.getEventType();

		 ArrayList<String> mProcessedTables = new ArrayList<>();
		 // Becomes true once any supported table element other than a T_APPROVED one is seen. Only
		 // then is the exchange time updated.
		 boolean withData = false;

		 // Every write from this parse, including immediate QUERY elements and clear_table clears,
		 // is part of one transaction that is closed after the loop.
		 DataBaseHelper.getInstance().beginTransaction();
		 while(eventType != XmlPullParser.END_DOCUMENT){

			 // The root element gives the progress maximum and the message number, in lower- or
			 // upper-case attribute names.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().toLowerCase(Locale.getDefault()).equals("mobile_sales")){
				 String countString = xml.getAttributeValue(null, "count");
				 if(countString == null){
					 countString = xml.getAttributeValue(null, "COUNT");
				 }
				 int max = Global.parseInt(countString);

				 String messageString = xml.getAttributeValue(null, "message_number");
				 if(messageString == null){
					 messageString = xml.getAttributeValue(null, "MESSAGE_NUMBER");
				 }
				 int dataBaseNumber = Global.parseInt(messageString);

                 String serialNumberString = xml.getAttributeValue(null, "serial_number");
                 // The serial check only runs when the package carries a serial and one is already
                 // stored. A mismatch throws, and the caller rolls back the whole load.
                 if(serialNumberString != null && !Global.isEmpty(Global.preferences.getString("serial_number", null))){ // nothing saved yet (first load): the package's settings give it
                 	if(!TextUtils.equals(serialNumberString, Global.preferences.getString("serial_number", null))){
                 		throw new Exception(getString(R.string.serial_number_does_not_match));
                 	}
                 }

				 // The time is looked up in lower case, then upper case, and otherwise the stored
				 // value is used, so a package without it leaves the stored time as it is.
				 String timeString = xml.getAttributeValue(null, "last_time_coords");
				 if(timeString == null){
					 timeString = xml.getAttributeValue(null, "LAST_TIME_COORDS");
				 }
				 if(timeString == null){
					 timeString = "" + Global.get_LAST_TIME_COORDS();
				 }
				 long LAST_TIME_COORDS = Global.parseLong(timeString);

				 // When the skip flag is off, the time is stored and received coordinates are
				 // cleared for it. The flag is reset to false either way.
				 if(!Global.no_need_check_coords_time){
					 Global.set_LAST_TIME_COORDS(LAST_TIME_COORDS);
					 DataBaseHelper.getInstance().clear_RESEIVED_COORDS(LAST_TIME_COORDS);
				 }
				 Global.no_need_check_coords_time = false;

				 // An empty guid at the start of the load means a first load: tables are created
				 // again before any rows arrive.
				 if(Global.isEmpty(guid)){
					 DataBaseHelper.getInstance().createTables(true);
					 Global.FIRST_LOAD = true;	 
				 }
				 else{
					 Global.FIRST_LOAD = false;
				 }

				 // A message number of zero or more is stored. A value of -2 clears the listed
				 // reference tables before their new rows load. Any other negative value changes
				 // neither.
				 if(dataBaseNumber >= 0) {
					 Global.set_MESSAGE_NUMBER(dataBaseNumber);
				 }
				 else if(dataBaseNumber == -2){
					 String[] tables_for_clearing = new String[]{
							 "T_PRICE",
							 "T_PRICE_NAME",
							 "T_ASSORTMENT",
							 "T_CLIENT",
							 "T_CONTRACT",
							 "T_DEBTS",
							 "T_NOMENCLATURE",
							 "T_MESSAGE_CLIENT",
							 "T_MESSAGE",
							 "T_UNITS",
							 "T_NOMEN_UNITS",
							 "T_WAREHOUSE"
					 };

					 for (String tab : tables_for_clearing){
						 DataBaseHelper.getInstance().clearTable(tab, true);
					 }
				 }

				 // The maximum is set after the root attributes are read, so all row progress from
				 // loadTable falls within it.
				 Global.sendHandlerMessage(handler, MSG_SETMAXPROGRESS, max, "");
				 eventType = xml.next();

				 continue;
			 }

			 // updateSettings consumes everything up to the closing settings tag. The next() here
			 // then moves past that tag.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("settings")){
				Global.log(R.string.log_load_settings, false);
				updateSettings(xml);
				Global.log(R.string.log_end_load_settings, false);
				eventType = xml.next();
				
				continue;
			 }
			 
		 
			 // Query text is read with a single next(). A query marked delayed ("1" or "true") is
			 // kept in the static list for the end of the next upload; any other query runs at
			 // once inside the transaction. Empty text is skipped.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("QUERY")){
				 String delayedString = xml.getAttributeValue(null, "delayed");
				 boolean isDelayed = TextUtils.equals(delayedString, "1") || TextUtils.equals(delayedString, "true");

				 xml.next();
				 String query = xml.getText();
				 if(!Global.isEmpty(query)) {
					 if (isDelayed) {
						 if (mDelayQuery == null) {
							 mDelayQuery = new ArrayList<>();
						 }
						 mDelayQuery.add(query);
					 } else {
						 Global.log(R.string.log_execute_query, false);
						 DataBaseHelper.getInstance().execSimpleQueryFast(query);
					 }
				 }
				 eventType = xml.next();

				 continue;
			 }
			 
			 // Only elements whose upper-cased name is a supported table are treated as rows. The
			 // table name is logged and shown once per table, however many rows it has.
			 if(eventType == XmlPullParser.START_TAG && supportTables.contains((xml.getName()).toUpperCase(Locale.getDefault()))){
				 String tableName = xml.getName().toUpperCase(Locale.getDefault());
				 if(!withData && !tableName.contains("T_APPROVED")) {
                     withData = true;
                 }
				 if(!mProcessedTables.contains(tableName)) {
					 Global.log(R.string.log_load_table, tableName, false);
					 Global.sendHandlerMessage(handler, MSG_SETCOMMENTTEXT, 0, tableName);
					 mProcessedTables.add(tableName);
				 }
				 // A row that fails is logged and skipped, so one bad row does not abort the whole
				 // load.
				 try {
					 loadTable(task, xml);
				 }
				 catch (Exception e){
					 Global.log(R.string.log_error_load_table, tableName, false);
					 Global.log(e);
				 }
				 eventType = xml.next();
				
				 continue;
			 }
			 
		 	eventType = xml.next();
		 }
		 // The transaction ends before the approval and cleanup updates, so those run outside it.
		 DataBaseHelper.getInstance().endTransaction();
		 Global.log(R.string.log_load_table_suss, false);
		 Global.log(R.string.log_load_item_approved, false);
		 DataBaseHelper.getInstance().update_CASH_ORDER_APPROVED();
		 DataBaseHelper.getInstance().update_CASH_WARRANT_APPROVED();
		 DataBaseHelper.getInstance().update_ORDER_TITLE_APPROVED();
		 DataBaseHelper.getInstance().update_PURCHASE_TITLE_APPROVED();
		 DataBaseHelper.getInstance().update_RETURN_TITLE_APPROVED();
		 DataBaseHelper.getInstance().update_INVENTORY_TITLE_APPROVED();
		 DataBaseHelper.getInstance().update_CLIENT_APPROVED();
		 DataBaseHelper.getInstance().update_PHOTO_APPROVED();
		 DataBaseHelper.getInstance().update_STORECHECK_APPROVED();
		 DataBaseHelper.getInstance().update_ANSWER_TITLE_APPROVED();
		 DataBaseHelper.getInstance().update_TASK_EXECUTION_APPROVED();
		 DataBaseHelper.getInstance().update_NOMENCLATURE_APPROVED();
		 DataBaseHelper.getInstance().setTaskDone();
		 DataBaseHelper.getInstance().removeUnnecessaryData();
		 DataBaseHelper.getInstance().setUpperParent();
		 boolean have_profit = DataBaseHelper.getInstance().haveProfit();
		 // Stores the haveProfit result, worked out from the freshly loaded data.
		 Global.preferences.edit().putBoolean("have_profit", have_profit).apply();
		 Global.log(R.string.log_load_item_approved, false);

		 // A package with only settings, queries or approval tables does not move the exchange
		 // time.
		 if (withData){
			 Global.putExchangeTime();
		 }

		 if(xmlFile.exists() && !xmlFile.delete()){
			 Global.log(R.string.log_load_file_not_delete, false);
		 }

		 Global.log(R.string.log_end_load_data, false);
		 Global.FIRST_LOAD = false;

		 // Pictures load at the end only when both the flag and a picture directory are set; their
		 // log is not shown to the user.
		 if(Global.preferences.getBoolean("ftp_load_pictures", false) && Global.preferences.getString("ftp_picture_directory", null) != null){
			loadPictures(false);
		 }
	}
	 

	 /**
	  * Reads the settings block. The parser arrives on the settings start tag, and the method
	  * walks forward until the closing settings tag, collecting values in one editor that is
	  * applied there. Each known tag moves the parser once; only a TEXT event stores a value, so
	  * an empty element changes nothing. For the flags, only the text "1" means true. The
	  * enabled-features list is cleared before the walk. If the document ends before the closing
	  * tag, the editor is never applied.
	  */
	 private void updateSettings(XmlPullParser xml) throws Exception{
		 int eventType = xml.getEventType();

		 SharedPreferences.Editor editor = Global.preferences.edit();

		 Global.clearEnabledSettings();

		 while(eventType != XmlPullParser.END_DOCUMENT){

			 // Feature switches: the tag name with "_enabled" removed is added to the enabled list
			 // for "1", or to the removed list for any other text. For example, orders_enabled
			 // with 1 enables "orders".
			 if(eventType == XmlPullParser.START_TAG && (xml.getName()).toLowerCase(Locale.getDefault()).endsWith("_enabled")){
				 String field = xml.getName().toLowerCase(Locale.getDefault()).replace("_enabled", "");
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 if(xml.getText().equals("1")){
						 Global.addEnabledSettings(field);
					 }
					 else{
						 Global.addRemovedSettings(field);
					 }
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_returns_without_base")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("disable_returns_without_base", xml.getText().equals("1"));
				 }
			 }
			 //Имя пользователя
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("user_name", xml.getText());
				 }
			 }
			 //GUID пользователя
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_guid")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("user_guid", xml.getText());
				 }
			 }
			 //Телефон пользователя
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_tel")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("user_tel", xml.getText());
				 }
			 }
			 //Нижняя строка в чеке
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("bottom_check_line")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("bottom_check_line", xml.getText());
				 }
			 }
             //Серийный номер планшета
             if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("serial_number")){
			    								 // The stored serial is checked against the package's
			    								 // serial_number attribute on later loads.
			    								 eventType = xml.next();
			     if(eventType == XmlPullParser.TEXT){
					 editor.putString("serial_number", xml.getText());
				 }
			    }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_packaging")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_of_packaging", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("history_view")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("history_view", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("use_auto_time")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("use_auto_time", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_multiple_choice")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_multiple_choice", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_load_pictures")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("ftp_load_pictures", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_check_print")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_check_print", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_receivables")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_of_receivables", xml.getText().equals("1"));
				 }
			 }

			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("return_price")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("return_price", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("change_the_document_date")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("change_the_document_date", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("print_client_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("print_client_name", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_price")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_of_price", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_edit_nomenclature")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("disable_edit_nomenclature", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_free_sales")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_free_sales", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("only_uncovered_debts")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("only_uncovered_debts", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("different_types_of_prices_for_rows")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("different_types_of_prices_for_rows", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("simple_page")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("simple_page", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_store_check")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_of_store_check", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("alert_contract")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("alert_contract", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("show_number_keyboard_on_scan")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("show_number_keyboard_on_scan", xml.getText().equals("1"));
				 }
			 }

			 // Turning this on schedules ExchangeCoordsService once a minute on the wall clock,
			 // unless it is already running. The first trigger is a fixed point in the past plus
			 // one minute, which AlarmManager fires at once. Turning it off cancels the alarm and
			 // stops the service.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_background_exchange_coords")){
				 		 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
				     boolean controlTrack = xml.getText().equals("1");
					 editor.putBoolean("ftp_background_exchange_coords", controlTrack);

					 Intent intent = new Intent(this, ExchangeCoordsService.class);
					 Calendar calendar = new GregorianCalendar(1977, 9, 11, 20, 0, 0);
					 PendingIntent pIntent = Global.getServicePIntent(this, 0, intent);
					 AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
					 if(controlTrack){
                         if(!ExchangeCoordsService.serviceRunning) {
                             alarmMgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + 1000 * 60, 1000 * 60, pIntent);
                         }
					 }
					 else{
						 alarmMgr.cancel(pIntent);
						 stopService(intent);
					 }
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_location")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 // Devices without location hardware always store false, whatever the package
					 // says.
					 if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)){
						 editor.putBoolean("control_of_location", xml.getText().equals("1"));
					 }
					 else{
						 editor.putBoolean("control_of_location", false);
					 }
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("track_interval")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 // Numeric settings go through Global.parseInt or Global.parseLong before they
					 // are stored.
					 editor.putInt("track_interval", Global.parseInt(xml.getText()));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("track_start_time")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putLong("track_start_time", Global.parseLong(xml.getText()));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("track_end_time")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putLong("track_end_time", Global.parseLong(xml.getText()));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("track_day_of_week")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("track_day_of_week", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("default_price_id")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("default_price_id", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("previous_note")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("previous_note", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("track_buzzler")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("track_buzzler", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("business_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("business_name", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_of_settings")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_of_settings", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("bind_nomenclature_warehouse")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("bind_nomenclature_warehouse", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_new_client")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("disable_new_client", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("carry_documents")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("carry_documents", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_edit_client")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("disable_edit_client", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_ordering_without_location")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)){
						 editor.putBoolean("disable_ordering_without_location", xml.getText().equals("1"));
					 }
					 else{
						 editor.putBoolean("disable_ordering_without_location", false);
					 }
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("text_currency")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("text_currency", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_server_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("ftp_server_name", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_server_login")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("ftp_server_login", xml.getText());
				 }
			 }
			 // A new password also turns its visibility flag off.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_server_password")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT) {
					 editor.putBoolean("ftp_password_visible", false);
					 editor.putString("ftp_server_password", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("sftp_server_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("sftp_server_name", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("sftp_server_login")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("sftp_server_login", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("sftp_server_password")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT) {
					 editor.putBoolean("sftp_password_visible", false);
					 editor.putString("sftp_server_password", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_directory")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("ftp_directory", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("messages_server_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("messages_server_name", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("messages_server_port")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("messages_server_port", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_group")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("user_group", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("email_address")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("email_address", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("support_email")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("support_email", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("support_skype")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("support_skype", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("support_tel")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("support_tel", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("livetime_archive")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("livetime_archive", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_picture_directory")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("ftp_picture_directory", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("business_name")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("business_name", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("easy_storecheck")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("easy_storecheck", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("separate_exchange")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("separate_exchange", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("storecheck_bbd")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("storecheck_bbd", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("quick_search")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("quick_search", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("task_execution")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("task_execution", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("one_reason_return")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("one_reason_return", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("blocking_priority")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("blocking_priority", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_price_change")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_price_change", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ask_at_closing")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("ask_at_closing", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("fast_input")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("fast_input", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("storecheck_cut_price")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("storecheck_cut_price", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_discount")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_discount", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_balance")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_balance", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("option_sort_hierarchy")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("option_sort_hierarchy", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("barcode_title")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("barcode_title", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("guaranteed_delivery")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("guaranteed_delivery", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("do_not_reset_balance")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("do_not_reset_balance", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_upload_documents")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("control_upload_documents", xml.getText());
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("minimum_balance")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putString("minimum_balance", xml.getText());
				 }
			 }
             if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("ftp_encoding")){
			  	   eventType = xml.next();
                 if(eventType == XmlPullParser.TEXT){
			       	editor.putString("ftp_encoding", xml.getText());
			   	}
             }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_ordering_on_the_couch")){
             	 	eventType = xml.next();
        		if(eventType == XmlPullParser.TEXT){
        			editor.putBoolean("disable_ordering_on_the_couch", xml.getText().equals("1"));
                 	}
             }
			  if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("disable_change_coord")){
			 	   eventType = xml.next();
        		if(eventType == XmlPullParser.TEXT){
        			editor.putBoolean("disable_change_coord", xml.getText().equals("1"));
                 	}
             }
			  if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("manual_barcode")){
				  eventType = xml.next();
				  if(eventType == XmlPullParser.TEXT){
					  editor.putBoolean("manual_barcode", xml.getText().equals("1"));
				  }
			  }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("control_selling")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("control_selling", xml.getText().equals("1"));
				 }
			 }
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("emergency_backup")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 editor.putBoolean("emergency_backup", xml.getText().equals("1"));
				 }
			 }
			 // Only a positive accuracy value is stored; zero or negative values keep the old
			 // setting.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("geo_more_acc")){
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT){
					 float acc = Global.parseFloat(xml.getText());
					 if(acc > 0) {
						 editor.putFloat("geo_more_acc", acc);
					 }
				 }
			 }

			 // Only values that start with "http" are stored. The image is fetched when the
			 // closing settings tag is reached.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_logo")){
				eventType = xml.next();
				if(eventType == XmlPullParser.TEXT){
					String path = xml.getText();
					if(path != null && path.startsWith("http")) {
						editor.putString("user_logo", path);
					}
				}
			 }

			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("user_background")){
				eventType = xml.next();
				if(eventType == XmlPullParser.TEXT){
					String path = xml.getText();
					if(path != null && path.startsWith("http")) {
						editor.putString("user_background", path);
					}
				}
			 }

			 // A table marked delayed ("1" or "true") is kept in the static list and cleared at
			 // the end of the next upload; until then, loadTable skips its rows. Any other table
			 // is cleared at once. Either way the name is added to mClearedTable for insertValues.
			 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("clear_table")){
				 String attribute = xml.getAttributeValue(null, "delayed");
				 boolean delayed = (attribute != null && (attribute.equals("1") || attribute.equals("true") ));
				 eventType = xml.next();
				 if(eventType == XmlPullParser.TEXT) {
					 if (delayed) {
						 if (mDelayClearTable == null) {
							 mDelayClearTable = new ArrayList<>();
						 }
						 mDelayClearTable.add(xml.getText());
					 } else {
						 DataBaseHelper.getInstance().clearTable(xml.getText(), true);
					 }
					 mClearedTable.add(xml.getText());
				 }
			 }

				 // The page sizes are stored as the string form of the parsed number, for example
				 // text "12" becomes "12".
				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("print_page_font_size")){
				  eventType = xml.next();
				  if(eventType == XmlPullParser.TEXT){
					  editor.putString("print_page_font_size", ""+ Global.parseInt(xml.getText()));
				  }
			  }
				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("print_page_height")){
					 eventType = xml.next();
					 if(eventType == XmlPullParser.TEXT){
						 editor.putString("print_page_height", ""+ Global.parseInt(xml.getText()));
					 }
				 }
				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("print_page_width")){
					 eventType = xml.next();
					 if(eventType == XmlPullParser.TEXT){
						 editor.putString("print_page_width", ""+ Global.parseInt(xml.getText()));
					 }
				 }
				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("print_page_padding")){
					 eventType = xml.next();
					 if(eventType == XmlPullParser.TEXT){
						 editor.putString("print_page_padding", ""+ Global.parseInt(xml.getText()));
					 }
				 }

				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("simple_page")){
					 eventType = xml.next();
					 if(eventType == XmlPullParser.TEXT){
						 editor.putBoolean("simple_page", xml.getText().equals("1"));
					 }
				 }

				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("last_order_date")){
					 eventType = xml.next();
					 if(eventType == XmlPullParser.TEXT){
						 editor.putBoolean("last_order_date", xml.getText().equals("1"));
					 }
				 }

				 // Only a positive order number replaces the stored one.
				 if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("last_order_number")){
					eventType = xml.next();
					if(eventType == XmlPullParser.TEXT){
						int number = Global.parseInt(xml.getText());
						if(number > 0) {
							editor.putString("last_order_number", "" + number);
						}
						}
					}
				// The logo is downloaded only when its target path differs from the stored one.
				// The target is attachDirectory plus the URL's last segment, so a URL ending in
				// /img/logo.png gives attachDirectory + "logo.png". The image is scaled with a
				// limit of 512 and saved as PNG, and the path is saved straight away. Download
				// errors are only logged.
				if(eventType == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase("company_logo")){
					eventType = xml.next();
					if(eventType == XmlPullParser.TEXT){
						String picturePath = xml.getText();
						try {
							if(picturePath.startsWith("http")){
								String oldPath = Global.preferences.getString("logo_picture_path", null);
								String newPath = Global.attachDirectory + picturePath.substring(picturePath.lastIndexOf("/")+1);
								if(!TextUtils.equals(oldPath, newPath)){
									InputStream in = new URL(picturePath).openStream();
									Bitmap bitmap = BitmapFactory.decodeStream(in);
									if(bitmap != null){
										bitmap = Global.resizeBitmap(bitmap, 512);
										FileOutputStream out = new FileOutputStream(new File(newPath));
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.close();
										Global.preferences.edit().putString("logo_picture_path", newPath).apply();
									}
								}
							}
						} catch (Exception e) {
							Global.log(e);
						}
					}
				}

			 // End of the block: the collected settings are applied first, so the logo and
			 // background addresses read back below are the new ones.
			 if(eventType == XmlPullParser.END_TAG && xml.getName().equalsIgnoreCase("settings")){
				 editor.apply();
				 String logo = Global.preferences.getString("user_logo", null);
				 if(logo != null){
					 try {
						 int lastIndexOf = logo.lastIndexOf("/");
						 String fileName = logo.substring(lastIndexOf + 1);
						 File logoFile = new File(Global.workDirectory + fileName);
						 // The user logo is fetched only when no file of that name is in the work
						 // directory yet; it is scaled with a limit of 256. Any failure clears the
						 // stored address.
						 if(!logoFile.exists()) {
							 InputStream in = new URL(logo).openStream();
							 Bitmap logoBitmap = BitmapFactory.decodeStream(in);
							 if (logoBitmap != null) {
								 logoBitmap = Global.resizeBitmap(logoBitmap, 256);
								 FileOutputStream out = new FileOutputStream(logoFile);
								 logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								 out.close();
							 }
						 }
					 }catch (Exception e){
						 Global.preferences.edit().putString("user_logo", null).apply();
						 Global.log(e);
					 }
				 }

				 String background_image = Global.preferences.getString("user_background", null);

				 if(background_image != null){
					 // The background is downloaded on every settings load and always written to
					 // the same file, and a reload flag is raised for the UI. Any failure clears
					 // the stored address.
					 String saveToFile = Global.attachDirectory + "background";

					 try {
						 InputStream in = new URL(background_image).openStream();
						 Bitmap image = BitmapFactory.decodeStream(in);
						 FileOutputStream out = new FileOutputStream(saveToFile);
						 image.compress(Bitmap.CompressFormat.PNG, 100, out);
						 out.close();
						 Global.BACKGROUND_NEED_RELOAD = 1;
					 }
					 catch (Exception e){
						 Global.preferences.edit().putString("user_background", null).apply();
						 Global.log(e);
					 }
				 }

				 // Returns with the parser on the closing settings tag; load then advances past
				 // it.
				 return;
			 }

			 eventType = xml.next();
		 } //Больше нет записей в файле обновления настроек

	 }	 

	 /**
	  * Handles the three choice buttons. Load and unload hide the buttons, start the spinner and
	  * run the shared task; cancel closes the screen at once, without the slide transition.
	  */
	 private class UserChoiceController implements View.OnClickListener{
		 @Override
		 public void onClick(View v) {
			 switch(v.getId()){
			 case R.id.separate_load:
				// On Android newer than API 29 with connection type 7, the package is picked by
				// the user in the document picker, and onActivityResult starts the load.
				if(Build.VERSION.SDK_INT > 29 && Global.getConnection() == 7) {
					 Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					 intent.addCategory(Intent.CATEGORY_OPENABLE);
					 intent.setType("application/octet-stream");
					 startActivityForResult(intent, REQ_OPEN_FILE);
				 } else {
					 findViewById(R.id.separate_holder).setVisibility(View.GONE);
					 startWaitRotation();
					 Global.executeAsyncTask(task, updaterRunning, TODO_LOAD);
				 }
				break;
             case R.id.separate_unload:
				findViewById(R.id.separate_holder).setVisibility(View.GONE);
			 	startWaitRotation();
			 	Global.executeAsyncTask(task, updaterRunning, TODO_UPLOAD);
			 	break;
             case R.id.separate_cancel:
				Exchange.this.finish();
			 	break;
			 }
		 }
	 }
	 
	 /**
	  * Fetches <guid>.coordl from the remote directory, deleting the remote copy after a
	  * successful download. It then unzips whatever local copy exists and, for each
	  * mobile_sales_coords element, stores last_time_coords and clears the received coordinates
	  * for that time. Errors are only printed; deleteFilesInWorkDirectory later removes the local
	  * .coordl file.
	  */
	 private void loadLastReseivedCoord(){
		if(Global.preferences == null){
			Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);
		}
		String guid = Global.preferences.getString("user_guid", null);
		if(guid != null && guid.length() > 0){
			String fileName = guid + ".coordl";
			String path = Global.workDirectory + fileName; 
			try {
				if(dataTransfer.connect()){
					dataTransfer.setDirectory(remoteDirectory);
					if(dataTransfer.getFile(fileName, path)){
						dataTransfer.deleteFile(fileName);
					}
				}
				File zipFile = new File(path);
				if(zipFile.exists() && zipFile.canRead()){
					String xmlFileName = ZipArchive.unzip(path);
					File xmlFile = new File(xmlFileName);
					if(xmlFile.exists() && xmlFile.canRead()){
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					    XmlPullParser xml = factory.newPullParser();

					    InputStream stream = new BufferedInputStream(new FileInputStream(xmlFile));
					    xml.setInput(stream, null);
					    int eventType = xml.getEventType();
					    while(eventType != XmlPullParser.END_DOCUMENT){
							 if(eventType == XmlPullParser.START_TAG && (xml.getName()).equals("mobile_sales_coords")){
								long LAST_TIME_COORDS = Global.parseLong(xml.getAttributeValue(null, "last_time_coords"));
								Global.set_LAST_TIME_COORDS(LAST_TIME_COORDS);
								DataBaseHelper.getInstance().clear_RESEIVED_COORDS(LAST_TIME_COORDS);
							 }
							 eventType = xml.next();
						}
					}
				}
			}
			 catch (Exception e) {
				 e.printStackTrace();
			}
		}	
	 }
	 
	 /**
	  * Resets the bar to zero and the maximum to 0 when created, then passes every transfer
	  * progress value on to the task.
	  */
	 private class FileTransferListener extends TransferListener{
		public FileTransferListener(){
			super();
			task.updateProgress(0);
			Global.sendHandlerMessage(handler, MSG_SETMAXPROGRESS, 0, "");
		}
		
		@Override
		public void onProgressUpdate(int progress) {
			task.updateProgress(progress);
		}
	}
	 
	 /**
	  * Reads one row: the parser arrives on the row's start tag, and each child element's text is
	  * stored under its upper-cased name until the row's closing tag, then the row is inserted.
	  * Single quotes in values become double quotes, so <NAME>O'Neil</NAME> stores O"Neil. An
	  * empty child produces no TEXT event and is left out of the row.
	  */
	 private void loadTable(AsyncExchange task, XmlPullParser xml) throws Exception{

		 tableMap.clear();

		 String lastTable = xml.getName();
		 // Dynamic fields and nomenclature sets parse their own XML and save themselves. A failure
		 // is logged and the row is dropped.
		 if ("T_DYNAMIC_FIELD".equalsIgnoreCase(lastTable)){
			 try{
				 new Tables.T_DYNAMIC_FIELD(xml).save();
			 } catch (Exception e){
                 Global.log(e);
			 }
			 return;
		 }

		 if ("T_NOMEN_SET".equalsIgnoreCase(lastTable)){
			 try{
				 new Tables.T_NOMEN_SET(xml).save();
			 } catch (Exception e){
				 Global.log(e);
			 }
			 return;
		 }

		 // Rows of a table waiting for a delayed clear are skipped. The parser stays on the row's
		 // start tag, so load goes on from there.
		 if(mDelayClearTable != null && mDelayClearTable.contains(lastTable)){
			 return;
		 }

		 do{
		 	xml.next();
		 	int eventType = xml.getEventType();
		 	if(eventType == XmlPullParser.START_TAG){
		 		String name = (xml.getName()).toUpperCase(Locale.getDefault());
				// After a child's start tag the parser moves to its text; when text was read, one
				// more next() reaches the child's closing tag.
				xml.next();
				if(xml.getEventType() == XmlPullParser.TEXT){
					String val = xml.getText();
					if(val != null){
						val = val.replace("'", "\"");
						tableMap.put(name, val);
					}
					xml.next();
				}
		 	}
		 	// eventType holds the event seen first in this pass, so the end test fires only when
		 	// the first next() of a pass lands on the row's closing tag. The end of the document
		 	// also ends the row.
		 	if((eventType == XmlPullParser.END_TAG && xml.getName().equalsIgnoreCase(lastTable)) || eventType == XmlPullParser.END_DOCUMENT){
		 		current_progress++;
		 		
		 		 task.updateProgress(current_progress);
		 		
                 // Nomenclature photos go only to insertNomenclatureImage. Photo files go to
                 // insertPhotoFile and are also inserted as a normal table row.
                 if(lastTable.equalsIgnoreCase("T_NOMENCLATURE_PHOTO")){
                     DataBaseHelper.getInstance().insertNomenclatureImage(tableMap);
                 }
                 else if(lastTable.equalsIgnoreCase("T_PHOTO_FILE")){
                     DataBaseHelper.getInstance().insertPhotoFile(tableMap);
                     DataBaseHelper.getInstance().insertValues(lastTable, tableMap, mClearedTable);
                 }
                 else DataBaseHelper.getInstance().insertValues(lastTable, tableMap, mClearedTable);
	           	 return;
		 	  }
		 }while(true);
	 }

	 /**
	  * Downloads the product pictures from the ftp_picture_directory setting (default "/",
	  * trimmed). When the connect fails, nothing is done apart from the two log entries. The
	  * maximum is the number of remote names, including files that are not pictures, and every
	  * name that is not skipped advances the counter.
	  */
	 private void loadPictures(boolean showLog){
	 	Global.sendHandlerMessage(handler, MSG_SETCOMMENTTEXT, 0, Global.getResourceString(R.string.text_load));
		Global.log(R.string.log_start_load_pictures, false);

	 	if(dataTransfer.connect()){
	 		String directory = Global.preferences.getString("ftp_picture_directory", "/").trim();
	 		dataTransfer.setDirectory(directory);

			List<String> files = dataTransfer.list();
			// An empty remote listing is logged, shown to the user when showLog is set, and the
			// method returns before the end log.
			if(files.size() == 0){
				Global.log(R.string.log_pictures_not_found, showLog);
				return;
			}

			String[] localFiles = new File(Global.picturesDirectory).list();
			List<String> loaded = localFiles != null ? new ArrayList<>(Arrays.asList(localFiles)) : new ArrayList<>();

			int maximum = files.size();
			Global.sendHandlerMessage(handler, MSG_SETMAXPROGRESS, maximum, "");
			current_progress = 0;

			for (String file : files){

				task.updateProgress(current_progress);

				if(file.endsWith(".png") || file.endsWith(".jpg") || file.endsWith(".gif")){
					// Pictures are stored under a .pic name, so "cola.png" becomes "cola.pic". The
					// extension test above ensures the name has a dot.
					String picName = file.substring(0, file.lastIndexOf(".")) + ".pic";
					// Already loaded pictures are skipped without advancing the progress
					if(Global.preferences.getBoolean("ftp_only_new_pictures", true) && loaded.contains(picName)){
						continue;
					}
					String path = Global.picturesDirectory + picName;
					dataTransfer.getFile(file, path);
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					// A file that does not decode as an image is deleted. A decoded one gets a 64
					// by 64 JPEG thumbnail at quality 50 in the thumbnail directory.
					if(bitmap == null){
						if(!new File(path).delete()){
							Global.log("Warning: bitmap file not delete", false);
						}
					}
					else{
						try{
							Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
							FileOutputStream fileOutputStream = new FileOutputStream(new File(Global.thumbnailDirectory + picName));
							thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
							fileOutputStream.close();

							bitmap.recycle();
							thumbnail.recycle();
						}
						 catch (Exception e) {
							 Global.log(e);
						}
					}
					Global.sendHandlerMessage(handler, MSG_SETCOMMENTTEXT, 0, file);
				}
				current_progress++;
			}

			task.updateProgress(maximum);
		}

		Global.log(R.string.log_end_load_pictures, false);
	 }

	/**
	 * With the emergency_backup preference on, user settings are saved into the database, and
	 * database.db is copied to the archive directory. The copy is named after the user name, a
	 * dash, the current time in dd_MM_yy_HH_mm_ss form and ".db". Its path is stored so
	 * deleteLastExhangeArchiv can remove it after a complete exchange. Failures are only logged.
	 */
	private void archivDatabaseLastExhange(){
		if(Global.preferences.getBoolean("emergency_backup", false)) {
			try {
				String name = Global.preferences.getString("user_name", "");
				SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.getDefault());
				String fileName = Global.archivDirectory + name + "-" + formatter.format(Calendar.getInstance().getTime()) + ".db";
				try {
					DataBaseHelper.getInstance().save_USER_SETTINGS();
					Global.copyFile(Global.dataBaseDirectory + "database.db", fileName);

					SharedPreferences.Editor editor = Global.preferences.edit();

					editor.putString("last_exchange_database_path", fileName);
					editor.apply();
				} catch (Exception ex) {
					Global.log(ex);
				}
			} catch (Exception e) {
				Global.log(e);
			}
		}
	}

	/**
	 * Takes the package picked in the document picker. With no user, the name must end in "mbsi"
	 * and the file is copied into the app's files directory; with a user it must end in "mbsl" and
	 * is copied into remoteDirectory. The copy goes in 1024-byte chunks, then the load task
	 * starts. A wrong name or failed copy is logged and shown, and the task is not started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && requestCode == REQ_OPEN_FILE && data != null) {
			Uri openUri = data.getData();
			try {
				String name = Global.getAttachmentName(openUri);
				if (name == null) {
					throw new Exception(Global.getResourceString(R.string.toast_activity_not_found));
				}
				String guid = Global.preferences.getString("user_guid", null);
				if(!name.endsWith(Global.isEmpty(guid) ? "mbsi" : "mbsl")) {
					throw new Exception(Global.getResourceString(R.string.toast_activity_not_found));
				}
				InputStream inputStream = getContentResolver().openInputStream(openUri);
				FileOutputStream output;
				if (Global.isEmpty(guid)) {
					File workDirectory = getFilesDir();
					output = new FileOutputStream(workDirectory.getAbsolutePath() + "/" + name);
				} else {
					output = new FileOutputStream(remoteDirectory + "/" +  name);
				}
				byte[] buffer = new byte[1024];
				int size;
				while ((size = inputStream.read(buffer, 0, 1024)) != -1) {
					output.write(buffer, 0, size);
				}
				inputStream.close();
				output.close();
				findViewById(R.id.separate_holder).setVisibility(View.GONE);
				startWaitRotation();
				Global.executeAsyncTask(task, updaterRunning, TODO_LOAD);

			} catch (Exception e) {
				Global.log(e.getLocalizedMessage(), true);
			}
		}
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs after both exchange steps, with the emergency_backup preference on. It deletes the
	 * database copy whose path archivDatabaseLastExhange stored and clears that path.
	 */
	private void deleteLastExhangeArchiv(){
		if(Global.preferences.getBoolean("emergency_backup", false)) {
			try {
				String filePath = Global.preferences.getString("last_exchange_database_path", "");
				if (!Global.isEmpty(filePath)) {
					File deleteFile = new File(filePath);
					if (!deleteFile.delete()) {
						Global.log("Warning: archive file not delete", false);
					}
					SharedPreferences.Editor editor = Global.preferences.edit();
					editor.putString("last_exchange_database_path", "");
					editor.apply();
				}
			} catch (Exception e) {
				Global.log(e);
			}
		}
	}

	/**
	 * Deletes archive files last changed more than livetime_archive days ago (default "5"). For 5
	 * days the cutoff is now minus 5 × 86,400,000 = 432,000,000 ms; the 24L keeps the product in
	 * long arithmetic. A value of zero or less turns the cleanup off.
	 */
	private void deleteOldArchives(){
		try {
			int livetime = Global.parseInt(Global.preferences.getString("livetime_archive", "5"));
			if(livetime > 0){
				long time = System.currentTimeMillis() - (livetime * 24L * 60 * 60 * 1000);
				File[] archivFiles = new File(Global.archivDirectory).listFiles();
				if(archivFiles != null) {
					for (File file : archivFiles) {
						if (file.lastModified() < time) {
							if (!file.delete()) {
								Global.log("Warning: archive file not delete", false);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Global.log(e);
		}
	}
}
