package niva.com.cameraupload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: the app's context, a bindable Service_main, files and waiting. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Every test reads and writes this one preferences file, named "default".
        return app().getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    /** A fresh, open database for this test: the database helper is static and outlives a test. */
    static CameraUploadDatabase newDatabase() throws ReflectiveOperationException {
        java.lang.reflect.Field helper = CameraUploadDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // Clearing the static helper forces a new one bound to this test's application instead of
        // the previous test's.
        helper.set(null, null);
        CameraUploadDatabase db = new CameraUploadDatabase(app());
        db.openDatabase();
        return db;
    }

    /** Starts WorkManager as the host does when the app's process starts; its statics outlive a test. */
    static void startWorkManager() {
        try {
            // WorkManager's and AppInitializer's singletons are cleared so the startup provider
            // initialises them again for this test.
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance", "sInstance"}) {
                Class<?> owner = name.equals("sInstance") ? androidx.startup.AppInitializer.class : androidx.work.impl.WorkManagerImpl.class;
                java.lang.reflect.Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "niva.com.cameraupload.androidx-startup");
    }

    /** Starts the app's process parts and Service_main, handing its binder to every bindService call. */
    static Service_main bindableService() {
        startWorkManager();
        Service_main service = Robolectric.setupService(Service_main.class);
        // Every bindService call for this component then receives this service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), Service_main.class), service.binder);
        return service;
    }

    /** The device is on the Wi-Fi network ssid, with location permission and location on. */
    static void wifiConnected(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The same network is set both as the active one and as the TYPE_WIFI network.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    static File writeFile(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // write keeps the low 8 bits; for "a.jpg" with size 3 the bytes are 5, 12, 19, so
            // files with different names differ.
            for (int i = 0; i < size; i++) out.write(i * 7 + name.length());
        }
        return file;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on their own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads progress between looper runs.
            Thread.sleep(10);
        }
        // A last idle runs callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
