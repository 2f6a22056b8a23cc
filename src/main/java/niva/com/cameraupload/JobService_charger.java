/*
 * Runs Service_main while the device charges. scheduleChargerJob registers job 999 with a charging
 * constraint. When the stored charger and service flags allow it, onStartJob starts Service_main
 * with ACTION_JOB_START_CHARGER after 100 ms and leaves the job running; otherwise it finishes the
 * job at once. onStopJob posts ACTION_JOB_STOP one second later, but the intent is sent only below
 * API 26.
 */
package niva.com.cameraupload;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.util.List;

public class JobService_charger extends JobService {

	private static final JobInfo chargerJobInfo;

	static {
		final JobInfo.Builder chargerJobBuilder = new JobInfo.Builder(999, new ComponentName("niva.com.cameraupload", JobService_charger.class.getName()));
		// This is the job's only constraint: the system runs it while the device is charging and
		// stops it when charging ends.
		chargerJobBuilder.setRequiresCharging(true);
		chargerJobInfo = chargerJobBuilder.build();
	}

	public static void scheduleChargerJob(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.schedule(chargerJobInfo);
	}

	public static boolean isChargerJobScheduled(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
		for (int i = 0; i < jobInfoList.size(); i++) {
			JobInfo jobInfo = jobInfoList.get(i);
			if (jobInfo.getId() == 999) {
				return true;
			}
		}
		return false;
	}

	public static void cancelChargerJob(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.cancel(999);
	}


	@Override
	public boolean onStartJob(JobParameters params) {
		SharedPreferences shared_pref = getSharedPreferences("default", MODE_PRIVATE);
		boolean connectedToCharger = shared_pref.getBoolean("connected_to_charger", false);
		boolean serviceEnabled = shared_pref.getBoolean("serviceEnabled", true);
		// connected_to_charger defaults to false and serviceEnabled to true, so an unset charger
		// flag blocks the start.
		if (connectedToCharger && serviceEnabled) {
			final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_JOB_START_CHARGER);

			final Handler handler = new Handler();
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(serviceIntent);
					} else {
						startService(serviceIntent);
					}
				}
			};
			handler.postDelayed(r, 100);
		} else {
			jobFinished(params, false);
			stopSelf();
		}
		// Returns true on both paths; on the start path jobFinished is never called, so the job
		// stays active until the system stops it.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
		serviceIntent.setAction(Service_main.ACTION_JOB_STOP);
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT < 26) {
					startService(serviceIntent);
				}
			}
		};
		handler.postDelayed(r, 1_000);
		// True asks the scheduler to run the job again later.
		return true;
	}
}
