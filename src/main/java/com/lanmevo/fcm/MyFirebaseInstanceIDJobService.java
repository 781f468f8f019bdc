package com.lanmevo.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class MyFirebaseInstanceIDJobService extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 1;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            // JOB_ID must stay the same for every enqueue of this class. Any exception here is
            // swallowed, so callers get no failure signal.
            enqueueWork(context, MyFirebaseInstanceIDJobService.class, JOB_ID, work);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // The queued intent is handed straight to startService, and a failure is dropped.
            startService(intent);
        } catch (Exception e) {
        }
    }
}
