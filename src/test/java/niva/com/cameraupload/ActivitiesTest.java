/*
 * Opens each of the four activities once under Robolectric and checks that each builds a window.
 */
package niva.com.cameraupload;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void everyActivityOpens() {
        // Prepares Service_main for binding before any activity starts, because Activity_main
        // binds to it in onStart.
        TestSupport.bindableService();
        for (Class<? extends Activity> c : new Class[]{Activity_main.class, Activity_settings.class,
                Activity_path_chooser.class, Activity_gallery.class}) {
            Activity activity = Robolectric.buildActivity(c, new Intent()).setup().get();
            assertNotNull(activity.getWindow().getDecorView());
        }
    }
}
