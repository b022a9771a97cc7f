/*
 * Runs each sync job on a new thread.
 */
package me.love765.goodmorning;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.DeferredAction;

public class SyncJob extends JobService {
	@Override public final boolean onStartJob(JobParameters i_args) {
		new Thread(new DeferredAction(this, i_args, (byte) 5)).start();
		// Returning true tells the system the job is still running after this method returns.
		return true;
	}
	@Override public final boolean onStopJob(JobParameters i_args) {
		// Returning true asks the system to reschedule a job that was stopped early.
		return true;
	}
}
