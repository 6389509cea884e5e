package com.minedor.mobilesales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.minedor.launcher.DragHolder;
import com.minedor.launcher.DragView;
import com.minedor.mobilesales.ad.AdMobView;
import com.minedor.mobilesales.calc.CalculatorView;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.map.google.GoogleMapView;
import com.minedor.mobilesales.messages.MessagesView;
import com.minedor.mobilesales.preference.PreferenceGroupView;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.mobilesales.view.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The main screen: its tiles, where each tile leads, the exchange tile, the expiry check, the kill switch, the ad reward screen. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close(); // a database of this test's own files directory
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        BillingClient.setPurchasesForTest(null);
        DataBaseHelper.getInstance().close();
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Work of other threads (AsyncExecutor) posts back to the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private <T extends Activity> T start(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        controllers.add(c);
        settle();
        return c.get();
    }

    public static DragHolder tiles(Activity mainFrame) {
        return (DragHolder) ((ViewGroup) mainFrame.findViewById(R.id.view_holder)).getChildAt(0);
    }

    /** Taps a tile and returns what MainFrame started. */
    public static Intent tap(Activity mainFrame, int tileId) {
        tiles(mainFrame).getDragViewForId(tileId).performClick();
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startsOnAnEmptyDatabaseWithTheTilesOfItsTable() {
        MainFrame frame = start(MainFrame.class);

        List<Integer> expected = new ArrayList<>();
        for (Tables.T_DRAG_VIEWS v : DataBaseHelper.getInstance().getDragViews()) expected.add(v.N_BUTTON_ID);
        List<Integer> shown = new ArrayList<>();
        for (DragView v : tiles(frame).getDragViews()) if (v.getId() > 0) shown.add(v.getId());
        assertEquals(31, expected.size());
        assertEquals(expected, shown);
        assertEquals(Global.getResourceString(R.string.button_exchange), tiles(frame).getDragViewForId(274).getDescription());
        // nobody has logged in and nothing was exchanged yet
        assertEquals(Global.getResourceString(R.string.user_name_demo), text(frame, R.id.main_frame_user_name_text_view));
        assertEquals(Global.getResourceString(R.string.text_no_content), text(frame, R.id.last_exchange));
        assertEquals("?", text(frame, R.id.message_number));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTileOpensItsScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainFrame frame = start(MainFrame.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(274, NewUserView.class); // no user yet
        screens.put(275, PreferenceGroupView.class);
        screens.put(257, RouteView.class);
        screens.put(289, AdMobView.class);
        screens.put(277, MessagesView.class);
        screens.put(273, GoogleMapView.class); // uses_map_library defaults to Google
        screens.put(280, PhotosView.class);
        screens.put(276, LogView.class);
        screens.put(279, SearchView.class);
        screens.put(299, ReturnableView.class);
        screens.put(288, ExternalView.class);
        screens.put(278, DynamicView.class);
        screens.put(262, BalanceView.class);
        screens.put(259, PriceView.class);
        screens.put(265, SalesView.class);
        screens.put(272, CalculatorView.class);
        screens.put(260, AllDebtsView.class);
        screens.put(281, RestoreDBView.class);
        screens.put(292, SupportView.class);
        screens.put(294, NomenclatureJournal.class);
        screens.put(297, CallsJournal.class);
        screens.put(298, UploadJournal.class);
        // the document journals: one screen, the document type in the extras
        int[][] journals = {{258, 0}, {261, 1}, {263, 3}, {264, 2}, {290, 4}, {291, 10}, {293, 12}, {295, 13}, {296, 14}};

        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            Intent started = tap(frame, e.getKey());
            assertNotNull("tile " + e.getKey(), started);
            assertEquals("tile " + e.getKey(), e.getValue().getName(), started.getComponent().getClassName());
        }
        for (int[] j : journals) {
            Intent started = tap(frame, j[0]);
            assertEquals("tile " + j[0], DocumentsDayView.class.getName(), started.getComponent().getClassName());
            assertEquals("tile " + j[0], j[1], started.getIntExtra("DOCUMENT_TYPE", -1));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        }
        assertEquals(R.drawable.ic_search_client, tap(frame, 279).getIntExtra("image_id", 0));
    }

    @Test
    public void exchangeTileFollowsTheUserAndTheConnection() {
        MainFrame frame = start(MainFrame.class);
        assertEquals(NewUserView.class.getName(), tap(frame, 274).getComponent().getClassName());

        Global.preferences.edit().putString("user_guid", "u-1").putInt("connection_type", 0).commit();
        assertNull(tap(frame, 274));
        assertEquals(Global.getResourceString(R.string.not_connection_established), ShadowToast.getTextOfLatestToast());

        Global.preferences.edit().putInt("connection_type", 1).commit();
        Intent exchange = tap(frame, 274);
        assertEquals(Exchange.class.getName(), exchange.getComponent().getClassName());
        assertEquals(3, exchange.getIntExtra("TODO", -1));
    }

    @Test
    public void expiryCheckTakesTheBranchOfTodaysDate() {
        MainFrame frame = start(MainFrame.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (Global.isVersionOutOfTime()) {
            assertEquals("Version out of time", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(frame.isFinishing());
        } else {
            assertNull(dialog);
            assertEquals(Global.getDebugOutOfTime(), ShadowToast.getTextOfLatestToast());
            assertTrue(Global.preferences.getBoolean("showed_out_of_time", false));
            ShadowToast.reset();
            start(MainFrame.class);
            assertFalse("told once only", ShadowToast.showedToast(Global.getDebugOutOfTime()));
        }
    }

    @Test
    public void accessFileClosesTheApp() throws Exception {
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".access").createNewFile());
        // onCreate finishes at once, so Android runs no further step of the start
        MainFrame frame = Robolectric.buildActivity(MainFrame.class).create().get();
        assertTrue(frame.isFinishing());
        assertEquals("The program is not supported in your country!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adRewardScreenShowsThePurchaseAsNotMade() throws Exception {
        AdMobView reward = start(AdMobView.class);
        reward.findViewById(R.id.disable_ad).performClick();
        idleUntil(() -> "Bulling error: empty sku details".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(reward.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(Global.preferences.getBoolean("beggar_happy", false));
    }

    @Test
    public void adRewardScreenTakesAPurchaseTheStoreReports() throws Exception {
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"disable_ad\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "")));
        AdMobView reward = start(AdMobView.class);
        reward.findViewById(R.id.disable_ad).performClick();
        idleUntil(reward::isFinishing);

        assertEquals(Global.getResourceString(R.string.ads_disable), ShadowToast.getTextOfLatestToast());
        assertTrue(Global.preferences.getBoolean("beggar_happy", false));
        Global.initValues(RuntimeEnvironment.getApplication()); // the restarted app shows no ads
        assertTrue(Global.disableAd);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainFrame.class.getName(), restart.getComponent().getClassName());
    }
}
