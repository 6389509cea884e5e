/*
 * Persists log messages to logcat and to an SQLite table X_LOG in logger.db under
 * Global.dataBaseDirectory through a lazily created singleton. Each row is keyed by its
 * millisecond timestamp and flagged as an error by keyword. Rows older than seven days are pruned
 * after every insert. getLogs returns all rows in time order as X_LOG holders. If opening fails,
 * database stays null, log does nothing and getLogs returns an empty list.
 */
package com.minedor.mobilesales.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minedor.mobilesales.Global;

import java.util.ArrayList;

public class Logger {

    public final static String LOGGER_BASE = "logger.db";
    private static Logger instance;

    private SQLiteDatabase database;

    private Logger() {
        try {
            if (this.database == null) {
                this.database = SQLiteDatabase.openOrCreateDatabase(Global.dataBaseDirectory + LOGGER_BASE, null);
                if (this.database.isOpen())
                    this.database.execSQL("CREATE TABLE IF NOT EXISTS X_LOG (N_DATE NUMBER PRIMARY KEY, N_MESSAGE TEXT, N_ISERROR BOOL)");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Logger getInstance() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    private boolean isErrorMessage(String message) {
        // Case-sensitive check for the word for error in English, Russian or Ukrainian.
        return (message.contains("Error") || message.contains("Ошибка") || message.contains("Помилка"));
    }

    private void clearOldLogs() {
        if (this.database != null) {
            if (this.database.isOpen()) {
                try {
                    // 604800000 ms = 7 × 24 × 60 × 60 × 1000, so rows more than seven days older
                    // than now are deleted.
                    this.database.execSQL("DELETE FROM X_LOG WHERE N_DATE < " + (System.currentTimeMillis() - 604800000L));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void log(String message) {
        if (this.database != null) {
            if (this.database.isOpen()) {
                if (message != null) {
                    try {
                        Log.d("MobileSales", message);
                        // Single quotes are removed because the text is spliced into an SQL string
                        // literal; "can't" is stored as "cant".
                        String cleanMessage = message.replace("'", "");
                        // N_DATE is the primary key, so a second message logged in the same
                        // millisecond replaces the first. The error flag is computed on the text
                        // after the quotes are stripped.
                        String query = "INSERT OR REPLACE INTO X_LOG (N_DATE, N_MESSAGE, N_ISERROR) VALUES (" + System.currentTimeMillis() + ", '" + cleanMessage + "', " + (isErrorMessage(cleanMessage) ? "1" : "0") + ")";
                        this.database.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Pruning runs for every non-null message, even when the insert failed.
                    clearOldLogs();
                }
            }
        }
    }

    public ArrayList<X_LOG> getLogs() {
        ArrayList<X_LOG> logs = new ArrayList<>();
        if (this.database != null) {
            if (this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT * FROM X_LOG ORDER BY N_DATE", null);
                if (cursor != null) {
                    // Columns are read by position 0, 1 and 2, matching the CREATE TABLE order
                    // that SELECT * returns; the flag is true only for a stored 1.
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        X_LOG log = new X_LOG();
                        log.N_DATE = cursor.getLong(0);
                        log.N_MESSAGE = cursor.getString(1);
                        log.N_ISERROR = (cursor.getInt(2) == 1);
                        logs.add(log);
                    }
                    cursor.close();
                }
            }
        }
        return logs;
    }

    /**
     * Plain holder for one row, with field names matching the table columns.
     */
    public static class X_LOG {

        public long N_DATE;
        public String N_MESSAGE;
        public boolean N_ISERROR;
    }
}
