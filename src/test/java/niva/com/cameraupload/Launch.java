/*
 * Resolves the start activity through the package manager instead of naming it, prepares
 * Service_main for binding, and lets posted work finish. It then draws the whole window into a
 * bitmap sized to the screen that the Config qualifiers set.
 */
package niva.com.cameraupload;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a home screen would (the manifest's launcher intent) under Robolectric and
 * writes a PNG of its screen to the path in -Dscreen (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launcherShowsItsScreen() throws Exception {
        TestSupport.bindableService();
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // The class name comes from the launcher intent's component, so the test follows whatever
        // the manifest declares.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        // Runs work posted during start-up so that the drawn screen includes it.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The picture is only a side product; the actual check is that the main screen's history
        // list is present.
        assertNotNull(activity.findViewById(R.id.elv_history));
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
