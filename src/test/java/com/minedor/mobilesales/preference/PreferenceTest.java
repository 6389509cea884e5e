package com.minedor.mobilesales.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minedor.mobilesales.Exchange;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.MainFrame;
import com.minedor.mobilesales.MainFrameTest;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The settings screens: a setting changed there reaches the code that reads it; how values show; settings locked by the office. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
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

    private static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens a settings group as the list of groups does: a tap on its row. */
    private PreferenceView openGroup(int groupId) {
        ActivityController<PreferenceGroupView> groups = Robolectric.buildActivity(PreferenceGroupView.class).setup();
        controllers.add(groups);
        ListView list = groups.get().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Tables.O_OPTION_GROUP) list.getAdapter().getItem(i)).N_ID == groupId) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                ActivityController<PreferenceView> c = Robolectric.buildActivity(PreferenceView.class, intent).setup();
                controllers.add(c);
                settle();
                return c.get();
            }
        }
        throw new AssertionError("no group " + groupId);
    }

    /** Taps the row of a preference. */
    private static void tap(PreferenceView view, String key) {
        ListView list = view.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference pref = view.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        fail("no row " + key);
    }

    @Test
    public void separateExchangeTickedInSettingsMakesTheExchangeTileAskForIt() {
        PreferenceView main = openGroup(1);
        tap(main, "separate_exchange");
        assertTrue(Global.preferences.getBoolean("separate_exchange", false));

        Global.preferences.edit().putString("user_guid", "u-1").putInt("connection_type", 1).commit();
        ActivityController<MainFrame> frame = Robolectric.buildActivity(MainFrame.class).setup();
        controllers.add(frame);
        MainFrameTest.settle();
        Intent exchange = MainFrameTest.tap(frame.get(), 274);
        assertEquals(Exchange.class.getName(), exchange.getComponent().getClassName());
        assertEquals(9, exchange.getIntExtra("TODO", -1));
    }

    @Test
    public void themeColourPickedInSettingsBecomesTheThemeColour() {
        PreferenceView look = openGroup(258);
        int before = Global.getThemeColor();
        tap(look, "theme_color");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.setColor(0xFF0000FF);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertNotEquals(before, Global.getThemeColor());
        assertEquals(0xFF0000FF, Global.getThemeColor());
        assertEquals(0xFF0000FF, ((ColorDrawable) look.findViewById(R.id.header_holder).getBackground()).getColor());
    }

    @Test
    public void valuesShowAsTitlesAndPasswordsMasked() {
        Global.preferences.edit().putString("ftp_server_name", "ftp.example.org").putString("ftp_server_password", "secret").commit();
        PreferenceView ftp = openGroup(3);
        assertEquals("ftp.example.org", ftp.findPreference("ftp_server_name").getTitle().toString());
        assertEquals("*****", ftp.findPreference("ftp_server_password").getTitle().toString());
        assertEquals(Global.getResourceString(R.string.text_empty), ftp.findPreference("http_host").getTitle().toString());
    }

    @Test
    public void settingsLockedByTheOfficeStayLockedExceptThoseItFrees() {
        Global.preferences.edit().putBoolean("control_of_settings", true)
                .putStringSet("enabled_settings", new HashSet<>(Arrays.asList("control_of_location")))
                .putStringSet("removed_settings", new HashSet<>(Arrays.asList("track_buzzler"))).commit();
        PreferenceView control = openGroup(2);
        assertTrue(control.findPreference("control_of_location").isEnabled());
        assertFalse(control.findPreference("disable_edit_client").isEnabled());
        assertNull(control.findPreference("track_buzzler"));
    }
}
