/*
 * Stand-in for DragSortController of the drag-sort-listview library (com.mobeta.android.dslv), which is not served
 * anywhere. Reads the touches on a DragSortListView: a row taken by its drag handle (on touch, on moving or on
 * a long press, see setDragInitMode) follows the finger and is dropped where the finger is lifted; with
 * FLING_REMOVE a row swept sideways over half the list's width is removed. Only what the app uses is here.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    /** The only remove gesture here; any other remove mode removes nothing. */
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mListView;
    private final int mTouchSlop;
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DOWN;
    private int mRemoveMode = FLING_REMOVE;
    private int mFloatBgColor = 0xFF000000;

    private int mHitPos = AdapterView.INVALID_POSITION;
    private int mDownX;
    private int mDownY;
    private boolean mDragging;
    private Drawable mSavedBackground;
    private final Runnable mLongPress = this::startDrag;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
        mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public void setBackgroundColor(int color) {
        mFloatBgColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!mListView.isDragEnabled())
            return false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHitPos = handlePosition(x, y);
                if (mHitPos == AdapterView.INVALID_POSITION)
                    return false;
                mDownX = x;
                mDownY = y;
                mDragging = false;
                if (mSortEnabled && mDragInitMode == ON_DOWN)
                    startDrag();
                else if (mSortEnabled && mDragInitMode == ON_LONG_PRESS)
                    mListView.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mHitPos == AdapterView.INVALID_POSITION)
                    return false;
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    if (mSortEnabled && mDragInitMode == ON_DRAG)
                        startDrag();
                    else
                        mListView.removeCallbacks(mLongPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mHitPos == AdapterView.INVALID_POSITION)
                    return false;
                mListView.removeCallbacks(mLongPress);
                if (mDragging)
                    mListView.stopDrag(y);
                else if (mRemoveEnabled && mRemoveMode == FLING_REMOVE && Math.abs(x - mDownX) > mListView.getWidth() / 2)
                    mListView.removeItem(mHitPos);
                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mListView.removeCallbacks(mLongPress);
                if (mDragging)
                    mListView.cancelDrag();
                reset();
                return false;
        }
        return mHitPos != AdapterView.INVALID_POSITION;
    }

    private void startDrag() {
        if (mHitPos != AdapterView.INVALID_POSITION)
            mDragging = mListView.startDrag(mHitPos);
    }

    private void reset() {
        mHitPos = AdapterView.INVALID_POSITION;
        mDragging = false;
    }

    /** The row whose drag handle (or, with no handle id, the row itself) lies under x, y. */
    private int handlePosition(int x, int y) {
        int position = mListView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION)
            return position;
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null)
            return AdapterView.INVALID_POSITION;
        if (mDragHandleId == 0)
            return position;
        View handle = row.findViewById(mDragHandleId);
        if (handle == null)
            return AdapterView.INVALID_POSITION;
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        if (handle != row)
            ((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(handle, rect);
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row != null) {
            mSavedBackground = row.getBackground();
            row.setBackgroundColor(mFloatBgColor);
        }
        return row;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView != null)
            floatView.setBackground(mSavedBackground);
        mSavedBackground = null;
    }
}
