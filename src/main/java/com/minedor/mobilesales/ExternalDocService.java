package com.minedor.mobilesales;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minedor.utils.ExternalDocLoader;

/**
 * Fetches the external documents from the server in the background (MainFrame's alarm starts it).
 */
public class ExternalDocService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (Global.preferences == null)
            Global.initValues(getApplicationContext());
        ExternalDocLoader.load(result -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
