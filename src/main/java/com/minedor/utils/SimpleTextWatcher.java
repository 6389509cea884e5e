package com.minedor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * A TextWatcher with empty callbacks that remembers the view it watches,
 * so one watcher class can serve several edit fields (see getEditText()).
 */
public class SimpleTextWatcher<T extends View> implements TextWatcher {
	private final T editText;

	public SimpleTextWatcher(T editText) {
		this.editText = editText;
	}

	public T getEditText() {
		return editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
