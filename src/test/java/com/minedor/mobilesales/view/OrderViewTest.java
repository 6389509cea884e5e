package com.minedor.mobilesales.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.DialerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Orders made from the day's documents and the route, through OrderView, its dialer and its Save task. */
@RunWith(RobolectricTestRunner.class)
public class OrderViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DataBaseHelper db;

    @Before
    public void setUp() {
        db = DataBaseHelper.getInstance();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        put("T_CLIENT", "N_ID", "A1", "N_PARENTID", "C1", "N_NAME", "Corner shop", "N_ADDRESS", "Main st 1",
                "N_DAYS_OF_WEEK", "001001001001001001001");
        put("T_PRICE_NAME", "N_ID", "p1", "N_NAME", "Retail");
        put("T_PRICE_NAME", "N_ID", "p2", "N_NAME", "Wholesale");
        put("T_NOMENCLATURE", "N_ID", "tea", "N_NAME", "Tea", "N_BALANCE", "100", "N_SORTORDER", "1");
        put("T_NOMENCLATURE", "N_ID", "coffee", "N_NAME", "Coffee", "N_BALANCE", "100", "N_SORTORDER", "2");
        put("T_PRICE", "N_PRICEID", "p1", "N_NOMENID", "tea", "N_PRICE", "10");
        put("T_PRICE", "N_PRICEID", "p1", "N_NOMENID", "coffee", "N_PRICE", "20");
        put("T_PRICE", "N_PRICEID", "p2", "N_NOMENID", "tea", "N_PRICE", "8");
        put("T_PRICE", "N_PRICEID", "p2", "N_NOMENID", "coffee", "N_PRICE", "15");
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();
    }

    // ------------------------------------------------------------------ helpers

    static void put(String table, String... pairs) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        DataBaseHelper.getInstance().insertValues(table, row);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order screen as DocumentsDayView / RouteView open it for a new order of the address. */
    static OrderView openNewOrder() {
        DataBaseHelper db = DataBaseHelper.getInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderView.class);
        intent.putExtra("address", db.classToBungle(db.get_ADRESSES("A1")));
        intent.putExtra("parent", db.classToBungle(db.get_OCLIENT_FOR_ID("A1")));
        OrderView view = Robolectric.buildActivity(OrderView.class, intent).setup().get();
        idle();
        return view;
    }

    private static ListView list(OrderView view) {
        return view.findViewById(R.id.order_view_selection_list);
    }

    private static Tables.O_NOMENCLATURE item(OrderView view, String name) {
        ListView list = list(view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Tables.O_NOMENCLATURE n = (Tables.O_NOMENCLATURE) list.getAdapter().getItem(i);
            if (name.equals(n.N_NAME)) return n;
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** A tap on the product opens the dialer; the digits and OK give the quantity back to the order. */
    private static void enter(OrderView view, String name, String digits) throws InterruptedException {
        ListView list = list(view);
        list.performItemClick(null, positionOf(list, name), 0);
        Dialog dialog = awaitDialer();
        for (char digit : digits.toCharArray())
            dialog.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
    }

    static Dialog awaitDialer() throws InterruptedException {
        Dialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {   // the dialer reads the units off the main thread
            Thread.sleep(10);
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof DialerDialog && latest.isShowing()) dialog = latest;
        }
        assertNotNull("the dialer did not open", dialog);
        return dialog;
    }

    /** The document's barcode button with a typed code (manual_barcode is on by default); gives the product the dialer opens for. */
    static String typeBarcode(Activity screen, String code) throws InterruptedException {
        screen.findViewById(R.id.button_scancode).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText(code);
        ShadowToast.reset();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (screen.getString(R.string.toast_not_found).equals(ShadowToast.getTextOfLatestToast()))
            return null;
        Dialog dialer = awaitDialer();
        dialer.dismiss();
        return ((TextView) dialer.findViewById(R.id.choice_dial_version_view_nomen_name)).getText().toString();
    }

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Tables.O_NOMENCLATURE) list.getAdapter().getItem(i)).N_NAME)) return i;
        return -1;
    }

    private static String total(OrderView view) {
        return ((TextView) view.findViewById(R.id.order_view_total_sum)).getText().toString();
    }

    private ArrayList<Tables.O_DOCUMENT> todaysOrders() {
        ArrayList<Tables.O_DOCUMENT> orders = new ArrayList<>();
        long now = System.currentTimeMillis();
        db.get_ORDERS_PER_DAY(now, now, orders, 0);
        return orders;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void orderMadeFromTheDayTileThroughTheRouteIsSavedWithItsSum() throws InterruptedException {
        // MainFrame's orders tile, then its add button: the route is asked for a client
        Intent tile = new Intent(context, DocumentsDayView.class).putExtra("DOCUMENT_TYPE", 0);
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class, tile).setup().get();
        day.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult forRoute = shadowOf(day).getNextStartedActivityForResult();
        assertEquals(RouteView.class.getName(), forRoute.intent.getComponent().getClassName());

        RouteView route = Robolectric.buildActivity(RouteView.class, forRoute.intent).setup().get();
        ListView clients = route.findViewById(R.id.list_view);
        clients.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(route).getResultCode());
        shadowOf(day).receiveResult(forRoute.intent, Activity.RESULT_OK, shadowOf(route).getResultIntent());

        Intent editor = shadowOf(day).getNextStartedActivity();
        assertEquals(OrderView.class.getName(), editor.getComponent().getClassName());
        OrderView order = Robolectric.buildActivity(OrderView.class, editor).setup().get();
        idle();
        assertEquals("Corner shop", ((TextView) order.findViewById(R.id.order_view_client_name)).getText().toString());

        enter(order, "Tea", "3");
        enter(order, "Coffee", "2");
        order.findViewById(R.id.save_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();   // close the document
        idle();
        assertTrue(order.isFinishing());

        ArrayList<Tables.O_DOCUMENT> orders = todaysOrders();
        assertEquals(1, orders.size());
        assertEquals("A1", orders.get(0).N_CLIENTID);
        assertEquals("p1", orders.get(0).N_PRICEID);
        assertEquals(3 * 10 + 2 * 20, orders.get(0).N_SUM, 0.001);
        ArrayList<Tables.T_ORDER_TABLE> rows = new ArrayList<>();
        db.get_ORDER_TABLE(db.get_ORDER_TITLE(orders.get(0).N_ID), rows);
        assertEquals(2, rows.size());
    }

    @Test
    public void dayViewListsTheDaysOrdersAndOpensTheOneAskedForWithItsClientWhoseLineIsChanged() throws InterruptedException {
        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "O1";
        title.N_CLIENTID = "A1";
        title.N_PARENTID = "C1";
        title.N_DATE = System.currentTimeMillis();
        ArrayList<Tables.O_NOMENCLATURE> lines = new ArrayList<>();
        Tables.O_NOMENCLATURE tea = new Tables.O_NOMENCLATURE();
        tea.N_ID = "tea";
        tea.N_NUMBER = 1;
        tea.N_PRICE = 10;
        lines.add(tea);
        assertTrue(db.save_ORDER(title, lines));

        // as MainFrame's search and AllDebtsView open a document
        Intent intent = new Intent(context, DocumentsDayView.class).putExtra("DOCUMENT_TYPE", 0)
                .putExtra("timeInMillis", title.N_DATE).putExtra("N_ID", "O1");
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class, intent).setup().get();
        assertEquals(1, ((ListView) day.findViewById(R.id.documents_list)).getAdapter().getCount());
        Intent editor = shadowOf(day).getNextStartedActivity();
        assertEquals(OrderView.class.getName(), editor.getComponent().getClassName());
        assertEquals("O1", editor.getBundleExtra("orderTitle").getString("N_ID"));
        assertEquals("C1", editor.getBundleExtra("parent").getString("N_PARENTID"));
        assertEquals("A1", editor.getBundleExtra("address").getString("N_ID"));

        // a line changed: the dialer shows the product's history (this order), and the new quantity is saved
        OrderView order = Robolectric.buildActivity(OrderView.class, editor).setup().get();
        idle();
        enter(order, "Tea", "4");
        RecyclerView history = ShadowDialog.getLatestDialog().findViewById(R.id.recycled_view);
        for (int i = 0; i < 200 && (history.getAdapter() == null || history.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, history.getAdapter().getItemCount());
        order.findViewById(R.id.save_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        idle();
        ArrayList<Tables.T_ORDER_TABLE> rows = new ArrayList<>();
        db.get_ORDER_TABLE(db.get_ORDER_TITLE("O1"), rows);
        assertEquals(4f, rows.get(0).N_NUMBER, 0);

        // another day has none
        intent = new Intent(context, DocumentsDayView.class).putExtra("DOCUMENT_TYPE", 0)
                .putExtra("timeInMillis", title.N_DATE - 2 * 24 * 3600 * 1000L);
        day = Robolectric.buildActivity(DocumentsDayView.class, intent).setup().get();
        assertEquals(0, ((ListView) day.findViewById(R.id.documents_list)).getAdapter().getCount());
    }

    @Test
    public void typedBarcodeIsFoundAmongAllGoodsOrOnlyInTheChosenAssortment() throws InterruptedException {
        put("T_ASSORTMENT", "N_ID", "hot", "N_NAME", "Hot drinks");
        db.execSimpleQueryFast("UPDATE T_NOMENCLATURE SET N_BARCODE = '4600001', N_ASSORTMENTID = 'hot' WHERE N_ID = 'tea'");
        db.execSimpleQueryFast("UPDATE T_NOMENCLATURE SET N_BARCODE = '4600002' WHERE N_ID = 'coffee'");
        OrderView order = openNewOrder();
        Spinner assortments = order.findViewById(R.id.order_view_assort_spinner);
        assertEquals("NULL", ((Tables.T_ASSORTMENT) assortments.getSelectedItem()).N_ID);
        assertTrue(typeBarcode(order, "4600002").startsWith("Coffee"));

        assortments.setSelection(1);   // Hot drinks
        idle();
        assertEquals(null, typeBarcode(order, "4600002"));
        assertTrue(typeBarcode(order, "4600001").startsWith("Tea"));
    }

    @Test
    public void searchFindsGoodsTypedWithCapitals() {
        OrderView order = openNewOrder();
        ((EditText) order.findViewById(R.id.search)).setText("Tea");
        idle();
        assertEquals(1, list(order).getAdapter().getCount());
        assertEquals("Tea", item(order, "Tea").N_NAME);
    }

    @Test
    public void routeShowsTheClientsOfTheDayAndReturnsTheAddressPicked() {
        put("T_CLIENT", "N_ID", "A2", "N_PARENTID", "C2", "N_NAME", "Tuesday kiosk", "N_DAYS_OF_WEEK", "000001000000000000000");
        long monday = new GregorianCalendar(2024, 0, 1, 12, 0).getTimeInMillis();
        Intent intent = new Intent(context, RouteView.class).putExtra("select_mode", true).putExtra("timeInMillis", monday);
        RouteView route = Robolectric.buildActivity(RouteView.class, intent).setup().get();
        ListView clients = route.findViewById(R.id.list_view);
        assertEquals(1, clients.getAdapter().getCount());
        assertEquals("Corner shop", ((Tables.O_CLIENT) clients.getAdapter().getItem(0)).N_NAME);

        ((Spinner) route.findViewById(R.id.day_spinner)).setSelection(2);   // Tuesday: both
        idle();
        assertEquals(2, clients.getAdapter().getCount());
        assertEquals("Tuesday kiosk", ((Tables.O_CLIENT) clients.getAdapter().getItem(1)).N_NAME);

        clients.performItemClick(null, 1, 1);
        assertTrue(route.isFinishing());
        Intent result = shadowOf(route).getResultIntent();
        assertEquals("A2", result.getBundleExtra("address").getString("N_ID"));
        assertEquals("C2", result.getBundleExtra("parent").getString("N_PARENTID"));
    }

    // ------------------------------------------------------------------ rules of the order

    @Test
    public void requiredDiscountComesWithTheSumLimitAndGoesBelowIt() throws InterruptedException {
        put("T_DISCOUNT_ORDER", "N_ID", "d5", "N_SUM_LIMIT", "50", "N_DISCOUNT_PERCENT", "5", "N_REQUIRED", "1");
        OrderView order = openNewOrder();

        enter(order, "Tea", "3");                      // 30: under the limit
        assertEquals(0f, item(order, "Tea").N_DISCOUNT_PERCENT, 0);
        assertEquals(Global.currency(30), total(order));

        enter(order, "Coffee", "2");                   // 70: 5 % off every line
        assertEquals(5f, item(order, "Tea").N_DISCOUNT_PERCENT, 0);
        assertEquals(Global.currency(66.5f), total(order));
    }

    @Test
    public void priceTypeComesFromTheContractAndControlOfPriceLocksIt() throws InterruptedException {
        put("T_CONTRACT", "N_ID", "k1", "N_PARENTID", "C1", "N_NAME", "Wholesale contract", "N_FORMID", "1", "N_PRICEID", "p2");
        Global.preferences.edit().putBoolean("control_of_price", true).commit();
        OrderView order = openNewOrder();

        Spinner prices = order.findViewById(R.id.order_view_price_name_spinner);
        assertEquals("p2", ((Tables.T_PRICE_NAME) prices.getSelectedItem()).N_ID);
        assertFalse(prices.isEnabled());
        assertEquals(8f, item(order, "Tea").N_PRICE, 0.001);
        enter(order, "Tea", "3");
        assertEquals(Global.currency(24), total(order));
    }

    @Test
    public void quantityOffThePackagingIsRoundedToWholePackages() throws InterruptedException {
        db.execSimpleQueryFast("UPDATE T_NOMENCLATURE SET N_PACKING = 6 WHERE N_ID = 'tea'");
        Global.preferences.edit().putBoolean("control_of_packaging", true).commit();
        OrderView order = openNewOrder();

        enter(order, "Tea", "5");
        assertEquals(context.getString(R.string.toast_control_packaging), ShadowToast.getTextOfLatestToast());
        assertEquals(6f, item(order, "Tea").N_NUMBER, 0);

        enter(order, "Tea", "12");                     // two whole packages pass as they are
        assertEquals(12f, item(order, "Tea").N_NUMBER, 0);
    }

    @Test
    public void orderMissingARequiredFieldIsNotSaved() throws InterruptedException {
        put("T_DYNAMIC_FIELD", "N_ID", "f1", "N_TITLE", "Delivery note", "N_TYPE", "1",
                "N_DOCUMENT_TABLE", "T_ORDER_TITLE", "N_REQUIRED", "1");
        OrderView order = openNewOrder();
        enter(order, "Tea", "1");

        order.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Delivery note"));
        assertFalse(order.isFinishing());
        assertEquals(0, todaysOrders().size());
    }
}
