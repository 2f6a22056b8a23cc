/*
 * Drives Activity_main with a real database and a Service_main prepared for binding. The tests
 * cover scanning and the resulting counts, the history list with its deletion and clearing, the
 * purchase flag kept from the store's answers, and the widget launch. Where Robolectric only
 * records a start, the tests call the service and listener methods themselves, and they idle the
 * main looper where results are posted.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import niva.com.cameraupload.a.CameraUploadException;
import store.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    CameraUploadDatabase db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.newDatabase();
    }

    /**
     * BillingStandIn keeps its answers across tests, so each test ends with an OK response and no
     * purchase.
     */
    @After
    public void tearDown() {
        BillingStandIn.setResponseCode(BillingStandIn.OK);
        BillingStandIn.setPurchased(app(), false);
    }

    String text(Activity_main activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScansAndShowsHistoryAndCounts() throws Exception {
        Service_main service = TestSupport.bindableService();
        File source = new File(app().getFilesDir(), "DCIM");
        // Two media files of 1024 and 2048 bytes; notes.txt stays out of the scan because only the
        // photo and video types are on.
        TestSupport.writeFile(new File(source, "Camera"), "a.jpg", 1024);
        TestSupport.writeFile(new File(source, "Camera"), "b.mp4", 2048);
        TestSupport.writeFile(source, "notes.txt", 10);
        prefs().edit().putBoolean("type_photo", true).putBoolean("type_video", true).commit();
        db.insertFolder(source.getPath());
        // A run with parent -1, so the history has one group before the activity opens.
        db.insertLog(CameraUploadDatabase.LOG_TYPE_WIFI, CameraUploadDatabase.STATE_NONE, 1, -1, "Earlier run", 0L, 0L, 0, 0);

        Activity_main activity = Robolectric.buildActivity(Activity_main.class).setup().get();
        // Robolectric records the started service instead of running it, so its intent is handed
        // to onStartCommand by hand.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(Service_main.ACTION_ACTIVITY_START, start.getAction());
        service.onStartCommand(start, 0, 1);
        TestSupport.waitFor(() -> !service.isScanning());

        // 1024 plus 2048 bytes give 3 kb, and nothing is copied yet.
        assertEquals("Pending: 2 files, 3 kb", text(activity, R.id.tv_pending));
        assertEquals("Copied: 0 files", text(activity, R.id.tv_copied));
        ExpandableListAdapter history = ((ExpandableListView) activity.findViewById(R.id.elv_history)).getExpandableListAdapter();
        assertEquals(1, history.getGroupCount());
        View group = history.getGroupView(0, false, null, activity.findViewById(R.id.elv_history));
        assertEquals("Earlier run", ((TextView) group.findViewById(R.id.tvMessage)).getText().toString());

        // No server_name is set, so upload opens the settings at the source and destination setup.
        activity.findViewById(R.id.btn_upload).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_settings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("openSourceDestConfig", false));
    }

    @Test
    public void historyExpandsDeletesOneRunAndClears() {
        TestSupport.bindableService();
        // A run with one file entry under it: 3145728 bytes, that is 3 MiB, in 2000 ms.
        int run = db.insertLog(CameraUploadDatabase.LOG_TYPE_MANUAL, CameraUploadDatabase.STATE_OK, 1, -1, "Started manually", 0L, 0L, 0, 0);
        db.insertLog(CameraUploadDatabase.LOG_TYPE_PHOTO, CameraUploadDatabase.STATE_OK, 2, run, "a.jpg", 3145728L, 2000L, 1, 0);
        Activity_main activity = Robolectric.buildActivity(Activity_main.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elv_history);

        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("a.jpg", ((TextView) child.findViewById(R.id.tvMessage)).getText().toString());
        // 3 MiB over 2 seconds gives the speed line of 1.50 Mb/s, and the duration shows as
        // minutes and seconds.
        assertEquals("3.0 Mb", ((TextView) child.findViewById(R.id.tvSize)).getText().toString());
        assertEquals("0:02", ((TextView) child.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("1.50 Mb/s", ((TextView) child.findViewById(R.id.tvSpeed)).getText().toString());

        // Position 0 is the run's group row; confirming removes the run, and its file entry is
        // gone from the database as well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertNull(db.findLogs(2, run));

        db.insertLog(CameraUploadDatabase.LOG_TYPE_CHARGER, CameraUploadDatabase.STATE_OK, 1, -1, "Charger", 0L, 0L, 0, 0);
        activity.onHistoryChanged();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Clear history empties the list in one step.
        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void purchaseStateComesFromTheStoreAndPaidOptionsStayLocked() throws Exception {
        TestSupport.bindableService();
        prefs().edit().putBoolean("isPurchased", true).commit();
        // isPurchased starts true, but creating the activity asks the store, which answers not
        // purchased, so the flag turns false.
        Activity_main activity = Robolectric.buildActivity(Activity_main.class).setup().get();
        assertFalse(prefs().getBoolean("isPurchased", true));

        Activity_settings settings = Robolectric.buildActivity(Activity_settings.class).setup().get();
        Preference duplicates = settings.findPreference("action_if_duplicate");
        // Paid options stay disabled in the settings, with the full-package notice in their
        // summary.
        assertFalse(duplicates.isEnabled());
        assertTrue(duplicates.getSummary().toString().contains(app().getString(R.string.available_in_full_package)));

        // A purchase on the store side reaches the stored flag once the main looper has run.
        BillingStandIn.setPurchased(app(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("isPurchased", false));

        // Response code 6 makes queryPurchase throw, with the code and text in the message.
        BillingStandIn.setResponseCode(6);
        try {
            activity.queryPurchase();
            fail();
        } catch (CameraUploadException e) {
            assertEquals("Error 6: purchase query failed", e.getMessage());
        }
        // While the store keeps failing, the change to not purchased is not picked up, so the flag
        // stays true.
        BillingStandIn.setPurchased(app(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("isPurchased", false));
    }

    @Test
    public void widgetClickWithoutPurchaseSaysFullPackage() {
        TestSupport.bindableService();
        // An intent with the widget_click action and no purchase ends in the full-package toast.
        Robolectric.buildActivity(Activity_main.class, new Intent("widget_click")).setup();
        assertEquals(app().getString(R.string.available_in_full_package), ShadowToast.getTextOfLatestToast());
    }
}
