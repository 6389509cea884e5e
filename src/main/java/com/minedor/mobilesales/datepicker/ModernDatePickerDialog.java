package com.minedor.mobilesales.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ModernDatePickerDialog extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private final OnDateSetListener mListener;
    private int mYear, mMonth, mDay;
    private TextView mTitleView;

    public ModernDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        mListener = listener;
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modern_date_picker_dialog);
        mTitleView = findViewById(R.id.title_view);
        DatePicker datePicker = findViewById(R.id.date_picker);
        datePicker.init(mYear, mMonth, mDay, (view, year, monthOfYear, dayOfMonth) -> {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateTitle();
        });
        updateTitle();

        Button buttonOk = findViewById(R.id.button_ok);
        Button buttonCancel = findViewById(R.id.button_cancel);
        Global.setThemeColor(buttonOk);
        Global.setThemeColor(buttonCancel);
        buttonOk.setOnClickListener(v -> {
            datePicker.clearFocus();
            if (mListener != null) {
                mListener.onDateSet(this, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
            dismiss();
        });
        buttonCancel.setOnClickListener(v -> cancel());
    }

    private void updateTitle() {
        mTitleView.setText(new SimpleDateFormat("EEE, d MMMM yyyy", Locale.getDefault())
                .format(new GregorianCalendar(mYear, mMonth, mDay).getTime()));
    }
}
