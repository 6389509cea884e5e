package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

/**
 * An EditText that selects all its text when it gets the focus,
 * so that a new input (typed or scanned) replaces the old one.
 */
@SuppressLint("AppCompatCustomView")
public class SelectableEditText extends EditText {
	public SelectableEditText(Context context) {
		super(context);
		setSelectAllOnFocus(true);
	}
}
