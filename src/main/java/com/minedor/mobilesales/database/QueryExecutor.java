package com.minedor.mobilesales.database;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.minedor.mobilesales.Global;
import com.minedor.utils.PopupWait;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs database work off the main thread, one query after another, then runs the "done" part on the main thread.
 * Given a view (or an activity) it shows the wait popup over it while the work lasts (only if it lasts long),
 * and skips the "done" part when that screen is already closing.
 */
public class QueryExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "QueryExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final View mView;
    private final Runnable mQuery;

    public QueryExecutor(View view, Runnable query) {
        mView = view;
        mQuery = query;
    }

    public QueryExecutor(Activity activity, Runnable query) {
        this(activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView(), query);
    }

    public QueryExecutor(Runnable query) {
        this((View) null, query);
    }

    public void execute() {
        execute(null);
    }

    public void execute(final Runnable onDone) {
        final PopupWait wait = mView == null ? null : createWait();
        if (wait != null)
            wait.showFrontOf(mView);
        EXECUTOR.execute(() -> {
            try {
                if (mQuery != null)
                    mQuery.run();
            } catch (Exception e) {
                Global.log(e);
            }
            MAIN.post(() -> {
                if (wait != null)
                    wait.dismiss();
                if (onDone != null && !isClosing())
                    onDone.run();
            });
        });
    }

    private PopupWait createWait() {
        try {
            return new PopupWait(mView.getContext());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isClosing() {
        if (mView == null)
            return false;
        Activity activity = findActivity(mView.getContext());
        return activity != null && activity.isFinishing();
    }

    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
