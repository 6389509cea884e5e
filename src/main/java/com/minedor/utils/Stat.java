package com.minedor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.database.AsyncExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Stat {

    private static final String SERVER_URL = new String(Base64.decode("", 0));
    private static final String SERVER_URL_PROMO = new String(Base64.decode("", 0));

    public static void send(Activity activity, String[] values) {
        if (values.length == 4) {
            send(activity, values[0], values[1], values[2], values[3]);
        }
    }

    public static void send(final Activity activity, final String text1, final String text2, final String text3, final String text4) {
        if (TextUtils.isEmpty(text1) || TextUtils.isEmpty(text2) || TextUtils.isEmpty(text3)) {
            return;
        }

        final SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        final File file = new File(activity.getFilesDir().getAbsolutePath() + "/.broken");
        if (file.exists()) {
            Toast.makeText(activity, preferences.getString("broken", "System Exception"), Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SSLConnection.allowAllSSL();
                        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.addRequestProperty("Authorization", "");
                        JSONObject jObj = new JSONObject();
                        jObj.put("text1", text1);
                        jObj.put("text2", text2);
                        jObj.put("text3", text3);
                        jObj.put("text4", text4);
                        connection.getOutputStream().write(encrypt(jObj.toString(), "").getBytes("UTF8"));
                        connection.getOutputStream().close();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                            StringBuilder builder = new StringBuilder();
                            byte[] buffer = new byte[1024];
                            int byteRead;
                            while ((byteRead = connection.getInputStream().read(buffer, 0, 1024)) != -1) {
                                builder.append(new String(buffer, 0, byteRead));
                            }
                            preferences.edit().putString("broken", builder.toString()).apply();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, preferences.getString("broken", "System Exception"), Toast.LENGTH_LONG).show();
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    activity.finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void isPromo(final Activity activity, final PromoListener promoListener) {
        AsyncExecutor<Boolean> task = new AsyncExecutor<>(activity, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                String account = null;
                switch (Global.preferences.getInt("connection_type", 0)) {
                    case 1:
                        account = Global.preferences.getString("ftp_server_name", null);
                        break;
                    case 2:
                        account = Global.preferences.getString("sftp_server_name", null);
                        break;
                    case 5:
                        account = Global.preferences.getString("email_address", null);
                        break;
                    case 8:
                        account = Global.preferences.getString("http_host", null);
                        break;
                }

                if (!TextUtils.isEmpty(account)) {
                    try {
                        SSLConnection.allowAllSSL();
                        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL_PROMO).openConnection();
                        connection.setConnectTimeout(3000);
                        connection.setRequestMethod("POST");
                        connection.addRequestProperty("Authorization", "");
                        JSONObject jObj = new JSONObject();
                        jObj.put("", account);
                        if (activity != null) {
                            jObj.put("new", true);
                        }
                        connection.getOutputStream().write(encrypt(jObj.toString(), "").getBytes("UTF8"));
                        connection.getOutputStream().close();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String result = getResponseSting(connection);
                            result = decrypt(result, "");
                            jObj = new JSONObject(result);
                            if (jObj.getString("promote").equals("yes")) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });

        task.execute(new AsyncExecutor.ResultRunnable<Boolean>() {
            @Override
            public void run() {
                promoListener.onResult(getResult());
            }
        });
    }

    public interface PromoListener {
        void onResult(boolean isPromo);
    }

    private static String getResponseSting(HttpURLConnection connection) {
        try {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                errorStream = connection.getInputStream();
            }
            if (errorStream != null) {
                StringBuilder builder = new StringBuilder();
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = errorStream.read(buffer, 0, 1024)) != -1) {
                    builder.append(new String(buffer, 0, byteRead));
                }
                errorStream.close();
                return builder.toString();
            } else {
                return "Bad response";
            }
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    // XOR with the key bytes, then Base64
    private static String encrypt(String unencrypted, String key){
        String encrypted = null;
        try {
            byte[] bytes = unencrypted.getBytes("UTF8");
            byte[] encr = new byte[bytes.length];
            byte[] keybytes = key.getBytes("UTF8");
            for (int i = 0; i < bytes.length; i++) {
                encr[i] = (byte) ((bytes[i] & 0xFF) ^ (keybytes[i % keybytes.length] & 0xFF));
            }
            encrypted = new String(Base64.encode(encr, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static String decrypt(String encrypted, String key){
        try {
            byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] decr = new byte[bytes.length];
            byte[] keybytes = key.getBytes("UTF8");
            for (int i = 0; i < bytes.length; i++)
                decr[i] = (byte) ((bytes[i] & 0xFF) ^ (keybytes[i % keybytes.length] & 0xFF));
            return new String(decr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
