/*
 * Implements DataTransfer against one HTTP endpoint: each operation POSTs a JSON object with an
 * "action" ("ping", "list", "upload" or "load") plus optional "filename" and "data" to the host
 * stored in preferences, with Basic auth when a username is set. Files travel as Base64 text
 * inside the JSON in both directions, so each file is held whole in memory. Directories, deletion
 * and progress have no effect, and the directory is always "/". Any non-200 reply becomes an
 * exception whose message is the status text or, failing that, the body; it is logged and reported
 * as false or an empty list.
 */
package com.minedor.mobilesales.datatransfer.http;

import android.text.TextUtils;
import android.util.Base64;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDataTransfer implements DataTransfer {

    private final String TAG_ACTION = "action";
    private final String TAG_FILENAME = "filename";
    private final String TAG_DATA = "data";
    /**
     * Not final because getConnection stores back the scheme-prefixed form. All three settings are
     * read once at construction, so preference changes made later go unseen by this instance.
     */
    private String mHttpHost = Global.preferences.getString("http_host", null);
    private final String mHttpUsername = Global.preferences.getString("http_user_name", null);
    private final String mHttpPassword = Global.preferences.getString("http_password", null);

    @Override
    public boolean connect() {
        if (!Global.isNetworkAvailable()) {
            Global.log(R.string.log_internet_connection_not_set, true);
            return false;
        }

        if (mHttpHost == null) {
            Global.log(R.string.http_connection_not_established, true);
            return false;
        }


        try {
            HttpURLConnection connection = getConnection();
            // The 3-second connect timeout applies only to this ping; the other operations keep
            // the connection's default.
            connection.setConnectTimeout(3000);

            JSONObject jsonObject = new JSONObject();
            // For the ping, "filename" carries the user id rather than a file name.
            jsonObject.put(TAG_FILENAME, Global.getUserId());
            jsonObject.put(TAG_ACTION, "ping");

            // Writing the body is what sends the request; getBytes uses the platform default
            // charset.
            connection.getOutputStream().write(jsonObject.toString().getBytes());

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A 200 reply still fails unless its Content-Type mentions application/json, which
                // checks that the host is the expected service.
                if (!connection.getContentType().contains("application/json")) {
                    Global.log(R.string.http_wrong_content_type, true);
                    return false;
                }
            } else {
                String message = connection.getResponseMessage();
                // Falls back to the response body when the status line has no message, so the
                // server's own error text reaches the log.
                if (message == null)
                    message = getResponseSting(connection);
                throw new Exception(message);
            }

            return true;

        } catch (Exception e) {
            traceError(e);
        }
        return false;
    }

    @Override
    public List<String> list() {
        ArrayList<String> responseList = new ArrayList<>();

        try {
            HttpURLConnection connection = getConnection();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TAG_ACTION, "list");

            connection.getOutputStream().write(jsonObject.toString().getBytes());

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Expects {"data": [names...]}. If parsing fails partway, the names added so far
                // are still returned.
                String responseString = getResponseSting(connection);


                JSONObject responseJson = new JSONObject(responseString);
                JSONArray jsonArray = responseJson.getJSONArray(TAG_DATA);
                for (int i = 0; i < jsonArray.length(); i++){
                    responseList.add(jsonArray.getString(i));
                }

            } else {
                String message = connection.getResponseMessage();
                if (message == null)
                    message = getResponseSting(connection);
                throw new Exception(message);
            }

        } catch (Exception e) {
            traceError(e);
        }
        return responseList;
    }

    @Override
    public boolean getFile(String remoteName, String localPath) {

        try {
            HttpURLConnection connection = getConnection();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TAG_FILENAME, remoteName);
            // Downloading sends action "upload"; the reply's "data" field holds the file as
            // Base64, decoded and written over localPath in one go.
            jsonObject.put(TAG_ACTION, "upload");

            connection.getOutputStream().write(jsonObject.toString().getBytes());

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String responseString = getResponseSting(connection);
                JSONObject responseJson = new JSONObject(responseString);


                byte[] b = Base64.decode(responseJson.getString(TAG_DATA), Base64.DEFAULT);
                // Write a file to the disk
                FileOutputStream fs = new FileOutputStream(localPath);
                fs.write(b);
                fs.close();
            } else {
                String message = connection.getResponseMessage();
                if (message == null)
                    message = getResponseSting(connection);
                throw new Exception(message);
            }

        } catch (Exception e) {
            // Unlike traceError, download and upload failures only log the message and do not call
            // Global.playError.
            Global.log(e.getLocalizedMessage(), true);
            return false;
        }
        return true;

    }

    @Override
    public boolean putFile(String localPath, String remoteName) {

        try {
            HttpURLConnection connection = getConnection();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TAG_FILENAME, remoteName);
            // Uploading sends action "load" with the whole file Base64-encoded in "data".
            jsonObject.put(TAG_ACTION, "load");

            File file = new File(localPath);
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();

            // DEFAULT flags break the encoded text into lines; JSON serialisation escapes those
            // line breaks inside the string.
            jsonObject.put(TAG_DATA, Base64.encodeToString(bytes, Base64.DEFAULT));


            connection.getOutputStream().write(jsonObject.toString().getBytes());

            int responseCode = connection.getResponseCode();

            // Only a 200 reply counts as a successful upload.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                if (message == null)
                    message = getResponseSting(connection);
                throw new Exception(message);
            }

        } catch (Exception e) {
            Global.log(e.getLocalizedMessage(), true);
            return false;
        }
        return true;

    }

    @Override
    public List<String> listDirectories() {
        //Функция не используется
        return new ArrayList<>();
    }

    @Override
    public boolean deleteFile(String remoteName) {
        //Функция не используется
        return true;
    }

    @Override
    public String[] getConnectionProp() {
        // Returns the host, user name and password preferences (each defaulting to "") plus a
        // label with the default locale appended.
        return new String[]{
                Global.preferences.getString("http_host",""),
                Global.preferences.getString("http_user_name",""),
                Global.preferences.getString("http_password",""),
                "Мобильный агент Http " + Locale.getDefault()
        };
    }

    @Override
    public void disconnect() {

    }

    @Override
    public String getDirectory() {
        // Fixed at "/", matching setDirectory, which ignores its argument.
        return "/";
    }

    @Override
    public boolean setDirectory(String s) {
        //Изменение папки не используется
        return true;
    }

    private HttpURLConnection getConnection() throws Exception {

        if (!mHttpHost.startsWith("http"))
            mHttpHost = "http://" + mHttpHost;

        URL url = new URL(mHttpHost);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true); // the JSON goes in the request body (java.net's HttpURLConnection refuses it otherwise)


        // Sent only when a username is set; NO_WRAP keeps the encoded "user:password" on one line,
        // as a header value requires.
        if (!TextUtils.isEmpty(this.mHttpUsername))
            connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.mHttpUsername + ":" + this.mHttpPassword).getBytes(), Base64.NO_WRAP));

        //set the sending type to json
        connection.addRequestProperty("Content-Type", "application/json");
        return connection;

    }

    /**
     * Reads the error stream first, which is non-null only after an error status, and otherwise
     * the normal input stream. It decodes 1024-byte chunks with the default charset, returns "Bad
     * response" if there is no stream, and returns the exception message if reading fails, so it
     * never throws.
     */
    private String getResponseSting(HttpURLConnection connection) {
        try {
            InputStream inputStream = connection.getErrorStream();
            if (inputStream == null) {
                inputStream = connection.getInputStream();
            }

            if (inputStream == null)
                return "Bad response";
            StringBuilder builder = new StringBuilder();
            byte[] temp = new byte[1024];
            int len;
            while ((len = inputStream.read(temp, 0, 1024)) != -1)
                builder.append(new String(temp, 0, len));
            inputStream.close();

            return builder.toString();
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Shared failure path for connect and list: Global.playError, then a log entry under the HTTP
     * exchange message carrying the exception text.
     */
    private void traceError(Exception e) {
        Global.playError();
        Global.log(R.string.log_http_exchange_not_possible, e.getLocalizedMessage(), true);
    }

    @Override
    public void setTransferListener(TransferListener listener) {
        //Прогресс обмена по http не используется
    }
}
