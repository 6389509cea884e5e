/*
 * Stand-in for net.margaritov.preference.colorpicker (Android-ColorPicker by Sergey Margaritov, not served by
 * any registry). A small working colour picker: hue, saturation and brightness bars, a preview of the old and
 * the new colour; "OK" hands the new colour to the listener.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final float[] hsv = new float[3];
    private final int alpha;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final TextView newColorView;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        alpha = Color.alpha(initialColor);
        Color.colorToHSV(initialColor, hsv);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        LinearLayout preview = new LinearLayout(context);
        TextView oldColorView = new TextView(context);
        oldColorView.setBackgroundColor(initialColor);
        oldColorView.setMinHeight(pad * 3);
        newColorView = new TextView(context);
        newColorView.setMinHeight(pad * 3);
        preview.addView(oldColorView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        preview.addView(newColorView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(preview);

        hueBar = addBar(layout, 360, Math.round(hsv[0]));
        saturationBar = addBar(layout, 100, Math.round(hsv[1] * 100));
        valueBar = addBar(layout, 100, Math.round(hsv[2] * 100));
        setView(layout);
        updatePreview();

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            if (listener != null) listener.onColorChanged(getColor());
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface dialog, int which) -> dismiss());
    }

    private SeekBar addBar(LinearLayout layout, int max, int progress) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(this);
        layout.addView(bar);
        return bar;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The colour the bars now show. */
    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hueBar.getProgress(), saturationBar.getProgress() / 100f, valueBar.getProgress() / 100f});
    }

    /** Moves the bars to the given colour. */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        updatePreview();
    }

    private void updatePreview() {
        newColorView.setBackgroundColor(getColor());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
