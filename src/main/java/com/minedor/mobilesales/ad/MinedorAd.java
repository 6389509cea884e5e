/*
 * Shows a self-contained banner ad built in code rather than from a layout: a horizontal row with
 * an icon and a line of text over a colored background. The constructor builds the two child views
 * and loads the icon, color and word lists once. setRandomItem then picks one entry from each list
 * at random. A new pick happens whenever the view is made visible or tapped. When AdUtils reports
 * an ad blocker, a fixed notice replaces the random content and tapping is turned off.
 */
package com.minedor.mobilesales.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;

public class MinedorAd extends LinearLayout {
    private Timer mAdTimer;
    private final ImageView mImageView;
    private final TextView mTextName;
    /**
     * Three pools are sampled independently, so any icon, word and color can combine. Only
     * fillAdArrays fills them.
     */
    private final ArrayList<Integer> iconArray = new ArrayList<>();
    private final ArrayList<String> wordsArray = new ArrayList<>();
    private final ArrayList<Integer> colorArray = new ArrayList<>();

    public MinedorAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        mImageView = new ImageView(context);

        // Publishes the context through the shared Global.context field, which BillingHelper later
        // passes to BillingClient.newBuilder.
        Global.context = context;

        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        imgParam.setMargins(2, 2, 2, 2);
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setLayoutParams(imgParam);
        mImageView.setPadding(2, 2, 2, 2);

        LinearLayout.LayoutParams lTextView = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mTextName = new TextView(context);
        mTextName.setLayoutParams(lTextView);
        mTextName.setGravity(Gravity.CENTER_VERTICAL);
        mTextName.setPadding(2, 0, 2, 0);

        // The order of addView puts the icon on the left and the text on the right of the
        // horizontal row.
        addView(mImageView);
        addView(mTextName);

        // Nothing is displayed yet. The first item is chosen only when setVisibility(VISIBLE) or a
        // tap calls setRandomItem.
        fillAdArrays();
        setClickable(true);
        setOnClickListener(v -> {
            setRandomItem();
            stopRefreshTimer();
        });
    }

    public void setRandomItem() {
        if (AdUtils.isAdBlockerEnable()) {
            setBackgroundColor(0xFF022301);
            // Clicking is disabled so a tap cannot swap the blocker notice for a random ad. The
            // background reuses the first palette color.
            setClickable(false);
            mTextName.setText(R.string.adblocker_enabled);
            mTextName.setTextColor(Color.WHITE);
            mTextName.setShadowLayer(2, 0, 0, Color.BLACK);
            mImageView.setImageResource(R.drawable.ic_disable_adblock);
        } else {
            // Each index is floor(random * size), which always falls in 0..size-1. With seven
            // icons, a draw of 0.93 gives floor(6.51) = 6. All three lists must be non-empty,
            // otherwise get throws.
            int icon = (int) Math.floor(Math.random() * iconArray.size());
            int word = (int) Math.floor(Math.random() * wordsArray.size());
            int color = (int) Math.floor(Math.random() * colorArray.size());
            mTextName.setText(wordsArray.get(word));
            mTextName.setTextColor(Color.WHITE);
            mTextName.setShadowLayer(2, 0, 0, Color.BLACK);
            mImageView.setImageResource(iconArray.get(icon));
            setBackgroundColor(colorArray.get(color));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The superclass applies the visibility first. Every switch to VISIBLE then rolls a fresh
        // item, while GONE and INVISIBLE keep the current one.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            setRandomItem();
        }
    }

    public void stopRefreshTimer() {
        // Nulling the field makes a second call a no-op.
        if (mAdTimer != null) {
            mAdTimer.cancel();
            mAdTimer = null;
        }
    }

    private void fillAdArrays() {
        iconArray.add(R.drawable.ic_smile_0);
        iconArray.add(R.drawable.ic_smile_1);
        iconArray.add(R.drawable.ic_smile_2);
        iconArray.add(R.drawable.ic_smile_3);
        iconArray.add(R.drawable.ic_smile_4);
        iconArray.add(R.drawable.ic_smile_5);
        iconArray.add(R.drawable.ic_smile_6);

        colorArray.add(0xFF022301);
        colorArray.add(0xFF220D00);
        colorArray.add(0xFF000633);
        colorArray.add(0xFF330007);
        colorArray.add(0xFF33002C);
        colorArray.add(0xFF232300);
        colorArray.add(0xFF00230F);

        // Each line of the raw words_ad resource becomes one entry, decoded with the platform
        // default charset. On any exception the error is logged and the lines read so far are
        // kept.
        try {
            InputStream words = getResources().openRawResource(R.raw.words_ad);
            BufferedReader reader = new BufferedReader(new InputStreamReader(words));
            String string;
            while ((string = reader.readLine()) != null) {
                wordsArray.add(string);
            }
            reader.close();
        } catch (Exception e) {
            Global.log(e);
        }
    }
}
