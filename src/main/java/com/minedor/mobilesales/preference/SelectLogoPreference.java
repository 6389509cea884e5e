/*
 * Preference that lets the user pick an image as the logo and shows a thumbnail of it in the row's
 * widget frame. A click registers this object with the hosting PreferenceView and starts the
 * system document picker, and the host passes the result back to onActivityResult. A picked image
 * is copied to a fixed file under Global.attachDirectory and that path is persisted. A canceled
 * pick instead offers to delete the file and clear the stored path. Each change redraws the
 * preview and notifies any change listener through callOnPreferenceChange.
 */
package com.minedor.mobilesales.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.dialog.QuestionDialog;

import java.io.File;

public class SelectLogoPreference extends Preference implements PreferenceView.OnActivityResultListener {

    /**
     * Request code that the result delivered by the host is matched against.
     */
    private static final int REQ_OPEN_FILE = 0x0101;
    /**
     * Last bound row view; it is null until the first bind, and the preview is skipped while it is
     * null.
     */
    private View mView;
    /**
     * Persisted path of the copied logo file, or null when no logo is set.
     */
    private String mValue;

    public SelectLogoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(new PreferenceController());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mView = view;
        // A null default means no logo has been chosen yet.
        mValue = getPersistedString(null);
        setPreviewPicture();
    }


    private void setPreviewPicture() {
        if (mView == null) {
            return;
        }
        LinearLayout widgetFrameView = mView.findViewById(android.R.id.widget_frame);
        widgetFrameView.removeAllViews();
        widgetFrameView.setVisibility(View.VISIBLE);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setPadding(5, 5, 5, 5);

        final ImageView picture = new ImageView(getContext());
        picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        picture.setAdjustViewBounds(true);
        // The thumbnail fits within a square whose side is the toolbar height.
        int size = (int) getContext().getResources().getDimension(R.dimen.toolbar_height);
        picture.setMaxHeight(size);
        picture.setMaxWidth(size);

        if (mValue == null) {
            picture.setImageResource(R.drawable.ic_option_group_background);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds into options and loads no pixels. The
            // sample size is then computed from those bounds, so the second decode loads a reduced
            // bitmap close to the target size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mValue, options);

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = Global.calculateInSampleSize(options, size, size);

            picture.setImageBitmap(BitmapFactory.decodeFile(mValue, options));
        }
        ll.addView(picture);

        widgetFrameView.addView(ll);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_OPEN_FILE) {
            // An OK result with data copies the picked content over the same logo file each time,
            // so only one logo is kept.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedfile = data.getData();
                String path = Global.attachDirectory + "logo";
                try {
                    Global.copyFile(selectedfile, path);
                    mValue = path;
                    persistString(mValue);
                    // Runs only after the copy succeeds; a failed copy is logged and leaves the
                    // stored path unchanged.
                    callOnPreferenceChange();
                } catch (Exception e) {
                    Global.log(e.getLocalizedMessage(), true);
                }
            } else {
                // Any other result, including a canceled picker, is treated as a request to remove
                // the logo and is confirmed first.
                new QuestionDialog(getContext(), R.string.alert_dialog_delete_photo, new QuestionDialog.OnPressButtonListener() {
                    public void onPressButton(QuestionDialog questionDialog, int index) {
                        switch (index) {
                            case DialogInterface.BUTTON_POSITIVE:
                                File file = new File(Global.attachDirectory + "logo");
                                // A failed delete is only logged; the stored path is cleared
                                // anyway.
                                if (!file.delete()) {
                                    Log.d(getClass().getSimpleName(), Global.attachDirectory + "logo file not delete");
                                }
                                mValue = null;
                                persistString(null);
                                callOnPreferenceChange();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }

                    }
                }).show();
            }
        }
    }

    private void openFileSelectDialog() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        ((PreferenceView) getContext()).startActivityForResult(intent, REQ_OPEN_FILE);
    }

    private void callOnPreferenceChange() {
        setPreviewPicture();
        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        if (listener != null) {
            // The listener's return value is ignored, because the value has already been persisted
            // before this call.
            listener.onPreferenceChange(this, mValue);
        }
    }


    private class PreferenceController implements Preference.OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
            // Only a PreferenceView host can deliver results back here, so in any other context
            // the click does nothing.
            if (getContext() instanceof PreferenceView) {
                ((PreferenceView) getContext()).addResultListener(SelectLogoPreference.this);
                openFileSelectDialog();
            }
            // Returning false leaves the click unconsumed, so default click handling still runs.
            return false;
        }
    }
}
