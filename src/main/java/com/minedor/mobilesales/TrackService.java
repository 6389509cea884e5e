/*
 * Runs an Android service that records device positions while Global.isOperationTime() holds,
 * saving accepted fixes as T_COORDS rows through a background QueryExecutor. GPS fixes are stored
 * when they moved farther than their own accuracy from the last stored point. Network fixes first
 * pass locationFilter and are stored only when they come more than three minutes after
 * lastGPSFixTime. A five-minute timer checks location permission, the GPS provider and the device
 * date against a date fetched from time servers, and posts notifications that open the matching
 * settings screen. The latest fixes live in static fields that other code can read, and onDestroy
 * clears the coordinates and removes the listeners.
 */
package com.minedor.mobilesales;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.net.time.TimeTCPClient;

public class TrackService extends Service {
    /**
     * Set true only after the listeners and timer are set up, so repeated start commands skip
     * setup. onDestroy clears it, and a timer run that sees it false cancels the timer.
     */
    public static boolean serviceRunning = false;

    /**
     * Last stored coordinates. Both listeners drop a fix whose latitude and longitude equal these
     * exactly, and onDestroy resets them to 0.
     */
    public static double lastLAT = 0;
    public static double lastLNG = 0;
    /**
     * For a GPS store this is the wall-clock time of the store; for a network store it is the
     * fix's own time. The network listener measures its three-minute gap from this value.
     */
    public static long lastGPSFixTime = 0;
    public static float lastSpeed = 0;
    public static float lastAcc = 0;
    /**
     * Raw values of every incoming fix, taken before any filtering; locationActually reads infoLAT
     * and infoTime.
     */
    public static double infoLAT = 0;
    public static double infoLNG = 0;
    public static long infoTime = 0;
    public static float infoSpeed = 0;
    public static float infoACC = 0;


    public static final int DEFAULT_INTERVAL = 7;
    /**
     * GPS minimum update time in ms, recomputed in onStartCommand from the "track_interval"
     * preference given in seconds; for example 10 becomes 10000. locationActually also uses it as
     * its freshness window.
     */
    public static long FINE_INTERVAL = DEFAULT_INTERVAL * 1000;
    private static final float FINE_DISTANCE = 5; //метров
    private static final long GLOBAL_INTERVAL = 1000 * 60 * 3; // 3 минуты
    private static final float GLOBAL_DISTANCE = 50; //метров
    /**
     * Network fixes whose accuracy radius is larger than this are sent to addBadLocation.
     */
    private static final float GLOBAL_ACCURACY = 170; //метров

    private static final int MAX_REASONABLE_SPEED = 180; // 180 m/s = 648 km/h
    /**
     * The wrong-time alert also posts under FAKE_GPS_MESSAGE_ID, so it replaces a fake-GPS
     * notification that is still showing.
     */
    private static final int FAKE_GPS_MESSAGE_ID = 87393089;
    private static final int GPS_MESSAGE_ID = 87393091;


    private final IBinder mBinder = new LocalBinder();

    private static LocationManager lm;
    /**
     * Buffer of rejected fixes. addBadLocation returns the best of them once five are held; the
     * Vector grows past its initial capacity of 3.
     */
    private Vector<Location> mWeakLocations;
    /**
     * Last stored location, updated by both listeners and used by locationFilter as its reference.
     */
    private Location mPreviousLocation;

    /**
     * Written on the AsyncTask thread by setNetwortDate and read on the Timer thread. It is null
     * until a server answers, and is set back to null after a date mismatch.
     */
    private String networkDate;

    private static Timer timer;

    /**
     * Runs on the Timer thread, first one minute after setup and then every five minutes.
     */
    private class TimerTaskSheduler extends TimerTask {
        @Override
        public void run() {
            // Outside operation time the whole service stops. If only serviceRunning is false,
            // just the timer ends.
            if (!Global.isOperationTime()) {
                timer.cancel();
                stopSelf();
            } else if (!serviceRunning) {
                timer.cancel();
            } else {
                // When the "track_buzzler" preference is false, this run raises no alerts, but the
                // timer keeps running.
                if (!Global.preferences.getBoolean("track_buzzler", true)) return;
                boolean permDenied = false;
                try {
                    // If the permission check throws, permDenied stays false and only the provider
                    // state decides.
                    permDenied = ContextCompat.checkSelfPermission(TrackService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning here skips the date check for this run.
                if (permDenied || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Global.playEnableGPS();
                    alarmGpsEnable();
                    return;
                }

                if (networkDate != null) { // первая попытка получить дату отработала

                    if (Global.systemWrongTime(networkDate)) { // сравнение даты по сети и локальной даты
                        Global.playEnableGPS();
                        alarmWrongTime();
                        networkDate = null; // если модуль обратиться к другому серверу, пусть проверит следующий раз
                    }
                }
            }
        }
    }

    /**
     * Gives components that bind in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public TrackService getService() {
            return TrackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWeakLocations = new Vector<>(3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // From Android O on, the service runs in the foreground with notification id 1. If
                // this throws, the error is printed and the service carries on.
                startForeground(1, Global.createForegroundNotification(this, R.string.notification_location_service, R.drawable.ic_gps_notification));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Installs ErrorReporter as the default handler for uncaught exceptions on all threads,
        // once per start command.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());

        // Global.context and Global.preferences are used below and by mockTimeEnabled and
        // mockLocationEnabled, so they are filled here if still null.
        if (Global.context == null) Global.context = this;
        if (Global.preferences == null)
            Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", 0);

        // Both fine and coarse location must be granted; otherwise the service stops.
        boolean permDenied = !(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (permDenied || !Global.isOperationTime()) {
            stopSelf();
        } else {
            if (!serviceRunning) {
                timer = new Timer( );

                // Delay of 60000 ms, then a fixed rate of 300000 ms.
                timer.scheduleAtFixedRate(new TimerTaskSheduler( ), 1000 * 60, 1000 * 60 * 5); // alert every five minutes
                int interval = Global.preferences.getInt("track_interval", DEFAULT_INTERVAL);
                interval *= 1000;
                // A negative preference falls back to 7000 ms, for example -3 gives -3000 and then
                // 7000. A zero preference stays 0.
                FINE_INTERVAL = (interval < 0) ? 7000 : interval;

                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                try {
                    // GPS updates come at most every FINE_INTERVAL and after 5 m of movement. If
                    // registration fails, the failure is logged and the network listener is still
                    // registered.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, FINE_INTERVAL, FINE_DISTANCE, locationListenerGPS);
                } catch (Exception ex) {
                    Global.log(R.string.log_gps_provider_not_respond, false);
                }
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GLOBAL_INTERVAL, GLOBAL_DISTANCE, locationListenerNETWORK);
                } catch (Exception ex) {
                    Global.log(R.string.log_network_provider_not_respond, false);
                }
                serviceRunning = true;
                // Starts the background date fetch that the timer task later compares against.
                setNetwortDate();

                Global.log(R.string.log_gps_service_start, false);

            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown runs only when setup happened; lm and timer are static and were assigned in
        // onStartCommand.
        if (serviceRunning) {
            serviceRunning = false;
            Global.log(R.string.log_gps_service_stop, false);

            infoLNG = 0;
            infoLAT = 0;
            lastLNG = 0;
            lastLAT = 0;
            lm.removeUpdates(locationListenerGPS);
            lm.removeUpdates(locationListenerNETWORK);
            timer.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        super.onDestroy();
    }

    /**
     * Устанавливает текущие значения: координаты, точность, скорость,
     * время
     *
     * @param loc
     */
    private void setInfoValues(Location loc) {
        if (loc == null)
            return;
        infoLAT = loc.getLatitude();
        infoLNG = loc.getLongitude();
        infoACC = loc.getAccuracy();
        infoSpeed = loc.getSpeed();
        infoTime = loc.getTime();
    }

    /**
     * GPS fixes do not go through locationFilter; they only pass the duplicate, accuracy and
     * distance checks below.
     */
    private final LocationListener locationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
            setInfoValues(location);

            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                float acc = location.getAccuracy();
                // The stored time is the device clock at receipt, not location.getTime().
                long locTm = System.currentTimeMillis();

                if (lat == TrackService.lastLAT && lng == lastLNG) {
                    return;
                }

                // Fixes with an accuracy radius above 5000 m are discarded.
                if (acc > 5000) {
                    return;
                }

                // The last* fields are updated before the distance check. A fix that is not stored
                // still becomes the duplicate reference and still moves lastGPSFixTime, which
                // delays network stores.
                TrackService.lastLAT = lat;
                TrackService.lastLNG = lng;
                TrackService.lastGPSFixTime = locTm;
                TrackService.lastSpeed = location.getSpeed();
                TrackService.lastAcc = acc;
                Tables.T_COORDS coord = new Tables.T_COORDS();
                coord.N_DATE = locTm;
                coord.N_LAT = lat;
                coord.N_LNG = lng;
                coord.N_ACC = acc;
                coord.N_MOCK_TIME = mockTimeEnabled();
                coord.N_MOCK_LOCATION = mockLocationEnabled();
                coord.N_MOCK_LOCATION = location.isFromMockProvider();

                coord.N_SPEED = lastSpeed;
                coord.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
                // The first fix after start is always stored and becomes the reference point.
                if (mPreviousLocation == null) {
                    safeInsertCoords(coord);
                    mPreviousLocation = location;
                } else {
                    // A fix is stored only if it lies farther from the previous stored point than
                    // its own accuracy. With acc 20 and a distance of 35 m it is stored; at 15 m
                    // it is not, and mPreviousLocation stays the same.
                    float filterDist = acc;

                    if (filterDist < mPreviousLocation.distanceTo(location)) {
                        safeInsertCoords(coord);
                        mPreviousLocation = location;
                    }
                }
            }
        }

        public void onProviderDisabled(String provider) {
            Global.log(R.string.log_gps_provider_off, provider, false);
        }

        public void onProviderEnabled(String provider) {
            Global.log(R.string.log_gps_provider_on, provider, false);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Logs a status change at most once every three minutes, tracked by
            // lastTimeOutOfServiceGPS.
            if ((System.currentTimeMillis() - lastTimeOutOfServiceGPS) > (1000 * 60 * 3)) { // 3 минуты
                Global.log(R.string.log_gps_provider_status_change, provider + " " + getStatusString(status), false);

                lastTimeOutOfServiceGPS = System.currentTimeMillis();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private synchronized void safeInsertCoords(final Tables.T_COORDS item) {
        if (Exchange.ExchangeInProgress) return;
        new QueryExecutor(new Runnable() {
            @Override
            public void run() {
                DataBaseHelper.getInstance().save_COORDS(item);
            }
        }).execute();
    }

    /**
     * Collects a rejected fix and returns null until five are held. It then returns the one with
     * the smallest accuracy, starting from the last added, and empties the buffer. For accuracies
     * 300, 250, 400, 220, 260 the best starts at 260, moves to 250, then to 220, and 220 is
     * returned.
     */
    private Location addBadLocation(Location loc) {
        if (mWeakLocations == null) {
            return loc;
        }

        mWeakLocations.add(loc);
        if (mWeakLocations.size() < 5) {
            return null;
        }

        Location best = mWeakLocations.lastElement();
        for (Location each : mWeakLocations) {
            // A fix that has an accuracy also beats a current best that has none.
            if ((each.hasAccuracy() && best.hasAccuracy() && ((each.getAccuracy()) < (best.getAccuracy())))
                    || (each.hasAccuracy() && best.hasAccuracy() == false)) {
                best = each;
            }
        }
        mWeakLocations.clear();
        return best;
    }

    private final LocationListener locationListenerNETWORK = new LocationListener() {
        public void onLocationChanged(Location location) {
            setInfoValues(location);
            // Network fixes are filtered against the 170 m accuracy limit. The result can be an
            // earlier buffered fix instead of this one.
            Location pLoc = locationFilter(location, GLOBAL_ACCURACY);
            if (pLoc == null)
                return;

            // Unlike the GPS path, the fix time is taken from the location itself.
            long locTm = pLoc.getTime();
            double lat = pLoc.getLatitude();
            double lng = pLoc.getLongitude();
            float acc = pLoc.getAccuracy();

            if (lat == lastLAT && lng == lastLNG) {
                return;
            }
            if (acc > 5000) {
                return;
            }


            // Seconds between this fix and lastGPSFixTime; it must exceed 180. If a GPS fix was
            // stored at T, a network fix at T+120 s is skipped and one at T+200 s is stored.
            long recDelay = (locTm - lastGPSFixTime) / 1000;
            if (recDelay > GLOBAL_INTERVAL / 1000) {

                lastLAT = lat;
                lastLNG = lng;
                lastSpeed = pLoc.getSpeed();
                lastAcc = acc;

                Tables.T_COORDS coord = new Tables.T_COORDS();
                coord.N_DATE = System.currentTimeMillis();
                coord.N_LAT = lat;
                coord.N_LNG = lng;
                coord.N_ACC = acc;
                coord.N_SPEED = lastSpeed;
                coord.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
                coord.N_MOCK_TIME = mockTimeEnabled();
                coord.N_MOCK_LOCATION = mockLocationEnabled();
                coord.N_MOCK_LOCATION = location.isFromMockProvider();
                safeInsertCoords(coord);
                Global.log(R.string.log_network_coords_obtain, false);
                // Moves the reference to this fix's time, so the next network fix needs another
                // gap of more than three minutes.
                lastGPSFixTime = locTm;
                mPreviousLocation = pLoc;
            }
        }

        public void onProviderDisabled(String provider) {
            Global.log(R.string.log_gps_provider_off, provider, false);
        }

        public void onProviderEnabled(String provider) {
            Global.log(R.string.log_gps_provider_on, provider, false);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if ((System.currentTimeMillis() - lastTimeOutOfServiceNETWORK) > (1000 * 60 * 3)) { // 3 минуты

                Global.log(R.string.log_gps_provider_status_change, provider + " " + getStatusString(status), false);

                lastTimeOutOfServiceNETWORK = System.currentTimeMillis();
            }
        }
    };

    /**
     * Each rejection rule hands the fix to addBadLocation, which can return a buffered best fix
     * instead of null. Later rules then check that returned fix. A zero latitude or longitude
     * returns null without buffering.
     */
    public Location locationFilter(Location newLoc, float accuracy) {
        Location pLoc = newLoc;
        if (pLoc != null && (pLoc.getLatitude() == 0 || pLoc.getLongitude() == 0)) {
            pLoc = null;
        }
        if (pLoc != null && pLoc.getAccuracy() > accuracy) {
            pLoc = addBadLocation(pLoc);
            //Location rejected, bad accuracy
            Global.log(R.string.log_bad_accuracy, false);
        }
        if (pLoc != null && mPreviousLocation != null) {
            float filterDist = pLoc.getAccuracy();
            // Rejects a fix whose accuracy radius is larger than its distance from the previous
            // stored fix, meaning the point lies within its own uncertainty.
            if (filterDist > mPreviousLocation.distanceTo(pLoc)) {
                // Location rejected, next location is less accurate
                pLoc = addBadLocation(pLoc);
            }
        }
        if (pLoc != null && mPreviousLocation != null) {
            // The time difference is cut down to whole seconds. For example, 900 m in 4 s gives
            // 225 m/s, which is rejected. Under one second the divisor is 0: a nonzero distance
            // gives Infinity and is rejected, while zero distance gives NaN and passes.
            float speed = pLoc.distanceTo(mPreviousLocation) / ((pLoc.getTime() - mPreviousLocation.getTime()) / 1000);
            if (speed > MAX_REASONABLE_SPEED) {
                // Location reject, too quick speed
                pLoc = addBadLocation(pLoc);
                Global.log(R.string.log_bad_accuracy, "SPEED", false);
            }
        }
        // A reported speed above the limit is removed, but the fix is kept.
        if (pLoc != null && pLoc.getSpeed() > MAX_REASONABLE_SPEED) {
            pLoc.removeSpeed();
        }
        // A fix that passes empties the reject buffer.
        if (pLoc != null) {
            mWeakLocations.clear();
        }
        return pLoc;
    }

    /**
     * Times of the last logged status change per provider, used to throttle logging to one entry
     * every three minutes.
     */
    private static long lastTimeOutOfServiceGPS;
    private static long lastTimeOutOfServiceNETWORK;


    /**
     * Logs the event and posts a notification that opens the location source settings.
     */
    private void alarmGpsEnable() {
        Global.log(R.string.log_gps_provider_off_in_time, false);
        notification(GPS_MESSAGE_ID, Global.getResourceString(R.string.alert_dialog_enable_providers), Global.getResourceString(R.string.app_name), android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    private void alarmFakeGpsDisable() {
        Global.log(R.string.log_gps_provider_mosk_location, false);
        notification(FAKE_GPS_MESSAGE_ID, Global.getResourceString(R.string.alert_dialog_disable_fake_gps), Global.getResourceString(R.string.app_name), android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
    }

    private void alarmWrongTime() {
        Global.log(R.string.log_system_wrong_time, false);
        notification(FAKE_GPS_MESSAGE_ID, Global.getResourceString(R.string.alert_dialog_system_has_wrong_time), Global.getResourceString(R.string.app_name), android.provider.Settings.ACTION_DATE_SETTINGS);
    }

    /**
     * Builds a notification whose tap sends an Intent with the given action through
     * Global.getServicePIntent. From O on it sets the default channel id, and posting with the
     * same mesId replaces an earlier notification.
     */
    private void notification(int mesId, String message, String title, String actionQualifier) {

        PendingIntent contentIntent = Global.getServicePIntent(this, 0, new Intent(actionQualifier));
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_enable_gps).setContentTitle(title).setContentText(message);
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("mobilesales_notification_default");
        }
        Notification notif = builder.build();


        // Will display the notification in the notification bar
        nm.notify(mesId, notif);

    }

    @SuppressLint("StaticFieldLeak")
    private void setNetwortDate() {

        // Tries the servers in order with a 5 s timeout and keeps the first date received as
        // ddMMyyyy in the default locale. When all servers fail, networkDate stays null.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName("SetNetworkDate");
                String[] timeServers = new String[]{
                        "wwv.nist.gov",
                        "nist-time-server.eoni.com",
                        "time-nw.nist.gov",
                };

                TimeTCPClient client = new TimeTCPClient();
                client.setDefaultTimeout(5000);

                for (String timeServer : timeServers) {
                    try {
                        client.connect(timeServer);
                        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
                        networkDate = formatter.format(client.getDate());
                        client.disconnect();
                        break;
                    } catch (Exception ex) {
                        networkDate = null;
                        ex.printStackTrace();
                    }
                }

                return null;
            }

        }.execute();
    }

    /**
     * True when the last incoming fix has a nonzero latitude and is no older than FINE_INTERVAL
     * plus 1 s. With 7000 ms, a fix at time t counts until t+8000.
     */
    public static boolean locationActually() {
        long curT = System.currentTimeMillis();
        if (infoLAT != 0 && (infoTime + FINE_INTERVAL + 1000) >= curT)
            return true;
        return false;
    }

    /*
     * Возвращает "Ручное подключение" времени в системе, вкл. автоматическое время и часовой пояс
     */
    public static boolean mockTimeEnabled() {
        String autoTime;// 0=off, 1=on
        String autoTimeZone;
        autoTime = Settings.System.getString(Global.context.getContentResolver(), Settings.System.AUTO_TIME);
        if (autoTime == null)
            autoTime = "1";
        autoTimeZone = Settings.System.getString(Global.context.getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        if (autoTimeZone == null)
            autoTimeZone = "1";
        if (autoTime.equals("0") || autoTimeZone.equals("0"))
            return true;
        else
            return false;
    }

    /**
     * A missing setting counts as "0"; any other value returns true.
     */
    public static boolean mockLocationEnabled() {
        String result = Settings.Secure.getString(
                Global.context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
        if (result == null) {
            result = "0";
        }
        if (result.equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Turns a provider status code into log text; any code not listed gives "STATUS UNKNOWN".
     */
    private String getStatusString(int status) {
        String desc = "STATUS UNKNOWN";
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                desc = "OUT OF SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                desc = "TEMPORARILY UNAVAILABLE";
                break;
            case LocationProvider.AVAILABLE:
                desc = "AVAILABLE";
                break;
        }

        return desc;
    }
}
