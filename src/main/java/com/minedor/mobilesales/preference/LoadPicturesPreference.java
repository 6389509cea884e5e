/*
 * Preference row that shows a picture-loading icon in its widget area and starts the Exchange
 * activity when clicked. It registers itself as its own click listener in the constructor.
 * onBindView rebuilds the icon in the widget frame on each bind, in the same way as
 * IconSettingsPreference.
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

import com.minedor.mobilesales.Exchange;
import com.minedor.mobilesales.R;

public class LoadPicturesPreference extends Preference implements Preference.OnPreferenceClickListener
{
    private final float mDensity;

    public LoadPicturesPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mDensity = getContext().getResources().getDisplayMetrics().density;
        setOnPreferenceClickListener(this);
    }

    @Override protected void onBindView(View view)
    {
        super.onBindView(view);

        // 31 dp in pixels, e.g. 62 px at density 2.0, capping the icon's width and height.
        int size = (int)(31.0f*mDensity);
        if(view==null) return;

        LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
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
        i.setImageResource(R.drawable.ic_option_group_load_picture);

        l.addView(i);
        layout.addView(l);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getContext(), Exchange.class);
        intent.putExtra("TODO", 7);
        getContext().startActivity(intent);
        // Returning false lets Preference's default click handling run afterwards; no intent is
        // set on this preference, so only Exchange is started.
        return false;
    }
}
