package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    CameraUploadDatabase db;
    File source;
    FtpServer ftpServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        db = new CameraUploadDatabase(app());
        db.openDatabase();
        source = new File(app().getFilesDir(), "DCIM");
        TestSupport.writeFile(new File(source, "Camera"), "a.jpg", 300_000);
        TestSupport.writeFile(new File(source, "Camera/2024"), "b.mp4", 5_000);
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
    }

    /** Starts the app, lets its start scan run, presses the upload button and waits for the copy. */
    Activity_main upload() throws Exception {
        Service_main service = TestSupport.bindableService();
        Activity_main activity = Robolectric.buildActivity(Activity_main.class).setup().get();
        Intent start = shadowOf(app()).getNextStartedService();
        service.onStartCommand(start, 0, 1);
        TestSupport.waitFor(() -> !service.isScanning());
        activity.findViewById(R.id.btn_upload).performClick();
        TestSupport.waitFor(() -> !service.isCopying());
        return activity;
    }

    void assertUploaded(File dest) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(source, "Camera/a.jpg").toPath()), Files.readAllBytes(new File(dest, "Camera/a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(source, "Camera/2024/b.mp4").toPath()), Files.readAllBytes(new File(dest, "Camera/2024/b.mp4").toPath()));
        assertFalse(new File(dest, "notes.txt").exists());
        assertEquals(0, (int) db.countPendingFiles());
        assertEquals(3, (int) db.countCopiedFiles());
        Cursor run = db.getLogSummaries(1);
        Cursor rows = db.findLogs(2, run.getInt(run.getColumnIndex("_id")));
        assertEquals(app().getString(R.string.successful), rows.getString(rows.getColumnIndex("message")));
        assertEquals(305_000, rows.getLong(rows.getColumnIndex("size")));
        assertEquals(3, run.getInt(run.getColumnIndex("Filesqty_top")));
    }

    void assertSecondRunFindsNothing() throws Exception {
        upload();
        assertEquals(0, db.getLogSummaries(1).getInt(db.getLogSummaries(1).getColumnIndex("Filesqty_top")));
        assertEquals(3, (int) db.countCopiedFiles());
    }

    @Test
    public void uploadsToSmbShare() throws Exception {
        File dest = new File(Servers.smb(), "user/backup");
        dest.mkdirs();
        dest.setWritable(true, false);
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:" + Servers.SMB_PORT)
                .putString("dest_folder", "user/backup/").putBoolean("user_name_password_required", true)
                .putString("server_username", "camup").putString("server_password", "camup").commit();
        upload();
        assertUploaded(dest);
        assertSecondRunFindsNothing();
    }

    void uploadToFtp(boolean tls) throws Exception {
        File root = new File(app().getCacheDir(), "ftp");
        new File(root, "backup").mkdirs();
        ftpServer = Servers.ftp(root, tls);
        prefs().edit().putString("server_type", tls ? "2" : "1").putString("server_name", "127.0.0.1")
                .putString("ftp_port", "" + Servers.port(ftpServer)).putString("dest_folder", "/backup/")
                .putBoolean("user_name_password_required", true)
                .putString("server_username", "camup").putString("server_password", "camup").commit();
        upload();
        assertUploaded(new File(root, "backup"));
        assertSecondRunFindsNothing();
    }

    @Test
    public void uploadsToFtpServer() throws Exception {
        uploadToFtp(false);
    }

    @Test
    public void uploadsToFtpsServer() throws Exception {
        uploadToFtp(true);
    }
}
