/*
 * WorkManager worker whose doWork returns success at once without doing any work, so each run of
 * it finishes successfully.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }


}
