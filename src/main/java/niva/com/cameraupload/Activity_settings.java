/*
 * Runs the app's settings screen on top of the "default" private SharedPreferences. After the XML
 * preferences load in onCreate, click handlers are attached that open folder, Wi-Fi, template and
 * import/export dialogs, start two AsyncTasks (a server connection check and a DCIM folder scan)
 * and launch Activity_path_chooser for results. Every preference's summary and enabled state is
 * recomputed by updatePreferenceSummary, once for the whole tree in onResume and then once per
 * changed key while the change listener is registered, which lasts from onResume until onPause.
 * Several options are locked to their first value unless the "isPurchased" flag is true. A Wi-Fi
 * scan shares the wifiReceiver and progressDialog fields between the click handler that starts it,
 * WifiScanReceiver and showScanResults.
 */
package niva.com.cameraupload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

@SuppressWarnings({"deprecation", "StatementWithEmptyBody"})
public class Activity_settings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

  // Both mode values are put under folderTypeKey in the Intent to Activity_path_chooser.
  // Source-folder picks start with request code 1 and destination picks with request code 2, and
  // onActivityResult matches those same codes.
  static int modeSourceFolders = 1;
  static int modeDestFolder = 2;

  // Set in onCreate to the "default" file in private mode. The purchase checks in
  // updatePreferenceSummary read through it, so it has to be set before onResume triggers the
  // first summary pass.
  private PreferenceManager preferenceManager;

  // Read once in onCreate from the "log" key, so toggling logging only takes effect the next time
  // the activity is created.
  boolean loggingEnabled;

  // Counts taps on the app_version item. It lives only in this instance and starts again at 0
  // whenever the activity is recreated.
  int developerClickCount = 0;
  static String folderTypeKey = "folder_type";
  // Passed unchanged to every permission request made from this screen.
  int permissionRequestCode = 1;

  // wifiReceiver holds the receiver registered for the current scan. Both
  // WifiScanReceiver.onReceive and the progress dialog's cancel handler unregister this same
  // instance, and each new scan overwrites it.
  WifiManager wifiManager;
  WifiScanReceiver wifiReceiver;

  // Spinner shown while a Wi-Fi scan runs. showScanResults dismisses it and sets it to null; the
  // two AsyncTask classes keep their own field with the same name.
  ProgressDialog progressDialog;

  /**
   * Open dialog to request geolocation permission
   */
  private void requestLocationPermission() {
    // Does nothing when fine location is already granted. Otherwise it either shows an explanation
    // dialog before asking again or asks straight away.
    if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
      if (loggingEnabled) Log.v(CameraUploadUtils.TAG, " perm not granted");
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

        if (loggingEnabled) Log.v(CameraUploadUtils.TAG, " perm not granted. explanation");

        // Show an explanation to the user, then request the permission again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

            new android.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.request_to_location))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION},
                                permissionRequestCode);
                      }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();

          } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);

          }
        }

      } else {
        // No explanation needed, we can request the permission.
        if (loggingEnabled)  Log.v(CameraUploadUtils.TAG, " perm not granted. request");

        // ActivityCompat handles the platform version on its own, so no SDK check is needed on
        // this path.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                permissionRequestCode);

      }
    }
  }

  /**
   * Open a stream for reading a preference map written by the export functions.
   * Only the classes that SharedPreferences values consist of are accepted.
   * @param in - source stream
   * @return object stream limited to preference value classes
   */
  private static ObjectInputStream openPreferenceStream(InputStream in) throws IOException {
    // Only exact class names are matched. java.lang.Number is listed because deserializing an
    // Integer, Long or Float also resolves its superclass descriptor. HashSet is accepted here,
    // but the import loops have no branch for set values, so set entries are dropped during
    // import.
    final List<String> allowed = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float");
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The check runs before any class is loaded, so a stream naming any other class fails with
        // InvalidClassException. The import handlers receive that as an IOException.
        if (!allowed.contains(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unsupported class in preference file");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Update preference summary according to setting's value
   * @param preference - preference element to update
   * @param forKey - preference key
   */
  private void updatePreferenceSummary(final Preference preference, String forKey) {
    // A list preference shows the label of its selected entry. For network_types, any value other
    // than "0" gets the extra-charge note appended, so value "1" shows "<entry> (<note>)".
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.setSummary(listPreference.getEntry());
      // warn about possible extra charges for non-default network types
      if (forKey.equals("network_types") && !listPreference.getValue().equals("0")) {
        listPreference.setSummary(listPreference.getEntry() +
                " (" + getString(R.string.extra_charge_can_be_taken) + ")");
      }
    }

    // The server password is excluded here so its text never becomes a visible summary.
    if (preference instanceof EditTextPreference && !forKey.equals("server_password")) {

      EditTextPreference editTextPreference = (EditTextPreference) preference;

      String summary;
      // Example: text "abc" fails to parse, so port keeps 65555, which is above 65535, and "0" is
      // stored. Text "21" is in range and shows "21, <default port text>".
      if (forKey.equals("ftp_port")) {
        // an unparsable port is treated as out of range
        int port = 65555;
        try {
          port = Integer.parseInt(editTextPreference.getText());
        } catch (NumberFormatException e) {}
        // zero is default API port value
        if (port > 65535 || port < 0) {
          // setText stores "0" and also replaces the text that the connection check reads.
          editTextPreference.setText("0");
          summary = "0, " + getString(R.string.default_port);
        } else {
          summary = editTextPreference.getText() + ", " + getString(R.string.default_port);
        }
      } else {
        summary = editTextPreference.getText();
      }
      editTextPreference.setSummary(summary);
    }

    // From here on a single if-else chain is keyed on forKey. The null checks matter because
    // updatePreferenceTree and onResume pass p.getKey(), which is null for preferences without a
    // key.
    if (forKey != null && forKey.equals("type_other_list")) {
      String otherList = this.getSharedPreferences("default", Context.MODE_PRIVATE).
              getString("type_other_list", null);
      // Only a stored empty string changes the summary to "all files". A missing value leaves
      // whatever the EditTextPreference block above set.
      if (otherList != null && otherList.equals("")) {
        preference.setSummary(getString(R.string.all_files));
      }
    } else if (forKey != null && forKey.equals("select_dest_folder")) {
      // The summary is read from the "dest_folder" key, not from this preference's own key.
      // onActivityResult refreshes it after a destination pick with request code 2.
      preference.setSummary(this.getSharedPreferences("default", Context.MODE_PRIVATE)
              .getString("dest_folder", ""));
    } else if (forKey != null && forKey.equals("select_dest_template")) {
      preference.setSummary(this.getSharedPreferences("default", Context.MODE_PRIVATE)
              .getString("select_dest_template", ""));
    } else if (forKey != null && forKey.equals("selected_folders")) {
      // Shows the row count of the folders cursor, or 0 when the cursor is null.
      CameraUploadDatabase dataSource = new CameraUploadDatabase(this);
      dataSource.openDatabase();
      preference.setSummary(getString(R.string.selected_folders) + ": " +
              (dataSource.getFolders() != null ? dataSource.getFolders().getCount() : 0));
    } else if (forKey != null && forKey.equals("server_name")) {
      // Connection check and destination selection stay disabled while the server address is null
      // or empty, and both become enabled as soon as it has text.
      EditTextPreference editTextPreference = (EditTextPreference) preference;

      Preference preferenceCheck = findPreference("check_connection");
      Preference preferenceDest = findPreference("select_dest_folder");
      if (editTextPreference.getText() != null && !editTextPreference.getText().equals("")) {
        preferenceCheck.setEnabled(true);
        preferenceDest.setEnabled(true);
      } else {
        preferenceCheck.setEnabled(false);
        preferenceDest.setEnabled(false);
      }
    } else if (forKey != null && forKey.equals("network_types")) {
      ListPreference listPreference = (ListPreference) preference;

      Preference preferenceSSID = findPreference("wifi_ssid");

      assert listPreference != null;
      // The SSID list is disabled only for network_types value "1". Every other value enables it.
      if (!listPreference.getValue().equals("1")) {
        preferenceSSID.setEnabled(true);
      } else {
        preferenceSSID.setEnabled(false);
      }
    } else if (forKey != null && forKey.equals("wifi_ssid")) {
      // The preference argument is ignored in this branch and the item is looked up by key, which
      // is why callers such as showScanResults pass null.
      CameraUploadDatabase dataS = new CameraUploadDatabase(this);
      dataS.openDatabase();

      Preference preferenceWifi = findPreference("wifi_ssid");
      Cursor cursor = dataS.getWifiNetworks();
      // SSIDs are joined with ", ", so rows "Home" and "Office" give "Home, Office". A null or
      // empty cursor shows "not defined".
      if (cursor != null && cursor.moveToFirst()) {
        String networks = "";
        String separator = "";
        networks += cursor.getString(cursor.getColumnIndex("ssid"));
        separator = ", ";
        while (cursor.moveToNext()) {
          networks += separator + cursor.getString(cursor.getColumnIndex("ssid"));
        }
        cursor.close();
        preferenceWifi.setSummary(networks);
      } else {
        preferenceWifi.setSummary(R.string.not_defined);
      }
      dataS.openDatabase();
    } else if (forKey != null && forKey.equals("action_if_duplicate")) {
      ListPreference listPreference = (ListPreference) preference;

      // Without a purchase, setValueIndex(0) writes the first entry back to storage, so an
      // unpurchased install keeps duplicate handling at index 0 no matter what was stored before.
      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        listPreference.setEnabled(false);
        listPreference.setSummary(getString(R.string.replace) + " (" + getString(R.string.available_in_full_package) + ")");
        listPreference.setValueIndex(0);
      } else {
        listPreference.setEnabled(true);
      }
    } else if (forKey != null && forKey.equals("camera_action_heads_up")) {
      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

      // Purchase-gated toggle. Without a purchase it is disabled and the full-package note is
      // added to its current summary.
      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        checkBoxPreference.setEnabled(false);
        checkBoxPreference.setSummary(checkBoxPreference.getSummary() + " (" + getString(R.string.available_in_full_package) + ")");
      } else {
        checkBoxPreference.setEnabled(true);
      }
    } else if (forKey != null && forKey.equals("ignore_wifi_name")) {
      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

      // Unpurchased installs also have the box force-unchecked. Purchased installs get a fixed
      // summary in place of the stored one.
      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        checkBoxPreference.setEnabled(false);
        checkBoxPreference.setChecked(false);
        checkBoxPreference.setSummary(checkBoxPreference.getSummary() + " (" + getString(R.string.available_in_full_package) + ")");
      } else {
        checkBoxPreference.setEnabled(true);
        checkBoxPreference.setSummary(R.string.app_will_try_any_wifi);
      }
    } else if (forKey != null && forKey.equals("network_types")) {
      ListPreference listPreference = (ListPreference) preference;

      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        listPreference.setEnabled(false);
        listPreference.setSummary(getString(R.string.wifi) + " (" + getString(R.string.available_in_full_package) + ")");
        listPreference.setValueIndex(0);
      } else {
        listPreference.setEnabled(true);
      }
    } else if (forKey != null && forKey.equals("camera_action")) {
      // Without a purchase the option is switched off and disabled. Because setChecked persists,
      // the stored value is also false.
      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        checkBoxPreference.setEnabled(false);
        checkBoxPreference.setSummary(getString(R.string.available_in_full_package));
        checkBoxPreference.setChecked(false);
      } else {
        checkBoxPreference.setEnabled(true);
      }
    } else if (forKey != null && forKey.equals("copy_modified")) {
      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

      // Same gate as above: unchecked, disabled, and the summary replaced by the note alone.
      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        checkBoxPreference.setEnabled(false);
        checkBoxPreference.setChecked(false);
        checkBoxPreference.setSummary("(" + getString(R.string.available_in_full_package) + ")");
      } else {
        checkBoxPreference.setEnabled(true);
      }
    } else if (forKey != null && forKey.equals("user_name_password_required")) {
      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

      EditTextPreference usernamePreference = (EditTextPreference) findPreference("server_username");
      EditTextPreference passwordPreference = (EditTextPreference) findPreference("server_password");

      // Username and password fields are enabled only while credentials are marked as required.
      if (checkBoxPreference.isChecked()) {
        usernamePreference.setEnabled(true);
        passwordPreference.setEnabled(true);
      } else {
        usernamePreference.setEnabled(false);
        passwordPreference.setEnabled(false);
      }
    } else if (forKey != null && forKey.equals("file_types")) {
      // Lists the checked types in order. Photo and other checked gives "<photo>; <other>; ", and
      // none checked gives the not-selected text.
      CheckBoxPreference cbPhoto = (CheckBoxPreference) findPreference("type_photo");
      CheckBoxPreference cbVideo = (CheckBoxPreference) findPreference("type_video");
      CheckBoxPreference cbOther = (CheckBoxPreference) findPreference("type_other");

      String listDescription = "";

      if (cbPhoto.isChecked()) listDescription += getString(R.string.photo) + "; ";
      if (cbVideo.isChecked()) listDescription += getString(R.string.video) + "; ";
      if (cbOther.isChecked()) listDescription += getString(R.string.other) + "; ";
      if (listDescription.equals("")) listDescription = getString(R.string.file_types_not_selected);
      preference.setSummary(listDescription);
    } else if (forKey != null && forKey.equals("type_photo")) {
      String listDescription = "";
      if (preference == null) {
        return;
      }

      // Each extension becomes " ext; ", so two extensions A and B give " A;  B; ".
      for (String anIMAGE_EXTENSIONS : CameraUploadUtils.IMAGE_EXTENSIONS) {
        listDescription += " " + anIMAGE_EXTENSIONS + "; ";
      }
      preference.setSummary(listDescription);
    } else if (forKey != null && forKey.equals("type_video")) {
      String listDescription = "";

      if (preference == null) return;

      for (String anVIDEO_EXTENSIONS : CameraUploadUtils.VIDEO_EXTENSIONS) {
        listDescription += " " + anVIDEO_EXTENSIONS + "; ";
      }
      preference.setSummary(listDescription);
    } else if (forKey != null && forKey.equals("type_other")) {
      if (preference == null) return;

      // Without a purchase, both the checkbox and its extension list are disabled. With a
      // purchase, the list is enabled only while the checkbox is checked.
      if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
        CheckBoxPreference typeOther = (CheckBoxPreference) preference;
        typeOther.setEnabled(false);
        typeOther.setSummary(R.string.available_in_full_package);

        EditTextPreference otherListPreference = (EditTextPreference) findPreference("type_other_list");
        otherListPreference.setEnabled(false);
      } else {
        CheckBoxPreference typeOther = (CheckBoxPreference) preference;

        EditTextPreference otherListPreference = (EditTextPreference) findPreference("type_other_list");
        if (typeOther.isChecked()) {
          otherListPreference.setEnabled(true);
        } else {
          otherListPreference.setEnabled(false);
        }
      }
    } else if (forKey != null && forKey.equals("type_other_list")) {
    } else if (forKey != null && (forKey.equals("export_destination_settings") || forKey.equals("import_destination_settings"))) {
      if (preference != null) {

        // Export and import of destination settings share one purchase gate. A null preference is
        // skipped.
        if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false)) {
          preference.setEnabled(false);
          preference.setSummary(R.string.available_in_full_package);
        } else {
          preference.setEnabled(true);
        }
      }
    } else if (forKey != null && forKey.equals("play_ringtone_notification")) {
      // The ringtone option is always disabled and unchecked on this screen, and the summary
      // points to the phone settings.
      preference.setEnabled(false);
      preference.setSummary(R.string.manage_in_phone_settings);
      ((CheckBoxPreference) preference).setChecked(false);
    } else if (forKey != null && forKey.equals("app_version")) {
      PackageInfo pInfo = null;
      try {
        // Shows versionName plus a purchase-state note. If the package lookup fails, only the
        // stack trace is printed and the summary is left as it was.
        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        preference.setSummary(pInfo.versionName + " (" + (preferenceManager.getSharedPreferences().getBoolean("isPurchased", false) ? getString(R.string.attention_full_purchase) : getString(R.string.attention_purchase)) + ")");
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Show results of Wi-Fi scan
   * @param scanCanceled - flag of canceling scan
   */
  private void showScanResults(Boolean scanCanceled) {

    // The scan spinner is closed before any result dialog appears. Nulling it means a second call
    // does not dismiss it again.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    // Get the scan results and store into the list
    List<ScanResult> results = wifiManager.getScanResults();
    final List<CharSequence> ssids = new ArrayList<>();

    // Empty SSIDs and repeats are skipped, so the results "A", "" and "A" produce a list holding
    // only "A".
    for (int i = 0; i < results.size(); i++) {
      if (!results.get(i).SSID.equals("") && !ssids.contains(results.get(i).SSID)) {
        ssids.add(results.get(i).SSID);
      }
    }

    if (loggingEnabled)
      Log.d(CameraUploadUtils.TAG, "WifiReceiver. " + ssids.toString());
    // show the scan results
    final ArrayList<Integer> selected = new ArrayList<>();
    AlertDialog.Builder setWifiSSID = new AlertDialog.Builder(this);
    setWifiSSID.setTitle(getString(R.string.select_wifi)); // String value

    // Reached from the progress dialog's cancel handler. Only manual entry is offered, and an
    // empty name is rejected with a toast before the summary refresh.
    if (scanCanceled) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      final EditText input = new EditText(this);
      alert.setTitle(R.string.scanning_was_canceled);
      alert.setMessage(R.string.enter_wifi);
      alert.setView(input);
      alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String values = input.getText().toString();
          if (values.length() > 0) {
            CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
            dataSource.openDatabase();
            dataSource.addWifi(values);
          } else {
            Toast.makeText(getApplicationContext(), R.string.empty_ssid_not_allowed, Toast.LENGTH_LONG)
                    .show();
          }
          updatePreferenceSummary(null, "wifi_ssid");
        }
      });
      alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Canceled.
        }
      });
      alert.show();
    } else {
      if (ssids.size() > 0) {
        // at least one Wi-Fi
        setWifiSSID.setMultiChoiceItems(ssids.toArray(new CharSequence[ssids.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
            // If the user checked the item, add it to the selected items
            if (isChecked) {
              selected.add(whichButton);
            } else if (selected.contains(whichButton)) {
              selected.remove(Integer.valueOf(whichButton));
            }
          }
        });

        // `OK` button
        setWifiSSID.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
            dataSource.openDatabase();
            // Each ticked index is mapped back to its SSID text. The summary is then rebuilt from
            // the database through the wifi_ssid branch.
            for (Integer wifiData : selected) {
              dataSource.addWifi(ssids.get(wifiData).toString());
            }
            updatePreferenceSummary(null, "wifi_ssid");
          }
        });
      } else {
        // An empty list can come from missing location permission, because scan results are
        // withheld without it. The message therefore depends on the permission, and a Request
        // button is added only when it is missing.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
          setWifiSSID.setMessage(getString(R.string.wifi_not_found) + "\n" + getString(R.string.wifi_not_found_explanation));
        } else {
          setWifiSSID.setMessage(getString(R.string.request_to_location) + "\n"
                  + getString(R.string.click_request_and_try_one_more_time));
          // OK
          setWifiSSID.setPositiveButton(getString(R.string.request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              requestLocationPermission();
            }
          });
        }
      }


      // add item
      setWifiSSID.setNeutralButton(getString(R.string.add_manually), new DialogInterface.OnClickListener() {
        // Manual entry is offered in every non-cancelled case, whether or not networks were found.
        public void onClick(DialogInterface dialog, int whichButton) {
          AlertDialog.Builder alert = new AlertDialog.Builder(Activity_settings.this);
          final EditText input = new EditText(Activity_settings.this);
          alert.setTitle(getString(R.string.enter_wifi));
          alert.setView(input);
          alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
              dataSource.openDatabase();
              dataSource.addWifi(input.getText().toString());
              updatePreferenceSummary(null, "wifi_ssid");
            }
          });
          alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Canceled.
            }
          });
          alert.show();
        }
      });
      // cancel
      setWifiSSID.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // canceled.
        }
      });
      setWifiSSID.setCancelable(true);
      setWifiSSID.show();
    }
  }

  /**
   * Update summaries of all preferences within the screen
   * @param preference - preference screen
   */
  protected void updatePreferenceTree(Preference preference) {
    // The argument must be a PreferenceScreen. Top-level groups are walked one level deep and
    // nested screens are handled by recursion.
    ListAdapter listAdapter = ((PreferenceScreen) preference).getRootAdapter();

    for (int i = 0; i < listAdapter.getCount(); i++) {
      if ((listAdapter.getItem(i) instanceof PreferenceGroup)) {
        PreferenceGroup preferenceGroup = (PreferenceGroup) listAdapter.getItem(i);

        for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
          // The catch is per child, so one preference that throws, for example a keyless
          // ListPreference reaching forKey.equals, does not stop the remaining siblings from
          // updating.
          try {
            Preference p = preferenceGroup.getPreference(j);
            if (p instanceof PreferenceScreen) {
              updatePreferenceTree(p);
            } else {
              updatePreferenceSummary(p, p.getKey());
            }
          } catch (NullPointerException e) {}
        }
      } else {
        // Items directly under the screen that are not groups are updated here, outside the try
        // block.
        updatePreferenceSummary((Preference) listAdapter.getItem(i), ((Preference) listAdapter.getItem(i)).getKey());
      }
    }
  }

  /**
   * Add a toolbar to title of the PreferenceScreen.
   * @param preferenceScreen where to add the toolbar.
   */
  public void addScreenToolbar(PreferenceScreen preferenceScreen) {
    // A nested PreferenceScreen is shown in its own Dialog, and the view that can hold the toolbar
    // sits at a different depth on different API levels. Any exception along the way, such as a
    // failed cast or a null view, is caught, and it is shown as a toast only when "debug" is true.
    final LayoutInflater layoutInflater = LayoutInflater.from(this);
    final Dialog dialog = preferenceScreen.getDialog();

    final LinearLayout root;
    Toolbar bar;
    try {
      // On N and above the toolbar goes into the list's grandparent; on ICE_CREAM_SANDWICH up to
      // below N it goes into the direct parent. In both cases it is inserted at index 0 so it sits
      // above the list.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent();
        bar = (Toolbar) layoutInflater.inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // Before ICE_CREAM_SANDWICH the content view is emptied and rebuilt. The list gets top
        // padding equal to the toolbar height, and the bar is added after the list so it is drawn
        // over the padded area.
        ViewGroup mDialogViewGroup = dialog.findViewById(android.R.id.content);
        ListView mDialogListView = (ListView) mDialogViewGroup.getChildAt(0);
        mDialogViewGroup.removeAllViews();
        bar = (Toolbar) layoutInflater.inflate(R.layout.settings_toolbar, mDialogViewGroup, false);

        int height;
        final TypedValue styledAttributes = new TypedValue();
        // Uses the theme's action bar size when it resolves. Otherwise it uses the bar's current
        // height, which is 0 for a view not yet laid out.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, styledAttributes, true)) {
          height = TypedValue.complexToDimensionPixelSize(styledAttributes.data, getResources().getDisplayMetrics());
        } else {
          height = bar.getHeight();
        }

        mDialogListView.setPadding(0, height, 0, 0);
        mDialogViewGroup.addView(mDialogListView);
        mDialogViewGroup.addView(bar);
      } else {
        root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
        bar = (Toolbar) layoutInflater.inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
      }

      // The back arrow closes only this nested screen's dialog, not the activity.
      bar.setTitle(preferenceScreen.getTitle());
      bar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });
    } catch (Exception e) {
      // show error message if debug mode enabled
      if (getSharedPreferences("default", Context.MODE_PRIVATE)
              .getBoolean("debug", false)) {
        Toast.makeText(getApplicationContext(), e.getMessage(),
                Toast.LENGTH_LONG)
                .show();
      }
    }
  }

  /**
   * Catch Intent response from the different activities
   * @param requestCode - Intent request ID
   * @param resultCode - result of Intent execution
   * @param data - data got with Intent
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both path choosers report back here, and only a successful result refreshes a summary. Code
    // 1 recounts the source folders and code 2 rereads the destination.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "Activity_settings. Path selected!");
      updatePreferenceSummary(findPreference("selected_folders"), "selected_folders");
    }

    if (requestCode == 2 && resultCode == RESULT_OK) {
      if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "Activity_settings. Path selected!");
      updatePreferenceSummary(findPreference("select_dest_folder"), "select_dest_folder");
    }
  }

  /**
   * Create the Activity
   * Create and fill all the Preferences screens
   * @param savedInstanceState - saved options from previous Activity start
   */
  @SuppressWarnings("ObjectEqualsNull")
  @SuppressLint("CommitPrefEdits")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Apply the application theme
    this.setTheme(R.style.AppTheme);

    // Get Preferences
    preferenceManager = getPreferenceManager();
    // Name and mode are set before addPreferencesFromResource, so the XML preferences read and
    // write the "default" file and not the package's default preference file.
    preferenceManager.setSharedPreferencesName("default");
    preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

    // Check if logging enabled
    loggingEnabled = preferenceManager.getSharedPreferences().getBoolean("log", false);

    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.settings);

    // The check runs as an AsyncTask, so the network work happens off the UI thread.
    findPreference("check_connection").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        new ConnectionCheckTask().execute();
        return true;
      }
    });

    findPreference("select_dest_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Uses the stored server name, not the field text. The chooser is started only when a name
        // exists; otherwise the user gets a toast.
        String serverName = preferenceManager.getSharedPreferences().getString("server_name", null);
        if (serverName != null && !serverName.equals("")) {
          Intent intent = new Intent(preference.getContext(), Activity_path_chooser.class);
          intent.putExtra(folderTypeKey, modeDestFolder);
          startActivityForResult(intent, 2);
        } else {
          Toast.makeText(getApplicationContext(), R.string.server_address_missed, Toast.LENGTH_LONG).
                  show();
        }
        return true;
      }
    });

    findPreference("scan_DCIM_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // A new task is created per tap, as an AsyncTask instance can execute only once.
        new DcimScanTask().execute();
        return true;
      }
    });

    // Export destination to another device
    findPreference("export_destination_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        File file;
        ObjectOutputStream objectOutputStream = null;
        try {
          // The backup goes to a folder named after the app in external storage. If the folder
          // does not exist and mkdir fails, a toast is shown and nothing is written.
          File folder = new File(Environment.getExternalStorageDirectory()
                  + "/" + getApplicationContext().getResources().getString(R.string.app_name));
          boolean success = true;
          if (!folder.exists()) {
            success = folder.mkdir();
          }
          if (!success) {
            if (loggingEnabled)  Log.d("C_L_A", "DBmain. exportDB().folder not created");
            // show on screen info about non-saved backup file
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(getApplicationContext(),
                        getApplicationContext().getString(R.string.backup_folder_not_created),
                        Toast.LENGTH_LONG).show();
              }
            });
            return true;
          }

          // Example path: <external storage>/<app name>/CameraUploadDestination.backup. The import
          // handler below reads this same path.
          file = new File(Environment.getExternalStorageDirectory(),
                  "/" + getApplicationContext().getResources().getString(R.string.app_name)
                          + "/CameraUploadDestination.backup");

          SharedPreferences pref = getSharedPreferences("default", MODE_PRIVATE);
          objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
          // The file lies in shared storage, so the server password stays on this device.
          Map<String, ?> settings = new HashMap<>(pref.getAll());
          settings.remove("server_password");
          objectOutputStream.writeObject(settings);

        } catch (FileNotFoundException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getString(R.string.problem_with_access_creation_to_destination_file), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getString(R.string.problem_with_access_creation_to_destination_file), Toast.LENGTH_LONG).show();
        } finally {
          // The stream stays null if opening the file failed, in which case there is nothing to
          // flush or close.
          if (objectOutputStream != null) {
            try {
              objectOutputStream.flush();
              objectOutputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        return true;
      }
    });

    // Import destination setting from file
    findPreference("import_destination_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Reads the file written by the export handler above through the class-restricted stream.
        File file = new File(Environment.getExternalStorageDirectory(),
                "/" + getApplicationContext().getResources().getString(R.string.app_name) +
                        "/CameraUploadDestination.backup");
        ObjectInputStream objectInputStream = null;
        try {
          objectInputStream = openPreferenceStream(new FileInputStream(file));
          SharedPreferences.Editor editor = getSharedPreferences("default", MODE_PRIVATE).edit();
          // The editor's clear() is applied first at commit regardless of call order. The current
          // password is read from the still-unchanged store and put back, so it survives the wipe
          // of every other key.
          editor.clear();
          editor.putString("server_password", getSharedPreferences("default", MODE_PRIVATE).getString("server_password", null));
          // Each value is copied by its runtime type. Values of any other type, such as a string
          // set, are not restored.
          Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();

          for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();
            if (v instanceof Boolean)
              editor.putBoolean(key, ((Boolean) v).booleanValue());
            else if (v instanceof Float)
              editor.putFloat(key, ((Float) v).floatValue());
            else if (v instanceof Integer)
              editor.putInt(key, ((Integer) v).intValue());
            else if (v instanceof Long)
              editor.putLong(key, ((Long) v).longValue());
            else if (v instanceof String)
              editor.putString(key, ((String) v));
          }

          // commit writes synchronously. Any exception before this line discards the editor, so
          // the stored settings stay as they were.
          editor.commit();

        } catch (FileNotFoundException e) {
          // Import failures here are only logged to the stack trace, and no message is shown.
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } finally {
          if (objectInputStream != null) {
            try {
              objectInputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        return true;
      }
    });

    // set all files as copied
    findPreference("set_all_files_as_copied").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The confirming action is on the negative button labelled "yes", and the positive button
        // only closes the dialog. setCancelable(false) prevents dismissing it by pressing back.
        new AlertDialog.Builder(Activity_settings.this)
                .setTitle(R.string.set_all_files_as_copied)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
                    dataSource.openDatabase();
                    dataSource.markAllFilesCopied();
                  }
                })
                .show();

        return true;
      }
    });

    // drop current synchronisation
    findPreference("drop_synchronisation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Same button layout as above. The "ok" action sits on the negative button and calls
        // recreateFileTable.
        new AlertDialog.Builder(Activity_settings.this)
                .setTitle(R.string.drop_synchronisation)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
                    dataSource.openDatabase();
                    dataSource.recreateFileTable();
                  }
                })
                .show();
        return true;
      }
    });

    //Folders
    findPreference("selected_folders").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // The dialog is backed directly by the folders cursor: "is_check" sets each row's initial
        // tick and "path" is its label.
        CameraUploadDatabase dataSource = new CameraUploadDatabase(preference.getContext());
        dataSource.openDatabase();
        final Cursor mCursor = dataSource.getFolders();
        // Only rows toggled on in this dialog session are collected. A row pre-ticked through
        // is_check but not touched is not in selected and is not deleted by Remove.
        final ArrayList<Integer> selected = new ArrayList<>();
        AlertDialog.Builder dialogB = new AlertDialog.Builder(Activity_settings.this);
        dialogB.setTitle(getString(R.string.selected_folders));
        dialogB.setMultiChoiceItems(mCursor, "is_check", "path", new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked) {
// If the user checked the item, add it to the selected items
              selected.add(which);
            } else if (selected.contains(which)) {
// Else, if the item is already in the array, remove it
              selected.remove(Integer.valueOf(which));
            }
          }
        });

        // `OK` button
        dialogB.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });

        // add item
        dialogB.setNegativeButton(getString(R.string.add), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            Intent intent = new Intent(preference.getContext(), Activity_path_chooser.class);
            intent.putExtra(folderTypeKey, modeSourceFolders);
            // Request code 1 makes onActivityResult refresh the selected-folders count after a
            // folder is chosen.
            startActivityForResult(intent, 1);
          }
        });

        // remove item
        dialogB.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            CameraUploadDatabase dataSource = new CameraUploadDatabase(preference.getContext());
            dataSource.openDatabase();
            // Each stored position moves the shared cursor to that row so its _id can be read for
            // deletion.
            for (Integer folderData : selected) {
              mCursor.moveToPosition(folderData);
              dataSource.deleteFolder(mCursor.getInt(mCursor.getColumnIndex("_id")));
            }
            updatePreferenceSummary(findPreference("selected_folders"), "selected_folders");
          }
        });

        dialogB.setCancelable(true);

        dialogB.show();
        return true;
      }
    });

    // set destination subfolder template
    findPreference("select_dest_template").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder setDestSubFolderTemplate = new AlertDialog.Builder(Activity_settings.this);
        setDestSubFolderTemplate.setTitle(getString(R.string.select_dest_template)); // String value
        final View setcode = View.inflate(Activity_settings.this, R.layout.preference_folder_template, null);
        final EditText input = setcode.findViewById(R.id.etSubfolderTemplate);
        // The field starts with the stored template or "" when none exists. Save stores the field
        // text, and Default stores the template string resource.
        input.setText(preferenceManager.getSharedPreferences().getString("select_dest_template", ""));
        setDestSubFolderTemplate.setView(setcode);

        setDestSubFolderTemplate.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();
            editor.putString("select_dest_template", input.getText().toString());
            // apply is asynchronous. While the screen is resumed, the change listener then
            // refreshes the select_dest_template summary.
            editor.apply();
          }
        });
        setDestSubFolderTemplate.setNeutralButton(getString(R.string.default_), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();
            editor.putString("select_dest_template", getString(R.string.default_folder_template));
            editor.apply();
          }
        });
        setDestSubFolderTemplate.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Canceled.
          }
        });
        // cancel
        setDestSubFolderTemplate.setCancelable(true);
        setDestSubFolderTemplate.show();
        return true;
      }
    });

    // Taken from the application context, and used later to read connection info, start scans and
    // fetch scan results.
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);


    // open Wi-Fi selector
    findPreference("wifi_ssid").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        CameraUploadDatabase dataSour = new CameraUploadDatabase(preference.getContext());
        dataSour.openDatabase();
        final Cursor mCursor = dataSour.getWifiNetworks();
        final ArrayList<Integer> selected = new ArrayList<>();
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(Activity_settings.this);
        alert_dialog.setTitle(getString(R.string.selected_wifi));//String value
        // Same cursor-backed layout as the folder dialog, with "ssid" as the label. Remove deletes
        // only the rows ticked in this session.
        alert_dialog.setMultiChoiceItems(mCursor, "is_check", "ssid", new DialogInterface.OnMultiChoiceClickListener() {

          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked) {
            // If the user checked the item, add it to the selected items
              selected.add(which);
            } else if (selected.contains(which)) {
            // Else, if the item is already in the array, remove it
              selected.remove(Integer.valueOf(which));
            }
          }
        });
        // `close` button
        alert_dialog.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });

        // `remove` button
        alert_dialog.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            CameraUploadDatabase dataSources = new CameraUploadDatabase(preference.getContext());
            dataSources.openDatabase();
            for (Integer wifiData: selected) {
              mCursor.moveToPosition(wifiData);
              dataSources.deleteWifi(mCursor.getInt(mCursor.getColumnIndex("_id")));
            }
            updatePreferenceSummary(null, "wifi_ssid");
          }
        });

        // add item
        alert_dialog.setNegativeButton(getString(R.string.add), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            WifiInfo info = wifiManager.getConnectionInfo();
            SupplicantState supState;
            supState = info.getSupplicantState();
            // Without a purchase, adding is refused once one network is stored: 0 rows lets the
            // user continue, 1 or more shows the full-package toast.
            if (!preferenceManager.getSharedPreferences().getBoolean("isPurchased", false) && mCursor != null && mCursor.getCount() >= 1) {
              Toast.makeText(getApplicationContext(), R.string.available_in_full_package, Toast.LENGTH_SHORT).show();
            } else {
              // This code treats the supplicant state "UNINITIALIZED" as Wi-Fi being off. It then
              // skips scanning and goes straight to manual entry.
              if (!supState.toString().equals("UNINITIALIZED")) {
                if (ContextCompat
                        .checkSelfPermission(Activity_settings.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

                  // The receiver is registered before startScan so a result broadcast arriving
                  // immediately is not missed. A new receiver replaces the field on every scan.
                  wifiReceiver = new WifiScanReceiver();
                  registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                  wifiManager.startScan();

                  if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "WifiReceiver. startScan ");
                  progressDialog = ProgressDialog.show(Activity_settings.this, getString(R.string.scanning),
                          getString(R.string.please_wait), true);
                  progressDialog.setCancelable(true);
                  progressDialog.setCanceledOnTouchOutside(true);

                  // Cancelling unregisters the receiver, so results arriving later open nothing,
                  // and then falls back to the manual-entry dialog.
                  progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
                      unregisterReceiver(wifiReceiver);
                      showScanResults(true);
                    }
                  });
                } else {
                  if (loggingEnabled) Log.v(CameraUploadUtils.TAG, " perm not granted");
                  // Without location permission no scan is started. The user can request the
                  // permission or enter a name by hand.
                  AlertDialog.Builder setWifiSSID = new AlertDialog.Builder(Activity_settings.this);
                  setWifiSSID.setTitle(getString(R.string.select_wifi)); // String value
                  setWifiSSID.setMessage(getString(R.string.request_to_location) + "\n"
                          + getString(R.string.click_request_and_try_one_more_time));
                  // OK
                  setWifiSSID.setPositiveButton(getString(R.string.request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      requestLocationPermission();
                    }
                  });
                  // add item
                  setWifiSSID.setNeutralButton(getString(R.string.add_manually), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      AlertDialog.Builder alert = new AlertDialog.Builder(Activity_settings.this);
                      final EditText input = new EditText(Activity_settings.this);
                      alert.setTitle(getString(R.string.enter_wifi));
                      alert.setView(input);
                      alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
                          dataSource.openDatabase();
                          dataSource.addWifi(input.getText().toString());
                          updatePreferenceSummary(null, "wifi_ssid");
                        }
                      });
                      alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          // Canceled.
                        }
                      });
                      alert.show();
                    }
                  });
                  // cancel
                  setWifiSSID.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // canceled.
                    }
                  });
                  setWifiSSID.setCancelable(true);
                  setWifiSSID.show();
                }
              } else {
                Toast.makeText(getApplicationContext(), R.string.wifi_disabled,
                        Toast.LENGTH_SHORT).show();
                AlertDialog.Builder alert = new AlertDialog.Builder(Activity_settings.this);
                final EditText input = new EditText(Activity_settings.this);
                alert.setTitle(getString(R.string.enter_wifi));
                alert.setView(input);
                alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    CameraUploadDatabase dataSource = new CameraUploadDatabase(Activity_settings.this);
                    dataSource.openDatabase();
                    dataSource.addWifi(input.getText().toString());
                    updatePreferenceSummary(null, "wifi_ssid");
                  }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                  }
                });
                alert.show();
              }
            }
          }
        });
        alert_dialog.setCancelable(true);
        alert_dialog.show();
        return true;
      }
    });

    // The developer section stays in the tree only after show_developer has been set by the
    // version-tap sequence below.
    if (!preferenceManager.getSharedPreferences().getBoolean("show_developer", false)) {
      ((PreferenceScreen) findPreference("main_screen")).removePreference(findPreference("developer"));
    }

    findPreference("app_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {

        // enable more settings mode after 14 clicks
        if (developerClickCount == 14) {
          Toast.makeText(getApplicationContext(), getString(R.string.developer_enabled_reload),
                  Toast.LENGTH_LONG).show();
          preferenceManager.getSharedPreferences().edit().putBoolean("show_developer", true).apply();
        } else if (developerClickCount == 7) {
          Toast.makeText(getApplicationContext(), getString(R.string.click_more),
                  Toast.LENGTH_SHORT).show();
        }
        developerClickCount++;
        return true;
      }
    });

    // export_pref exists only in some layouts of the preference tree, hence the null check.
    Preference prefExp = this.findPreference("export_pref");
    if (prefExp != null) {
      prefExp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          File file;
          ObjectOutputStream objectOutputStream = null;
          try {
            // The file is CU_preference in the public Documents folder. A failed createNewFile
            // shows a toast, and FileOutputStream then makes its own attempt to open the file.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/CU_preference");
            if (!file.exists()) {
              try {
                file.createNewFile();
              } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(Activity_settings.this, getString(R.string.problem_with_access_creation_to_destination_file),
                        Toast.LENGTH_LONG).show();
              }
            }
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            SharedPreferences pref = Activity_settings.this.getSharedPreferences("default", MODE_PRIVATE);

            // The file lies in shared storage, so the server password stays on this device.
            Map<String, ?> settings = new HashMap<>(pref.getAll());
            settings.remove("server_password");
            objectOutputStream.writeObject(settings);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returning false here only changes what the click listener reports; no message is
            // shown for these failures.
            return false;
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          } finally {
            if (objectOutputStream != null) {
              try {
                objectOutputStream.flush();
                objectOutputStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
          return true;
        }
      });
    }

    Preference prefImp = this.findPreference("import_pref");
    if (prefImp != null) {
      prefImp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          Environment.getExternalStorageDirectory().toString();
          ObjectInputStream objectInputStream = null;
          try {
            // The inner try exists so a missing file gets its own toast. Other read failures,
            // including a class rejected by openPreferenceStream, return false without a message.
            try{
              objectInputStream = openPreferenceStream(new FileInputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/CU_preference"));
              SharedPreferences.Editor editor = Activity_settings.this.getSharedPreferences("default", MODE_PRIVATE).edit();
              editor.clear();
              // Same pattern as the destination import: the editor's clear() is applied first at
              // commit, and the current password is carried over.
              editor.putString("server_password", Activity_settings.this.getSharedPreferences("default", MODE_PRIVATE).getString("server_password", null));
              Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();

              for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                if (v instanceof Boolean)
                  editor.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                  editor.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                  editor.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                  editor.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                  editor.putString(key, ((String) v));
              }
              editor.commit();
            } catch (FileNotFoundException e){
              e.printStackTrace();
              Toast.makeText(Activity_settings.this, getString(R.string.file_not_found),
                      Toast.LENGTH_LONG).show();
              return false;
            }
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
          } finally {
            if (objectInputStream != null) {
              try {
                objectInputStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
          return true;
        }
      });
    }
  }

  /**
   * Clear preference changed listener before onPause() event
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume. Summary updates triggered by changes stop while
    // the screen is not in the foreground.
    getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The activity toolbar is inserted three parents above the list view, at index 0, and its
    // navigation button closes the activity.
    final LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
    final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
    root.addView(bar, 0); // insert at top
    bar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
    // super opens the nested screen's dialog first, so addScreenToolbar can find it through
    // getDialog.
    super.onPreferenceTreeClick(preferenceScreen, preference);

    // If the user has opened a nested screen, add a toolbar to its dialog
    if (preference instanceof PreferenceScreen) {
      addScreenToolbar((PreferenceScreen) preference);
    }
    return false;
  }

  /**
   * Register preference changed listener before onResume() event
   * And show the setting data dialog, if it is required
   */
  @Override
  protected void onResume() {
    super.onResume();

    // All summaries are refreshed before the listener is registered. Writes made during the
    // refresh, such as resetting ftp_port or setValueIndex(0), therefore do not call back into
    // updatePreferenceSummary.
    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
      Preference p = getPreferenceScreen().getPreference(i);
      if (p instanceof PreferenceScreen) {
        updatePreferenceTree(p);
      } else if (p instanceof PreferenceGroup) {
        PreferenceGroup preferenceGroup = (PreferenceGroup) p;
        for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
          Preference preference = preferenceGroup.getPreference(j);
          if (preference instanceof PreferenceScreen) {
            updatePreferenceTree(preference);
          } else {
            updatePreferenceSummary(preference, preference.getKey());
          }
        }
      } else {
        updatePreferenceSummary(p, p.getKey());
      }
    }
    getPreferenceScreen()
            .getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);

    // Simulates a tap on position 1 of the main screen's list, which opens whatever item sits at
    // that position.
    if (getIntent().getBooleanExtra("openSourceDestConfig", false)) {
      // init showing of setting list
      ((PreferenceScreen) findPreference("main_screen")).onItemClick(null, null, 1, 0);
    }
  }

  /**
   * Preference changed listener
   * Update summary of changed preference
   * @param sharedPreferences - all application's preference set
   * @param key - ID of the changed setting
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // findPreference returns null for keys with no matching item, such as dest_folder. The
    // key-only branches still handle such keys, while most others do nothing.
    Preference preference = findPreference(key);
    updatePreferenceSummary(preference, key);
  }

  /**
   * Check internet connection to the network or the server
   * Displaying connection check status to user by Toast
   */
  private class ConnectionCheckTask extends AsyncTask<Void, Void, String> {
    /**
     * Spinner shown from onPreExecute until the result toast in showCheckResult.
     */
    ProgressDialog progressDialog;

    @Override
    protected String doInBackground(Void... argv) {
      return checkConnection(argv);
    }

    @Override
    protected void onPostExecute(String result) {
      showCheckResult(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(Activity_settings.this, getString(R.string.checking_connection), getString(R.string.please_wait), true);
    }

    /**
     * Check connection against current server settings via FTP or SMB
     * @param par - parameters for checking task
     * @return string for message to user with connection check result
     */
    protected String checkConnection(Void... par) {
      // The failure text is the default result. It is returned unchanged when the server name is
      // null or server_type matches none of "0", "1" or "2".
      String result = getString(R.string.failed);
      String rootPath;
      String server = ((EditTextPreference) findPreference("server_name")).getText();
      SmbFile smbFile;
      CIFSContext smbContext = null;
      NtlmPasswordAuthentication authentication = null;

      // Server type "0" is checked over SMB, and "1" or "2" over FTP, with "2" selecting the FTPS
      // client.
      if (((ListPreference) findPreference("server_type")).getValue().equals("0")) { // SMB
        if (server == null) return result;

        if (((CheckBoxPreference) findPreference("user_name_password_required")).isChecked()) {

          try {
            // The jcifs context is built from JVM system properties, and the credentials use an
            // empty domain. If this throws, authentication stays null and the share is opened
            // without credentials below.
            BaseContext baseContext = new BaseContext(new PropertyConfiguration(System.getProperties()));
            String serverUsername = ((EditTextPreference) findPreference("server_username")).getText();
            String serverPassword = ((EditTextPreference) findPreference("server_password")).getText();
            authentication = new NtlmPasswordAuthentication(baseContext, "", serverUsername, serverPassword);
            smbContext = baseContext.withCredentials(authentication);
          } catch (CIFSException e) {
            e.printStackTrace();
          }
          rootPath = "smb://" + server + "/";
        } else {
          rootPath = "smb://" + server + "/";
        }
        try {
          if (authentication != null) {
            smbFile = new SmbFile(rootPath, smbContext);
          } else {
            smbFile = new SmbFile(rootPath);
          }
          // Listing the share forces a real connection. Success means only that it returned
          // without an exception.
          smbFile.listFiles();

          result = getString(R.string.successful);
        } catch (MalformedURLException e) {
          e.printStackTrace();
          // probably, malformed used URL
          result = e.getMessage();
        } catch (IOException e) {
          e.printStackTrace();
          // probably, server is unavailable
          result = e.getMessage();
        }
      } else if (((ListPreference) findPreference("server_type")).getValue().equals("1") ||
              ((ListPreference) findPreference("server_type")).getValue().equals("2")) { // FTP or FTPS
        // check FTP connection
        FTPClient ftpClient;
        if (((ListPreference) findPreference("server_type")).getValue().equals("2"))
          ftpClient = new FTPSClient();
        else
          ftpClient = new FTPClient();
        try {
          // A 10-second connect timeout, in milliseconds.
          ftpClient.setConnectTimeout(10 * 1000);

          // Port text "0" keeps the client's default port, and any other text is parsed, so "2121"
          // connects on port 2121.
          if (!((EditTextPreference) findPreference("ftp_port")).getText().equals("0"))
            ftpClient.setDefaultPort(Integer.parseInt(((EditTextPreference) findPreference("ftp_port")).getText()));
          ftpClient.connect(InetAddress.getByName(server));

          // Without required credentials the login is anonymous with an empty password.
          String username = "anonymous";
          String password = "";
          if (((CheckBoxPreference) findPreference("user_name_password_required")).isChecked()) {
            username = ((EditTextPreference) findPreference("server_username")).getText();
            password = ((EditTextPreference) findPreference("server_password")).getText();
          }
          ftpClient.login(username, password);

          // After connection attempt, you should check the reply code to verify
          // success.
          int reply = ftpClient.getReplyCode();


          // The reply code after login decides success. A non-2xx code returns the not-logged-in
          // message.
          if (!FTPReply.isPositiveCompletion(reply)) {
            result = getString(R.string.not_logged_in_FTP);
            return result;
          }
          // ASCII type and passive mode are set before the first listing.
          ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
          ftpClient.enterLocalPassiveMode();
          final FTPFile[] files;
          files = ftpClient.listFiles();
          if (loggingEnabled)  Log.e("Size", String.valueOf(files.length));
          if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! "+String.valueOf(files.length));
          // Ends the first listing's transfer. A second listing then runs below, after any FTPS
          // protection commands.
          ftpClient.abort();
          System.out.println("FTP reply: " + ftpClient.getReplyString());
          result = getString(R.string.successful);
        } catch (IOException e) {
          e.printStackTrace();
          result = e.getMessage();
          // On a connected session, AUTH is sent. For FTPS, a server without the "AUTH TLS"
          // feature gets a more specific message before the disconnect.
          if (ftpClient.isConnected()) {
            try {
              ftpClient.sendCommand("AUTH");
              if (((ListPreference) findPreference("server_type")).getValue().equals("2")) { // only if protocol FTP secure chosen and secure not supported
                if (!ftpClient.hasFeature("AUTH TLS")) {
                  result = getString(R.string.server_does_not_support_secure_connection);
                  if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! AUTH check" + ftpClient.getReplyString());
                }
              }
              ftpClient.disconnect();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          }
          return result;
        }
        try {
          // For FTPS, PBSZ 0 and PROT P switch the data channel to protected mode before the
          // second listing.
          if (((ListPreference) findPreference("server_type")).getValue().equals("2")) { // only if protocol FTP secure chosen
            ((FTPSClient) ftpClient).execPBSZ(0);
            ((FTPSClient) ftpClient).execPROT("P");
          }
          ftpClient.listFiles();
          ftpClient.logout();
          ftpClient.disconnect();
          result = getString(R.string.successful);
        } catch (IOException e) {
          e.printStackTrace();
          result = e.getMessage();
          if (ftpClient.isConnected()) {
            try {
              // For FTPS, a failure in this second phase is reported as the server not supporting
              // FTPS instead of the raw exception text.
              if (((ListPreference) findPreference("server_type")).getValue().equals("2")) {
                result = getString(R.string.ftps_server_not_supported);
                if (loggingEnabled)  Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! listFiles" + ftpClient.getReplyString());
              }
              ftpClient.disconnect();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          }
        }
      }
      return result;
    }

    protected void showCheckResult(String result) {
      super.onPostExecute(result);
      // The spinner is closed before the result toast. The toast shows the localized success or
      // failure text, or the exception message.
      progressDialog.dismiss();

      if (loggingEnabled) Log.d(CameraUploadUtils.TAG, "Settings. Connection check results: " + result);

      Toast.makeText(getApplicationContext(), result,
              Toast.LENGTH_SHORT)
              .show();
    }
  }

  /**
   * Launch automatically scanning of DCIM folder to take sub-folders as Source folder for backup
   */
  private class DcimScanTask extends AsyncTask<Void, Void, String[]> {
    /**
     * Scans for DCIM sub-folders off the UI thread, then lets the user tick which ones to add as
     * source folders.
     */
    ProgressDialog progressDialog;

    @Override
    protected String[] doInBackground(Void... argv) {
      return scanDcimFolders(argv);
    }

    @Override
    protected void onPostExecute(String[] result) {
      showFolderPicker(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(Activity_settings.this, getString(R.string.scanning), getString(R.string.please_wait), true);
    }

    /**
     * Scanning DCIM folder for sub-folders
     * @param par - parameters for scan task
     * @return paths of found sub-folders
     */
    protected String[] scanDcimFolders(Void... par) {
      // Returns the paths from findDcimDirectories as they are, and showFolderPicker uses them
      // directly as dialog items.
      return CameraUploadUtils.findDcimDirectories();
    }

    /**
     * Show to user alert with list of found folders in DCIM directory and add check boxes to folders list for quick choice of new source folders to backup
     * @param searchResult - list of scanned folders
     */
    protected void showFolderPicker(final String[] searchResult) {
      super.onPostExecute(searchResult);
      // The spinner from onPreExecute is closed before the picker appears.
      progressDialog.dismiss();

      final ArrayList<Integer> selected = new ArrayList<>();
      AlertDialog.Builder dialogB = new AlertDialog.Builder(Activity_settings.this);
      dialogB.setTitle(getString(R.string.select_DCIM_folder));

      // set found folders list to the dialog
      dialogB.setMultiChoiceItems(searchResult, null, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
          if (isChecked) {
              // If the user checked the item, add it to the selected items
            selected.add(whichButton);
          } else if (selected.contains(whichButton)) {
            // Else, if the item is already in the array, remove it
            selected.remove(Integer.valueOf(whichButton));
          }
        }
      });

      // internal explorer for adding folder manually
      dialogB.setNeutralButton(getString(R.string.add_manually), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          Intent intent = new Intent(Activity_settings.this, Activity_path_chooser.class);
          // Same chooser and request code 1 as the folder dialog, so the count refreshes after a
          // manual pick.
          intent.putExtra(folderTypeKey, modeSourceFolders);
          startActivityForResult(intent, 1);
        }
      });

      // add marked folder(s)
      dialogB.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          CameraUploadDatabase dataSour = new CameraUploadDatabase(Activity_settings.this);
          dataSour.openDatabase();
          // Each ticked index selects its path in searchResult for insertFolder, followed by one
          // summary refresh.
          for (Integer folderData: selected) {
            dataSour.insertFolder(searchResult[folderData]);
          }
          updatePreferenceSummary(findPreference("selected_folders"), "selected_folders");
        }
      });

      // cancel
      dialogB.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
        }
      });

      dialogB.setCancelable(true);
      dialogB.show();
    }

  }

  /**
   * Catch Wi-Fi intent with scanning results
   */
  class WifiScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
      // The receiver unregisters itself first so a later scan broadcast cannot open a second
      // dialog. showScanResults then closes the spinner.
      unregisterReceiver(wifiReceiver);
      showScanResults(false);

    }
  }
}
