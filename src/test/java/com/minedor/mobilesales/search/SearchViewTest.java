package com.minedor.mobilesales.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The search screen: what it lists, how a typed text filters it, what a choice gives back. */
@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close(); // a database in this test's own files directory
    }

    @After
    public void tearDown() {
        DataBaseHelper.getInstance().close();
        SearchView.array = null;
    }

    private static void client(String id, String name, String address) {
        Map<String, String> row = new HashMap<>();
        row.put("N_ID", id);
        row.put("N_PARENTID", "P" + id);
        row.put("N_NAME", name);
        row.put("N_ADDRESS", address);
        DataBaseHelper.getInstance().insertValues("T_CLIENT", row);
    }

    /** As MainFrame's search tile opens it. */
    private static SearchView openFromMainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchView.class);
        SearchView.array = new ArrayList<>();
        DataBaseHelper.getInstance().get_SEARCH(SearchView.array);
        intent.putExtra("image_id", R.drawable.ic_search_client);
        return Robolectric.buildActivity(SearchView.class, intent).setup().get();
    }

    /** Types the text and waits for the list to show the expected number of rows (the filter works on its own thread). */
    private static int type(SearchView view, String text, int expected) throws InterruptedException {
        ((EditText) view.findViewById(R.id.search_edit_text)).setText(text);
        ListView list = view.findViewById(R.id.list_view);
        for (int i = 0; i < 200 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getCount();
    }

    private static String name(SearchView view, int position) {
        ListView list = view.findViewById(R.id.list_view);
        return ((SearchView.O_SEARCH_ITEM) list.getAdapter().getItem(position)).N_NAME;
    }

    @Test
    public void typedWordsFilterTheClientsOfTheDatabaseAndAChoiceGivesItBack() throws InterruptedException {
        client("A1", "Corner shop", "Main st 1");
        client("A2", "Green market", "Main st 7");
        client("A3", "Kiosk", "Park lane 2");
        SearchView view = openFromMainScreen();
        assertEquals(3, type(view, "", 3));

        assertEquals(2, type(view, "MAIN", 2));                   // any case, in the name or the address
        assertEquals(1, type(view, "7 green", 1));                // every word, anywhere, in any order
        assertEquals("Green market Main st 7", name(view, 0));
        assertEquals(0, type(view, "green bakery", 0));

        assertEquals(1, type(view, "kiosk", 1));
        ((ListView) view.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertTrue(view.isFinishing());
        Intent result = shadowOf(view).getResultIntent();
        assertEquals("A3", result.getStringExtra("N_ID"));
        assertEquals("T_CLIENT", result.getStringExtra("N_TABLE_NAME"));
    }

    /** Lists a screen builds itself (SortClientView: name and address, no table) follow the "search_fragments" setting. */
    @Test
    public void withoutFragmentSearchTheFirstWordMustStartTheName() throws InterruptedException {
        Global.preferences.edit().putBoolean("search_fragments", false).commit();
        SearchView.array = new ArrayList<>();
        SearchView.array.add(new SearchView.O_SEARCH_ITEM("A1", "Corner shop", "Main st 1"));
        SearchView.array.add(new SearchView.O_SEARCH_ITEM("A2", "Shop 24", "Park lane 2"));
        SearchView view = Robolectric.buildActivity(SearchView.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchView.class)).setup().get();

        assertEquals(1, type(view, "shop", 1));
        assertEquals("Shop 24", name(view, 0));
        assertEquals(0, type(view, "main corner", 0));
        assertEquals(1, type(view, "corner main", 1));
        assertEquals("Corner shop", name(view, 0));
    }

    @Test
    public void nothingToSearchClosesTheScreenWithAToast() {
        SearchView view = openFromMainScreen();                     // no clients, no documents
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        assertEquals(Global.getResourceString(R.string.toast_no_search_data), ShadowToast.getTextOfLatestToast());
    }
}
