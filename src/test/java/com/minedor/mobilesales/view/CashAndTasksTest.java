package com.minedor.mobilesales.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/** Cash orders, cash warrants, questionnaires and tasks, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class CashAndTasksTest {

    private Context context;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getInstance();
        // the screens save through an AsyncTask: run its background part at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();   // the next test opens its own database
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the keypad button with this tag (spinner rows carry tags too, so look at buttons only). */
    private static void press(android.app.Activity activity, String tag) {
        keypadButton((ViewGroup) activity.getWindow().getDecorView(), tag).performClick();
        idle();
    }

    private static View keypadButton(ViewGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.Button && tag.equals(child.getTag()))
                return child;
            if (child instanceof ViewGroup && !(child instanceof AdapterView)) {
                View found = keypadButton((ViewGroup) child, tag);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void pressPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positive_button).performClick();
        idle();
    }

    private Tables.T_DEBTS debt(String parentId, String baseId, float sum) {
        Tables.T_DEBTS debt = new Tables.T_DEBTS();
        debt.N_NUMBER = "D-" + baseId;
        debt.N_BASE_ID = baseId;
        debt.N_TYPE = "Invoice";
        debt.N_PARENTID = parentId;
        debt.N_FORMID = "2";
        debt.N_SUM = sum;
        debt.N_DATE = System.currentTimeMillis();
        db.insertValues(debt);
        return debt;
    }

    /** The way AllDebtsView opens a cash order / warrant for the debt under the finger. */
    private Intent debtIntent(Class<?> screen, Tables.T_DEBTS debt) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("T_DEBTS", db.classToBungle(debt));
        return intent;
    }

    private float clientDebt(String parentId) {
        return db.get_DEBT_SUM_FOR_CLIENT(parentId);
    }

    // ------------------------------------------------------------------ cash order

    @Test
    public void cashOrderAgainstDebtReducesItAndWaitsForUpload() {
        Tables.T_DEBTS debt = debt("P1", "ORD-1", 100f);
        CashOrderView activity = Robolectric.buildActivity(CashOrderView.class, debtIntent(CashOrderView.class, debt)).setup().get();
        idle();
        assertEquals("100.00", ((TextView) activity.findViewById(R.id.cash_order_view_number)).getText().toString());

        press(activity, "4");
        press(activity, "0");
        activity.findViewById(R.id.button_ok).performClick();
        idle();

        assertTrue(activity.isFinishing());
        ArrayList<Tables.T_CASH_ORDERS> upload = new ArrayList<>();
        db.get_CASH_ORDERS_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        Tables.T_CASH_ORDERS order = upload.get(0);
        assertEquals(40f, order.N_SUM, 0.001);
        assertEquals("ORD-1", order.N_BASE_ID);
        assertEquals("P1", order.N_PARENTID);
        assertEquals(60f, clientDebt("P1"), 0.001);
    }

    @Test
    public void calculatorKeysComputeTheSumBeforeSaving() {
        Tables.T_DEBTS debt = debt("P2", "ORD-2", 100f);
        CashOrderView activity = Robolectric.buildActivity(CashOrderView.class, debtIntent(CashOrderView.class, debt)).setup().get();
        idle();
        String plus = context.getString(R.string.num_plus);

        press(activity, "2");          // 2 + 3 = 5
        press(activity, plus);
        press(activity, "3");
        activity.findViewById(R.id.button_ok).performClick();   // "=" first
        idle();
        assertEquals("5", ((TextView) activity.findViewById(R.id.cash_order_view_number)).getText().toString());
        assertEquals(0, countCashOrders());

        activity.findViewById(R.id.button_ok).performClick();   // then OK saves
        idle();
        assertEquals(95f, clientDebt("P2"), 0.001);
    }

    @Test
    public void calculatorKeysChainOperationsInTurn() {
        Tables.T_DEBTS debt = debt("P4", "ORD-4", 100f);
        CashOrderView activity = Robolectric.buildActivity(CashOrderView.class, debtIntent(CashOrderView.class, debt)).setup().get();
        idle();
        String plus = context.getString(R.string.num_plus);

        press(activity, "2");          // 2 + 3 + 4 - 1 = 8
        press(activity, plus);
        press(activity, "3");
        press(activity, plus);
        press(activity, "4");
        press(activity, context.getString(R.string.num_minus));
        press(activity, "1");
        activity.findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals("8", ((TextView) activity.findViewById(R.id.cash_order_view_number)).getText().toString());
    }

    @Test
    public void uploadedCashOrderIsOnlyShown() {
        Tables.T_DEBTS debt = debt("P3", "ORD-3", 100f);
        Tables.T_CASH_ORDERS uploaded = new Tables.T_CASH_ORDERS();
        uploaded.N_ID = "CO-3";
        uploaded.N_BASE_ID = "ORD-3";
        uploaded.N_PARENTID = "P3";
        uploaded.N_SUM = 30f;
        uploaded.N_DATE = System.currentTimeMillis();
        uploaded.N_UPLOAD = true;
        db.insertValues(uploaded);

        Intent intent = debtIntent(CashOrderView.class, debt);
        intent.putExtra("T_CASH_ORDERS", db.classToBungle(uploaded));   // as ClientDebtsView opens it
        CashOrderView activity = Robolectric.buildActivity(CashOrderView.class, intent).setup().get();

        press(activity, "7");
        activity.findViewById(R.id.button_ok).performClick();
        idle();

        assertEquals("30.00", ((TextView) activity.findViewById(R.id.cash_order_view_number)).getText().toString());
        assertEquals(30f, db.get_CASH_ORDER_FOR_ID("CO-3").N_SUM, 0.001);
        assertEquals(100f, clientDebt("P3"), 0.001);
    }

    private int countCashOrders() {
        ArrayList<Tables.T_CASH_ORDERS> list = new ArrayList<>();
        db.get_CASH_ORDERS_FOR_UPLOAD(list);
        return list.size();
    }

    // ------------------------------------------------------------------ cash warrant

    @Test
    public void cashWarrantPaysOutOurDebtToTheClient() {
        Tables.T_DEBTS debt = debt("P4", "PUR-4", -50f);   // we owe the client 50
        CashWarrantView activity = Robolectric.buildActivity(CashWarrantView.class, debtIntent(CashWarrantView.class, debt)).setup().get();
        idle();
        assertEquals("50.00", ((TextView) activity.findViewById(R.id.cash_order_view_number)).getText().toString());

        press(activity, "2");
        press(activity, "0");
        activity.findViewById(R.id.button_ok).performClick();
        idle();

        ArrayList<Tables.T_CASH_WARRANTS> upload = new ArrayList<>();
        db.get_CASH_WARRANTS_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        assertEquals(20f, upload.get(0).N_SUM, 0.001);
        assertEquals("PUR-4", upload.get(0).N_BASE_ID);
        assertEquals(-30f, clientDebt("P4"), 0.001);
    }

    // ------------------------------------------------------------------ questionnaire

    private void questionnaire(String id) {
        Tables.T_QUESTION_TITLE title = new Tables.T_QUESTION_TITLE();
        title.N_ID = id;
        title.N_NAME = "Shelf audit";
        title.N_BEGIN_DATE = System.currentTimeMillis() - 86400000L;
        title.N_END_DATE = System.currentTimeMillis() + 86400000L;
        ArrayList<Tables.T_QUESTION_TABLE> rows = new ArrayList<>();
        rows.add(row(id, "Shelf clean", 1, 0));
        rows.add(row(id, "Remark", 3, 1));
        db.save_T_QUESTION(title, rows);
    }

    private static Tables.T_QUESTION_TABLE row(String titleId, String name, int type, int order) {
        Tables.T_QUESTION_TABLE row = new Tables.T_QUESTION_TABLE();
        row.N_TITLE_ID = titleId;
        row.N_NAME = name;
        row.N_VALUE_TYPE = type;
        row.N_ORDER = order;
        return row;
    }

    @Test
    public void questionnaireAnsweredForClientIsSaved() {
        questionnaire("Q1");
        // as ClientAddressView opens the current questionnaire for a client address
        ArrayList<Tables.O_QUESTION_TITLE> current = new ArrayList<>();
        db.get_CURRENT_QUESTION_ARRAY(current);
        assertEquals(1, current.size());
        Tables.O_QUESTION_TITLE title = current.get(0);
        title.N_CLIENTID = "A1";
        title.N_PARENTNAME = "Shop";
        title.N_ADDRESS = "Main st. 1";
        Intent intent = new Intent(context, QuestionView.class);
        intent.putExtra("title", db.classToBungle(title));
        QuestionView activity = Robolectric.buildActivity(QuestionView.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);   // let the list build its rows
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.view_holder)).getChildAt(0).performClick();  // tick the box
        ((EditText) ((ViewGroup) list.getChildAt(1).findViewById(R.id.view_holder)).getChildAt(0)).setText("dusty");
        ((EditText) activity.findViewById(R.id.comment)).setText("visited");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());   // back asks before the answers are dropped
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.save_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        ArrayList<Tables.T_ANSWER_TITLE> answers = new ArrayList<>();
        db.get_ANSWER_TITLE_FOR_UPLOAD(answers);
        assertEquals(1, answers.size());
        Tables.T_ANSWER_TITLE answer = answers.get(0);
        assertEquals("Q1", answer.N_QUESTION_TITLE_ID);
        assertEquals("A1", answer.N_CLIENTID);
        assertEquals("visited", answer.N_COMMENT);
        ArrayList<Tables.T_ANSWER_TABLE> rows = new ArrayList<>();
        db.get_ANSWER_TABLE(answer, rows);
        assertEquals(2, rows.size());
        assertEquals("Shelf clean", rows.get(0).N_QUESTION_NAME);
        assertEquals("true", rows.get(0).N_VALUE);
        assertEquals("dusty", rows.get(1).N_VALUE);
    }

    @Test
    public void questionEditorSavesNewQuestionnaireWithItsRows() {
        QuestionEditView activity = Robolectric.buildActivity(QuestionEditView.class, new Intent(context, QuestionEditView.class)).setup().get();
        ((EditText) activity.findViewById(R.id.text_name)).setText("Price check");

        for (String row : new String[]{"Price tag present", "Shelf clean"}) {
            activity.findViewById(R.id.add_button).performClick();
            idle();
            android.app.AlertDialog rowDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rowDialog.findViewById(R.id.name)).setText(row);
            rowDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        // a row view handed back for another row edits the row it shows now
        android.widget.ListAdapter list = ((android.widget.ListView) activity.findViewById(R.id.list)).getAdapter();
        list.getView(1, list.getView(0, null, null), null).findViewById(R.id.edit).performClick();
        idle();
        android.app.AlertDialog editDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Shelf clean", ((EditText) editDialog.findViewById(R.id.name)).getText().toString());
        ((EditText) editDialog.findViewById(R.id.name)).setText("Shelf dusted");
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.save_button).performClick();
        idle();
        pressPositive();

        assertTrue(activity.isFinishing());
        ArrayList<Tables.O_QUESTION_TITLE> current = new ArrayList<>();
        db.get_CURRENT_QUESTION_ARRAY(current);
        assertEquals(1, current.size());
        assertEquals("Price check", current.get(0).N_NAME);
        ArrayList<Tables.T_QUESTION_TABLE> rows = new ArrayList<>();
        db.get_T_QUESTION_TABLE_ARRAY(rows, current.get(0).N_ID);
        assertEquals(2, rows.size());
        assertEquals("Price tag present", rows.get(0).N_NAME);
        assertEquals(1, rows.get(0).N_VALUE_TYPE);   // first type offered: yes/no
        assertEquals("Shelf dusted", rows.get(1).N_NAME);
    }

    @Test
    public void questionEditorRefusesNamelessQuestionnaire() {
        QuestionEditView activity = Robolectric.buildActivity(QuestionEditView.class, new Intent(context, QuestionEditView.class)).setup().get();
        activity.findViewById(R.id.save_button).performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(!activity.isFinishing());
        ArrayList<Tables.O_QUESTION_TITLE> current = new ArrayList<>();
        db.get_CURRENT_QUESTION_ARRAY(current);
        assertEquals(0, current.size());
    }

    // ------------------------------------------------------------------ tasks

    @Test
    public void taskWithReminderIsSavedAndAlarmSet() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TaskView activity = Robolectric.buildActivity(TaskView.class, new Intent(context, TaskView.class)).setup().get();
        ((EditText) activity.findViewById(R.id.text_name)).setText("Call the buyer");

        activity.findViewById(R.id.time_picker).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.save_button).performClick();
        idle();
        pressPositive();

        assertTrue(activity.isFinishing());
        ArrayList<?> tasks = db.getTable(Tables.T_TASK.class, Tables.T_TASK.class, "N_NAME = 'Call the buyer'", null, false);
        assertEquals(1, tasks.size());
        Tables.T_TASK task = (Tables.T_TASK) tasks.get(0);
        assertTrue(task.N_ALERT_TIME != 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(task.N_ALERT_TIME, alarm.triggerAtTime);
        assertEquals("com.minedor.utils.TASK_NOTIFICATION", shadowOf(alarm.operation).getSavedIntent().getAction());

        // the alarm comes: AlarmReceiver posts the task on the app's channel
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Call the buyer", shadowOf(posted).getContentTitle());
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));

        // a second task's alarm comes too: each notification opens its own task
        Tables.T_TASK visit = new Tables.T_TASK();
        visit.N_ID = "visit";
        visit.N_NAME = "Visit the shop";
        visit.N_ALERT_TIME = task.N_ALERT_TIME + 60_000;
        AlarmReceiver.registerTaskAlarm(context, visit);
        for (ShadowAlarmManager.ScheduledAlarm next : alarms.getScheduledAlarms())
            if (next.triggerAtTime == visit.N_ALERT_TIME)
                alarms.fireAlarm(next);
        idle();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification each : shadowOf(notifications).getAllNotifications())
            assertEquals("Visit the shop".equals(shadowOf(each).getContentTitle()) ? "visit" : task.N_ID,
                    shadowOf(each.contentIntent).getSavedIntent().getStringExtra("selectedBaseInfoId"));
    }

    @Test
    public void taskWithoutNameIsRefused() {
        TaskView activity = Robolectric.buildActivity(TaskView.class, new Intent(context, TaskView.class)).setup().get();
        activity.findViewById(R.id.save_button).performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the attention dialog
        assertTrue(!activity.isFinishing());
        assertEquals(0, db.getTable(Tables.T_TASK.class, Tables.T_TASK.class, "IFNULL(N_CUSTOM,0) = 1", null, false).size());
    }
}
