/*
 * Clickable row that shows the names of the selected entries of an O_BASE_INFO_TYPE list and edits
 * the selection in a MultiSelectionDialog. A click opens the dialog on the same list. When the
 * dialog reports a choice, the registered listener is told first and the label is then rebuilt
 * from each element's isSelected flag. With nothing selected, the label falls back to the custom
 * empty text or the all_items string.
 */
package com.minedor.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables.O_BASE_INFO_TYPE;
import com.minedor.mobilesales.dialog.MultiSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectView extends LinearLayout {

	/**
	 * The same list is passed to the dialog and read back through isSelected, so the selection
	 * state lives on the elements themselves.
	 */
	private ArrayList<O_BASE_INFO_TYPE> mArray;
	private TextView mTextView;
	private OnSelectListener mSelectListener;
	private Context mContext;
	private String mEmptyText;
	private MultiSelectionDialog mDialog;

	public MultiSelectView(Context context) {
		super(context);
		init(context);
	}

	public MultiSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		mContext = context;
		setGravity(Gravity.CENTER);
		// 5 dp converted with the screen density; for example, a density of 2.0 gives 10 px on
		// each side.
		int padding = (int) (5 * scale);
		setPadding(padding, padding, padding, padding);
		mTextView = new TextView(context);
		mTextView.setTextColor(Color.WHITE);
		// The plain setTextSize overload uses scaled pixels.
		mTextView.setTextSize(14);
		mTextView.setSingleLine();
		addView(mTextView);
		mArray = new ArrayList<>();
		setOnClickListener(new SelectController());
	}

	public void setEmptyText(int id) {
		mEmptyText = mContext.getString(id);
		setText();
	}

	public void setOnSelectListener(OnSelectListener lis) {
		mSelectListener = lis;
	}

	private void setText() {
		StringBuilder stringBuilder = new StringBuilder();
		for (O_BASE_INFO_TYPE element : mArray) {
			if (element.isSelected()) {
				stringBuilder.append(element.N_NAME).append(",");
			}
		}
		// Example: if A and B are selected, the builder holds "A,B,", and cutting the trailing
		// comma shows "A,B".
		if (!Global.isEmpty(stringBuilder.toString())) {
			StringBuilder sb1 = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));
			mTextView.setText(sb1.toString());
		} else mTextView.setText(mEmptyText == null ? mContext.getString(R.string.all_items) : mEmptyText);
	}

	/**
	 * The ids follow the list order, not the order in which items were picked.
	 */
	public List<String> getSelectedIds() {
		List<String> ids = new ArrayList<>();
		for (O_BASE_INFO_TYPE element : mArray)
			if (element.isSelected()) ids.add(element.N_ID);
		return ids;
	}

	public String getText() {
		return mTextView.getText().toString();
	}

	public void setItems(ArrayList<O_BASE_INFO_TYPE> array) {
		mArray = array;
		setText();
	}

	public class SelectController implements OnClickListener, MultiSelectionDialog.OnSelectListener {

		@Override
		public void onClick(View v) {
			// A visible dialog is closed first, so this view has only one dialog open at a time.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			mDialog = new MultiSelectionDialog(mContext, mArray);
			mDialog.setSelectListener(this);
			mDialog.show();
		}

		@Override
		public void onSelect(ArrayList<O_BASE_INFO_TYPE> items) {
			// The outside listener runs before the label is refreshed.
			if (mSelectListener != null) mSelectListener.onSelect(items);
			setText();
		}
	}

	public interface OnSelectListener {
		void onSelect(ArrayList<O_BASE_INFO_TYPE> items);
	}
}
