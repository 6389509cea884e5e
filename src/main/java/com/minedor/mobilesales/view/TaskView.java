/*
 * Edits or creates one task record. The task is rebuilt from the "task" bundle extra, or created
 * fresh for today when none is passed; the user then sets its name, description, date, alert time,
 * follow-up action and client. The field timeInMillis holds the working date-time, which both
 * picker listeners read and update before writing their results into the shared task object.
 * Saving replaces the stored row by deleting and reinserting it under the same id and re-registers
 * its alarm when an alert time is set; deleting removes both. The back key goes through the same
 * cancel confirmation as the cancel button.
 */
package com.minedor.mobilesales.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.AlarmReceiver;
import com.minedor.utils.ItemSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("RtlHardcoded")

public class TaskView extends ActivityBack {
    private TextView nameView;
    private TextView descriptionView;
    private Button timeButton;
    private Button dateButton;
    /**
     * Working timestamp that combines the chosen day and time of day; it starts as the current
     * time.
     */
    private long timeInMillis;
    /**
     * Loaded or newly built task that every handler mutates. It is written to the database only in
     * onClickButtonSave.
     */
    private Tables.T_TASK task;
    /**
     * Action choices whose ids 0..7 equal their list positions, so setSelection(task.N_TO_DO) and
     * reading N_ACTION back both line up.
     */
    private final ArrayList<Tables.O_BASE_INFO_TYPE> actionArray = new ArrayList<>();
    private Spinner actionSpinner;
    private TextView clientName;
    private TextView clientAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.task_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.text_task_caps);
        timeInMillis = System.currentTimeMillis();

        nameView = findViewById(R.id.text_name);
        descriptionView = findViewById(R.id.text_description);
        clientName = findViewById(R.id.client_name);
        clientAddress = findViewById(R.id.client_address);

        // A null result means no task was passed in, so a new one is built in this branch.
        task = (Tables.T_TASK) DataBaseHelper.getInstance().bungleToClass(Tables.T_TASK.class, getIntent().getBundleExtra("task"));
        if (task == null) {
            task = new Tables.T_TASK();
            // A random UUID becomes the id; saving later deletes and reinserts by this id.
            task.N_ID = UUID.randomUUID().toString();
            task.N_NAME = "";
            task.N_DESCRIPTION = "";
            task.N_ALERT_TIME = 0L;
            // A new task covers the current day, starts with no alert (0), action 0 and iteration
            // 1, and has no client. Its client label reads "for all", and the address and delete
            // button are hidden because nothing is stored yet.
            task.N_BEGIN_DATE = Global.beginOfDay(timeInMillis);
            task.N_END_DATE = Global.endOfDay(task.N_BEGIN_DATE);
            task.N_ITERATION = 1;
            task.N_TO_DO = 0;
            task.N_CUSTOM = true;
            clientName.setText(R.string.text_for_all);
            clientAddress.setVisibility(View.GONE);
            findViewById(R.id.delete_button).setVisibility(View.GONE);
        } else if (!Global.isEmpty(task.N_CLIENTID)) {
            // The same N_CLIENTID is passed to both lookups; onActivityResult stores an address id
            // in this field.
            Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(task.N_CLIENTID);
            Tables.O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(task.N_CLIENTID);
            clientName.setText(client.N_NAME);
            clientAddress.setText(address.N_ADDRESS);
        }

        // An existing alert fixes the working time. Otherwise the current time of day is added to
        // the task's begin date: for example, an offset of 51,600,000 ms from beginOfDay(now)
        // places it 14h20m after N_BEGIN_DATE.
        if (task.N_ALERT_TIME != 0L)
            timeInMillis = task.N_ALERT_TIME;
        else
            timeInMillis = task.N_BEGIN_DATE + (timeInMillis - Global.beginOfDay(timeInMillis));

        dateButton = findViewById(R.id.date_picker);
        dateButton.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeInMillis);
            new ModernDatePickerDialog(TaskView.this, new OnDateSet(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        timeButton = findViewById(R.id.time_picker);
        timeButton.setOnClickListener(view -> {
            // On Android 13 and later it asks for POST_NOTIFICATIONS so the alarm can notify. The
            // callback ignores the result, and the time picker opens either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.checkPermission(TaskView.this, Manifest.permission.POST_NOTIFICATIONS, new PermissionHelper.Callback() {
                    @Override
                    public void completion(int result) {

                    }
                });
            }
            Calendar c = Calendar.getInstance();
            // With no alert yet, the picker suggests 30 minutes ahead (60*30*1000 = 1,800,000 ms),
            // so 14:20 is offered as 14:50; an existing alert is shown as is.
            if (task.N_ALERT_TIME == 0L)
                c.setTimeInMillis(timeInMillis + (60 * 30 * 1000));
            else
                c.setTimeInMillis(timeInMillis);
            // The final true selects 24-hour mode, which matches the HH:mm labels.
            new TimePickerDialog(TaskView.this, TimePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new OnTimeSet(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });

        actionSpinner = findViewById(R.id.action_spinner);
        actionArray.add(new Tables.O_BASE_INFO_TYPE(0, R.string.text_todo_nothing));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(1, R.string.text_todo_order));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(2, R.string.text_todo_return));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(3, R.string.text_todo_cash_order));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(4, R.string.text_todo_storecheck));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(5, R.string.text_todo_interview));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(6, R.string.text_todo_photo));
        actionArray.add(new Tables.O_BASE_INFO_TYPE(7, R.string.text_todo_coords));
        ItemSpinnerAdapter actionAdapter = new ItemSpinnerAdapter(TaskView.this, actionArray);
        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setSelection(task.N_TO_DO);

        nameView.setText(task.N_NAME);
        // Focus is disabled while the screen opens and restored in a posted task. This keeps the
        // field from grabbing focus on launch while still allowing touch editing afterwards.
        nameView.setFocusable(false);
        nameView.post(() -> {
            nameView.clearFocus();
            nameView.setFocusable(true);
            nameView.setFocusableInTouchMode(true);
        });

        descriptionView.setText(task.N_DESCRIPTION);
        descriptionView.setFocusable(false);
        descriptionView.post(() -> {
            descriptionView.clearFocus();
            descriptionView.setFocusable(true);
            descriptionView.setFocusableInTouchMode(true);
        });

        // The date label comes from N_BEGIN_DATE. The time label shows the alert time, or "not
        // chosen" while the alert is 0.
        dateButton.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(task.N_BEGIN_DATE));
        if (task.N_ALERT_TIME != 0)
            timeButton.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(task.N_ALERT_TIME));
        else
            timeButton.setText(R.string.text_not_chosen);

        LinearLayout clientHolder = findViewById(R.id.client_holder);
        // Opens RouteView in select mode; its result arrives in onActivityResult.
        clientHolder.setOnClickListener(view -> {
            Intent intent = new Intent(TaskView.this, RouteView.class);
            intent.putExtra("select_mode", true);
            startActivityForResult(intent, 773);
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only -1, the value of Activity.RESULT_OK, is handled; the request code is not checked.
        // The client and address are rebuilt from the "parent" and "address" bundles, and the
        // address's N_ID becomes the task's client id.
        switch (resultCode) {
            case -1:
                Tables.O_CLIENT client = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, data.getBundleExtra("parent"));
                Tables.O_ADDRESS address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, data.getBundleExtra("address"));
                clientName.setText(client.N_NAME);
                clientAddress.setText(address.N_ADDRESS);
                task.N_CLIENTID = address.N_ID;
                clientAddress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Keeps the day (and seconds) of timeInMillis and replaces the hour and minute; for example, a
     * day at 09:05 with 16:30 picked becomes that day at 16:30. Picking a time always sets the
     * alert.
     */
    private class OnTimeSet implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(timeInMillis);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            timeInMillis = c.getTimeInMillis();
            task.N_ALERT_TIME = timeInMillis;
            timeButton.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(task.N_ALERT_TIME));
        }
    }

    /**
     * Replaces year, month and day but keeps the time of day. The alert moves with the date only
     * if one was already set, so an unset alert stays 0; the begin and end dates are always
     * recomputed from the new day.
     */
    private class OnDateSet implements ModernDatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int month, int dayofMonth) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(timeInMillis);
            c.set(year, month, dayofMonth);
            timeInMillis = c.getTimeInMillis();
            if (task.N_ALERT_TIME != 0L)
                task.N_ALERT_TIME = timeInMillis;
            task.N_BEGIN_DATE = Global.beginOfDay(timeInMillis);
            task.N_END_DATE = Global.endOfDay(timeInMillis);
            dateButton.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(timeInMillis));
        }
    }

    /**
     * An empty name only shows an attention dialog with a no-op handler. Otherwise a save
     * confirmation runs; -1 is the value of DialogInterface.BUTTON_POSITIVE.
     */
    public void onClickButtonSave(View v) {
        String N_NAME = nameView.getText().toString();
        if (Global.isEmpty(N_NAME)) {
            new QuestionDialog(this, R.string.title_attention, (dialog, which) -> {
            }, R.string.alert_dialog_info_not_filled).show();
        } else {
            new QuestionDialog(this, Global.getResourceString(R.string.num_save) + " \"" + N_NAME + "\"", (dialog, which) -> {
                switch (which) {
                    case -1:
                        task.N_NAME = N_NAME;
                        task.N_DESCRIPTION = descriptionView.getText().toString();
                        task.N_TO_DO = ((Tables.O_BASE_INFO_TYPE) actionSpinner.getSelectedItem()).N_ACTION;
                        // Without a client the iteration is forced to 0; a task with a client
                        // keeps its value.
                        if (Global.isEmpty(task.N_CLIENTID))
                            task.N_ITERATION = 0;
                        // Delete-then-insert on the same N_ID acts as an update for existing tasks
                        // and as a plain insert for new ones.
                        DataBaseHelper.getInstance().delete_TASK(task.N_ID);
                        DataBaseHelper.getInstance().insertValues(task);
                        if (task.N_ALERT_TIME != 0) {
                            // The old alarm is cleared before registering, so a changed alert time
                            // does not leave the earlier alarm behind.
                            AlarmReceiver.deleteTaskAlarm(getApplicationContext(), task);
                            AlarmReceiver.registerTaskAlarm(getApplicationContext(), task);
                        }
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        break;
                }
            }).show();
        }
    }

    public void onClickButtonDelete(View v) {
        QuestionDialog deleteDialog = new QuestionDialog(this, R.string.alert_dialog_delete_task, (dialog, which) -> {
            switch (which) {
                case -1:
                    // The alarm is removed together with the row so no reminder fires for a
                    // deleted task.
                    AlarmReceiver.deleteTaskAlarm(getApplicationContext(), task);
                    DataBaseHelper.getInstance().delete_TASK(task.N_ID);
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    break;
            }
        });
        deleteDialog.show();
    }

    /**
     * Confirming discards every edit, because the task object is persisted only by save.
     */
    public void onClickButtonCancel(View v) {
        QuestionDialog cancelDialog = new QuestionDialog(this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
            switch (which) {
                case -1:
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    break;
            }
        });
        cancelDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the cancel confirmation and consumed by returning true; all other keys
        // use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickButtonCancel(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
