/*
 * Stand-in for DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv), which is not served
 * anywhere. A plain ListView whose rows can be dragged to a new place (or flung away) with the finger; the
 * gestures are read by a DragSortController set as its touch listener. Only what the app uses is here.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Marks the row being dragged (the library draws a floating copy of it) and clears the mark afterwards. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private FloatViewManager mFloatViewManager;
    private boolean mDragEnabled = true;
    private int mDragPos = INVALID_POSITION;
    private View mFloatView;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        if (!enabled)
            cancelDrag();
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    boolean startDrag(int position) {
        if (!mDragEnabled || position < 0 || position >= getCount())
            return false;
        mDragPos = position;
        mFloatView = mFloatViewManager != null ? mFloatViewManager.onCreateFloatView(position) : null;
        return true;
    }

    /** Ends a drag with the finger at y: the row moves to the place under the finger. */
    void stopDrag(int y) {
        if (mDragPos == INVALID_POSITION)
            return;
        int from = mDragPos;
        int to = positionForY(y);
        cancelDrag();
        if (to != from && mDropListener != null)
            mDropListener.drop(from, to);
    }

    void cancelDrag() {
        if (mDragPos != INVALID_POSITION && mFloatViewManager != null)
            mFloatViewManager.onDestroyFloatView(mFloatView);
        mDragPos = INVALID_POSITION;
        mFloatView = null;
    }

    void removeItem(int which) {
        cancelDrag();
        if (mRemoveListener != null && which >= 0 && which < getCount())
            mRemoveListener.remove(which);
    }

    private int positionForY(int y) {
        int count = getChildCount();
        if (count == 0)
            return mDragPos;
        int first = getFirstVisiblePosition();
        if (y < getChildAt(0).getTop())
            return first;
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom())
                return Math.min(first + i, getCount() - 1);
        }
        return Math.min(first + count - 1, getCount() - 1);
    }
}
