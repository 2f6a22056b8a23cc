/*
 * Quick Settings tile that mirrors whether Service_main is copying. While the tile is listening,
 * it starts Service_main, binds to it and registers itself as the tile listener. It then sets the
 * tile active or inactive from the current copy state, and later callbacks flip the state as
 * copies start and messages arrive. A click either starts work in Service_main or opens
 * Activity_main, depending on the "isPurchased" preference.
 */
package niva.com.cameraupload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class Service_tile extends TileService implements ScanCallback {

	Service_main serviceMain;
	boolean bound = false;
	ServiceConnection connection;

	@Override
	public void showMessage(String message) {
		Tile tile = getQsTile();
		if (tile.getState() == Tile.STATE_ACTIVE) {
			tile.setState(Tile.STATE_INACTIVE);
			tile.updateTile();
		}
	}

	@Override
	public void onHistoryChanged() {
	}

	@Override
	public void onScanFinished() {
	}

	@Override
	public void onCopyProgress() {
	}

	/**
	 * A started copy sets the tile to active. Each change is skipped when the tile is already in
	 * the target state.
	 */
	@Override
	public void onCopyStarted() {
		Tile tile = getQsTile();
		if (tile.getState() == Tile.STATE_INACTIVE) {
			tile.setState(Tile.STATE_ACTIVE);
			tile.updateTile();
		}
	}

	@Override
	public void onFileProgress(String uploaded, String totalSize, String fileUploaded, String fileSize, String fileNumber, String filesTotal) {
	}

	@Override
	public void onClick() {
		super.onClick();
		if (getSharedPreferences("default", MODE_PRIVATE).getBoolean("isPurchased", false)) {
			Intent intent = new Intent(this, Service_main.class);
			intent.setAction(Service_main.ACTION_WIDGET_START);
			startService(intent);
		} else {
			Intent launchIntent = new Intent(this, Activity_main.class);
			launchIntent.setAction("widget_click");
			// NEW_TASK is needed because the activity is started from a service context.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
		}
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				bound = true;
				serviceMain = ((Service_main.LocalBinder) service).getService();
				serviceMain.setTileListener(Service_tile.this);
				Tile tile = getQsTile();
				// On connect the tile is synced to the current copy state; the early returns skip
				// updateTile when the tile already matches.
				if (serviceMain.isCopying()) {
					if(tile.getState()!=Tile.STATE_INACTIVE) return;
					tile.setState(Tile.STATE_ACTIVE);
				} else {
					if(tile.getState()!=Tile.STATE_ACTIVE) return;						// because tile can be already updated from ScanCallback!
					tile.setState(Tile.STATE_INACTIVE);
				}
				tile.updateTile();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				bound = false;
			}
		};
		Intent intent = new Intent(this, Service_main.class);
		intent.setAction(Service_main.ACTION_TILE_LISTEN_START);
		// bindService with flag 0 does not create the service, so it is started first; the action
		// is then changed to "Service_tile" for the bind intent.
		startService(intent);
		intent.setAction("Service_tile");
		bindService(intent, connection, 0);
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
		// The binding made in onStartListening is released even when it has not connected yet.
		if (connection != null) {
			unbindService(connection);
			connection = null;
			bound = false;
		}
	}

	@Override
	public void onTileAdded() {
		super.onTileAdded();
	}

	@Override
	public void onTileRemoved() {
		super.onTileRemoved();
	}
}
