package com.minedor.mobilesales.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.minedor.messageserver.MessageServer;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Messages: the agent's MessagesService and another client (the office) talk through the local messages server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String AGENT = "agent-1";
    private static final String OFFICE = "office-1";

    private final Application context = RuntimeEnvironment.getApplication();
    private final DataBaseHelper db = DataBaseHelper.getInstance();
    private MessageServer server;
    private ServiceController<MessagesService> service;
    private Socket office;
    private DataInputStreamEx officeIn;
    private DataOutputStreamEx officeOut;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0);
        server.start();
        Global.preferences.edit()
                .putString("messages_server_name", "127.0.0.1")
                .putString("messages_server_port", String.valueOf(server.getPort()))
                .putString("user_guid", AGENT)
                .putString("user_name", "Agent")
                .putString("user_group", "firm")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        if (office != null)
            office.close();
        server.close();
        db.close();
    }

    // ------------------------------------------------------------------ helpers

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The office connects, then the agent's service starts (as MainFrame starts it) and connects too. */
    private void connectBoth() throws Exception {
        office = new Socket("127.0.0.1", server.getPort());
        office.setSoTimeout(10000);
        officeIn = new DataInputStreamEx(office.getInputStream());
        officeOut = new DataOutputStreamEx(office.getOutputStream());
        new Message(3, OFFICE + "|Office|firm|1").send(officeOut);

        service = Robolectric.buildService(MessagesService.class).create().startCommand(0, 1);
        assertEquals("1|" + AGENT + "|Agent|firm|1", nextToOffice(1));
        waitFor("the office in the agent's list", () -> db.getMessageClient(OFFICE) != null);
    }

    /** "command|data" of the next packet of that command the office receives. */
    private String nextToOffice(int command) {
        while (true) {
            Message message = new Message(officeIn);
            if (message.isCommand(command) || message.isCommand(Message.COMMAND_DISCONNECT))
                return message.getCommand() + "|" + message.getData();
        }
    }

    private Tables.T_MESSAGE chatMessage(String id) {
        ArrayList<Tables.T_MESSAGE> list = new ArrayList<>();
        db.getChatMessages(AGENT, OFFICE, list);
        for (Tables.T_MESSAGE message : list)
            if (message.N_ID.equals(id))
                return message;
        return null;
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void messageFromTheOfficeLandsInTheDatabaseAndTheList() throws Exception {
        connectBoth();

        new Message(4, new Tables.T_MESSAGE("m-1", OFFICE, AGENT, "Call the client").pack()).send(officeOut);

        waitFor("the message in T_MESSAGE", () -> "Call the client".equals(db.getLastMessage(OFFICE)));
        NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        waitFor("the new message notification", () -> shadowOf(nm).getNotification(MessagesService.MESSAGE_ID) != null);

        MessagesView view = Robolectric.buildActivity(MessagesView.class, new Intent(context, MessagesView.class)).setup().get();
        ListView list = view.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Office", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Call the client", ((TextView) row.findViewById(R.id.last_message)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_message).getVisibility());

        new Message(4, new Tables.T_MESSAGE("m-3", OFFICE, AGENT, "Tea|Coffee").pack()).send(officeOut);   // the separator in the text
        waitFor("the message with a bar in T_MESSAGE", () -> "Tea|Coffee".equals(db.getLastMessage(OFFICE)));
    }

    @Test
    public void replyWrittenInTheChatReachesTheOffice() throws Exception {
        connectBoth();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, MessagesService.class),
                new ComponentName(context, MessagesService.class), service.get().onBind(null));

        // the chat opens from the list of MessagesView
        MessagesView view = Robolectric.buildActivity(MessagesView.class, new Intent(context, MessagesView.class)).setup().get();
        ListView list = view.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chatIntent = shadowOf(view).getNextStartedActivity();
        assertEquals(ChatView.class.getName(), chatIntent.getComponent().getClassName());

        ChatView chat = Robolectric.buildActivity(ChatView.class, chatIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("On my way");
        chat.findViewById(R.id.send_button).performClick();

        String received = nextToOffice(4);
        Tables.T_MESSAGE reply = Tables.T_MESSAGE.unpack(received.substring(2));
        assertEquals(AGENT, reply.N_FROM_ID);
        assertEquals(OFFICE, reply.N_TO_ID);
        assertEquals("On my way", reply.N_TEXT);
        waitFor("the reply marked sent", () -> chatMessage(reply.N_ID) != null && chatMessage(reply.N_ID).N_STATUS == 0);
        assertEquals(1, ((ListView) chat.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void messageThatCouldNotGoIsMarkedNotSent() throws Exception {
        server.close(); // nothing listens at the port of the settings
        service = Robolectric.buildService(MessagesService.class).create().startCommand(0, 1);

        service.get().sendMessage(new Tables.T_MESSAGE("m-2", AGENT, OFFICE, "Anyone there?"));

        assertNotNull(chatMessage("m-2"));
        waitFor("the message marked not sent", () -> chatMessage("m-2").N_STATUS == 1);
    }
}
