/*
 * A full-screen, non-cancelable dialog that holds the user for a short countdown before it can be
 * closed. onCreate inflates the layout and calls testTimer. A java.util.Timer then fires once per
 * second and posts testTimer back to the main thread. Each call decrements the number on the
 * finish button until it becomes an X that dismisses the dialog. The back key is swallowed
 * throughout, and show() refuses to open over an activity that is finishing.
 */
package com.minedor.mobilesales.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.Button;

import com.minedor.mobilesales.R;

import java.util.Timer;
import java.util.TimerTask;

public class MinedorAdView extends Dialog {
    private Button finishButton;
    private int timerTick = 5;
    private Timer adTimer;

    public MinedorAdView(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minedor_ad_dialog);
        setCancelable(false);
        finishButton = findViewById(R.id.finish_button);

        // Restores the countdown position when the bundle carries a timerTick value; otherwise the
        // count starts at 5.
        if (savedInstanceState != null)
            timerTick = savedInstanceState.getInt("timerTick", timerTick);
        testTimer();
    }

    @SuppressLint("SetTextI18n")
    private void testTimer() {
        // Trace from 5: onCreate shows 4, and the ticks at 1 s, 2 s and 3 s show 3, 2 and 1. The
        // tick at 4 s finds timerTick == 1, cancels the timer and shows X. Only then is dismiss
        // wired to the button.
        if (timerTick == 1) {
            if (adTimer != null) {
                adTimer.cancel();
                adTimer = null;
            }
            finishButton.setText("X");
            finishButton.setClickable(true);
            finishButton.setOnClickListener(view -> this.dismiss());
        } else {
            finishButton.setText("" + --timerTick);
            // The null check keeps later ticks from scheduling a second timer.
            if (adTimer == null) {
                adTimer = new Timer();
                adTimer.scheduleAtFixedRate(new adTimetTask(), 1000, 1000);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //blocked
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        Activity activity = null;
        // The dialog context may be a ContextThemeWrapper around the activity, so both the wrapped
        // and the direct case are unwrapped. If no activity is found, the dialog is shown
        // unconditionally.
        if (getContext() instanceof ContextThemeWrapper && ((ContextThemeWrapper) getContext()).getBaseContext() instanceof Activity) {
            activity = (Activity) ((ContextThemeWrapper) getContext()).getBaseContext();
        } else if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }

        if (activity == null || !activity.isFinishing()) {
            super.show();
        }
    }

    private class adTimetTask extends TimerTask {
        @Override
        public void run() {
            // The TimerTask runs on the timer's background thread, so the UI update is posted to
            // the main looper, where views may be touched.
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(MinedorAdView.this::testTimer);
        }
    }
}
