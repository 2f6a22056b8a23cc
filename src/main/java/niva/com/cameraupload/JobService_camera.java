/*
 * Watches MediaStore for new images and hands camera photos to Service_main. scheduleCameraJob
 * registers a static content-trigger JobInfo with id 777. When the job fires, onStartJob turns the
 * triggering image URIs into row ids, queries their file paths, keeps those that look like DCIM
 * photos and starts Service_main with ACTION_CAMERA and the path list. Three seconds later
 * finishJobRunnable schedules the job again, unless the "receiver_camera_works" preference is set,
 * and then finishes it; onStopJob drops that pending step.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JobService_camera extends JobService {

	/**
	 * Root of the media provider; it is registered below with flag 0, so only a change reported
	 * for this exact URI triggers the job, not changes to its descendants.
	 */
	static final Uri mediaRootUri = Uri.parse("content://media/");
	/**
	 * Segment count of the external images collection; an item URI has exactly one more segment,
	 * its row id, and onStartJob relies on that to tell item URIs from other URIs.
	 */
	static final List<String> externalPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
	static final String[] imageProjection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
	/**
	 * Public DCIM directory path, one of the two tests that decide whether an image counts as a
	 * camera photo.
	 */
	static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	final Handler handler = new Handler();
	boolean logEnabled;
	/**
	 * Kept so that finishJobRunnable can call jobFinished for the run that posted it.
	 */
	JobParameters jobParams;

	/**
	 * A content-trigger job fires once, so it is scheduled again here before finishing, unless
	 * Receiver_camera has recorded that its broadcasts arrive; jobFinished with false asks for no
	 * retry.
	 */
	final Runnable finishJobRunnable = new Runnable() {
		@Override
		public void run() {
			if (!getSharedPreferences("default", MODE_PRIVATE).getBoolean("receiver_camera_works", false)) {
				scheduleCameraJob(JobService_camera.this);
			}
			jobFinished(jobParams, false);
		}
	};


	static final JobInfo cameraJobInfo;

	static {
		final JobInfo.Builder cameraJobBuilder = new JobInfo.Builder(777, new ComponentName("niva.com.cameraupload", JobService_camera.class.getName()));
		// Flag 1 is FLAG_NOTIFY_FOR_DESCENDANTS, so a change to any single image URI under the
		// collection triggers the job.
		cameraJobBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		cameraJobBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(mediaRootUri, 0));
		cameraJobInfo = cameraJobBuilder.build();
	}

	public static void scheduleCameraJob(Context context) {
		SharedPreferences shared_pref = context.getSharedPreferences("default", MODE_PRIVATE);
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.schedule(cameraJobInfo);
		if (shared_pref.getBoolean("log", false)) {
			Log.i("CamUp. Camera_Job", "JOB SCHEDULED!");
		}
	}

	public static boolean isCameraJobScheduled(Context context) {
		SharedPreferences shared_pref = context.getSharedPreferences("default", MODE_PRIVATE);
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
		if (jobInfoList == null) {
			return false;
		}
		for (int i = 0; i < jobInfoList.size(); i++) {
			JobInfo jobInfo = jobInfoList.get(i);
			if (jobInfo.getId() == 777) {
				return true;
			}
		}
		return false;
	}

	public static void cancelCameraJob(Context context) {
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.cancel(777);
	}


	@Override
	public boolean onStartJob(JobParameters params) {
		boolean hasNewPhotos = false;
		SharedPreferences shared_pref = getSharedPreferences("default", MODE_PRIVATE);
		logEnabled = shared_pref.getBoolean("log", false);
		if (logEnabled) {
			Log.i("CamUp. Camera_Job", "JOB STARTED!");
		}
		jobParams = params;
		StringBuilder logMessage = new StringBuilder();
		// A null authority list means the job was not started by a content change, so no images
		// are looked up.
		if (params.getTriggeredContentAuthorities() != null) {
			final ArrayList<String> imagesList = new ArrayList<>();
			boolean rescanNeeded = false;
			if (params.getTriggeredContentUris() != null) {
				ArrayList<String> idsList = new ArrayList<>();
				// Example: ".../external/images/media/42" has four segments against the
				// collection's three, so "42" is taken as an id; a change reported on the root URI
				// has fewer segments and sets rescanNeeded instead.
				for (Uri uri : params.getTriggeredContentUris()) {
					List<String> pathSegments = uri.getPathSegments();
					// only direct image URIs end with the image id; anything else needs a full rescan
					if (pathSegments != null && pathSegments.size() == externalPathSegments.size() + 1) {
						idsList.add(pathSegments.get(pathSegments.size() - 1));
					} else {
						rescanNeeded = true;
					}
				}
				if (idsList.size() > 0) {
					// One "_id=?" term per id, joined by OR; ids 12 and 15 give "_id=? OR _id=?"
					// with the arguments {"12","15"}, so the ids never enter the SQL text.
					StringBuilder selection = new StringBuilder();
					for (int i = 0; i < idsList.size(); i++) {
						if (selection.length() > 0) {
							selection.append(" OR ");
						}
						selection.append(MediaStore.Images.ImageColumns._ID).append("=?");
					}
					Cursor c = null;
					try {
						c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, selection.toString(), idsList.toArray(new String[0]), null);
						while (c != null && c.moveToNext()) {
							String imagePath = c.getString(1);
							// A photo counts if its path lies under the public DCIM directory or
							// has a DCIM folder anywhere in it, which also covers DCIM on other
							// storage volumes.
							if (imagePath.startsWith(dcimPath) || imagePath.contains("/DCIM/")) {
								if (!hasNewPhotos) {
									hasNewPhotos = true;
								}
								logMessage.append(c.getInt(0)).append(": ").append(imagePath);
								imagesList.add(imagePath);
								logMessage.append("\n");
							}
						}
					} catch (SecurityException e) {
						logMessage.append("Error: no access to media!");
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			} else {
				// Authorities present but no URI list is treated as needing a rescan, which is
				// only logged.
				rescanNeeded = true;
			}
			if (rescanNeeded) {
				logMessage.append("Photos rescan needed!");
			}
			// Service_main is started only when at least one DCIM image was found; the paths and
			// their count travel as extras.
			if (hasNewPhotos) {
				Intent serviceIntent = new Intent(getApplicationContext(), Service_main.class);
				serviceIntent.setAction(Service_main.ACTION_CAMERA);
				serviceIntent.putExtra("file_list", imagesList);
				serviceIntent.putExtra("file_count", imagesList.size());
				if (Build.VERSION.SDK_INT >= 26) {
					if (logEnabled) {
						Log.i("CamUp.JobService_camera", "startForegroundService!");
					}
					getApplicationContext().startForegroundService(serviceIntent);
				} else {
					getApplicationContext().startService(serviceIntent);
				}
			}
		} else {
			logMessage.append("(No photos content)");
		}
		if (logEnabled) {
			Log.i("CamUp.JobService_camera", logMessage.toString());
		}

		// Returning true keeps the job running, and the runnable finishes it 3000 ms later.
		handler.postDelayed(finishJobRunnable, 3_000);
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// When the system stops the job early, the pending reschedule and finish are dropped;
		// false asks for no retry.
		handler.removeCallbacks(finishJobRunnable);
		return false;
	}
}
