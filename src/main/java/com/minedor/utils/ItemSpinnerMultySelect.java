/*
 * Adapter that builds up a multi-selection from a spinner. When the list opens, getDropDownView
 * sets itemSelect. The next fresh closed view that getView creates then appends the item at its
 * position to itemsSelected and clears the flag, so only one item is added per opening. That view
 * shows the quoted, comma-joined names of the selection. Entries whose N_ID is "ALL" are left out
 * of both joined strings, and both getters return "ALL" until the selection holds at least two
 * items.
 */
package com.minedor.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ItemSpinnerMultySelect<T> extends ArrayAdapter<T> {
	private boolean itemSelect = true;
	private final Class<?> type;
	/**
	 * Element 0 is the first list item, added at construction; later choices are appended only if
	 * they are not already present.
	 */
	private final ArrayList<T> itemsSelected;
	/**
	 * Looked up once in the constructor; if the class lacks either field, that field stays null.
	 */
	private Field fieldN_NAME, fieldN_ID;
	private final float textSizeView, textSizeDropDown;

	public ItemSpinnerMultySelect(Context context, int textViewResourceId, List<T> objects, Class<?> type) {
		super(context, textViewResourceId, objects);
		// Both sizes are read once, in pixels, from dimension resources and applied with
		// COMPLEX_UNIT_PX.
		textSizeView = context.getResources().getDimension(R.dimen.upper_text19);
		textSizeDropDown = context.getResources().getDimension(R.dimen.bottom_text);
		this.type = type;
		itemsSelected = new ArrayList<>();
		if (objects.size() > 0) itemsSelected.add(objects.get(0));
		try {
			fieldN_NAME = type.getField("N_NAME");
			fieldN_ID = type.getField("N_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearSelection() {
		// Keeps only element 0 and re-arms itemSelect; with zero or one element the method does
		// nothing.
		if (itemsSelected.size() > 1) {
			ArrayList<T> list = new ArrayList<>();
			for (int i = 1; i < itemsSelected.size(); i++)
				list.add(itemsSelected.get(i));
			itemsSelected.removeAll(list);
			itemSelect = true;
		}
	}

	public String getSelectedIds() {
		String rc = "ALL";
		// Example: with a selection of [ALL, A with id 5, B with id 7], the ALL entry is skipped,
		// giving "'5','7',", and cutting the trailing comma leaves '5','7'.
		if (itemsSelected.size() >= 2) {
			StringBuilder sb = new StringBuilder();
			for (T i : itemsSelected) {
				try {
					String s = (String) fieldN_ID.get(i);
					if (s.equals("ALL")) continue;
					sb.append("'").append(s).append("',");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StringBuilder sb1 = new StringBuilder(sb.substring(0, sb.length() - 1));
			rc = sb1.toString();
		}
		return rc;
	}

	public String getSelectedNames() {
		String rc = "ALL";
		if (itemsSelected.size() >= 2) {
			StringBuilder sb = new StringBuilder();
			for (T i : itemsSelected) {
				try {
					// Filtering by N_ID rather than by name excludes the ALL entry whatever its
					// display text is.
					if (fieldN_ID.get(i).equals("ALL")) continue;
					String s = (String) fieldN_NAME.get(i);
					sb.append("'").append(s).append("',");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StringBuilder sb1 = new StringBuilder(sb.substring(0, sb.length() - 1));
			rc = sb1.toString();
		}
		return rc;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			T item = this.getItem(position);
			TextView tv = new TextView(this.getContext());
			convertView = tv;
			// Only the first fresh view after the list opens records a choice; later fresh views
			// stay blank, unstyled TextViews.
			if (itemSelect) {
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeView);
				tv.setSingleLine();
				if (!itemsSelected.contains(item))
					itemsSelected.add(item);
				// The "ALL" result is replaced with the localised text_all string before display.
				tv.setText(this.getSelectedNames().replace("ALL", this.getContext().getResources().getString(R.string.text_all)));
			}
			itemSelect = false;
		}
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Opening the list re-arms getView to record the next choice.
		itemSelect = true;
		TextView tv = new TextView(this.getContext());
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDropDown);
		T item = super.getItem(position);
		// Padding values are in raw pixels.
		tv.setPadding(2, 10, 0, 10);
		try {
			tv.setText((String) type.getField("N_NAME").get(item));
			tv.setTag(type.getField("N_ID").get(item));
		} catch (Exception e) {
			Global.log(e);
		}
		return tv;
	}

}
