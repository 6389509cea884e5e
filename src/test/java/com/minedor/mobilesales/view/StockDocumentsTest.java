package com.minedor.mobilesales.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.DialerDialog;
import com.minedor.utils.HalfSlidingDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Returns, stock checks, inventories and purchases, opened as DocumentsDayView opens them and saved through their screens. */
@RunWith(RobolectricTestRunner.class)
public class StockDocumentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DataBaseHelper db;

    @Before
    public void setUp() {
        db = DataBaseHelper.getInstance();
        // the screens load and save through AsyncTasks: run their background part at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Tables.T_CLIENT client = new Tables.T_CLIENT();
        client.N_ID = "A1";
        client.N_PARENTID = "P1";
        client.N_NAME = "Corner shop";
        client.N_ADDRESS = "Main st. 1";
        db.insertValues(client);
        nomen("N1", "Milk", 10f, 0f);
        nomen("N2", "Bread", 4f, 0f);
        priceName();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();   // the next test opens its own database
    }

    // ------------------------------------------------------------------ data

    private void nomen(String id, String name, float balance, float packing) {
        Tables.T_NOMENCLATURE n = new Tables.T_NOMENCLATURE();
        n.N_ID = id;
        n.N_NAME = name;
        n.N_BALANCE = balance;
        n.N_PACKING = packing;
        n.N_BASIC_UNIT_NAME = "pcs";
        db.insertValues(n);
    }

    /** The price type: every document screen picks one. */
    private void priceName() {
        Tables.T_PRICE_NAME priceName = new Tables.T_PRICE_NAME();
        priceName.N_ID = "PR1";
        priceName.N_NAME = "Buying";
        db.insertValues(priceName);
    }

    /** The prices of the price type and a contract of partner P1 that names it. */
    private void priceAndContract() {
        for (String id : new String[]{"N1", "N2"}) {
            Tables.T_PRICE price = new Tables.T_PRICE();
            price.N_PRICEID = "PR1";
            price.N_NOMENID = id;
            price.N_PRICE = 2.5f;
            db.insertValues(price);
        }
        Tables.T_CONTRACT contract = new Tables.T_CONTRACT();
        contract.N_ID = "C1";
        contract.N_PARENTID = "P1";
        contract.N_NAME = "Supply";
        contract.N_PRICEID = "PR1";
        db.insertValues(contract);
    }

    private void remains(String warehouseId, String nomenId, float number) {
        Tables.T_WAREHOUSE warehouse = new Tables.T_WAREHOUSE();
        warehouse.N_ID = warehouseId;
        warehouse.N_NAME = "Store " + warehouseId;
        db.insertValues(warehouse);
        Tables.T_REMAINS remains = new Tables.T_REMAINS();
        remains.N_WAREHOUSEID = warehouseId;
        remains.N_NOMENID = nomenId;
        remains.N_NUMBER = number;
        db.insertValues(remains);
    }

    private float balance(String nomenId) {
        return ((Tables.T_NOMENCLATURE) db.getTable(Tables.T_NOMENCLATURE.class, Tables.T_NOMENCLATURE.class,
                "N_ID = '" + nomenId + "'", null, false).get(0)).N_BALANCE;
    }

    private float remainsOf(String warehouseId, String nomenId) {
        return ((Tables.T_REMAINS) db.getTable(Tables.T_REMAINS.class, Tables.T_REMAINS.class,
                "N_WAREHOUSEID = '" + warehouseId + "' AND N_NOMENID = '" + nomenId + "'", null, false).get(0)).N_NUMBER;
    }

    private <T> ArrayList<T> rows(Class<T> table, String titleId) {
        @SuppressWarnings("unchecked")
        ArrayList<T> rows = (ArrayList<T>) db.getTable(table, table, "N_TITLEID = '" + titleId + "'", "N_LINE_NUMBER", false);
        return rows;
    }

    // ------------------------------------------------------------------ driving the screens

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tile's journal of the day: a new document, for a client chosen on the route where the type needs one. */
    static Intent newDocument(int documentType) {
        DataBaseHelper db = DataBaseHelper.getInstance();
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentsDayView.class).putExtra("DOCUMENT_TYPE", documentType)).setup().get();
        day.onClickAdd(null);
        Intent started = shadowOf(day).getNextStartedActivity();
        if (documentType != 12) {
            assertEquals(RouteView.class.getName(), started.getComponent().getClassName());
            Intent chosen = new Intent()
                    .putExtra("address", db.classToBungle(db.get_ADRESSES("A1")))
                    .putExtra("parent", db.classToBungle(db.get_OCLIENT_FOR_ID("A1")));
            shadowOf(day).receiveResult(started, Activity.RESULT_OK, chosen);
            started = shadowOf(day).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }

    /** The journal of the day opening a saved document, as MainFrame asks it to with "N_ID". */
    private Intent savedDocument(int documentType, String id) {
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class, new Intent(context, DocumentsDayView.class)
                .putExtra("DOCUMENT_TYPE", documentType).putExtra("N_ID", id)).setup().get();
        Intent started = shadowOf(day).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    static <A extends Activity> A open(Class<A> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();   // the goods list is loaded after the first layout
        return activity;
    }

    private static Tables.O_NOMENCLATURE row(ListView list, String nomenId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Tables.O_NOMENCLATURE item = (Tables.O_NOMENCLATURE) list.getAdapter().getItem(i);
            if (nomenId.equals(item.N_ID))
                return item;
        }
        return null;
    }

    /** Taps the goods row and types the quantity into the dialer that opens. */
    private static void enter(ListView list, String nomenId, String keys) throws InterruptedException {
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (nomenId.equals(((Tables.O_NOMENCLATURE) list.getAdapter().getItem(i)).N_ID))
                position = i;
        assertTrue(nomenId + " is listed", position != -1);
        list.performItemClick(null, position, 0);
        Dialog dialer = null;
        for (int i = 0; i < 500 && dialer == null; i++) {   // the dialer reads the units off the main thread first
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof DialerDialog && latest.isShowing())
                dialer = latest;
            else
                Thread.sleep(10);
        }
        assertNotNull("the dialer opens", dialer);
        String name = ((Tables.O_NOMENCLATURE) list.getAdapter().getItem(position)).N_NAME;
        assertTrue("the dialer shows " + name, ((TextView) dialer.findViewById(R.id.choice_dial_version_view_nomen_name))
                .getText().toString().startsWith(name));
        for (char key : keys.toCharArray())
            dialer.getWindow().getDecorView().findViewWithTag(String.valueOf(key)).performClick();
        dialer.findViewById(R.id.button_ok).performClick();
        idle();
    }

    /** Saves from the open bottom panel and answers "close the document?" with yes. */
    private static void save(Activity activity) {
        ((HalfSlidingDrawer) activity.findViewById(R.id.half_drawer)).open();
        activity.findViewById(R.id.save_button).performClick();
        idle();
        Dialog close = ShadowDialog.getLatestDialog();
        assertTrue("asked to close", close.isShowing() && close.findViewById(R.id.positive_button) != null);
        close.findViewById(R.id.positive_button).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ return

    @Test
    public void returnIsSavedForUploadAndReadBack() throws Exception {
        ReturnView activity = open(ReturnView.class, newDocument(2));
        enter(activity.findViewById(R.id.return_view_selection_list), "N1", "3");
        ((EditText) activity.findViewById(R.id.return_view_comment)).setText("torn packs");
        save(activity);

        ArrayList<Tables.T_RETURN_TITLE> upload = new ArrayList<>();
        db.get_RETURN_TITLE_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        Tables.T_RETURN_TITLE title = upload.get(0);
        assertEquals("A1", title.N_CLIENTID);
        assertEquals("P1", title.N_PARENTID);
        assertEquals("torn packs", title.N_COMMENT);
        ArrayList<Tables.T_RETURN_TABLE> lines = rows(Tables.T_RETURN_TABLE.class, title.N_ID);
        assertEquals(1, lines.size());
        assertEquals("N1", lines.get(0).N_NOMENID);
        assertEquals(3f, lines.get(0).N_NUMBER, 0.001);
        assertEquals(13f, balance("N1"), 0.001);   // returned goods come back to stock

        ReturnView again = open(ReturnView.class, savedDocument(2, title.N_ID));
        assertEquals(3f, row(again.findViewById(R.id.return_view_selection_list), "N1").N_NUMBER, 0.001);
        assertEquals("torn packs", ((TextView) again.findViewById(R.id.return_view_comment)).getText().toString());
        save(again);   // saved once more: the stock is not counted twice
        assertEquals(13f, balance("N1"), 0.001);
        assertEquals(1, rows(Tables.T_RETURN_TABLE.class, title.N_ID).size());
    }

    @Test
    public void returnWithoutBasisIsRefusedWhenTheSettingsDemandOne() {
        Global.preferences.edit().putBoolean("disable_returns_without_base", true).commit();
        ReturnView activity = open(ReturnView.class, newDocument(2));
        int toasts = ShadowToast.shownToastCount();   // a new return without basis is warned about at once
        ((HalfSlidingDrawer) activity.findViewById(R.id.half_drawer)).open();
        activity.findViewById(R.id.save_button).performClick();
        idle();

        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.toast_disable_return_without_basis), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ArrayList<Tables.T_RETURN_TITLE> upload = new ArrayList<>();
        db.get_RETURN_TITLE_FOR_UPLOAD(upload);
        assertEquals(0, upload.size());
        assertEquals(10f, balance("N1"), 0.001);
    }

    // ------------------------------------------------------------------ stock check

    @Test
    public void stockCheckIsSavedForUpload() throws Exception {
        StorecheckView activity = open(StorecheckView.class, newDocument(3));
        enter(activity.findViewById(R.id.storecheck_view_selection_list), "N2", "5");
        save(activity);

        ArrayList<Tables.T_STORECHECK_TITLE> upload = new ArrayList<>();
        db.get_STORECHECK_TITLE_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        assertEquals("A1", upload.get(0).N_CLIENTID);
        ArrayList<Tables.T_STORECHECK_TABLE> lines = rows(Tables.T_STORECHECK_TABLE.class, upload.get(0).N_ID);
        assertEquals(1, lines.size());
        assertEquals("N2", lines.get(0).N_NOMENID);
        assertEquals(5f, lines.get(0).N_BALANCE, 0.001);
        assertEquals(4f, balance("N2"), 0.001);   // counting the client's shelf leaves our stock alone
        assertTrue(db.perDayHaveStorececk("A1", System.currentTimeMillis()));
    }

    @Test
    public void stockCheckFindsATypedBarcodeAmongAllGoods() throws Exception {
        db.execSimpleQueryFast("UPDATE T_NOMENCLATURE SET N_BARCODE = '4600002', N_ASSORTMENTID = 'bakery' WHERE N_ID = 'N2'");
        StorecheckView activity = open(StorecheckView.class, newDocument(3));
        assertTrue(OrderViewTest.typeBarcode(activity, "4600002").startsWith("Bread"));
    }

    // ------------------------------------------------------------------ inventory

    @Test
    public void inventoryIsSavedForUploadAndSetsTheStock() throws Exception {
        InventoryView activity = open(InventoryView.class, newDocument(12));
        enter(activity.findViewById(R.id.selection_list), "N1", "7");
        save(activity);

        ArrayList<Tables.T_INVENTORY_TITLE> upload = new ArrayList<>();
        db.get_INVENTORY_TITLE_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        Tables.T_INVENTORY_TITLE title = upload.get(0);
        assertEquals(context.getString(R.string.shortage), title.N_DESCRIPTION);
        ArrayList<Tables.T_INVENTORY_TABLE> lines = rows(Tables.T_INVENTORY_TABLE.class, title.N_ID);
        assertEquals(1, lines.size());   // goods not counted keep their stock
        assertEquals("N1", lines.get(0).N_NOMENID);
        assertEquals(7f, lines.get(0).N_FACT_NUMBER, 0.001);
        assertEquals(10f, lines.get(0).N_STOCK_NUMBER, 0.001);
        assertEquals(7f, balance("N1"), 0.001);
        assertEquals(4f, balance("N2"), 0.001);
    }

    @Test
    public void inventoryResettingTheBalanceZeroesGoodsNotCounted() throws Exception {
        Global.preferences.edit().putBoolean("do_not_reset_balance", false).commit();
        InventoryView activity = open(InventoryView.class, newDocument(12));
        enter(activity.findViewById(R.id.selection_list), "N1", "12");
        save(activity);

        ArrayList<Tables.T_INVENTORY_TITLE> upload = new ArrayList<>();
        db.get_INVENTORY_TITLE_FOR_UPLOAD(upload);
        Tables.T_INVENTORY_TITLE title = upload.get(0);
        assertEquals(context.getString(R.string.shortage) + " " + context.getString(R.string.surplus), title.N_DESCRIPTION);
        assertEquals(2, rows(Tables.T_INVENTORY_TABLE.class, title.N_ID).size());
        assertEquals(12f, balance("N1"), 0.001);
        assertEquals(0f, balance("N2"), 0.001);
    }

    @Test
    public void documentRowWithBrokenFactorOpensWithFactorOne() {
        Tables.T_INVENTORY_TITLE title = new Tables.T_INVENTORY_TITLE();
        title.N_ID = "INV-1";
        title.N_DATE = System.currentTimeMillis();
        title.N_WAREHOUSE_ID = "ALL";
        db.insertValues(title);
        Tables.T_INVENTORY_TABLE line = new Tables.T_INVENTORY_TABLE();
        line.N_ID = "INV-1N1";
        line.N_TITLEID = "INV-1";
        line.N_NOMENID = "N1";
        line.N_FACT_NUMBER = 6f;
        line.N_STOCK_NUMBER = 10f;
        line.N_FACTOR = 0f;   // as a bad exchange may bring it
        db.insertValues(line);

        InventoryView activity = open(InventoryView.class, savedDocument(12, "INV-1"));
        Tables.O_NOMENCLATURE item = row(activity.findViewById(R.id.selection_list), "N1");
        assertEquals(1f, item.N_FACTOR, 0.001);
        assertEquals(6f, item.N_NUMBER / item.N_FACTOR, 0.001);
    }

    // ------------------------------------------------------------------ purchase

    @Test
    public void purchaseIsSavedForUploadAndAddsToStock() throws Exception {
        priceAndContract();
        PurchaseView activity = open(PurchaseView.class, newDocument(13));
        enter(activity.findViewById(R.id.order_view_selection_list), "N1", "4");
        assertEquals(Global.currency(10f), ((TextView) activity.findViewById(R.id.order_view_total_sum)).getText().toString());
        save(activity);

        ArrayList<Tables.T_PURCHASE_TITLE> upload = new ArrayList<>();
        db.get_PURCHASE_TITLE_FOR_UPLOAD(upload);
        assertEquals(1, upload.size());
        Tables.T_PURCHASE_TITLE title = upload.get(0);
        assertEquals("A1", title.N_CLIENTID);
        assertEquals("C1", title.N_CONTRACTID);
        assertEquals("PR1", title.N_PRICEID);
        assertEquals(10f, title.N_SUM, 0.001);
        ArrayList<Tables.T_PURCHASE_TABLE> lines = rows(Tables.T_PURCHASE_TABLE.class, title.N_ID);
        assertEquals(1, lines.size());
        assertEquals(4f, lines.get(0).N_NUMBER, 0.001);
        assertEquals(2.5f, lines.get(0).N_PRICE, 0.001);
        assertEquals(14f, balance("N1"), 0.001);
    }

    @Test
    public void purchaseIsNotOpenedWithoutAPriceType() {
        db.execSimpleQueryFast("DELETE FROM T_PRICE_NAME");
        PurchaseView activity = open(PurchaseView.class, newDocument(13));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseUnderPackagingControlIsRoundedToWholePacks() throws Exception {
        Global.preferences.edit().putBoolean("control_of_packaging", true).commit();
        nomen("N3", "Eggs", 0f, 6f);
        priceAndContract();
        Tables.T_PRICE price = new Tables.T_PRICE();
        price.N_PRICEID = "PR1";
        price.N_NOMENID = "N3";
        price.N_PRICE = 1f;
        db.insertValues(price);
        PurchaseView activity = open(PurchaseView.class, newDocument(13));
        enter(activity.findViewById(R.id.order_view_selection_list), "N3", "4");
        save(activity);

        ArrayList<Tables.T_PURCHASE_TITLE> upload = new ArrayList<>();
        db.get_PURCHASE_TITLE_FOR_UPLOAD(upload);
        ArrayList<Tables.T_PURCHASE_TABLE> lines = rows(Tables.T_PURCHASE_TABLE.class, upload.get(0).N_ID);
        assertEquals(6f, lines.get(0).N_NUMBER, 0.001);
        assertEquals(6f, upload.get(0).N_SUM, 0.001);
    }

    @Test
    public void purchaseGoesToTheChosenWarehouse() throws Exception {
        priceAndContract();
        remains("W1", "N1", 1f);
        remains("W2", "N1", 2f);
        PurchaseView activity = open(PurchaseView.class, newDocument(13));
        Spinner warehouses = activity.findViewById(R.id.warehouse_spinner);
        int w2 = -1;
        for (int i = 0; i < warehouses.getCount(); i++)
            if ("W2".equals(((Tables.T_WAREHOUSE) warehouses.getItemAtPosition(i)).N_ID))
                w2 = i;
        warehouses.setSelection(w2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // the choice is reported on the next layout
        idle();
        ListView list = activity.findViewById(R.id.order_view_selection_list);
        assertEquals(2f, row(list, "N1").N_BALANCE, 0.001);   // the list shows the stock of that warehouse
        enter(list, "N1", "5");
        save(activity);

        ArrayList<Tables.T_PURCHASE_TITLE> upload = new ArrayList<>();
        db.get_PURCHASE_TITLE_FOR_UPLOAD(upload);
        assertEquals("W2", upload.get(0).N_WAREHOUSE_ID);
        assertEquals(7f, remainsOf("W2", "N1"), 0.001);
        assertEquals(1f, remainsOf("W1", "N1"), 0.001);
        assertEquals(10f, balance("N1"), 0.001);
    }
}
