/*
 * Below API 24, forwards each broadcast to Service_main as ACTION_CAMERA after one second and
 * records that this path works.
 */
package niva.com.cameraupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

public class Receiver_camera extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < 24) {
			final Intent serviceIntent = new Intent(context, Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_CAMERA);
			SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
			// With this flag set, JobService_camera stops scheduling its content-trigger job
			// again.
			sharedPreferences.edit().putBoolean("receiver_camera_works", true).apply();
			final Handler handler = new Handler();
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					context.startService(serviceIntent);
				}
			};
			handler.postDelayed(r, 1_000);
		}
	}
}
