/*
 * Keeps a set of the activities that are currently between started or resumed and paused or
 * stopped, fed by the activity lifecycle callbacks of a lazily created singleton. The app counts
 * as in the foreground while the set is non-empty. Unless Global.disableAd is set, an
 * AppOpenManager is created once and asked to show an ad when certain activity types are created;
 * clearAd stops that for good.
 */
package com.minedor.mobilesales.foreground;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.ad.AdMobView;
import com.minedor.mobilesales.ad.AppOpenManager;
import com.minedor.mobilesales.preference.PreferenceGroupView;

import java.util.HashSet;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    private final HashSet<Activity> hashSet = new HashSet<>();
    private AppOpenManager mAppOpenManager;

    /**
     * If AppOpenManager throws, the trace is printed and the manager stays null, so no ads are
     * shown.
     */
    private Foreground() {
        if (!Global.disableAd) {
            try {
                mAppOpenManager = new AppOpenManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            this.mAppOpenManager = null;
    }

    public static Foreground getInstance() {
        if (instance == null)
            instance = new Foreground();
        return instance;
    }

    /**
     * Later onActivityCreated calls skip the ad, since they check for null.
     */
    public void clearAd() {
        mAppOpenManager = null;
    }

    public boolean isForeground() {
        return hashSet.size() != 0;
    }

    public boolean isBackground() {
        return hashSet.size() == 0;
    }

    public Activity getTopActivity() {
        // HashSet has no order, so this returns whichever tracked activity the iterator yields
        // first, or null when none is tracked.
        Iterator<Activity> iterator = hashSet.iterator();
        if (iterator.hasNext())
            return iterator.next();
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        hashSet.add(activity);
        if (mAppOpenManager != null) {
            // PreferenceGroupView is tested first, so an activity of both types gets an ad only
            // when Global.getBeggarSmileIndex() exceeds 7; other AdMobView activities always ask
            // for one.
            if (activity instanceof PreferenceGroupView) {
                if (Global.getBeggarSmileIndex() > 7)
                    mAppOpenManager.showAdIfAvailable(activity);
            } else if (activity instanceof AdMobView)
                mAppOpenManager.showAdIfAvailable(activity);

        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        hashSet.add(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        hashSet.add(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Pausing already removes the activity, so one that is paused but still visible no longer
        // counts; re-adding on start or resume does not create duplicates, because a set is used.
        hashSet.remove(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        hashSet.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        hashSet.remove(activity);
    }
}
