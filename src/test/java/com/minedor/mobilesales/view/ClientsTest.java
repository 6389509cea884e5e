package com.minedor.mobilesales.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The client card, editing clients, route order, the calls journal and the upload journal. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DataBaseHelper db;

    @Before
    public void setUp() {
        db = DataBaseHelper.getInstance();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row as the exchange loads it: table name and field/value pairs. */
    private void load(String table, String... fieldsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2)
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        db.insertValues(table, row);
    }

    private void loadAddress(String id, String parentId, String name, String address, String days) {
        load("T_CLIENT", "N_ID", id, "N_PARENTID", parentId, "N_NAME", name, "N_ADDRESS", address,
                "N_DAYS_OF_WEEK", days, "N_DEFAULT_PRICEID", "PR1");
    }

    private static void press(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of one view in every row of a list, as its adapter draws them. */
    private static List<String> rows(ListView list, int textId) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            result.add(text(list.getAdapter().getView(i, null, list), textId));
        return result;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The screen of one tab of the card, started with the intent the card gives that tab (Robolectric's TabHost keeps it unstarted). */
    private static <T extends Activity> T openTab(ClientView card, String tag, Class<T> screen) {
        TabHost tabs = card.findViewById(R.id.client_detail_tabhost);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(tag));
        Intent content = spec.getContentAsIntent();
        assertEquals(screen.getName(), content.getComponent().getClassName());
        T tab = Robolectric.buildActivity(screen, content).setup().get();
        shadowOf(tab).setParent(card);
        idle();
        return tab;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ------------------------------------------------------------------ client card

    @Test
    public void clientCardShowsAddressesContractsDebtsAndOrders() {
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        loadAddress("A2", "P1", "Client One", "Second st 2", "000001000000000000000");
        load("T_CONTRACT", "N_ID", "K1", "N_PARENTID", "P1", "N_NAME", "Contract 7", "N_FORM", "F2");
        load("T_DEBTS", "N_NUMBER", "INV-5", "N_PARENTID", "P1", "N_TYPE", "Invoice", "N_SUM", "150", "N_DATE", "" + System.currentTimeMillis());
        load("T_ORDER_TITLE", "N_ID", "O1", "N_CLIENTID", "A1", "N_PARENTID", "P1", "N_SUM", "99", "N_FORMID", "2", "N_DATE", "" + System.currentTimeMillis());

        // as MainFrame opens the client chosen in SearchView
        Intent intent = new Intent(context, ClientView.class);
        intent.putExtra("parent", db.classToBungle(db.get_OCLIENT_FOR_ID("A1")));
        intent.putExtra("N_ID", "A1");
        ClientView card = Robolectric.buildActivity(ClientView.class, intent).setup().get();
        idle();
        assertEquals("Client One", text(card.getWindow().getDecorView(), R.id.client_detal_client_name));

        ListView addresses = openTab(card, "address", ClientAddressView.class).findViewById(R.id.addresses_list);
        List<String> streets = rows(addresses, R.id.address_list_uppertext);
        assertEquals(2, streets.size());
        assertTrue(streets.containsAll(Arrays.asList("Main st 1", "Second st 2")));
        ListView contracts = openTab(card, "contract", ClientContractView.class).findViewById(R.id.contract_list);
        assertEquals(Collections.singletonList("Contract 7"), rows(contracts, R.id.contract_list_uppertext));
        List<String> debts = rows(openTab(card, "debts", ClientDebtsView.class).findViewById(R.id.debts_list), R.id.debts_list_uppertext2);
        assertEquals(1, debts.size());
        assertTrue(debts.get(0).contains("INV-5"));
        ListView orders = openTab(card, "document", ClientOrdersView.class).findViewById(R.id.documents_list);
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals("O1", ((Tables.T_ORDER_TITLE) orders.getAdapter().getItem(0)).N_ID);

        // an address opens its details
        addresses.getAdapter().getView(streets.indexOf("Main st 1"), null, addresses).performClick();
        Intent details = shadowOf(card).getNextStartedActivity();
        assertEquals(AddressDetailView.class.getName(), details.getComponent().getClassName());
        assertEquals("A1", details.getBundleExtra("address").getString("N_ID"));
    }

    @Test
    public void addressDetailsShowTheEditedAddress() {
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        // as ClientAddressView opens an address
        Intent intent = new Intent(context, AddressDetailView.class);
        intent.putExtra("client", db.classToBungle(db.get_OCLIENT_FOR_ID("A1")));
        intent.putExtra("address", db.classToBungle(db.get_ADRESSES("A1")));
        AddressDetailView details = Robolectric.buildActivity(AddressDetailView.class, intent).setup().get();
        View screen = details.getWindow().getDecorView();
        assertEquals("Main st 1", text(screen, R.id.client_address));

        details.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(EditClientView.class.getName(), edit.getComponent().getClassName());
        assertEquals("A1", edit.getBundleExtra("address").getString("N_ID"));

        loadAddress("A1", "P1", "Client One", "Harbour rd 9", "001000000000000000000");   // what the editor saved
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertEquals("Harbour rd 9", text(screen, R.id.client_address));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    // ------------------------------------------------------------------ editing clients

    private EditClientView openEditor(String addressId) {
        // as CallsJournal and AddressDetailView open an address for editing
        Tables.T_CLIENT row = db.get_CLIENT_FOR_ID(addressId);
        Intent intent = new Intent(context, EditClientView.class);
        intent.putExtra("client", db.classToBungle(new Tables.O_CLIENT(row)));
        intent.putExtra("address", db.classToBungle(new Tables.O_ADDRESS(row)));
        return Robolectric.buildActivity(EditClientView.class, intent).setup().get();
    }

    private ListView uploadList() {
        UploadJournal journal = Robolectric.buildActivity(UploadJournal.class).setup().get();
        idle();
        return journal.findViewById(R.id.list_view);
    }

    @Test
    public void editedClientIsWaitingInUploadJournal() {
        load("T_PRICE_NAME", "N_ID", "PR1", "N_NAME", "Base");
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        assertEquals(0, uploadList().getAdapter().getCount());

        EditClientView editor = openEditor("A1");
        ((EditText) editor.findViewById(R.id.text_name)).setText("Client Renamed");
        editor.findViewById(R.id.save_button).performClick();
        idle();
        press(R.id.positive_button);
        assertTrue(editor.isFinishing());

        ListView list = uploadList();
        assertEquals(1, list.getAdapter().getCount());
        Tables.E_UPLOAD item = (Tables.E_UPLOAD) list.getAdapter().getItem(0);
        assertEquals("Client Renamed", item.N_DESCRIPTION);
        assertEquals(context.getString(R.string.text_waiting_upload), text(list.getAdapter().getView(0, null, list), R.id.status_view));
        assertEquals("Main st 1", db.get_CLIENT_FOR_ID("A1").N_ADDRESS);
    }

    @Test
    public void newClientGetsItsOwnContract() {
        load("T_PRICE_NAME", "N_ID", "PR1", "N_NAME", "Base");
        EditClientView editor = Robolectric.buildActivity(EditClientView.class).setup().get();
        ((EditText) editor.findViewById(R.id.text_name)).setText("New Shop");
        ((EditText) editor.findViewById(R.id.text_address)).setText("Market sq 3");
        android.widget.Spinner price = editor.findViewById(R.id.spinner_price);
        price.getAdapter().getDropDownView(0, null, price);   // opening the list shows the real items
        price.setSelection(0);
        editor.findViewById(R.id.save_button).performClick();
        idle();
        press(R.id.positive_button);

        Tables.T_CLIENT saved = db.get_ALL_T_CLIENT().get(0);
        assertEquals("New Shop", saved.N_NAME);
        assertTrue(saved.N_NEW);
        assertEquals(saved.N_ID, saved.N_PARENTID);
        ArrayList<Tables.T_CONTRACT> contracts = new ArrayList<>();
        db.get_CONTRACT(saved.N_PARENTID, contracts);
        assertEquals(1, contracts.size());
    }

    @Test
    public void clientWithoutNameIsNotSaved() {
        load("T_PRICE_NAME", "N_ID", "PR1", "N_NAME", "Base");
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        EditClientView editor = openEditor("A1");
        ((EditText) editor.findViewById(R.id.text_name)).setText("");
        editor.findViewById(R.id.save_button).performClick();
        idle();

        assertEquals(context.getString(R.string.alert_dialog_info_not_filled),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_view));
        assertEquals("Client One", db.get_CLIENT_FOR_ID("A1").N_NAME);
        assertEquals(0, uploadList().getAdapter().getCount());
    }

    // ------------------------------------------------------------------ route order

    /** The route (tile 257) opens the order of the day it shows; dragged and saved, the route follows it. */
    @Test
    public void clientsDraggedToNewOrderKeepIt() {
        loadAddress("C1", "P1", "Alpha", "a", "001001001001001001001");   // the same place on every day
        loadAddress("C2", "P2", "Beta", "b", "002002002002002002002");
        loadAddress("C3", "P3", "Gamma", "c", "003003003003003003003");
        RouteView route = Robolectric.buildActivity(RouteView.class, new Intent(context, RouteView.class)).setup().get();
        Spinner days = route.findViewById(R.id.day_spinner);
        int day = days.getSelectedItemPosition() % 7 + 1;                 // the day after today
        days.setSelection(day);
        idle();
        route.findViewById(R.id.sort_button).performClick();
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(day, intent.getIntExtra("dayOfWeek", 0));
        SortClientView sort = Robolectric.buildActivity(SortClientView.class, intent).setup().get();
        idle();
        DragSortListView list = sort.findViewById(R.id.drag_list);
        layout(list);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(list, R.id.name));

        // take Alpha by its handle and drop it on the last row
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float from = first.getTop() + first.getHeight() / 2f;
        View last = list.getChildAt(2);
        float to = last.getTop() + last.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        touch(list, MotionEvent.ACTION_MOVE, x, (from + to) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rows(list, R.id.name));

        sort.findViewById(R.id.save_button).performClick();
        idle();
        press(R.id.positive_button);
        List<String> saved = new ArrayList<>();
        for (Tables.T_CLIENT c : db.get_T_CLIENT_FOR_DAY_OF_WEEK(day))
            saved.add(c.N_NAME);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), saved);
        shadowOf(route).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rows(route.findViewById(R.id.list_view), R.id.client_name));
    }

    // ------------------------------------------------------------------ all debts (tile 260)

    @Test
    public void allDebtsShowTheDaysOfDelayOfTheContract() {
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        load("T_CONTRACT", "N_ID", "K1", "N_PARENTID", "P1", "N_NAME", "Contract 7", "N_DAY_OF_DELAY", "14");
        load("T_DEBTS", "N_NUMBER", "INV-5", "N_PARENTID", "P1", "N_SUM", "150", "N_DATE", "" + System.currentTimeMillis());
        AllDebtsView debts = Robolectric.buildActivity(AllDebtsView.class).setup().get();
        idle();
        ListView list = debts.findViewById(R.id.all_debts_list);
        assertEquals("Day of delay: 14", text(list.getAdapter().getView(0, null, list), R.id.debts_list_day_of_delay));
    }

    // ------------------------------------------------------------------ calls

    private void loadMissedCall() {
        loadAddress("A1", "P1", "Client One", "Main st 1", "001000000000000000000");
        load("T_PHONE_CALLS", "N_ID", "CALL1", "N_PHONE_NUMBER", "+100200", "N_CLIENT_ID", "A1",
                "N_DATE", "" + System.currentTimeMillis(), "N_MISSED", "1", "N_VIEWED", "0");
    }

    @Test
    public void loggedCallIsListedAndOpensTheClient() {
        // the calls are logged by the companion app
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.minedor.mobilesalescompanion";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(context.getPackageManager()).installPackage(companion);
        loadMissedCall();
        assertEquals(1, db.getCallsBallon());

        CallsJournal calls = Robolectric.buildActivity(CallsJournal.class).setup().get();
        idle();
        ListView list = calls.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Client One", text(row, R.id.title));
        assertEquals("Main st 1", text(row, R.id.description));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, db.getCallsBallon());   // the missed call has been seen

        list.performItemClick(row, 0, 0);
        Intent edit = shadowOf(calls).getNextStartedActivity();
        assertEquals(EditClientView.class.getName(), edit.getComponent().getClassName());
        assertEquals("A1", edit.getBundleExtra("address").getString("N_ID"));
    }

    @Test
    public void callsNeedTheCompanionApp() {
        loadMissedCall();
        CallsJournal calls = Robolectric.buildActivity(CallsJournal.class).setup().get();
        idle();
        assertEquals(0, ((ListView) calls.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(context.getString(R.string.attention_companion_need_install), text(calls.getWindow().getDecorView(), R.id.text_view_empty));
    }

    // ------------------------------------------------------------------ upload journal

    /** Deletes the only item of the upload journal, leaves the screen and answers the save question. */
    private void deleteChangedClientAndLeave(int answer) {
        Tables.T_CLIENT changed = new Tables.T_CLIENT();
        changed.N_ID = "A1";
        changed.N_PARENTID = "P1";
        changed.N_NAME = "Changed client";
        changed.N_CHANGED = true;
        db.insertValues(changed);

        UploadJournal journal = Robolectric.buildActivity(UploadJournal.class).setup().get();
        idle();
        ListView list = journal.findViewById(R.id.list_view);
        layout(list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getAdapter().getCount());

        journal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        press(answer);
    }

    @Test
    public void deletedUploadItemIsDoneWhenSaved() {
        deleteChangedClientAndLeave(R.id.positive_button);
        ArrayList<Tables.T_CLIENT> updates = new ArrayList<>();
        db.get_CLIENT_UPDATES(updates);
        assertEquals(0, updates.size());
        assertEquals(0, uploadList().getAdapter().getCount());
    }

    @Test
    public void deletedUploadItemComesBackWhenNotSaved() {
        deleteChangedClientAndLeave(R.id.negative_button);
        assertEquals(1, uploadList().getAdapter().getCount());
    }

}
