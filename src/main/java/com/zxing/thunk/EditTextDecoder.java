/*
 * A horizontal row pairing a text field with a barcode button that fills the field from a scan. A
 * click checks camera permission, and a result of 0 opens a DecoderDialog whose decoded string
 * replaces the field's text. Text size, color, hint and singleLine from XML attributes are copied
 * onto the inner field. The click handler is attached only when attributes are given, so a view
 * built with just a Context has a button that does nothing. setEnabled passes the state to both
 * children.
 */
package com.zxing.thunk;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.minedor.mobilesales.R;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.SelectableEditText;

public class EditTextDecoder extends LinearLayout {
	private SelectableEditText mEditText;
	private ImageButton mBarcodeButton;
	/**
	 * Holds the last watcher given to addTextChangedListener, so init can attach it if it is
	 * already set.
	 */
	private TextWatcher mTextWatcher;
	
	public EditTextDecoder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public EditTextDecoder(Context context) {
		super(context);
		init(null);
	}
	
	/**
	 * Each call adds another watcher to the field without removing the earlier ones.
	 */
	public void addTextChangedListener(TextWatcher textWatcher) {
		mTextWatcher = textWatcher;
		if(mEditText != null)
			mEditText.addTextChangedListener(textWatcher);
	}
	
	public void setText(String text) { mEditText.setText(text); }
	
	private void init(AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mEditText = new SelectableEditText(getContext());
		mBarcodeButton = new ImageButton(getContext());
		LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1F);
		LinearLayout.LayoutParams lpBarcode = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.9F);
		mEditText.setLayoutParams(lpEditText);
		mBarcodeButton.setLayoutParams(lpBarcode);
		mEditText.setPadding(0, 0, 0, 0);
		if (mTextWatcher != null)
			mEditText.addTextChangedListener(mTextWatcher);
		mBarcodeButton.setImageResource(R.drawable.ic_barcode_white);
		mBarcodeButton.setBackgroundResource(R.drawable.shape_clear);
		mBarcodeButton.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
		mBarcodeButton.setAdjustViewBounds(true);
		addView(mEditText);
		addView(mBarcodeButton);
		if(attrs != null) {
			// The getter indices below follow this array's order. Absent values fall back to 42
			// px, color 0, a null hint and multi-line.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.background, android.R.attr.hint, android.R.attr.singleLine});
			int textSize = typedArray.getDimensionPixelSize(0, 42);
			int textColor = typedArray.getColor(1, 0);
			typedArray.getDrawable(2);
			String hint = typedArray.getString(3);
			boolean singleLine = typedArray.getBoolean(4, false);
			if(singleLine)
				mEditText.setSingleLine();
			mEditText.setBackground(null);
			mEditText.setTextColor(textColor);
			// Pixel units are used because getDimensionPixelSize has already converted the size to
			// pixels.
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			mEditText.setHint(hint);
			mBarcodeButton.setOnClickListener(new BarcodeController());
			// The TypedArray must not be read after recycle.
			typedArray.recycle();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEditText.setEnabled(enabled);
		mBarcodeButton.setEnabled(enabled);
	}
	
	/**
	 * Serves both as the button's click listener and as the dialog's decode target, so a scan
	 * lands in this view's field.
	 */
	private class BarcodeController implements View.OnClickListener, DecoderDialog.OnDecodeListener {
		
		@Override
		public void onClick(View v) {
			// With a non-Activity context, a click does nothing.
			if (getContext() instanceof Activity)
				PermissionHelper.checkCameraPermission((Activity) getContext(), new PermissionHelper.Callback() {
					@Override
					public void completion(int result) {
						if (result == 0) {
							DecoderDialog dialog = new DecoderDialog(getContext());
							dialog.setDecodeListener(BarcodeController.this);
							dialog.show();
						}
					}
				});
		}
		
		@Override
		public void onDecode(String string) {
			// Replacing the text fires any attached TextWatcher.
			mEditText.setText(string);
		}
		
	}
}
