/*
 * Builds a checkable row with a text label on the left and an image pinned to the right, both
 * vertically centered, that flips its checked state when a touch is released. The outer layout and
 * the nested image view each keep their own checked flag. Setting the outer flag pushes the new
 * value down to the image, and both views add the platform checked state so state-list drawables
 * can change. A stored click listener runs after the toggle, so it sees the new state.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MinedorCheckBox extends RelativeLayout implements Checkable  {

    protected TextView mText;
    protected CheckableImageView mImage;
    protected OnClickListener mOnClickListener;

    protected boolean mChecked;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @SuppressLint("AppCompatCustomView")
    public static class CheckableImageView extends ImageView implements Checkable {

        public CheckableImageView(Context context) {
            super(context);
        }

        public CheckableImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved so mergeDrawableStates has room to append the checked
            // state at the end of the array.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (isChecked()) {
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            }
            return drawableState;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        private boolean mChecked;
        @Override
        public void setChecked(boolean checked) {
            // An unchanged value returns early, so no redundant drawable refresh happens.
            if(mChecked == checked) return;
            mChecked = checked;
            refreshDrawableState();
        }
    }
    public MinedorCheckBox(Context context) {
        this(context, null);

    }

    public MinedorCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The checkedButton attribute is read as the image resource id, and its default of 0 means
        // no image is set.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.checkedButton, android.R.attr.text});
        TypedArray b = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.textSize, android.R.attr.textColor});

        int image = a.getResourceId(0, 0);
        String text = a.getString(1);
        // The -1 default means the text size is applied only when the attribute gives a positive
        // pixel size.
        int textSize = b.getDimensionPixelSize(0, -1);
        // A color of -1 is treated as absent, so the TextView keeps its default color.
        int textColor = b.getInt(1, -1);

        a.recycle();
        b.recycle();


        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mText = new TextView(context);
        mImage = new CheckableImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImage.setAdjustViewBounds(true);

        if(text!=null)
            setText(text);

        if(textSize > 0)
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        if(textColor != -1)
            mText.setTextColor(textColor);

        if(image!=0)
            setImageResource(image);


        // Only vertical centering is added, so the label stays on the left edge.
        params.addRule(CENTER_VERTICAL);
        mText.setLayoutParams(params);

        // The image needs its own params so that right alignment does not also move the label.
        LayoutParams paramss = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramss.addRule(CENTER_VERTICAL);
        paramss.addRule(ALIGN_PARENT_RIGHT);

        mImage.setLayoutParams(paramss);

        addView(mText);
        addView(mImage);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state is toggled before the listener runs, so isChecked already returns the new
        // value inside onClick.
        if(MotionEvent.ACTION_UP == event.getAction()) {
            this.toggle();
            if(mOnClickListener != null)
                mOnClickListener.onClick(this);
        }
        // The event still reaches the superclass, so pressed-state handling keeps working.
        return super.onTouchEvent(event);
    }
    public void setText(String text ) {
        mText.setText(text);
    }

    public void setImageResource(int image) {
        mImage.setImageResource(image);
    }

    @Override
    public void setChecked(boolean checked) {
        if(mChecked != checked) {
            mChecked = checked;
            mImage.setChecked(checked);
            // The image refreshes itself inside its own setChecked, and this call refreshes the
            // outer layout.
            refreshDrawableState();
        }

    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept here rather than handed to the superclass, because onTouchEvent
        // calls it itself. Making the view clickable lets the superclass accept ACTION_DOWN, so
        // the rest of the gesture, including ACTION_UP, is delivered here.
        mOnClickListener = l;
        setClickable(true);
    }
}
