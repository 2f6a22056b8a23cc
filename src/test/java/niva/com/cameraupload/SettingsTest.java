/*
 * Exercises Activity_settings under Robolectric: preference summaries and locked paid options,
 * connection checks against live SMB, FTP and FTPS servers from Servers, settings export and
 * import, marking and dropping synchronisation state, the hidden developer screen and the Wi-Fi
 * list. Tests get an activity through open, fire preferences through click, and read results from
 * dialogs, toasts, shared preferences or the database that setUp rebuilds per test. The dialog
 * helpers idle the main looper before and after acting, and tearDown stops any FTP server still
 * left in ftpServer.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    CameraUploadDatabase db;
    /**
     * Kept in a field so tearDown can stop it if an assertion fails mid-test; set back to null
     * once the test has stopped it itself.
     */
    FtpServer ftpServer;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.newDatabase();
    }

    @After
    public void tearDown() {
        if (ftpServer != null) ftpServer.stop();
    }

    Activity_settings open(Intent intent) {
        // Each call builds a fresh activity through create, start and resume, so it reflects the
        // preferences as they are now.
        return Robolectric.buildActivity(Activity_settings.class, intent).setup().get();
    }

    void click(Activity_settings settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the listener directly rather than clicking the preference's row in the list.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    AlertDialog dialog() {
        // Idles first so a dialog posted by the last action is shown before the newest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int button) {
        // Acts on the dialog shown last, so each press must follow the action that opened it.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String checkConnection(Activity_settings settings) throws Exception {
        // Clearing old toasts makes the wait below end only on this check's answer.
        ShadowToast.reset();
        click(settings, "check_connection");
        // The answer may arrive only after several looper runs, so it is polled for up to 20 s.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void summariesAndLockedPaidOptionsAndNestedToolbar() {
        // ftp_port 70000 lies outside the TCP range; the expected summary shows it as 0 with the
        // default-port note.
        prefs().edit().putString("server_type", "1").putString("server_name", "nas").putString("ftp_port", "70000").commit();
        db.addWifi("Home");
        // The openSourceDestConfig extra opens the source_dest screen at start, checked at the end
        // through its dialog.
        Activity_settings settings = open(new Intent().putExtra("openSourceDestConfig", true));
        assertEquals("FTP", settings.findPreference("server_type").getSummary());
        assertEquals("nas", settings.findPreference("server_name").getSummary());
        assertEquals("0, " + app().getString(R.string.default_port), settings.findPreference("ftp_port").getSummary());
        assertEquals("Home", settings.findPreference("wifi_ssid").getSummary());
        assertEquals(app().getString(R.string.selected_folders) + ": 0", settings.findPreference("selected_folders").getSummary());
        // With user_name_password_required unset, the username preference is disabled while the
        // connection check stays enabled.
        assertTrue(settings.findPreference("check_connection").isEnabled());
        assertFalse(settings.findPreference("server_username").isEnabled());
        // Without isPurchased these eight options are all disabled; the key doubles as the
        // assertion message.
        for (String paid : new String[]{"action_if_duplicate", "camera_action", "camera_action_heads_up", "ignore_wifi_name",
                "copy_modified", "type_other", "export_destination_settings", "import_destination_settings"}) {
            assertFalse(paid, settings.findPreference(paid).isEnabled());
        }
        // The developer screen is absent until show_developer is set, as the version-click test
        // shows.
        assertNull(settings.findPreference("developer"));

        PreferenceScreen sourceDest = (PreferenceScreen) settings.findPreference("source_dest");
        assertNotNull(sourceDest.getDialog());
        // Two parents up from the list view is the dialog's content root, whose first child must
        // be a Toolbar titled like the nested screen.
        ViewGroup root = (ViewGroup) sourceDest.getDialog().findViewById(android.R.id.list).getParent().getParent();
        assertEquals(sourceDest.getTitle(), ((Toolbar) root.getChildAt(0)).getTitle());
    }

    @Test
    public void checkConnectionAnswersForSmbFtpAndFtps() throws Exception {
        // Makes sure smbd listens; the first SMB checks run without credentials.
        Servers.smb();
        prefs().edit().putString("server_type", "0").putString("server_name", "127.0.0.1:" + Servers.SMB_PORT).commit();
        // Two checks on fresh activities, so a second connection to the same server must also
        // succeed.
        for (int i = 0; i < 2; i++) assertEquals(app().getString(R.string.successful), checkConnection(open(new Intent())));
        prefs().edit().putBoolean("user_name_password_required", true).putString("server_username", "camup")
                .putString("server_password", "camup").commit();
        assertEquals(app().getString(R.string.successful), checkConnection(open(new Intent())));
        prefs().edit().putString("server_password", "wrong").commit();
        // A bad SMB password shows the server's error text unchanged.
        assertEquals("Logon failure: unknown user name or bad password.", checkConnection(open(new Intent())));

        // The same pair of checks over plain FTP, server_type "1", and explicit FTPS, "2", each
        // against a newly started server on a new port.
        for (boolean tls : new boolean[]{false, true}) {
            ftpServer = Servers.ftp(new File(app().getCacheDir(), "ftp"), tls);
            // Username and the credential flag carry over from the SMB part; only password, type
            // and port change.
            prefs().edit().putString("server_type", tls ? "2" : "1").putString("server_name", "127.0.0.1")
                    .putString("ftp_port", "" + Servers.port(ftpServer)).putString("server_password", "camup").commit();
            assertEquals(app().getString(R.string.successful), checkConnection(open(new Intent())));
            prefs().edit().putString("server_password", "wrong").commit();
            assertEquals(app().getString(R.string.not_logged_in_FTP), checkConnection(open(new Intent())));
            ftpServer.stop();
        }
        prefs().edit().putString("server_password", "camup").commit();
        // Both servers are stopped by now, so the last port refuses connections.
        assertEquals("Connection refused", checkConnection(open(new Intent())));
        prefs().edit().putString("ftp_port", "70000").commit();
        // An out-of-range port gives the same "Connection refused" answer.
        assertEquals("Connection refused", checkConnection(open(new Intent())));
        // Already stopped above, so tearDown skips it.
        ftpServer = null;
    }

    @Test
    public void exportImportMarkAndDrop() throws Exception {
        // isPurchased unlocks export and import; server_password is set to check that it stays out
        // of the export.
        prefs().edit().putBoolean("isPurchased", true).putString("server_name", "nas").putString("server_password", "secret").commit();
        Activity_settings settings = open(new Intent());
        click(settings, "export_destination_settings");
        // The backup is a Java-serialized Map of preferences, which must lack the password key.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "CameraUpload/CameraUploadDestination.backup")))) {
            assertFalse(((Map<?, ?>) in.readObject()).containsKey("server_password"));
        }
        prefs().edit().putString("server_name", "other").commit();
        // Import restores server_name, and server_password keeps its current value since the
        // backup never held it.
        click(settings, "import_destination_settings");
        assertEquals("nas", prefs().getString("server_name", null));
        assertEquals("secret", prefs().getString("server_password", null));

        // With the backup file gone, import changes nothing, so "kept" stays.
        new File(Environment.getExternalStorageDirectory(), "CameraUpload/CameraUploadDestination.backup").delete();
        prefs().edit().putString("server_name", "kept").commit();
        click(settings, "import_destination_settings");
        assertEquals("kept", prefs().getString("server_name", null));

        // The developer export writes into Documents, so that folder is created first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
        prefs().edit().putBoolean("show_developer", true).commit();
        // Reopened so the activity reads show_developer and offers the developer preferences.
        settings = open(new Intent());
        click(settings, "export_pref");
        prefs().edit().putString("server_name", "changed").commit();
        click(settings, "import_pref");
        // export_pref saved "kept", and import_pref restores it over "changed".
        assertEquals("kept", prefs().getString("server_name", null));
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CU_preference").delete();
        click(settings, "import_pref");
        // Importing after the file is deleted reports file_not_found in a toast.
        assertEquals(app().getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());

        // One uncopied row in file_list, giving the copied and pending counts below something to
        // change.
        db.addFile("INSERT INTO file_list (path, file_name, file_size) VALUES ('/d/a.jpg', 'a.jpg', 5)");
        click(settings, "set_all_files_as_copied");
        // In both prompts here the negative button is the one that applies the action; afterwards
        // the one row counts as copied.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, (int) db.countCopiedFiles());
        click(settings, "drop_synchronisation");
        press(DialogInterface.BUTTON_NEGATIVE);
        // After dropping, no row counts as copied or pending.
        assertEquals(0, (int) db.countCopiedFiles() + db.countPendingFiles());
    }

    @Test
    public void fourteenClicksOnTheVersionShowTheDeveloperScreenAfterReload() {
        Activity_settings settings = open(new Intent());
        // Fifteen clicks pass the threshold; the last toast asks for a reload.
        for (int i = 0; i < 15; i++) click(settings, "app_version");
        assertEquals(app().getString(R.string.developer_enabled_reload), ShadowToast.getTextOfLatestToast());
        // Only an activity opened afterwards shows the developer screen.
        assertNotNull(open(new Intent()).findPreference("developer"));
    }

    /** Opens the Wi-Fi list, cancels the scan and confirms the typed SSID. */
    void typeSsidAfterCancelledScan(Activity_settings settings, String ssid) {
        click(settings, "wifi_ssid");
        // The negative button starts a scan; cancelling its progress dialog leads to the dialog
        // with a text field for the SSID.
        press(DialogInterface.BUTTON_NEGATIVE);
        settings.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(dialog()).getView()).setText(ssid);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void wifiListAddsFromScanOrTypedAndRemoves() {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // COMPLETED marks the Wi-Fi link as connected for the scan path.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        // One scan result, Home, so it is the first row offered after the scan.
        shadowOf(wifi).setScanResults(Arrays.asList(home));
        // Fine location is granted, as the scan path needs it.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity_settings settings = open(new Intent());

        click(settings, "wifi_ssid");
        // Negative starts the scan; the first row, Home, is checked and confirmed.
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.wifiExists("Home"));

        click(settings, "wifi_ssid");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Without isPurchased a second network is refused with available_in_full_package.
        assertEquals(app().getString(R.string.available_in_full_package), ShadowToast.getTextOfLatestToast());

        prefs().edit().putBoolean("isPurchased", true).commit();
        // No scan results, so the helper falls through to typing the SSID.
        shadowOf(wifi).setScanResults(java.util.Collections.emptyList());
        typeSsidAfterCancelledScan(settings, "");
        // An empty SSID is rejected with a toast and nothing is stored.
        assertEquals(app().getString(R.string.empty_ssid_not_allowed), ShadowToast.getTextOfLatestToast());
        typeSsidAfterCancelledScan(settings, "Office");
        assertTrue(db.wifiExists("Office"));

        prefs().edit().putBoolean("isPurchased", false).commit();
        click(settings, "wifi_ssid");
        assertEquals(1, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        // Checking the first row and pressing neutral removes that network, leaving Office as the
        // only one and as the summary.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, db.getWifiNetworks().getCount());
        assertEquals("Office", settings.findPreference("wifi_ssid").getSummary());
    }
}
