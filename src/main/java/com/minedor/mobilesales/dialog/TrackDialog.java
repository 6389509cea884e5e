/*
 * Edits the location-tracking settings (start and end time, interval, weekdays, tracking on or
 * off, buzzer) in a dialog. The constructor loads the stored values from Global.preferences and
 * fills the views. The two time buttons open 24-hour pickers whose callbacks update the time
 * fields. Each weekday image toggles by keeping its 1-based day number as its view tag. OK writes
 * everything back, starts or stops TrackService and notifies the listener, and both buttons
 * dismiss the dialog. Selected days are stored as one digit string, e.g. "135" for the first,
 * third and fifth views.
 */
package com.minedor.mobilesales.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class TrackDialog extends Dialog {

    /**
     * Index 0..6 of this array maps to the weekday check views, and index + 1 is the digit kept in
     * a checked view's tag and in track_day_of_week.
     */
    private final int[] week = {R.id.check_mo, R.id.check_tu, R.id.check_we, R.id.check_th,
            R.id.check_fr, R.id.check_sa, R.id.check_su};
    private final Button mStartTime, mEndTime;
    private final ToggleButton mEnabled, mBuzzler;
    private final EditText mInterval;
    private final OnSaveSettings mListener;
    /**
     * Millisecond values as read from and written to preferences; 0 means not yet set, so the
     * button keeps its layout text.
     */
    private long track_start_time, track_end_time;
    private String track_day_of_week;

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public TrackDialog(Context context, OnSaveSettings mListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.track_settings);
        this.mListener = mListener;

        mStartTime = findViewById(R.id.start_picker);
        mStartTime.setOnClickListener(v -> {
            Calendar mCal = Calendar.getInstance();
            // The stored value is shifted back by the default zone's offset at that instant before
            // hour and minute are read; for an unset 0 in a fixed-offset zone, -offset read
            // locally gives 00:00, so the picker opens at midnight.
            mCal.setTimeInMillis((track_start_time - Calendar.getInstance().getTimeZone().getOffset(track_start_time)));
            // The final true puts the picker in 24-hour mode; the chosen time arrives in
            // OnStartTimeSet.
            new TimePickerDialog(getContext(), 5, new TrackDialog.OnStartTimeSet(),
                    mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), true).show();
        });


        mEndTime = findViewById(R.id.end_picker);
        mEndTime.setOnClickListener(v -> {
            Calendar mCal = Calendar.getInstance();
            mCal.setTimeInMillis((track_end_time - Calendar.getInstance().getTimeZone().getOffset(track_end_time)));
            new TimePickerDialog(getContext(), 5, new TrackDialog.OnEndTimeSet(),
                    mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), true).show();
        });

        mInterval = findViewById(R.id.interval_view);

        mEnabled = findViewById(R.id.toggle_enabled);
        mBuzzler = findViewById(R.id.toggle_buzzler);

        // Defaults when nothing is stored: no times, interval 0, no days, location control off,
        // buzzer on.
        track_start_time = Global.preferences.getLong("track_start_time", 0);
        track_end_time = Global.preferences.getLong("track_end_time", 0);
        int track_interval = Global.preferences.getInt("track_interval", 0);
        track_day_of_week = Global.preferences.getString("track_day_of_week", null);
        boolean control_of_location = Global.preferences.getBoolean("control_of_location", false);
        boolean enable_buzzler = Global.preferences.getBoolean("track_buzzler", true);

        if (track_start_time != 0)
            mStartTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(track_start_time)));

        if (track_end_time != 0)
            mEndTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(track_end_time)));

        mInterval.setText("" + track_interval);
        // Only the first touch clears the prefilled interval, because the listener removes itself;
        // returning false lets the EditText still handle the touch for focus and cursor.
        mInterval.setOnTouchListener((v, event) -> {
            mInterval.setText(null);
            mInterval.setOnTouchListener(null);
            mInterval.performClick();
            return false;
        });

        for (int id : week)
            findViewById(id).setOnClickListener(new TrackDialog.OnCheckDayListener());

        if (track_day_of_week != null)
            processDayOnWeek(track_day_of_week);

        mEnabled.setChecked(control_of_location);
        mBuzzler.setChecked(enable_buzzler);

        findViewById(R.id.button_ok).setOnClickListener(new TrackDialog.CloseController());
        findViewById(R.id.button_cancel).setOnClickListener(new TrackDialog.CloseController());
    }

    @SuppressWarnings("SameParameterValue")
    private void processDayOnWeek(String dayOfWeek) {
        // Only digits 1 to 7 found in the string touch a view, so "25" marks week[1] and week[4]
        // and sets their tags to "2" and "5"; days not listed keep their layout image and a null
        // tag.
        for (int i = 1; i < 8; i++) {
            boolean found = dayOfWeek.contains("" + i);
            if (found) {
                ImageView chk = findViewById(week[i - 1]);
                chk.setImageResource(found ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                chk.setTag("" + i);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dims the screen behind the dialog to half strength.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setDimAmount(0.5f);
    }

    /**
     * Returns -1 when the id is not one of the weekday views.
     */
    private int getIndexForId(int id) {
        for (int i = 0; i < week.length; i++)
            if (week[i] == id)
                return i;
        return -1;
    }

    private void saveSettings() {
        SharedPreferences.Editor preferenceEditor = Global.preferences.edit();
        preferenceEditor.putLong("track_start_time", track_start_time);
        preferenceEditor.putLong("track_end_time", track_end_time);
        preferenceEditor.putInt("track_interval", Global.parseInt(mInterval.getText().toString()));

        // The day string is rebuilt from the tags in array order, so it is always ascending, e.g.
        // "135". With no day checked it becomes "" rather than null, and on reopening nothing gets
        // marked.
        track_day_of_week = "";
        for (int id : week) {
            String index = (String) findViewById(id).getTag();
            if (index != null)
                track_day_of_week = track_day_of_week + index;
        }

        preferenceEditor.putString("track_day_of_week", track_day_of_week);
        preferenceEditor.putBoolean("control_of_location", mEnabled.isChecked());
        preferenceEditor.putBoolean("track_buzzler", mBuzzler.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferenceEditor.apply();

        Intent intent = new Intent(getContext(), TrackService.class);
        // The service is started only when tracking is enabled and TrackService.serviceRunning is
        // false; Android O and later need startForegroundService. Disabling always calls
        // stopService.
        if (mEnabled.isChecked()) {
            if (!TrackService.serviceRunning) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    getContext().startService(intent);
                else
                    getContext().startForegroundService(intent);
            }
        } else
            getContext().stopService(intent);
    }

    private class OnCheckDayListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A null tag means the day is currently unchecked, so the click checks it and stores
            // index + 1 (the view at index 2 gets "3"); a non-null tag unchecks it and clears the
            // tag.
            boolean isChecked = !(v.getTag() != null);
            ((ImageView) v).setImageResource(isChecked ? R.drawable.ic_checked : R.drawable.ic_unchecked);
            int index = getIndexForId(v.getId());
            if (index != -1)
                v.setTag(isChecked ? "" + (index + 1) : null);
        }
    }

    private class CloseController implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only OK saves and notifies the optional listener; Cancel just closes, discarding any
            // changes to the fields.
            if (v.getId() == R.id.button_ok) {
                saveSettings();
                if (mListener != null)
                    mListener.onSettingsSave();
            }
            dismiss();
        }
    }

    private class OnEndTimeSet implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Starts from the date in track_start_time, not track_end_time, and replaces hour and
            // minute in the default zone; the seconds and milliseconds of that value carry over
            // before Global.getLocalTime converts the result.
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(track_start_time);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            track_end_time = Global.getLocalTime(calendar.getTimeInMillis());
            mEndTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(track_end_time)));
        }
    }

    private class OnStartTimeSet implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Same steps as the end-time callback, but based on and written to track_start_time.
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(track_start_time);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            track_start_time = Global.getLocalTime(calendar.getTimeInMillis());
            mStartTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getUTCTime(track_start_time)));
        }
    }

    /**
     * Called after OK has saved the settings.
     */
    public interface OnSaveSettings {
        void onSettingsSave();
    }
}
