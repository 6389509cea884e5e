/*
 * Preference for location-track settings whose summary and widget icon are both read from
 * Global.preferences. A click runs a location permission check through PermissionHelper with the
 * Activity given to setActivity; when permission is granted it opens TrackDialog, otherwise it
 * shows a toast. When the dialog reports a change, the summary is rebuilt and the adapter set
 * through setBaseAdapter is notified. The summary lists the start and end times, the interval and
 * the selected weekdays. Each bind redraws a GPS on or off icon according to control_of_location.
 */
package com.minedor.mobilesales.preference;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.dialog.TrackDialog;
import com.minedor.mobilesales.permission.PermissionHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrackPreference extends Preference {

    /**
     * Row view from the latest bind, used by setWidgetImage; it stays null until the first bind.
     */
    private View mView;
    private final float mDensity;
    /**
     * Optional adapter refreshed after the dialog changes settings; null skips the refresh.
     */
    private BaseAdapter mAdapter;
    /**
     * Whatever setActivity last stored; it is passed to the permission check unchanged.
     */
    private Activity mActivity;

    public TrackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDensity = getContext().getResources().getDisplayMetrics().density;

        setOnPreferenceClickListener(preference -> {
            // The dialog opens only inside the permission callback, after the result is known.
            PermissionHelper.checkLocationPermission(mActivity, result -> {
                    if (result == PackageManager.PERMISSION_GRANTED){
                        new TrackDialog(getContext(), () -> {
                            // The summary is rebuilt here from the values the dialog changed.
                            setSummary(constructSummary());
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                        }).show();
                    }
                    else{
                        Global.showToast(R.string.requires_permission);
                    }
            });
            // False leaves the click unconsumed.
            return false;
        });

        // Built once here, so the summary reflects settings made elsewhere only after the dialog
        // callback rebuilds it.
        setSummary(constructSummary());
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    private String constructSummary(){
        // Missing keys default to 0, so unset times are formatted from 0 and the interval shows 0.
        long startTime = Global.preferences.getLong("track_start_time", 0);
        long endTime = Global.preferences.getLong("track_end_time", 0);
        int interval = Global.preferences.getInt("track_interval", 0);

        StringBuilder summary = new StringBuilder();
        summary.append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(startTime)));
        summary.append(" - ");
        summary.append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(endTime)));
        summary.append(" ");
        summary.append(interval);
        summary.append(" ");
        summary.append(Global.getResourceString(R.string.text_sec));

        String dayOfWeek = Global.preferences.getString("track_day_of_week", null);
        // Each character of track_day_of_week is a day digit from 1 to 7 that indexes the array;
        // "135" appends text_mo, text_we and text_fr.
        if (!Global.isEmpty(dayOfWeek)){
            int[] daySumary = new int[]{R.string.text_mo,R.string.text_tu,R.string.text_we,R.string.text_th,R.string.text_fr,R.string.text_sa,R.string.text_su};
            int day;
            for (int i = 0; i < dayOfWeek.length(); i++) {
                try {
                    // A non-digit or out-of-range character throws inside the try block, so only
                    // that day's name is skipped.
                    day = Integer.parseInt(dayOfWeek.charAt(i)+"") - 1;
                    summary.append(" ");
                    summary.append(Global.getResourceString(daySumary[day]) );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return summary.toString();
    }

    public void setBaseAdapter(BaseAdapter adapter){
        mAdapter = adapter;
    }

    private void setWidgetImage() {

        // The icon box is 31 units scaled by density, for example 93 pixels at density 3.
        int size = (int) (31 * mDensity);

        if (mView == null) {
            return;
        }
        LinearLayout widgetFrameView = mView.findViewById(android.R.id.widget_frame);
        widgetFrameView.removeAllViews();
        widgetFrameView.setVisibility(View.VISIBLE);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setPadding(5, 5, 5, 5);

        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setAdjustViewBounds(true);
        icon.setMaxHeight(size);
        icon.setMaxWidth(size);

        // The icon reflects control_of_location at bind time, defaulting to off when the key is
        // absent.
        if (Global.preferences.getBoolean("control_of_location", false)){
            icon.setImageResource(R.drawable.ic_gps_on);
        }
        else{
            icon.setImageResource(R.drawable.ic_gps_off);
        }
        ll.addView(icon);

        widgetFrameView.addView(ll);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (view == null) {
            return;
        }

        // The view is kept so setWidgetImage can find the widget frame.
        mView = view;

        setWidgetImage();
    }
}
