/*
 * Stand-in for the Minedor messages server, which can't be had: a small working server written from the
 * app's own protocol (com.minedor.mobilesales.messages.Message over DataInputStreamEx/DataOutputStreamEx).
 * It listens on 127.0.0.1 only and relays between the clients connected to it, within one user group:
 *   3 connect "id|name|group|1"  -> the newcomer gets the group's clients (1), the group gets the newcomer (1),
 *                                   then the chat messages kept for it while it was away (4)
 *   4 chat "id|from|to|text|date[|file|name]" -> to the client "to" (kept until it connects, if away)
 *   5 coordinates "id|lat|lng|date" -> kept, and sent to the group
 *   6 request of coordinates     -> the group's last coordinates (5)
 *   0 heartbeat from a client    -> nothing; the server sends its own heartbeat (0) every 20 s, the app answers it
 *   254 disconnect               -> the group gets the client offline (1 "id|name|group|0")
 * Run: java com.minedor.messageserver.MessageServer [port]   (the app's settings: server 127.0.0.1, that port)
 */
package com.minedor.messageserver;

import com.minedor.mobilesales.messages.DataInputStreamEx;
import com.minedor.mobilesales.messages.DataOutputStreamEx;
import com.minedor.mobilesales.messages.Message;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageServer implements Closeable {
    public static final long HEARTBEAT_PERIOD = 20000;

    private final ServerSocket serverSocket;
    private final Map<String, Client> clients = new LinkedHashMap<>();       // id -> client ever connected
    private final Map<String, List<Message>> waiting = new LinkedHashMap<>(); // id -> chat messages kept for it
    private final Timer heartbeat = new Timer("MessageServer heartbeat", true);

    /** Binds 127.0.0.1 at the port (0: any free port, see getPort). */
    public MessageServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(this::acceptLoop, "MessageServer");
        acceptor.setDaemon(true);
        acceptor.start();
        heartbeat.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                for (Client client : onlineClients(null))
                    client.send(new Message(0, ""));
            }
        }, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
    }

    @Override
    public void close() {
        heartbeat.cancel();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client client : onlineClients(null))
            client.close();
    }

    public static void main(String[] args) throws IOException {
        MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8899);
        server.start();
        System.out.println("messages server on 127.0.0.1:" + server.getPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "MessageServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** One connection: the first packet must be the connect command, then the client's packets until it goes. */
    private void serve(Socket socket) {
        Client client = null;
        try {
            DataInputStreamEx input = new DataInputStreamEx(socket.getInputStream());
            DataOutputStreamEx output = new DataOutputStreamEx(socket.getOutputStream());
            Message first = new Message(input);
            String[] fields = first.isCommand(3) ? first.getData().split("\\|", -1) : new String[0];
            if (fields.length != 4 || fields[0].isEmpty()) {
                new Message(255, "first packet must be the connect command 3 \"id|name|group|1\"").send(output);
                return;
            }
            client = new Client(fields[0], fields[1], fields[2], socket, output);
            connect(client);
            while (true) {
                Message message = new Message(input);
                if (message.isCommand(Message.COMMAND_DISCONNECT))
                    break;
                handle(client, message);
            }
        } catch (IOException ignored) {
        } finally {
            if (client != null)
                disconnect(client);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void connect(Client client) {
        Client old;
        List<Message> kept;
        synchronized (this) {
            old = clients.get(client.id);
            clients.put(client.id, client);
            kept = waiting.remove(client.id);
        }
        if (old != null && old.online)
            old.close(); // the same user connected again: the new connection wins
        for (Client other : groupOf(client))
            client.send(new Message(1, other.pack()));
        broadcast(client, new Message(1, client.pack()));
        if (kept != null)
            for (Message message : kept)
                client.send(message);
    }

    private void disconnect(Client client) {
        synchronized (this) {
            if (!client.online)
                return;
            client.online = false;
            if (clients.get(client.id) != client)
                return; // replaced by a newer connection of the same user
        }
        broadcast(client, new Message(1, client.pack()));
    }

    private void handle(Client from, Message message) {
        switch (message.getCommand()) {
            case 4: { // chat message to one client
                String[] fields = message.getData().split("\\|", 4);
                if (fields.length < 4) {
                    from.send(new Message(255, "bad chat message"));
                    return;
                }
                Client to;
                synchronized (this) {
                    to = clients.get(fields[2]);
                    if (to == null || !to.online) {
                        waiting.computeIfAbsent(fields[2], k -> new ArrayList<>()).add(message);
                        return;
                    }
                }
                to.send(message);
                break;
            }
            case 5: { // coordinates of the sender
                String[] fields = message.getData().split("\\|", -1);
                if (fields.length != 4)
                    return;
                from.coords = message.getData();
                broadcast(from, message);
                break;
            }
            case 6: // coordinates of the group
                for (Client other : groupOf(from))
                    if (other.coords != null)
                        from.send(new Message(5, other.coords));
                break;
            default: // 0: the client's heartbeat; others are not for the server
                break;
        }
    }

    /** Sends to the online clients of the sender's group, but not to the sender. */
    private void broadcast(Client from, Message message) {
        for (Client client : onlineClients(from))
            if (client.group.equals(from.group))
                client.send(message);
    }

    /** The other clients of the group ever connected (online or not). */
    private synchronized List<Client> groupOf(Client client) {
        List<Client> result = new ArrayList<>();
        for (Client other : clients.values())
            if (other != client && other.group.equals(client.group))
                result.add(other);
        return result;
    }

    private synchronized List<Client> onlineClients(Client except) {
        List<Client> result = new ArrayList<>();
        for (Client client : clients.values())
            if (client.online && client != except)
                result.add(client);
        return result;
    }

    private static class Client {
        final String id;
        final String name;
        final String group;
        final Socket socket;
        final DataOutputStreamEx output;
        volatile boolean online = true;
        volatile String coords;

        Client(String id, String name, String group, Socket socket, DataOutputStreamEx output) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.socket = socket;
            this.output = output;
        }

        /** The app reads the fields with a StringTokenizer, which skips empty ones: an empty field goes as a space. */
        String pack() {
            return field(id) + "|" + field(name) + "|" + field(group) + "|" + (online ? "1" : "0");
        }

        private static String field(String value) {
            return value.isEmpty() ? " " : value;
        }

        void send(Message message) {
            try {
                message.send(output);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
