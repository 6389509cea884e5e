/*
 * Implements DataTransfer over the Yandex Disk REST resources endpoint, authorised by an OAuth
 * token kept in preferences. connect() loads that token into the static TOKEN and resets
 * workingDirectory to "/"; every later request sends the token and builds its remote path from
 * workingDirectory, so connect() should run before the other calls. Downloads and uploads take two
 * steps: a GET returns JSON naming an href and a method, and a second connection to that href
 * moves the bytes while reporting progress to an optional listener. Failures go through traceError
 * and come back as empty lists or false.
 */
package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class YandexDataTransfer implements DataTransfer {

    /**
     * Static, so the token loaded by connect() is shared by every instance and is what all later
     * requests of any instance send.
     */
    public static String TOKEN = "YOUR_YANDEX_OAUTH_TOKEN";

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String USER_AGENT = "Cloud API Android Client Example/1.0";
    public static final String URL_PATH = "https://cloud-api.yandex.net:443/v1/disk/resources";

    private String workingDirectory;
    private TransferListener listener;

    @Override
    public boolean connect() {
        boolean result = false;
        // With no "yandex.token" preference this is null, and the method returns false without
        // touching the network.
        TOKEN = Global.preferences.getString("yandex.token", null);
        if (TOKEN != null && Global.isNetworkAvailable())
            try{
                // The path parameter is the encoded root "/". The reply body is never read; the
                // status code alone decides whether the connection counts as made.
                URL url = new URL(URL_PATH + "?path=%2F&limit=0");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
                connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
                int responseCode = connection.getResponseCode();
                result = responseCode == HttpURLConnection.HTTP_OK;
                // Reached whenever the request completes, whatever its status, so a failed check
                // still resets the directory to root.
                workingDirectory = "/";
            }
            catch (Exception e) {
                traceError(e);
            }
        return result;
    }

    @Override
    public List<String> listDirectories() {
        ArrayList<String> result = new ArrayList<>();

        try{
            // Always lists the root, not workingDirectory, so the names returned are top-level
            // folders that setDirectory can take as they are.
            URL url = new URL(URL_PATH + "?path=" + URLEncoder.encode("/", "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
            // getResponse yields "" on any non-200 status or read failure, which leaves the list
            // empty.
            String response = getResponse(connection);
            if (!response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                // Expects the reply shaped as _embedded.items, each item with "type" and "name". A
                // missing key throws, but entries added before the throw stay in the returned
                // list.
                JSONArray items = json.getJSONObject("_embedded").getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                    if (items.getJSONObject(i).getString("type").equals("dir"))
                        result.add(items.getJSONObject(i).getString("name"));
            }
        }
        catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    @Override
    public List<String> list() {
        List<String> result = new ArrayList<>();

        try{
            // Lists whatever connect() or setDirectory last stored, keeping only entries whose
            // type is "file".
            URL url = new URL(URL_PATH + "?path=" + URLEncoder.encode(workingDirectory, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
            String response = getResponse(connection);
            if (!response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                JSONArray items = json.getJSONObject("_embedded").getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                    if (items.getJSONObject(i).getString("type").equals("file"))
                        result.add(items.getJSONObject(i).getString("name"));
            }
        }
        catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    @Override
    public boolean setDirectory(String directory) {
        // Normalises to a leading and trailing slash so a file name can be appended directly:
        // "sales" becomes "/sales/", and "sales" + "a.xml" later gives "/sales/a.xml"; "/" or an
        // argument Global.isEmpty accepts gives "/".
        workingDirectory = "/";
        if (!Global.isEmpty(directory)  && !directory.equals("/"))
            workingDirectory = "/" + directory + "/";
        // Nothing is checked against the server here, so the result is true for any argument.
        return true;
    }

    @Override
    public String getDirectory() {
        return workingDirectory;
    }

    @Override
    public boolean getFile(String remoteName, String localPath) {
        try {
            // The download endpoint does not send the file itself; it replies with JSON holding
            // the href and method for the real transfer.
            URL url = new URL(URL_PATH + "/download?path=" + URLEncoder.encode(workingDirectory + remoteName, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
            String response = getResponse(connection);
            if (response.isEmpty())
                return false;
            JSONObject json = new JSONObject(response);
            // The second request goes to the returned href and carries neither the OAuth nor the
            // User-Agent header.
            url = new URL(json.getString("href"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(json.getString("method"));
            // Any status other than 200 returns false before the local file is opened, so no local
            // file is created.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                FileOutputStream fos = new FileOutputStream(localPath);
                InputStream input = connection.getInputStream();
                // Copies in 4096-byte chunks and calls the listener, when one is set, after each
                // chunk with a value computed from the running byte count.
                byte data[] = new byte[4096];
                int count, loadbyte = 0;
                while ((count = input.read(data)) != -1) {
                    loadbyte += count;
                    fos.write(data, 0, count);
                    if (listener != null)
                        listener.onProgressUpdate((int)(loadbyte * 100.0 / 1000.0));
                }
                fos.close();
            } else
                return false;
        }
        catch (Exception e) {
            traceError(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean putFile(String localPath, String remoteName) {
        boolean result = false;

        try {
            // overwrite=true lets an upload replace a remote file of the same name instead of
            // failing.
            URL url = new URL(URL_PATH + "/upload?path=" + URLEncoder.encode(workingDirectory + remoteName, "UTF-8") + "&overwrite=true");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
            String response = getResponse(connection);
            if (response.isEmpty())
                return false;
            JSONObject json = new JSONObject(response);
            url = new URL(json.getString("href"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(json.getString("method"));
            // The body is streamed as raw bytes, with Content-Length set in advance to the local
            // file's size.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(new File(localPath).length()));
            connection.connect();
            OutputStream out = connection.getOutputStream();
            FileInputStream fis = new FileInputStream(new File(localPath));
            BufferedInputStream bis = new BufferedInputStream(fis);
            byte[] buff = new byte[4036];
            int len;
            long fileSize = new File(localPath).length();
            int count = 0;
            // Progress is the share of the file sent so far: for a 10000-byte file, the first
            // 4036-byte chunk gives 4036 * 100 / 10000 = 40. An empty file ends the loop at once,
            // so the division never runs.
            while ((len = bis.read(buff)) > 0) {
                out.write(buff, 0, len);
                count += len;
                out.flush();
                if (listener != null)
                    listener.onProgressUpdate((int)(count * 100.0 / fileSize));
            }
            out.close();
            bis.close();
            fis.close();
            // The status is read only after the whole body is written; only 201 or 202 count as
            // success.
            int responseCode = connection.getResponseCode();
            result = responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED;
        }
        catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    /**
     * Shared failure path: Global.playError, then a log entry under the Yandex exchange message
     * carrying the exception text.
     */
    private void traceError(Exception e) {
        Global.playError();
        Global.log(R.string.log_yandex_exchange_not_possible, e.getMessage(), true);
    }

    @Override
    public boolean deleteFile(String remoteName) {
        boolean result = false;

        try{
            // permanently=true asks the server to delete the item permanently rather than move it
            // to the trash; only a 204 reply counts as success.
            URL url = new URL(URL_PATH + "?path=" + URLEncoder.encode(workingDirectory + remoteName, "UTF-8") + "&permanently=true");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            connection.setRequestProperty(AUTHORIZATION_HEADER, "OAuth " + TOKEN);
            int responseCode = connection.getResponseCode();
            result = HttpURLConnection.HTTP_NO_CONTENT == responseCode;
        }
        catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    @Override
    public String[] getConnectionProp() {
        String souceName;
        souceName = "Yandex";

        return new String[]{
                Global.preferences.getString("serial_number",""),
                "Yandex",
                souceName,
                "Мобильный агент Yandex " + Locale.getDefault()
        };
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void setTransferListener(TransferListener listener) {
        // May be null; every progress call checks for that first.
        this.listener = listener;
    }

    /**
     * Reads the body only on a 200 reply, joining lines without separators, which suits the JSON
     * callers parse. Any other status logs the server's message and returns "", which every caller
     * treats as failure.
     */
    private String getResponse(HttpURLConnection connection) {
        StringBuilder builder = new StringBuilder();
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
            } else
                Global.log(connection.getResponseMessage(), false);
        }
        catch (Exception e) {
            traceError(e);
        }
        return builder.toString();
    }
}
