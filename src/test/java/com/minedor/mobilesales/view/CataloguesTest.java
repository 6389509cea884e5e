package com.minedor.mobilesales.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_PHOTO_FILE;
import com.minedor.utils.CameraWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Catalogue screens opened from their MainFrame tiles: price list, balance, sales, sales charts, all debts, products, photos. */
@RunWith(RobolectricTestRunner.class)
public class CataloguesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close(); // a database of this test's own files directory
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        DataBaseHelper.getInstance().close();
    }

    // ------------------------------------------------------------------ helpers

    /** A row as the exchange loads it: table name and string values. */
    private static void put(String table, String... pairs) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        DataBaseHelper.getInstance().insertValues(table, row);
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Starts a screen with the intent its MainFrame tile builds. */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        controllers.add(c);
        settle();
        return c.get();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) names.add(((O_NOMENCLATURE) a.getItem(i)).N_NAME);
        return names;
    }

    private static O_NOMENCLATURE item(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            O_NOMENCLATURE n = (O_NOMENCLATURE) list.getAdapter().getItem(i);
            if (name.equals(n.N_NAME)) return n;
        }
        return null;
    }

    /** An order of one line for the client, dated at noon of the day. */
    private static void order(String id, String client, String nomen, String number, String sum, LocalDate day) {
        String date = String.valueOf(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        put("T_ORDER_TITLE", "N_ID", id, "N_CLIENTID", client, "N_SUM", sum, "N_DATE", date);
        put("T_ORDER_TABLE", "N_ID", id + "-1", "N_TITLEID", id, "N_NOMENID", nomen, "N_NUMBER", number, "N_SUM", sum, "N_DATE", date);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void twoProducts() {
        put("T_ASSORTMENT", "N_ID", "g1", "N_NAME", "Drinks");
        put("T_ASSORTMENT", "N_ID", "g2", "N_NAME", "Food");
        put("T_NOMENCLATURE", "N_ID", "a", "N_NAME", "Apple juice", "N_ASSORTMENTID", "g1", "N_SORTORDER", "1");
        put("T_NOMENCLATURE", "N_ID", "b", "N_NAME", "Bread", "N_ASSORTMENTID", "g2", "N_SORTORDER", "2");
    }

    // ------------------------------------------------------------------ tile 259: price list

    @Test
    public void priceListFiltersByPriceTypeAndGroup() {
        twoProducts();
        put("T_PRICE_NAME", "N_ID", "p1", "N_NAME", "Retail");
        put("T_PRICE_NAME", "N_ID", "p2", "N_NAME", "Wholesale");
        put("T_PRICE", "N_PRICEID", "p1", "N_NOMENID", "a", "N_PRICE", "10");
        put("T_PRICE", "N_PRICEID", "p2", "N_NOMENID", "a", "N_PRICE", "8");
        put("T_PRICE", "N_PRICEID", "p2", "N_NOMENID", "b", "N_PRICE", "20");

        PriceView view = open(PriceView.class);
        ListView list = view.findViewById(R.id.price_view_list);
        // first price type: only what has a price in it
        assertEquals(Arrays.asList("Apple juice"), names(list));
        assertEquals(10f, item(list, "Apple juice").N_PRICE, 0.001);

        ((Spinner) view.findViewById(R.id.price_view_price_name_spinner)).setSelection(1);
        settle();
        assertEquals(Arrays.asList("Apple juice", "Bread"), names(list));
        assertEquals(8f, item(list, "Apple juice").N_PRICE, 0.001);

        // group "Food" chosen in the assortment selector
        view.findViewById(R.id.assortment_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView groups = dialog.findViewById(R.id.list);
        groups.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.button_ok).performClick();
        settle();
        assertEquals(Arrays.asList("Bread"), names(list));
    }

    // ------------------------------------------------------------------ tile 262: balance by warehouse

    @Test
    public void balanceIsShownPerWarehouse() {
        twoProducts();
        put("T_WAREHOUSE", "N_ID", "w1", "N_NAME", "Main");
        put("T_WAREHOUSE", "N_ID", "w2", "N_NAME", "Shop");
        put("T_REMAINS", "N_NOMENID", "a", "N_WAREHOUSEID", "w1", "N_NUMBER", "5");
        put("T_REMAINS", "N_NOMENID", "a", "N_WAREHOUSEID", "w2", "N_NUMBER", "2");
        put("T_REMAINS", "N_NOMENID", "b", "N_WAREHOUSEID", "w2", "N_NUMBER", "7");

        BalanceView view = open(BalanceView.class);
        ListView list = view.findViewById(R.id.balance_view_list);
        assertEquals(5f, item(list, "Apple juice").N_BALANCE, 0.001);
        assertEquals(0f, item(list, "Bread").N_BALANCE, 0.001);

        ((Spinner) view.findViewById(R.id.warehouse_spinner)).setSelection(1);
        settle();
        assertEquals(2f, item(list, "Apple juice").N_BALANCE, 0.001);
        assertEquals(7f, item(list, "Bread").N_BALANCE, 0.001);
    }

    // ------------------------------------------------------------------ tile 278: sales charts

    @Test
    public void chartsGetTheWeeklySumsOfTheMonth() {
        put("T_NOMENCLATURE", "N_ID", "grp", "N_NAME", "Drinks", "N_ISGROUP", "1", "N_SORTORDER", "1");
        put("T_NOMENCLATURE", "N_ID", "a", "N_NAME", "Apple juice", "N_PARENTID", "grp", "N_SORTORDER", "2");
        long now = System.currentTimeMillis();
        put("T_ORDER_TITLE", "N_ID", "o1", "N_DATE", String.valueOf(now));
        put("T_ORDER_TABLE", "N_ID", "r1", "N_TITLEID", "o1", "N_NOMENID", "a", "N_NUMBER", "5", "N_DATE", String.valueOf(now));
        put("T_ORDER_TITLE", "N_ID", "o2", "N_DATE", String.valueOf(now - 7 * DAY));
        put("T_ORDER_TABLE", "N_ID", "r2", "N_TITLEID", "o2", "N_NOMENID", "a", "N_NUMBER", "3", "N_DATE", String.valueOf(now - 7 * DAY));

        DynamicView view = open(DynamicView.class);
        XYPlot plot = view.findViewById(R.id.XYPlot);
        XYSeries sales = null;
        for (Object s : plot.getSeriesSet())
            if (Global.getResourceString(R.string.text_sales).equals(((XYSeries) s).getTitle())) sales = (XYSeries) s;
        assertNotNull(sales);
        // oldest week first: 4th, 3rd, last, this week
        assertEquals(Arrays.asList(0, 0, 3, 5), Arrays.asList(sales.getY(0).intValue(), sales.getY(1).intValue(),
                sales.getY(2).intValue(), sales.getY(3).intValue()));

        // the group row of the table carries the sums of its products
        ListView list = view.findViewById(R.id.view_list);
        View groupRow = list.getAdapter().getView(0, null, list);
        assertEquals("Drinks", ((TextView) groupRow.findViewById(R.id.name)).getText().toString());
        assertEquals("5", ((TextView) groupRow.findViewById(R.id.week1)).getText().toString());
        assertEquals("3", ((TextView) groupRow.findViewById(R.id.week2)).getText().toString());
    }

    @Test
    public void chartsByAssortmentShowTheRecentSaleAndNotTheOneOfAYearAgo() {
        twoProducts();
        LocalDate today = LocalDate.now();
        // a day a year back with this week's number (SQLite's %W), all that the week columns compare
        LocalDate yearAgo = today.minusDays(364);
        while ((yearAgo.getDayOfYear() + 7 - yearAgo.getDayOfWeek().getValue()) / 7
                != (today.getDayOfYear() + 7 - today.getDayOfWeek().getValue()) / 7)
            yearAgo = yearAgo.minusDays(1);
        order("o1", "c1", "a", "3", "30", today.minusDays(7));
        order("o2", "c1", "a", "40", "400", yearAgo);
        order("o3", "c1", "b", "5", "50", today);

        DynamicView view = open(DynamicView.class);
        ((Spinner) view.findViewById(R.id.view_assortment_spinner)).setSelection(1); // Drinks
        settle();
        ListView list = view.findViewById(R.id.view_list);
        assertEquals(Arrays.asList("Apple juice"), names(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0", text(row, R.id.week1));
        assertEquals("3", text(row, R.id.week2));
    }

    // ------------------------------------------------------------------ tile 265: sales

    @Test
    public void salesShowTheGoodsOfThePeriodWithTheirNumbersSumsAndClients() {
        put("T_CLIENT", "N_ID", "c1", "N_NAME", "Alpha", "N_ADDRESS", "Main st 1");
        put("T_CLIENT", "N_ID", "c2", "N_NAME", "Beta", "N_ADDRESS", "Station sq");
        put("T_NOMENCLATURE", "N_ID", "grp", "N_NAME", "Drinks", "N_ISGROUP", "1", "N_SORTORDER", "1");
        put("T_NOMENCLATURE", "N_ID", "tea", "N_NAME", "Tea", "N_PARENTID", "grp", "N_SORTORDER", "2");
        put("T_NOMENCLATURE", "N_ID", "coffee", "N_NAME", "Coffee", "N_PARENTID", "grp", "N_SORTORDER", "3");
        put("T_NOMENCLATURE", "N_ID", "bread", "N_NAME", "Bread", "N_SORTORDER", "4"); // never ordered
        LocalDate today = LocalDate.now();
        order("o1", "c1", "tea", "2", "20", today);
        order("o2", "c2", "tea", "3", "30", today);
        order("o3", "c1", "coffee", "1", "15", today);
        order("o4", "c2", "coffee", "5", "75", today.minusDays(40));

        SalesView view = open(SalesView.class);
        ListView list = view.findViewById(R.id.list_view);
        String clients = Global.getResourceString(R.string.text_client_count) + " ";
        // today: name, clients, number and sum of each row; the group sums its goods
        assertEquals(Arrays.asList("Drinks|" + clients + "2|6|65.00", "Tea|" + clients + "2|5|50.00",
                "Coffee|" + clients + "1|1|15.00"), rows(list));
        assertEquals(clients + "2", text(view.getWindow().getDecorView(), R.id.total_clients));
        assertEquals("65.00", text(view.getWindow().getDecorView(), R.id.total_sum));

        // a tap on a product lists its clients
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Alpha|Main st 1|2|20.00", "Beta|Station sq|3|30.00"), rows(list).subList(2, 4));

        // the whole time counts the coffee of 40 days ago too
        ((Spinner) view.findViewById(R.id.group_spinner)).setSelection(3);
        settle();
        assertEquals("Coffee|" + clients + "2|6|90.00", rows(list).get(4));
        assertEquals("140.00", text(view.getWindow().getDecorView(), R.id.total_sum));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name_view) + "|" + text(row, R.id.address_view) + "|" + text(row, R.id.number_view)
                    + "|" + text(row, R.id.sum_view));
        }
        return rows;
    }

    // ------------------------------------------------------------------ tile 260: all debts

    @Test
    public void allDebtsAreSummedPerClientAndTheOverdueOneIsMarked() {
        put("T_CLIENT", "N_ID", "c1", "N_PARENTID", "p1", "N_NAME", "Alpha");
        put("T_CLIENT", "N_ID", "c2", "N_PARENTID", "p2", "N_NAME", "Beta");
        put("T_CLIENT", "N_ID", "c3", "N_PARENTID", "p3", "N_NAME", "Gamma");
        put("T_DEBTS", "N_NUMBER", "1", "N_BASE_ID", "d1", "N_PARENTID", "p1", "N_SUM", "100", "N_DATE", "1000");
        put("T_DEBTS", "N_NUMBER", "2", "N_BASE_ID", "d2", "N_PARENTID", "p1", "N_SUM", "50", "N_SUM_OVERDUE", "30", "N_DATE", "2000");
        put("T_DEBTS", "N_NUMBER", "3", "N_BASE_ID", "d3", "N_PARENTID", "p2", "N_SUM", "70", "N_DATE", "3000");
        put("T_DEBTS", "N_NUMBER", "4", "N_BASE_ID", "d4", "N_PARENTID", "p3", "N_SUM", "0", "N_DATE", "4000"); // settled: not listed

        AllDebtsView view = open(AllDebtsView.class);
        ListView list = view.findViewById(R.id.all_debts_list);
        assertEquals(2, list.getAdapter().getCount());

        View alpha = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.debts_list_client_name)).getText().toString());
        assertEquals(Global.sumFormat(150), ((TextView) alpha.findViewById(R.id.debts_list_client_debts_sum)).getText().toString());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.debts_overdue_holder).getVisibility());
        assertEquals(Global.sumFormat(30), ((TextView) alpha.findViewById(R.id.debts_list_client_debts_sum_overdue)).getText().toString());

        View beta = list.getAdapter().getView(1, null, list);
        assertEquals(Global.sumFormat(70), ((TextView) beta.findViewById(R.id.debts_list_client_debts_sum)).getText().toString());
        assertEquals(View.GONE, beta.findViewById(R.id.debts_overdue_holder).getVisibility());

        assertEquals(Global.currency(220), ((TextView) view.findViewById(R.id.all_debts_all_sum)).getText().toString());
        assertEquals(Global.currency(30), ((TextView) view.findViewById(R.id.all_debts_all_sum_overdue)).getText().toString());
    }

    @Test
    public void debtDocumentOpensInTheDocumentsOfItsDay() {
        put("T_CLIENT", "N_ID", "c1", "N_PARENTID", "p1", "N_NAME", "Alpha");
        put("T_ORDER_TITLE", "N_ID", "o1", "N_CLIENTID", "c1", "N_PARENTID", "p1", "N_DATE", "5000");
        put("T_DEBTS", "N_NUMBER", "15", "N_BASE_ID", "o1", "N_PARENTID", "p1", "N_SUM", "100", "N_DATE", "5000");

        AllDebtsView view = open(AllDebtsView.class);
        ListView list = view.findViewById(R.id.all_debts_list);
        list.getChildAt(0).findViewById(R.id.debts_list_layout_client_name).performClick();
        settle();
        list.getChildAt(1).findViewById(R.id.debts_list_debts_layout).performClick();
        settle();

        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String open = Global.getResourceString(R.string.button_search);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (open.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.performItemClick(null, i, i);

        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(DocumentsDayView.class.getName(), started.getComponent().getClassName());
        assertEquals("o1", started.getStringExtra("N_ID"));
        assertEquals(0, started.getIntExtra("DOCUMENT_TYPE", -1));
        assertEquals(5000L, started.getLongExtra("timeInMillis", 0));
    }

    // ------------------------------------------------------------------ tile 294: products

    private Intent editorIntent;

    private NomenclatureEdit newProductEditor(NomenclatureJournal journal) {
        journal.findViewById(R.id.add_button).performClick();
        editorIntent = shadowOf(journal).getNextStartedActivityForResult().intent;
        assertEquals(NomenclatureEdit.class.getName(), editorIntent.getComponent().getClassName());
        ActivityController<NomenclatureEdit> c = Robolectric.buildActivity(NomenclatureEdit.class, editorIntent).setup();
        controllers.add(c);
        settle();
        return c.get();
    }

    @Test
    public void productAddedInTheEditorAppearsInTheJournal() {
        Global.preferences.edit().putBoolean("disable_edit_nomenclature", false).commit();
        NomenclatureJournal journal = open(NomenclatureJournal.class);
        NomenclatureEdit edit = newProductEditor(journal);

        ((TextView) edit.findViewById(R.id.name_view)).setText("Green tea");
        // a finger's tap on the priority box, as its parent hands it on
        View priority = edit.findViewById(R.id.priority_check);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            ((View) priority.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, priority.getLeft() + 5, priority.getTop() + 5, 0));
        edit.onClickButtonSave(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(journal).receiveResult(editorIntent, Activity.RESULT_OK, null);
        ListView list = journal.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Green tea"), names(list));
        assertTrue(item(list, "Green tea").N_NEW);
        assertTrue(item(list, "Green tea").N_TOP_LIST);
    }

    @Test
    public void productWithoutNameIsRefused() {
        Global.preferences.edit().putBoolean("disable_edit_nomenclature", false).commit();
        NomenclatureJournal journal = open(NomenclatureJournal.class);
        NomenclatureEdit edit = newProductEditor(journal);
        String id = ((TextView) edit.findViewById(R.id.code_view)).getText().toString();

        ((TextView) edit.findViewById(R.id.packing_view)).setText("12");
        edit.onClickButtonSave(null);
        settle();

        assertEquals(Global.getResourceString(R.string.alert_dialog_info_not_filled), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(edit.isFinishing());
        assertNull(DataBaseHelper.getInstance().getItem(T_NOMENCLATURE.class, id));
    }

    // ------------------------------------------------------------------ tile 280: photos

    @Test
    public void photoTakenForClientIsShownInPhotos() throws Exception {
        put("T_CLIENT", "N_ID", "c1", "N_PARENTID", "p1", "N_NAME", "Alpha");

        // the camera screen of a client: the device writes the image file and returns RESULT_OK
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraWrapper.class);
        start.putExtra("UUID", "p1");
        ActivityController<CameraWrapper> camera = Robolectric.buildActivity(CameraWrapper.class, start).create();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (FileOutputStream out = new FileOutputStream(new File(camera.get().getCacheDir(), "camera.jpg"))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, null);

        PhotosView view = open(PhotosView.class);
        ListView list = view.findViewById(R.id.photos_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.header)).getText().toString());
        T_PHOTO_FILE photo = (T_PHOTO_FILE) row.findViewById(R.id.image1).getTag();
        assertEquals("p1", photo.N_ATTACH_ID);
        assertTrue(new File(photo.N_PATH).isFile());
    }
}
