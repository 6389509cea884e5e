/*
 * Shows a list of items in a spinner. The items are either plain strings or row objects whose name
 * and id are read by reflection. The element class is taken from the first item when the adapter
 * is built and again on every notifyDataSetChanged, and both view methods use it to choose the
 * display path. The setters only store style options (padding, text colour, size, gravity, line
 * count and icon), which are applied when a view is bound; setImageResourceId is the only one that
 * triggers a refresh itself.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.util.List;

public class ItemSpinnerAdapter extends ArrayAdapter<Object> {
	private int padding;
	private int imageId, minLines;
	private final Context context;
	private int textColor = Color.WHITE, gravity = Gravity.CENTER;
	private float textSize;
	/**
	 * Runtime class of the first item, or null while the adapter is empty; every position is read
	 * through this one class.
	 */
	private Class<?> type;
	private View.OnClickListener mImageClickListener;
	/**
	 * getView clears the text shadow whenever this is false, which is also its default.
	 */
	private boolean useShadowLayer;

	public ItemSpinnerAdapter(Context context, List<?> objs) {
		// Resource id 0 is passed because both view methods inflate their own layouts instead of
		// relying on ArrayAdapter's default view.
		super(context, 0, (List<Object>) objs);
		if (!this.isEmpty())
			type = getItem(0).getClass();
		this.context = context;
	}

	/**
	 * Set image id for this adapter
	 *
	 * @param id or 0 by default
	 */
	public void setImageResourceId(int id) {
		this.imageId = id;
		notifyDataSetChanged();
	}

	public void setImageClickListener(View.OnClickListener listener) {
		mImageClickListener = listener;
	}

	public void setTextColor(int c) {
		textColor = c;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public void disableShadowLayer() {
		useShadowLayer = false;
	}

	public void setMinLines(int lines) {
		minLines = lines;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputing the class here lets a switch from row objects to strings, or back, change
		// the display path; an emptied adapter keeps the previous class.
		if (!this.isEmpty())
			type = getItem(0).getClass();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = View.inflate(context, R.layout.itemspinner_view, null);
			// Padding is applied only when a row is inflated, so setPaddingDip affects only views
			// created after it is called.
			if (padding > 0)
				view.setPadding(padding, padding, padding, padding);
		} else
			view = convertView;
		TextView tv = view.findViewById(R.id.text);
		ImageView iv = view.findViewById(R.id.icon);
		// A value of 0 or 1 leaves the layout's own line settings; above 1, the text is fixed to
		// exactly that many lines.
		if (minLines > 1) {
			tv.setSingleLine(false);
			tv.setMinLines(minLines);
			tv.setMaxLines(minLines);
		}
		if (!useShadowLayer)
			tv.setShadowLayer(0, 0, 0, 0);
		tv.setGravity(gravity);
		tv.setTextColor(textColor);
		// The size is in pixels; the default 0 keeps the size from the layout.
		if (textSize > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		if (type != null && type.getSimpleName().equals("String"))
			tv.setText((String) super.getItem(position));
		else {
			// items are table rows exposing public N_NAME / N_ID fields
			try {
				tv.setText((String) type.getField("N_NAME").get(this.getItem(position)));
				// The row's N_ID is kept as the text view's tag, so the id can be read back from
				// the bound view.
				tv.setTag(type.getField("N_ID").get(this.getItem(position)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The icon is shown only when an image id is set; a null listener leaves any listener that
		// a recycled view already had.
		if (imageId != 0) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(imageId);
			if (mImageClickListener != null) iv.setOnClickListener(mImageClickListener);
		} else {
			iv.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Converted once through Global.dpToPx; views that are already inflated keep their old
	 * padding.
	 */
	public void setPaddingDip(int dip) {
		padding = (int) Global.dpToPx(dip);
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	@SuppressLint("NewApi")
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		// Widgets are looked up once per inflated row and cached in the view's tag. Text size and
		// line settings are applied only at inflation.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = View.inflate(context, R.layout.spinner_list_item, null);
			viewHolder.image = view.findViewById(R.id.image_view);
			viewHolder.text = (TextView) view.findViewById(R.id.text_view);
			view.setTag(viewHolder);
			if (textSize > 0) viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Unlike getView, the drop-down caps the line count but sets no minimum.
			if (minLines > 1) {
				viewHolder.text.setSingleLine(false);
				viewHolder.text.setMaxLines(minLines);
			}
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		if (type.getSimpleName().equals("String"))
			viewHolder.text.setText((String) super.getItem(position));
		else {
			try {
				viewHolder.text.setText((String) type.getField("N_NAME").get(this.getItem(position)));
				viewHolder.text.setTag(type.getField("N_ID").get(this.getItem(position)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The drop-down shows the icon only when no click listener is set, so a clickable icon
		// appears only in the closed spinner.
		if (imageId != 0 && mImageClickListener == null) {
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.image.setImageResource(imageId);
		} else {
			viewHolder.image.setVisibility(View.GONE);
		}
		return view;
	}

	private static class ViewHolder {
		ImageView image;
		TextView text;
	}


}
