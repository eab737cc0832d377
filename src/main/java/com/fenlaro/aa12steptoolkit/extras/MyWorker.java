/*
 * Runs as the WorkManager job enqueued for data-bearing pushes; doWork does no work and reports
 * success immediately.
 */
package com.fenlaro.aa12steptoolkit.extras;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    
    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
    
    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }
}
