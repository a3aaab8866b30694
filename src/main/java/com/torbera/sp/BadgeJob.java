package com.torbera.sp;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Uygulama görünmezken de rozet bildirimlerini hub'la eşitleyen dönemsel iş. */
public final class BadgeJob extends JobService {
    static final int ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            AppNotifier.background(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
