package com.minedor.mobilesales;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minedor.mobilesales.database.DataBaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The daily database archive: MainFrame's alarm starts it, and when "data_archiving" is set
 * it copies the database into the archive folder, named as RestoreDBView lists it.
 */
public class BackupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Global.preferences == null)
            Global.initValues(getApplicationContext());
        if (Global.preferences.getBoolean("data_archiving", false)) {
            String timeStamp = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.getDefault())
                    .format(Calendar.getInstance().getTime());
            String path = Global.archivDirectory + Global.preferences.getString("user_name", "") + "-" + timeStamp + ".db";
            try {
                DataBaseHelper.getInstance().save_USER_SETTINGS();
                DataBaseHelper.getInstance().close(); // the write-ahead log goes into the file
                Global.copyFile(Global.dataBaseDirectory + "database.db", path);
                Global.log(R.string.log_save_database_suss, false);
            } catch (Exception e) {
                Global.log(e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
