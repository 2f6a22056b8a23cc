/*
 * WorkManager worker that starts Service_main with ACTION_JOB_START_WIFI when the stored Wi-Fi and
 * service flags allow it. When stopped, it sends ACTION_JOB_STOP, but only if the
 * "with_charger_only" preference is set. The log flag is read once, in the constructor, and used
 * by both methods.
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

public class Worker_WiFi extends Worker {

	static String wifiLogTag = "CamUp. Worker_wifi";
	SharedPreferences wifiPreferences;
	boolean wifiLogEnabled;

	public Worker_WiFi(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);

		wifiPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		wifiLogEnabled = wifiPreferences.getBoolean("log", false);
	}

	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		if (wifiLogEnabled) Log.d(wifiLogTag, "doWork: start");

		SharedPreferences shared_pref = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
		boolean connectedToWifi = shared_pref.getBoolean("connected_to_wifi", false);
		boolean serviceEnabled = shared_pref.getBoolean("serviceEnabled", true);
		// connected_to_wifi defaults to false and serviceEnabled to true, so only a stored Wi-Fi
		// flag lets the start through.
		if (connectedToWifi && serviceEnabled) {
			final Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_JOB_START_WIFI);
			// From API 26 a service started from the background must be started with
			// startForegroundService.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				if (wifiLogEnabled) {
					Log.i(wifiLogTag, "startForegroundService!");
				}
				getApplicationContext().startForegroundService(serviceIntent);
			} else {
				getApplicationContext().startService(serviceIntent);
			}
			if (wifiLogEnabled) Log.d(wifiLogTag, "doWork: end");
			// Both branches report success, so WorkManager never retries this work.
			return ListenableWorker.Result.success();
		} else {
			if (wifiLogEnabled) Log.d(wifiLogTag, "doWork: end. Not enabled");
			return ListenableWorker.Result.success();
		}
	}

	@Override
	public void onStopped() {
		super.onStopped();
		if (wifiLogEnabled) {
			Log.i(wifiLogTag, "JOB STOP!");
		}

		SharedPreferences shared_pref = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
		// Without with_charger_only nothing is sent to Service_main when the worker stops.
		if (shared_pref.getBoolean("with_charger_only", false)) {
			if (wifiLogEnabled) Log.i(wifiLogTag, "SERVICE STOP!");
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
