package com.minedor.mobilesales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.minedor.httpserver.ExchangeHttpServer;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ZipArchive;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The exchange with the office as MainFrame's exchange tile starts it (Exchange, TODO 3): the office's package is loaded
 * into the database and what the agent made is uploaded, over each transport the settings offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    static final String GUID = "agent-1";
    static final String ROWS =
            "<T_CLIENT><N_ID>C1</N_ID><N_NAME>%s</N_NAME><N_ADDRESS>1 Main St</N_ADDRESS></T_CLIENT>\r\n"
            + "<T_NOMENCLATURE><N_ID>P1</N_ID><N_NAME>Tea</N_NAME><N_BALANCE>10</N_BALANCE></T_NOMENCLATURE>\r\n"
            + "<T_NOMENCLATURE><N_ID>P2</N_ID><N_NAME>Coffee</N_NAME><N_BALANCE>5</N_BALANCE></T_NOMENCLATURE>\r\n"
            + "<T_PRICE_NAME><N_ID>R</N_ID><N_NAME>Retail</N_NAME></T_PRICE_NAME>\r\n"
            + "<T_PRICE><N_PRICEID>R</N_PRICEID><N_NOMENID>P1</N_NOMENID><N_PRICE>2.5</N_PRICE></T_PRICE>\r\n"
            + "<T_PRICE><N_PRICEID>R</N_PRICEID><N_NOMENID>P2</N_NOMENID><N_PRICE>4</N_PRICE></T_PRICE>\r\n"
            + "<T_DEBTS><N_NUMBER>INV-9</N_NUMBER><N_PARENTID>C1</N_PARENTID><N_SUM>120.5</N_SUM></T_DEBTS>\r\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<AutoCloseable> servers = new ArrayList<>();
    DataBaseHelper db;

    @Before
    public void setUp() {
        DataBaseHelper.getInstance().close(); // a database of this test's own files directory
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: the progress bar's endless animation
        db = DataBaseHelper.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        for (AutoCloseable server : servers) server.close();
        DataBaseHelper.getInstance().close();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void folderExchangeLoadsTheOfficePackageAndUploadsTheOrderMadeBefore() throws Exception {
        Global.preferences.edit().putInt("connection_type", 7).putString("user_guid", GUID).apply();
        saveOrder();

        // Android 11+: the folder exchange asks; "load" opens the package the user picks
        Exchange load = start(Exchange.class, exchangeIntent());
        assertEquals(View.VISIBLE, load.findViewById(R.id.separate_holder).getVisibility());
        load.findViewById(R.id.separate_load).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(load).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File picked = officePackage(temp.newFolder("downloads"), GUID + ".mbsl", "", String.format(ROWS, "Corner shop")
                + "<settings><user_name>Anna Petrova</user_name></settings>");
        shadowOf(load).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntilFinished(load);
        assertLoaded("Corner shop");
        assertEquals("Anna Petrova", Global.preferences.getString("user_name", null));
        assertEquals(7, Global.get_MESSAGE_NUMBER());

        Exchange upload = start(Exchange.class, exchangeIntent());
        upload.findViewById(R.id.separate_unload).performClick();
        waitUntilFinished(upload);
        assertUploaded(new File(Global.getRemoteDirectory(), GUID + ".mbsu"));
        assertEquals(Intent.ACTION_SEND, shadowOf(upload).getNextStartedActivity().getAction()); // handed on to be sent
    }

    @Test
    public void ftpExchange() throws Exception {
        File root = temp.newFolder("ftp");
        int port = freePort();
        servers.add(startFtp(root, port)::stop);
        Global.preferences.edit().putInt("connection_type", 1).putString("ftp_server_name", "127.0.0.1:" + port)
                .putString("ftp_server_login", "agent").putString("ftp_server_password", "secret").apply();
        exchangeWithServer(new File(root, "office"), "Shop over FTP");
    }

    @Test
    public void ftpServerRefusingTheUploadLeavesTheOrderToSend() throws Exception {
        File root = temp.newFolder("ftp");
        int port = freePort();
        servers.add(startFtp(root, port, false)::stop);   // a login that may only read
        Global.preferences.edit().putInt("connection_type", 1).putString("ftp_server_name", "127.0.0.1:" + port)
                .putString("ftp_server_login", "agent").putString("ftp_server_password", "secret")
                .putString("user_guid", GUID).putString("ftp_directory", "office").apply();
        File office = new File(root, "office");
        office.mkdirs();
        officePackage(office, GUID + ".mbsl", "", String.format(ROWS, "Shop over FTP"));
        saveOrder();
        waitUntilFinished(start(Exchange.class, exchangeIntent()));
        assertLoaded("Shop over FTP");
        assertFalse(new File(office, GUID + ".mbsu").exists());
        assertEquals("0", one("SELECT N_UPLOAD FROM T_ORDER_TITLE WHERE N_ID = 'ORDER-1'"));
    }

    @Test
    public void sftpExchange() throws Exception {
        File root = temp.newFolder("sftp");
        SshServer sshd = startSftp(root);
        servers.add(sshd::stop);
        Global.preferences.edit().putInt("connection_type", 2).putString("sftp_server_name", "127.0.0.1:" + sshd.getPort())
                .putString("sftp_server_login", "agent").putString("sftp_server_password", "secret").apply();
        exchangeWithServer(new File(root, "office"), "Shop over SFTP");
    }

    @Test
    public void httpExchange() throws Exception {
        File root = temp.newFolder("http");
        ExchangeHttpServer server = new ExchangeHttpServer(root, 0, null, null).start();
        servers.add(server::stop);
        Global.preferences.edit().putInt("connection_type", 8).putString("http_host", "http://127.0.0.1:" + server.getPort() + "/").apply();
        exchangeWithServer(root, "Shop over HTTP"); // the HTTP server has no folders
    }

    /** The office put the package in its folder; the exchange (upload first over HTTP, load first otherwise) runs by itself. */
    private void exchangeWithServer(File officeFolder, String clientName) throws Exception {
        Global.preferences.edit().putString("user_guid", GUID).putString("ftp_directory", "office").apply();
        officeFolder.mkdirs();
        officePackage(officeFolder, GUID + ".mbsl", "", String.format(ROWS, clientName));
        saveOrder();
        Exchange exchange = start(Exchange.class, exchangeIntent());
        waitUntilFinished(exchange);
        assertLoaded(clientName);
        assertUploaded(new File(officeFolder, GUID + ".mbsu"));
    }

    @Test
    public void brokenTableOrForeignSerialNumberLeaveTheDatabaseAsItWas() throws Exception {
        Global.preferences.edit().putInt("connection_type", 7).putString("user_guid", GUID).putString("serial_number", "DEV1").apply();
        Tables.T_CLIENT client = new Tables.T_CLIENT();
        client.N_ID = "C1";
        client.N_NAME = "Old name";
        db.insertValues(client);
        File downloads = temp.newFolder("downloads");

        // a table that breaks off: the error names it in the log and the whole package is rolled back
        pickAndLoad(officePackage(downloads, GUID + ".mbsl", "", "<T_CLIENT><N_ID>C1</N_ID><N_NAME>New name</N_NAME></T_CLIENT>\r\n"
                + "<T_NOMENCLATURE><N_ID>P1</N_ID><N_NAME>Tea</N_NOMEN></T_NOMENCLATURE>\r\n"));
        assertTrue(logged(RuntimeEnvironment.getApplication().getString(R.string.log_error_load_table) + " T_NOMENCLATURE"));
        assertEquals("Old name", one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));
        assertNull(one("SELECT N_NAME FROM T_NOMENCLATURE WHERE N_ID = 'P1'"));

        // a package for another device is refused
        pickAndLoad(officePackage(downloads, GUID + ".mbsl", " serial_number=\"DEV2\"", String.format(ROWS, "New name")));
        assertTrue(logged(RuntimeEnvironment.getApplication().getString(R.string.serial_number_does_not_match)));
        assertEquals("Old name", one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));
        assertNull(one("SELECT N_NAME FROM T_NOMENCLATURE WHERE N_ID = 'P1'"));
    }

    // ---------------------------------------------------------------- helpers

    Intent exchangeIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Exchange.class).putExtra("TODO", 3);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private void pickAndLoad(File picked) {
        Exchange exchange = start(Exchange.class, exchangeIntent());
        exchange.findViewById(R.id.separate_load).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(exchange).getNextStartedActivityForResult();
        shadowOf(exchange).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntilFinished(exchange);
    }

    /** The office's package: its XML (as Exchange.load reads it) zipped by ZipArchive under the given name. */
    static File officePackage(File folder, String name, String rootAttributes, String body) throws IOException {
        File xml = new File(folder, "package.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<mobile_sales message_number=\"7\" count=\"7\""
                + rootAttributes + ">\r\n" + body + "</mobile_sales>").getBytes(StandardCharsets.UTF_8));
        File zip = new File(folder, name);
        ZipArchive.zip(xml.getPath(), zip.getPath());
        assertTrue(xml.delete());
        return zip;
    }

    void saveOrder() {
        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "ORDER-1";
        title.N_CLIENTID = "C0";
        title.N_WAREHOUSE_ID = "ALL";
        title.N_DATE = System.currentTimeMillis();
        Tables.O_NOMENCLATURE line = new Tables.O_NOMENCLATURE();
        line.N_ID = "P0";
        line.N_NUMBER = 2;
        line.N_PRICE = 3;
        ArrayList<Tables.O_NOMENCLATURE> lines = new ArrayList<>();
        lines.add(line);
        assertTrue(db.save_ORDER(title, lines));
    }

    private void assertLoaded(String clientName) {
        assertEquals(clientName, one("SELECT N_NAME FROM T_CLIENT WHERE N_ID = 'C1'"));
        assertEquals("2", one("SELECT COUNT(*) FROM T_NOMENCLATURE WHERE N_ID IN ('P1', 'P2')"));
        assertEquals(4.0, Double.parseDouble(one("SELECT N_PRICE FROM T_PRICE WHERE N_PRICEID = 'R' AND N_NOMENID = 'P2'")), 0.001);
        assertEquals("120.5", one("SELECT N_SUM FROM T_DEBTS WHERE N_PARENTID = 'C1' AND N_NUMBER = 'INV-9'"));
    }

    /** The upload arrived: the agent's zipped XML with the order and its line; the order is marked as sent. */
    private void assertUploaded(File mbsu) throws IOException {
        assertTrue(mbsu + " missing", mbsu.isFile());
        File copy = new File(temp.newFolder(), mbsu.getName());
        Files.copy(mbsu.toPath(), copy.toPath());
        String xml = new String(Files.readAllBytes(new File(ZipArchive.unzip(copy.getPath())).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<mobile_sales ") && xml.trim().endsWith("</mobile_sales>"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<T_ORDER_TITLE><N_ID>ORDER-1</N_ID>"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<N_NOMENID>P0</N_NOMENID>"));
        assertEquals("1", one("SELECT N_UPLOAD FROM T_ORDER_TITLE WHERE N_ID = 'ORDER-1'"));
    }

    String one(String sql) {
        Cursor cursor = DataBaseHelper.getInstance().execCursorQuery(sql, false);
        if (cursor == null)
            return null; // no rows
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileSales"))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** An FTP server on 127.0.0.1:port, user "agent" (password "secret") at home in root. */
    /** An SFTP server on 127.0.0.1 serving the folder to agent / secret. */
    static SshServer startSftp(File root) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((login, password, session) -> "agent".equals(login) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        return sshd;
    }

    static FtpServer startFtp(File root, int port) throws Exception {
        return startFtp(root, port, true);
    }

    static FtpServer startFtp(File root, int port, boolean write) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        if (write)
            user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitUntilFinished(Activity activity) {
        idleUntil(activity::isFinishing);
        assertTrue("still running", activity.isFinishing());
    }

    /** The exchange starts 300 ms after the screen opens; other threads post back to the main looper. */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
