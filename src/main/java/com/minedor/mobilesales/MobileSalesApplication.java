package com.minedor.mobilesales;

import android.app.Application;

import com.minedor.mobilesales.foreground.Foreground;

public class MobileSalesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Global.initValues(this);
        registerActivityLifecycleCallbacks(Foreground.getInstance());
    }
}
