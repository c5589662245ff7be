// Stand-in for Firebase JobDispatcher's JobService (not served here): an android.app.Service that runs each ACTION_EXECUTE start as a job and stops when no job is left running.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {
    private final Set<JobParameters> running = new HashSet<>();
    private int lastStartId;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Job job = new Job(getClass(), intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                    intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS), Trigger.NOW);
            if (onStartJob(job)) {
                running.add(job);
            }
        }
        if (running.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Ends a job that onStartJob left running; with needsReschedule it is scheduled again 30 s later. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (!running.remove(job)) {
            return;
        }
        if (needsReschedule) {
            new GooglePlayDriver(this).schedule(new Job(getClass(), job.getTag(), job.getExtras(),
                    Trigger.executionWindow(30, 30)));
        }
        if (running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
