/*
 * Robolectric tests drive full scan-and-copy runs through Activity_main and Service_main against
 * local SMB, FTP and FTPS servers. They check copied bytes, file times, database counters, log
 * rows, notifications and toasts. setUp writes a DCIM tree under the files dir with a 300 000-byte
 * a.jpg, a 5 000-byte b.mp4 in Camera/2024, a 1 000-byte top.jpg, an empty zero.jpg, a 10-byte
 * notes.txt and an empty folder. It registers the tree, allows "Home" Wi-Fi and enables photos and
 * videos. startApp and upload run the app up to a finished scan or copy, and useFtp points the
 * preferences at an FTP server created once per test.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import store.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    CameraUploadDatabase db;
    File source;
    /**
     * Stays null unless useFtp ran, which is why tearDown checks it.
     */
    FtpServer ftpServer;
    Service_main service;
    File ftpRoot;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.newDatabase();
        source = new File(app().getFilesDir(), "DCIM");
        TestSupport.writeFile(new File(source, "Camera"), "a.jpg", 300_000);
        TestSupport.writeFile(new File(source, "Camera/2024"), "b.mp4", 5_000);
        TestSupport.writeFile(source, "top.jpg", 1_000);
        TestSupport.writeFile(source, "zero.jpg", 0);
        TestSupport.writeFile(source, "notes.txt", 10);
        new File(source, "empty").mkdirs();
        db.insertFolder(source.getPath());
        db.addWifi("Home");
        TestSupport.wifiConnected("Home");
        prefs().edit().putBoolean("type_photo", true).putBoolean("type_video", true).commit();
    }

    @After
    public void tearDown() {
        if (ftpServer != null) ftpServer.stop();
        // Billing answers live in static fields, so both are reset for the next test.
        BillingStandIn.setResponseCode(BillingStandIn.OK);
        BillingStandIn.setPurchased(app(), false);
        // Passing null returns the JVM to its own default zone after uploadToFtp set Berlin.
        TimeZone.setDefault(null);
    }

    /** Starts the app and lets the scan it asks for run. */
    Activity_main startApp() throws Exception {
        // Clearing first makes the next queued start the one the activity sends.
        shadowOf(app()).clearStartedServices();
        service = TestSupport.bindableService();
        Activity_main activity = Robolectric.buildActivity(Activity_main.class).setup().get();
        // That start is handed straight to the service, then the test waits until the scan ends.
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        TestSupport.waitFor(() -> !service.isScanning());
        return activity;
    }

    /** Starts the app, presses the upload button and waits for the copy. */
    Activity_main upload() throws Exception {
        Activity_main activity = startApp();
        activity.findViewById(R.id.btn_upload).performClick();
        TestSupport.waitFor(() -> !service.isCopying());
        return activity;
    }

    /** The last entry of the newest run: the result of a copy. */
    String lastResult() {
        Cursor run = db.getLogSummaries(1);
        // getLogSummaries(1) gives the newest run, and findLogs(2, id) gives the rows the helpers
        // read the result from.
        Cursor rows = db.findLogs(2, run.getInt(run.getColumnIndex("_id")));
        return rows.getString(rows.getColumnIndex("message"));
    }

    String notificationTitle(int id) {
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    void useFtp(boolean tls, String password) throws Exception {
        ftpRoot = new File(app().getCacheDir(), "ftp");
        new File(ftpRoot, "backup").mkdirs();
        // Created only once per test: a later call, as in
        // serverErrorsEndTheRunAndKeepFilesPending, only rewrites the preferences, for example to
        // fix the password.
        if (ftpServer == null) ftpServer = Servers.ftp(ftpRoot, tls);
        // server_type is "2" for FTPS and "1" for plain FTP; the user is always "camup", and the
        // password varies so a test can force a login failure.
        prefs().edit().putString("server_type", tls ? "2" : "1").putString("server_name", "127.0.0.1")
                .putString("ftp_port", "" + Servers.port(ftpServer)).putString("dest_folder", "/backup/")
                .putBoolean("user_name_password_required", true)
                .putString("server_username", "camup").putString("server_password", password).commit();
    }

    String progressLine(Activity_main activity) {
        return ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString();
    }

    /** Files of the scanned root land in dest itself, those of its subfolders under their relative path. */
    void assertUploaded(File dest) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(source, "top.jpg").toPath()), Files.readAllBytes(new File(dest, "top.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(source, "Camera/a.jpg").toPath()), Files.readAllBytes(new File(dest, "Camera/a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(source, "Camera/2024/b.mp4").toPath()), Files.readAllBytes(new File(dest, "Camera/2024/b.mp4").toPath()));
        // notes.txt is neither a photo nor a video, so it is not copied.
        assertFalse(new File(dest, "notes.txt").exists());
        assertEquals(0, (int) db.countPendingFiles());
        // Four files count: a.jpg, b.mp4, top.jpg and the empty zero.jpg.
        assertEquals(4, (int) db.countCopiedFiles());
        Cursor run = db.getLogSummaries(1);
        Cursor rows = db.findLogs(2, run.getInt(run.getColumnIndex("_id")));
        assertEquals(app().getString(R.string.successful), rows.getString(rows.getColumnIndex("message")));
        // 300 000 + 5 000 + 1 000 + 0 bytes make 306 000.
        assertEquals(306_000, rows.getLong(rows.getColumnIndex("size")));
        assertEquals(4, run.getInt(run.getColumnIndex("Filesqty_top")));
    }

    void assertSecondRunFindsNothing() throws Exception {
        upload();
        // Every file is already recorded as copied, so the second run's summary counts none and
        // the copied count stays at 4.
        assertEquals(0, db.getLogSummaries(1).getInt(db.getLogSummaries(1).getColumnIndex("Filesqty_top")));
        assertEquals(4, (int) db.countCopiedFiles());
    }

    @Test
    public void uploadsToSmbShare() throws Exception {
        File dest = new File(Servers.smb(), "user/backup");
        dest.mkdirs();
        dest.setWritable(true, false);
        // SMB is server_type "0" and takes host:port in server_name; its dest_folder has no
        // leading slash, unlike the FTP one.
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:" + Servers.SMB_PORT)
                .putString("dest_folder", "user/backup/").putBoolean("user_name_password_required", true)
                .putString("server_username", "camup").putString("server_password", "camup").commit();
        upload();
        assertUploaded(dest);
        assertSecondRunFindsNothing();
    }

    /** MFMT takes UTC: the server's file time equals the phone's under any time zone. */
    void uploadToFtp(boolean tls) throws Exception {
        useFtp(tls, "camup");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 1 700 000 000 000 ms is a whole number of seconds, so a server that keeps whole seconds
        // can still return the exact value.
        new File(source, "Camera/a.jpg").setLastModified(1_700_000_000_000L);
        Activity_main activity = upload();
        assertUploaded(new File(ftpRoot, "backup"));
        assertEquals(1_700_000_000_000L, new File(ftpRoot, "backup/Camera/a.jpg").lastModified());
        // The activity's progress line is cleared once the run ends.
        assertEquals("", progressLine(activity));
        assertEquals(app().getString(R.string.files_are_copied), notificationTitle(3));
        assertSecondRunFindsNothing();
        // Notification 3 now reports that there was nothing new.
        assertEquals(app().getString(R.string.no_new_files), notificationTitle(3));
    }

    @Test
    public void uploadsToFtpServer() throws Exception {
        uploadToFtp(false);
    }

    @Test
    public void uploadsToFtpsServer() throws Exception {
        uploadToFtp(true);
    }

    @Test
    public void stopByButtonNotificationAndSystemEndsTheCopy() throws Exception {
        useFtp(false, "camup");
        Activity_main activity = startApp();
        // The progress notification shown in the foreground must offer a Stop action that sends
        // ACTION_STOP_FILE_COPY.
        service.showNotification("start", "", "3", 0);
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.stop), progress.actions[0].title);
        assertEquals(Service_main.ACTION_STOP_FILE_COPY, shadowOf(progress.actions[0].actionIntent).getSavedIntent().getAction());
        activity.findViewById(R.id.btn_upload).performClick();
        // Stop is pressed right after upload, so the run ends as interrupted.
        activity.findViewById(R.id.btn_stop).performClick();
        TestSupport.waitFor(() -> !service.isCopying());
        assertEquals(app().getString(R.string.interrupted), lastResult());
        assertEquals(app().getString(R.string.copying_is_stopped), notificationTitle(3));
        assertEquals("", progressLine(activity));

        service.startFileCopy();
        // The same stop arrives as a service start, as the notification action would send it.
        service.onStartCommand(new Intent(app(), Service_main.class).setAction(Service_main.ACTION_STOP_FILE_COPY), 0, 2);
        TestSupport.waitFor(() -> !service.isCopying());
        assertEquals(app().getString(R.string.interrupted), lastResult());

        service.onUnbind(new Intent("Activity_main"));
        service.startFileCopy();
        // Once the activity has unbound, a job stop is logged as interrupted_by_system, not
        // interrupted.
        service.onStartCommand(new Intent(app(), Service_main.class).setAction(Service_main.ACTION_JOB_STOP), 0, 3);
        TestSupport.waitFor(() -> !service.isCopying());
        assertEquals(app().getString(R.string.interrupted_by_system), lastResult());
        // None of the four files is recorded as copied after the three stopped runs.
        assertEquals(4, (int) db.countPendingFiles());
    }

    @Test
    public void duplicateActionsAreLockedUntilPurchased() throws Exception {
        useFtp(false, "camup");
        File copy = new File(ftpRoot, "backup/Camera/a_(1).jpg");
        upload();
        prefs().edit().putString("action_if_duplicate", "1").commit();
        // Emptying the file table makes every file pending again while copies already exist on the
        // server, so each upload meets duplicates.
        db.recreateFileTable();
        upload();
        // Mode "1" would keep both files as a_(1).jpg, but unpaid it does not.
        assertFalse(copy.exists());

        BillingStandIn.setPurchased(app(), true);
        db.recreateFileTable();
        upload();
        assertTrue(copy.exists());

        prefs().edit().putString("action_if_duplicate", "2").commit();
        db.recreateFileTable();
        upload();
        // Mode "2" makes no a_(2).jpg, yet no file stays pending.
        assertFalse(new File(ftpRoot, "backup/Camera/a_(2).jpg").exists());
        assertEquals(0, (int) db.countPendingFiles());
    }

    @Test
    public void ftpResumeContinuesThePartFile() throws Exception {
        useFtp(false, "camup");
        byte[] bytes = Files.readAllBytes(new File(source, "Camera/a.jpg").toPath());
        File part = new File(ftpRoot, "backup/Camera/a.jpg.part");
        part.getParentFile().mkdirs();
        // The part file holds the first 100 000 of a.jpg's 300 000 bytes, so continuing it needs
        // the remaining 200 000.
        Files.write(part.toPath(), Arrays.copyOf(bytes, 100_000));
        upload();
        assertArrayEquals(bytes, Files.readAllBytes(new File(ftpRoot, "backup/Camera/a.jpg").toPath()));
        // The part file is gone once the full a.jpg is in place.
        assertFalse(part.exists());
        assertEquals(0, (int) db.countPendingFiles());
    }

    void assertRefused(Activity_main activity, int message) {
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conditionsRefuseTheUpload() throws Exception {
        // The address is never reached: each refusal below comes before any connection.
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:1").putString("dest_folder", "x/").commit();
        Activity_main activity = startApp();
        TestSupport.wifiConnected("Cafe");
        assertRefused(activity, R.string.ssid_not_in_list);
        TestSupport.wifiConnected("Home");
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertRefused(activity, R.string.location_service_off);
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is still off here, yet the missing permission gives its own message.
        assertRefused(activity, R.string.no_access_location);

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        assertRefused(activity, R.string.not_connected_to_wifi);
        prefs().edit().putString("network_types", "1").commit();
        // With mobile data allowed ("1"), the SMB server type is refused on mobile.
        assertRefused(activity, R.string.smb_not_possible_mobile);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, the mobile check fails.
        assertRefused(activity, R.string.not_connected_to_mobile);

        TestSupport.wifiConnected("Home");
        prefs().edit().putString("network_types", "0").putBoolean("connected_to_wifi", true).putBoolean("with_charger_only", true).commit();
        // EXTRA_PLUGGED 0 reports the battery unplugged, which with_charger_only refuses.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        service.onStartCommand(new Intent(app(), Service_main.class).setAction(Service_main.ACTION_JOB_START_WIFI), 0, 4);
        // A job start ends with charger_not_connected in the log and copies nothing.
        assertEquals(app().getString(R.string.charger_not_connected), lastResult());
        assertFalse(service.isCopying());
        assertEquals(4, (int) db.countPendingFiles());
    }

    void assertFails(Activity_main activity, String message) throws Exception {
        service.startFileCopy();
        TestSupport.waitFor(() -> !service.isCopying());
        // Each failure shows its reason as a toast, logs copying_is_stopped_with_error and leaves
        // all four files pending.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.copying_is_stopped_with_error), lastResult());
        assertEquals(4, (int) db.countPendingFiles());
    }

    @Test
    public void serverErrorsEndTheRunAndKeepFilesPending() throws Exception {
        useFtp(false, "wrong");
        Activity_main activity = startApp();
        assertFails(activity, app().getString(R.string.not_logged_in_FTP));
        assertEquals(app().getString(R.string.copying_is_stopped_with_error), notificationTitle(3));
        useFtp(false, "camup");
        // The password is correct now, so only the missing folder fails.
        prefs().edit().putString("dest_folder", "/missing/").commit();
        assertFails(activity, app().getString(R.string.problem_with_access_to_destination_folder));
        ftpServer.stop();
        prefs().edit().putString("dest_folder", "/backup/").commit();
        // The refused connection shows the socket error text, not an app string.
        assertFails(activity, "Connection refused");
        prefs().edit().putString("server_name", "").commit();
        // An empty server_name is refused with its own message.
        assertFails(activity, app().getString(R.string.server_address_missed));

        new File(Servers.smb(), "user/backup").mkdirs();
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:" + Servers.SMB_PORT)
                .putString("dest_folder", "user/backup/").putBoolean("user_name_password_required", true)
                .putString("server_username", "camup").putString("server_password", "wrong").commit();
        // A wrong SMB password gives the same folder-access message as a missing FTP folder.
        assertFails(activity, app().getString(R.string.problem_with_access_to_destination_folder));
    }
}
