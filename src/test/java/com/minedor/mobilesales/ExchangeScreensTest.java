package com.minedor.mobilesales;

import static com.minedor.mobilesales.ExchangeTest.GUID;
import static com.minedor.mobilesales.ExchangeTest.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.view.ExternalView;
import com.minedor.mobilesales.view.NewUserView;
import com.minedor.mobilesales.view.RestoreDBView;
import com.minedor.utils.ZipArchive;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The screens around the exchange: the new user's choice from the server, the database archives, the external documents. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ExchangeTest exchange = new ExchangeTest(); // its helpers: screens, queries, waiting
    private FtpServer ftp;

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowChoreographer.setPaused(true);
        exchange.db = DataBaseHelper.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        exchange.tearDown();
        if (ftp != null) ftp.stop();
    }

    @Test
    public void newUserViewListsTheUsersOnTheServerAndLoadsTheChosenOne() throws Exception {
        File office = new File(temp.newFolder("ftp"), "office");
        office.mkdirs();
        int port = ExchangeTest.freePort();
        ftp = ExchangeTest.startFtp(office.getParentFile(), port);
        Global.preferences.edit().putInt("connection_type", 1).putString("ftp_server_name", "127.0.0.1:" + port)
                .putString("ftp_server_login", "agent").putString("ftp_server_password", "secret")
                .putString("ftp_directory", "office").apply();
        // one package a user: <name>.mbsi; this one is bound to the device's serial number, which its settings give
        ExchangeTest.officePackage(office, "Ivan Petrov.mbsi", " serial_number=\"DEV7\"", "<settings><user_guid>U-IVAN</user_guid>"
                + "<user_name>Ivan Petrov</user_name><serial_number>DEV7</serial_number></settings>\r\n" + String.format(ROWS, "Ivan shop"));
        ExchangeTest.officePackage(office, "Anna Smirnova.mbsi", "", "<settings><user_guid>U-ANNA</user_guid></settings>");
        Files.write(new File(office, "readme.txt").toPath(), "not a user".getBytes(StandardCharsets.UTF_8));

        NewUserView view = exchange.start(NewUserView.class, new Intent(RuntimeEnvironment.getApplication(), NewUserView.class));
        ListView list = view.findViewById(R.id.new_user_list);
        ExchangeTest.idleUntil(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Tables.O_NEW_USER) list.getAdapter().getItem(i)).N_NAME);
        assertEquals(new HashSet<>(Arrays.asList("Ivan Petrov", "Anna Smirnova", view.getString(R.string.standalone_user))),
                new HashSet<>(names));
        assertEquals(3, names.size());

        shadowOf(list).performItemClick(names.indexOf("Ivan Petrov"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        ExchangeTest.idleUntil(() -> shadowOf(view).peekNextStartedActivityForResult() != null);
        Intent load = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Exchange.class.getName(), load.getComponent().getClassName());
        assertFalse(new File(office, "Ivan Petrov.mbsi").exists()); // taken from the server

        Exchange loading = exchange.start(Exchange.class, load);
        ExchangeTest.waitUntilFinished(loading);
        assertEquals("U-IVAN", Global.preferences.getString("user_guid", null));
        assertEquals("Ivan Petrov", Global.preferences.getString("user_name", null));
        assertEquals("DEV7", Global.preferences.getString("serial_number", null));
        assertEquals("Ivan shop", exchange.one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));
    }

    @Test
    public void restoreDbViewPutsBackTheArchivedDatabaseAndItsSettings() {
        Global.preferences.edit().putString("user_name", "Anna").apply();
        client("A", "Before the archive");
        RestoreDBView view = exchange.start(RestoreDBView.class, new Intent(RuntimeEnvironment.getApplication(), RestoreDBView.class));
        ListView list = view.findViewById(R.id.restore_list);
        assertEquals(0, list.getAdapter().getCount());

        view.onClickSave(null); // the "save" button
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(1, list.getAdapter().getCount());

        client("B", "After the archive");
        Global.preferences.edit().putString("user_name", "Bob").apply();
        shadowOf(list).performItemClick(0);
        view.onClickRestore(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        ExchangeTest.waitUntilFinished(view);

        assertEquals(MainFrame.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Before the archive", exchange.one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'A'"));
        assertNull(exchange.one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'B'"));
        assertEquals("Anna", Global.preferences.getString("user_name", null));
    }

    @Test
    public void dailyBackupHoldsTheRowsJustWritten() {
        Global.preferences.edit().putBoolean("data_archiving", true).putString("user_name", "Anna").apply();
        client("A", "Written just before");
        // as MainFrame's daily alarm starts it
        Robolectric.buildService(BackupService.class, new Intent(RuntimeEnvironment.getApplication(), BackupService.class)).create().startCommand(0, 1);

        File[] archives = new File(Global.archivDirectory).listFiles();
        assertEquals(1, archives.length);
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(archives[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor names = copy.rawQuery("SELECT N_NAME FROM T_CLIENT", null)) {
            assertTrue(names.moveToFirst());
            assertEquals("Written just before", names.getString(0));
        }
    }

    @Test
    public void externalViewFetchesTheOfficesDocumentAndListsIt() throws Exception {
        Global.preferences.edit().putInt("connection_type", 7).putString("user_guid", GUID).apply();
        File xml = new File(temp.getRoot(), "news.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<T_EXTERNAL><N_ID>E1</N_ID><N_NAME>Price list</N_NAME>"
                + "<N_DESCRIPTION>Autumn prices</N_DESCRIPTION><N_BODY_BASE64>PGgxPlByaWNlczwvaDE+</N_BODY_BASE64></T_EXTERNAL>")
                .getBytes(StandardCharsets.UTF_8));
        File mbse = new File(Global.getRemoteDirectory(), GUID + "_news.mbse"); // the folder transport's folder
        ZipArchive.zip(xml.getPath(), mbse.getPath());

        ExternalView view = exchange.start(ExternalView.class, new Intent(RuntimeEnvironment.getApplication(), ExternalView.class));
        ListView list = view.findViewById(R.id.restore_list);
        assertEquals(0, list.getAdapter().getCount());
        view.onClickUpdate(null); // the "update" button
        ExchangeTest.idleUntil(() -> list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        Tables.O_EXTERNAL doc = (Tables.O_EXTERNAL) adapter.getItem(0);
        assertEquals("Price list", doc.N_NAME);
        assertTrue(doc.N_NEW);
        assertFalse(mbse.exists()); // a document for this user only is taken
        assertEquals("PGgxPlByaWNlczwvaDE+", new String(Files.readAllBytes(new File(Global.attachDirectory, "E1.body").toPath()),
                StandardCharsets.UTF_8));
    }

    private static void client(String id, String name) {
        Tables.T_CLIENT client = new Tables.T_CLIENT();
        client.N_ID = id;
        client.N_NAME = name;
        assertTrue(DataBaseHelper.getInstance().insertValues(client));
    }
}
