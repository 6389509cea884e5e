package com.minedor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer that slides up from the bottom over half of the screen.
 * Its first child is the handle (always seen, a tap on it opens or closes the drawer),
 * its second child is the content, half as high as the drawer itself.
 * Closed, only the handle shows at the bottom; the rest of the drawer lets touches through.
 */
public class HalfSlidingDrawer extends ViewGroup {

    private static final int ANIMATION_DURATION = 250;

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private View mHandle;
    private View mContent;
    private boolean mExpanded;
    private boolean mAnimating;
    private OnDrawerOpenListener mOnDrawerOpenListener;
    private OnDrawerCloseListener mOnDrawerCloseListener;

    public HalfSlidingDrawer(Context context) {
        super(context);
    }

    public HalfSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() < 2)
            throw new IllegalStateException("HalfSlidingDrawer needs two children: the handle and the content");
        mHandle = getChildAt(0);
        mContent = getChildAt(1);
        mContent.setClickable(true);
        mContent.setVisibility(View.GONE);
        mHandle.setOnClickListener(v -> {
            if (mExpanded)
                animateClose();
            else
                animateOpen();
        });
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        mOnDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        mOnDrawerCloseListener = listener;
    }

    public boolean isOpened() {
        return mExpanded;
    }

    /**
     * Opens the drawer at once.
     */
    public void open() {
        if (mExpanded)
            return;
        mContent.setVisibility(View.VISIBLE);
        mHandle.animate().cancel();
        mContent.animate().cancel();
        mAnimating = false;
        setOffset(0);
        opened();
    }

    /**
     * Slides the drawer open.
     */
    public void animateOpen() {
        if (mExpanded || mAnimating)
            return;
        mContent.setVisibility(View.VISIBLE);
        if (getHeight() == 0) {
            // not laid out yet: nothing to animate
            open();
            return;
        }
        mAnimating = true;
        setOffset(closedOffset());
        slideTo(0, () -> {
            mAnimating = false;
            opened();
        });
    }

    private void animateClose() {
        if (!mExpanded || mAnimating)
            return;
        mAnimating = true;
        slideTo(closedOffset(), () -> {
            mAnimating = false;
            mExpanded = false;
            mContent.setVisibility(View.GONE);
            setOffset(0);
            if (mOnDrawerCloseListener != null)
                mOnDrawerCloseListener.onDrawerClosed();
        });
    }

    private void opened() {
        mExpanded = true;
        requestLayout();
        if (mOnDrawerOpenListener != null)
            mOnDrawerOpenListener.onDrawerOpened();
    }

    private int closedOffset() {
        return getHeight() / 2;
    }

    private void setOffset(float offset) {
        mHandle.setTranslationY(offset);
        mContent.setTranslationY(offset);
    }

    private void slideTo(float offset, Runnable endAction) {
        mHandle.animate().translationY(offset).setDuration(ANIMATION_DURATION).start();
        mContent.animate().translationY(offset).setDuration(ANIMATION_DURATION).withEndAction(endAction).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(mHandle, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int handleWidth = mHandle.getMeasuredWidth();
        int handleHeight = mHandle.getMeasuredHeight();
        // the handle sits on top of the content when open, at the bottom when closed
        int handleTop = mExpanded || mAnimating ? height - height / 2 - handleHeight : height - handleHeight;
        int handleLeft = (width - handleWidth) / 2;
        if (mAnimating || mExpanded) {
            mContent.layout(0, height - height / 2, width, height);
        }
        mHandle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
    }
}
