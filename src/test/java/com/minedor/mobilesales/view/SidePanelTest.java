package com.minedor.mobilesales.view;

import static com.minedor.mobilesales.view.OrderViewTest.openNewOrder;
import static com.minedor.mobilesales.view.OrderViewTest.put;
import static com.minedor.mobilesales.view.StockDocumentsTest.newDocument;
import static com.minedor.mobilesales.view.StockDocumentsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.SlidingPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The side panel of the document screens (ActivityPanel): a touch on the handle at the screen's side opens it. */
@RunWith(RobolectricTestRunner.class)
public class SidePanelTest {

    private DataBaseHelper db;

    @Before
    public void setUp() {
        db = DataBaseHelper.getInstance();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        put("T_CLIENT", "N_ID", "A1", "N_PARENTID", "C1", "N_NAME", "Corner shop", "N_ADDRESS", "Main st 1");
        put("T_CLIENT", "N_ID", "B1", "N_PARENTID", "C2", "N_NAME", "Far market", "N_ADDRESS", "Side st 2");
        put("T_PRICE_NAME", "N_ID", "p1", "N_NAME", "Retail");
        put("T_NOMENCLATURE", "N_ID", "tea", "N_NAME", "Tea", "N_BALANCE", "100");
        put("T_NOMENCLATURE", "N_ID", "coffee", "N_NAME", "Coffee", "N_BALANCE", "100");
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();
    }


    /** Today's sale of a product to a client: an order title and its line, as SalesView reads them. */
    private static void sale(String orderId, String clientId, String nomenId) {
        String now = "" + System.currentTimeMillis();
        put("T_ORDER_TITLE", "N_ID", orderId, "N_CLIENTID", clientId, "N_DATE", now);
        put("T_ORDER_TABLE", "N_TITLEID", orderId, "N_NOMENID", nomenId, "N_NUMBER", "2", "N_SUM", "20", "N_DATE", now);
    }



    private static SlidingPanel panel(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof SlidingPanel) return (SlidingPanel) content.getChildAt(i);
        return null;
    }

    /** A touch on the handle at the side of the screen; returns the panel it opened. */
    private static SlidingPanel touchHandle(Activity screen) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 10, 0);
        screen.findViewById(R.id.sliding_open_button).dispatchTouchEvent(down);
        down.recycle();
        SlidingPanel panel = panel(screen);
        assertNotNull("a touch on the handle opens the panel", panel);
        return panel;
    }

    /** Opens the panel, presses its button and lets the panel slide out; returns the screen the button started. */
    private static ShadowActivity.IntentForResult press(ActivityPanel screen, int button) {
        screen.onClickSlidingButton(touchHandle(screen).findViewById(button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the panel is gone", panel(screen));
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Corner shop (A1, partner C1) bought tea and owes INV-1; Far market (B1, partner C2) bought coffee and owes INV-2. */
    private static void salesAndDebtsOfTwoClients() {
        sale("S1", "A1", "tea");
        sale("S2", "B1", "coffee");
        put("T_DEBTS", "N_NUMBER", "INV-1", "N_PARENTID", "C1", "N_SUM", "150", "N_DATE", "" + System.currentTimeMillis());
        put("T_DEBTS", "N_NUMBER", "INV-2", "N_PARENTID", "C2", "N_SUM", "90", "N_DATE", "" + System.currentTimeMillis());
    }

    /** The panel's sales list only Corner shop's tea, and its debts only Corner shop's partner's debt. */
    private static void panelShowsCornerShopOnly(ActivityPanel screen) {
        ShadowActivity.IntentForResult sales = press(screen, R.id.sales_button);
        assertEquals(3355700, sales.requestCode);
        assertNotNull(sales.intent.getBundleExtra("selected_client"));
        ListView goods = open(SalesView.class, sales.intent).findViewById(R.id.list_view);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < goods.getAdapter().getCount(); i++)
            names.add(((Tables.O_NOMENCLATURE) goods.getAdapter().getItem(i)).N_NAME);
        assertEquals(Collections.singleton("Tea"), names);

        ShadowActivity.IntentForResult debts = press(screen, R.id.debts_button);
        assertEquals(2183460, debts.requestCode);
        ListView list = open(AllDebtsView.class, debts.intent).findViewById(R.id.all_debts_list);
        Set<String> parents = new HashSet<>(), numbers = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Tables.O_ALL_DEBTS row = (Tables.O_ALL_DEBTS) list.getAdapter().getItem(i);
            parents.add(row.N_PARENTID);
            numbers.add(row.N_NUMBER);
        }
        assertEquals(Collections.singleton("C1"), parents);
        assertEquals(Collections.singleton("INV-1"), numbers);
    }

    @Test
    public void orderPanelShowsTheSalesAndDebtsOfTheOrdersClientOnly() {
        salesAndDebtsOfTwoClients();
        panelShowsCornerShopOnly(openNewOrder());
    }

    @Test
    public void orderPanelTakesAPhotoOfTheOrderAndListsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OrderView order = openNewOrder();
        java.lang.reflect.Field title = OrderView.class.getDeclaredField("orderTitle");
        title.setAccessible(true);
        String orderId = ((Tables.T_ORDER_TITLE) title.get(order)).N_ID;

        ShadowActivity.IntentForResult camera = press(order, R.id.photo_take_button);
        assertEquals(847525665, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(new File(order.getCacheDir(), "camera.jpg"))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(order).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult photos = press(order, R.id.photos_button);
        assertEquals(2, photos.intent.getIntExtra("N_ATTACH_TYPE", -1));
        assertEquals(orderId, photos.intent.getStringExtra("N_ATTACH_ID"));
        ListView list = open(PhotosView.class, photos.intent).findViewById(R.id.photos_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        Tables.T_PHOTO_FILE photo = (Tables.T_PHOTO_FILE) row.findViewById(R.id.image1).getTag();
        assertEquals(orderId, photo.N_ATTACH_ID);
        assertNull(row.findViewById(R.id.image2).getTag());
    }

    @Test
    public void handleIsHiddenWhenTheSidePanelIsSwitchedOff() {
        Global.preferences.edit().putBoolean("show_sliding_panel", false).commit();
        OrderView order = openNewOrder();
        View holder = order.findViewById(R.id.sliding_button_holder);
        assertNotNull(holder);
        assertEquals(View.GONE, holder.getVisibility());
    }


    @Test
    public void everyOtherDocumentScreenOpensThePanelByItsHandle() {
        long now = System.currentTimeMillis();   // a current questionnaire, for the route to open
        put("T_QUESTION_TITLE", "N_ID", "Q1", "N_NAME", "Shelf audit", "N_BEGIN_DATE", "" + (now - 86400000L),
                "N_END_DATE", "" + (now + 86400000L));
        salesAndDebtsOfTwoClients();
        int[] types = {2, 13, 3, 12};
        List<Class<? extends Activity>> screens = Arrays.asList(ReturnView.class, PurchaseView.class,
                StorecheckView.class, InventoryView.class);
        for (int i = 0; i < types.length; i++)
            touchHandle(open(screens.get(i), newDocument(types[i])));
        // the questionnaire hands the panel its client, as the other screens do
        panelShowsCornerShopOnly(open(QuestionView.class, newDocument(4)));
        // a free questionnaire (no client), opened from the day's journal, hands the panel no client
        put("T_ANSWER_TITLE", "N_ID", "F1", "N_QUESTION_TITLE_ID", "Q1", "N_DATE", "" + now);
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class, new Intent(RuntimeEnvironment.getApplication(),
                DocumentsDayView.class).putExtra("DOCUMENT_TYPE", 4).putExtra("N_ID", "F1")).setup().get();
        QuestionView free = open(QuestionView.class, shadowOf(day).getNextStartedActivity());
        assertNull(press(free, R.id.sales_button).intent.getBundleExtra("selected_client"));
    }
}
