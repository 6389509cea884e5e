package com.minedor.mobilesales;

import static com.minedor.mobilesales.ExchangeTest.GUID;
import static com.minedor.mobilesales.ExchangeTest.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minedor.httpserver.ExchangeHttpServer;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.datatransfer.YandexDataTransfer;
import com.minedor.mobilesales.preference.PreferenceGroupView;
import com.minedor.mobilesales.preference.PreferenceView;
import com.minedor.mobilesales.view.ExternalView;
import com.minedor.mobilesales.view.NewUserView;
import com.minedor.mobilesales.view.RestoreDBView;
import com.minedor.utils.ZipArchive;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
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

/** The screens around the exchange: the connection chosen in the settings, the new user's choice from the server, the database archives, the external documents. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ExchangeTest exchange = new ExchangeTest(); // its helpers: screens, queries, waiting
    private FtpServer ftp;
    private SshServer sshd;
    private ExchangeHttpServer http;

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
        if (sshd != null) sshd.stop();
        if (http != null) http.stop();
    }

    @Test
    public void connectionChosenInTheSettingsCarriesTheExchangeTilesExchange() throws Exception {
        Global.preferences.edit().putString("user_guid", GUID).putString("ftp_directory", "office").apply();
        MainFrame frame = exchange.start(MainFrame.class, new Intent(RuntimeEnvironment.getApplication(), MainFrame.class));
        MainFrameTest.settle();

        File sftpRoot = temp.newFolder("sftp");
        sshd = ExchangeTest.startSftp(sftpRoot);
        PreferenceView settings = connectionSettings(frame);
        choose(settings, "SFTP");
        fill(settings, "sftp_server_name", "127.0.0.1:" + sshd.getPort());
        fill(settings, "sftp_server_login", "agent");
        fill(settings, "sftp_server_password", "secret");
        assertEquals("SFTP", settings.findPreference("connection_type").getTitle().toString());
        exchangeFromTile(frame, new File(sftpRoot, "office"), "Shop over SFTP");

        File httpRoot = temp.newFolder("http");
        http = new ExchangeHttpServer(httpRoot, 0, null, null).start();
        settings = connectionSettings(frame);
        choose(settings, "HTTP");
        fill(settings, "http_host", "http://127.0.0.1:" + http.getPort() + "/");
        exchangeFromTile(frame, httpRoot, "Shop over HTTP");

        choose(connectionSettings(frame), "Folder");
        Exchange load = exchange.start(Exchange.class, MainFrameTest.tap(frame, 274));
        load.findViewById(R.id.separate_load).performClick(); // Android 11+: the folder exchange asks, the user picks the package
        File picked = ExchangeTest.officePackage(temp.newFolder("downloads"), GUID + ".mbsl", "", String.format(ROWS, "Shop in the folder"));
        shadowOf(load).receiveResult(shadowOf(load).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        ExchangeTest.waitUntilFinished(load);
        assertEquals("Shop in the folder", exchange.one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));

        // Google's transports, chosen and filled, go as far as the sign-in (the stand-in refuses)
        settings = connectionSettings(frame);
        fill(settings, "google_acc_name", "agent@gmail.com");
        fill(settings, "google_drive_rootfolder_id", "root");
        fill(settings, "email_address", "office@example.org");
        fill(settings, "yandex.token", "token");
        String[] clouds = {"Google Drive", "Gmail"};
        int[] refusals = {R.string.log_google_drive_exchange_not_possible, R.string.log_gmail_exchange_not_possible};
        for (int i = 0; i < clouds.length; i++) {
            choose(connectionSettings(frame), clouds[i]);
            ExchangeTest.waitUntilFinished(exchange.start(Exchange.class, MainFrameTest.tap(frame, 274)));
            assertTrue(clouds[i], ExchangeTest.logged(frame.getString(refusals[i])));
        }
        // Yandex Disk's call goes to Yandex's own host, which no test reaches: the exchange would take its transport
        choose(connectionSettings(frame), "Yandex Disk");
        assertTrue(DataTransferFactory.getInstance() instanceof YandexDataTransfer);
        assertEquals("token", Global.preferences.getString("yandex.token", null));
    }

    /** Tile 275 opens the list of settings groups; the connection is group 3. */
    private PreferenceView connectionSettings(MainFrame frame) {
        PreferenceGroupView groups = exchange.start(PreferenceGroupView.class, MainFrameTest.tap(frame, 275));
        ListView list = groups.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Tables.O_OPTION_GROUP) list.getAdapter().getItem(i)).N_ID == 3)
                list.performItemClick(null, i, i);
        PreferenceView settings = exchange.start(PreferenceView.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MainFrameTest.settle(); // the list of settings is bound once the screen is up
        return settings;
    }

    /** Taps the setting's row, as the user does, which opens its dialog. */
    private static AlertDialog tap(PreferenceView settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        MainFrameTest.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(PreferenceView settings, String connection) {
        AlertDialog dialog = tap(settings, "connection_type");
        shadowOf(dialog).clickOnItem(Arrays.asList(((ListPreference) settings.findPreference("connection_type")).getEntries()).indexOf(connection));
        MainFrameTest.settle();
    }

    private static void fill(PreferenceView settings, String key, String text) {
        AlertDialog dialog = tap(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainFrameTest.settle();
    }

    /** The office put its package in the server's folder; the exchange tile's exchange loads it and uploads the order. */
    private void exchangeFromTile(MainFrame frame, File officeFolder, String clientName) throws Exception {
        officeFolder.mkdirs();
        ExchangeTest.officePackage(officeFolder, GUID + ".mbsl", "", String.format(ROWS, clientName));
        exchange.saveOrder();
        ExchangeTest.waitUntilFinished(exchange.start(Exchange.class, MainFrameTest.tap(frame, 274)));
        assertEquals(clientName, exchange.one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));
        assertTrue(new File(officeFolder, GUID + ".mbsu").isFile());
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
