/*
 * Shows a confirmation dialog with a title, up to three buttons and an optional text field, and
 * tells an OnPressButtonListener which button was pressed before it dismisses. Constructors and
 * setters only record options. onCreate applies them when the dialog is first shown, so they must
 * be set beforehand. A text id of 0 keeps the layout's own button text, and the neutral button is
 * made visible only when its id is nonzero.
 */
package com.minedor.mobilesales.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

public class QuestionDialog extends Dialog{
    private EditText mEditView;
    private boolean mInputMode;
    private boolean mNumeric;
    private String mText;
    private int mPositiveTextId;
    private int mNeutralButtonTextId;
    /**
     * Cleared only by the four-argument constructor, which hides the negative button.
     * setPositiveTextId and setNeutralButtonTextId set it again, so calling either after that
     * constructor brings the negative button back.
     */
    private boolean showCancel = true;

    private final String mTitle;
    private final OnPressButtonListener mListener;

    public QuestionDialog(Context context, String title, OnPressButtonListener onPressButtonListener) {
        super(context);
        mListener = onPressButtonListener;
        mTitle = title;
    }

    public QuestionDialog(Context context, int titleResourceId, OnPressButtonListener onPressButtonListener, int positiveTextId, int neutralButtonTextID) {
        this(context, context.getResources().getString(titleResourceId), onPressButtonListener);
        mPositiveTextId = positiveTextId;
        mNeutralButtonTextId = neutralButtonTextID;
    }

    public QuestionDialog(Context context, int titleResourceId, OnPressButtonListener onPressButtonListener, int positiveTextId) {
        this(context, context.getResources().getString(titleResourceId), onPressButtonListener);
        mPositiveTextId = positiveTextId;
        showCancel = false;
    }
    public QuestionDialog(Context context, int titleResourceId, OnPressButtonListener onPressButtonListener) {
        this(context, context.getResources().getString(titleResourceId), onPressButtonListener);
    }

    public void setInputMode(boolean mode) {
        mInputMode = mode;
    }

    /**
     * Takes effect only together with setInputMode(true). The field then accepts decimal numbers
     * and starts out holding text.
     */
    public void setNumericInput(String text) {
        mNumeric = true;
        mText = text;
    }

    public void setPositiveTextId(int mPositiveTextId) {
        this.mPositiveTextId = mPositiveTextId;
        showCancel = true;
    }

    public void setNeutralButtonTextId(int mNeutralButtonTextId) {
        this.mNeutralButtonTextId = mNeutralButtonTextId;
        showCancel = true;
    }

    /**
     * Requires onCreate to have run, since mEditView is assigned there. Button listeners can call
     * it because they are invoked before dismiss. Leading and trailing spaces are removed.
     */
    public String getInputText() {
        return mEditView.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, which the platform
        // enforces by throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.5f);
        setContentView(R.layout.question_dialog);
        mEditView = findViewById(R.id.edit_view);
        if(mInputMode) {
            mEditView.setVisibility(View.VISIBLE);
            if(mNumeric) {
                mEditView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mEditView.setText(mText);
            }
        }
        final TextView titleView = (TextView) findViewById(R.id.title_view);
        final Button positiveButton = (Button) findViewById(R.id.positive_button);
        Button negativeButton = (Button) findViewById(R.id.negative_button);
        final Button neutralButton = (Button) findViewById(R.id.neutral_button);
        if (mNeutralButtonTextId != 0) {
            neutralButton.setText(mNeutralButtonTextId);
            neutralButton.setVisibility(View.VISIBLE);

        }
        if (!showCancel) {
            negativeButton.setVisibility(View.GONE);
        }
        if(mPositiveTextId != 0) {
            positiveButton.setText(mPositiveTextId);
        }
        Global.setThemeColor(positiveButton);
        Global.setThemeColor(negativeButton);
        Global.setThemeColor(neutralButton);
        titleView.setText(mTitle);
        // Each button passes its DialogInterface constant (BUTTON_POSITIVE, BUTTON_NEGATIVE or
        // BUTTON_NEUTRAL) and then dismisses. With no listener, the buttons only dismiss.
        positiveButton.setOnClickListener(view -> {
            if(mListener != null) {
                mListener.onPressButton(this, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        });
        negativeButton.setOnClickListener(view -> {
            if(mListener != null) {
                mListener.onPressButton(this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
        });
        neutralButton.setOnClickListener(view -> {
            if(mListener != null) {
                mListener.onPressButton(this, DialogInterface.BUTTON_NEUTRAL);
            }
            dismiss();
        });

    }

    /**
     * Receives the dialog itself, so a handler can read getInputText, along with one of the
     * DialogInterface button constants.
     */
    public interface OnPressButtonListener {
        void onPressButton(QuestionDialog dialog, int id);
    }



}
