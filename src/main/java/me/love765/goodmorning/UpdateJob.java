/*
 * A job whose work runs on its own thread through DeferredAction, so onStartJob returns at once.
 */
package me.love765.goodmorning;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.DeferredAction;

public class UpdateJob extends JobService {
    @Override
    public final boolean onStartJob(JobParameters params) {
        new Thread(new DeferredAction(this, params, (byte) 6)).start();
        // True tells the scheduler the work is still running after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // True asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
