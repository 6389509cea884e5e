/*
 * Draws a square launcher tile with a coloured gradient background, an icon chosen by the view id,
 * a caption, count badges and, while shaking, a delete circle, and reports presses, long presses
 * and deletions to a DraggingListener. The constructors size everything from the screen width
 * through fillDimension. onDraw then builds its Paint and gradients on first use and paints
 * according to state, which the click, long-click and setSelected paths switch between. Corner
 * radius, offset and caption text size are static, so every instance shares whatever value was
 * written last or measured first. In shake mode a private touch listener takes over touches,
 * hiding the tile when the delete circle is hit.
 */
package com.minedor.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.SimpleAnimationListener;

/**
 * onDraw allocates its Paint, rectangles and gradients on the first draw, and adjustTextSize
 * allocates a Paint on every badge draw.
 */
@SuppressLint("DrawAllocation")
public class DragView extends View {
	private final Context context;
	private final int shadowColor = Color.argb(100, 0, 0, 0);
	/**
	 * Requests full-size ARGB_8888 decoding; setBitmapOptions must run before setIcon(), which
	 * passes these options to most of its decodes.
	 */
	private BitmapFactory.Options options;
	private final Typeface textTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); 

	private RectF rect;
	private Rect rft;
	private Paint p;
	/**
	 * Draw mode read by onDraw: 0 is the resting tile, 1 the inset press flash, 2 the long-press
	 * flash, and 3 the outlined look set by setSelected(true).
	 */
	private int state = 0;
	private Bitmap icon;
	private RadialGradient radialGradient;
	private RadialGradient radialGradientPressed;

	private int page = 0;
	private int iconResourceId = 0;
	private String description;
	private int color1;

	private boolean shake;
	/**
	 * Read once at construction and used only to make the corners fully round; the gradient
	 * colours query Global.isFunnyDays() again on each rebuild.
	 */
	private boolean funnyDays = Global.isFunnyDays();

	/**
	 * Badge counts as text; null, set by setBalloon for a zero count, means that badge is not
	 * drawn.
	 */
	private String balloonText;
	private String balloonTextBlue;
	/**
	 * True only for the one-argument constructor; onDraw then paints nothing of its own.
	 */
	private boolean empty = false;


	/**
	 * These five per-instance sizes are filled by fillDimension from the screen-width bucket.
	 */
	private int strokeWidth;
	private int textOffset;
	private int iconScaleFactor;
	private int textScaleFactor;
	private int sideSize;
	/**
	 * Static, so the first caption measured fixes the caption size for every tile drawn
	 * afterwards, whatever their own description length.
	 */
	private static int staticTextSize = 0;
	/**
	 * Static corner radius and margin written by every fillDimension call, and ROUNDED also by
	 * onDraw, so the last writer sets them for all instances.
	 */
	private static int ROUNDED = 0;
	private static int OFFSET = 10;

	/**
	 * Callbacks for the long-press drag start, a normal click, any touch or click while shaking or
	 * hidden, and the end of the delete animation.
	 */
	interface DraggingListener {
		public void onStartDrag(DragView obj);
		public void onPress(DragView obj);
		public void onPressOnShake(DragView obj);
		public void onSetHidden(DragView obj);
	}
	private DraggingListener listener;
	private boolean hidden;

	/**
	 * Builds a tile with no colour, icon or listeners that only reserves its margin space in a
	 * LinearLayout.
	 */
	public DragView(Context context) {
		super(context);
		fillDimension();
		this.context = context;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(mDip, mDip, mDip, mDip);
		this.setLayoutParams(lp);
		empty = true;
		setBitmapOptions();
	}

	@SuppressLint("NewApi")
	public DragView(final Context context, int color1, int color2, String description, int buttonId) {
		super(context);
		fillDimension();
		// Software rendering keeps the Paint shadow layers drawn under the rounded rectangles
		// visible.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.context = context;
		this.color1 = color1;
		this.description = description;
		this.setId(buttonId);
		setBitmapOptions();
		setIcon();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(mDip, mDip, mDip, mDip);
		this.setLayoutParams(lp);

		setClickable(true);
		setDrawingCacheEnabled(true);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While shaking or hidden a tap is forwarded as onPressOnShake instead of a press,
				// and no flash is shown.
				if( shake || hidden){
					if( listener != null ) listener.onPressOnShake( DragView.this );
					return;
				}
				// Shows the pressed look for 200 ms and then restores the resting state through a
				// posted runnable.
				state = 1;
				invalidate();

				postDelayed(new Runnable() {
					public void run() {
						state = 0;
						invalidate();
					}
				}, 200);

				if( listener != null ){
					listener.onPress(DragView.this);
				}
			}
		});

		this.setOnLongClickListener(new View.OnLongClickListener()	{
			@Override
			public boolean onLongClick(View v)	{
				// With an ad blocker detected the long press only shows a toast and returns true,
				// so no drag starts.
				if (AdUtils.isAdBlockerEnable()) {
					Global.showToast(R.string.disable_adblocker);
					return true;
				}
				// The long-press look lasts only 30 ms before returning to state 0.
				state = 2;
				invalidate();

				postDelayed(new Runnable() {
					public void run() {
						state = 0;
						invalidate();
					}
				}, 30);

				if( listener != null )
					listener.onStartDrag(DragView.this);
				// Returning false leaves the long click unconsumed as far as the framework is
				// concerned.
				return false;
			};
		});

		// This is the inner OnTouchListener class below, not View.OnTouchListener directly.
		this.setOnTouchListener(new OnTouchListener());
	}

	/**
	 * Builds a tile from a stored row: colour, description and button id, then the hidden flag.
	 */
	public DragView(Context context, Tables.T_DRAG_VIEWS drag_view){
		this(context, drag_view.N_COLOR1, drag_view.N_COLOR2, drag_view.N_DESCRIPTION, drag_view.N_BUTTON_ID);
		// Sets the field directly, so unlike setHidden it leaves visibility unchanged; onDraw
		// still skips painting while it is true.
		this.hidden = drag_view.N_HIDDEN;
	}
	
	private void setBitmapOptions(){
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;
		options.inSampleSize = 1;
	}

	@Override
	public boolean performClick() {
		if(hidden || shake ){
			if( shake && listener != null )
				listener.onPressOnShake( DragView.this );
			return false;
		}
		return super.performClick();
	}

	public void setHidden(boolean isHidden) {
		// Ignores repeated values, so visibility changes and redraws happen only on a real
		// transition.
		if( hidden == isHidden )
			return;
		
		if(isHidden)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);

		hidden = isHidden;
		invalidate();
	}
	
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Decodes without the shared options and skips decoding when the id equals the last one passed
	 * here; setIcon() and recycle do not update iconResourceId.
	 */
	public void setIcon(int iconResourceId) {
		if (this.iconResourceId != iconResourceId) {
			icon = BitmapFactory.decodeResource(this.context.getResources(), iconResourceId);
			invalidate();
			this.iconResourceId = iconResourceId;
		}
	}

	/**
	 * Plays the shake animation at 50 ms per cycle, repeated count extra times.
	 */
	public void angry(int count){
		Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.shake);
		animation.setDuration(50);
		animation.setRepeatCount(count);
		this.startAnimation(animation);
	}

	/**
	 * Repeats forever until stopShake; the shake flag switches onDraw to the delete circle and
	 * routes touches to the inner listener.
	 */
	public void shake(){
		final Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.shake_view);
		animation.setDuration(100);
		animation.setRepeatCount(Animation.INFINITE);		
		this.startAnimation(animation);
		shake = true;
	}
	/**
	 * The redraw removes the delete circle and brings back any badges.
	 */
	public void stopShake(){
		shake = false;
		clearAnimation();
		invalidate();
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (hidden) {
			super.onDraw(canvas);
			return;
		}

		// Example for a 300 by 260 view on a 600 px screen (OFFSET 35, iconScaleFactor 4,
		// textScaleFactor 8): side 260, shadowOffset 65, textSize 32, inset 20, left 55, top 17,
		// right 245, bottom 208.
		sideSize = Math.min(getWidth(), getHeight());

		final int shadowOffset = sideSize / iconScaleFactor;
		final int textSize = sideSize / textScaleFactor;
		final int inset = (getWidth() - sideSize) / 2;
		final int left = OFFSET + inset;
		final int top = OFFSET / 2;
		final int right = sideSize - OFFSET + inset;
		final int bottom = sideSize - OFFSET - top;
		if ( !empty ) {
			// Paint and gradients are built once from the size at the first draw; setColor clears
			// p to force a rebuild.
			if (p == null) {
				p = new Paint();
				rect = new RectF();

				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				p.setDither(true);
				rft = new Rect();
				// A radius of half the width makes the square background a circle, and because
				// ROUNDED is static this also rounds other tiles.
				if(funnyDays)
					ROUNDED = getWidth() / 2;
				// Gradient centre sits above the view's middle by one and a half OFFSETs, with
				// radius half the side.
				final int y = (getHeight() / 2) - (OFFSET + OFFSET / 2);
				if( Global.isFunnyDays() ){
					radialGradient = new RadialGradient(getWidth() / 2, y, sideSize / 2, Color.YELLOW, 0xff010d49, Shader.TileMode.MIRROR);
					radialGradientPressed = new RadialGradient(getWidth() / 2, y, sideSize / 2, Color.DKGRAY, 0xff010d49, Shader.TileMode.MIRROR);
				}else{
					radialGradient = new RadialGradient(getWidth() / 2, y, sideSize / 2, color1, color1, Shader.TileMode.MIRROR);
					radialGradientPressed = new RadialGradient(getWidth() / 2, y, sideSize / 2, Color.DKGRAY, color1, Shader.TileMode.MIRROR);
				}
			}
			canvas.drawColor(Color.TRANSPARENT);
			p.setShader(null);
			p.clearShadowLayer();
			p.setAlpha(255);
			p.setStyle(Paint.Style.FILL);
			// Each branch resets the shader and style it needs, since the single Paint carries
			// settings over from the previous branch and draw.
			switch (state) {
			// Same as state 0 apart from the caption, which is drawn without a text shadow offset.
			case 2:
			{
				p.setShadowLayer(strokeWidth * 2, 0.0f, 0.0f, shadowColor);
				rect.set(left, top, right, bottom);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.clearShadowLayer();
				rect.set(left, top, right, bottom);
				p.setShader(radialGradient);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.setShader(null);
				p.setStyle(Paint.Style.FILL);
				if (icon != null) {
					rft.set(shadowOffset + inset, shadowOffset - top, sideSize - shadowOffset + inset, sideSize - shadowOffset - top);
					canvas.drawBitmap(icon, null, rft, p);
				}
				if (!Global.isEmpty(description)) {
					p.setColor(Color.WHITE);
					p.setShadowLayer(0, 0, 0, shadowColor);
					p.setShader(null);
					p.setTextAlign(Paint.Align.CENTER);
					// Measured only when the static size is still zero, from this tile's
					// description at the textSize computed above.
					if(staticTextSize == 0){
						staticTextSize = (int) adjustTextSize(description, textSize);
					}
					p.setTextSize(staticTextSize);
					p.setTypeface(textTypeface);
					// ascent is negative, so this half-sum lifts the baseline to centre the text;
					// e.g. ascent -30 and descent 8 give -11, and yPos = 260 + 11 - 20 - 17 = 234
					// with textOffset -20.
					int yPos = (int) ((p.descent() + p.ascent()) / 2);
					yPos = sideSize - yPos + textOffset - top;
					canvas.drawText(description, sideSize / 2 + inset, yPos, p);
				}
			}
			break;
			// Selected look: a dark grey outline drawn one stroke width outside the tile, then the
			// shadowed fill, gradient, icon and a plain-typeface caption.
			case 3:
			{
				p.clearShadowLayer();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(strokeWidth);
				p.setShader(null);
				p.setColor(Color.DKGRAY);

				rect.set(left - strokeWidth, top - strokeWidth, right + strokeWidth, bottom + strokeWidth);

				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.setStyle(Paint.Style.FILL);
				p.setShadowLayer(strokeWidth, 0.0f, 0.0f, shadowColor);
				rect.set(left, top, right, bottom);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.clearShadowLayer();
				p.setShader(radialGradient);
				rect.set(left, top, right, bottom);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.setShader(null);
				p.setStyle(Paint.Style.FILL);

				if (icon != null) {
					rft.set(shadowOffset + inset, shadowOffset - top, sideSize - shadowOffset + inset, sideSize - shadowOffset - top);
					canvas.drawBitmap(icon, null, rft, p);
				}

				if (!Global.isEmpty(description)) {
					p.setColor(Color.WHITE);
					p.setShadowLayer(0, 0, 0, Color.BLACK);
					p.setShader(null);
					p.setTextAlign(Paint.Align.CENTER);

					if(staticTextSize == 0){
						staticTextSize = (int) adjustTextSize(description, textSize);
					}
					p.setTextSize(staticTextSize);
					p.setTypeface(Typeface.SANS_SERIF);
					int yPos = (int) ((p.descent() + p.ascent()) / 2);
					yPos = sideSize - yPos + textOffset - top;
					canvas.drawText(description, sideSize / 2 + inset, yPos, p);
				}
			}
			break;
			// Press look: no shadow; the gradient rectangle and the icon both shrink by twice the
			// stroke width on each side, so the tile appears pushed in.
			case 1:
			{
				rect.set(left + strokeWidth * 2, top + strokeWidth * 2, right - strokeWidth * 2, bottom - strokeWidth * 2);
				p.setShader(radialGradientPressed);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.setStyle(Paint.Style.FILL);

				if (icon != null) {
					rft.set(shadowOffset + strokeWidth * 2 + inset, strokeWidth * 2 + shadowOffset - top, sideSize - shadowOffset - strokeWidth * 2 + inset, sideSize - shadowOffset - strokeWidth * 2 - top);
					canvas.drawBitmap(icon, null, rft, p);
				}
				if (!Global.isEmpty(description)) {
					p.setColor(Color.WHITE);
					p.setShadowLayer(0, 0, 0, shadowColor);
					p.setShader(null);
					p.setTextAlign(Paint.Align.CENTER);
					if(staticTextSize == 0){
						staticTextSize = (int) adjustTextSize(description, textSize);
					}
					p.setTextSize(staticTextSize);
					p.setTypeface(textTypeface);
					int yPos = (int) ((p.descent() + p.ascent()) / 2);
					yPos = sideSize - yPos + textOffset - top;
					canvas.drawText(description, sideSize / 2 + inset + 0, yPos + 0, p);
				}
			}
			break;
			// Resting look: a shadowed fill, the gradient over it, the icon inset by shadowOffset,
			// and a caption with a 1 px offset shadow.
			case 0:
			{
				p.setShadowLayer(strokeWidth * 2, 0.0f, 0.0f, shadowColor);
				rect.set(left, top, right, bottom);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.clearShadowLayer();
				p.setShader(radialGradient);
				rect.set(left, top, right, bottom);
				canvas.drawRoundRect(rect, ROUNDED, ROUNDED, p);

				p.setShader(null);
				p.setStyle(Paint.Style.FILL);
				if (icon != null) {
					rft.set(shadowOffset + inset, shadowOffset - top, sideSize - shadowOffset + inset, sideSize - shadowOffset - top);
					canvas.drawBitmap(icon, null, rft, p);
				}
				if (!Global.isEmpty(description)) {
					p.setColor(Color.WHITE);
					p.setShadowLayer(strokeWidth, 1.0f, 1.0f, shadowColor);
					p.setShader(null);
					p.setTextAlign(Paint.Align.CENTER);
					if(staticTextSize == 0){
						staticTextSize = (int) adjustTextSize(description, textSize);
					}
					p.setTextSize(staticTextSize);
					p.setTypeface(textTypeface);
					int yPos = (int) ((p.descent() + p.ascent()) / 2);
					yPos = sideSize - yPos + textOffset - top;
					canvas.drawText(description, sideSize / 2 + inset, yPos, p);
				}
			}
			break;	
			}

			// While shaking, the delete circle replaces both badges; with side 260, OFFSET 35 and
			// inset 20 it has radius 32 and centre (69, 34).
			if(shake){
				// the settings button (id 275) cannot be deleted
				if(this.getId() != 275){
					p.setShader(null);
					p.setShadowLayer(1.5f, 2.0f, 2.0f, Color.argb(170, 60, 60, 60));		
					int size = this.sideSize / 8;
					int x = OFFSET/2 +size+inset;
					int y = size+2;
					p.setColor( Color.LTGRAY );
					canvas.drawCircle(x, y, size,p);
					p.setColor( Color.WHITE );
					p.clearShadowLayer();
					p.setColor(Color.BLACK);
					p.setTextAlign(Paint.Align.CENTER);
					p.setStyle(Paint.Style.FILL);
					p.setTextSize( adjustTextSize("x", size) );
					canvas.drawText("x", x, y - (int) ((p.descent() + p.ascent()) / 2), p );
				}
			}else {
				// Red count badge in the top-right corner; with side 260 its centre is at x = 260
				// - 32 - 17 + 20 = 231.
				if(!Global.isEmpty(balloonText)){
					p.setShader(null);
					p.setShadowLayer(1.5f, 2.0f, 2.0f, Color.argb(170, 60, 60, 60));
					int size = this.sideSize / 8;
					int x = this.sideSize -size - OFFSET/2 +inset;
					int y = size+2;
					p.setColor( 0xffd32f2f );
					canvas.drawCircle(x, y, size,p);
					p.setColor( Color.WHITE );
					p.clearShadowLayer();
					p.setTextAlign(Paint.Align.CENTER);
					p.setStyle(Paint.Style.FILL);
					p.setTextSize( adjustTextSize(balloonText, size) );
					int yP = (int) ((p.descent() + p.ascent()) / 2);
					
					canvas.drawText(balloonText, x, y - yP, p);
				}
				
				// Blue count badge in the top-left corner, at the same place the delete circle
				// uses while shaking.
				if(!Global.isEmpty(balloonTextBlue)){
					p.setShader(null);
					p.setShadowLayer(1.5f, 2.0f, 2.0f, Color.argb(170, 60, 60, 60));		
					
					int size = this.sideSize / 8;
					int x = OFFSET/2 +size+inset;
					int y = size+2;
					p.setColor( 0xff448aff );
					canvas.drawCircle(x, y, size,p);
					p.setColor( Color.WHITE );
					p.setTextAlign(Paint.Align.CENTER);
					p.setStyle(Paint.Style.FILL);
					p.setTextSize( adjustTextSize(balloonTextBlue, size) );
					
					int yP = (int) ((p.descent() + p.ascent()) / 2);		
					canvas.drawText(balloonTextBlue, x, y - yP, p);
				}
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Picks one bucket by screen width; e.g. 600 px falls in the under-720 bucket, giving radius
	 * 15, margin 10, OFFSET 35 and stroke 2.
	 */
	private void fillDimension() {
		int screenWidth = Global.getScreenWidth();

		if( screenWidth < 320 ){			
			ROUNDED = 3;
			mDip = 1;
			OFFSET = 10;
			strokeWidth = 1;
			textOffset = -4;
			iconScaleFactor = 4;
			textScaleFactor = 6;
		}else if( screenWidth < 480){
			ROUNDED = 7;
			mDip = 3;
			OFFSET = 19;
			strokeWidth = 1;
			textOffset = -9;
			iconScaleFactor = 4;
			textScaleFactor = 6;
		}else if( screenWidth < 552 ){
			ROUNDED = 12;
			mDip = 5;
			OFFSET = 25;
			strokeWidth = 2;
			textOffset = -12;
			iconScaleFactor = 5;
			textScaleFactor = 6;
		}else if( screenWidth < 720 ){
			ROUNDED = 15;
			mDip = 10;
			OFFSET = 35;
			strokeWidth = 2;
			textOffset = -20;
			iconScaleFactor = 4;
			textScaleFactor = 8;
		}else if(screenWidth < 1080){
			ROUNDED = 20;
			mDip = 15;
			OFFSET = 30;
			strokeWidth = 3;
			textOffset = -6;
			iconScaleFactor = 5;
			textScaleFactor = 6;	
		}else if(screenWidth < 1500){
			ROUNDED = 25;
			mDip = 20;
			OFFSET = 45;
			strokeWidth = 5;
			textOffset = -12;
			iconScaleFactor = 5;
			textScaleFactor = 6;			
		}else{
			ROUNDED = 30;
			mDip = 40;
			OFFSET = 65;
			strokeWidth = 5;
			textOffset = -18;
			iconScaleFactor = 4;
			textScaleFactor = 7;
		}
	}

	/**
	 * Screen-coordinate difference; a destination at x 40 and this tile at x 160 give 120.
	 */
	private int getRelativeLeft(View destView) {
		int location[] = { 0, 0 };
		int location2[] = new int[2];
		destView.getLocationOnScreen(location);
		getLocationOnScreen(location2);
		return location2[0] - location[0];
	}

	private int getRelativeTop(View destView) {
		int location[] = { 0, 0 };
		int location2[] = new int[2];
		destView.getLocationOnScreen(location);
		getLocationOnScreen(location2);
		return location2[1] - location[1];
	}

	/**
	 * Takes a copy of the view's drawing cache over a transparent background, then restores the
	 * cache flags and background colour; returns null if no cache could be built.
	 */
	private Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);
		v.setDrawingCacheEnabled(true);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A cache built with an opaque background colour is discarded so it is rebuilt
		// transparent.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			Log.e("getBitmap", "failed getViewBitmap(" + v + ")", new RuntimeException());
			return null;
		}

		// Copied so the result outlives destroyDrawingCache below.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	private Bitmap getViewBitmap() {
		return getViewBitmap( this );
	}

	/**
	 * Measures text at 100 px and scales so its bounds height becomes 70% of side; e.g. side 32
	 * with a measured height of 70 gives 100 * 22.4 / 70 = 32. Callers pass only non-empty text.
	 */
	private float adjustTextSize(String text, int side) {
		Paint p = new Paint();
		float scale = 0f;
		p.setTextSize(100);
		p.setTextScaleX(1.0f);
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		scale = 100 * ((side * 0.7f) / (bounds.bottom - bounds.top));

		return scale;
	}

	/**
	 * Clearing p makes the next onDraw rebuild both gradients with the new colour.
	 */
	public void setColor(int colorOne) {
		this.color1 = colorOne;
		p = null;
		invalidate();
	}
	/**
	 * Maps the view id to an icon drawable, choosing the variant returned by Global.isFunnyDays()
	 * where one exists; unknown ids leave icon null, so onDraw draws no bitmap.
	 */
	private void setIcon(){
		icon = null;
		Resources resources = context.getResources();

		switch (this.getId()) {
		case 257:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_route_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_route, options);
		}break;
		case 258:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_order, options);
		}break;
		case 259:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_price_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_price, options);
		}break;
		case 260:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_debts_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_debts, options);
		}break;
		case 261:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_cash_order, options);
		}break;
		case 262:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_balance_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_balance, options);
		}break;
		case 263:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_storecheck_funny);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_storecheck, options);	
		}break;
		case 264:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_return_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_return, options);
		}break;
		case 265:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_sales, options);
		}break;
		case 272:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_calc, options);
		}break;
		case 273:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_map, options);
		}break;
		case 274:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_exchange_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_exchange, options);
		}break;
		case 275:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_settings, options);
		}break;
		case 276:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_journal_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_journal, options);
		}break;
		case 277:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_messages, options);
		}break;
		case 278:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_dynamic_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_dynamic, options);

		}break;
		case 279:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_search, options);

		}break;
		case 280:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_photos_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_photos, options);
		}break;
		case 281:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_archive, options);
		}break;
		case 288:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_external_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_external, options);
		}break;
		case 289:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_smile_0, options);
		}break;
		case 290:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_question_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_question, options);

		}break;
		case 291:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_task, options);
		}break;
		case 292:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_support, options);
		}break;
		case 293:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_inventory, options);
		}break;
		case 294:
		{
			if( Global.isFunnyDays() )
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_nomenclature_funny, options);
			else
				icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_nomenclature, options);
		}break;
		case 295:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_purshase, options);
		}break;
		case 296:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_cash_order, options);
		}break;
		case 297:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_phone_call, options);
		}break;
		case 298:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_upload, options);

		}break;
		case 299:
		{
			icon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_returnable, options);
		}break;
		default:
		{
			icon = null;
		}break;
		}

	}

	/**
	 * Frees the icon bitmap; onDraw skips a null icon, and setIcon(int) with the same id will not
	 * reload it.
	 */
	public void recycle() {
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
	}

	
	/**
	 * A zero count hides its badge; any other count, e.g. 3, is drawn as the text "3".
	 */
	public void setBalloon(int count, int countBlue){
		balloonText = count == 0 ? null : ""+count;
		balloonTextBlue = countBlue == 0 ? null : ""+countBlue;
		this.invalidate();
	}
	public void setDraggingListener(DraggingListener listener){
		this.listener = listener;
	}
	public DraggingListener getDraggingListenet(){
		return  this.listener;
	}

	/**
	 * Outer margin in pixels set by fillDimension and applied on all four sides by both layout
	 * constructors.
	 */
	private int mDip;

	/**
	 * Active only in shake mode, where it consumes every touch so the click and long-click
	 * listeners never fire.
	 */
	private class OnTouchListener implements View.OnTouchListener {
		/**
		 * Set once the delete animation starts, so later touches fall through to normal handling.
		 */
		public boolean pressDelete;
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if( shake && !hidden && !pressDelete && DragView.this.getId() != 275){
				final int x = (int) e.getX();
				final int y = (int) e.getY();
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
				{
					// Hit square around the delete circle, derived exactly as in onDraw; with the
					// example numbers it spans (37, 2) to (101, 66).
					final int side = Math.min(getWidth(), getHeight());
					final int inset = (getWidth() - side) / 2;
					final int size = side / 8;
					final int cx = OFFSET/2 +size+inset;
					final int cy = size+2;
					final Rect rect = new Rect(cx - size, cy - size, cx  + size, cy + size);
					if( rect.contains(x, y)){
						// Shrinks the tile to 10% about its centre over 300 ms; only when it ends
						// is the tile hidden and onSetHidden sent.
						Animation animation = new ScaleAnimation(1, 0.1f, 1, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(300); 
						animation.setRepeatCount(0);
						animation.setFillEnabled(true);
						animation.setAnimationListener( new SimpleAnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation) {
								DragView.this.setHidden(true);
								if( listener != null )
									listener.onSetHidden(DragView.this);
							}
						});
						DragView.this.startAnimation( animation );
						pressDelete = true;
					}else{
						// Any touch outside the delete circle is reported as onPressOnShake, and
						// this call assumes a listener has been set.
						DragView.this.listener.onPressOnShake(DragView.this);
					}
				}break;
				}
				return true;
			}	

			return false;
		}
		
	}

	public int getRelativeX( View view ){
		return getRelativeLeft(view);
	}
	public int getRelativeY( View view ){
		return getRelativeTop(view);
	}

	/**
	 * Wraps a snapshot of this tile in an ImageView sized to the bitmap and placed at this tile's
	 * offset from dest, for use in an AbsoluteLayout.
	 */
	public ImageView getImageView( View dest ){
		ImageView imageView = new ImageView( context );
		Bitmap bitmap = getViewBitmap();
		int x = getRelativeX( dest );
		int y = getRelativeY( dest );
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams( width, height, x, y );
		imageView.setLayoutParams( layoutParams );
		imageView.setImageBitmap( bitmap );
		return imageView;
	}

	@Override
	public void setSelected(boolean selected) {
		// Selection only changes the draw state: true gives the outlined state 3, false returns to
		// the resting state 0.
		this.state = selected ? 3 : 0;
		invalidate();
	}
	
	public Bitmap getIcon() {
		return icon;
	}
	public String getDescription() {
		return description;
	}
	public int getColor1() {
		return color1;
	}
}
