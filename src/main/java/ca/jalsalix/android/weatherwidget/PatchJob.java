/*
 * Declares a WorkManager background worker whose work step performs no action.
 */
package ca.jalsalix.android.weatherwidget;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PatchJob extends Worker {
    /**
     * WorkManager's default factory creates workers through this (Context, WorkerParameters)
     * constructor.
     */
    public PatchJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Marked final, so subclasses cannot override the work step.
     */
    @Override
    public final ListenableWorker.Result doWork() {
        return null;
    }
}
