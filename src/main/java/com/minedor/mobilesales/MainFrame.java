/*
 * Runs the app's home screen: a paged grid of rearrangeable buttons (a DragHolder of DragViews)
 * whose order, visibility and colours come from DataBaseHelper, under a header with user name,
 * avatar, last-exchange time, a message counter and a location-fix icon. onCreate binds the views,
 * schedules the background-service alarms on a fresh start and builds the grid once the layout has
 * run. onResume refreshes the header, starts or restarts the messages service, attaches location
 * status callbacks and refreshes the badge counts through SetBalloonHelper; onPause undoes those
 * registrations and saves the grid. Button taps go through OnButtonClick and onPressButton, and
 * sub-screens report back through onActivityResult with request codes 769, 770, 775 and 779.
 * Shared state lives in Global (SHOW_AD, orientation, current page, BACKGROUND_NEED_RELOAD), and a
 * 12-minute timer plus the ad listener decide whether the banner is shown.
 */
package com.minedor.mobilesales;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.launcher.DragHolder;
import com.minedor.launcher.DragView;
import com.minedor.mobilesales.ad.AdMobView;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.minedor.mobilesales.ad.MinedorAdView;
import com.minedor.mobilesales.calc.CalculatorView;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.datatransfer.EmptyDataTransfer;
import com.minedor.mobilesales.map.google.GoogleMapView;
import com.minedor.mobilesales.map.yandex.YandexMapView;
import com.minedor.mobilesales.messages.MessagesService;
import com.minedor.mobilesales.messages.MessagesView;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.mobilesales.preference.PreferenceGroupView;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.mobilesales.view.AllDebtsView;
import com.minedor.mobilesales.view.BalanceView;
import com.minedor.mobilesales.view.CallsJournal;
import com.minedor.mobilesales.view.ClientView;
import com.minedor.mobilesales.view.DocumentsDayView;
import com.minedor.mobilesales.view.DynamicView;
import com.minedor.mobilesales.view.ExternalView;
import com.minedor.mobilesales.view.GpsInfoView;
import com.minedor.mobilesales.view.LogView;
import com.minedor.mobilesales.view.NewUserView;
import com.minedor.mobilesales.view.NomenclatureJournal;
import com.minedor.mobilesales.view.PhotosView;
import com.minedor.mobilesales.view.PriceView;
import com.minedor.mobilesales.view.RestoreDBView;
import com.minedor.mobilesales.view.ReturnableView;
import com.minedor.mobilesales.view.RouteView;
import com.minedor.mobilesales.view.SalesView;
import com.minedor.mobilesales.view.SupportView;
import com.minedor.mobilesales.view.UploadJournal;
import com.minedor.utils.Stat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.jetradarmobile.snowfall.SnowfallView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainFrame extends Activity {

    /**
     * Intent action that other components broadcast to make this activity recompute every badge
     * and reload the background. mBalloonUpdateReceiver listens for it from onCreate until
     * onDestroy.
     */
    public static final String ACTION_UPDATE_BALLOON = "com.minedor.mobilesales.UPDATE_BALLLON";

    private ImageView backgroundView;
    private SnowfallView mSnowfallView;
    private TextView lastExchange;
    private TextView messageNumber;
    private TextView userName;
    private ImageView gpsConnection;
    private ImageView picUser;
    private LinearLayout versionHolderBar;
    private ViewGroup viewHolder;
    private DragHolder dragHolder;
    private RelativeLayout messageHolder;
    private LinearLayout AdLayout;
    /**
     * Set by the reward result (request 770), which runs just before onResume. It makes that
     * onResume skip setBeggarSmiles once, so the thank-you icon stays up until the 20-second timer
     * restores the normal smile.
     */
    private boolean beggarThanks;
    /**
     * Created in each onResume and cancelled in onPause. Its tasks run on the Timer's own thread,
     * so they post their UI work to the main looper.
     */
    private Timer beggarTime;
    /**
     * Created lazily by loadAd, together with mAdViewHolder. The reward result destroys it and
     * sets both fields to null, so the next loadAd builds a fresh one.
     */
    private AdView mAdView;
    private FrameLayout mAdViewHolder;
    private final AdRefreshListener mAdListener = new AdRefreshListener();
    private MinedorAd mMinedorAd;
    /**
     * Main-thread handler that holds the 30-second ad reload scheduled after a failed load.
     * onDestroy clears it so no reload runs once the activity is gone.
     */
    private final Handler mAdRetryHandler = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    /**
     * Only one of these two listeners is created, chosen by API level in onCreate. The register
     * and unregister calls pick the same one by the same SDK_INT test.
     */
    private GNSSStatusChanged gnssStatusChanged;
    private GPSStatusChanged gpsStatusChanged;

    private final NewMessageBroadCast newMessageBroadcast = new NewMessageBroadCast();
    private final NewExternalBroadCast newExternalBroadCast = new NewExternalBroadCast();
    /**
     * Registered in onCreate rather than onResume, so badge refresh requests are handled for the
     * activity's whole lifetime. setBalloonAndBackground uses dragHolder, so this expects the grid
     * to have been built.
     */
    private final BroadcastReceiver mBalloonUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            if (ACTION_UPDATE_BALLOON.equals(intent.getAction())) {
                setBalloonAndBackground();
            }
        }
    };

    /**
     * The new display size is only known after the next layout pass. A one-shot global-layout
     * listener waits for that pass, then posts the rebuild so it runs once the pass has finished.
     */
    public void onConfigurationChanged(Configuration paramConfiguration) {
        viewHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener at once keeps the rebuild from running on every later
                // layout.
                viewHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewHolder.post(() -> {
                    // Refreshes Global's screen data before constructDragHolder reads
                    // Global.orientation to choose the 3x4 or 5x3 grid.
                    Global.setScreenSize(getWindowManager().getDefaultDisplay(), getResources().getConfiguration().orientation);
                    constructDragHolder(Global.orientation);
                    setBalloonAndBackground();
                });
            }
        });

        super.onConfigurationChanged(paramConfiguration);
    }

    @SuppressLint({"SetTextI18n", "WrongConstant"})
    public void onCreate(Bundle savedInstanceState) {
        // -1 leaves the orientation free. Any other value locks the activity to that orientation
        // before the window is created.
        if (Global.ORIENTATION != -1) {
            setRequestedOrientation(Global.ORIENTATION);
        }

        // requestWindowFeature must be called before setContentView, which is why it comes ahead
        // of the super call and the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame_view);
        // Runs first so that a missing connection_type preference is derived from older settings
        // before anything else reads it.
        setConnectionInfo();
        AdLayout = findViewById(R.id.admob_banner);
        // An expired build gets a dialog that cannot be cancelled and whose only button finishes
        // the activity. onCreate carries on while the dialog is up. Otherwise a warning toast is
        // shown once, guarded by the showed_out_of_time flag.
        if (Global.isVersionOutOfTime()) {

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("Version out of time")
                    .setPositiveButton("Ok", (dialog, which) -> {
                        finish();
                    })
                    .show();
        } else if (!Global.preferences.getBoolean("showed_out_of_time", false)) {
            Global.showToast(Global.getDebugOutOfTime(), Toast.LENGTH_LONG);
            SharedPreferences.Editor editor = Global.preferences.edit();
            editor.putBoolean("showed_out_of_time", true);
            editor.apply();
        }
        // If a readable ".access" file exists in the app's private files directory, the activity
        // shows a toast and finishes before any views, alarms or receivers are set up. After
        // finish in onCreate, Android goes straight to onDestroy, whose unregister call is wrapped
        // in try.
        File s = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/.access");

        if (s.canRead()){
            Global.showToast("The program is not supported in your country!");
            finish();
            return;
        }

        backgroundView = findViewById(R.id.background_view);
        mSnowfallView = findViewById(R.id.snow_fall_view);
        messageNumber = findViewById(R.id.message_number);
        messageHolder = findViewById(R.id.message_holder);
        // A long press on the message counter opens preferences with the same request code (775)
        // as the preferences button, so onActivityResult re-applies theme and button settings.
        // Returning false reports the long press as not consumed.
        messageHolder.setOnLongClickListener((View v) -> {
            startActivityForResult(new Intent(this, PreferenceGroupView.class), 775);
            return false;
        });
        TextView versionName = findViewById(R.id.version_name);
        lastExchange = findViewById(R.id.last_exchange);
        versionHolderBar = findViewById(R.id.version_holder);

        // Replaces the process-wide default handler, so any thread without its own handler reports
        // uncaught exceptions through ErrorReporter.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GnssStatus.Callback needs API 24 (N). Older devices fall back to the GpsStatus.Listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusChanged = new GNSSStatusChanged();
        } else gpsStatusChanged = new GPSStatusChanged();
        gpsConnection = (ImageView) findViewById(R.id.pic_home_gps);
        picUser = findViewById(R.id.pic_user);
        versionName.setText(getResources().getString(R.string.text_version) + " BETA " + Global.getVersionName());
        if (Global.isFunnyDays()) {
            versionName.setTextColor(0xff90caf9);
            versionName.setShadowLayer(0, 0, 0, 0);
        }

        userName = findViewById(R.id.main_frame_user_name_text_view);

        // Alarms and service starts are set up only on a fresh start, not when the activity is
        // recreated from saved state. The 300 ms delay on the decor view moves this work past the
        // first frame.
        if (savedInstanceState == null) {
            Window mWindow = getWindow();
            mWindow.getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

                    Calendar calendar = Calendar.getInstance();
                    // Only hour, minute and millisecond are set. Seconds keep the current value,
                    // and the hour is then set again to 20.
                    calendar.set(Calendar.HOUR_OF_DAY, 18);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    Intent mIntent = new Intent(MainFrame.this, BackupService.class);
                    PendingIntent pIntent = Global.getServicePIntent(MainFrame.this, 0, mIntent);
                    calendar.set(Calendar.HOUR_OF_DAY, 20);
                    // The backup alarm repeats daily with RTC, so it does not wake the device. If
                    // 20:00 has already passed today, AlarmManager fires the first run straight
                    // away.
                    mgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);

                    // When background coordinate exchange is enabled and its service is not
                    // running, ExchangeCoordsService is triggered every 60 000 ms, starting one
                    // minute from now.
                    if (Global.preferences.getBoolean("ftp_background_exchange_coords", false)) {
                        if (!ExchangeCoordsService.serviceRunning) {

                            Intent eccIntent = new Intent(MainFrame.this, ExchangeCoordsService.class);
                            PendingIntent beggarPIntent = Global.getServicePIntent(MainFrame.this, 0, eccIntent);
                            mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 60000L, 60000L, beggarPIntent);
                        }
                    }

                    Intent beggarIntent = new Intent(MainFrame.this, ExternalDocService.class);
                    PendingIntent beggarPIntent = Global.getServicePIntent(MainFrame.this, 0, beggarIntent);
                    // ExternalDocService first runs 15 minutes from now and then daily.
                    mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_DAY, beggarPIntent);

                    final Intent tIntent = new Intent(MainFrame.this, TrackService.class);
                    // Tracking is started only when control_of_location is on and location
                    // permission is granted. A refusal only shows a toast here. With the setting
                    // off, the service is stopped.
                    if (Global.preferences.getBoolean("control_of_location", false)) {
                        PermissionHelper.checkLocationPermission(MainFrame.this, result -> {
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                if (!TrackService.serviceRunning) {
                                    // The service start is wrapped in a QueryExecutor and
                                    // executed. From Android O on, startForegroundService is used
                                    // and any exception it throws is printed, not propagated.
                                    QueryExecutor executor = new QueryExecutor(() -> {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            startService(tIntent);
                                        } else {
                                            try {
                                                startForegroundService(tIntent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    executor.execute();
                                }
                            } else Global.showToast(R.string.requires_permission);
                        });
                    } else {
                        stopService(tIntent);
                    }
                }
            }, 300);
        }

        viewHolder = (ViewGroup) findViewById(R.id.view_holder);
        // Posted because constructDragHolder reads versionHolderBar.getHeight(), which is 0 until
        // the view has been laid out.
        viewHolder.post(() -> constructDragHolder(Global.orientation));

        // On "funny days" a special overlay is shown, the version bar turns transparent and the
        // user area turns white. Otherwise the bar takes the theme colour.
        if (Global.isFunnyDays()) {
            findViewById(R.id.funny_holder).setVisibility(View.VISIBLE);
            versionHolderBar.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.user_baskground).setBackgroundColor(0xffffffff);
        } else {
            versionHolderBar.setBackgroundColor(Global.getThemeColor());
        }
        setMessageCircleTheme();
        mMinedorAd = findViewById(R.id.minedorAd);
        // The banner is requested only when ads are allowed (disableAd false) and Global.SHOW_AD
        // is already set. The 12-minute beggar timer can turn SHOW_AD on later.
        if (!Global.disableAd && Global.SHOW_AD) {
            loadAd();
        }
        // A non-empty saved path makes the app write one log entry. The path is then cleared, so
        // the entry is logged once per stored path.
        if (!Global.isEmpty(Global.preferences.getString("last_exchange_database_path", ""))) {
            Global.log(R.string.log_last_exchange_database, true);
            SharedPreferences.Editor editor = Global.preferences.edit();
            editor.putString("last_exchange_database_path", "");
            editor.apply();
        }
        registerReceiver(mBalloonUpdateReceiver, new IntentFilter(ACTION_UPDATE_BALLOON));
        // Statistics are sent only when a real data transfer is configured. The EmptyDataTransfer
        // placeholder type is skipped.
        if (!(DataTransferFactory.getInstance() instanceof EmptyDataTransfer)) {
            Stat.send(this, DataTransferFactory.getInstance().getConnectionProp());
        }
    }

    /**
     * Sets the message counter's ring to white on funny days, or to the theme colour otherwise. It
     * is called again from the preferences result when the theme changes.
     */
    private void setMessageCircleTheme() {
        // mutate() gives this view its own copy of the drawable's state, so changing the stroke
        // does not recolour other views that use the same drawable resource. The shape_item layer
        // is expected to be a GradientDrawable.
        final LayerDrawable layerDrawable = (LayerDrawable) messageHolder.getBackground().mutate();
        final GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_item);
        if (Global.isFunnyDays()) {
            gradientDrawable.setStroke((int) Global.dpToPx(2), 0xffffffff);
        } else {
            versionHolderBar.setBackgroundColor(Global.getThemeColor());
            gradientDrawable.setStroke((int) Global.dpToPx(2), Global.getThemeColor());
        }
    }

    /**
     * Rebuilds the grid from scratch, dropping the old DragHolder. Portrait uses a 3x4 grid and
     * landscape a 5x3 grid, which gives the 12 and 15 slots per page that getDragViews pads to.
     * The top padding equals the version bar's height so the first row starts below it.
     */
    private void constructDragHolder(int orientation) {
        viewHolder.removeAllViews();
        int padding[] = {0, versionHolderBar.getHeight(), 0, 0};
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dragHolder = new DragHolder(this, getDragViews(), 3, 4, viewHolder, padding);
        } else {
            dragHolder = new DragHolder(this, getDragViews(), 5, 3, viewHolder, padding);
        }
        dragHolder.setOnDragViewClickListener(new OnButtonClick());
        viewHolder.addView(dragHolder);
    }

    /**
     * Loads the saved buttons and pads the list to a whole number of pages. The page count is
     * rounded up: 14 buttons in portrait give 14/12f = 1.17 against 14/12 = 1, so two pages and 10
     * extra slots. With 24 buttons no slots are added, and an empty list gives zero pages and an
     * empty result.
     */
    private ArrayList<DragView> getDragViews() {
        ArrayList<Tables.T_DRAG_VIEWS> list = DataBaseHelper.getInstance().getDragViews();
        ArrayList<DragView> result = new ArrayList<>();
        int countElements = list.size();

        float pageSize;
        int numberPages, elementsOnPage;
        if (Global.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSize = countElements / 12f;
            numberPages = (countElements / 12);
            elementsOnPage = 12;
        } else {
            pageSize = countElements / 15f;
            numberPages = (countElements / 15);
            elementsOnPage = 15;
        }
        if (pageSize != numberPages) {
            numberPages++;
        }
        // fill the last page with empty placeholders
        for (int i = countElements + 24 * 11; i < elementsOnPage * numberPages + 24 * 11; i++) {
            list.add(new Tables.T_DRAG_VIEWS(i));
        }

        for (Tables.T_DRAG_VIEWS t : list) {
            // An N_BUTTON_ID of -1 marks a slot with no button, which becomes an empty DragView.
            // Every other entry becomes a full button built from its database row.
            if (t.N_BUTTON_ID == -1) {
                result.add(new DragView(this));
            } else result.add(new DragView(this, t));
        }
        return result;
    }

    @SuppressLint("SetTextI18n")
    protected void onResume() {
        // The status bar colour is set before super.onResume so the bar is already coloured when
        // the activity becomes visible.
        Global.setAndroidBarColor(getWindow());
        super.onResume();
        if (!Global.disableAd) {
            // The first beggar check runs after 720 000 ms (12 minutes) and then every 12 minutes,
            // while the activity stays resumed.
            beggarTime = new Timer();
            beggarTime.scheduleAtFixedRate(new begarTimeTask(), 720000, 720000);
        }
        // Both receivers are registered here and unregistered in onPause, so badge updates are
        // handled only while the activity is in the foreground.
        IntentFilter filter = new IntentFilter("com.minedor.mobilesales.messenger.DATASET_CHANGED");
        registerReceiver(newMessageBroadcast, filter);
        IntentFilter filter2 = new IntentFilter("com.minedor.mobilesales.ExternalView.DATASET_CHANGED");
        registerReceiver(newExternalBroadCast, filter2);
        // The messages service runs only when messages are not disabled and the message settings
        // are filled in. If the user name, group, server name or port differ from what the running
        // service recorded, that service is stopped and its flag cleared, so the block below
        // starts it again with the new settings.
        if (Global.preferences.getBoolean("disable_messages", false) == false && Global.messageFieldFilled()) {
            if (!Global.getUserName().equals(MessagesService.currentUserName) ||
                    !Global.getUserGroup().equals(MessagesService.currentUserGroup) ||
                    !Global.getMessageServerName().equals(MessagesService.currentServerName) ||
                    Global.getMessageServerPort() != MessagesService.currentServerPort
            ) {
                if (MessagesService.serviceRunning) {
                    stopService(new Intent(this, MessagesService.class));
                    MessagesService.serviceRunning = false;
                }
            }
            if (!MessagesService.serviceRunning) {
                try {
                    // Android O and later require startForegroundService for background starts. A
                    // failed start is printed and does not crash onResume.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startService(new Intent(this, MessagesService.class));
                    } else {
                        startForegroundService(new Intent(this, MessagesService.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (MessagesService.serviceRunning) {
                stopService(new Intent(this, MessagesService.class));
            }
        }
        // Outside operation time the location icon is hidden and the status callback is detached.
        // Inside it, the icon shows only when the network or GPS provider is on and location
        // permission is held.
        if (!Global.isOperationTime()) {
            gpsConnection.setVisibility(View.GONE);
            if (lm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lm.unregisterGnssStatusCallback(gnssStatusChanged);
                } else lm.removeGpsStatusListener(gpsStatusChanged);
            }
        } else {
            if (PermissionHelper.permissionGranted(MainFrame.this, new String[]{ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
            )) {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsConnection.setVisibility(View.VISIBLE);
                } else
                    gpsConnection.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // A null handler delivers the callbacks on the calling thread's looper, which
                    // here is the main thread, so the callback can change gpsConnection directly.
                    lm.registerGnssStatusCallback(gnssStatusChanged, null);
                } else lm.addGpsStatusListener(gpsStatusChanged);
            }
        }
        setUserInfo();
        long exchangeTimeLong = Global.getExchangeTimeLong();
        // A stored exchange time of 0 means no exchange has happened yet, shown as "?" and a
        // no-content text. A last exchange more than 24 * 60 * 60 * 1000 = 86 400 000 ms ago is
        // shown in red.
        if (exchangeTimeLong == 0) {
            messageNumber.setText("?");
            lastExchange.setText(R.string.text_no_content);
        } else {
            lastExchange.setText(Global.getExchangeTime());
            messageNumber.setText(Global.get_MESSAGE_NUMBER() + "");
            if (System.currentTimeMillis() - exchangeTimeLong > 24 * 60 * 60 * 1000) {
                lastExchange.setTextColor(Color.RED);
            } else {
                if (Global.isFunnyDays()) {
                    lastExchange.setTextColor(0xff90caf9);
                    lastExchange.setShadowLayer(0, 0, 0, 0);
                } else lastExchange.setTextColor(Color.WHITE);
            }
        }
        if (!Global.disableAd) {
            // Skipped once right after a reward result, so the thank-you icon set there is not
            // overwritten. The flag is then cleared.
            if (!beggarThanks) {
                setBeggarSmiles();
            }
            beggarThanks = false;

            if (mMinedorAd.getVisibility() == View.VISIBLE) {
                mMinedorAd.setRandomItem();
            }
        }
        // Posted so that it runs after any pending grid build. It does nothing while dragHolder is
        // still null.
        viewHolder.post(() -> {
            if (dragHolder != null)
                setBalloonAndBackground();
        });
    }

    /**
     * Recomputes every badge, the exchange icon, the current page and, when requested, the
     * background. It needs dragHolder to be built. Standalone users get all badges cleared.
     * Otherwise the exchange button gets a badge of 1 while there is no user id, and the other
     * counts come from SetBalloonHelper on a background thread.
     */
    private void setBalloonAndBackground() {
        if (!Global.isStandaloneUser()) {
            if (Global.isEmpty(Global.getUserId())) {
                dragHolder.setBalloon(274, 1, 0);
            } else {
                dragHolder.setBalloon(274, 0, 0);
            }
            Global.executeAsyncTask(new SetBalloonHelper(this), false);
        } else {
            dragHolder.setBalloon(274, 0, 0);
            dragHolder.setBalloon(258, 0, 0);
            dragHolder.setBalloon(263, 0, 0);
            dragHolder.setBalloon(264, 0, 0);
            dragHolder.setBalloon(293, 0, 0);
            dragHolder.setBalloon(261, 0, 0);
            dragHolder.setBalloon(277, 0, 0);
            dragHolder.setBalloon(288, 0, 0);
            dragHolder.setBalloon(280, 0, 0);
            dragHolder.setBalloon(257, 0, 0);
            dragHolder.setBalloon(290, 0, 0);
            dragHolder.setBalloon(291, 0, 0);
            dragHolder.setBalloon(294, 0, 0);
            dragHolder.setBalloon(295, 0, 0);
            dragHolder.setBalloon(296, 0, 0);
            dragHolder.setBalloon(297, 0, 0);
        }
        // The exchange icon shows an SSL variant when encryption is on. On funny days it is left
        // as it is.
        if (!Global.isFunnyDays()) {
            if (Global.isUseEncryption()) {
                dragHolder.setIconResourceForViewID(274, R.drawable.ic_home_exchange_ssl);
            } else {
                dragHolder.setIconResourceForViewID(274, R.drawable.ic_home_exchange);
            }
        }
        // Restores the page saved in Global by onPause. The page is changed only when it differs,
        // so the grid is not moved without need.
        int cPage = Global.getCurrentPage();
        if (cPage != dragHolder.getCurrentPage()) {
            dragHolder.setCurrentPage(cPage);
        }
        // The background is reloaded only when Global.BACKGROUND_NEED_RELOAD is 1, and the flag is
        // reset to 0 afterwards. A readable "background" file in the attach directory wins and
        // hides the snowfall. Without one, funny days get their own image with snowfall, and other
        // days get no image.
        if (Global.BACKGROUND_NEED_RELOAD == 1) {
            if (new File(Global.attachDirectory + "background").canRead()) {
                Bitmap bm = BitmapFactory.decodeFile(Global.attachDirectory + "background", Global.getJPEGBitmapOption());
                backgroundView.setImageBitmap(bm);
                mSnowfallView.setVisibility(View.GONE);
            } else {
                if (Global.isFunnyDays()) {
                    backgroundView.setImageResource(R.drawable.ic_background_funny);
                    mSnowfallView.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setImageBitmap(null);
                    mSnowfallView.setVisibility(View.GONE);
                }
            }
            Global.BACKGROUND_NEED_RELOAD = 0;
        }
    }

    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that was never registered throws, so the exception is caught
        // and printed rather than ending onPause.
        try {
            unregisterReceiver(newMessageBroadcast);
            unregisterReceiver(newExternalBroadCast);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lm.unregisterGnssStatusCallback(gnssStatusChanged);
        } else lm.removeGpsStatusListener(gpsStatusChanged);

        if (beggarTime != null) {
            beggarTime.cancel();
            beggarTime = null;
        }

        // Posted to the view holder, so saving runs after pending UI work. The layout is written
        // to the database only if the user changed it, but the current page is always stored in
        // Global for the next setBalloonAndBackground.
        findViewById(R.id.view_holder).post(() -> {
            if (dragHolder != null) {
                if (dragHolder.isViewChanged()) {
                    DataBaseHelper.getInstance().save_DragViews(dragHolder.getDragViews());
                }
                Global.setCurrentPage(dragHolder.getCurrentPage());
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending ad reload so loadAd does not run against a destroyed activity.
        mAdRetryHandler.removeCallbacksAndMessages(null);
        if (dragHolder != null) {
            // recycle is called only when a grid was built, because onCreate can finish before
            // constructDragHolder runs.
            dragHolder.recycle();
        }
        try {
            unregisterReceiver(mBalloonUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common launcher for most grid buttons. When an ad blocker is detected there is a 1-in-5
     * chance (nextInt(5) returns 0 to 4) of first showing an ad dialog, and the screen opens when
     * that dialog is dismissed. In every case the intent starts only if Global.testPROVIDERS
     * passes.
     */
    public void onPressButton(Intent intent) {
        Random random = new Random();
        int rn = random.nextInt(5);
        if (AdUtils.isAdBlockerEnable() && rn == 0) {
            MinedorAdView view = new MinedorAdView(this);
            view.setOnDismissListener(dialogInterface -> {
                if (Global.testPROVIDERS(this)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
            view.show();
        } else if (Global.testPROVIDERS(this)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Opens the satellite information screen only after location permission is granted. A refusal
     * does nothing here.
     */
    public void onClickGpsInfo(View paramView) {
        PermissionHelper.checkLocationPermission(MainFrame.this, new PermissionHelper.Callback() {
            @Override
            public void completion(final int result) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MainFrame.this, GpsInfoView.class));
                }
            }
        });
    }

    /**
     * Shows the user name and avatar. An empty name is replaced by the demo name and marked as a
     * template. A saved logo path is reduced to its file name and looked up in
     * Global.workDirectory: "/a/b/logo.png" becomes workDirectory + "logo.png". When no readable
     * logo decodes, the fallback picks the standalone icon first, then funny-day or normal icons
     * for unnamed, girl or boy.
     */
    private void setUserInfo() {
        boolean isFromTemplate = false;
        String username = Global.preferences.getString("user_name", "");
        if (username.length() == 0) {
            username = Global.getResourceString(R.string.user_name_demo);
            isFromTemplate = true;
        }
        final String user_logo = Global.preferences.getString("user_logo", null);
        Bitmap bm = null;
        if (user_logo != null) {
            try {
                File logo = new File(Global.workDirectory + user_logo.substring(user_logo.lastIndexOf("/") + 1));

                if (logo.canRead()) {
                    bm = BitmapFactory.decodeFile(logo.getAbsolutePath());
                    picUser.setImageBitmap(bm);
                }
            } catch (Exception e) {
                Global.log(e);
            }
        }
        if (bm == null) {
            if (Global.isStandaloneUser()) {
                picUser.setImageResource(R.drawable.ic_standalone_user);
            } else if (Global.isFunnyDays()) {
                if (isFromTemplate) {
                    picUser.setImageResource(R.drawable.ic_funny_unnamed);
                } else if (Global.userIsGirl(username)) {
                    picUser.setImageResource(R.drawable.ic_funny_girl);
                } else {
                    picUser.setImageResource(R.drawable.ic_funny_boy);
                }
            } else if (isFromTemplate) {
                picUser.setImageResource(R.drawable.ic_user_unnamed);
            } else if (Global.userIsGirl(username)) {
                picUser.setImageResource(R.drawable.ic_user_female);
            } else {
                picUser.setImageResource(R.drawable.ic_user);
            }
        }
        userName.setText(username);
    }

    /**
     * Applies only when a "malware_name" preference exists. It then replaces the shown user name
     * and sets the pirate avatar.
     */
    public void setUserMalware() {
        final String value = Global.preferences.getString("malware_name", null);
        if (value != null) {
            userName.setText(value);
            picUser.setImageResource(R.drawable.ic_pirate);
        }
    }

    /**
     * Request codes: 769 is a search result, 775 is a return from preferences, 770 is a return
     * from the reward ad screen and 779 is a return from the exchange screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 769: {
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the search screen is expected to return extras with N_ID and
                    // N_TABLE_NAME. The table name picks the DocumentsDayView type: order 0, cash
                    // order 1, return 2, storecheck 3, answer 4, inventory 12. A client opens
                    // ClientView instead. An id not found in the database opens nothing.
                    String n_id = data.getExtras().getString("N_ID");
                    String n_table_name = data.getExtras().getString("N_TABLE_NAME");
                    if ("T_ORDER_TITLE".equals(n_table_name)) {
                        Tables.T_ORDER_TITLE documentTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(n_id);
                        if (documentTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 0);
                            bundle.putLong("timeInMillis", documentTitle.N_DATE);
                            bundle.putString("N_ID", documentTitle.N_ID);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_RETURN_TITLE".equals(n_table_name)) {
                        Tables.T_RETURN_TITLE documentTitle = DataBaseHelper.getInstance().get_RETURN_TITLE(n_id);
                        if (documentTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 2);
                            bundle.putLong("timeInMillis", documentTitle.N_DATE);
                            bundle.putString("N_ID", documentTitle.N_ID);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_INVENTORY_TITLE".equals(n_table_name)) {
                        Tables.T_INVENTORY_TITLE inventoryTitle = DataBaseHelper.getInstance().get_INVENTORY_TITLE(n_id);
                        if (inventoryTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 12);
                            bundle.putLong("timeInMillis", inventoryTitle.N_DATE);
                            bundle.putString("N_ID", inventoryTitle.N_ID);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_CASH_ORDERS".equals(n_table_name)) {
                        Tables.T_CASH_ORDERS cashOrderTitle = DataBaseHelper.getInstance().get_CASH_ORDER_FOR_ID(n_id);
                        if (cashOrderTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 1);
                            bundle.putLong("timeInMillis", cashOrderTitle.N_DATE);
                            bundle.putString("N_ID", cashOrderTitle.N_ID);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_STORECHECK_TITLE".equals(n_table_name)) {
                        Tables.T_STORECHECK_TITLE storecheckTitle = DataBaseHelper.getInstance().get_STORECHECK_TITLE(n_id);
                        if (storecheckTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 3);
                            bundle.putLong("timeInMillis", storecheckTitle.N_DATE);
                            // Unlike the branches above, the storecheck and answer branches pass
                            // the id from the search result rather than the loaded title's N_ID.
                            bundle.putString("N_ID", n_id);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_ANSWER_TITLE".equals(n_table_name)) {
                        Tables.T_ANSWER_TITLE answerTitle = DataBaseHelper.getInstance().get_ANSWER_TITLE(n_id);
                        if (answerTitle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("DOCUMENT_TYPE", 4);
                            bundle.putLong("timeInMillis", answerTitle.N_DATE);
                            bundle.putString("N_ID", n_id);
                            Intent in = new Intent(this, DocumentsDayView.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        }
                    } else if ("T_CLIENT".equals(n_table_name)) {
                        Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(n_id);
                        if (client != null) {
                            Intent in_c1 = new Intent(this, ClientView.class);
                            in_c1.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                            in_c1.putExtra("N_ID", n_id);
                            startActivity(in_c1);
                        }
                    }
                }
                break;
            }
            case 775: {
                // Runs whatever the result code is. A changed theme colour is applied to the grid,
                // the version bar and the message ring. Each button's hidden flag and colour is
                // then reloaded from the database and matched by N_BUTTON_ID, without rebuilding
                // the grid.
                if (dragHolder != null) {
                    int themeColor = Global.getThemeColor();
                    if (dragHolder.getThemeColor() != themeColor) {
                        dragHolder.setThemeColor(themeColor);
                        versionHolderBar.setBackgroundColor(themeColor);
                        setMessageCircleTheme();
                    }
                    ArrayList<Tables.T_DRAG_VIEWS> list = DataBaseHelper.getInstance().getDragViews();
                    for (Tables.T_DRAG_VIEWS v : list) {
                        DragView view = dragHolder.getDragViewForId(v.N_BUTTON_ID);
                        if (view != null) {
                            view.setHidden(v.N_HIDDEN);
                            view.setColor(v.N_COLOR1);
                        }
                    }
                }
                break;
            }
            case 770: {
                // Result code 1 marks a completed reward. The banner is destroyed and detached,
                // ads are switched off, the icon is set to thank-you index 9, and beggarThanks
                // keeps the next onResume from overwriting it. After 20 s the normal smile is
                // restored. The Timer thread cannot touch views, so that work is posted to the
                // main looper.
                if (resultCode == 1) {
                    beggarThanks = true;
                    if (mAdView != null) {
                        mAdView.destroy();
                        mAdViewHolder.removeView(mAdView);
                        mAdView = null;
                        mAdViewHolder = null;
                    }
                    Global.SHOW_AD = false;
                    AdLayout.setVisibility(View.GONE);
                    Global.setBeganSad(false);
                    setBegarIcon(9);
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            Handler mHandler = new Handler(getMainLooper());
                            mHandler.post(() -> {
                                setBeggarSmiles();
                            });
                        }
                    }, 20000);
                }
                break;
            }
            case 779: {

                // After an exchange the tracking setting may have changed, so the service state is
                // checked again. This time a refused permission also turns control_of_location off
                // and stops the service.
                Intent intent = new Intent(this, TrackService.class);
                if (Global.preferences.getBoolean("control_of_location", false)) {
                    PermissionHelper.checkLocationPermission(MainFrame.this, result -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            if (!TrackService.serviceRunning) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    startService(intent);
                                } else {
                                    startForegroundService(intent);
                                }
                            }
                        } else {
                            Global.preferences.edit().putBoolean("control_of_location", false).apply();
                            stopService(intent);
                            Global.showToast(R.string.requires_permission);
                        }
                    });
                } else {
                    stopService(intent);
                }
                break;
            }
        }
    }

    /**
     * Shows the banner again. The sad toast appears only when Global.playBeggarSad() returns true.
     */
    private void beggarSad() {
        loadAd();
        if (Global.playBeggarSad()) {
            Global.showToast(R.string.ad_beggar_sad);
        }
    }

    /**
     * Posted 33 ms later on the decor view. The AdView is created the first time, or again after
     * the reward result cleared it, with mAdViewHolder null as the signal. The size is computed
     * after the AdView has been added to the holder. Every call sends a new AdRequest and sets the
     * refresh listener again.
     */
    private void loadAd() {
        Window mWindow = getWindow();
        mWindow.getDecorView().postDelayed(() -> {
            if (mAdViewHolder == null) {
                mAdViewHolder = (FrameLayout) findViewById(R.id.adview_holder);
                mAdView = new AdView(this);
                mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mAdViewHolder.addView(mAdView);
                AdSize mAdSize = AdUtils.getAdSize(this, mAdViewHolder);
                mAdView.setAdSize(mAdSize);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(mAdListener);

        }, 33);
    }

    /**
     * Sets the reward button's (289) icon from the smile array at index n. Index 8 also adds a
     * badge of 1 and plays the angry animation, but only when the button is on the visible page.
     * If the grid does not exist yet, the same work is posted to run after layout.
     */
    private void setBegarIcon(int n) {
        if (!Global.disableAd) {
            final int iconId = (int) Global.getSmilesArray().get(n);
            if (dragHolder != null) {
                dragHolder.setIconResourceForViewID(289, iconId);
                dragHolder.setBalloon(289, n == 8 ? 1 : 0, 0);

                if (n == 8) {
                    DragView dragView = dragHolder.getDragViewForId(289);
                    if (dragView != null && dragView.getPage() == dragHolder.getCurrentPage()) {
                        dragView.angry(10);
                    }
                }
            } else {
                viewHolder.post(() -> {
                    if (dragHolder != null) {
                        dragHolder.setIconResourceForViewID(289, iconId);
                        dragHolder.setBalloon(289, n == 8 ? 1 : 0, 0);

                        if (n == 8) {
                            DragView dragView = dragHolder.getDragViewForId(289);
                            if (dragView != null && dragView.getPage() == dragHolder.getCurrentPage()) {
                                dragView.angry(10);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Global.getBeggarSmileIndex() drives the ad state. An index above 7 while ads are off turns
     * them on and shows the banner (beggarSad), and an index of 7 or less while ads are on turns
     * them off. For example, index 8 with SHOW_AD false loads the ad, sets SHOW_AD true and shows
     * the angry icon. The icon is updated in every case.
     */
    private void setBeggarSmiles() {
        if (!Global.disableAd) {
            int n = Global.getBeggarSmileIndex();
            if ((n > 7) && !Global.SHOW_AD) {
                if (dragHolder != null) {
                    beggarSad();
                } else {
                    viewHolder.post(() -> {
                        if (dragHolder != null) {
                            beggarSad();
                        }
                    });
                }
                AdLayout.setVisibility(View.VISIBLE);
                Global.SHOW_AD = true;
            }
            if ((n <= 7) && Global.SHOW_AD) {
                Global.SHOW_AD = false;
                AdLayout.setVisibility(View.GONE);
                Global.setBeganSad(false);
            }
            setBegarIcon(n);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1: if any permission was denied, the app shows a toast, finishes and kills
        // its own process, so the restart below is never reached. If every permission was granted,
        // or the result array is empty, the application is restarted.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Global.showToast("The program requires permission!");
                        finish();
                        Process.killProcess(Process.myPid());
                        break;
                    }
                }
            }
            Global.restartApplication();
        }
    }

    /**
     * Sets connection_type once, when it has never been set (-1): 4 when a Google Drive connection
     * is recorded, 1 when an FTP server name exists. If neither applies, nothing is written and
     * the key stays missing, which the exchange button reads through a default of 0.
     */
    private void setConnectionInfo() {
        if (Global.preferences.getInt("connection_type", -1) == -1) {
            SharedPreferences.Editor editor = Global.preferences.edit();
            if (Global.preferences.getBoolean("google_drive_connected", false)) {
                editor.putInt("connection_type", 4);
            } else if (!Global.isEmpty(Global.preferences.getString("ftp_server_name", null))) {
                editor.putInt("connection_type", 1);
            }
            editor.apply();
        }
    }

    /**
     * Dispatches grid taps by button id. Most document buttons check
     * Global.documensCanRegistration() first and then open DocumentsDayView with a DOCUMENT_TYPE
     * through onPressButton. The ids of buttons that start activities for a result match the
     * request codes in onActivityResult.
     */
    private class OnButtonClick implements DragHolder.OnDragViewClickListener {
        @Override
        public void onClick(DragView dragView) {
            switch (dragView.getId()) {
                case 274: { // exchange
                    final String userGUID = Global.preferences.getString("user_guid", null);
                    if (userGUID == null || userGUID.length() == 0 || userGUID.equalsIgnoreCase("null")) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Global.getConnection() == 7) {
                            Intent intent = new Intent(MainFrame.this, Exchange.class);
                            intent.putExtra("TODO", 3);
                            startActivityForResult(intent, 779);
                        } else startActivity(new Intent(MainFrame.this, NewUserView.class));
                    } else if (Global.preferences.getInt("connection_type", 0) == 0) {
                        Global.showToast(R.string.not_connection_established);
                    } else if (Global.preferences.getInt("connection_type", 0) != 7 &&
                            !Global.preferences.getBoolean("emergency_backup", false)) {
                        Intent intent = new Intent(MainFrame.this, Exchange.class);
                        if (Global.preferences.getBoolean("separate_exchange", false)) {
                            intent.putExtra("TODO", 9);
                        } else intent.putExtra("TODO", 3);
                        startActivityForResult(intent, 779);
                    } else {
                        PermissionHelper.checkStoragePermission(MainFrame.this, result -> {
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(MainFrame.this, Exchange.class);
                                if (Global.preferences.getBoolean("separate_exchange", false)) {
                                    intent.putExtra("TODO", 9);
                                } else intent.putExtra("TODO", 3);
                                startActivityForResult(intent, 779);
                            } else {
                                Global.showToast(getResources().getString(R.string.requires_permission));
                            }
                        });
                    }
                    break;
                }
                case 275: { // preferences
                    startActivityForResult(new Intent(MainFrame.this, PreferenceGroupView.class), 775);
                    break;
                }
                case 257: {
                    if (Global.documensCanRegistration()) {
                        onPressButton(new Intent(MainFrame.this, RouteView.class));
                    }
                    break;
                }
                case 258: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 0);
                        onPressButton(intent);
                    }
                    break;
                }
                case 261: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 1);
                        onPressButton(intent);
                    }
                    break;
                }
                case 289: { // ad reward
                    // The reward ad needs a network connection and no detected ad blocker. Its
                    // result comes back under request code 770.
                    if (!Global.isNetworkAvailable(MainFrame.this)) {
                        Global.showToast(R.string.toast_no_internet_connection);
                    } else {
                        if (AdUtils.hasAdBlock()) {
                            Global.showToast(R.string.disable_adblocker);
                        } else {
                            startActivityForResult(new Intent(MainFrame.this, AdMobView.class), 770);
                        }
                    }
                    break;
                }
                case 277: {
                    onPressButton(new Intent(MainFrame.this, MessagesView.class));
                    break;
                }
                case 263: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 3);
                        onPressButton(intent);
                    }
                    break;
                }
                case 273: { // map
                    PermissionHelper.checkLocationPermission(MainFrame.this, result -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            // Map id 0 and map id 1 each open a different map screen. Any other id
                            // does nothing.
                            switch (Global.getUsesMapId()) {
                                case 0: {
                                    onPressButton(new Intent(MainFrame.this, YandexMapView.class));
                                    break;
                                }
                                case 1: {
                                    onPressButton(new Intent(MainFrame.this, GoogleMapView.class));
                                    break;
                                }
                            }
                        } else Global.showToast(R.string.requires_permission);
                    });
                    break;
                }
                case 280: {
                    onPressButton(new Intent(MainFrame.this, PhotosView.class));
                    break;
                }
                case 276: {
                    onPressButton(new Intent(MainFrame.this, LogView.class));
                    break;
                }
                case 279: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, SearchView.class);
                        // SearchView reads its rows from the static SearchView.array, so the array
                        // is filled from the database before the activity starts. The result
                        // returns under 769.
                        SearchView.array = new ArrayList<>();
                        DataBaseHelper.getInstance().get_SEARCH(SearchView.array);
                        intent.putExtra("image_id", R.drawable.ic_search_client);
                        startActivityForResult(intent, 769);
                    }
                    break;
                }
                case 299: {
                    onPressButton(new Intent(MainFrame.this, ReturnableView.class));
                    break;
                }
                case 264: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 2);
                        onPressButton(intent);
                    }
                    break;
                }
                case 288: {
                    onPressButton(new Intent(MainFrame.this, ExternalView.class));
                    break;
                }
                case 278: {
                    onPressButton(new Intent(MainFrame.this, DynamicView.class));
                    break;
                }
                case 262: {
                    onPressButton(new Intent(MainFrame.this, BalanceView.class));
                    break;
                }
                case 259: {
                    onPressButton(new Intent(MainFrame.this, PriceView.class));
                    break;
                }
                case 265: {
                    onPressButton(new Intent(MainFrame.this, SalesView.class));
                    break;
                }
                case 272: {
                    onPressButton(new Intent(MainFrame.this, CalculatorView.class));
                    break;
                }
                case 260: {
                    if (Global.documensCanRegistration())
                        onPressButton(new Intent(MainFrame.this, AllDebtsView.class));
                    break;
                }
                case 281: {
                    PermissionHelper.checkStoragePermission(MainFrame.this, result -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            onPressButton(new Intent(MainFrame.this, RestoreDBView.class));
                        }
                    });

                    break;
                }
                case 290: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 4);
                        onPressButton(intent);
                    }
                    break;
                }
                case 292: {
                    // Opened with startActivity directly, so it skips onPressButton's ad dialog
                    // and provider check.
                    Intent intent = new Intent(MainFrame.this, SupportView.class);
                    startActivity(intent);
                    break;
                }
                case 291: {
                    // Unlike the other DocumentsDayView buttons, type 10 is not gated by
                    // documensCanRegistration.
                    Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                    intent.putExtra("DOCUMENT_TYPE", 10);
                    onPressButton(intent);
                    break;
                }
                case 293: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 12);
                        onPressButton(intent);
                    }
                    break;
                }
                case 294: {
                    onPressButton(new Intent(MainFrame.this, NomenclatureJournal.class));
                    break;
                }
                case 295: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 13);
                        onPressButton(intent);
                    }
                    break;
                }
                case 296: {
                    if (Global.documensCanRegistration()) {
                        Intent intent = new Intent(MainFrame.this, DocumentsDayView.class);
                        intent.putExtra("DOCUMENT_TYPE", 14);
                        onPressButton(intent);
                    }
                    break;
                }
                case 297: {
                    onPressButton(new Intent(MainFrame.this, CallsJournal.class));
                    break;
                }
                case 298: {
                    onPressButton(new Intent(MainFrame.this, UploadJournal.class));
                    break;
                }
            }
        }
    }

    /**
     * Listener used before API 24. It reads the current status through lm.getGpsStatus(null) and
     * updates the icon, but only while the activity is not finishing and location permission is
     * held.
     */
    private class GPSStatusChanged implements GpsStatus.Listener {
        public void onGpsStatusChanged(int code) {
            if (!isFinishing()) {

                if (PermissionHelper.permissionGranted(MainFrame.this, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})) {
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    setImageGPSConection(gpsStatus);
                }
            }
        }
    }

    /**
     * Listener used on API 24 and later. The GPS icon is shown if any satellite is used in the
     * fix, and the wifi icon otherwise. The scan stops at the first satellite in use.
     */
    private class GNSSStatusChanged extends GnssStatus.Callback {
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            if (!isFinishing()) {

                if (PermissionHelper.permissionGranted(MainFrame.this, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})) {
                    boolean flag = false;
                    for (int n = 0; n < status.getSatelliteCount(); n++) {
                        if (status.usedInFix(n)) {
                            flag = true;
                            break;
                        }
                    }
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), flag ? R.drawable.pic_home_gps : R.drawable.pic_home_wifi);
                    gpsConnection.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Same icon rule as the GNSS callback for older devices. A null status counts as no fix.
     */
    private void setImageGPSConection(GpsStatus status) {
        boolean flag = false;
        if (status != null) {
            for (GpsSatellite satellite : status.getSatellites()) {
                if (satellite.usedInFix()) {
                    flag = true;
                    break;
                }
            }
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), flag ? R.drawable.pic_home_gps : R.drawable.pic_home_wifi);
        gpsConnection.setImageBitmap(bitmap);
    }

    /**
     * Runs on the Timer's own thread and posts its work to the main looper, where it recomputes
     * the smile state and shows the banner layout while SHOW_AD is set.
     */
    private class begarTimeTask extends TimerTask {
        public void run() {
            Handler mHandler = new Handler(getMainLooper());
            mHandler.post(() -> {
                setBeggarSmiles();
                if (Global.SHOW_AD) {
                    AdLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * On a successful load the banner is shown, the fallback ad view is hidden and the load-error
     * flag is cleared. On failure the banner is hidden, the fallback view is shown and another
     * loadAd is scheduled 30 s later, so reloading goes on until a load succeeds or onDestroy
     * clears the handler.
     */
    private class AdRefreshListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
            }
            mMinedorAd.setVisibility(View.GONE);
            AdUtils.setAdLoadError(false);
        }

        public void onAdFailedToLoad(LoadAdError errorCode) {
            super.onAdFailedToLoad(errorCode);
            AdUtils.setAdLoadError(true);
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
            mMinedorAd.setVisibility(View.VISIBLE);
            mAdRetryHandler.postDelayed(() -> {
                loadAd();
            }, 30000);
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so a slow query does not keep a
     * closed activity in memory. Counts are read on a background thread and applied in
     * onPostExecute on the main thread.
     */
    private static class SetBalloonHelper extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainFrame> mMainFrame;

        /**
         * Each pair holds the two numbers shown on one button's badge; fields without a Blue
         * partner pass 0 as the second number.
         */
        private int orderBaloon;
        private int orderBaloonBlue;
        private int storecheckBaloon;
        private int storecheckBaloonBlue;
        private int clientBaloon;
        private int clientBaloonBlue;
        private int returnBaloon;
        private int returnBaloonBlue;
        private int inventoryBaloon;
        private int inventoryBaloonBlue;
        private int cashOrderBaloon;
        private int cashOrderBaloonBlue;
        private int messageBaloon;
        private int externalBaloon;
        private int photosBaloon;
        private int photosBaloonBlue;
        private int questionBaloon;
        private int questionBaloonBlue;
        private int taskBaloon;
        private int taskBaloonBlue;
        private int nomenclatureBaloon;
        private int nomenclatureBaloonBlue;
        private int purchaseBaloon;
        private int purchaseBaloonBlue;
        private int warranBaloon;
        private int warrantBaloonBlue;
        private int callsBallon;

        public SetBalloonHelper(MainFrame fragment) {
            mMainFrame = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If any query throws, the rest keep their default of 0, while counts already read
            // keep their values.
            try {
                orderBaloon = DataBaseHelper.getInstance().getOrderBallon();
                orderBaloonBlue = DataBaseHelper.getInstance().getOrderBallonBlue();
                storecheckBaloon = DataBaseHelper.getInstance().getStorecheckBallon();
                storecheckBaloonBlue = DataBaseHelper.getInstance().getStorecheckBallonBlue();
                returnBaloon = DataBaseHelper.getInstance().getReturnBallon();
                returnBaloonBlue = DataBaseHelper.getInstance().getReturnBallonBlue();
                inventoryBaloon = DataBaseHelper.getInstance().getInventoryBallon();
                inventoryBaloonBlue = DataBaseHelper.getInstance().getInventoryBallonBlue();
                cashOrderBaloon = DataBaseHelper.getInstance().getCashOrderBallon();
                cashOrderBaloonBlue = DataBaseHelper.getInstance().getCashOrderBallonBlue();
                messageBaloon = DataBaseHelper.getInstance().getMessagesBallon();
                externalBaloon = DataBaseHelper.getInstance().getExternalBallon();
                clientBaloon = DataBaseHelper.getInstance().getClientBallon();
                clientBaloonBlue = DataBaseHelper.getInstance().getClientBallonBlue();
                photosBaloon = DataBaseHelper.getInstance().getPhotosBallon();
                photosBaloonBlue = DataBaseHelper.getInstance().getPhotosBallonBlue();
                questionBaloon = DataBaseHelper.getInstance().getQuestionBallon();
                questionBaloonBlue = DataBaseHelper.getInstance().getQuestionBallonBlue();
                taskBaloon = DataBaseHelper.getInstance().getTaskBallon();
                taskBaloonBlue = DataBaseHelper.getInstance().getTaskBallonBlue();
                nomenclatureBaloon = DataBaseHelper.getInstance().getNomenclatureBallon();
                nomenclatureBaloonBlue = DataBaseHelper.getInstance().getNomenclatureBallonBlue();
                purchaseBaloon = DataBaseHelper.getInstance().getPurchaseBallon();
                purchaseBaloonBlue = DataBaseHelper.getInstance().getPurchaseBallonBlue();
                warranBaloon = DataBaseHelper.getInstance().getWarrantBallon();
                warrantBaloonBlue = DataBaseHelper.getInstance().getWarrantBallonBlue();
                callsBallon = DataBaseHelper.getInstance().getCallsBallon();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips the update once the activity has been collected or is finishing. It expects
            // dragHolder to be set, as setBalloonAndBackground ensured before starting the task.
            if (mMainFrame.get() != null && !mMainFrame.get().isFinishing()) {
                MainFrame fragment = mMainFrame.get();
                // Button ids: 258 orders, 263 storechecks, 264 returns, 293 inventory, 261 cash
                // orders, 277 messages, 288 external, 280 photos, 257 clients, 290 questions, 291
                // tasks, 294 nomenclature, 295 purchases, 296 warrants, 297 calls.
                fragment.dragHolder.setBalloon(258, orderBaloon, orderBaloonBlue);
                fragment.dragHolder.setBalloon(263, storecheckBaloon, storecheckBaloonBlue);
                fragment.dragHolder.setBalloon(264, returnBaloon, returnBaloonBlue);
                fragment.dragHolder.setBalloon(293, inventoryBaloon, inventoryBaloonBlue);
                fragment.dragHolder.setBalloon(261, cashOrderBaloon, cashOrderBaloonBlue);
                fragment.dragHolder.setBalloon(277, messageBaloon, 0);
                fragment.dragHolder.setBalloon(288, externalBaloon, 0);
                fragment.dragHolder.setBalloon(280, photosBaloon, photosBaloonBlue);
                fragment.dragHolder.setBalloon(257, clientBaloon, clientBaloonBlue);
                fragment.dragHolder.setBalloon(290, questionBaloon, questionBaloonBlue);
                fragment.dragHolder.setBalloon(291, taskBaloon, taskBaloonBlue);
                fragment.dragHolder.setBalloon(294, nomenclatureBaloon, nomenclatureBaloonBlue);
                fragment.dragHolder.setBalloon(295, purchaseBaloon, purchaseBaloonBlue);
                fragment.dragHolder.setBalloon(296, warranBaloon, warrantBaloonBlue);
                fragment.dragHolder.setBalloon(297, callsBallon, 0);
            }
        }
    }

    private class NewMessageBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The message-count query runs inside the post, on the main thread, after the
            // broadcast arrives. It is registered only between onResume and onPause.
            findViewById(R.id.view_holder).post(() -> dragHolder.setBalloon(277, DataBaseHelper.getInstance().getMessagesBallon(), 0));
        }
    }

    private class NewExternalBroadCast extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Refreshes the external-documents badge (288) the same way when its dataset changes.
            viewHolder.post(() -> dragHolder.setBalloon(288, DataBaseHelper.getInstance().getExternalBallon(), 0));

        }
    }
}
