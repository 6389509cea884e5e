/*
 * An Android screen for editing one question title, with its name and begin and end dates,
 * together with its list of question rows. onCreate takes the title from the intent's "title"
 * bundle or builds a new one, then loads that title's rows into sqlArray. The ListView adapter,
 * the add/edit row dialog and the save call all share that one list. Tapping a row stores its
 * index in selectedItem for the delete-row action. Edits stay in memory until the save dialog is
 * confirmed. Cancel, the back key and delete each ask for confirmation first.
 */
package com.minedor.mobilesales.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class QuestionEditView extends ActivityBack {

    private EditText nameView;
    private LwAdapter lwAdapter;
    /**
     * The record being edited. The date listeners change its dates and the save dialog sets its
     * name.
     */
    private Tables.T_QUESTION_TITLE title;
    /**
     * This same list instance backs LwAdapter, so an add or remove here followed by
     * notifyDataSetChanged redraws the list.
     */
    private ArrayList<Tables.T_QUESTION_TABLE> sqlArray;
    private Button dateButton1, dateButton2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_edit_view);
        dateButton1 = (Button) findViewById(R.id.date_picker1);
        dateButton2 = (Button) findViewById(R.id.date_picker2);


        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.action_question);

        // If the bundle converts to null, a new title is built with a random id and begin/end
        // bounds for today, and the delete button is hidden.
        title = (Tables.T_QUESTION_TITLE) DataBaseHelper.getInstance().bungleToClass(Tables.T_QUESTION_TITLE.class, getIntent().getBundleExtra("title"));
        if (title == null) {
            title = new Tables.T_QUESTION_TITLE();
            title.N_ID = UUID.randomUUID().toString();
            title.N_CUSTOM = true;
            title.N_NAME = "";
            title.N_BEGIN_DATE = Global.beginOfDay(System.currentTimeMillis());
            title.N_END_DATE = Global.endOfDay(System.currentTimeMillis());

            View deleteButton = findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.GONE);
        }

        sqlArray = new ArrayList<Tables.T_QUESTION_TABLE>();
        // Loads the rows whose title id matches into the shared list before the adapter is
        // attached.
        DataBaseHelper.getInstance().get_T_QUESTION_TABLE_ARRAY(sqlArray, title.N_ID);

        ListView lw = (ListView) findViewById(R.id.list);
        nameView = (EditText) findViewById(R.id.text_name);
        // The field starts non-focusable so it does not take initial focus, and the posted
        // runnable restores focusability once the queued layout work has run.
        nameView.setFocusable(false);
        nameView.post(() -> {
            nameView.clearFocus();
            nameView.setFocusable(true);
            nameView.setFocusableInTouchMode(true);
        });

        nameView.setText(title.N_NAME);
        // Shows a two-digit day, the full month name and a four-digit year, in the default locale.
        dateButton1.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(title.N_BEGIN_DATE));
        dateButton2.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(title.N_END_DATE));

        dateButton1.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Seeds the picker from the stored begin date. Calendar.MONTH is zero-based, and
            // OnDateSet1 rebuilds the date with the same zero-based month, so the two agree.
            calendar.setTimeInMillis(title.N_BEGIN_DATE);
            new ModernDatePickerDialog(QuestionEditView.this, new OnDateSet1(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        });

        dateButton2.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(title.N_END_DATE);
            new ModernDatePickerDialog(QuestionEditView.this, new OnDateSet2(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        });

        // The adapter is kept in a field because the row taps and the row dialog call
        // notifyDataSetChanged on it.
        lw.setAdapter(lwAdapter = new LwAdapter(this, sqlArray));

        View btn_add_communication = findViewById(R.id.add_button);
        btn_add_communication.setOnClickListener(new OnClickAddRow());
    }

    /**
     * Index into sqlArray of the highlighted row, where -1 means no row is selected.
     */
    private int selectedItem = -1;

    public void onClickButtonDeleteRow(View view) {

        // With no selection nothing happens. Resetting to -1 afterwards means a second press
        // removes nothing more.
        if (selectedItem == -1) return;
        sqlArray.remove(selectedItem);
        selectedItem = -1;
        lwAdapter.notifyDataSetChanged();
    }

    public void onClickButtonSave(View view) {

        // The name is read once here and written into the title only when the save is confirmed,
        // so declining the dialog leaves the title unchanged.
        final String name = nameView.getText().toString();

        if (Global.isEmpty(name)) {
            Global.alert(this, R.string.alert_dialog_info_not_filled);
            return;
        }
        new QuestionDialog(
                this,
                Global.getResourceString(R.string.num_save) + " \"" + name + "\"",
                (dialog, which) -> {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        title.N_NAME = name;
                        // Saves the title together with the current in-memory rows, including rows
                        // that were added, edited or removed.
                        DataBaseHelper.getInstance().save_T_QUESTION(title, sqlArray);
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

                    }
                }
        ).show();
    }

    public void onClickButtonDelete(View view) {

        new QuestionDialog(this, R.string.alert_dialog_delete_question,
                (dialog, which) -> {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Deletes by the title's id and then closes the screen.
                        DataBaseHelper.getInstance().delete_QUESTION(title.N_ID);
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

                    }
                }
        ).show();
    }

    /**
     * Confirming closes the screen without saving, which drops every unsaved change.
     */
    public void onClickButtonCancel(View view) {

        new QuestionDialog(this, R.string.alert_dialog_cancel_order,
                (dialog, which) -> {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

                    }
                }
        ).show();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        switch (keyCode) {
            // Returning true consumes the back key, so the screen closes only through the cancel
            // confirmation.
            case KeyEvent.KEYCODE_BACK:

                onClickButtonCancel(null);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Renders the shared sqlArray. The layout resource passed to super is 0 because getView
     * inflates its own row layout.
     */
    private class LwAdapter extends ArrayAdapter<Tables.T_QUESTION_TABLE> {

        private final Context context;

        public LwAdapter(Context context, ArrayList<Tables.T_QUESTION_TABLE> list) {
            super(context, 0, 0, list);
            this.context = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            final Tables.T_QUESTION_TABLE item = sqlArray.get(position);

            ViewHolder viewHolder;

            if (view == null) {

                view = View.inflate(context, R.layout.question_view_edit_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.valueView = (TextView) view.findViewById(R.id.value);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Rebound on every call because recycled views move between positions.
            // OnClickAddRow(position) captures the row object at that moment for editing.
            view.findViewById(R.id.edit).setOnClickListener(view1 ->
                    new OnClickAddRow(position).onClick(null)
            );

            viewHolder.nameView.setText(item.N_NAME);

            // Type codes map as 1 = bool, 2 = number, 3 = string. Any other code leaves the value
            // text as it was.
            switch (item.N_VALUE_TYPE) {
                case 1: {
                    viewHolder.valueView.setText(R.string.text_value_bool);
                    break;
                }
                case 2: {
                    viewHolder.valueView.setText(R.string.text_value_number);
                    break;
                }
                case 3: {
                    viewHolder.valueView.setText(R.string.text_value_string);
                    break;
                }
            }

            // The selected position gets a light highlight, and every other row gets colour 0,
            // which is fully transparent.
            if (selectedItem == position)
                view.setBackgroundColor(0xffaaaefe);
            else
                view.setBackgroundColor(0);

            view.setClickable(true);
            // Refreshing the whole list after a tap redraws the previously selected row without
            // its highlight.
            view.setOnClickListener(v -> {
                selectedItem = position;
                lwAdapter.notifyDataSetChanged();
            });

            return view;
        }

        private class ViewHolder {

            TextView nameView;
            TextView valueView;
        }
    }

    /**
     * Opens the row dialog. Built with no argument it adds a new row; built with a position it
     * edits that row object in place.
     */
    public class OnClickAddRow implements View.OnClickListener {

        private final Tables.T_QUESTION_TABLE item;

        public OnClickAddRow() {
            item = null;
        }

        public OnClickAddRow(int position) {
            item = sqlArray.get(position);
        }

        public void onClick(View v) {

            LinearLayout layout = (LinearLayout) View.inflate(QuestionEditView.this, R.layout.question_edit_row_dialog, null);
            Spinner spinner = (Spinner) layout.findViewById(R.id.type);
            EditText name = (EditText) layout.findViewById(R.id.name);

            // The spinner order is bool, string, number, so positions differ from codes: position
            // 1 holds code 3. N_ACTION maps the choice back to a code.
            final ArrayList<Tables.O_BASE_INFO_TYPE> list = new ArrayList<Tables.O_BASE_INFO_TYPE>();
            list.add(new Tables.O_BASE_INFO_TYPE(1, R.string.text_value_bool));
            list.add(new Tables.O_BASE_INFO_TYPE(3, R.string.text_value_string));
            list.add(new Tables.O_BASE_INFO_TYPE(2, R.string.text_value_number));

            spinner.setAdapter(new ItemSpinnerAdapter(QuestionEditView.this, list));

            if (item != null) {
                name.setText(item.N_NAME);
                // Preselects the entry whose code matches the row. For example, type 2 is found at
                // index 2.
                for (Tables.O_BASE_INFO_TYPE type : list) {
                    if (type.N_ACTION == item.N_VALUE_TYPE) {
                        spinner.setSelection(list.indexOf(type));
                        break;
                    }
                }
            }

            AlertDialog.Builder _builder;
            // On API 21 and above the dialog is wrapped in the Material dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                _builder = new AlertDialog.Builder(new ContextThemeWrapper(QuestionEditView.this, android.R.style.Theme_Material_Dialog));
            else
                _builder = new AlertDialog.Builder(QuestionEditView.this);

            _builder
                    .setView(layout)
                    .setTitle(R.string.text_t_question)
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        String nm = name.getText().toString();
                        // A blank name changes nothing, and the dialog is just dismissed.
                        if (!Global.isEmpty(nm)) {
                            // An edited row is the same object held in sqlArray, so assigning to
                            // it updates the list directly.
                            Tables.T_QUESTION_TABLE newItem = item;
                            if (newItem == null) {
                                newItem = new Tables.T_QUESTION_TABLE();
                                newItem.N_TITLE_ID = title.N_ID;
                            }

                            newItem.N_NAME = nm;
                            newItem.N_VALUE_TYPE = list.get(spinner.getSelectedItemPosition()).N_ACTION;
                            // Only new rows are appended. N_ORDER takes the row's index, so a row
                            // added to a list of two gets 2.
                            if (item == null) {
                                sqlArray.add(newItem);
                                newItem.N_ORDER = sqlArray.indexOf(newItem);
                            }

                            lwAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    })
                    .create()
                    .show();
        }
    }

    private class OnDateSet1 implements ModernDatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Without time fields the new calendar falls at midnight at the start of the chosen
            // day in the default time zone, so the begin date marks the start of that day.
            Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            title.N_BEGIN_DATE = calendar.getTimeInMillis();
            dateButton1.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(title.N_BEGIN_DATE));
        }
    }

    private class OnDateSet2 implements ModernDatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            // The end date goes through Global.endOfDay, the same way a new title's end date is
            // built in onCreate.
            title.N_END_DATE = Global.endOfDay(calendar.getTimeInMillis());
            dateButton2.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(title.N_END_DATE));
        }
    }
}
