/*
 * Lets objects receive activity results without subclassing. Each registered listener is called
 * with every result after the platform handling, and deliverResult pushes a result through the
 * same path by hand.
 */
package com.minedor.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;

public class ActivityListenerProvider extends Activity {

    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * A set, so adding a listener twice still calls it once per result. Iteration order is
     * unspecified, and no method here removes a listener.
     */
    private HashSet<ResultListener> listeners = new HashSet<>();

    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    /** Hands a result to onActivityResult, as an activity started for it would when it returns. */
    public void deliverResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
