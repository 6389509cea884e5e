/*
 * Stand-in for the office's HTTP exchange server, which can't be had: a small working server written from what the
 * app's HttpDataTransfer (com.minedor.mobilesales.datatransfer.http) sends. Every request is a POST of one JSON object
 * to the server's address (any path); every answer is JSON (application/json):
 *   {"action":"ping","filename":"<user guid>"}           -> 200 {"result":"ok"}
 *   {"action":"list"}                                    -> 200 {"data":["name", ...]}   the files of the folder
 *   {"action":"upload","filename":"x"}                   -> 200 {"filename":"x","data":"<base64>"}   the server hands file x
 *                                                           to the app (404 when there is none); the file stays
 *   {"action":"load","filename":"x","data":"<base64>"}   -> 200 {"result":"ok"}   the app's file is kept as x
 * Other actions give 400. The files are kept in one folder, which has no subfolders (the app's setDirectory is a no-op
 * over HTTP). With a user name given, requests have to carry "Authorization: Basic base64(user:password)" (401 otherwise).
 * It listens on 127.0.0.1 only.
 * Run: java com.minedor.httpserver.ExchangeHttpServer <folder> [port] [user password]
 *      (the app's settings: connection type HTTP, http_host http://127.0.0.1:port/)
 */
package com.minedor.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ExchangeHttpServer {

    private final File folder;
    private final String user;
    private final String password;
    private final HttpServer server;

    public ExchangeHttpServer(File folder, int port, String user, String password) throws IOException {
        this.folder = folder;
        this.user = user;
        this.password = password;
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Can't create " + folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public ExchangeHttpServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            if (user != null && !user.isEmpty()) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                if (auth == null || !expected.equals(auth.trim())) {
                    answer(exchange, 401, "{\"error\":\"Unauthorized\"}");
                    return;
                }
            }
            Map<String, String> request = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String action = request.get("action");
            String name = request.get("filename");
            if ("ping".equals(action)) {
                answer(exchange, 200, "{\"result\":\"ok\"}");
            } else if ("list".equals(action)) {
                String[] names = folder.list((dir, n) -> new File(dir, n).isFile());
                if (names == null)
                    names = new String[0];
                Arrays.sort(names);
                StringBuilder sb = new StringBuilder("{\"data\":[");
                for (int i = 0; i < names.length; i++)
                    sb.append(i > 0 ? "," : "").append(quote(names[i]));
                answer(exchange, 200, sb.append("]}").toString());
            } else if ("upload".equals(action)) {
                File file = fileOf(name);
                if (file == null) {
                    answer(exchange, 400, "{\"error\":\"Bad file name\"}");
                } else if (!file.isFile()) {
                    answer(exchange, 404, "{\"error\":\"No such file\"}");
                } else {
                    String data = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
                    answer(exchange, 200, "{\"filename\":" + quote(name) + ",\"data\":" + quote(data) + "}");
                }
            } else if ("load".equals(action)) {
                File file = fileOf(name);
                String data = request.get("data");
                if (file == null || data == null) {
                    answer(exchange, 400, "{\"error\":\"Bad file name or no data\"}");
                } else {
                    Files.write(file.toPath(), Base64.getMimeDecoder().decode(data));
                    answer(exchange, 200, "{\"result\":\"ok\"}");
                }
            } else {
                answer(exchange, 400, "{\"error\":\"Unknown action\"}");
            }
        } catch (Exception e) {
            answer(exchange, 500, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** The file of the folder with that name; null for names with a path. */
    private File fileOf(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || name.equals("."))
            return null;
        return new File(folder, name);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The members of one flat JSON object; values that are not strings are kept as their text. */
    static Map<String, String> parse(String json) {
        Map<String, String> result = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (json.charAt(skip(json, pos[0])) == '}')
            return result;
        while (true) {
            pos[0] = skip(json, pos[0]);
            String key = string(json, pos);
            pos[0] = skip(json, pos[0]);
            expect(json, pos, ':');
            pos[0] = skip(json, pos[0]);
            String value;
            if (json.charAt(pos[0]) == '"') {
                value = string(json, pos);
            } else {
                int start = pos[0];
                while (pos[0] < json.length() && ",}".indexOf(json.charAt(pos[0])) < 0)
                    pos[0]++;
                value = json.substring(start, pos[0]).trim();
                if ("null".equals(value))
                    value = null;
            }
            result.put(key, value);
            pos[0] = skip(json, pos[0]);
            char c = json.charAt(pos[0]++);
            if (c == '}')
                return result;
            if (c != ',')
                throw new IllegalArgumentException("Bad JSON at " + (pos[0] - 1));
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
            throw new IllegalArgumentException("Bad JSON: '" + c + "' expected at " + pos[0]);
        pos[0]++;
    }

    private static String string(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"')
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: sb.append(e); // " \ /
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ExchangeHttpServer <folder> [port] [user password]");
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ExchangeHttpServer server = new ExchangeHttpServer(new File(args[0]), port,
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "").start();
        System.out.println("Exchange HTTP server on http://127.0.0.1:" + server.getPort() + "/, folder " + args[0]);
    }
}
