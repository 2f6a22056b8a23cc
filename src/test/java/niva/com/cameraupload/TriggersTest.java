/*
 * Robolectric tests check that each outside trigger makes the app start Service_main with the
 * expected action: Wi-Fi state broadcasts, charger plug and unplug, the periodic, charger and
 * camera jobs, the quick-settings tile and the home-screen widget. Delivering that start should
 * upload the DCIM photos to a local FTP server. setUp gives each test a fresh database, two
 * photos, the watched DCIM folder, the allowed "Home" Wi-Fi and plain-FTP preferences. Each test
 * reads queued starts with started(), hands them to the bound service with deliver(), and checks
 * the files under ftpRoot.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import store.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    CameraUploadDatabase db;
    Service_main service;
    FtpServer ftpServer;
    File ftpRoot;
    /**
     * a.jpg, the photo the tests mark, list and check by path; b.jpg is only written to disk.
     */
    File photo;
    /**
     * Raised by each deliver() call, so every onStartCommand gets a new start id.
     */
    int startId = 1;

    /** The device's media store for the camera job: DCIM photos by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index in the list is the media id: index 0 is read for id 0, index 1 for id 1. It is
         * static so a test can fill it before Robolectric builds the provider.
         */
        static final ArrayList<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each selection argument is parsed as an id and used as both the first column and the
            // index into paths, so the projection must have exactly two columns or addRow throws.
            // An id past the end of paths throws IndexOutOfBoundsException.
            for (String id : selectionArgs) cursor.addRow(new Object[]{Integer.parseInt(id), paths.get(Integer.parseInt(id))});
            return cursor;
        }

        /**
         * The test only queries; these overrides just satisfy ContentProvider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        db = TestSupport.newDatabase();
        File source = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Both photos sit in DCIM/Camera while the registered folder is DCIM itself, so they land
        // under backup/Camera/, which is where uploaded() looks.
        photo = TestSupport.writeFile(new File(source, "Camera"), "a.jpg", 2000);
        TestSupport.writeFile(new File(source, "Camera"), "b.jpg", 3000);
        db.insertFolder(source.getPath());
        db.addWifi("Home");
        TestSupport.wifiConnected("Home");
        ftpRoot = new File(app().getCacheDir(), "ftp");
        new File(ftpRoot, "backup").mkdirs();
        // Plain FTP without TLS, to match server_type "1" below; dest_folder points into the
        // backup directory made just above.
        ftpServer = Servers.ftp(ftpRoot, false);
        prefs().edit().putBoolean("type_photo", true).putString("server_type", "1").putString("server_name", "127.0.0.1")
                .putString("ftp_port", "" + Servers.port(ftpServer)).putString("dest_folder", "/backup/").commit();
        service = TestSupport.bindableService();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test's server.
        ftpServer.stop();
        // BillingStandIn keeps the purchase in a static field, so without this reset a purchase
        // would carry into later tests.
        BillingStandIn.setPurchased(app(), false);
    }

    /** The next start of Service_main (binds left out) once the main looper ran for the given time. */
    Intent started(long millis) {
        // Idling first runs any posts the app delayed within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        // The empty loop body is intended: the condition itself takes each queued start and skips
        // those with no action or with "Activity_main" or "Service_tile". It returns the first
        // other start, or null once the queue is empty. Starts it reads are gone for later calls;
        // for a queue of [no action, ACTION_JOB_START_WIFI] it returns the Wi-Fi start.
        while ((intent = shadowOf(app()).getNextStartedService()) != null && (intent.getAction() == null
                || intent.getAction().equals("Activity_main") || intent.getAction().equals("Service_tile"))) { }
        return intent;
    }

    /** Waits until the app starts Service_main with this action, passing over its other starts. */
    void waitForStart(String action) throws Exception {
        TestSupport.waitFor(() -> {
            // Each poll drains the whole queue, so starts with other actions are thrown away, not
            // kept for later reads.
            for (Intent intent = started(0); intent != null; intent = started(0)) {
                if (action.equals(intent.getAction())) return true;
            }
            return false;
        });
    }

    /** Hands the start to Service_main as the host does and waits for what it started. */
    void deliver(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, startId++);
        // Waits until the service neither scans nor copies, so the test checks files only after
        // the work the start began.
        TestSupport.waitFor(() -> !service.isScanning() && !service.isCopying());
    }

    boolean uploaded(String name) {
        return new File(ftpRoot, "backup/Camera/" + name).exists();
    }

    Intent networkChanged() {
        // Only the connected Wi-Fi state is built here; the SSID comes from the earlier
        // wifiConnected("Home").
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
    }

    JobParameters job(int id, Uri... uris) {
        // Only the job id, the triggering URIs and their authority are set. With no URIs the
        // authorities stay null, and every other argument is null, zero or false.
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, uris, uris.length > 0 ? new String[]{"media"} : null, null);
    }

    @Test
    public void wifiReceiverWorkerAndPeriodicJobStartTheUpload() throws Exception {
        // With connected_to_wifi on, a network change yields ACTION_JOB_START_WIFI within one
        // second of looper time.
        prefs().edit().putBoolean("connected_to_wifi", true).commit();
        app().sendBroadcast(networkChanged());
        Intent start = started(1000);
        assertEquals(Service_main.ACTION_JOB_START_WIFI, start.getAction());
        app().sendBroadcast(networkChanged());
        // A second broadcast right after yields no start, so the repeated connected state is not
        // acted on again.
        assertNull(started(1000));
        deliver(start);
        assertTrue(uploaded("a.jpg"));

        Robolectric.buildActivity(Activity_main.class).setup();
        assertTrue(JobService_periodic.isPeriodicJobScheduled(app()));
        // Opening the activity also leads to a Wi-Fi start; waitForStart passes over the
        // activity's other starts to find it.
        waitForStart(Service_main.ACTION_JOB_START_WIFI);

        JobService_periodic periodic = Robolectric.setupService(JobService_periodic.class);
        periodic.onStartJob(job(888));
        assertEquals(Service_main.ACTION_JOB_START_WIFI, started(100).getAction());
        periodic.onStopJob(job(888));
        // Stopping the job maps to ACTION_JOB_STOP.
        assertEquals(Service_main.ACTION_JOB_STOP, started(1000).getAction());

        prefs().edit().putBoolean("serviceEnabled", false).commit();
        Robolectric.buildActivity(Activity_main.class).setup();
        assertFalse(JobService_periodic.isPeriodicJobScheduled(app()));
        // Drains every queued start, so the null that follows shows the job start itself started
        // nothing.
        while (started(0) != null) { }
        periodic.onStartJob(job(888));
        // With serviceEnabled off the activity unscheduled the job, and a job start that still
        // arrives makes no start.
        assertNull(started(100));
    }

    @Test
    public void chargerReceiverJobAndWorkerStartTheUploadAndUnplugStopsIt() throws Exception {
        // The sticky broadcast reports AC power and charging, so a later read of the battery state
        // sees the charger.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent start = started(0);
        assertEquals(Service_main.ACTION_CONN_CHARGER, start.getAction());
        deliver(start);
        // Without connected_to_charger the same start uploads nothing.
        assertFalse(uploaded("a.jpg"));
        prefs().edit().putBoolean("connected_to_charger", true).commit();
        // After the preference is set, the identical intent uploads, so the check happens when the
        // start is handled.
        deliver(start);
        assertTrue(uploaded("a.jpg"));

        Robolectric.buildActivity(Activity_main.class).setup();
        assertTrue(JobService_charger.isChargerJobScheduled(app()));
        waitForStart(Service_main.ACTION_JOB_START_CHARGER);
        Robolectric.setupService(JobService_charger.class).onStartJob(job(999));
        assertEquals(Service_main.ACTION_JOB_START_CHARGER, started(100).getAction());

        // Marks a.jpg pending again so the next copy has work that the unplug can interrupt.
        db.markFileNotCopied(photo.getPath());
        service.onUnbind(new Intent("Activity_main"));
        service.startFileCopy();
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Intent unplugged = started(0);
        assertEquals(Service_main.ACTION_DISCONN_CHARGER, unplugged.getAction());
        deliver(unplugged);
        Cursor run = db.getLogSummaries(1);
        Cursor rows = db.findLogs(2, run.getInt(run.getColumnIndex("_id")));
        // The newest run's result entry reads interrupted.
        assertEquals(app().getString(R.string.interrupted), rows.getString(rows.getColumnIndex("message")));
    }

    @Test
    public void newPhotoJobUploadsOrAsksWithAHeadsUpNotification() throws Exception {
        MediaStoreProvider.paths.clear();
        // Media id 0 maps to a path outside the watched folder; id 1 maps to the DCIM photo.
        MediaStoreProvider.paths.addAll(Arrays.asList("/elsewhere/x.jpg", photo.getPath()));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        prefs().edit().putBoolean("camera_action", true).commit();
        Robolectric.buildActivity(Activity_main.class).setup();
        assertTrue(JobService_camera.isCameraJobScheduled(app()));
        // Consumes the start caused by opening the activity so the job's own starts are read next.
        started(0);

        JobService_camera camera = Robolectric.setupService(JobService_camera.class);
        camera.onStartJob(job(777, Uri.parse("content://media/external/images/media/0")));
        // A new picture outside the watched folder gives no start.
        assertNull(started(0));
        camera.onStartJob(job(777, Uri.parse("content://media/external/images/media/1")));
        Intent start = started(0);
        assertEquals(Service_main.ACTION_CAMERA, start.getAction());
        // The start lists only the new photo's path.
        assertEquals(Arrays.asList(photo.getPath()), start.getStringArrayListExtra("file_list"));
        deliver(start);
        // The run copies both pending photos, not only the listed one.
        assertTrue(uploaded("a.jpg") && uploaded("b.jpg"));

        // Emptying the file table makes both photos pending again for the heads-up path.
        db.recreateFileTable();
        BillingStandIn.setPurchased(app(), true);
        // Running the looper lets the app receive the purchases-updated broadcast sent by
        // setPurchased.
        shadowOf(Looper.getMainLooper()).idle();
        prefs().edit().putBoolean("camera_action_heads_up", true).commit();
        // With camera_action_heads_up on and the purchase set, the same start posts notification 4
        // with two actions.
        deliver(start);
        Notification headsUp = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4);
        assertEquals(app().getString(R.string.mark_as_copied), headsUp.actions[0].title);
        assertEquals(app().getString(R.string.upload_all), headsUp.actions[1].title);
        Intent mark = shadowOf(headsUp.actions[0].actionIntent).getSavedIntent();
        assertEquals(Service_main.ACTION_MARK_UPLOADED, mark.getAction());
        deliver(mark);
        assertTrue(db.isFileCopied(photo.getPath()));
        // Only the photo is marked copied; b.jpg remains the one pending file, so the heads-up
        // path uploaded nothing.
        assertEquals(1, (int) db.countPendingFiles());
        assertEquals(Service_main.ACTION_UPLOAD_ALL, shadowOf(headsUp.actions[1].actionIntent).getSavedIntent().getAction());

        app().sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", Uri.fromFile(photo)).setType("image/jpeg"));
        // The NEW_PICTURE broadcast starts nothing within a second.
        assertNull(started(1000));
    }

    @Test
    public void tileFollowsTheCopyAndTapsDependOnThePurchase() throws Exception {
        Service_tile tileService = Robolectric.setupService(Service_tile.class);
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        tile.setState(Tile.STATE_INACTIVE);
        // A listening socket that never answers keeps the copy waiting on connect, which holds the
        // tile ACTIVE long enough to be seen. Accepting and closing the connection then ends the
        // copy.
        try (ServerSocket silent = new ServerSocket(0)) {
            prefs().edit().putString("ftp_port", "" + silent.getLocalPort()).commit();
            service.startFileScan();
            TestSupport.waitFor(() -> !service.isScanning());
            service.startFileCopy();
            TestSupport.waitFor(() -> tile.getState() == Tile.STATE_ACTIVE);
            silent.accept().close();
            TestSupport.waitFor(() -> !service.isCopying());
        }
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        tileService.onClick();
        // Unpaid, a tap opens Activity_main with "widget_click" instead of starting an upload.
        assertEquals("widget_click", shadowOf(app()).getNextStartedActivity().getAction());
        BillingStandIn.setPurchased(app(), true);
        prefs().edit().putBoolean("isPurchased", BillingStandIn.queryPurchases("").purchased).commit();
        // Discards the next queued start, ahead of the tap.
        started(0);
        // Points back at the real FTP server so the paid tap's upload can succeed.
        prefs().edit().putString("ftp_port", "" + Servers.port(ftpServer)).commit();
        tileService.onClick();
        Intent tap = started(0);
        assertEquals(Service_main.ACTION_WIDGET_START, tap.getAction());
        deliver(tap);
        assertTrue(uploaded("a.jpg"));
    }

    @Test
    public void widgetButtonOpensTheAppUnpaidAndStartsTheServicePaid() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // Created while unpaid, so its button is expected to open the app.
        int id = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.wd_button).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("widget_click", open.getAction());
        assertEquals(Activity_main.class.getName(), open.getComponent().getClassName());

        prefs().edit().putBoolean("isPurchased", true).commit();
        // A second widget built after isPurchased is set; its button starts Service_main instead.
        int paid = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
        View button = shadowOf(widgets).getViewFor(paid).findViewById(R.id.wd_button);
        button.performClick();
        assertEquals(Service_main.ACTION_WIDGET_CLICK, started(0).getAction());
    }
}
