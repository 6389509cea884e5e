/*
 * A full-screen dialog that cannot be cancelled and cannot be closed with the back key until a
 * short countdown ends. testTimer is called once from onCreate and then once per second from a
 * Timer whose thread posts to the main looper. Each call lowers the number on the button until it
 * reaches 1; then the button shows "X", the timer stops, and a tap dismisses the dialog.
 */
package com.minedor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.minedor.mobilesales.R;

import java.util.Timer;
import java.util.TimerTask;

public class MinedorAdView extends Dialog{

	private Button finishButton;
	/**
	 * Countdown start; it can be restored from the saved state bundle under "timerTick".
	 */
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
		
		finishButton = (Button) findViewById(R.id.finish_button);
		
		if(savedInstanceState != null)
			timerTick = savedInstanceState.getInt("timerTick", timerTick);
		
		testTimer();
	}
	
	/**
	 * Tracing from 5: onCreate shows "4", and the timer then shows "3", "2" and "1" one second
	 * apart. The next tick finds 1, so about four seconds after creation the button becomes the
	 * close control.
	 */
	private void testTimer(){
		if(timerTick == 1){
			if(adTimer != null){
				adTimer.cancel();
				adTimer = null;
			}
			finishButton.setText("X");
			finishButton.setClickable(true);
			finishButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}else {
			timerTick--;
			finishButton.setText(""+timerTick);
			if(adTimer == null){
				adTimer = new Timer();
				adTimer.scheduleAtFixedRate(new adTimetTask(), 1000, 1000);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed, so the countdown button is the only way out.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void show() {
		// The owning Activity is found either directly or through a ContextThemeWrapper's base
		// context. Showing is skipped when that Activity is finishing, so no window is attached to
		// an Activity that is going away.
		Activity cActivity = null;
		if(getContext() instanceof ContextThemeWrapper
				&& ((ContextThemeWrapper)getContext()).getBaseContext() instanceof Activity) {
			cActivity = (Activity) ((ContextThemeWrapper)getContext()).getBaseContext();
		}else if(getContext() instanceof Activity){
			cActivity = (Activity) getContext();
		}
			
		if(cActivity != null && cActivity.isFinishing())
			return;
		super.show();
	}
	
	private class adTimetTask extends TimerTask{
		@Override
		public void run() {
			// The Timer thread posts each tick to the main looper, because testTimer changes the
			// button.
			new Handler(getContext().getMainLooper())
			.post(new Runnable() {			
				@Override
				public void run() {
					testTimer();
				}
			});
		}
	};
}
