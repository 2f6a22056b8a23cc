package niva.com.cameraupload;

import android.app.Application;

/**
 * The manifest's application class: Android runs it first in every start of the process, so the
 * jcifs settings are set here, before any SMB connection reads the system properties.
 */
public class Application_main extends Application {

	/**
	 * Runs once per process start, so the property holds for every SMB client the process creates.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// jcifs enforces signing on IPC$ (the share list) by default, which a session without
		// credentials cannot do.
		System.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
	}
}
