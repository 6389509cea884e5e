package com.minedor.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings: drag or fling it, it settles on the item in the middle
 * and then tells the listener which item is selected.
 */
public class WheelPicker extends View {

	public interface OnItemSelectedListener {
		void onItemSelected(WheelPicker picker, Object data, int position);
	}

	private static final int VISIBLE_ITEMS = 5;

	private final List<String> data = new ArrayList<>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final int touchSlop, minimumFling, maximumFling;
	private final int itemHeight;
	private VelocityTracker tracker;
	private OnItemSelectedListener listener;
	private int scrollOffset;		// item i stands in the middle when scrollOffset == i * itemHeight
	private int currentPosition;
	private float downY, lastY;
	private boolean dragging, settling;

	public WheelPicker(Context context) {
		this(context, null);
	}

	public WheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFling = configuration.getScaledMinimumFlingVelocity();
		maximumFling = configuration.getScaledMaximumFlingVelocity();
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(Math.max(1, textSize / 16));
		itemHeight = Math.round(textSize * 2);
	}

	public void setData(List<String> list) {
		data.clear();
		if (list != null)
			data.addAll(list);
		setSelectedItemPosition(currentPosition);
		requestLayout();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/** Shows the item in the middle without telling the listener. */
	public void setSelectedItemPosition(int position) {
		if (!scroller.isFinished())
			scroller.abortAnimation();
		settling = false;
		currentPosition = Math.max(0, Math.min(position, data.size() - 1));
		scrollOffset = currentPosition * itemHeight;
		invalidate();
	}

	public int getCurrentItemPosition() {
		return currentPosition;
	}

	private int maxOffset() {
		return Math.max(0, (data.size() - 1) * itemHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = textPaint.measureText("0000");
		for (String item : data)
			width = Math.max(width, textPaint.measureText(item));
		int wantedWidth = (int) width + itemHeight + getPaddingLeft() + getPaddingRight();
		int wantedHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float textCenter = (textPaint.ascent() + textPaint.descent()) / 2;
		float fade = itemHeight * (VISIBLE_ITEMS / 2 + 1);
		int middle = scrollOffset / itemHeight;
		for (int i = middle - VISIBLE_ITEMS / 2 - 1; i <= middle + VISIBLE_ITEMS / 2 + 1; i++) {
			if (i < 0 || i >= data.size())
				continue;
			float y = centerY + i * itemHeight - scrollOffset;
			float distance = Math.abs(y - centerY);
			int alpha = (int) Math.max(0, 255 * (1 - distance / fade));
			textPaint.setColor(distance < itemHeight / 2f ? Color.BLACK : Color.DKGRAY);
			textPaint.setAlpha(alpha);
			canvas.drawText(data.get(i), centerX, y - textCenter, textPaint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || data.isEmpty())
			return false;
		if (tracker == null)
			tracker = VelocityTracker.obtain();
		tracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (!scroller.isFinished())
					scroller.abortAnimation();
				settling = false;
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getY() - downY) > touchSlop)
					dragging = true;
				if (dragging) {
					scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset - (int) (event.getY() - lastY)));
					invalidate();
				}
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					tracker.computeCurrentVelocity(1000, maximumFling);
					int velocity = (int) tracker.getYVelocity();
					if (Math.abs(velocity) > minimumFling)
						scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset());
					else
						scroller.startScroll(0, scrollOffset, 0, 0, 0);
				} else {
					// a tap on an item above or below the middle brings that item to the middle
					int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
					int target = Math.max(0, Math.min(data.size() - 1, currentPosition + steps));
					scroller.startScroll(0, scrollOffset, 0, target * itemHeight - scrollOffset);
				}
				settling = true;
				recycleTracker();
				postInvalidateOnAnimation();
				return true;
			case MotionEvent.ACTION_CANCEL:
				recycleTracker();
				scroller.startScroll(0, scrollOffset, 0, 0, 0);
				settling = true;
				postInvalidateOnAnimation();
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void recycleTracker() {
		if (tracker != null) {
			tracker.recycle();
			tracker = null;
		}
	}

	@Override
	public void computeScroll() {
		if (!settling)
			return;
		if (scroller.computeScrollOffset()) {
			scrollOffset = scroller.getCurrY();
			postInvalidateOnAnimation();
			return;
		}
		// the scroll has ended: snap to the nearest item, then report it
		int position = Math.max(0, Math.min(data.size() - 1, Math.round(scrollOffset / (float) itemHeight)));
		int target = position * itemHeight;
		if (scrollOffset != target) {
			scroller.startScroll(0, scrollOffset, 0, target - scrollOffset);
			postInvalidateOnAnimation();
			return;
		}
		settling = false;
		currentPosition = position;
		if (listener != null && !data.isEmpty())
			listener.onItemSelected(this, data.get(position), position);
	}
}
