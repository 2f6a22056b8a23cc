/*
 * Reacts to Wi-Fi becoming connected by starting Service_main with ACTION_JOB_START_WIFI one
 * second later, and ignores repeats that arrive within three seconds.
 */
package niva.com.cameraupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class Receiver_WiFi extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				final SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
				// The stored time defaults to 0, so the first connection always passes; a second
				// broadcast 2000 ms after the first is dropped.
				if (System.currentTimeMillis() - sharedPreferences.getLong("lastWiFiConnected", 0) > 3_000) {
					final Intent serviceIntent = new Intent(context, Service_main.class);
					serviceIntent.setAction(Service_main.ACTION_JOB_START_WIFI);

					// The time is saved before the delayed start, so duplicates that arrive during
					// the one-second wait are already filtered.
					sharedPreferences.edit().putLong("lastWiFiConnected", System.currentTimeMillis()).apply();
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
	}
}
