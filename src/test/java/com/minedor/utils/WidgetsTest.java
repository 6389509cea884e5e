package com.minedor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.minedor.launcher.DragHolder;
import com.minedor.launcher.DragView;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.MainFrame;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.DialerDialog;
import com.minedor.mobilesales.view.PriceView;
import com.zxing.thunk.EditTextDecoder;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's own widgets: the zip of the exchange packages, the quantity dialer, the main screen's tiles, the barcode field and the animated list. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close(); // a database in this test's own files directory
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        DataBaseHelper.getInstance().close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity activity() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        controllers.add(c);
        return c.get();
    }

    // ------------------------------------------------------------------ ZipArchive

    private static File dir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    private static byte[] write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** As Exchange sends a package (zip of the upload file) and unpacks a received one next to it; SupportView packs into a folder. */
    @Test
    public void zipPacksAFileAndUnzipGivesItBackByteForByte() throws IOException {
        File out = dir("out");
        File xml = new File(out, "upload.xml");
        byte[] bytes = write(xml, 50_000);           // more than one buffer
        File archive = new File(out, "upload.mbsu");
        ZipArchive.zip(xml.getPath(), archive.getPath());

        File in = dir("in");                          // the package as the other side receives it
        File received = new File(in, "upload.mbsu");
        Files.copy(archive.toPath(), received.toPath());
        String unpacked = ZipArchive.unzip(received.getPath());
        assertEquals(new File(in, "upload.xml").getPath(), unpacked);
        assertArrayEquals(bytes, Files.readAllBytes(new File(unpacked).toPath()));

        ZipArchive.zip(xml.getPath(), new File(in, "support.zip").getPath(), "/db/");
        unpacked = ZipArchive.unzip(new File(in, "support.zip").getPath());
        assertEquals(new File(in, "db/upload.xml").getPath(), unpacked);
        assertArrayEquals(bytes, Files.readAllBytes(new File(unpacked).toPath()));
    }

    @Test
    public void unzipGivesNothingForABrokenArchiveOrAnEntryOutsideItsFolder() throws IOException {
        File in = dir("in");
        File xml = new File(in, "big.xml");
        write(xml, 50_000);
        File archive = new File(in, "big.mbsl");
        ZipArchive.zip(xml.getPath(), archive.getPath());
        try (RandomAccessFile f = new RandomAccessFile(archive, "rw")) { f.setLength(f.length() / 2); } // cut off in transfer
        assertEquals("", ZipArchive.unzip(archive.getPath()));

        File evil = new File(in, "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            zip.putNextEntry(new ZipEntry("../outside.xml"));
            zip.write(1);
            zip.closeEntry();
        }
        assertEquals("", ZipArchive.unzip(evil.getPath()));
        assertFalse(new File(in.getParentFile(), "outside.xml").exists());
    }

    // ------------------------------------------------------------------ DialerDialog

    /** As OrderView opens it on a tap on a product: editType 0, the product as a bundle, the client, then prepare and show. */
    private DialerDialog openDialer(Activity activity, Tables.O_NOMENCLATURE product, List<Intent> results) throws InterruptedException {
        DialerDialog dialer = new DialerDialog(activity);
        Bundle bundle = new Bundle();
        bundle.putInt("editType", DialerDialog.TWO_VIEWS);
        bundle.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(product));
        bundle.putString("clientID", "A1");
        dialer.setBundle(bundle);
        dialer.setOnOklistener(results::add);
        dialer.prepare(activity, dialer::show);   // reads the product's units off the main thread
        for (int i = 0; i < 200 && !dialer.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("the dialer did not open", dialer.isShowing());
        return dialer;
    }

    private static Tables.O_NOMENCLATURE product(float balance) {
        Tables.O_NOMENCLATURE n = new Tables.O_NOMENCLATURE();
        n.N_ID = "tea";
        n.N_NAME = "Tea";
        n.N_PRICE = 10;
        n.N_FACTOR = 1;
        n.N_BALANCE = balance;
        return n;
    }

    private static void press(Dialog dialog, String... keys) {
        for (String key : keys)
            dialog.getWindow().getDecorView().findViewWithTag(key).performClick();
    }

    private static String key(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void dialerHandsTheTypedQuantityToItsCallerOnBothKeypads() throws InterruptedException {
        for (boolean phoneKeypad : new boolean[]{false, true}) {  // option_choice_dial picks dialer_view over dialer_view_version
            Global.preferences.edit().putBoolean("option_choice_dial", phoneKeypad).commit();
            List<Intent> results = new ArrayList<>();
            DialerDialog dialer = openDialer(activity(), product(100), results);

            press(dialer, "1", "2", key(R.string.num_save));
            assertEquals(1, results.size());
            Intent result = results.get(0);
            assertEquals(12f, result.getFloatExtra("numberFloat", 0), 0);
            assertEquals(10f, result.getFloatExtra("N_PRICE", 0), 0);
            assertEquals("ALL", result.getStringExtra("N_UNIT_ID"));
            assertFalse(result.getBooleanExtra("manualPrice", true));
            assertFalse(dialer.isShowing());
        }
    }

    @Test
    public void dialerCountsWithItsOperationKeysAndKeepsToTheBalance() throws InterruptedException {
        List<Intent> results = new ArrayList<>();
        DialerDialog dialer = openDialer(activity(), product(100), results);
        press(dialer, "3", key(R.string.num_multy), "4", key(R.string.num_save));  // the first OK is "="
        assertEquals("12", ((TextView) dialer.findViewById(R.id.choice_dial_version_view_number)).getText().toString());
        assertTrue(results.isEmpty());
        press(dialer, key(R.string.num_save));
        assertEquals(12f, results.get(0).getFloatExtra("numberFloat", 0), 0);

        Global.preferences.edit().putBoolean("control_balance", true).commit();
        results.clear();
        dialer = openDialer(activity(), product(5), results);
        press(dialer, "1", "2", key(R.string.num_save));
        assertEquals(5f, results.get(0).getFloatExtra("numberFloat", 0), 0);
    }

    // ------------------------------------------------------------------ DragHolder (the main screen's tiles)

    private static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void tilesOfTheTableLieOnPagesAndATapReachesTheListenerWithTheTileId() {
        DataBaseHelper db = DataBaseHelper.getInstance();
        Tables.T_DRAG_VIEWS calc = new Tables.T_DRAG_VIEWS(272, 9, 0, 0, "calc");
        calc.N_HIDDEN = true;                                    // removed from the screen by the user
        db.getDragViews();                                       // the standard tiles are written on first read
        db.save_DragView(calc);

        ActivityController<MainFrame> c = Robolectric.buildActivity(MainFrame.class).setup();
        controllers.add(c);
        settle();
        DragHolder holder = (DragHolder) ((ViewGroup) c.get().findViewById(R.id.view_holder)).getChildAt(0);

        // portrait: 3 tiles a row, 4 rows a page; the last page is filled up with empty places
        List<DragView> tiles = holder.getDragViews();
        assertEquals(0, tiles.size() % 12);
        Set<View> pages = new HashSet<>();
        for (int i = 0; i < tiles.size(); i++) {
            View cell = (View) tiles.get(i).getParent();
            ViewGroup row = (ViewGroup) cell.getParent();
            ViewGroup page = (ViewGroup) row.getParent();
            assertEquals("tile " + i, i % 3, row.indexOfChild(cell));
            assertEquals("tile " + i, (i / 3) % 4, page.indexOfChild(row));
            assertEquals("tile " + i, i / 12 + 1, tiles.get(i).getPage());
            pages.add(page);
        }
        assertEquals(tiles.size() / 12, pages.size());
        ViewPager pager = (ViewPager) holder.getChildAt(1);
        assertEquals(pages.size() + 2, pager.getAdapter().getCount());  // an empty page at each edge
        assertEquals(1, holder.getCurrentPage());
        holder.setCurrentPage(0);                                    // the edge page bounces back
        idle();
        assertEquals(1, holder.getCurrentPage());

        List<Integer> tapped = new ArrayList<>();
        holder.setOnDragViewClickListener(tile -> tapped.add(tile.getId()));
        holder.getDragViewForId(274).performClick();
        holder.getDragViewForId(272).performClick();               // a hidden tile does nothing
        assertEquals(List.of(274), tapped);
    }

    /** A long press lifts a tile, letting it go over another swaps the two; MainFrame saves the order when it is left.
     *  MainFrame pads the holder by its version bar: the finger is where the tile is seen, counted from the holder's top. */
    @Test
    public void aTileDraggedOntoAnotherSwapsWithItAndTheOrderIsSaved() {
        ActivityController<MainFrame> c = Robolectric.buildActivity(MainFrame.class).setup();
        settle();
        DragHolder holder = (DragHolder) ((ViewGroup) c.get().findViewById(R.id.view_holder)).getChildAt(0);
        List<DragView> tiles = holder.getDragViews();
        DragView first = tiles.get(0), fifth = tiles.get(4);
        int firstId = first.getId(), fifthId = fifth.getId();

        assertTrue(holder.getPaddingTop() > 0);
        first.performLongClick();
        int x = fifth.getRelativeX(holder) + fifth.getWidth() / 2, y = fifth.getRelativeY(holder) + fifth.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        holder.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        holder.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        animate(holder);

        tiles = holder.getDragViews();
        assertEquals(fifthId, tiles.get(0).getId());
        assertEquals(firstId, tiles.get(4).getId());
        assertEquals(1, tiles.get(0).getPage());                 // the pages are counted anew
        assertEquals(2, tiles.get(12).getPage());

        c.pause().stop().destroy();
        idle();
        List<Tables.T_DRAG_VIEWS> saved = DataBaseHelper.getInstance().getDragViews();
        assertEquals(fifthId, saved.get(0).N_BUTTON_ID);
        assertEquals(firstId, saved.get(4).N_BUTTON_ID);
    }

    // ------------------------------------------------------------------ EditTextDecoder

    @Test
    public void barcodeTypedIntoTheDecoderReachesItsListener() {
        Activity activity = activity();
        EditTextDecoder decoder = new EditTextDecoder(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.singleLine, "true").build());
        activity.setContentView(decoder);
        List<String> seen = new ArrayList<>();
        decoder.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });

        EditText field = (EditText) decoder.getChildAt(0);
        field.requestFocus();
        for (char digit : "4820000000017".toCharArray()) field.append(String.valueOf(digit));
        assertEquals("4820000000017", seen.get(seen.size() - 1));
        assertEquals(13, seen.size());

        decoder.setText("123");                                      // as NomenclatureEdit shows a stored barcode
        assertEquals("123", seen.get(seen.size() - 1));
    }

    // ------------------------------------------------------------------ barcode search of the goods screens

    /** A row as the exchange loads it: table name and field/value pairs. */
    private static void load(String table, String... fieldsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        DataBaseHelper.getInstance().insertValues(table, row);
    }

    /** On the price list (tile 259) a typed barcode that a product has brings that product into sight. */
    @Test
    public void barcodeTypedOnThePriceListBringsItsProductIntoSight() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        load("T_PRICE_NAME", "N_ID", "p1", "N_NAME", "Retail");
        for (int i = 10; i < 60; i++) {
            load("T_NOMENCLATURE", "N_ID", "n" + i, "N_NAME", "Product " + i, "N_SORTORDER", "" + i, "N_BARCODE", "48200000000" + i);
            load("T_PRICE", "N_PRICEID", "p1", "N_NOMENID", "n" + i, "N_PRICE", "10");
        }
        ActivityController<PriceView> c = Robolectric.buildActivity(PriceView.class,
                new Intent(RuntimeEnvironment.getApplication(), PriceView.class)).setup();
        controllers.add(c);
        settle();
        ListView list = c.get().findViewById(R.id.price_view_list);
        assertEquals(50, list.getAdapter().getCount());
        assertTrue(list.getLastVisiblePosition() < 49);

        c.get().onClickSelectorBarCode(null);                         // the barcode button of its header
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("4820000000059");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(list.getFirstVisiblePosition() <= 49 && 49 <= list.getLastVisiblePosition());
    }

    // ------------------------------------------------------------------ AnimatedExpandableListView

    private static class Groups extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private TextView row(ViewGroup parent, String text) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            view.setText(text);
            return view;
        }
        @Override public View getRealChildView(int g, int c, boolean last, View convertView, ViewGroup parent) { return row(parent, g + "." + c); }
        @Override public int getRealChildrenCount(int g) { return 3; }
        @Override public int getGroupCount() { return 2; }
        @Override public Object getGroup(int g) { return g; }
        @Override public Object getChild(int g, int c) { return c; }
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return c; }
        @Override public boolean hasStableIds() { return false; }
        @Override public View getGroupView(int g, boolean expanded, View convertView, ViewGroup parent) { return row(parent, "group " + g); }
        @Override public boolean isChildSelectable(int g, int c) { return true; }
    }

    /** Lets the animation run: frames are drawn while the clock goes on. */
    private static void animate(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.draw(new Canvas(bitmap));
        }
        idle();
    }

    @Test
    public void animatedListOpensAndClosesAGroup() {
        Activity activity = activity();
        AnimatedExpandableListView list = new AnimatedExpandableListView(activity);
        Groups groups = new Groups();
        list.setAdapter(groups);
        activity.setContentView(list);
        idle();

        list.expandGroupWithAnimation(0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(1, groups.getChildrenCount(0));          // one growing view stands for the children
        animate(list);
        assertEquals(3, groups.getChildrenCount(0));
        assertEquals(2 + 3, list.getChildCount());

        assertTrue(list.collapseGroupWithAnimation(0));      // still open while it shrinks
        animate(list);
        assertFalse(list.isGroupExpanded(0));
        assertEquals(2, list.getChildCount());

        list.expandGroupWithAnimation(1);                     // the last group opens at once
        assertEquals(3, groups.getChildrenCount(1));
        assertTrue(list.isGroupExpanded(1));
    }
}
