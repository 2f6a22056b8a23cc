/*
 * Home screen widget whose button either sends ACTION_WIDGET_CLICK to Service_main or opens
 * Activity_main. onUpdate rebuilds every listed widget through updateWidget. updateWidget reads
 * "isPurchased" on each call, so the click target follows the current purchase state. The other
 * callbacks only log.
 */
package niva.com.cameraupload;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class Widget extends AppWidgetProvider {

	SharedPreferences preferences;
	/**
	 * Set only in onEnabled; on any instance where that has not run it stays false, and logging is
	 * skipped.
	 */
	boolean logEnabled;

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		Boolean isPurchased = preferences.getBoolean("isPurchased", false);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

		PendingIntent pi;
		if (isPurchased) {
			Intent intent = new Intent(context, Service_main.class);
			intent.setAction(Service_main.ACTION_WIDGET_CLICK);
			// Request code 0 and no widget id, so all widgets share this one PendingIntent.
			pi = PendingIntent.getService(context, 0, intent, 0);
		} else {
			Intent intent = new Intent(context, Activity_main.class);
			intent.setAction("widget_click");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id serves as the request code, which gives each widget its own
			// PendingIntent; extras alone would not keep them apart, because PendingIntent
			// matching ignores extras.
			pi = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		}
		rv.setOnClickPendingIntent(R.id.wd_button, pi);

		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		if (logEnabled) Log.d(CameraUploadUtils.TAG, "onDeleted " + Arrays.toString(appWidgetIds));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (logEnabled) Log.d(CameraUploadUtils.TAG, "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		logEnabled = preferences.getBoolean("log", false);
		if (logEnabled) Log.d(CameraUploadUtils.TAG, "onEnabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (logEnabled) Log.d(CameraUploadUtils.TAG, "onUpdate " + Arrays.toString(appWidgetIds));
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

}
