/*
 * Text preference whose editor depends on the stored connection_type. With type 0 it works as a
 * plain EditTextPreference. Otherwise, opening it loads the server's directory names in the
 * background through the DataTransferFactory instance while a wait popup is shown, and then offers
 * them in a single-choice MultiSelectionDialog. Picking an entry stores its N_ID as the text and
 * also shows that text as the title.
 */
package com.minedor.mobilesales.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.dialog.MultiSelectionDialog;
import com.minedor.utils.PopupWait;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Позволяет ввести текст или выбрать каталог на сервере
 * в зависимости от настроек подключения
 */
@SuppressWarnings("unused")
public class SelectTextPreference extends EditTextPreference {

    /**
     * Selection dialog from the latest open, kept so a new open can dismiss it.
     */
    MultiSelectionDialog mSelectionDialog;

    public SelectTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        if (Global.preferences.getInt("connection_type", 0) == 0) {
            super.onBindDialogView(view);
        } else {
            ListView listView = new ListView(getContext());
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, Collections.singletonList("One,Two"));
            listView.setAdapter(adapter);
            listView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void showDialog(Bundle state) {
        // Same switch as onBindDialogView; type 0 or a missing key opens the standard text dialog.
        if (Global.preferences.getInt("connection_type", 0) == 0) {
            super.showDialog(state);
        } else {
            // Closing any previous dialog first keeps two selection dialogs from showing at once.
            if (mSelectionDialog != null && mSelectionDialog.isShowing()) {
                mSelectionDialog.dismiss();
                mSelectionDialog = null;
            }

            final ArrayList<Tables.O_BASE_INFO_TYPE> values = new ArrayList<>();
            // The root entry is always first, so the list is never empty even when the connection
            // fails.
            values.add(new Tables.O_BASE_INFO_TYPE("/", R.string.root_directory));

            new AsyncTask<Void, Void, Void>() {

                private PopupWait pw;

                @SuppressLint("WrongThread")
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pw = new PopupWait(getContext());
                    // The popup is attached only when the context is an Activity; dismiss still
                    // runs in onPostExecute.
                    if (getPrefActivity() != null) {
                        pw.showFrontOf(((getPrefActivity()).getWindow().getDecorView()));
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    DataTransfer dataTransfer = DataTransferFactory.getInstance();
                    // If connect returns false, only the root entry is offered.
                    if (dataTransfer.connect()) {
                        for (String dir : dataTransfer.listDirectories()) {
                            // The current and parent directory entries are left out.
                            if (!".".equals(dir) && !"..".equals(dir)) {
                                // Each directory name serves as both id and label.
                                values.add(new Tables.O_BASE_INFO_TYPE(dir, dir));
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // onPostExecute runs on the main thread after doInBackground finishes, so the
                    // list filled there is complete here.
                    pw.dismiss();

                    mSelectionDialog = new MultiSelectionDialog(getContext(), values);
                    mSelectionDialog.setOneSelection(true);
                    mSelectionDialog.setSelectListener(entries -> {
                        // An empty selection leaves the text unchanged.
                        if (!entries.isEmpty()) {
                            // EditTextPreference.setText also persists the value.
                            setText(((Tables.O_BASE_INFO_TYPE) entries.get(0)).N_ID);
                            setTitle(getText());
                        }
                    });
                    mSelectionDialog.show();
                }
            }.execute();
        }

    }

    /**
     * Returns null when the preference lives in a context that is not an Activity.
     */
    private Activity getPrefActivity() {
        if (getContext() instanceof Activity) {
            return (Activity) getContext();
        } else {
            return null;
        }
    }
}
