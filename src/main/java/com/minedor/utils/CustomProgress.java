/*
 * A horizontal progress bar built from three children: a ClipDrawable fill whose level follows
 * progress, a block that slides back and forth while no maximum is known, and a centred percentage
 * label. setMax switches between the determinate and sliding modes. setProgress turns progress/max
 * into both the label text and the clip level, and finish forces the full state. The sliding
 * animation starts on the first post after construction and restarts itself at each end.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;

public class CustomProgress extends RelativeLayout {

    private View infinityView;
    private TextView textView;
    /**
     * ClipDrawable levels run from 0 to 10000, where 10000 shows the full width.
     */
    private final ClipDrawable clip;
    /**
     * A value of 0 means indeterminate mode, in which the sliding block shows and the label is
     * hidden.
     */
    private int max = 0;
    /**
     * The last whole percent shown; setProgress redraws only when this value changes.
     */
    private int mPercent;

    @SuppressLint("RtlHardcoded")
    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        clip = new ClipDrawable(new ColorDrawable(Global.getThemeColor()), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        clip.setLevel(0);
        View view = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setBackgroundDrawable(clip);



        addView(view);
        infinityView = new View(context);
        infinityView.setLayoutParams(new ViewGroup.LayoutParams((int) Global.dpToPx(100), LayoutParams.MATCH_PARENT));

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {Global.getThemeColor(),Global.getThemeColor()});
        gd.setCornerRadius(Global.dpToPx(5));
        infinityView.setBackground(gd);
        addView(infinityView);

        // On API 21 and above, children are clipped to the view outline; older versions get a dark
        // grey background instead.
        if(Build.VERSION.SDK_INT >= 21)
            setClipToOutline(true);
        else
            setBackgroundColor(Color.DKGRAY);

        textView = new TextView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16f);
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(1.3f, 0,0, Color.BLACK);
        textView.setText("0%");
        addView(textView);
        this.mPercent = 0;
        // This is posted so that getWidth() is measured before the animation computes its target;
        // the label stays hidden while max is still 0.
        post(()->{
            animation(true);
            if(max == 0) textView.setVisibility(GONE);
        });
    }

    /**
     * Resets the fill and the stored percent. A nonzero max shows the label and hides the block,
     * while zero brings the block back only if it is not already visible.
     */
    public void setMax(int max) {
        this.max = max;
        mPercent = 0;
        clip.setLevel(0);
        if(CustomProgress.this.max != 0) {
            infinityView.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
        } else
        if(infinityView.getVisibility()!=VISIBLE){
            textView.setVisibility(GONE);
            infinityView.setVisibility(VISIBLE);

        }
    }

    public int getMax() {
        return max;
    }
    @SuppressLint("SetTextI18n")
    public void setProgress(int progress) {
        if(max != 0) {

            // For example, progress 45 with max 60 gives d = 0.75, which becomes 75% and clip
            // level 7500; progress above max is capped at 1.0, giving 100% and level 10000.
            double d = (Double.valueOf(progress) / Double.valueOf(max));
            if(d>1.0) d = 1.0;
            int percent = (int)(d*100);
            // Calls that land on the same whole percent change nothing.
            if(percent!=mPercent) {
                textView.setText(percent + "%");
                int level = (int) Math.floor(d * 10000);
                clip.setLevel(level);
                mPercent = percent;
            }
        }

    }

    @SuppressLint("SetTextI18n")
    public void finish() {

        // set progress 100%
        infinityView.setVisibility(GONE);
        clip.setLevel(10000);
        textView.setVisibility(VISIBLE);
        textView.setText("100%");


    }

    /**
     * Moves the block to the right edge (width minus block width) or back to x = 0 over 2000 ms;
     * the end action calls this again with the opposite direction, so the loop never stops on its
     * own.
     */
    private void animation(boolean toEnd){

        infinityView.animate()
                .x(toEnd ? (getWidth() - infinityView.getWidth()):0)
                .setDuration(2000)
                .withEndAction(() -> animation(!toEnd)).start();
    }
}
