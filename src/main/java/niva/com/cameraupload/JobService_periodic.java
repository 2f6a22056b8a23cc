/*
 * Starts Service_main periodically while an unmetered network is available. Each
 * schedulePeriodicJob call sets the period of one shared static builder (job 888) from the
 * "periodic" preference, in hours, and then builds and schedules it. When the Wi-Fi and service
 * flags are set, onStartJob starts Service_main with ACTION_JOB_START_WIFI 100 ms later; it
 * finishes the job straight away in both branches. onStopJob sends ACTION_JOB_STOP after one
 * second.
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
import android.util.Log;

import java.util.List;

public class JobService_periodic extends JobService {

	/**
	 * A builder rather than a built JobInfo, so each schedule call can set a fresh period before
	 * building.
	 */
	static final JobInfo.Builder periodicJobBuilder;

	static {
		periodicJobBuilder = new JobInfo.Builder(888, new ComponentName("niva.com.cameraupload", JobService_periodic.class.getName()));
		periodicJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
	}


	public static void schedulePeriodicJob(Context context) {
		SharedPreferences shared_pref = context.getSharedPreferences("default", MODE_PRIVATE);
		boolean logEnabled = shared_pref.getBoolean("log", false);
		if (Build.VERSION.SDK_INT >= 24) {
			// Hours become milliseconds: "1" gives 1 × 60 × 60000 = 3,600,000 ms, and the
			// 3,000,000 ms flex lets the job run in the last 50 minutes of each period. A
			// non-numeric value throws NumberFormatException.
			periodicJobBuilder.setPeriodic(Integer.parseInt(shared_pref.getString("periodic", "1")) * 60 * 60_000, 3000000);
		} else {
			periodicJobBuilder.setPeriodic(Integer.parseInt(shared_pref.getString("periodic", "1")) * 60 * 60_000);
		}
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		int result = jobScheduler.schedule(periodicJobBuilder.build());
		if (logEnabled) {
			Log.i("CamUp. Periodic_Job", "JOB SCHEDULED! result=" + (result == JobScheduler.RESULT_SUCCESS ? "success" : "fail"));
		}
	}

	public static boolean isPeriodicJobScheduled(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
		if (jobInfoList == null) {
			return false;
		}
		for (int i = 0; i < jobInfoList.size(); i++) {
			JobInfo jobInfo = jobInfoList.get(i);
			if (jobInfo.getId() == 888) {
				return true;
			}
		}
		return false;
	}

	public static void cancelPeriodicJob(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.cancel(888);
	}


	@Override
	public boolean onStartJob(JobParameters params) {
		SharedPreferences shared_pref = getSharedPreferences("default", MODE_PRIVATE);
		boolean connectedToWifi = shared_pref.getBoolean("connected_to_wifi", false);
		boolean serviceEnabled = shared_pref.getBoolean("serviceEnabled", true);
		if (connectedToWifi && serviceEnabled) {
			final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_JOB_START_WIFI);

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

			// The job is reported done at once; the posted start still runs 100 ms later on the
			// handler.
			jobFinished(params, false);
		} else {
			jobFinished(params, false);
			stopSelf();
		}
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
				if (Build.VERSION.SDK_INT >= 26) {
					startService(serviceIntent);
				} else {
					startService(serviceIntent);
				}
			}
		};
		handler.postDelayed(r, 1_000);
		// False asks for no retry of this run; the periodic schedule itself goes on.
		return false;
	}
}
