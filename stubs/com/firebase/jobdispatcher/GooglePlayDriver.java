// Stand-in for Firebase JobDispatcher's Google Play driver (needs the services app): at the window start a main-looper Handler starts the job's service with ACTION_EXECUTE.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class GooglePlayDriver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        final Intent intent = new Intent(ACTION_EXECUTE)
                .setClass(context, job.getService())
                .putExtra(EXTRA_TAG, job.getTag())
                .putExtra(EXTRA_EXTRAS, job.getExtras());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, job.getTrigger().windowStart * 1000L);
    }
}
