/*
 * Maps the power connected and disconnected broadcasts to Service_main's ACTION_CONN_CHARGER and
 * ACTION_DISCONN_CHARGER, started directly with startService; any other action is ignored.
 */
package niva.com.cameraupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_charger extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			final Intent serviceIntent = new Intent(context, Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_CONN_CHARGER);
			context.startService(serviceIntent);
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			final Intent serviceIntent = new Intent(context, Service_main.class);
			serviceIntent.setAction(Service_main.ACTION_DISCONN_CHARGER);
			context.startService(serviceIntent);
		}
	}
}
