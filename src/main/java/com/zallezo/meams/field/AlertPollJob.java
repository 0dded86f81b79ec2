package com.zallezo.meams.field;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * A periodic job that brings the background listener back while alerts are enabled, for example
 * after the system stopped AlertService. Scheduled by start, cancelled by stop.
 */
public class AlertPollJob extends JobService {
    private static final int JOB_ID = 28350;
    /** The shortest period the platform allows. */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    public static void schedule(Context ctx) {
        ctx.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AlertPollJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(PERIOD_MS)
                        .build());
    }

    public static void cancel(Context ctx) {
        ctx.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /** Starts the service, which keeps a live worker, when alerts are enabled and a token is stored. */
    @Override
    public boolean onStartJob(JobParameters params) {
        AlertStore st = new AlertStore(this);
        if (st.enabled() && st.token() != null) AlertService.start(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return false; }
}
