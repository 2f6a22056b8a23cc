/*
 * Static helpers for the camera-upload feature: reading the connected Wi-Fi name, charging and
 * location state from Android services, formatting times, durations and sizes for display,
 * splitting file names at their extension, and scanning storage for DCIM folders. The DCIM scan is
 * the only part with shared state: findDcimDirectories resets the two static lists, then
 * scanDirectories and addDcimFile fill them in step while walking /mnt and then /storage.
 */
package niva.com.cameraupload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class CameraUploadUtils {

    static String TAG = "CamUp";
    /**
     * Entries keep their leading dot so they match what getFileExtension returns.
     */
    static final String[] VIDEO_EXTENSIONS = {".3gp", ".avi", ".mp4"};
    static final String[] IMAGE_EXTENSIONS = {".jpeg", ".jpg"};
    private static String keyHead = "MIIBIjANBgkqhkiG";
    private static String keyMiddle = "w0BAQEFAAOCAQ8AMIIBCgKCAQEArIIBkPYk3NXTnLVzUV+nP";
    private static String keyTail = "kkgSWKKW7OfIICQrweDlmTgSwG4p3CIxmo5MVj6wczCPlczf/NOCN0U7ir1/IoMQd3SJOIKiNxVYzwqKlmw/FbGOSSy76Fv4I/kIBKQ7yxeexVyq7fj3D/";

    /**
     * Written only by findDcimDirectories and its helpers, and reset at the start of each scan.
     */
    static ArrayList<String> dcimPaths;
    /**
     * Parallel to dcimPaths; a DCIM folder whose last-modified time is already here is skipped, so
     * the same folder reached through two mount points is listed once.
     */
    static ArrayList<Long> modifiedTimes;

    /**
     * Returns an empty string when Wi-Fi is not connected or no SSID is reported.
     */
    static String getWifiSsid(Context context) {
        String SSID = "";

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                SSID = wifiInfo.getSSID();
            }
        }

        // WifiInfo reports the name in double quotes, so "\"Home\"" becomes "Home".
        if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
            SSID = SSID.substring(1, SSID.length() - 1);
        }

        return SSID;
    }

    static String formatTimestamp(long timestamp) {
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(timestamp));
    }

    /**
     * Fields are taken by integer division, so 90061000 ms gives days 1, hours 1, minutes 1,
     * seconds 1 and, with unit "d", the text "1d 01:01:01"; 65000 ms gives "1:05".
     */
    static String formatDuration(long millis, String unit) {
        int seconds = (int) (millis / 1000) % 60 ;
        int minutes = (int) ((millis / (1000*60)) % 60);
        int hours   = (int) ((millis / (1000*60*60)) % 24);
        int days   = (int) (millis / (1000*60*60*24));

        String h="";

        if(days>0) {
            if (unit == null)
                unit = "";
            h += days + unit+" ";
        }

        // with days shown, hours are always printed with two digits
        if (hours < 10 && days > 0)
            h += "0" + hours + ":";
        else if(hours>0) {
            h += hours+":";
        }

        // Minutes are zero-padded only when an hours or days field precedes them.
        if (minutes < 10 && hours > 0 || minutes < 10 && days > 0)
            h += "0";

        h += minutes+":";
        if (seconds < 10)
            h += "0";

        h += seconds;

        return (h);
    }

    /**
     * Sizes are truncated to whole units, so 1536 gives "1 kb" and 3145728 gives "3 Mb"; a null
     * argument fails when unboxed.
     */
    static String formatSize(Long bytes) {
        if (bytes == 0)
            return bytes + " bytes";
        else if (bytes == 1)
            return bytes + " byte";
        else if (bytes >= 1024) {
            if (bytes < (1024 * 1024))
                return (bytes / 1024) + " kb";
            else
                return (bytes / 1024 / 1024) + " Mb";
        } else
            return bytes + " bytes";
    }

    /**
     * Cuts at the last dot in the whole string, so "a.tar.gz" gives "a.tar".
     */
    static String stripExtension(String str) {
        // Handle null case specially.
        if (str == null) return null;
        // Get position of last '.'.
        int pos = str.lastIndexOf(".");
        // If there wasn't any '.' just return the string as is.
        if (pos == -1) return str;
        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * "photo.JPG" gives ".JPG", case kept.
     */
    static String getFileExtension(String str) {
        // Handle null case specially.
        if (str == null) return null;

        int pos = str.lastIndexOf(".");
        if (pos == -1) return "";
        // Otherwise return the extension, starting at the dot.
        return str.substring(pos);
    }

    static boolean isCharging(Context context) {
        // A null receiver returns the sticky battery broadcast without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only USB and AC power count as charging; other plug types return false.
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_USB || status == BatteryManager.BATTERY_PLUGGED_AC;
        return isCharging;
    }

    static String[] findDcimDirectories() {
        dcimPaths = new ArrayList<>();
        modifiedTimes = new ArrayList<>();
        File file = new File("/mnt");
        scanDirectories(file);
        file = new File("/storage");
        scanDirectories(file);

        // remove duplicates
        Set<String> tempSet = new HashSet(dcimPaths);
        dcimPaths.clear();
        dcimPaths.addAll(tempSet);

        String[] arr = new String[dcimPaths.size()];
        arr = dcimPaths.toArray(arr);
        return arr;
    }

    /**
     * Recurses through subdirectories depth-first, but stops descending at any directory that
     * addDcimFile accepts.
     */
    private static void scanDirectories(File dir) {
        File listfile[];
        if (dir.exists())
            listfile = dir.listFiles();
        else
            listfile = null;

        if (listfile != null) {
            for (int i = 0; i < listfile.length; i++) {
                if (listfile[i].exists() && listfile[i].isDirectory()) {
                    if (!addDcimFile(listfile[i]))
                        scanDirectories(listfile[i]);
                }
            }
        }
    }

    private static boolean addDcimFile(File file) {
        // Matches "DCIM" anywhere in the full path, not only in the folder's own name.
        if (file.toString().contains("DCIM")) {
            if (!modifiedTimes.contains(file.lastModified())) {
                dcimPaths.add(file.toString());
                modifiedTimes.add(file.lastModified());
            }
            // Returns true even for a skipped duplicate so the caller still does not descend into
            // it.
            return true;
        } else
            return false;
    }

    static double toMegabytes(long bytes) {
        double mb = (double) bytes * 1000 / 1024 / 1024;
        return mb;
    }

    static String formatMegabytes(long bytes) {
        double mb = (double) bytes * 1000 / 1024 / 1024;
        return String.format("%.2f", mb);
    }

    static String formatMegabytesOneDecimal(Long bytes) {
        // 1572864 bytes gives "1.5"; String.format uses the default locale, so the decimal
        // separator can differ.
        double mb = (double) (bytes ) / 1024 / 1024;
        return String.format("%.1f", mb);
    }

    /**
     * Joins the fragments in a fixed order, with literal "9" and "3" between them and two
     * CameraUploadDatabase fields last; changing any piece or the order changes the result.
     */
    static String buildKey() {
        String key = keyHead+"9";
        key += keyMiddle;
        key += "3";
        key += keyTail;
        key += CameraUploadDatabase.ENCODED_PART_1;
        key += CameraUploadDatabase.ENCODED_PART_2;
        return key;

    }

    public static Boolean isLocationEnabled(Context ctx) {
        // API 28 and later ask LocationManager directly; older releases read the secure
        // LOCATION_MODE setting, treating a missing value as off.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

            if(locationMgr == null || !locationMgr.isLocationEnabled()){
                return false;
            }
            else {
                return true;
            }
        } else {
            int locationMode;
            locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

            if (locationMode == Settings.Secure.LOCATION_MODE_OFF){
                return false;
            }
            else{
                return true;
            }
        }
    }
}
