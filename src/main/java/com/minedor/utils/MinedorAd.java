/*
 * A horizontal strip with an icon on the left and a text label, filled with a random icon, a
 * random line from a raw text resource and a random dark background colour. The three picks are
 * independent. The strip picks a new combination whenever it becomes visible, when it is tapped,
 * and every 15 seconds while the refresh timer runs. The timer's background thread hands each
 * refresh to the main looper, because the views may only be changed there.
 */
package com.minedor.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MinedorAd extends LinearLayout {

	private final Context mContext;
	private final ImageView mImageView;
	private final TextView mTextName;
	/**
	 * Non-null only while automatic refresh is running; it doubles as the on/off flag for
	 * startRefreshTimer.
	 */
	private Timer mAdTimer;
	
	private ArrayList<Integer> iconArray = new ArrayList<Integer>();
	private ArrayList<String> wordsArray = new ArrayList<String>();
	private ArrayList<Integer> colorArray = new ArrayList<Integer>();

	public MinedorAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutparams);
		
		mImageView = new ImageView(context);
		// Overwrites the shared Global.context with this view's context.
		Global.context = context;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.setMargins(2, 2, 2, 2);
		
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ScaleType.CENTER_INSIDE);
		mImageView.setLayoutParams(params);
		mImageView.setPadding(2, 2, 2, 2);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mTextName = new TextView(context);
		mTextName.setLayoutParams(params2);
		mTextName.setGravity(Gravity.CENTER_VERTICAL);
		mTextName.setPadding(2, 0, 2, 0);
		
		this.addView(mImageView);
		this.addView(mTextName);
		
		fillAdArrays();
		
		this.setClickable(true);
		// A tap shows a new combination right away and also turns automatic refresh off.
		this.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				setRandomItem();
				stopRefreshTimer();
			}
		});
	}
	
	/**
	 * Each index is floor(random × size), which falls in 0..size-1. For example, with 7 icons and
	 * a random value of 0.99, 6.93 floors to index 6. wordsArray has as many entries as the raw
	 * file has lines.
	 */
	public void setRandomItem(){
		int temp;
		
		double arraySize = Math.random();
		arraySize *= iconArray.size();
		temp = (int) Math.floor(arraySize);
		
		double arraySize2 = Math.random();
		arraySize2 *= wordsArray.size();
		int temp2 = (int) Math.floor(arraySize2);
		
		double arraySize3 = Math.random();
		arraySize3 *= colorArray.size();
		int temp3 = (int) Math.floor(arraySize3);
		
		mTextName.setText(wordsArray.get(temp2));
		mTextName.setTextColor(Color.WHITE);
		mTextName.setShadowLayer(2, 0, 0, Color.BLACK);
		mImageView.setImageResource(iconArray.get(temp));
		this.setBackgroundColor(colorArray.get(temp3));
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == VISIBLE)
			setRandomItem();
	}
	
	/**
	 * This is a toggle, not only a start: calling it while the timer runs stops the timer. The
	 * first refresh fires immediately because of the zero delay.
	 */
	public void startRefreshTimer(){
		if(mAdTimer == null){
			mAdTimer = new Timer("Ad timer");
			mAdTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The Timer runs on its own thread, so setRandomItem is posted to the main
					// looper instead of touching the views directly.
					new Handler(mContext.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							setRandomItem();
						}
					});
				}
			}, 0, 15000);
		}else {
			stopRefreshTimer();
		}
	}
	public void stopRefreshTimer(){
		if(mAdTimer != null){
			mAdTimer.cancel();
			mAdTimer = null;
		}
	}
	/**
	 * Must run before the first setRandomItem, because that method indexes all three lists. If
	 * reading the word resource fails, the error is only logged and the words list may stay empty.
	 */
	private void fillAdArrays(){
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
		
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.words_ad);
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			
			while((line = buffReader.readLine()) != null)
				wordsArray.add(line);
			
			buffReader.close();
		} catch (Exception e) {
			Global.Log(e);
		}
	}
}
