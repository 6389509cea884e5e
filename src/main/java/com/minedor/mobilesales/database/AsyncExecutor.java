package com.minedor.mobilesales.database;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.minedor.mobilesales.Global;
import com.minedor.utils.PopupWait;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Computes a result off the main thread and hands it to a {@link ResultRunnable} on the main thread.
 * Given a view (or an activity) it shows the wait popup over it while the work lasts (only if it lasts long),
 * and drops the result when that screen is already closing. When the work fails the error goes to the log
 * and the result runnable is not run.
 */
public class AsyncExecutor<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AsyncExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final View mView;
    private final Callable<T> mCallable;

    public AsyncExecutor(View view, Callable<T> callable) {
        mView = view;
        mCallable = callable;
    }

    public AsyncExecutor(Activity activity, Callable<T> callable) {
        this(activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView(), callable);
    }

    public AsyncExecutor(Callable<T> callable) {
        this((View) null, callable);
    }

    public void execute(final ResultRunnable<T> onResult) {
        PopupWait popup = null;
        if (mView != null) {
            try {
                popup = new PopupWait(mView.getContext());
                popup.showFrontOf(mView);
            } catch (Exception e) {
                popup = null;
            }
        }
        final PopupWait wait = popup;
        EXECUTOR.execute(() -> {
            T result = null;
            boolean failed = false;
            try {
                result = mCallable.call();
            } catch (Exception e) {
                failed = true;
                Global.log(e);
            }
            final T finalResult = result;
            final boolean finalFailed = failed;
            MAIN.post(() -> {
                if (wait != null)
                    wait.dismiss();
                if (onResult == null || finalFailed)
                    return;
                if (mView != null) {
                    Activity activity = QueryExecutor.findActivity(mView.getContext());
                    if (activity != null && activity.isFinishing())
                        return;
                }
                onResult.setResult(finalResult);
                onResult.run();
            });
        });
    }

    /** The part run on the main thread; getResult() gives what the work returned. */
    public static abstract class ResultRunnable<R> implements Runnable {
        private R mResult;

        void setResult(R result) {
            mResult = result;
        }

        public R getResult() {
            return mResult;
        }
    }
}
