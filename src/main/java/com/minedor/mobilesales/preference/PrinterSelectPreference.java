/*
 * Shows the saved Bluetooth printer as a preference: its name as the title and its address as the
 * summary, with a click opening the device list activity. The widget area holds a test button that
 * connects and prints a codepage test, and a status icon that clears the saved printer when
 * tapped. init decides the icon and test-button visibility from the saved address. init runs at
 * construction, from PreferenceView.onResume, and after clearing.
 */
package com.minedor.mobilesales.preference;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.mobilesales.view.BTDeviceListView;
import com.minedor.print.BTPrinter;

public class PrinterSelectPreference extends Preference {

    /**
     * Icon chosen by init and applied at the next bind.
     */
    private int mImageId;
    /**
     * Null until the first bind; init only changes its visibility once it exists.
     */
    private ImageView mTestButton;
    /**
     * Display density used to turn dp sizes into pixels for the widget icons.
     */
    private float mDensity;

    public PrinterSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Called again whenever the saved printer may have changed; the context passed in is used for
     * the intent and the permission check.
     */
    public void init(Context context){
        mDensity = getContext().getResources().getDisplayMetrics().density;

        setTitle(Global.preferences.getString("printer_name", Global.getResourceString(R.string.text_no_content)));
        setSummary(Global.preferences.getString("printer_address", "00:00:00:00:00:00"));
        Intent intent = new Intent(context, BTDeviceListView.class);

        // On Android 12 and later, the device list is told through the "permission" extra whether
        // both Bluetooth connect and scan permissions are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean permission = PermissionHelper.permissionGranted(context, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN});
            intent.putExtra("permission", permission);
        }
        setIntent(intent);
        // An empty saved address is shown as the default address, so the check below sees one
        // form.
        if(Global.isEmpty(getSummary().toString())) setSummary("00:00:00:00:00:00");
        if("00:00:00:00:00:00".equals(getSummary().toString()) || Global.isEmpty(getSummary().toString())){
            mImageId = R.drawable.ic_bluetooth_not_connect;
            if(mTestButton != null) {
                mTestButton.setVisibility(View.GONE);
                mTestButton.invalidate();
            }
        } else {
            mImageId = R.drawable.ic_bluetooth;
            if(mTestButton != null) {
                mTestButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Icons are capped at 32 dp; at density 2.0 that is 64 px.
        int pref_btn_size_in_dp = (int)(32.0f * mDensity);
        if (view == null) return;
        LinearLayout frame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        // The widget frame is cleared on each bind so views are not added again on rebind.
        frame.removeAllViews();
        frame.setVisibility(View.VISIBLE);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        mTestButton = new ImageView(getContext());
        mTestButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mTestButton.setAdjustViewBounds(true);
        mTestButton.setMaxHeight(pref_btn_size_in_dp);
        mTestButton.setMaxWidth(pref_btn_size_in_dp);
        mTestButton.setImageResource(R.drawable.ic_test);
        mTestButton.setBackgroundResource(R.drawable.shape_clear);
        // A new test button is created on every bind, so its visibility is decided here from the
        // saved address as well.
        String address = Global.preferences.getString("printer_address", "00:00:00:00:00:00");
        if("00:00:00:00:00:00".equals(address) || Global.isEmpty(address)){
            mTestButton.setVisibility(View.GONE);
        }
        mTestButton.setOnClickListener(v ->{
            // The codepage test runs only when the connection callback reports success.
            BTPrinter btPrinter = new BTPrinter(getContext(), (btPrinter1, state) -> {
                if(state){
                    btPrinter1.testCodepage();
                }
            });
            btPrinter.connect();
        });
        layout.addView(mTestButton);

        ImageView image = new ImageView(getContext());
        image.setPadding((int)(5*mDensity), 0, 0, 0);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(pref_btn_size_in_dp);
        image.setMaxWidth(pref_btn_size_in_dp);
        image.setImageResource(mImageId);
        image.setBackgroundResource(R.drawable.shape_clear);

        layout.addView(image);

        frame.addView(layout);

        // Putting null removes both keys, so later reads fall back to their defaults, and init
        // then marks the printer as not connected.
        image.setOnClickListener(v -> {
            SharedPreferences.Editor ed = Global.preferences.edit();
            ed.putString("printer_name", null);
            ed.putString("printer_address", null);
            ed.apply();
            init(getContext());
        });
    }
}
