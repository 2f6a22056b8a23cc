/*
 * WorkManager worker that starts Service_main with ACTION_JOB_START_CHARGER when the stored
 * charger and service flags allow it. When stopped, it sends ACTION_JOB_STOP, but only if
 * "with_charger_only" is set. The log flag is read once, in the constructor, and used by both
 * methods.
 */
package niva.com.cameraupload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class Worker_charger extends Worker {

	static String chargerLogTag = "CamUp. Worker_charger";
	SharedPreferences chargerPreferences;
	boolean chargerLogEnabled;

	public Worker_charger(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);

		chargerPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		chargerLogEnabled = chargerPreferences.getBoolean("log", false);
	}

	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		if (chargerLogEnabled) Log.d(chargerLogTag, "doWork: start");

		SharedPreferences shared_pref = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
		boolean connectedToCharger = shared_pref.getBoolean("connected_to_charger", false);
		boolean serviceEnabled = shared_pref.getBoolean("serviceEnabled", true);
		// connected_to_charger defaults to false and serviceEnabled to true, so only a stored
		// charger flag lets the start through.
		if (connectedToCharger && serviceEnabled) {
			final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_JOB_START_CHARGER);
			// From API 26 a service started from the background must be started with
			// startForegroundService.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				if (chargerLogEnabled) {
					Log.i(chargerLogTag, "startForegroundService!");
				}
				getApplicationContext().startForegroundService(serviceIntent);
			} else {
				getApplicationContext().startService(serviceIntent);
			}
			if (chargerLogEnabled) Log.d(chargerLogTag, "doWork: end");
			// Both branches report success, so WorkManager never retries this work.
			return ListenableWorker.Result.success();
		} else {
			if (chargerLogEnabled) Log.d(chargerLogTag, "doWork: end. Not enabled");
			return ListenableWorker.Result.success();
		}
	}

	@Override
	public void onStopped() {
		super.onStopped();
		if (chargerLogEnabled) {
			Log.i(chargerLogTag, "JOB STOP!");
		}

		SharedPreferences shared_pref = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
		// Without with_charger_only nothing is sent to Service_main when the worker stops.
		if (shared_pref.getBoolean("with_charger_only", false)) {
			if (chargerLogEnabled) Log.i(chargerLogTag, "SERVICE STOP!");
			final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_JOB_STOP);
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				getApplicationContext().startForegroundService(serviceIntent);
			} else {
				getApplicationContext().startService(serviceIntent);
			}
		}
	}
}
