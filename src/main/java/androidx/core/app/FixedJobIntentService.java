/*
 * Runs JobIntentService work through a replacement job engine on Android O and later, whose
 * dequeue and completion calls catch SecurityException, print its stack trace and carry on instead
 * of letting it propagate. The engine keeps the running job's JobParameters in mParams: onStartJob
 * sets them and onStopJob clears them under mLock, the same lock dequeueWork and complete hold
 * while using them. Dequeued items are wrapped so the base service's processor can read their
 * intent and report each one done.
 */
package androidx.core.app;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public abstract class FixedJobIntentService extends JobIntentService {

    final static class FixedJobServiceEngineImpl extends JobServiceEngine
            implements CompatJobEngine {
        final JobIntentService mService;
        final Object mLock = new Object();
        /**
         * Null before onStartJob and after onStopJob; dequeueWork and complete treat null as no
         * running job and do nothing.
         */
        JobParameters mParams;

        final class WrapperWorkItem implements GenericWorkItem {
            final JobWorkItem mJobWork;

            WrapperWorkItem(JobWorkItem jobWork) {
                mJobWork = jobWork;
            }

            @Override
            public Intent getIntent() {
                return mJobWork.getIntent();
            }

            @Override
            public void complete() {
                // Holding mLock means a concurrent onStopJob must wait, so the parameters cannot
                // be cleared between the null check and completeWork.
                synchronized (mLock) {
                    if (mParams != null) {
                        try {
                            mParams.completeWork(mJobWork);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        FixedJobServiceEngineImpl(JobIntentService service) {
            super(service);
            mService = service;
        }

        @Override
        public IBinder compatGetBinder() {
            return getBinder();
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            mParams = params;
            // Asks the base service to start processing, which pulls items through dequeueWork.
            mService.ensureProcessorRunningLocked(false);
            // Returning true tells the system the job keeps running after this call returns.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            boolean result = mService.doStopCurrentWork();
            synchronized (mLock) {
                // Once we return, the job is stopped, so its JobParameters are no
                // longer valid and we should not be doing anything with them.
                mParams = null;
            }
            return result;
        }

        /**
         * Dequeue some work.
         */
        @Override
        public GenericWorkItem dequeueWork() {
            JobWorkItem work = null;
            synchronized (mLock) {
                if (mParams == null) {
                    return null;
                }
                try {
                    work = mParams.dequeueWork();
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
            if (work != null) {
                // Extras are unparcelled with the service's class loader so the service's own
                // Parcelable types can be read from them.
                work.getIntent().setExtrasClassLoader(mService.getClassLoader());
                return new WrapperWorkItem(work);
            } else {
                return null;
            }
        }
    }

    @Override
    GenericWorkItem dequeueWork() {
        // Also covers the base class's dequeue path, returning null, the same result as an empty
        // queue, when a SecurityException escapes.
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later the engine set up by super.onCreate is replaced with the one above; older
        // versions keep the base class's setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mJobImpl = new FixedJobServiceEngineImpl(this);
        }
    }
}
