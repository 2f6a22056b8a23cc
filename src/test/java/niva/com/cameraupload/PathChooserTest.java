/*
 * Drives Activity_path_chooser under Robolectric against loopback SMB and FTP servers and the
 * local file system, checking where each mode stores the chosen folder. Each test calls open,
 * which keeps the built activity in chooser so that enter, newFolder and selectAndWait act on the
 * newest screen. Those helpers click views and then run the main looper or poll with
 * TestSupport.waitFor, because a click's effect shows up only after later looper runs. Destination
 * choices land in the shared preferences; source folders land in the database that setUp rebuilds
 * before each test.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PathChooserTest {
    /**
     * Rebuilt per test; the source-folder test reads the paths the chooser and the settings
     * screens store in it.
     */
    CameraUploadDatabase db;
    /**
     * Replaced by every open call, so the helpers always act on the most recently opened chooser.
     */
    Activity_path_chooser chooser;

    @Before
    public void setUp() throws Exception {
        // Clears the static database helper, so folders saved by an earlier test cannot show up in
        // getFolderPaths.
        db = TestSupport.newDatabase();
    }

    Activity_path_chooser open(int mode) {
        // The mode extra picks what is chosen: modeDestFolder for the upload target,
        // modeSourceFolders for local folders.
        Intent intent = new Intent().putExtra(Activity_settings.folderTypeKey, mode);
        return chooser = Robolectric.buildActivity(Activity_path_chooser.class, intent).setup().get();
    }

    /** Clicks the row with this name and waits until the screen's title is the expected one. */
    void enter(String name, String title) throws Exception {
        // Rows match on ListItem.getName, so callers pass the name as listed, e.g. "guest/" with a
        // trailing slash on SMB but "backup" without one on FTP.
        ListAdapter rows = chooser.fileList.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ListItem) rows.getItem(i)).getName().equals(name)) {
                // Only the first matching row is clicked; waitForTitle then fails with "timed out"
                // after 20 s if the screen never reaches title.
                shadowOf(chooser.fileList).performItemClick(i);
                waitForTitle(title);
                return;
            }
        }
        // No row matched; the message names the current title to show where the walk went wrong.
        throw new AssertionError(name + " not listed under " + chooser.getTitle());
    }

    void waitForTitle(String title) throws Exception {
        // String.valueOf turns a null title into "null" instead of throwing, so polling may start
        // before any title is set.
        TestSupport.waitFor(() -> title.equals(String.valueOf(chooser.getTitle())));
    }

    void newFolder(String name) {
        chooser.newFolderButton.performClick();
        // Takes the last dialog Robolectric recorded, so this must follow the button click
        // directly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etNewFolder)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle pass only; creation on a server can finish later, so callers poll the file
        // system for the new folder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void selectAndWait() throws Exception {
        // Selecting finishes the activity; isFinishing turning true is the point after which
        // callers read the stored value.
        chooser.selectFolderButton.performClick();
        TestSupport.waitFor(() -> chooser.isFinishing());
    }

    @Test
    public void destinationOnSmbShare() throws Exception {
        File user = new File(Servers.smb(), "user");
        new File(user, "photos").mkdirs();
        new File(user, "photos").setWritable(true, false);
        // Removes "made" from an earlier run so the isDirectory wait below proves this run created
        // it; File.delete only removes an empty directory.
        new File(user, "made").delete();
        String root = "smb://127.0.0.1:" + Servers.SMB_PORT + "/";
        // server_type "0" is SMB and "1" FTP; the SMB port travels inside server_name as
        // host:port.
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:" + Servers.SMB_PORT).commit();
        open(Activity_settings.modeDestFolder);
        waitForTitle(root);
        // First pass without credentials: the guest share is entered and stored relative to the
        // server, as "guest/".
        enter("guest/", root + "guest/");
        selectAndWait();
        assertEquals("guest/", prefs().getString("dest_folder", null));

        // Second pass logs in as camup to reach the user share; the new chooser reads these
        // preferences when opened.
        prefs().edit().putBoolean("user_name_password_required", true).putString("server_username", "camup")
                .putString("server_password", "camup").commit();
        open(Activity_settings.modeDestFolder);
        waitForTitle(root);
        enter("user/", root + "user/");
        enter("photos/", root + "user/photos/");
        // The ".." row climbs one level, back to root + "user/".
        enter("..", root + "user/");
        // An empty name comes first; the next call with "made" must still create the folder.
        newFolder("");
        newFolder("made");
        // Polls the folder on disk rather than the listing, since creation happens on the server.
        TestSupport.waitFor(() -> new File(user, "made").isDirectory());
        enter("photos/", root + "user/photos/");
        // The choice is the current folder, photos, not the folder just created.
        selectAndWait();
        assertEquals("user/photos/", prefs().getString("dest_folder", null));
    }

    @Test
    public void destinationOnFtpServer() throws Exception {
        // The FTP root sits in the app cache; backup is created first so the listing has a row to
        // enter.
        File root = new File(app().getCacheDir(), "ftp");
        new File(root, "backup").mkdirs();
        // false means plain FTP without TLS; the listening port is free-chosen and read back with
        // Servers.port.
        FtpServer server = Servers.ftp(root, false);
        try {
            // A wrong password for camup makes the first open fail with the not_logged_in_FTP
            // toast.
            prefs().edit().putString("server_type", "1").putString("server_name", "127.0.0.1")
                    .putString("ftp_port", "" + Servers.port(server)).putBoolean("user_name_password_required", true)
                    .putString("server_username", "camup").putString("server_password", "wrong").commit();
            open(Activity_settings.modeDestFolder);
            TestSupport.waitFor(() -> app().getString(R.string.not_logged_in_FTP).equals(ShadowToast.getTextOfLatestToast()));
            // With credentials off, the next open succeeds through the anonymous account, which
            // shares camup's home.
            prefs().edit().putBoolean("user_name_password_required", false).commit();
            open(Activity_settings.modeDestFolder);
            // FTP titles are absolute paths from "/", and directory rows carry no trailing slash.
            waitForTitle("/");
            enter("backup", "/backup");
            // In, out and back in again checks that ".." returns to the root listing.
            enter("..", "/");
            enter("backup", "/backup");
            newFolder("made");
            TestSupport.waitFor(() -> new File(root, "backup/made").isDirectory());
            selectAndWait();
            // Stored as the absolute path with a trailing slash, "/backup/", unlike the title
            // "/backup".
            assertEquals("/backup/", prefs().getString("dest_folder", null));
        } finally {
            // Stopped in finally so a failed assertion does not leave a server running into later
            // tests.
            server.stop();
        }
    }

    @Test
    public void sourceFoldersBrowseScanAndRemove() throws Exception {
        open(Activity_settings.modeSourceFolders);
        // From the opening screen ".." leads to the top, titled "root", where absolute paths can
        // be walked down.
        enter("..", "root");
        File target = app().getFilesDir();
        // substring(1) drops the leading slash so split gives no empty first part; e.g. /a/b/c
        // enters a, b, then c, each screen titled by the folder name alone.
        for (String part : target.getPath().substring(1).split("/")) enter(part, part);
        selectAndWait();
        // Source folders go to the database as full paths; being the only one so far, it is at
        // index 0.
        assertEquals(target.getPath(), db.getFolderPaths().get(0));

        // A unique folder per run under /mnt, holding the DCIM/Camera tree the DCIM scan should
        // find.
        File card = new File("/mnt/camup-test-" + System.nanoTime());
        new File(card, "DCIM/Camera").mkdirs();
        try {
            // A separate settings activity runs the scan and the folder list, both reading and
            // writing db.
            Activity_settings settings = Robolectric.buildActivity(Activity_settings.class).setup().get();
            Preference scan = settings.findPreference("scan_DCIM_folder");
            scan.getOnPreferenceClickListener().onPreferenceClick(scan);
            // The scan dialog appears only after a background search, so both the dialog and its
            // list view are awaited.
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
            AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
            String dcim = new File(card, "DCIM").getPath();
            for (int i = 0; i < found.getListView().getCount(); i++) {
                // Only the row whose text equals the card's DCIM path is clicked; other found
                // folders stay untouched.
                if (found.getListView().getItemAtPosition(i).toString().equals(dcim)) shadowOf(found).clickOnItem(i);
            }
            found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(db.getFolderPaths().contains(dcim));

            Preference folders = settings.findPreference("selected_folders");
            folders.getOnPreferenceClickListener().onPreferenceClick(folders);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; i < list.getListView().getCount(); i++) {
                // This list is backed by database rows, read through the Cursor's "path" column.
                android.database.Cursor row = (android.database.Cursor) list.getListView().getItemAtPosition(i);
                if (row.getString(row.getColumnIndex("path")).equals(target.getPath())) shadowOf(list).clickOnItem(i);
            }
            // The neutral button removes the checked folder; the summary then counts the one left,
            // the DCIM folder.
            list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(db.getFolderPaths().contains(target.getPath()));
            assertEquals(app().getString(R.string.selected_folders) + ": 1", folders.getSummary());
        } finally {
            // Deleted deepest first, because File.delete removes only empty directories.
            new File(card, "DCIM/Camera").delete();
            new File(card, "DCIM").delete();
            card.delete();
        }
    }
}
