/*
 * Dialog preference that stores one float chosen with a seek bar between a minimum and maximum
 * read from the SeekBarPreference styleable attributes. The list row shows the persisted value in
 * a small boxed label in the widget frame. Opening the dialog inflates seekbar_dialog, sets the
 * bar from the persisted value and updates a sample text as the bar moves. mCurrentValue is the
 * working value these steps share: it is reloaded from storage on each bind and dialog open, and
 * written back only when the dialog closes with the positive button.
 */
package com.minedor.mobilesales.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

/**
 * Custom preference.
 * The preference class that allows you to set a float value on a dialog using a seekbar
 */
public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Limits and default are read with getDimension, so each is a float in pixels; when an
     * attribute is absent the defaults 100, 0 and 50 apply.
     */
    private final float mMaxValue;
    private final float mMinValue;

    /**
     * Working value; it follows the seek bar but is persisted only in onDialogClosed.
     */
    private float mCurrentValue;
    private final float mDefaultValue;
    private final float mDensity;
    private static final int DEFAULT_CURRENT_VALUE = 50;
    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_MIN_VALUE = 0;

    private String exampleString;
    private TextView mExampleText;


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        mMaxValue = a.getDimension(4, DEFAULT_MAX_VALUE);
        mMinValue = a.getDimension(6, DEFAULT_MIN_VALUE);
        mDefaultValue = a.getDimension(3, DEFAULT_CURRENT_VALUE);
        // Screen density, used to scale the 31-unit value box: density 2 gives a 62-pixel square.
        mDensity = getContext().getResources().getDisplayMetrics().density;

        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (view == null) {
            return;
        }

        // Re-read on every bind, so an unsaved bar position from a canceled dialog is not shown.
        mCurrentValue = getPersistedFloat(mDefaultValue);
        int size = (int) (31 * mDensity);

        LinearLayout widgetFrameView = view.findViewById(android.R.id.widget_frame);
        // Clearing first keeps repeated binds from stacking extra boxes in the same frame.
        widgetFrameView.removeAllViews();
        widgetFrameView.setVisibility(View.VISIBLE);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // One pixel of black padding around the white label draws a thin border.
        ll.setPadding(1, 1, 1, 1);
        ll.setBackgroundColor(Color.BLACK);

            final TextView value;
            value = new TextView(getContext());
            value.setGravity(Gravity.CENTER);
            // The displayed number is the truncated value passed through Global.pxToDp.
            value.setText(String.valueOf(Global.pxToDp((int) mCurrentValue)));

            value.setMaxHeight(size);
            value.setMaxWidth(size);
            value.setMinWidth(size);
            value.setMinHeight(size);

            value.setPadding(2, 2, 2, 2);
            value.setTextColor(Color.BLACK);
            value.setBackgroundColor(Color.WHITE);
            value.setTextSize(Global.pxToDp((int) getContext().getResources().getDimension(R.dimen.upper_text)));
            ll.addView(value);

        widgetFrameView.addView(ll);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected View onCreateDialogView() {

        mCurrentValue = getPersistedFloat(mDefaultValue);

        View view = View.inflate(getContext(), R.layout.seekbar_dialog, null);

        TextView minValueView = view.findViewById(R.id.min_value);
        minValueView.setText(Integer.toString(Global.pxToDp((int) mMinValue)));

        TextView maxValueView = view.findViewById(R.id.max_value);
        maxValueView.setText(Integer.toString(Global.pxToDp((int) mMaxValue)));


        SeekBar seekbar = view.findViewById(R.id.seek_bar);
        // The bar runs from 0 to max minus min and is offset by the minimum. With min 10, max 40
        // and value 25, max becomes 30 and progress 15, and onProgressChanged maps 15 back to 25.
        // The casts truncate fractional limits.
        seekbar.setMax((int) (mMaxValue - mMinValue));
        seekbar.setProgress((int) (mCurrentValue - mMinValue));
        seekbar.setOnSeekBarChangeListener(this);

        exampleString = getContext().getResources().getString(R.string.text_example);
        mExampleText = view.findViewById(R.id.example);

        // Needs mExampleText and exampleString, which are assigned just above.
        setExampleText();

        return view;
    }

    @SuppressLint("SetTextI18n")
    private void setExampleText() {
        // The sample is both labeled and sized with the current value, so it previews the chosen
        // size.
        mExampleText.setText(exampleString + " " + Global.pxToDp((int) mCurrentValue));
        mExampleText.setTextSize(Global.pxToDp((int) mCurrentValue));;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A negative or dismissed result keeps the stored value; the next bind or open reloads it.
        if (!positiveResult) {
            return;
        }

        if (shouldPersist()) {
            persistFloat(mCurrentValue);
        }

        // notifyChanged makes the row rebind, so onBindView shows the newly persisted value.
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        // The XML summary is used as a format string and filled with the persisted float, so it
        // needs a float specifier such as %.0f.
        return String.format(super.getSummary().toString(), getPersistedFloat(mDefaultValue));
    }


    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
        mCurrentValue = progress + mMinValue;
        setExampleText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        //do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        //do nothing
    }
}
