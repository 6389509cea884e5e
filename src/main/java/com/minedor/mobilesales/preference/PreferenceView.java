/*
 * Shows one group of app settings, chosen by the "option_group" bundle in the starting intent, and
 * keeps each setting's title in step with its stored value. onCreate loads the group's preference
 * XML and applies per-group adjustments. It then applies the global enable and remove lists, and
 * initPreferences attaches onPreferenceChange to every value preference. setupPreference renders
 * titles and runs side effects such as restarting the app, scheduling the coordinate-exchange
 * alarm or asking for storage permission. The activity also hosts a banner ad with a fallback view
 * and retry loop, a swipe-right header gesture, and picture import through the document picker.
 */
package com.minedor.mobilesales.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.ExchangeCoordsService;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.MainFrame;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class PreferenceView extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private FrameLayout mAdViewHolder;
    private MinedorAd mMinedorAd;
    private AdView mAdView;
    private float fromPosition;
    /**
     * One listener instance is reused for every ad load, so repeated retries do not pile up
     * listener objects.
     */
    private final AdRefreshListener mAdListener = new AdRefreshListener();
    /**
     * Runs the delayed ad retries; onDestroy clears it so no retry fires after the activity is
     * gone.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Request code that routes document-picker results to the picture import branch of
     * onActivityResult instead of the registered listeners.
     */
    private final int ACTION_OPEN_PICTURES = 256;
    /**
     * Created lazily by addResultListener; null until the first listener registers.
     */
    private List<OnActivityResultListener> mResultListeners;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and window features must be set before super.onCreate and setContentView,
        // because requestWindowFeature fails once content has been added.
        if(Global.ORIENTATION != -1) setRequestedOrientation(Global.ORIENTATION);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Goes through the overridden setContentView, which also wires up the ad views.
        setContentView(R.layout.preference_view);
        LinearLayout header_holder = findViewById(R.id.header_holder);
        if (header_holder != null) header_holder.setBackgroundColor(Global.getThemeColor());
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_settings));
        TextView title = findViewById(R.id.title);
        // The starting intent must carry extras with an "option_group" bundle, or getExtras()
        // returns null and this line throws; the bundle is turned into the option group record
        // whose id picks the XML below.
        Tables.O_OPTION_GROUP group = (Tables.O_OPTION_GROUP) DataBaseHelper.getInstance().bungleToClass(Tables.O_OPTION_GROUP.class, getIntent().getExtras().getBundle("option_group"));
        // Replaces the generic settings header set just above with the group's own title.
        title.setText(group.N_TITLE);
        switch (group.N_ID) {
            case 1:
                addPreferencesFromResource(R.xml.preference_main);
                // On API levels above 29 with connection type 7, the directory setting is disabled
                // and its summary explains that it is not supported.
                if(Build.VERSION.SDK_INT > 29 && Global.getConnection() == 7){
                    Preference directory = getPreferenceScreen().findPreference("ftp_directory");
                    if(directory != null){
                        directory.setEnabled(false);
                        directory.setSummary(R.string.not_support);
                    }
                }
                // Map library choice is locked when the device reports a GL ES version below 2.
                if(Global.getGlVersion(this) < 2){
                    ListPreference pref = (ListPreference) getPreferenceScreen().findPreference("uses_map_library");
                    pref.setEnabled(false);
                    pref.setSummary("OpenGL ES 2 (or more) not support");
                }
                break;
            case 2:
                addPreferencesFromResource(R.xml.preference_control);
                // When control_of_settings is on, every top-level entry is locked; the
                // enabled-settings pass after the switch can still unlock individual keys, so that
                // pass must stay after this one.
                if(Global.preferences.getBoolean("control_of_settings", false)){
                    for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++){
                        getPreferenceScreen().getPreference(i).setEnabled(false);
                    }
                }
                // Devices without a location feature cannot use the two location-related checks,
                // so they are disabled.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                    ((CheckBoxPreference) getPreferenceScreen().findPreference("control_of_location")).setEnabled(false);
                    ((CheckBoxPreference) getPreferenceScreen().findPreference("disable_ordering_without_location")).setEnabled(false);
                }
                break;
            case 3:
                addPreferencesFromResource(R.xml.preference_ftp);
                break;
            case 4:
                /*
                For backward compatibility we change int type preference to String
                 */

                try {
                    // getString throws ClassCastException when the key was stored as an int, which
                    // is the signal to rewrite it; for example, a stored int 8080 becomes the
                    // string "8080".
                    Global.preferences.getString("messages_server_port", "0");
                } catch (ClassCastException e) {
                    SharedPreferences.Editor ed = Global.preferences.edit();
                    ed.putString("messages_server_port", String.valueOf(Global.preferences.getInt("messages_server_port", 0)));
                    ed.apply();
                }
                addPreferencesFromResource(R.xml.preference_messages);
                break;
            case 258:
                addPreferencesFromResource(R.xml.preference_interface);
                Calendar cal = Calendar.getInstance();
                // The funny_interface checkbox is removed entirely outside the interval reported
                // by Global.isFunnyInterval.
                if(!Global.isFunnyInterval()) {
                    CheckBoxPreference ch = (CheckBoxPreference) getPreferenceScreen().findPreference("funny_interface");
                    getPreferenceScreen().removePreference(ch);
                }
                break;
            case 259:
                addPreferencesFromResource(R.xml.preference_documents);
                break;
            case 260:
                addPreferencesFromResource(R.xml.preference_sketches);
                if(Build.VERSION.SDK_INT > 29 && Global.getConnection() == 7){
                    Preference directory = getPreferenceScreen().findPreference("ftp_picture_directory");
                    if(directory != null){
                        directory.setEnabled(false);
                        directory.setSummary(R.string.not_support);
                    }
                    Preference pref = getPreferenceScreen().findPreference("load_picture_preference");
                    if(pref != null){
                        // Only wired in the same SDK and connection case that disables the
                        // directory setting.
                        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                startActivityForResult(intent, ACTION_OPEN_PICTURES);
                                // Returning false lets the default click handling continue; the
                                // chosen pictures arrive in onActivityResult under
                                // ACTION_OPEN_PICTURES.
                                return false;
                            }
                        });
                    }
                }
                break;
            case 16:
                addPreferencesFromResource(R.xml.preference_print);
                break;
        }

        Set<String> enabled = Global.getEnabledSettings();
        Set<String> removed = Global.getRemovedSettings();

        // This pass runs after the group-specific locking above, so keys in the enabled set win
        // over that locking; it only looks at top-level preferences, not nested groups.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            if(enabled.contains(pref.getKey())){
                pref.setEnabled(true);
            }

        }

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            if(removed.contains(pref.getKey())){
                getPreferenceScreen().removePreference(pref);
                // Removing shifts later entries down one index, so i is stepped back to recheck
                // the same slot; without it, two adjacent removed keys at indices 2 and 3 would
                // leave the second in place.
                i--;
            }

        }

        // Runs last so listeners and titles are set only on preferences that survived removal.
        initPreferences(getPreferenceScreen());
    }

    /**
     * Callback for results that are not picture imports; each registered listener is called once
     * and then dropped.
     */
    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public void addResultListener(OnActivityResultListener listener){
        if(mResultListeners == null){
            mResultListeners = new ArrayList<>();
        }
        mResultListeners.add(listener);
    }

    /**
     * Walks the tree depth-first, recursing into groups, so nested preferences are handled too.
     * The title is rendered from stored values by passing null to setupPreference. TrackPreference
     * gets the root adapter and this activity instead of the change listener.
     */
    private void initPreferences(PreferenceGroup root) {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference pref = root.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                initPreferences((PreferenceGroup) pref);
            } else {
                if (pref instanceof EditTextPreference || pref instanceof ListPreference || pref instanceof CheckBoxPreference || pref instanceof ColorPickerPreference || pref instanceof SelectPicturePreference || pref instanceof SelectLogoPreference) {
                    pref.setOnPreferenceChangeListener(this);
                    setupPreference(pref, null);
                }
                if (pref instanceof TrackPreference) {
                    ((TrackPreference) pref).setBaseAdapter((BaseAdapter) getPreferenceScreen().getRootAdapter());
                    ((TrackPreference) pref).setActivity(this);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Returning true lets the framework persist newValue; this runs before the value is saved,
        // so stored preferences still hold the old value here.
        Global.setAndroidBarColor(getWindow());
        setupPreference(pref, newValue);
        return true;
    }

    /**
     * Renders a preference's title from its value and runs per-key side effects. newValue is null
     * during initial setup, so values come from storage and side effects are skipped. It is
     * non-null when called from onPreferenceChange.
     */
    private void setupPreference(Preference pref, Object newValue) {
        if (pref instanceof EditTextPreference) {
            // Starts from the empty-text title so a blank value leaves the placeholder visible.
            pref.setTitle(Global.getResourceString(R.string.text_empty));
            String value;
            if (newValue == null) {
                value = Global.preferences.getString(pref.getKey(), "");
            } else {
                value = (String) newValue;
            }
            if (!Global.isEmpty(value)) {
                // Fields with input type 129 show asterisks instead of their value.
                if (((EditTextPreference) pref).getEditText().getInputType() == 129) {
                    pref.setTitle("*****");
                } else {
                    pref.setTitle(value);
                }
                if(pref.getKey().equals("serial_number")) {
                    // Keeps only letters, digits and spaces and writes the cleaned text back into
                    // the field; for example, "AB-12#3" becomes "AB123".
                    value = value.replaceAll("[^A-Za-z0-9 ]", "");
                    pref.setTitle(value);
                    ((EditTextPreference)pref).setText(value);
                }
            }
            if (pref.getKey().equals("control_upload_documents")) {
                // A value that parses to 0, including an empty one if Global.parseInt yields 0 for
                // it, falls back to the descriptive title.
                if (Global.parseInt(value) == 0) {
                    pref.setTitle(Global.getResourceString(R.string.control_upload_documents_title));
                }
            }
        } else if (pref instanceof ListPreference) {
            pref.setTitle(Global.getResourceString(R.string.text_empty));
            String value;
            if (newValue == null) {
                // IntListPreference values are read through the preference itself rather than
                // getString, since its storage is not read here as a plain string.
                value = pref instanceof IntListPreference ? ((ListPreference) pref).getValue() : Global.preferences.getString(pref.getKey(), "0");
            } else {
                value = (String) newValue;
            }
            ListPreference lp = (ListPreference) pref;
            CharSequence entries[] = lp.getEntries();
            CharSequence entryValues[] = lp.getEntryValues();
            // The title becomes the display entry whose value matches; if no entry matches, the
            // empty-text title set above remains.
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(value)) {
                    lp.setTitle(entries[i]);
                }
            }
            if (newValue != null && pref.getKey().equals("orientation")) {
                // Saved explicitly because the process is killed right after; the framework's own
                // save after this returns would never run. The app is restarted at MainFrame so
                // the new orientation applies.
                SharedPreferences.Editor ed = Global.preferences.edit();
                ed.putString("orientation", (String) newValue);
                ed.apply();
                Intent intent = new Intent(this, MainFrame.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } else if (pref instanceof CheckBoxPreference) {
            if (newValue != null && pref.getKey().equals("funny_interface")) {
                // Read before the change is stored, so this is the previous setting; declining the
                // restart writes it back and unchecks or rechecks the box.
                final boolean value = Global.preferences.getBoolean("funny_interface", false);
                new QuestionDialog(this,
                        R.string.text_need_restart,
                        (dialog, which) -> {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = new Intent(PreferenceView.this, MainFrame.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } else {
                                SharedPreferences.Editor ed = Global.preferences.edit();
                                ed.putBoolean("funny_interface", value);
                                ed.apply();
                                ((CheckBoxPreference) pref).setChecked(value);
                            }
                        }
                ).show();
            } else if(newValue != null && pref.getKey().equals("ftp_background_exchange_coords")){
                final Intent serviceObject = new Intent(this, ExchangeCoordsService.class);
                // The alarm repeats every 60000 ms, one minute, starting one minute after this
                // fixed calendar time; unchecking cancels the same PendingIntent and stops the
                // service.
                final Calendar calendar = new GregorianCalendar(1977,9,11,20,0,0);

                final PendingIntent servicePendingIntent = Global.getServicePIntent(PreferenceView.this, 0, serviceObject);
                AlarmManager alarmManager = (AlarmManager) PreferenceView.this.getSystemService(PreferenceView.this.ALARM_SERVICE);

                if( (Boolean) newValue ) {
                    alarmManager.setRepeating(AlarmManager.RTC,
                            calendar.getTimeInMillis() + 60000,
                            60000, servicePendingIntent);
                } else {
                    alarmManager.cancel(servicePendingIntent);
                    stopService(serviceObject);
                }

            } else if(newValue != null && pref.getKey().equals("data_archiving")){
                // Turning archiving on requires storage permission; if it is refused, the setting
                // is switched back off both in storage and on screen.
                if((Boolean)newValue) {
                    PermissionHelper.checkStoragePermission(this, result -> {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            SharedPreferences.Editor ed = Global.preferences.edit();
                            ed.putBoolean("data_archiving", false);
                            ed.apply();
                            ((CheckBoxPreference) pref).setChecked(false);
                        }
                    });
                }
            }
        } else if (pref instanceof ColorPickerPreference) {
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            LinearLayout header_holder = findViewById(R.id.header_holder);
            if (header_holder != null) header_holder.setBackgroundColor(Global.getThemeColor());
        } else if (pref instanceof SelectPicturePreference) {
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        } else if (pref instanceof SelectLogoPreference) {
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending ad retries so loadAd is not called on a destroyed activity.
        mRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the fallback ad's own refresh timer while the screen is not visible.
        if (!Global.disableAd && Global.SHOW_AD) {
            MinedorAd minedorAd = (MinedorAd) findViewById(R.id.minedorAd);
            if(minedorAd != null)
                minedorAd.stopRefreshTimer();
        }
    }

    /**
     * Posts the work 33 ms later on the decor view. The first call creates the AdView inside
     * adview_holder and sizes it from the holder through AdUtils. Every call, including retries,
     * sends a new request.
     */
    private void loadAd() {
        // Admob delay
        getWindow().getDecorView().postDelayed(() -> {
            if(mAdViewHolder == null){
                mAdViewHolder = findViewById(R.id.adview_holder);
                mAdView = new AdView(PreferenceView.this);
                // The ad unit id is fixed here and used for every request.
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdViewHolder.addView(mAdView);
                AdSize adSize = AdUtils.getAdSize(PreferenceView.this, mAdViewHolder);
                mAdView.setAdSize(adSize);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(mAdListener);
        }, 33);
    }

    /**
     * Switches between the network banner and the MinedorAd fallback. A failure shows the fallback
     * and schedules another loadAd 30000 ms later, so loading repeats every 30 seconds until an ad
     * arrives or the activity is destroyed.
     */
    private class AdRefreshListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            AdUtils.setAdLoadError(false);
            if(mAdView != null)
                mAdView.setVisibility(View.VISIBLE);
            // mMinedorAd is looked up in setContentView, which always runs before any ad can load.
            mMinedorAd.setVisibility(View.GONE);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            AdUtils.setAdLoadError(true);
            if(mAdView != null)
                mAdView.setVisibility(View.GONE);
            mMinedorAd.setVisibility(View.VISIBLE);
            mRetryHandler.postDelayed(() -> loadAd(), 30000L);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Ad setup is tied to content setting so it happens once the layout views exist; the
        // banner is shown only when ads are not disabled and the layout has an admob_banner
        // container.
        mMinedorAd = findViewById(R.id.minedorAd);
        LinearLayout ll = findViewById(R.id.admob_banner);
        if (!Global.disableAd && ll != null && Global.SHOW_AD) {
            ll.setVisibility(View.VISIBLE);
            loadAd();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Remembers where the finger went down so ACTION_UP can measure the horizontal
                // travel.
                fromPosition = ev.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float toPosition = ev.getX();
                // A rightward swipe longer than the global offset counts as a header action and
                // consumes the event; for example, with an offset of 100, going from x=50 to x=200
                // triggers it, while going to x=120 passes through.
                if ((fromPosition + Global.getOffsetForSwaping()) < toPosition) {
                    Global.onHeaderEvent(this);
                } else {
                    return super.dispatchTouchEvent(ev);
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == ACTION_OPEN_PICTURES) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Only multi-item results that carry clip data are imported here.
                    if(data.getClipData() != null){
                        // Copying and decoding files happens inside QueryExecutor rather than in
                        // this callback.
                        new QueryExecutor(this, new Runnable() {
                            @Override
                            public void run() {
                                for(int i = 0; i < data.getClipData().getItemCount(); i++){
                                    Uri uri = data.getClipData().getItemAt(i).getUri();
                                    String realFileName = Global.getAttachmentName(uri);
                                    String fileName;
                                    if (realFileName != null) {
                                        realFileName = new File(realFileName).getName();
                                        // The extension is swapped for ".pic", so "photo.jpg" is
                                        // stored as "photo.pic" in the pictures directory, with a
                                        // thumbnail of the same name.
                                        fileName = realFileName.substring(0, realFileName.lastIndexOf(".")) + ".pic";
                                        String path = Global.picturesDirectory + fileName;
                                        try {
                                            Global.copyFile(uri, path);
                                            Bitmap bmp = BitmapFactory.decodeFile(path);
                                            if (bmp != null) {
                                                // Thumbnails are 64x64 pixels, stretched without
                                                // keeping aspect ratio, saved as JPEG at quality 50;
                                                // both bitmaps are recycled after the write.
                                                Bitmap thumb = Bitmap.createScaledBitmap(bmp, 64, 64, false);
                                                FileOutputStream out = new FileOutputStream(new File(Global.thumbnailDirectory + fileName));
                                                thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
                                                out.close();
                                                bmp.recycle();
                                                thumb.recycle();
                                            }
                                        }catch (Exception e){
                                            // A failure on one picture is logged and the loop
                                            // moves on to the next.
                                            Global.log(e.toString());
                                        }
                                    }
                                }
                            }
                        }).execute();
                    }
                }
            }
        } else {
            if (mResultListeners != null) {
                // iterate over a copy, listeners are removed from the original list
                for (OnActivityResultListener listener : new ArrayList<>(mResultListeners)) {
                    listener.onActivityResult(requestCode, resultCode, data);
                    mResultListeners.remove(listener);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        Global.setAndroidBarColor(getWindow());
        // Re-reads the printer preference on return, for example after choosing a device in the
        // Bluetooth list, so its title, address and icon reflect the saved choice.
        PrinterSelectPreference pref = (PrinterSelectPreference)getPreferenceManager().findPreference("printer_address");
        if(pref != null){
            pref.init(this);
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back closes the screen with the reverse slide animation, matching the forward
                // slide used in onCreate.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;
    }

    /**
     * Click handler for header views, passed on to Global with the clicked view.
     */
    public void onHeaderEvent(View view) {
        Global.onHeaderEvent(this, view);
    }
}
