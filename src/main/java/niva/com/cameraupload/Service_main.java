/*
 * Runs as an Android service that finds local files with selected extensions in configured
 * folders, records them in a database file list, and uploads the ones not yet copied to an SMB
 * share or to an FTP or FTPS server. onStartCommand maps string action codes from intents to
 * triggers; most triggers call checkConditions, then start a ScanFilesTask whose finishScan starts
 * a CopyFilesTask when copyAfterScan is set. The tasks coordinate through shared flags (scanning,
 * copying, copyAfterScan, restartCopy, stopRequested, stopBySystem, markingUploaded), which
 * stopFileCopy and the public setters also change. Copy progress goes through publishProgress to
 * updateProgress, which posts notifications and calls the ScanCallback listeners. Steps write rows
 * through database.insertLog, and the id returned for a first-level row is passed as parent to the
 * second-level rows that follow.
 */
package niva.com.cameraupload;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.TimeZone;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Clients in the same process bind to get the instance through LocalBinder and register
 * ScanCallback objects, while intents start it with one of the action codes below. The flags
 * declared below are set from the main thread and polled by the background copy loop between files
 * and between chunks of a file.
 */
public class Service_main extends Service {
    //ACTIONS
    static String ACTION_CAMERA = "9";
    /**
     * Action codes are compared with equals in onStartCommand, so each value must stay distinct
     * across the whole set, including the codes declared further down; the notifications built in
     * this class put ACTION_STOP_FILE_COPY, ACTION_MARK_UPLOADED and ACTION_UPLOAD_ALL into their
     * own intents.
     */
    static String ACTION_WIDGET_START = "10";
    static String ACTION_TILE_LISTEN_START = "11";

    /**
     * Trigger kinds passed to checkConditions: TRIGGER_MANUAL skips the charger rule,
     * TRIGGER_CAMERA logs that the charger state is ignored, and TRIGGER_JOB is refused when
     * with_charger_only is set and the device is not charging.
     */
    static int TRIGGER_MANUAL = 1;
    static int TRIGGER_JOB = 2;
    static int TRIGGER_CAMERA = 3;

    static String ACTION_JOB_START_WIFI = "12";
    static String ACTION_JOB_STOP = "13";
    static String ACTION_ACTIVITY_START_UPDATE = "14";
    static String ACTION_MARK_UPLOADED = "15";
    static String ACTION_UPLOAD_ALL = "16";

    static String ACTION_BOOT = "1";
    static String ACTION_ACTIVITY_START = "2";
    static String ACTION_JOB_START_CHARGER = "3";
    static String ACTION_CONN_WIFI = "4";
    static String ACTION_CONN_CHARGER = "5";
    static String ACTION_STOP_FILE_COPY = "6";
    static String ACTION_DISCONN_CHARGER = "7";
    static String ACTION_WIDGET_CLICK = "8";

    /**
     * Set to this service in onCreate and used wherever a Context is needed, including from the
     * tasks' background methods.
     */
    Context context;
    NotificationManager notificationManager;
    SharedPreferences prefs;
    /**
     * Callback of the bound activity; onUnbind clears it when the unbinding intent has the action
     * Activity_main. Every call to it is null-checked, since the service also runs with no
     * activity bound.
     */
    private ScanCallback listener;
    /**
     * Callback of the bound tile client, cleared in onUnbind for the Service_tile action; calls to
     * it are guarded by an API 24 check as well as a null check.
     */
    private ScanCallback tileListener;
    /**
     * Holds the start id of a Wi-Fi, charger or camera command that started a scan, and is reset
     * to null after a copy finishes successfully.
     */
    Integer startId;
    CameraUploadDatabase database;
    BroadcastReceiver receiver;
    ClipboardManager clipboard;

    /**
     * File paths from an ACTION_MARK_UPLOADED intent; finishScan marks the matching database rows
     * as copied once the scan that follows has added them.
     */
    ArrayList<String> pendingFiles;

    final String logTag = "CamUp.Service";

    boolean logEnabled;

    LocalBinder binder=new LocalBinder();

    /**
     * True from ScanFilesTask.onPreExecute until finishScan; ACTION_MARK_UPLOADED checks it to
     * decide whether to start a scan or leave the files to the scan already running.
     */
    boolean scanning = false;
    /**
     * True from CopyFilesTask.onPreExecute until finishCopy, so a second trigger logs 'already in
     * progress' instead of starting another copy.
     */
    boolean copying = false;

    /**
     * copyAfterScan makes finishScan start a copy; restartCopy makes finishCopy start another pass
     * when a scan finished while a copy was still running, so the files found by that scan are
     * uploaded too.
     */
    boolean copyAfterScan = false;
    boolean restartCopy = false;

    /**
     * stopRequested is polled by the copy loop and cleared by it when it returns; stopBySystem
     * selects the 'interrupted by system' summary text in finishCopy and is cleared there;
     * markingUploaded tells finishScan to process pendingFiles.
     */
    boolean stopRequested = false;
    boolean stopBySystem = false;
    boolean markingUploaded = false;

    /**
     * The preferences file 'default' holds every setting this class reads. logEnabled is read only
     * here, so changing the 'log' setting takes effect when the service is created again. The
     * database is opened once here and used by all later calls, including those from the tasks.
     */
    @Override
    public void onCreate() {
        super .onCreate();
        prefs = getSharedPreferences("default", Context.MODE_PRIVATE);
        logEnabled = prefs.getBoolean("log", false);

        if (logEnabled){
            Log .d(logTag, "onCreate");
        }
        context = this;
        database = new CameraUploadDatabase(context);
        database.openDatabase();

        if (prefs.getBoolean("debug", false)) {
            database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "Service is created", 0L, 0L, 0, 0);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * stopForeground(false) leaves the service's foreground state without removing the
     * notification itself. receiver is unregistered only when it was set, because unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy ( ) {
        if (logEnabled) {
            Log.d(logTag, "onDestroy");
        }
        stopForeground(false);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (prefs.getBoolean("debug", false)) {
            database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "Service is destroyed", 0L, 0L, 0, 0);
        }

        super .onDestroy();
    }

    @Override
    public void onRebind ( Intent intent ) { super .onRebind(intent);
        if (logEnabled) Log .d(logTag, "onRebind");
    }

    /**
     * The action of the binding intent tells the clients apart, so a client must bind with the
     * action Activity_main or Service_tile for its listener to be cleared here. Returning true
     * asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind ( Intent intent){
        if(intent.getAction() != null && intent.getAction().equals("Activity_main")) {
            if (logEnabled){
                Log.d(logTag, "onUnbind");
            }
            listener = null;
        } else if (intent.getAction() != null && intent.getAction().equals("Service_tile")){
            if (logEnabled) {Log.d(logTag, "onUnbind tile");}
            tileListener = null;
        }
        return true;
    }

    @Override
    public IBinder onBind ( Intent intent ) {
        if (logEnabled) {
            Log.d(logTag, "onBind");
        }
        return binder;
    }

    /**
     * Works only for clients in the same process, as they receive the service object itself.
     */
    class LocalBinder extends Binder {
        Service_main getService() {
            return Service_main.this;
        }
    }

    /**
     * Dispatches on the intent action; a null intent or a null action reaches the last return.
     * Boot and activity actions return START_NOT_STICKY, the others return the base class result,
     * which for a plain Service asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand ( Intent intent, int flags , int startId ) {
        if (logEnabled) {
            Log .d(logTag, "onStartCommand");
        }
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_BOOT)) {
                if (logEnabled) {Log.d(logTag, "onStartCommand. Boot");}
                if (prefs.getBoolean("debug", false)) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "onStartCommand. Boot", 0L, 0L, 0, 0);
                }
                // The notification is posted and removed at once, so a start made as a foreground
                // service still gets its startForeground call; nothing else is done on boot.
                showForegroundNotification();
                stopForegroundNotification();

                return Service.START_NOT_STICKY;

            } else if (intent.getAction().equals(ACTION_ACTIVITY_START)) {
                if (logEnabled) {Log.d(logTag, "onStartCommand. ActivityStart");}
                if (prefs.getBoolean("debug", false)) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "onStartCommand. ActivityStart", 0L, 0L, 0, 0);
                }
                // Scans only while no copy runs, and the new scan log row's id becomes the task's
                // batchLogId. copyAfterScan is not set here, so this scan starts a copy only if an
                // earlier caller left that flag true.
                if (!copying) {
                    new ScanFilesTask().execute(
                            database.insertLog(CameraUploadDatabase.LOG_TYPE_SCAN, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.scanning), 0L, 0L, 0, 0)
                    );
                }

                return Service.START_NOT_STICKY;
            } else if (intent.getAction().equals(ACTION_ACTIVITY_START_UPDATE)) {
                if (logEnabled) {Log.d(logTag, "onStartCommand. ActivityStart");}
                if (prefs.getBoolean("debug", false)) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "onStartCommand. ActivityStart Update", 0L, 0L, 0, 0);
                }
                return Service.START_NOT_STICKY;
            } else if (intent.getAction().equals(ACTION_TILE_LISTEN_START)) {
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_TILE_LISTEN_START");}

                return Service.START_NOT_STICKY;
            }

            else if(intent.getAction().equals(ACTION_STOP_FILE_COPY)){
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_STOP_FILE_COPY");}

                // false marks the stop as user-initiated, so the summary row says 'interrupted'
                // rather than 'interrupted by system'.
                stopFileCopy(false);

                return super.onStartCommand(intent, flags, startId);
            } else if (intent.getAction().equals(ACTION_CONN_WIFI) || intent.getAction().equals(ACTION_JOB_START_WIFI)) {
                // The foreground notification is kept while the checks and scan run; of the two
                // actions here only the job variant removes it, and only when the checks fail.
                showForegroundNotification();
                String ssid = intent.getStringExtra("ssid");
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_CONN_WIFI || ACTION_JOB_START_WiFi. ");}

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Both the 'connected_to_wifi' trigger setting and the 'serviceEnabled' switch,
                // which is true by default, must be on; otherwise nothing is logged at all.
                if (prefs.getBoolean("connected_to_wifi", false)
                        && prefs.getBoolean("serviceEnabled", true)) {

                    // A missing or disconnected active network writes only a debug row naming the
                    // SSID and starts nothing.
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_WIFI, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.connected_to_wifi), 0L, 0L, 0, 0);
                        refreshListener();
                        // checkConditions writes its own rows under log_id and returns either 'ok'
                        // or the failure text, which is compared here by value.
                        String check_conditions = checkConditions(TRIGGER_JOB, log_id);
                        if (check_conditions.equals("ok")) {
                            // The flag is set before the scan so that finishScan starts the copy;
                            // when a copy is already running only an 'already in progress' row is
                            // added under the trigger row.
                            copyAfterScan = true;
                            if(!copying){
                                this.startId = startId;
                                refreshListener();
                                new Service_main.ScanFilesTask().execute(log_id);
                            } else {
                                database.insertLog (CameraUploadDatabase.LOG_TYPE_WIFI, CameraUploadDatabase.STATE_NONE, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                                refreshListener();
                            }

                        } else {
                            if (intent.getAction().equals(ACTION_JOB_START_WIFI)) {
                                if (prefs.getBoolean("debug", false)) {
                                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, log_id, "stopForeground", 0L, 0L, 0, 0);
                                }
                                stopForegroundNotification();
                            }
                        }

                    } else {
                        if (prefs.getBoolean("debug", false)) {
                            database.insertLog(CameraUploadDatabase.LOG_TYPE_WIFI, CameraUploadDatabase.STATE_DEBUG, 1, -1, "Triggered but Network (WiFi) not connected. SSID: " + CameraUploadUtils.getWifiSsid(this), 0L, 0L, 0, 0);
                        }
                    }
                }

                return super.onStartCommand (intent, flags, startId);
            } else if (intent.getAction().equals(ACTION_CONN_CHARGER) || intent.getAction().equals(ACTION_JOB_START_CHARGER)){
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_CONN_CHARG || ACTION_JOB_START_CHARG"); }
                // Unlike the Wi-Fi action, the foreground notification is removed right after it
                // is posted, before any check runs.
                showForegroundNotification();

                stopForegroundNotification();

                // Requires the 'connected_to_charger' trigger setting and the 'serviceEnabled'
                // switch; checkConditions with TRIGGER_JOB then also needs the charger connected
                // when with_charger_only is set, plus the network rules.
                if(prefs.getBoolean("connected_to_charger", false) && prefs.getBoolean("serviceEnabled", true)) {

                    int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.connected_to_charger), 0L, 0L, 0, 0);
                    refreshListener();
                    String check_conditions = checkConditions(TRIGGER_JOB, log_id);
                    if (check_conditions.equals("ok")) {
                        copyAfterScan = true;
                        if(!copying){
                            this.startId = startId;
                            refreshListener();
                            new Service_main.ScanFilesTask().execute(log_id);
                        } else {
                            database.insertLog (CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_NONE, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                            refreshListener();
                        }

                    } else {
                        if(intent.getAction().equals(ACTION_JOB_START_CHARGER)) {
                            if(prefs.getBoolean("debug", false)){
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, log_id, "startstopForeground", 0L, 0L, 0, 0);
                            }
                            stopForegroundNotification();
                        }
                    }
                }
                return super.onStartCommand(intent, flags, startId);
            } else if (intent.getAction().equals(ACTION_CAMERA)){
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_CAMERA");}

                showForegroundNotification();

                stopForegroundNotification();

                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_CAMERA, stopForeground");}

                if(prefs.getBoolean("debug", false)){
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 1, -1, "startstopForeground", 0L, 0L, 0, 0);
                }
                // camera_action_heads_up chooses between uploading at once and posting a
                // notification that lists the new files with mark-as-copied and upload-all
                // actions.
                if(prefs.getBoolean("camera_action", false)
                        && prefs.getBoolean("serviceEnabled", true)) {
                    if (!prefs.getBoolean("camera_action_heads_up", false)) {
                        int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_CAMERA, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.camera_action), 0L, 0L, 0, 0);
                        refreshListener();
                        // TRIGGER_CAMERA lets the upload run without a charger even when
                        // with_charger_only is set. A failed check only leaves its rows in the
                        // log; no message is shown anywhere.
                        String check_conditions = checkConditions(TRIGGER_CAMERA, log_id);
                        if (check_conditions.equals("ok")) {
                            copyAfterScan = true;
                            if (!copying) {
                                this.startId = startId;
                                new Service_main.ScanFilesTask().execute(log_id);
                            } else {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_NONE, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                                refreshListener();
                            }
                        }

                    } else {
                        // file_count defaults to -1 when the extra is missing, and that value is
                        // then shown as the total. triggerId 0 is passed, so the condition check
                        // made while building the notification writes its rows with parent 0.
                        if(logEnabled){Log.d(logTag, "onStartCommand. ACTION_CAMERA, file count = " + intent.getIntExtra("file_count", -1) + ";\n" + intent.getStringArrayListExtra("file_list"));}
                        showNotificationWithFiles("camera_action_heads_up", "0", "" + intent.getIntExtra("file_count", -1), 0, intent.getStringArrayListExtra("file_list"));
                    }
                }
                return super.onStartCommand(intent, flags, startId);

            } else if (intent.getAction().equals(ACTION_WIDGET_CLICK) || intent.getAction().equals(ACTION_WIDGET_START) || intent.getAction().equals(ACTION_UPLOAD_ALL)){
                if (logEnabled) {Log .d(logTag, "onStartCommand. widgetClicked");}
                // Upload-all comes from a heads-up notification whose id travels in the intent, 3
                // when missing, so that notification is dismissed before anything else.
                if (intent.getAction().equals(ACTION_UPLOAD_ALL)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(intent.getIntExtra("notification_id", 3));
                }
                // The manual row is logged before the purchase check, so without a purchase the
                // history still shows 'started manually' and nothing more happens.
                int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.started_manually), 0L, 0L, 0, 0);

                if (!prefs.getBoolean("isPurchased", false)) {
                    return super .onStartCommand(intent, flags, startId);
                }

                String check_conditions = checkConditions(TRIGGER_MANUAL, log_id);

                // A passing check starts a scan that then copies; while a copy runs, a warning row
                // is written and the bound activity is told. A failed check is only logged.
                if (check_conditions.equals("ok")) {
                    copyAfterScan = true;
                    if(!copying){
                        new ScanFilesTask().execute(log_id);
                    } else {
                        database.insertLog (CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                        if(listener!=null) listener.showMessage(getString(R.string.already_in_progress));
                    }
                    refreshListener();
                }

            } else if (intent.getAction().equals(ACTION_MARK_UPLOADED)){
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_MARK_UPLOADED");}
                showForegroundNotification();
                stopForegroundNotification();
                // Marking needs the files to exist as database rows, so a scan runs first and
                // finishScan marks them; copyAfterScan is cleared so that this scan uploads
                // nothing.
                int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.mark_as_copied), 0L, 0L, 0, 0);


                if (!prefs.getBoolean("isPurchased", false)) {
                    return super .onStartCommand(intent, flags, startId);
                }
                copyAfterScan = false;
                markingUploaded = true;
                pendingFiles = intent.getStringArrayListExtra("file_list");
                if(pendingFiles == null) {
                    if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_MARK_UPLOADED. file_list = null");}
                    return super .onStartCommand(intent, flags, startId);
                }
                if(logEnabled) {Log.d(logTag, "onStartCommand. ACTION_MARK_UPLOADED. file_list lengths:" + pendingFiles.size());}
                // While a scan is already running, markingUploaded and pendingFiles have just been
                // set, so that running scan's finishScan marks these files and, with copyAfterScan
                // cleared, no longer starts a copy. This branch itself only writes rows, shows a
                // toast and messages the activity; the heads-up notification is not cancelled.
                if (!scanning) {
                    new ScanFilesTask().execute(log_id);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(intent.getIntExtra("notification_id", 3));
                } else {


                    database.insertLog(CameraUploadDatabase.LOG_TYPE_FILE_LIST, CameraUploadDatabase.STATE_OK, 2, log_id, getString(R.string.files_to_mark) + ": " + pendingFiles.size(), 0L, 0L, 0, 0);
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_SUMMARY, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                    Toast.makeText(context, getString(R.string.already_in_progress), Toast.LENGTH_SHORT).show();

                    if(listener!=null){
                        listener.showMessage(getString(R.string.already_in_progress));
                        refreshListener();
                    }
                }

            } else if(intent.getAction().equals(ACTION_DISCONN_CHARGER)){// отключение питания

               if (logEnabled) {Log .d(logTag, "onStartCommand. ACTION_DISCCONN_CHARG");}

                boolean connected_to_charger = prefs.getBoolean("connected_to_charger", false);
                if(!connected_to_charger) {
                    return super .onStartCommand(intent, flags, startId);
                }

                if(copying) stopFileCopy(false);

                return super .onStartCommand(intent, flags, startId);
            } else if (intent.getAction().equals(ACTION_JOB_STOP)) {
                if (logEnabled) {Log.d(logTag, "onStartCommand. ACTION_JOB_STOP");}
                showForegroundNotification();
                stopForegroundNotification();

                if (prefs.getBoolean("debug", false)){
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 1, -1, "onStartCommand. ACTION_JOB_STOP", 0L, 0L, 0, 0);
                }

                // The job stop ends a copy only when no activity is bound, and marks it as a
                // system stop so the summary says 'interrupted by system'.
                if (copying && listener == null){
                    stopFileCopy(true);

                }
                return super .onStartCommand(intent, flags, startId);
            }
        }
        return super .onStartCommand(intent, flags, startId);

    }
    /**
     * Runs the checks in a fixed order and returns at the first failure: the charger rule, then
     * the network rule chosen by network_types ('0' Wi-Fi only, '1' mobile only, '2' either), with
     * SMB (server_type '0') refused on mobile. Each failure writes a warning or failed row under
     * log_id and returns the same text. Example: network_types '2', an active mobile network and
     * server_type '1' give NETWORK_TYPE_MOBILE and 'ok'; with server_type '0' the same case
     * returns the 'SMB not possible' text.
     */
    private String checkConditions ( int trigger, int log_id) {// returns "ok" or the error text
        if(prefs.getBoolean("debug", false)){
            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, log_id, "Start Check Settings Condition", 0L, 0L, 0, 0);
        }
        if(trigger != TRIGGER_MANUAL) {//check charger status
            if(prefs.getBoolean("with_charger_only", false)) {
                if (trigger != TRIGGER_CAMERA) {
                    boolean charging = CameraUploadUtils.isCharging(context);
                    if (!charging) {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.charger_not_connected), 0L, 0L, 0, 0);
                        refreshListener();
                        return getString(R.string.charger_not_connected);
                    }
                } else {
                     database.insertLog(CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_OK, 2, log_id, getString(R.string.charger_state_ignored), 0L, 0L, 0, 0);
                }
            }
        }

        // get network type to check
        String networkTypes2check = prefs.getString("network_types", "0");

        // get network info
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Stays NETWORK_TYPE_UNKNOWN when network_types holds a value other than '0', '1' or '2';
        // then none of the rules below applies and the method returns 'ok' with that type saved on
        // the row.
        int logType = CameraUploadDatabase.NETWORK_TYPE_UNKNOWN;


        // Wi-Fi mode needs an active, connected network of TYPE_WIFI; any other active type,
        // mobile included, falls to the else branch and fails with 'not connected to Wi-Fi'.
        if (networkTypes2check.equals("0") && activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
            logType = CameraUploadDatabase.NETWORK_TYPE_WIFI;
            if (prefs.getBoolean("debug", false)) {
                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, log_id, "SSID: " + CameraUploadUtils.getWifiSsid(this), 0L, 0L, 0, 0);
            }
               // With the purchased 'ignore_wifi_name' option the permission, location and SSID
               // checks are all skipped, so none of them is needed in that case.
               if(prefs.getBoolean("isPurchased", false) && prefs.getBoolean("ignore_wifi_name", false)){
                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, log_id,getString(R.string.ignore_wifi_name), 0L, 0L, 0, 0);
                refreshListener();
                //skip ssid constraint, continue execution
            } else {

                // Check ACCESS_FINE_LOCATION
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, log_id, getString(R.string.no_access_location), 0L, 0L, 0, 0);
                    return getString(R.string.no_access_location);
                }

                // Check Location is ON
                if (!CameraUploadUtils.isLocationEnabled(context)) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, log_id, getString(R.string.location_service_off), 0L, 0L, 0, 0);
                    return getString(R.string.location_service_off);
                }

                //check ssid
                boolean ssid_not_exist = !database.wifiExists(CameraUploadUtils.getWifiSsid(this).replace("'", "''"));
                if(ssid_not_exist) {
                        if(prefs.getBoolean("isPurchased", false) && prefs.getBoolean("ignore_wifi_name", false)){
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, log_id,getString(R.string.ssid_not_in_list_but_ignore), 0L, 0L, 0, 0);
                        refreshListener();
                        //skip ssid constraint, continue execution
                    } else {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.ssid_not_in_list), 0L, 0L, 0, 0);
                        refreshListener();
                        return getString(R.string.ssid_not_in_list);
                    }
                }
            }


        } else if (networkTypes2check.equals("0")) {//wifi selected but not connected

            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.not_connected_to_wifi), 0L, 0L, 0, 0);
            refreshListener();
            return getString(R.string.not_connected_to_wifi);

        }

        // Mobile mode accepts only an active connected TYPE_MOBILE network, and then only for FTP
        // or FTPS; Wi-Fi or no network returns 'not connected to mobile'.
        if (networkTypes2check.equals("1") && activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected()) {

            if (prefs.getString("server_type", "0").equals("0")) {//unable upload via smb in mobile network
                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.smb_not_possible_mobile), 0L, 0L, 0, 0);
                refreshListener();
                return getString(R.string.smb_not_possible_mobile);
            } else {
                logType = CameraUploadDatabase.NETWORK_TYPE_MOBILE;
            }
        } else if (networkTypes2check.equals("1")) {//mobile selected but not connected

            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.not_connected_to_mobile), 0L, 0L, 0, 0);
            refreshListener();
            return getString(R.string.not_connected_to_mobile);
        }


        // Either mode: no connection fails, mobile is handled as in mobile-only mode, Wi-Fi as in
        // Wi-Fi-only mode including the SSID list, and any other network type fails.
        if (networkTypes2check.equals("2")) { // both network types selected
            if (activeNetwork == null || !activeNetwork.isConnected()) {

                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.not_connected_to_network), 0L, 0L, 0, 0);
                refreshListener();
                return getString(R.string.not_connected_to_network);
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {//unable upload via smb in mobile network
                if (prefs.getString("server_type", "0").equals("0")) {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.smb_not_possible_mobile), 0L, 0L, 0, 0);
                    refreshListener();
                    return getString(R.string.smb_not_possible_mobile);
                } else {
                    logType = CameraUploadDatabase.NETWORK_TYPE_MOBILE;
                }
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) {
                logType = CameraUploadDatabase.NETWORK_TYPE_WIFI;
                if(prefs.getBoolean("debug", false)){
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, log_id, "SSID: " + CameraUploadUtils.getWifiSsid(this), 0L, 0L, 0, 0);
                }

                    if(prefs.getBoolean("isPurchased", false) && prefs.getBoolean("ignore_wifi_name", false)){
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, log_id,getString(R.string.ignore_wifi_name), 0L, 0L, 0, 0);
                    refreshListener();
                    //skip ssid constraint, continue execution
                } else {


                    // Check ACCESS_FINE_LOCATION
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, log_id, getString(R.string.no_access_location), 0L, 0L, 0, 0);
                        return getString(R.string.no_access_location);
                    }

                    // Check Location is ON
                    if (!CameraUploadUtils.isLocationEnabled(context)) {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, log_id, getString(R.string.location_service_off), 0L, 0L, 0, 0);
                        return getString(R.string.location_service_off);
                    }


                    //check ssid
                    boolean ssid_not_exist = !database.wifiExists(CameraUploadUtils.getWifiSsid(this).replace("'", "''"));
                    if(ssid_not_exist) {
                            if(prefs.getBoolean("isPurchased", false) && prefs.getBoolean("ignore_wifi_name", false)){
                            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, log_id,getString(R.string.ssid_not_in_list_but_ignore), 0L, 0L, 0, 0);
                            refreshListener();
                            //skip ssid constraint, continue execution
                        } else {
                            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.ssid_not_in_list), 0L, 0L, 0, 0);
                            refreshListener();
                            return getString(R.string.ssid_not_in_list);
                        }
                    }
                }
            } else {//neither wifi nor mobile
                database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.not_connected_to_wifi_or_mobile), 0L, 0L, 0, 0);
                refreshListener();
                return getString(R.string.not_connected_to_wifi_or_mobile);
            }
        }

        database.updateLogNetworkType(log_id, logType);
        return "ok";
    }


    /**
     * Does nothing unless 'debug_clipboard' is on. With deleteOldValue the clip is replaced and
     * the clipboard field is assigned; without it the text is appended to the first item of the
     * current clip through that field, so a replacing call must come first, and each task's
     * onPreExecute makes one. The numbered step texts show on the clipboard how far a scan or copy
     * got.
     */
    private void logToClipboard(boolean deleteOldValue,  String text){
        if(prefs.getBoolean("debug_clipboard", false)) {
            if (deleteOldValue) {
                clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("simple text", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "CameraUpload. Clipboard debug is enabled.\nClipboard content is replaced!", Toast.LENGTH_SHORT).show();
            } else {
                ClipData clip = ClipData.newPlainText("simple text", clipboard.getPrimaryClip().getItemAt(0).getText() + "\n" + text);
                clipboard.setPrimaryClip(clip);
            }
        }

    }


    /**
     * Posts a silent notification on the low-importance CU_dummy channel under id 777 and makes
     * the service foreground with it.
     */
    private void showForegroundNotification(){
        NotificationCompat.Builder builder = createNotificationBuilder("CU_dummy");
        builder.setAutoCancel(true);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.ic_launcher_white);

        startForeground(777, builder.build());
        if (logEnabled) Log.d(logTag, "myStartForeground. done");
    }

    /**
     * true also removes the foreground notification; notifications posted through
     * notificationManager.notify under other ids, such as 3, are not touched.
     */
    private void stopForegroundNotification(){
        stopForeground(true);
    }

    private void refreshListener(){
        if(listener != null){
            listener.onHistoryChanged();
        }
    }

    /**
     * Maps the channel id to a name and importance: CU_dummy and CU_intermediate are low, CU_final
     * default and CU_new_media high, and any other id gets the intermediate name with low
     * importance. On API 26 and later the channel is created on every call; the platform keeps the
     * importance of a channel that already exists. A missing NotificationManager stops the
     * service.
     */
    private NotificationCompat.Builder createNotificationBuilder(String channelId){
        //Створення відповідних каналів для Андроїд API 26 і вище
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelName = getString(R.string.chanel_intermediate_progress);
            if(channelId.equals("CU_dummy")) {
                channelName = getString(R.string.chanel_trigger_silent);
            }
            else if(channelId.equals("CU_final")){
                channelName = getString(R.string.chanel_final_notification);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            else if(channelId.equals("CU_new_media")){
                channelName = getString(R.string.chanel_new_photo);
                importance = NotificationManager.IMPORTANCE_HIGH;
            }

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            if(mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            } else {
                stopSelf();
            }

        }

        return new NotificationCompat.Builder(this, channelId);
    }


    /**
     * Used for copy progress, where there is no file list to attach.
     */
    void showNotification (String operation, String filesDone, String filesTotal, Integer triggerId) {
        showNotificationWithFiles(operation, filesDone, filesTotal, triggerId,null);
    }

    /**
     * Turns an operation name into a notification: 'start' becomes the foreground notification
     * with id 2, 'part', 'start_job_charg' and 'start_job_wifi' update id 3,
     * 'camera_action_heads_up' gets a new id each time, and every other name (stop, error, no_new
     * and the final 'all') leaves the foreground state and posts under id 3. Names missing from
     * the switch, 'all' among them, take the default case with the final 'files are copied' text.
     */
    void showNotificationWithFiles (String operation, String filesDone, String filesTotal, Integer triggerId, ArrayList<String> filesList) {
        // The 'enable_notification' switch turns off all of these, including the foreground
        // notification that 'start' would post.
        if(!prefs.getBoolean("enable_notification", true)) return;

        // Empty results can be hidden: for a trigger row that is not manual the notification is
        // dropped whenever 'do_not_show_empty_notification' is set, and for a manual trigger only
        // when the '_if_manual' option is set too. The foreground notification is removed in both
        // cases.
        if(operation.equals("no_new") && prefs.getBoolean("do_not_show_empty_notification", false)){//if notification should be blocked
            if(database.getLogType(triggerId) != CameraUploadDatabase.LOG_TYPE_MANUAL){//if initiated not by user
                stopForeground(true);
                return;
            }else if(prefs.getBoolean("do_not_show_empty_notification_if_manual", false)){
                stopForeground(true);
                return;
            }
        }

        Notification notification;
        int notificationId = 3;

        PendingIntent pendingIntent;

        pendingIntent = PendingIntent.getActivity (this, 0,
                new Intent (this, Activity_main.class), 0);

        int operationCode = -1;
        NotificationCompat.Builder builder;
        String s = getString(R.string.are_copied);

        // Singular wording is used only when exactly one file is done; '0' and '2' both take the
        // plural form.
        if (filesDone.equals("1")) {
            s = getString(R.string.is_copied);
        }

        // Operation names map to the case numbers below; an unknown name keeps -1 and reaches the
        // default case.
        switch (operation){
            case "start" : operationCode = 6; break;
            case "part" : operationCode = 7; break;
            case "stop" : operationCode = 4; break;
            case "no_new" : operationCode = 3; break;
            case "error" : operationCode = 5; break;
            case "start_job_charg" : operationCode = 1; break;
            case "start_job_wifi" : operationCode = 2; break;
            case "camera_action_heads_up" : operationCode = 0; break;
        }

        switch (operationCode){
            case 6://start copy
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.copying_files));
                builder.setContentTitle(getString(R.string.copying_files));
                builder.setContentText(getString(R.string.total_files) + ": " + filesTotal);

                // The stop action sends ACTION_STOP_FILE_COPY back to this service, which calls
                // stopFileCopy(false).
                Intent stopFileCopy = new Intent(context, Service_main.class);
                stopFileCopy.setAction(ACTION_STOP_FILE_COPY);
                PendingIntent stopFileCopyPendingIntent = PendingIntent.getService(context, 0, stopFileCopy, 0);
                builder.addAction (R.mipmap.ic_launcher, getString(R.string.stop), stopFileCopyPendingIntent);
                break;

            case 7://copy part
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(filesDone + " " + getString(R.string.of) + " " + filesTotal + " " + s);
                builder.setContentTitle(getString(R.string.file_is_copied));
                builder.setContentText(filesDone + " " + getString(R.string.of) + " " + filesTotal + " " + s);

                stopFileCopy = new Intent(context, Service_main.class);
                stopFileCopy.setAction(ACTION_STOP_FILE_COPY);
                stopFileCopyPendingIntent = PendingIntent.getService(context, 0, stopFileCopy, 0);
                builder.addAction (R.mipmap.ic_launcher, getString(R.string.stop), stopFileCopyPendingIntent);
                break;

            case 4://stop
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.copying_is_stopped));
                builder.setContentTitle(getString(R.string.copying_is_stopped));
                builder.setContentText(filesDone + " " + getString(R.string.of) + " " + filesTotal + " " + s);
                builder.setWhen(System.currentTimeMillis());
                break;

            case 5://stop with error

                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.copying_is_stopped_with_error));
                builder.setContentTitle(getString(R.string.copying_is_stopped_with_error));
                builder.setContentText(filesDone + " " + getString(R.string.of) + " " + filesTotal + " " + s);
                builder.setWhen(System.currentTimeMillis());
                break;
            case 3: //no new files
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.no_new_files));
                builder.setContentTitle(getString(R.string.no_new_files));
                builder.setWhen(System.currentTimeMillis());
                break;
            case 2: //start by wifi condition
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.connected_to_wifi));
                builder.setContentTitle(getString(R.string.connected_to_wifi));
                builder.setWhen(System.currentTimeMillis());

                break;
            case 1: //start by charger condition
                builder = createNotificationBuilder("CU_intermediate");
                builder.setTicker(getString(R.string.connected_to_charger));
                builder.setContentTitle(getString(R.string.connected_to_charger));
                builder.setWhen(System.currentTimeMillis());
                break;
            case 0: //camera action heads-up
                // Each heads-up takes the next id, kept in preferences so several can be shown at
                // once; with 3 stored this one gets 4 and 4 is saved. The same id is the
                // PendingIntent request code, so each notification's actions keep their own
                // extras, and it travels in the intents so the action can cancel its notification.
                notificationId = prefs.getInt("notification_id", 3) + 1;
                prefs.edit().putInt("notification_id", notificationId).apply();

                Intent markUploaded = new Intent(context, Service_main.class);
                markUploaded.setAction(ACTION_MARK_UPLOADED);
                markUploaded.putExtra("file_list", filesList);
                markUploaded.putExtra("notification_id", notificationId);

                PendingIntent actionMark = PendingIntent.getService(context, notificationId, markUploaded, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = createNotificationBuilder("CU_new_media");
                builder.setTicker(getString(R.string.mark_as_copied));
                builder.setContentTitle(getString(R.string.mark_as_copied) + ": " + filesTotal);
                builder.setWhen(System.currentTimeMillis());

                builder.addAction(R.drawable.ic_notification_action_done, getString(R.string.mark_as_copied), actionMark);
                builder.setDefaults(3);

                builder.setPriority(2);

                // The upload button appears only when the manual-trigger check passes now, and
                // that check writes its own rows to the log. Otherwise, if location permission is
                // missing, the text says so and the button is added with no intent; in other cases
                // no button is shown.
                if(checkConditions(TRIGGER_MANUAL, triggerId).equals("ok") && prefs.getBoolean("show_upload_button", true)){
                    Intent upload_all = new Intent(context, Service_main.class);
                    upload_all.setAction(ACTION_UPLOAD_ALL);
                    upload_all.putExtra("notification_id", notificationId);

                    PendingIntent actionUpload = PendingIntent.getService(context, notificationId, upload_all, 0);
                    builder.addAction(R.drawable.ic_notification_action_done, getString(R.string.upload_all), actionUpload);

                } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && prefs.getBoolean("show_upload_button", true)){
                    builder.setContentText(getString(R.string.no_access_location));
                    builder.addAction(R.drawable.ic_notification_action_done, getString(R.string.upload_all), null);
                }
                break;
            default:
                builder = createNotificationBuilder("CU_final");
                builder.setTicker(getString(R.string.files_are_copied));
                builder.setContentTitle(getString(R.string.files_are_copied));
                builder.setContentText(filesDone + " " + getString(R.string.of) + " " + filesTotal + " " + s);
                // Vibration and sound come only with the final notification, and the ringtone is
                // played by hand only below API 24.
                if(prefs.getBoolean("vibrate", false)) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                }
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//play ringtone if API < 24
                    if (prefs.getBoolean("play_ringtone_notification", false)) {
                        try {
                            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;
        }

        // Every notification opens Activity_main and alerts only the first time its id is used, so
        // progress updates under id 3 stay silent.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.ic_launcher_white);
        builder.setContentIntent(pendingIntent);

        notification = builder.build();


        if (operation.equals ("start")) {
            startForeground(2, notification);
            if (logEnabled) Log .d(logTag, "sendNotif. startForeground done");
        }else if (operation.equals("part") || operation.equals("start_job_charg") || operation.equals("start_job_wifi")) {

            notificationManager.notify(3/*id*/, notification);

        } else if (operation.equals("camera_action_heads_up")){

            notificationManager.notify(notificationId/*id*/, notification);

        } else {
            // Leaving the foreground state first removes the id-2 notification shown since
            // 'start', so only the id-3 summary remains.
            stopForeground(true);
            notificationManager.notify(3/*id*/, notification);

        }

    }

    /**
     * Every call to the listener is null-checked, so passing null simply stops the callbacks.
     */
    public void setListener(ScanCallback listener) {this.listener = listener;}

    /**
     * Lets a client make the next finishScan start a copy, since startFileScan does not set this
     * flag.
     */
    public void setCopyAfterScan(boolean copyAfterScan) {
        this.copyAfterScan = copyAfterScan;
    }

    public void setTileListener(ScanCallback tileListener){
        this.tileListener = tileListener;
    }

    public boolean isScanning() {
        if (scanning) {
            return true;
        } else return false;
    }

    public boolean isCopying() {
        return copying;
    }

    /**
     * Copies the pending rows from the database without scanning first, after the manual-trigger
     * checks. A failed check sends its text to the activity and, on API 24 and later, to the tile;
     * a running copy is reported as 'already in progress'.
     */
    public void startFileCopy(){
        if (logEnabled) Log.d(logTag, "startFileCopy. copyFiles manual");

        int log_id = database.insertLog(CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_OK, 1, -1, getString(R.string.started_manually), 0L, 0L, 0, 0);
        String check_conditions = checkConditions(TRIGGER_MANUAL, log_id);
        if (check_conditions.equals("ok")) {
            if (!copying) {
                new CopyFilesTask().execute(log_id);
            } else {
                database.insertLog(CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_WARNING, 2, log_id, getString(R.string.already_in_progress), 0L, 0L, 0, 0);
                if (listener != null) {
                    listener.showMessage(getString(R.string.already_in_progress));
                    refreshListener();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                    tileListener.showMessage(getString(R.string.already_in_progress));
                }
            }
        } else {
            if (listener != null) {
                listener.showMessage(check_conditions);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                tileListener.showMessage(check_conditions);
            }
        }
    }

    /**
     * Walks the configured folders on a background thread and writes matching files to file_list
     * in statements of up to 500 rows each, using INSERT OR IGNORE so a row that breaks a
     * uniqueness rule of the table is skipped instead of failing the batch. Counters and the
     * pending statement belong to the task, so each scan starts from zero. finishScan then
     * reports, marks files from pendingFiles and may start a copy.
     */
    private class ScanFilesTask extends AsyncTask<Integer, Void, Void> {
        int taskId;
        int batchLogId;

        /**
         * new_files_counter counts every matched file found on disk, including rows the database
         * ignores, while batch_counter counts the rows in the statement being built.
         */
        int new_files_counter = 0;
        int batch_counter = 0;
        String insertQuery = null;

        /**
         * Root folder being scanned; scanDirectory uses it to make the stored subfolder relative.
         */
        String path = "";
        boolean files_found = false;


        /**
         * With copy_modified the modification time is written into date_file_UNIQ as well;
         * otherwise an empty string goes there.
         */
        ArrayList<String> extensions = new ArrayList<>();
        boolean copy_modified = false;

        @Override
        protected Void doInBackground ( Integer... params) {
            return scanFiles(params);
        }

        @Override
        protected void onPostExecute ( Void aVoid) {
            finishScan(aVoid);
        }

        /**
         * Runs on the thread that calls execute, before execute returns, so scanning is already
         * true when the caller continues and a second trigger sees it.
         */
        @Override
        protected void onPreExecute ( ) {
            super.onPreExecute();
            scanning = true;
            if (logEnabled) Log .d(logTag, "ScanNewFiles#" + taskId + " create");

            copy_modified = prefs.getBoolean("isPurchased", false) && prefs.getBoolean("copy_modified", false);

            logToClipboard(true, "1. Scan new files start.");
        }


        protected Void scanFiles(Integer... batchLogIdArray) {
            if (logEnabled) Log .d(logTag, "ScanNewFiles#" + taskId + " start");
            // The first parameter is the id of the log row that started the scan; every result row
            // written later is attached to it.
            this.batchLogId = batchLogIdArray[0];

            loadExtensions();
            database.deleteUncopiedFiles();
            Cursor folders = database.getFolders();

            logToClipboard(false, "2. Folder list selected from DB sucessfuly.");
            // This header must match the one rebuilt in scanDirectory after each flush, since both
            // are completed by the same value lists.
            insertQuery = "INSERT OR IGNORE INTO  file_list (path,path_extra,file_name,file_size, date_file, date_file_UNIQ) VALUES ";


            // A folder path from the database that no longer exists is skipped; the cursor is
            // closed only when it had rows.
            if(folders != null && folders.moveToFirst()) {
                do{
                    path = folders.getString(folders.getColumnIndex("path"));
                    File file = new File(path);
                    if(file.exists()) scanDirectory(file);

                } while (folders.moveToNext());
                folders.close();
            }


            // Leftover rows from the last batch of fewer than 500 files are written here;
            // batch_counter keeps an INSERT with no rows from running.
            if(files_found && batch_counter > 0) database.addFile(insertQuery);
            logToClipboard(false, "3. All folders are scanned. Files list added to DB.");
            if(logEnabled) Log .d(logTag, "ScanNewFiles# End" + taskId);


            return null;
        }

        /**
         * Runs on the main thread after scanFiles. The count line shows the files found and, in
         * brackets, the pending count from the database; 12 files found with 30 rows pending ends
         * in ': 12(30)'.
         */
        protected void finishScan(Void aVoid) {
            super .onPostExecute(aVoid);
            if(logEnabled) Log .d (logTag, "ScanNewFiles# startCopyAfterScan=" + copyAfterScan + "");

            logToClipboard(false, "4. Finalisation of file scan. Start");

            if(new_files_counter > 0) database.insertLog(CameraUploadDatabase.LOG_TYPE_SCAN_RESULT, CameraUploadDatabase.STATE_OK, 2, batchLogId, getString(R.string.total_files) + " (" + getString(R.string.new_files)+"): " + new_files_counter + "(" + database.countPendingFiles() + ")", 0L, 0L, 0, 0);
            else database.insertLog(CameraUploadDatabase.LOG_TYPE_SCAN_RESULT, CameraUploadDatabase.STATE_OK, 2, batchLogId, getString(R.string.no_new_files), 0L, 0L, 0, 0);

            // Marking runs after the scan, so files found by this scan already have rows to mark.
            if (markingUploaded){
                ArrayList<String> extensionsPhoto = new ArrayList<>();
                Collections.addAll(extensionsPhoto, CameraUploadUtils.IMAGE_EXTENSIONS);
                ArrayList<String> extensionsVideo = new ArrayList<>();
                Collections.addAll(extensionsVideo, CameraUploadUtils.VIDEO_EXTENSIONS);

                if(pendingFiles == null || pendingFiles.size() < 1){
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_FILE_LIST, CameraUploadDatabase.STATE_FAILED, 2,  batchLogId, getString(R.string.error), 0L, 0L, 0, 0);
                } else {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_FILE_LIST, CameraUploadDatabase.STATE_OK, 2,  batchLogId, getString(R.string.files_to_mark) + ": " + pendingFiles.size(), 0L, 0L, 0, 0);

                    for(int i = 0; i < pendingFiles.size(); i++){
                        if(prefs.getBoolean("debug", false)) {
                            database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "File #" + i, 0L, 0L, 0, 0);
                        }
                        if(pendingFiles.get(i) != null){
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "File path: " + pendingFiles.get(i), 0L, 0L, 0, 0);
                            }
                            // Only the name after the last slash is used to find the row, so
                            // '/storage/emulated/0/DCIM/Camera/IMG_1.jpg' is looked up as
                            // 'IMG_1.jpg'; a result of -1 logs the file as failed.
                            String[] tmp = pendingFiles.get(i).split("/");
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "File name: " + tmp[tmp.length -1], 0L, 0L, 0, 0);
                            }
                            int file_id = database.getFileIdByName(tmp[tmp.length -1]);
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "File id in DB: " + file_id, 0L, 0L, 0, 0);
                            }

                            int result;
                            if(file_id != -1){
                                result = CameraUploadDatabase.STATE_OK;
                                database.markFileCopied(file_id);
                            } else {
                                result = CameraUploadDatabase.STATE_FAILED;
                            }
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "Add log, start", 0L, 0L, 0, 0);
                            }
                            // The extension picks photo, video or other for the history row, the
                            // same rule the copy task applies.
                            int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;//other unless photo or video
                            if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(tmp[tmp.length -1]))){
                                logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                            } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(tmp[tmp.length -1]))){
                                logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                            }

                            database.insertLog(logType, result, 2, batchLogId, tmp[tmp.length -1], 0L, 0L, 1, 0);
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "Add log, end", 0L, 0L, 0, 0);
                            }
                        } else {
                            if(prefs.getBoolean("debug", false)) {
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "File path is null", 0L, 0L, 0, 0);
                            }
                        }
                    }
                    if(prefs.getBoolean("debug", false)) {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_DEBUG, 2, batchLogId, "End of file list", 0L, 0L, 0, 0);
                    }
                }

                // Cleared only after processing, so a mark request that arrives during the scan is
                // handled by this pass.
                markingUploaded = false;
            }

            // scanning is cleared before the listener hears onScanFinished, so the activity sees
            // the scan as done.
            scanning = false;
            logToClipboard(false, "5. Finalisation of file scan. record is added to log DB");

            if(listener != null) {
                listener.onScanFinished();
            }
            logToClipboard(false, "6. Finalisation of file scan. end");

            // A copy already running is left alone; restartCopy makes its finishCopy start another
            // pass, once it ends normally, that picks up the new rows. The scan's log row id
            // becomes the copy's trigger.
            if(copyAfterScan){
                copyAfterScan = false;
                if(copying){
                    restartCopy = true;
                } else {
                    new CopyFilesTask().execute(batchLogId);
                }
            }
        }


        /**
         * Builds the suffix list used by ExtensionFilter from the type settings. 'type_other_list'
         * is split on ';' and trimmed, so 'pdf; txt' adds 'pdf' and 'txt'. An empty list string
         * replaces everything with one empty suffix, which every name ends with, so all files
         * match. With no type selected the list stays empty and the filter accepts nothing, not
         * even folders. Names are lower-cased before matching, so only lower-case entries can
         * match.
         */
        private void loadExtensions ( ) {
            extensions = new ArrayList<>();
            if(prefs.getBoolean("type_photo", false)) Collections.addAll(extensions, CameraUploadUtils.IMAGE_EXTENSIONS);
            if(prefs.getBoolean("type_video", false)) Collections.addAll(extensions, CameraUploadUtils.VIDEO_EXTENSIONS);
            if(prefs.getBoolean("type_other", false)) {
                String OTHER_LIST = prefs.getString("type_other_list", null);
                if(OTHER_LIST != null && OTHER_LIST.equals("")) {
                    extensions= new ArrayList<>();
                    extensions.add("");

                }else if(OTHER_LIST != null && !OTHER_LIST.equals("")) {
                    String[] list = OTHER_LIST.split(";");
                    for(String s : list) {
                        extensions.add(s.trim());
                    }
                }
            }
        }

        /**
         * Recursively lists dir through ExtensionFilter and appends each matching file to the
         * pending statement, flushing it every 500 rows.
         */
        private void scanDirectory(File dir){
            File[] fileList=null;
            if(dir.exists())
                fileList=dir.listFiles(new ExtensionFilter());

            // listFiles returns null for an unreadable path or one that is not a directory, and
            // such a path is skipped.
            if(fileList==null) return;
            for(int i=0; i<fileList.length; i++) {
                if (fileList[i].exists() && (fileList[i].isDirectory()) && !fileList[i].isHidden()) {
                    scanDirectory(fileList[i]);
                } else {
                    files_found = true;
                    String fileSubFolder = fileList[i].getParent();
                    // The subfolder is stored relative to the scanned root with a trailing slash,
                    // and quotes are doubled for SQL. Example: root /DCIM and parent /DCIM/Camera
                    // give "Camera/"; a file in the root itself gets "".
                    String subfolder = (fileSubFolder + "/").replace(path + "/", "").replace("'", "''");
                    // The comma separator is added only after the first row of a batch, so the
                    // first value list follows VALUES directly. Quotes in the path and name are
                    // doubled for the SQL string, while the size is written unquoted.
                    if(batch_counter > 0) {
                        insertQuery =  insertQuery + ", ( '" + fileList[i].toString().replace("'", "''") + "','" + subfolder + "','" + fileList[i].getName().replace("'", "''") + "', " + fileList[i].length() + ", '" + CameraUploadUtils.formatTimestamp(fileList[i].lastModified()) + "', '" + (copy_modified ? CameraUploadUtils.formatTimestamp(fileList[i].lastModified()) : "") + "')";
                    } else {
                        insertQuery =  insertQuery + "( '" + fileList[i].toString().replace("'", "''") + "','" + subfolder + "','" + fileList[i].getName().replace("'", "''") + "', " + fileList[i].length() + ", '" + CameraUploadUtils.formatTimestamp(fileList[i].lastModified()) + "','" + (copy_modified ? CameraUploadUtils.formatTimestamp(fileList[i].lastModified()) : "") + "')";
                    }
                    batch_counter++;
                    new_files_counter++;
                    // At 500 rows the statement is run and restarted empty, which bounds its
                    // length; the remainder is written by scanFiles after all folders.
                    if(batch_counter == 500) {
                        database.addFile(insertQuery);
                        insertQuery = "INSERT OR IGNORE INTO file_list (path,path_extra,file_name,file_size, date_file, date_file_UNIQ) VALUES ";
                        batch_counter = 0;

                    }
                }
            }
        }

        /**
         * Accepts non-hidden entries ending with any configured suffix, and non-hidden directories
         * so the scan can go deeper; because the test sits inside the loop, directories pass only
         * when the list has at least one entry.
         */
        public class ExtensionFilter implements FileFilter {

            @Override
            public boolean accept(File file) {
                for(String extension : extensions){
                    if((file.getName().toLowerCase().endsWith(extension) || file.isDirectory()) && !file.isHidden())
                        return true;
                }
                return false;
            }
        }

    }

    /**
     * Only sets flags: the copy loop notices stopRequested between chunks or files and ends
     * itself. copyAfterScan and restartCopy are cleared so no further pass follows. With no copy
     * running, the activity and the tile are told it has stopped.
     */
    public void stopFileCopy(Boolean systemStop){
        if (logEnabled) Log.d(logTag, "stopFileCopy. copyFiles");
        if(copying){
            stopRequested = true;
            stopBySystem = systemStop;
            copyAfterScan = false;
            restartCopy = false;
        } else  {

            if(listener != null){
                String text = getString(R.string.stopped);
                listener.showMessage(text);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                tileListener.showMessage(getString(R.string.stopped));
            }
        }
    }

    /**
     * Scans without copying unless copyAfterScan was set beforehand, for example through
     * setCopyAfterScan.
     */
    public void startFileScan(){
        if (logEnabled) Log.d(logTag, "startFileScan. scanFiles");

        new Service_main.ScanFilesTask().execute(database.insertLog(CameraUploadDatabase.LOG_TYPE_SCAN, CameraUploadDatabase.STATE_NONE, 1, -1, getString(R.string.scanning), 0L, 0L, 0, 0));
    }

    /**
     * Uploads pending rows one by one on a background thread and posts progress as string arrays
     * whose first item names the kind. The result 'ok' means the loop ended normally, the
     * 'interrupted' text means a stop request, and any other text is an error; finishCopy handles
     * all three.
     */
    private class CopyFilesTask extends AsyncTask<Integer, String, String> {
        /**
         * startTime is set when the file loop begins and lastProgressTime at the end of each
         * finished file; their difference gives the summary duration.
         */
        long startTime;
        long lastProgressTime;
        SharedPreferences prefs;
        /**
         * Sum of bytes of finished uploads, used for the summary row and speed values.
         */
        long totalBytesCopied =0;
        String serverType;
        String destPath;
        FTPClient ftp;
        /**
         * smb_auth and smb_context are set only when credentials are required and the context was
         * built; otherwise SmbFile objects are made without a context.
         */
        NtlmPasswordAuthentication smb_auth = null;
        long current_file_size;
        CIFSContext smb_context = null;
        int taskId;
        Cursor fileCursor;
        /**
         * remainUpload starts as the size of all pending files and uploaded counts bytes sent, so
         * together they give the overall values passed to onFileProgress; a resumed FTP upload
         * lowers remainUpload by the bytes already on the server.
         */
        Long remainUpload;
        Long uploaded;
        int lastUploaded = 0;//number of the last uploaded file
        /**
         * The log row id passed to execute; it is the parent of the rows written by this task and
         * is handed to the notification code.
         */
        int trigger;
        /**
         * '0' writes the upload under the same name, '1' picks a free numbered name, '2' compares
         * sizes and skips or replaces the remote file.
         */
        String duplicateAction;
        /**
         * Chunk size for the FTP loop, computed per file.
         */
        int stepSize;
        /**
         * Remote name of the current FTP file, changed by duplicate numbering.
         */
        String ftpFileName;

        /**
         * Partial wake lock that keeps the CPU running during the copy; acquired in onPreExecute
         * and released in finishCopy or onCancelled.
         */
        PowerManager.WakeLock wakeLock;


        boolean purchased;
        /**
         * Reads its own reference to the 'default' preferences, the same file the service uses.
         */
        CopyFilesTask(){
            prefs = getSharedPreferences("default", Context.MODE_PRIVATE);
        }
        @Override
        protected String doInBackground (Integer ... params ) {
            return copyFiles(params);
        }

        /**
         * onCancelled runs instead of onPostExecute after cancellation, so the wake lock is
         * released here too.
         */
        @Override
        protected void onCancelled() {
            if (wakeLock.isHeld()) wakeLock.release();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute ( String result ) {
            finishCopy(result);
        }

        @Override
        protected void onProgressUpdate ( String ... progress ) {
            updateProgress(progress);
        }

        /**
         * Sets copying before any work and reads the server type and duplicate policy once;
         * without a purchase the policy is always '0'.
         */
        @Override
        protected void onPreExecute ( ) {
            super .onPreExecute();

            copying = true;
            if (logEnabled) Log.d(logTag, "CopyFiles#" + taskId + " create");

            logToClipboard(true, "1. Files copy. onPreExecute. Start");
            serverType = prefs.getString("server_type", "0");//get server type to connect
            purchased = prefs.getBoolean("isPurchased", false);//get app purchase status


            duplicateAction = purchased ? prefs.getString("action_if_duplicate", "0") : "0";

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
             wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CU:MyWakelockTag");
            // The wake lock has a 10-minute timeout, so a longer copy can run without it;
            // finishCopy releases it if it is still held.
            wakeLock.acquire(10*60*1000L /*10 minutes*/);

            logToClipboard(false, "1. Files copy. onPreExecute. end");

        }

        /**
         * Prepares the client for the server type, checks the server name and destination
         * settings, then loops over the pending rows. SMB and FTP share the same per-file flow:
         * skip missing local files, apply the duplicate rule, mark zero-byte files copied with a
         * warning, upload in steps of 1% of the file (between 1 and 200000 bytes), compare the
         * remote size, then mark the row and write its history row.
         */
        protected String copyFiles(Integer ... params) {
            if (logEnabled) Log.d(logTag, "CopyFiles#" + taskId + " start");
            trigger = params[0];
            if(serverType.equals("0")) {
                // Credentials build a separate jcifs context from the system properties; a
                // CIFSException while building it is only printed.
                if (prefs.getBoolean("user_name_password_required", false)) {
                    try {
                        final Properties prop = System.getProperties();
                        BaseContext base = new BaseContext(new PropertyConfiguration(prop));
                        String username = prefs.getString("server_username", "");
                        String password = prefs.getString("server_password", "");
                        smb_auth = new NtlmPasswordAuthentication(base, "", username, password);
                        smb_context = base.withCredentials(smb_auth);
                    }catch (CIFSException e){
                        e.printStackTrace();
                    }
                }

            } else if (serverType.equals("1") || serverType.equals("2")) {
                // '2' uses FTPSClient for a protected connection and '1' plain FTPClient; both
                // connect with a 10-second timeout and detect UTF-8 file names.
                if(serverType.equals("2")){
                    ftp = new FTPSClient();
                }else ftp = new FTPClient();

                ftp.setConnectTimeout (10000);
                ftp.setAutodetectUTF8 (true);

            }
            // These checks run before the cursor is read; their text is returned without a row of
            // its own, and finishCopy then logs the 'stopped with error' summary without any
            // notification.
            if (prefs.getString("server_name", "").equals("")) {
                return getString(R.string.server_address_missed);
            }
            if(prefs.getString("dest_folder", "").equals("")){
                return getString(R.string.destination_folder_not_defined);
            }


            fileCursor = database.getPendingFiles();

            remainUpload = database.getPendingFilesSize();
            uploaded = 0L;

            ArrayList<String> extensionsPhoto = new ArrayList<>();
            Collections.addAll(extensionsPhoto, CameraUploadUtils.IMAGE_EXTENSIONS);
            ArrayList<String> extensionsVideo = new ArrayList<>();
            Collections.addAll(extensionsVideo, CameraUploadUtils.VIDEO_EXTENSIONS);

            if(fileCursor!=null && fileCursor.moveToFirst()) {
                logToClipboard(false, "3. File list is received");

                // The total row count is sent as text in every progress message as the
                // denominator.
                String totalCount = ""+fileCursor.getCount();
                database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, params[0], getString(R.string.trying_to_connect), 0L, 0L, 0, 0);
                // 'start' posts the foreground notification with a stop action and tells the
                // listeners that a copy began.
                publishProgress("start","",totalCount);

                if (serverType.equals("0")) {
                    // Now we must connect to the server

                    logToClipboard(false, "4. SMB...");

                    destPath = "smb://" + prefs.getString("server_name", "") + "/" + prefs.getString("dest_folder", "");
                    try {
                        SmbFile smbFile;
                        if(smb_auth != null){
                            smbFile = new SmbFile(destPath, smb_context);
                        } else {
                            smbFile = new SmbFile(destPath);
                        }
                        smbFile.setConnectTimeout(10);
                        // Listing the folder is the connection check; a bad URL or any SMB error
                        // ends the task with the folder access message.
                        smbFile.listFiles();//check is can connect
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_to_destination_folder), 0L, 0L, 0, 0);
                        publishProgress("refreshHistory");
                        publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                        return getString(R.string.problem_with_access_to_destination_folder);
                    } catch (SmbException e) {
                        e.printStackTrace();
                        database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_to_destination_folder), 0L, 0L, 0, 0);
                        publishProgress("refreshHistory");
                        publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                        return getString(R.string.problem_with_access_to_destination_folder);
                    }

                    //Test Files, see if we can create one in the given destination
                    try {
                        SmbFile smbFile;
                        if(smb_auth != null){
                            smbFile = new SmbFile(destPath + "test_CamU.txt", smb_context);
                        } else {
                            smbFile = new SmbFile(destPath + "test_CamU.txt");
                        }

                        // Writing and deleting a small file shows that files can be created in the
                        // destination before any real upload starts.
                        SmbFileOutputStream smbfos = new SmbFileOutputStream(smbFile);
                        String testData = "This is a test file";
                        smbfos.write(testData.getBytes());
                        // Close the file and remove it
                        smbfos.close();
                        smbFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_creation_to_destination_file), 0L, 0L, 0, 0);
                        publishProgress("refreshHistory");
                        publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                        return getString(R.string.problem_with_access_creation_to_destination_file);
                    }

                    logToClipboard(false, "5. SMB connection - OK");
                    publishProgress("refreshHistory");

                    // A stop sent during the connection checks ends the task before the first
                    // file.
                    if(stopRequested) {
                        publishProgress("stop", "" + fileCursor.getPosition(), totalCount);
                        stopRequested = false;
                        return getString(R.string.interrupted);
                    }

                    database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, params[0], getString(R.string.connected), 0L, 0L, 0, 0);

                    startTime = System.currentTimeMillis();
                    do {
                        logToClipboard(false, "6. Start file:" + fileCursor.getPosition());
                        // A local file that no longer exists is skipped without a log row; the
                        // loop still sends 'part' and checks for a stop.
                        File f = new File(fileCursor.getString(fileCursor.getColumnIndex("path")));
                        if (f.exists()) {
                            //copy file itself
                            String sub_folder = fileCursor.getString(fileCursor.getColumnIndex("subfolder"));
                            // Remote subfolders are created with mkdirs when missing, mirroring
                            // the local layout below the scanned root.
                            String dirString = destPath + sub_folder;

                            //create subfolder on the SMB if it don't exist
                            try {
                                SmbFile smbFile;
                                if(smb_auth != null){
                                    smbFile = new SmbFile(dirString, smb_context);
                                } else {
                                    smbFile = new SmbFile(dirString);
                                }
                                if (!smbFile.exists()) {
                                    smbFile.mkdirs();
                                }
                            } catch (MalformedURLException  | SmbException e) {
                                e.printStackTrace();
                                database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                publishProgress("refreshHistory");
                                publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                return e.getMessage();
                            }

                            String destinationDirectoryString = destPath + sub_folder + f.getName();

                            SmbFile smbFile;
                            try {
                                if(smb_auth != null){
                                    smbFile = new SmbFile(destinationDirectoryString, smb_context);
                                } else {
                                    smbFile = new SmbFile(destinationDirectoryString);
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                publishProgress("refreshHistory");
                                publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                return(e.getMessage());

                            }
                            try {
                                smbFile.setConnectTimeout(5000);

                                // Uploads when the policy writes over duplicates, when no remote
                                // file exists, or when numbering is chosen; policy '2' with an
                                // existing file goes to the size comparison further down.
                                if(duplicateAction.equals("0") || !smbFile.exists() || (smbFile.exists() && duplicateAction.equals("1")  )){// create a new file
                                    if (smbFile.exists() && duplicateAction.equals("1")) {
                                        // Numbering tries stripExtension(name) + '_(1)' +
                                        // getFileExtension(name), then '_(2)', and so on until a
                                        // name is free on the server.
                                        int uploadCopyCounter = 0;
                                        do{
                                            uploadCopyCounter++;
                                            destinationDirectoryString = destPath + sub_folder + CameraUploadUtils.stripExtension(f.getName())
                                                    + "_(" + uploadCopyCounter + ")" + CameraUploadUtils.getFileExtension(f.getName());

                                            try {
                                                if(smb_auth != null){
                                                    smbFile = new SmbFile(destinationDirectoryString, smb_context);
                                                } else {
                                                    smbFile = new SmbFile(destinationDirectoryString);
                                                }

                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                                return(e.getMessage());

                                            }
                                        } while (smbFile.exists()) ;

                                    }

                                    // The output stream is opened before the size test, so for a
                                    // zero-byte local file it is closed again and the row is
                                    // marked copied with a warning. continue inside a do-while
                                    // jumps to moveToNext, skipping the 'part' message and the
                                    // stop check for that file.
                                    SmbFileOutputStream out = new SmbFileOutputStream(smbFile);
                                    long size = f.length();

                                    if (size < 1) {
                                        database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                        int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                        Integer result = CameraUploadDatabase.STATE_WARNING;
                                        if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                        } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                        }
                                        database.insertLog(logType, result, 2, params[0], getString(R.string.file_size_is_zero) + "\n" + f.getName(), size, 0L, 1, CameraUploadUtils.toMegabytes(totalBytesCopied));
                                        out.close();
                                        continue;
                                    }

                                    long SIZE_STEPS;
                                    int BUF_ONE_STEP;
                                    //1% копирования или не более ***Кб
                                    BUF_ONE_STEP = (int) Math.max(1, Math.min(size / 100, 200 * 1000));//200*1000 - примерно 200Кб
                                    SIZE_STEPS = size / BUF_ONE_STEP;
                                    if (logEnabled)
                                        Log.d("C_L_A", "Service Main: one_step=" + BUF_ONE_STEP + " size_steps=" + SIZE_STEPS);

                                    // Copy the input FileStream to the output stream
                                    BufferedInputStream bf = null;

                                    try {
                                        bf = new BufferedInputStream(new FileInputStream(f));
                                    } catch (IOException e) {
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                        publishProgress("refreshHistory");
                                        publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                        e.printStackTrace();
                                        out.close();
                                        return e.getMessage();
                                    }
                                    if (bf != null) {
                                        byte[] buffer = new byte[BUF_ONE_STEP];
                                        int position = 0;
                                        // Each step writes one whole buffer; a stop request closes
                                        // both streams and deletes the partial remote file before
                                        // returning.
                                        while (position < SIZE_STEPS) {
                                            bf.read(buffer, 0, BUF_ONE_STEP);
                                            out.write(buffer);

                                            if (stopRequested) {
                                                publishProgress("stop", "" + fileCursor.getPosition(), totalCount);
                                                stopRequested = false;
                                                out.close();
                                                bf.close();
                                                smbFile.delete();
                                                return getString(R.string.interrupted);
                                            }
                                            // part_size carries bytes uploaded overall, the
                                            // pending total, bytes of this file so far, its size,
                                            // its 1-based position and the total count.
                                            uploaded = uploaded + BUF_ONE_STEP;
                                            position++;
                                            publishProgress("part_size", "" + uploaded, "" + remainUpload, "" + position * (long) BUF_ONE_STEP, "" + size, "" + (fileCursor.getPosition() + 1), totalCount);
                                        }

                                        // The tail is always smaller than one step, so the int
                                        // cast holds; in the 30000123-byte example it is 123
                                        // bytes.
                                        int tail_size = (int) (size - BUF_ONE_STEP * SIZE_STEPS);
                                        byte[] tail = new byte[tail_size];
                                        bf.read(tail, 0, tail_size);
                                        bf.close();
                                        out.write(tail);

                                        out.close();
                                        uploaded = uploaded + tail_size;
                                        publishProgress("part_size", "" + uploaded, "" + remainUpload, "" + size, "" + size, "" + (fileCursor.getPosition() + 1), totalCount);
                                        smbFile.setLastModified(f.lastModified());
                                        long end_file_time = System.currentTimeMillis();
                                        // Upload time runs from the end of the previous file, or
                                        // from the start of the loop for the first one.
                                        long real_file_upload_time = end_file_time - Math.max(lastProgressTime, startTime);
                                        totalBytesCopied += size;

                                        int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                        Integer result = CameraUploadDatabase.STATE_OK;
                                        // Only a remote length equal to the local size marks the
                                        // row copied; otherwise a warning row is written and the
                                        // row is left unmarked.
                                        if (smbFile.length() == size) {
                                            database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                        } else {
                                            result = CameraUploadDatabase.STATE_WARNING;
                                            database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, result, 2, params[0], getString(R.string.file_size_not_equal), size, real_file_upload_time, 1, CameraUploadUtils.toMegabytes(totalBytesCopied/(real_file_upload_time == 0 ? 1 : real_file_upload_time)));
                                        }
                                        if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                        } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                        }
                                        database.insertLog(logType, result, 2, params[0], f.getName(), size, real_file_upload_time, 1, CameraUploadUtils.toMegabytes(totalBytesCopied/(real_file_upload_time == 0 ? 1 : real_file_upload_time)));

                                        // Counts the files handled through this one; it becomes
                                        // the file count in the summary row.
                                        lastUploaded = fileCursor.getPosition() + 1;

                                        lastProgressTime = System.currentTimeMillis();
                                        publishProgress("refreshHistory");
                                    }
                                } else if(smbFile.exists() && duplicateAction.equals("2")){//file exists, compare sizes
                                    if(smbFile.length() == f.length()) {
                                        database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                        int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                        if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                        } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                        }
                                        database.insertLog(logType, CameraUploadDatabase.STATE_OK, 2, params[0], f.getName(), 0L, 0L, 1, 0);
                                        lastUploaded = fileCursor.getPosition() + 1;
                                        uploaded = uploaded + f.length();
                                    } else {
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_WARNING, 2, params[0], getString(R.string.file_size_not_equal) + "\n" + f.getName(), 0L, 0L, 1, 0);
                                        //delete file
                                        if(prefs.getBoolean("debug", false)) {
                                            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, trigger, "Attempt to delete file: " + smbFile.getName(), 0L, 0L, 0, 0);
                                        }
                                        smbFile.delete();
                                        if(prefs.getBoolean("debug", false)) {
                                            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, trigger, "Command executed. File exist: " + smbFile.exists(), 0L, 0L, 0, 0);
                                        }
                                        fileCursor.moveToPrevious();
                                    }


                                    lastProgressTime = System.currentTimeMillis();
                                    publishProgress("refreshHistory");
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                publishProgress("refreshHistory");
                                publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                return e.getMessage();
                            }
                        }
                        // 'part' updates the id-3 notification with the count of rows handled, and
                        // a stop request is honoured here between files.
                        publishProgress("part", "" + (fileCursor.getPosition() + 1), totalCount);
                        if(stopRequested) {
                            publishProgress("stop", "" + (fileCursor.getPosition() + 1), totalCount);
                            stopRequested = false;
                            return getString(R.string.interrupted);
                        }
                        logToClipboard(false, "7. End file:" + fileCursor.getPosition());
                    } while (fileCursor.moveToNext()) ;

                } else if (serverType.equals("1") || serverType.equals("2")) {

                    // Attempt to log in to server
                    logToClipboard(false, "4. FTP...");


                        // For FTP the destination folder is a server path used as it is.
                        destPath = prefs.getString("dest_folder", "");
                        try {
                            // '0' keeps the client's default port.
                            if(!prefs.getString("ftp_port", "0").equals("0")){
                                ftp.setDefaultPort(Integer.parseInt(prefs.getString("ftp_port", "0")));
                            }

                            // Name resolution and the connection happen here on the background
                            // thread; any IOException from this point to the last transfer lands
                            // in the handler at the end of this block.
                            ftp.connect(InetAddress.getByName(prefs.getString("server_name", null)));
                            String dest_folder = prefs.getString("dest_folder", null);

                            if(prefs.getBoolean("user_name_password_required", false)) {
                                String username = prefs.getString("server_username", "");
                                String password = prefs.getString("server_password", "");
                                ftp.login(username, password);
                            } else {
                                ftp.login("anonymous", "");
                            }

                            // Check reply code to find out if login was successful
                            int replyCode = ftp.getReplyCode();
                            if (!FTPReply.isPositiveCompletion(replyCode)) {
                                ftp.disconnect();
                                database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.not_logged_in_FTP), 0L, 0L, 0, 0);
                                publishProgress("refreshHistory");
                                publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                return getString(R.string.not_logged_in_FTP);
                            }

                            // Set file mode to binary type
                            ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            ftp.enterLocalPassiveMode();
                            //check wether it supports MFMT command
                            if (ftp.hasFeature("MFMT")) {
                                System.out.println("The server supports MFMT feature. " + ftp.getReplyString());
                            } else {
                                System.out.println("The server does not support MFMT feature. " + ftp.getReplyString());
                                database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_OK, 2,  params[0], getString(R.string.FTP_does_not_support_mod_date_set), 0L, 0L, 0, 0);
                                publishProgress("refreshHistory");
                            }

                            //Check destination folder exists
                            if (dest_folder!=null) {
                               // The destination folder must already exist on the server; it is
                               // not created.
                               if(!ftp.changeWorkingDirectory(dest_folder)){
                                   if (logEnabled) {
                                       Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! working directory not changed ");
                                   }
                                   database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_to_destination_folder), 0L, 0L, 0, 0);
                                   publishProgress("refreshHistory");
                                   publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                   return getString(R.string.problem_with_access_to_destination_folder);
                               }



                            }
                            publishProgress("refreshHistory");
                            logToClipboard(false, "5. FTP connection - OK");

                            if(stopRequested) {
                                stopRequested = false;
                                ftp.logout();
                                ftp.disconnect();
                                publishProgress("stop", "" + fileCursor.getPosition(), totalCount);
                                return getString(R.string.interrupted);
                            }

                            database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_OK, 2, params[0], getString(R.string.connected), 0L, 0L, 0, 0);


                    // With resume on, uploads go to name + '.part' and are renamed when complete,
                    // so a stopped upload can continue on a later run.
                    boolean resume = prefs.getBoolean("resume_upload", true);


                    startTime = System.currentTimeMillis();

                    do {
                        long from = 0;
                        long resumeOffset = 0;

                        logToClipboard(false, "5. Start file:" + fileCursor.getPosition());
                        File f = new File(fileCursor.getString(fileCursor.getColumnIndex("path")));
                        if (f.exists()) {
                            String sub_folder = fileCursor.getString(fileCursor.getColumnIndex("subfolder"));
                            // The stored subfolder ends with "/", as the scan appends one, or is
                            // empty for a file in the scanned root; the slash is removed here
                            // before the value is used as an FTP directory name.
                            String subFolder = sub_folder.isEmpty() ? sub_folder : (sub_folder.substring(0, sub_folder.length() - 1));
                            // destPath needs a trailing slash here too: '/photos/' + 'Camera'
                            // gives '/photos/Camera'; for a root file the empty subfolder leaves
                            // destPath itself.
                            String folder = destPath + subFolder;

                            // When the full path is missing, the client goes to destPath, walks
                            // the segments and creates missing ones, then checks the full path
                            // again; 'Camera/Sub' becomes 'Camera', then 'Sub'.
                            if (!ftp.changeWorkingDirectory(folder)) {
                                if(!ftp.changeWorkingDirectory(destPath)){
                                    database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_to_destination_folder), 0L, 0L ,0, 0);
                                    publishProgress("refreshHistory");
                                    publishProgress("error", ""+fileCursor.getPosition(), totalCount);
                                    return getString(R.string.problem_with_access_to_destination_folder);
                                }

                                String[] pathArray = subFolder.split("/");
                                for (String s : pathArray){
                                    if(!s.isEmpty()) {
                                        // A segment that exists is entered; a missing one is
                                        // created and then entered.
                                        if(!ftp.changeWorkingDirectory(s) && !(ftp.makeDirectory(s) && ftp.changeWorkingDirectory(s))) {
                                            database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_creation_of_destination_subfolder), 0L, 0L, 0, 0);
                                            publishProgress("refreshHistory");
                                            publishProgress("error", ""+fileCursor.getPosition(), totalCount);
                                            return getString(R.string.problem_with_creation_of_destination_subfolder);
                                        }
                                    }
                                }

                                if(!ftp.changeWorkingDirectory(folder)){
                                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_to_destination_subfolder), 0L, 0L, 0, 0);
                                    publishProgress("refreshHistory");
                                    publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                    return getString(R.string.problem_with_access_to_destination_subfolder);
                                }
                            }

                            ftpFileName = f.getName();

                            // PBSZ and PROT are sent before each file's listing and transfer so
                            // the FTPS data channel is protected.
                            if(serverType.equals("2")) {
                                ((FTPSClient) ftp).execPBSZ(0);        // Set protection buffer size
                                ((FTPSClient) ftp).execPROT("P");     // Set data channel protection to private
                            }

                            FTPFile[] files;

                            // A listing failure on FTPS is reported as an unsupported server; on
                            // plain FTP the connection is closed and the exception text is
                            // returned.
                            try {
                                files = ftp.listFiles(ftpFileName);
                            }catch (IOException e){
                                e.printStackTrace();
                                if(ftp.isConnected()){
                                    try {
                                        if (serverType.equals("2")) {
                                            if (logEnabled) {
                                                Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! listFiles" + ftp.getReplyString());
                                            }

                                            database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.ftps_server_not_supported), 0L, 0L, 0, 0);
                                            publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                            return getString(R.string.ftps_server_not_supported);
                                        } else {
                                            ftp.disconnect();
                                        }
                                    }catch (IOException ioException){
                                        ioException.printStackTrace();
                                    }
                                }
                                publishProgress("error", ""+fileCursor.getPosition(), totalCount);
                                return e.getMessage();
                            }

                            // Same choices and numbering as for SMB; the numbered name is kept in
                            // ftpFileName for the transfer and the later checks.
                            if (duplicateAction.equals("0") || files.length == 0 || ((files.length > 0 && duplicateAction.equals("1")))){
                                int uploadCopyCounter = 1;
                                if((files.length > 0 && duplicateAction.equals("1"))) {
                                    do {
                                        ftpFileName = CameraUploadUtils.stripExtension(f.getName()) + "_(" + uploadCopyCounter + ")" + CameraUploadUtils.getFileExtension(f.getName());
                                        uploadCopyCounter++;
                                    } while (ftp.listFiles(ftpFileName).length > 0);
                                }

                                OutputStream out;

                                // Zero-byte files are marked copied with a warning before any
                                // stream opens; continue moves to the next row without the 'part'
                                // message or the stop check.
                                current_file_size = f.length();
                                if(current_file_size < 1) {
                                    database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                    int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                    Integer result = CameraUploadDatabase.STATE_WARNING;
                                    if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                        logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                    } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                        logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                    }
                                    database.insertLog(logType, result, 2, params[0], getString(R.string.file_size_is_zero) + "\n" + f.getName(), current_file_size, 0L, 1, CameraUploadUtils.toMegabytes(totalBytesCopied));
                                    continue;


                                }

                                // 1% of the file, at most 200000 bytes, at least 1 byte
                                stepSize = (int) Math.max(1, Math.min(current_file_size / 100, 200 * 1000));

                                FileInputStream sourceInput = new FileInputStream(fileCursor.getString(fileCursor.getColumnIndex("path")));
                                // Resume: the listing tells whether a .part exists, and
                                // appendFileStream opens it for appending, creating it when
                                // absent. If a .part exists but cannot be appended to, the whole
                                // file is stored under the final name and the .part is deleted. If
                                // it can, the local stream skips the bytes already there: with
                                // 3000000 of 10000000 bytes on the server, 7000000 are sent and
                                // remainUpload drops by 3000000.
                                if (resume) {
                                    FTPFile[] remoteFiles = ftp.listFiles(ftpFileName + ".part");
                                    out = ftp.appendFileStream(ftpFileName + ".part");
                                    if(remoteFiles.length == 1 && out == null) {
                                        //copy full file
                                        if (logEnabled) {
                                            Log.d("CamUp.Service", "CopyFiles# ftp.problem open partial output=" + ftp.getReplyString());
                                        }

                                        out = ftp.storeFileStream(ftpFileName);
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, params[0], getString(R.string.problem_with_copying_resume_attempt_to_copy_full_file), 0L, 0L, 0, 0);
                                        if(!ftp.deleteFile(ftpFileName + ".part")){
                                            database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_WARNING, 2, params[0], getString(R.string.cannot_delete_partially_copied_file), 0L, 0L, 0, 0);
                                        }
                                        resume = false;//no partially copied file is used now

                                    } else if (remoteFiles.length == 1) {//copy partial file
                                        from = remoteFiles[0].getSize();
                                        ftp.setRestartOffset(from);
                                        sourceInput.skip(from);
                                        remainUpload = remainUpload - from;
                                        int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                        Integer result = CameraUploadDatabase.STATE_OK;
                                        if (extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))) {
                                            logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                        } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                            logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                        }
                                        database.insertLog(logType, result, 2, params[0], f.getName() + "\n" + getString(R.string.continued) + ": " + CameraUploadUtils.formatMegabytesOneDecimal(from) + "/" + CameraUploadUtils.formatMegabytesOneDecimal(current_file_size), 0L, 0L, 1, 0);
                                        resumeOffset = from;
                                    }
                                    publishProgress("refreshHistory");
                                } else {//not resume file copy
                                    out = ftp.storeFileStream(ftpFileName);
                                }

                                // A null stream means the server refused the transfer; the reply
                                // text goes to the debug log and the task ends.
                                if (out == null) {
                                    if (logEnabled) {
                                        Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! storeFileStream/appendFileStream:" + ftp.getReplyString());
                                    }
                                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.problem_with_access_creation_to_destination_file), 0L, 0L ,0, 0);
                                    publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                                    sourceInput.close();
                                    return getString(R.string.problem_with_access_creation_to_destination_file);

                                }else{//upload from stream
                                    if (logEnabled) {
                                        Log.d("CamUp.Service", "CopyFiles# ftp=" + destPath + subFolder + "/" + ftpFileName + " partial=" + resume);
                                    }

                                    byte[] buf = new byte[stepSize];
                                    int len;

                                    // Copy the input FileStream to the output stream
                                    while ((len = sourceInput.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                        uploaded = uploaded + len;
                                        from = from + len;

                                        // On a stop the transfer is aborted and its reply
                                        // consumed. Without resume the incomplete remote file is
                                        // deleted; with resume the .part stays for the next run
                                        // and a row records the bytes sent in this run, and
                                        // lastUploaded then leaves this file out.
                                        if (stopRequested) {
                                            out.close();
                                            sourceInput.close();
                                            ftp.sendCommand("ABOR");
                                            ftp.completePendingCommand();

                                            if (!resume) {
                                                ftp.deleteFile(ftpFileName);
                                            } else {
                                                long real_file_upload_time = System.currentTimeMillis();
                                                long upload_time = real_file_upload_time - Math.max(lastProgressTime, startTime);
                                                lastProgressTime = System.currentTimeMillis();
                                                int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                                Integer result = CameraUploadDatabase.STATE_WARNING;

                                                if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                                    logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                                } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                                    logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                                }
                                                database.insertLog(logType, result, 2, params[0], f.getName() + "\n" + getString(R.string.partially_copied) + ": " + CameraUploadUtils.formatMegabytesOneDecimal(from) + "/" + CameraUploadUtils.formatMegabytesOneDecimal(current_file_size), from - resumeOffset, upload_time, 1, CameraUploadUtils.toMegabytes((from - resumeOffset) / (upload_time == 0 ? 1 : upload_time)));
                                                totalBytesCopied = totalBytesCopied + from - resumeOffset;

                                                lastUploaded = fileCursor.getPosition();
                                            }

                                            ftp.logout();
                                            ftp.disconnect();

                                            stopRequested = false;
                                            publishProgress("stop", "" + fileCursor.getPosition(), totalCount);
                                            return getString(R.string.interrupted);
                                        }
                                        publishProgress("part_size", "" + uploaded, "" + remainUpload, "" + from, "" + current_file_size, "" + (fileCursor.getPosition() + 1), totalCount);
                                    }

                                    // Commons Net needs the stream closed before
                                    // completePendingCommand reports whether the transfer
                                    // finished; a false result ends the task with an error.
                                    out.close();
                                    sourceInput.close();
                                    publishProgress("part_size", "" + uploaded, "" + remainUpload, "" + current_file_size, "" + current_file_size, "" + (fileCursor.getPosition() + 1), totalCount);

                                    if (!ftp.completePendingCommand()) {
                                        if (logEnabled) {
                                            Log.d("CamUp.Service", "CopyFiles# ftp.problem completePendingCommand= " + ftp.getReplyString());
                                        }
                                        ftp.logout();
                                        ftp.disconnect();
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                        publishProgress("refreshHistory");
                                        publishProgress("error", ""+fileCursor.getPosition(), totalCount);
                                        return getString(R.string.error);
                                    }

                                    // The .part name is renamed to the final name only after the
                                    // transfer completed.
                                    if (resume) {
                                        ftp.rename(ftpFileName + ".part", ftpFileName);
                                    }
                                    //Set saved file modification time on the upload file ftp
                                    Long modTime = f.lastModified();
                                    // The MFMT timestamp must use the yyyyMMddHHmmss form in UTC.
                                    // The server may ignore it, as noted earlier when the MFMT
                                    // check fails.
                                    SimpleDateFormat mdtmFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                    mdtmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    ftp.setModificationTime(ftpFileName, mdtmFormat.format(modTime));

                                    // Timing follows the SMB branch: from the later of the
                                    // previous file's end and the loop start.
                                    long real_file_upload_time = System.currentTimeMillis();
                                    long upload_time = real_file_upload_time - Math.max(lastProgressTime, startTime);
                                    totalBytesCopied += current_file_size;

                                    // This file is counted even when the size check below fails.
                                    lastUploaded = fileCursor.getPosition() + 1;
                                    int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                    Integer result = CameraUploadDatabase.STATE_OK;

                                    //Check file is correctly copied
                                    if (ftp.listFiles(ftpFileName).length == 1 && ftp.listFiles(ftpFileName)[0].getSize() == current_file_size) {
                                        database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                    } else {
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_WARNING, 2, params[0], getString(R.string.file_size_not_equal), current_file_size, upload_time, 1, CameraUploadUtils.toMegabytes(totalBytesCopied/(upload_time == 0 ? 1 : upload_time)));
                                    }

                                    // The history row counts only bytes sent in this run: a file
                                    // resumed at 3000000 of 10000000 bytes is logged as 7000000.
                                    if (extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))) {
                                        logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                        database.insertLog(logType, result, 2, params[0], f.getName(), current_file_size - resumeOffset, upload_time, 1, CameraUploadUtils.toMegabytes((current_file_size - resumeOffset)/(upload_time == 0 ? 1 : upload_time)));
                                    } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                        logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                        database.insertLog(logType, result, 2, params[0], f.getName(), current_file_size - resumeOffset, upload_time, 1, CameraUploadUtils.toMegabytes((current_file_size - resumeOffset)/(upload_time == 0 ? 1 : upload_time)));
                                    } else database.insertLog(logType, result, 2, params[0], f.getName(), current_file_size - resumeOffset, upload_time, 1, CameraUploadUtils.toMegabytes((current_file_size - resumeOffset)/(upload_time == 0 ? 1 : upload_time)));

                                    lastProgressTime = System.currentTimeMillis();

                                    publishProgress("refreshHistory");
                                }
                            } else if (files.length > 0 && duplicateAction.equals("2")) {
                                // Equal sizes mark the row copied; a different size deletes the
                                // remote file and moves the cursor back, so the next pass of the
                                // loop uploads it again.
                                if (files[0].getSize() == f.length()) {
                                    database.markFileCopied(fileCursor.getInt(fileCursor.getColumnIndex("_id")));
                                    int logType = CameraUploadDatabase.LOG_TYPE_OTHER_FILE;
                                    if(extensionsPhoto.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                        logType = CameraUploadDatabase.LOG_TYPE_PHOTO;
                                    } else if(extensionsVideo.contains(CameraUploadUtils.getFileExtension(f.getName()))){
                                        logType = CameraUploadDatabase.LOG_TYPE_VIDEO;
                                    }
                                    database.insertLog(logType, CameraUploadDatabase.STATE_OK, 2, params[0], f.getName(), 0L, 0L, 1, 0);
                                    lastUploaded = fileCursor.getPosition() + 1;
                                    uploaded = uploaded + f.length();
                                } else {
                                    database.insertLog(CameraUploadDatabase.LOG_TYPE_INFO, CameraUploadDatabase.STATE_WARNING, 2, params[0], getString(R.string.file_size_not_equal) + "\n" + f.getName(), 0L, 0L, 1, 0);
                                    //delete file
                                    if(prefs.getBoolean("debug", false)) {
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, trigger, "Attempt to delete file: " + f.getName(), 0L, 0L, 0, 0);
                                    }
                                    ftp.deleteFile(ftpFileName);
                                    if(prefs.getBoolean("debug", false)) {
                                        database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_DEBUG, 2, trigger, "Comand executed. File exist: " + ftp.listFiles(ftpFileName).length, 0L, 0L, 0, 0);
                                    }
                                    fileCursor.moveToPrevious();

                                }
                                lastProgressTime = System.currentTimeMillis();
                                publishProgress("refreshHistory");
                            }

                        }
                        publishProgress("part", "" + (fileCursor.getPosition() + 1), totalCount);

                        // Between files a stop logs out before returning; the 'stop' message shows
                        // the count handled so far.
                        if (stopRequested) {
                            ftp.logout();
                            ftp.disconnect();
                            publishProgress("stop", "" + (fileCursor.getPosition() + 1), totalCount);
                            stopRequested = false;
                            return getString(R.string.interrupted);

                        }
                        logToClipboard(false, "7. End file:" + fileCursor.getPosition());

                    } while (fileCursor.moveToNext()) ;
                            // Disconnect from server
                            ftp.logout();
                            ftp.disconnect();

                        } catch (IOException  e) {
                            // For FTPS, a connected server that does not list the AUTH feature is
                            // reported as not supporting secure connections; any other failure
                            // logs the generic error, and the exception text becomes the result.
                            e.printStackTrace();
                            try {
                                if (serverType.equals("2") && ftp.isConnected() && !ftp.hasFeature("AUTH")){
                                    // server does not support secure connection
                                    database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.server_does_not_support_secure_connection), 0L, 0L, 0, 0);
                                    publishProgress("refreshHistory");
                                    ftp.disconnect(); // disconnect

                                } else {
                                    database.insertLog (CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, params[0], getString(R.string.error), 0L, 0L, 0, 0);
                                    publishProgress("refreshHistory");
                                }
                            } catch (IOException ioException){
                                ioException.printStackTrace();
                            }
                            publishProgress("error", "" + fileCursor.getPosition(), totalCount);
                            return e.getMessage();
                        }

                }
                // 'all' is not a named case in the notification switch, so it shows the final
                // 'files are copied' message with optional vibration and sound. After moveToNext
                // fails the cursor position equals the row count, so 12 rows show 12 of 12.
                publishProgress("all",""+fileCursor.getPosition(), totalCount);

            }else {
                //includes error & new files not found
                database.insertLog(CameraUploadDatabase.LOG_TYPE_FILE_LIST, CameraUploadDatabase.STATE_OK, 2,  params[0], getString(R.string.no_new_files), 0L, 0L, 0, 0);
                // An empty or missing cursor ends with the 'no_new' notification, which
                // showNotificationWithFiles may suppress for automatic triggers.
                publishProgress("refreshHistory");
                publishProgress("no_new","0","0");
                if (logEnabled) Log.d(logTag, "CopyFiles# no_new");
                logToClipboard(false, "3. File list is received. It is empty!");
            }
            logToClipboard(false, "8. All files are copied");
            if (logEnabled) Log.d(logTag, "CopyFiles# End" + taskId);

            // 'ok' only means the loop finished; skipped files and size mismatches appear in the
            // log rows, not in this result.
            return "ok";
        }

        /**
         * Runs on the main thread. 'refreshHistory' reloads the history, 'part_size' reaches the
         * activity only when isPurchased was set at the start, and every other kind becomes a
         * notification plus listener callbacks; 'start' also informs the tile on API 24 and later.
         */
        protected void updateProgress ( String ... progress ) {
            if(progress[0].equals("refreshHistory")){
                refreshListener();
            }else if(progress[0].equals("part_size")){
                if(listener != null && purchased) listener.onFileProgress(progress[1], progress[2], progress[3], progress[4], progress[5], progress[6] );
            }else {

                showNotification (progress[0], progress[1], progress[2], trigger);

                if(progress[0].equals("start")){
                    if(listener != null) {
                        listener.onCopyStarted();
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                        tileListener.onCopyStarted();
                    }
                }

                if(listener != null) {
                    listener.onCopyProgress();
                }
                super.onProgressUpdate(progress);
            }
        }

        /**
         * Runs on the main thread after copyFiles. copying is cleared before anything else, so
         * triggers arriving afterward can start a new copy. An 'ok' result with restartCopy set
         * launches a new pass with the same trigger and writes no summary; otherwise a summary row
         * is written and the clients are told. The result text chooses between the interrupted and
         * the error summary.
         */
        protected void finishCopy(String result){
            logToClipboard(false, "9. onPostExecute. Start");

            if (logEnabled) Log.d(logTag, "9. onPostExecute. Start");
            super.onPostExecute(result);

            copying = false;
            if (fileCursor != null) fileCursor.close();
            if("ok".equals(result)) {
                if (restartCopy){
                    restartCopy = false;
                    new Service_main.CopyFilesTask().execute(trigger);
                } else {
                    // Duration runs from the loop start to the end of the last finished file, and
                    // bytes divided by that many milliseconds feed the speed value; a time of 0 is
                    // replaced by 1 so the division cannot fail.
                    long time = lastProgressTime - startTime;
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_SUMMARY, CameraUploadDatabase.STATE_OK, 2, trigger, getString(R.string.successful), totalBytesCopied, time, lastUploaded, CameraUploadUtils.toMegabytes(totalBytesCopied/(time==0?1:time)));

                    logToClipboard(false, "10. onPostExecute. Added to log DB");


                    if (startId != null) {
                        startId = null;
                    }

                    if (listener != null) {
                        listener.showMessage(getString(R.string.successful));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                        tileListener.showMessage(getString(R.string.successful));
                    }
                    refreshListener();
                }
            } else { //copy interrupted

                long time = lastProgressTime - startTime;
                // A stop is recognised by comparing the result with the 'interrupted' text; any
                // other text counts as an error, and that text is then shown to the activity and
                // the tile.
                if(getString(R.string.interrupted).equals(result)) {
                    if (stopBySystem == true) {
                        stopBySystem = false;
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_SUMMARY, CameraUploadDatabase.STATE_WARNING, 2, trigger, getString(R.string.interrupted_by_system), totalBytesCopied, time, lastUploaded, CameraUploadUtils.toMegabytes(totalBytesCopied / (time == 0 ? 1 : time)));
                    } else {
                        database.insertLog(CameraUploadDatabase.LOG_TYPE_SUMMARY, CameraUploadDatabase.STATE_WARNING, 2, trigger, getString(R.string.interrupted), totalBytesCopied, time, lastUploaded, CameraUploadUtils.toMegabytes(totalBytesCopied/(time==0?1:time)));
                    }
                } else {
                    database.insertLog(CameraUploadDatabase.LOG_TYPE_CHECK, CameraUploadDatabase.STATE_FAILED, 2, trigger, getString(R.string.copying_is_stopped_with_error), totalBytesCopied, time, lastUploaded, CameraUploadUtils.toMegabytes(totalBytesCopied/(time==0?1:time)));
                }

                logToClipboard(false, "10. onPostExecute. Added to log DB");

                refreshListener();

                if (listener != null) listener.showMessage(result);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && tileListener != null) {
                    tileListener.showMessage(result);
                }
            }

            if (wakeLock.isHeld()) wakeLock.release();
            logToClipboard(false, "11. onPostExecute. End");
            if(logEnabled){
                Log .d(logTag, "11. onPostExecute. End");
            }
        }
    }
}
