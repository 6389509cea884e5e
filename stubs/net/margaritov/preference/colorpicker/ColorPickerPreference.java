/*
 * Stand-in for net.margaritov.preference.colorpicker (Android-ColorPicker by Sergey Margaritov, not served by
 * any registry). A preference that keeps a colour as an int: it shows the colour beside its title and opens
 * ColorPickerDialog on a click; the chosen colour is saved, then the change listener is told (as the library does).
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener,
        ColorPickerDialog.OnColorChangedListener {

    private int mValue = Color.BLACK;
    private ColorPickerDialog mDialog;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        if (value != null && value.startsWith("#")) {
            return Color.parseColor(value);
        }
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
        if (!restoreValue) persistInt(mValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        LinearLayout widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) return;
        widgetFrame.removeAllViews();
        widgetFrame.setVisibility(View.VISIBLE);
        int size = (int) (31 * getContext().getResources().getDisplayMetrics().density);
        View swatch = new View(getContext());
        swatch.setBackgroundColor(mValue);
        widgetFrame.addView(swatch, new LinearLayout.LayoutParams(size, size));
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        mDialog = new ColorPickerDialog(getContext(), mValue);
        mDialog.setOnColorChangedListener(this);
        mDialog.show();
        return false;
    }

    /** The dialog that the last click opened (null before the first click). */
    public ColorPickerDialog getDialog() {
        return mDialog;
    }

    @Override
    public void onColorChanged(int color) {
        persistInt(color);
        mValue = color;
        notifyChanged();
        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        if (listener != null) listener.onPreferenceChange(this, color);
    }
}
