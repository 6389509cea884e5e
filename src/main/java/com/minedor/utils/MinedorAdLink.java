/*
 * A tappable strip showing the icon and title of one entry from a list of store listings, picked
 * at random, on a random dark background. The picked index is kept in mIndex so that a tap opens
 * the same entry that is on screen. The tap first tries a market: link and falls back to the web
 * store page when no app handles that scheme.
 */
package com.minedor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.util.ArrayList;

public class MinedorAdLink extends LinearLayout {

	private final Context mContext;
	private final ImageView mImageView;
	private final TextView mTextName;
	
	/**
	 * Index into itemArray of the entry currently displayed; written only by setRandomItem and
	 * read by the click handler.
	 */
	private int mIndex;
	private ArrayList<Integer> colorArray = new ArrayList<Integer>();
	
	private ArrayList<LinkAdItem> itemArray;
	
	/**
	 * One advertised entry: an icon drawable, a title and a package name that is appended to the
	 * store URLs.
	 */
	private class LinkAdItem{
		public int imageId;
		public String link, title;
		
		public LinkAdItem(int imageId, String title, String link){
			this.imageId = imageId;
			this.link = link;
			this.title = title;
		}
		
		/**
		 * Resolves the title through the outer view's mContext, so items can only be built after
		 * the constructor has assigned mContext.
		 */
		public LinkAdItem(int imageId, int title, String link){
			this(imageId, mContext.getResources().getString(title), link);
		}
	}

	public MinedorAdLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		itemArray = new ArrayList<MinedorAdLink.LinkAdItem>();
		// The list holds a single entry, so the random pick below always selects index 0.
		itemArray.add(new LinkAdItem(R.drawable.ic_reminders, R.string.ad_reminders, "com.example.reminders"));

		setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutparams);
		
		mImageView = new ImageView(context);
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
		
		this.setClickable(true);
		this.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				LinkAdItem item = itemArray.get(mIndex);
				try {
					// The market: scheme needs an app that handles it; when none is installed,
					// ActivityNotFoundException leads to the https store link with the same id.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=" + item.link)));
				} catch (ActivityNotFoundException anfe) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=" + item.link)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		colorArray.add(0xFF022301);
		colorArray.add(0xFF220D00);
		colorArray.add(0xFF000633);
		colorArray.add(0xFF330007);
		colorArray.add(0xFF33002C);
		colorArray.add(0xFF232300);
		colorArray.add(0xFF00230F);
		
		// Called last, because it indexes both itemArray and colorArray, which must already be
		// filled.
		setRandomItem();
	}
	
	/**
	 * The index is floor(random × size). With one item, any random value in [0, 1) gives 0. The
	 * colour is drawn separately from the 7 entries of colorArray.
	 */
	public void setRandomItem(){
		int temp;
		
		double arraySize = Math.random();
		arraySize *= itemArray.size();
		temp = (int) Math.floor(arraySize);
		mIndex = temp;
		
		mTextName.setText(itemArray.get(temp).title);
		mTextName.setTextColor(Color.WHITE);
		mTextName.setShadowLayer(2, 0, 0, Color.BLACK);
		mImageView.setImageResource(itemArray.get(mIndex).imageId);
		
		arraySize = Math.random();
		arraySize *= colorArray.size();
		temp = (int) Math.floor(arraySize);
		
		this.setBackgroundColor(colorArray.get(temp));
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Becoming visible picks a new entry, so the link target can change each time the strip is
		// shown.
		if(visibility == VISIBLE)
			setRandomItem();
	}
	
}
