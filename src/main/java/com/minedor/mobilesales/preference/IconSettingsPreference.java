/*
 * Preference row that opens IconSettingsView when tapped, through the intent set in the
 * constructor, and shows a small settings icon in its widget area. The constructor caches the
 * display density, and onBindView rebuilds the widget frame on every bind.
 */
package com.minedor.mobilesales.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.minedor.mobilesales.R;

public class IconSettingsPreference extends Preference
{
    private final float mDensity;

    public IconSettingsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Intent intent = new Intent(context, IconSettingsView.class);
        setIntent(intent);
        mDensity = getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // 31 dp in pixels, e.g. 31 px at density 1.0 and 93 px at density 3.0, used as the icon's
        // maximum width and height.
        int size = (int)(31.0f*mDensity);
        if(view==null) return;

        LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        // Clearing first stops a rebound row view from collecting one more icon on each bind.
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);

        LinearLayout l = new LinearLayout(getContext());
        l.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        l.setPadding(5,5,5,5);

        ImageView i = new ImageView(getContext());
        i.setScaleType(ScaleType.CENTER_INSIDE);
        i.setAdjustViewBounds(true);
        i.setMaxHeight(size);
        i.setMaxWidth(size);
        i.setImageResource(R.drawable.ic_option_group_icon_settions);

        l.addView(i);
        layout.addView(l);
    }
}
