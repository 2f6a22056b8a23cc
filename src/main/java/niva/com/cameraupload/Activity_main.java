/*
 * Data comes from two sides: CameraUploadDatabase, which is read directly for the counts and the
 * history list, and Service_main, which calls back through the ScanCallback methods below once
 * bound. onStart both starts and binds the service. This activity becomes the service's listener
 * only when the binder arrives, so every call into the service is guarded by the bound flag, and
 * input before the connection or after onStop is ignored. Each resume also reschedules the trigger
 * jobs and workers chosen in the settings. A broadcast receiver keeps the stored purchase flag in
 * step with the store.
 */
package niva.com.cameraupload;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import niva.com.cameraupload.a.CallbackReceiver;
import niva.com.cameraupload.a.CameraUploadException;
import store.BillingStandIn;

/**
 * The start: shows the pending and copied counts and the history of runs, and drives
 * Service_main through its binder.
 */
public class Activity_main extends AppCompatActivity implements ScanCallback {

    /**
     * Private preferences file "default"; it holds the server name, the trigger switches and the
     * purchase flag that this class reads and writes.
     */
    SharedPreferences prefs;
    /**
     * Opened in onCreate and then read directly for folders, counts and history.
     */
    CameraUploadDatabase database;
    /**
     * Set on connection but not cleared on disconnect, so it is only meaningful while bound is
     * true.
     */
    Service_main serviceMain;
    boolean bound = false;
    /**
     * Created by the first onHistoryChanged call; later calls only give it new cursors.
     */
    HistoryTreeAdapter historyAdapter;
    ExpandableListView historyList;
    TextView pendingText;
    TextView copiedText;
    TextView progressText;
    CallbackReceiver purchasesReceiver;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for a service in the same process whose onBind returns
            // Service_main.LocalBinder.
            serviceMain = ((Service_main.LocalBinder) service).getService();
            // From here on the service reports messages, progress, scans and history changes to
            // this activity.
            serviceMain.setListener(Activity_main.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and serviceMain keeps its old reference, which is why every
            // caller checks bound first.
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        prefs = getSharedPreferences("default", MODE_PRIVATE);
        database = new CameraUploadDatabase(this);
        database.openDatabase();
        pendingText = findViewById(R.id.tv_pending);
        copiedText = findViewById(R.id.tv_copied);
        progressText = findViewById(R.id.tv_progress);
        historyList = findViewById(R.id.elv_history);

        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing server name reads as "" through the default, so an unset or blank
                // server, or no source folders, opens the settings at the source and destination
                // setup instead of starting anything.
                if (prefs.getString("server_name", "").equals("") || database.getFolders() == null) {
                    Intent intent = new Intent(Activity_main.this, Activity_settings.class);
                    intent.putExtra("openSourceDestConfig", true);
                    startActivity(intent);
                } else if (bound && serviceMain.isScanning()) {
                    serviceMain.setCopyAfterScan(true);
                } else if (bound) {
                    serviceMain.startFileCopy();
                }
            }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bound) serviceMain.stopFileCopy(false);
            }
        });
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list reports a flat position over groups and visible children, and the
                // packed position tells which kind of row was pressed.
                long packed = historyList.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // Child rows cannot be removed; returning false leaves the long click
                    // unconsumed.
                    return false;
                }
                // The adapter's group id is what deleteLog receives, cast to the int it takes.
                final long logId = historyAdapter.getGroupId(ExpandableListView.getPackedPositionGroup(packed));
                new AlertDialog.Builder(Activity_main.this)
                        .setTitle(R.string.remove)
                        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                database.deleteLog((int) logId);
                                // Reloads the history so that the removed run disappears from the
                                // list.
                                onHistoryChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning true consumes the long click.
                return true;
            }
        });

        purchasesReceiver = new CallbackReceiver(new CallbackReceiver.ActionListener() {
            @Override
            public void onAction() {
                checkPurchase();
            }
        });
        // Registered here and unregistered in onDestroy, so it lives as long as this activity
        // instance, not only while it is visible.
        registerReceiver(purchasesReceiver, new IntentFilter(BillingStandIn.ACTION_PURCHASES_UPDATED));
        // Also checked once at creation, so a stale stored flag is corrected even when no
        // broadcast arrives; MainTest starts with isPurchased true and expects false after setup.
        checkPurchase();

        // A launch with the widget_click action shows the full-package notice; the purchase state
        // is not consulted here.
        if ("widget_click".equals(getIntent().getAction())) {
            showMessage(getString(R.string.available_in_full_package));
        }
    }

    /**
     * Asks the store whether the full package is bought and keeps the answer in "isPurchased";
     * a failed query leaves the stored answer as it is.
     */
    void checkPurchase() {
        try {
            prefs.edit().putBoolean("isPurchased", queryPurchase()).apply();
        } catch (CameraUploadException e) {
            // The failure is only logged: the user sees nothing and isPurchased keeps its previous
            // value.
            Log.d(CameraUploadUtils.TAG, "Activity_main. " + e.getMessage());
        }
    }

    /**
     * Turns the store's answer into a boolean, and any response code other than OK into a
     * CameraUploadException carrying that code; with code 6, MainTest expects the message "Error
     * 6: purchase query failed".
     */
    boolean queryPurchase() throws CameraUploadException {
        BillingStandIn.Result result = BillingStandIn.queryPurchases(CameraUploadUtils.buildKey());
        if (result.responseCode != BillingStandIn.OK) {
            throw new CameraUploadException(result.responseCode, "purchase query failed");
        }
        return result.purchased;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so trigger changes made in the settings screen apply as soon as
        // this screen comes back.
        scheduleTriggers();
    }

    /**
     * Schedules the trigger jobs and workers that the settings switch on and cancels the others.
     */
    void scheduleTriggers() {
        // serviceEnabled defaults to true and works as a master switch over the three triggers,
        // each of which defaults to off.
        boolean enabled = prefs.getBoolean("serviceEnabled", true);
        WorkManager workManager = WorkManager.getInstance(this);
        if (enabled && prefs.getBoolean("camera_action", false)) {
            // Scheduled only when it is not already scheduled; the periodic and charger jobs below
            // are scheduled on each resume without such a check.
            if (!JobService_camera.isCameraJobScheduled(this)) JobService_camera.scheduleCameraJob(this);
        } else {
            JobService_camera.cancelCameraJob(this);
        }
        if (enabled && prefs.getBoolean("connected_to_wifi", false)) {
            JobService_periodic.schedulePeriodicJob(this);
            // KEEP leaves an already pending Worker_WiFi in place and drops this new request, so
            // repeated resumes never queue a second one; a changed with_charger_only value
            // therefore reaches the constraints only after the pending work has run or been
            // cancelled.
            workManager.enqueueUniqueWork("Worker_WiFi", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(Worker_WiFi.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
                            .setRequiresCharging(prefs.getBoolean("with_charger_only", false)).build()).build());
        } else {
            JobService_periodic.cancelPeriodicJob(this);
            workManager.cancelUniqueWork("Worker_WiFi");
        }
        if (enabled && prefs.getBoolean("connected_to_charger", false)) {
            JobService_charger.scheduleChargerJob(this);
            // Same unique-work pattern as the Wi-Fi worker, with charging as the only constraint.
            workManager.enqueueUniqueWork("Worker_charger", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(Worker_charger.class)
                    .setConstraints(new Constraints.Builder().setRequiresCharging(true).build()).build());
        } else {
            JobService_charger.cancelChargerJob(this);
            workManager.cancelUniqueWork("Worker_charger");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, Service_main.class);
        intent.setAction(Service_main.ACTION_ACTIVITY_START);
        // The service is started as well as bound, so it keeps running after the binding ends in
        // onStop; in MainTest, delivering this ACTION_ACTIVITY_START intent leads to a scan.
        startService(intent);
        // The bind intent's action tells Service_main.onUnbind which listener to clear.
        bindService(new Intent(this, Service_main.class).setAction("Activity_main"), connection, BIND_AUTO_CREATE);
        // Fills the counts and the history from the database at once, without waiting for the
        // binder or a callback.
        onScanFinished();
        onHistoryChanged();
    }

    @Override
    protected void onStop() {
        // The flag is cleared here because onServiceDisconnected is not called for a deliberate
        // unbind.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(purchasesReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            // Scanning is service work too, and it is skipped while unbound.
            if (bound) serviceMain.startFileScan();
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Activity_settings.class));
        } else if (item.getItemId() == R.id.action_gallery) {
            startActivity(new Intent(this, Activity_gallery.class));
        } else if (item.getItemId() == R.id.action_clear_history) {
            // Drops every run at once by recreating the log table, then reloads the list.
            database.recreateLogTable();
            onHistoryChanged();
        } else {
            // Unhandled items go to the superclass, whose result is returned instead of true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void showMessage(String message) {
        // The service's end-of-run message also ends the progress line.
        if (!bound || !serviceMain.isCopying()) progressText.setText("");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFileProgress(String uploaded, String totalSize, String fileUploaded, String fileSize, String fileNumber, String filesTotal) {
        // Only the file counters and the current file's sizes are shown. Sizes arrive as decimal
        // strings and are parsed to long, so a non-numeric value throws NumberFormatException. For
        // fileNumber "3" and filesTotal "10", the line starts with 3, the "of" string and 10,
        // followed by the two formatted sizes.
        progressText.setText(fileNumber + " " + getString(R.string.of) + " " + filesTotal + ": "
                + CameraUploadUtils.formatSize(Long.parseLong(fileUploaded)) + " / "
                + CameraUploadUtils.formatSize(Long.parseLong(fileSize)));
    }

    @Override
    public void onHistoryChanged() {
        // The first call builds the adapter and attaches it; later calls swap in a fresh cursor
        // from the same query, so the list keeps its adapter.
        if (historyAdapter == null) {
            historyAdapter = new HistoryTreeAdapter(database.getLogSummaries(1), this);
            historyList.setAdapter(historyAdapter);
        } else {
            historyAdapter.changeCursor(database.getLogSummaries(1));
        }
    }

    @Override
    public void onScanFinished() {
        // The pending line takes both a count and a total size; in MainTest, two pending files of
        // 1024 and 2048 bytes give "Pending: 2 files, 3 kb".
        pendingText.setText(getString(R.string.pending_files, database.countPendingFiles(),
                CameraUploadUtils.formatSize(database.getPendingFilesSize())));
        copiedText.setText(getString(R.string.copied_files, database.countCopiedFiles()));
    }

    @Override
    public void onCopyStarted() {
        // Replaced by the next onFileProgress and cleared by showMessage once copying has ended.
        progressText.setText(R.string.copying_files);
    }

    @Override
    public void onCopyProgress() {
        // Copy progress changes the pending and copied counts, so the same database figures are
        // redrawn.
        onScanFinished();
    }
}
