/*
 * Checks under Robolectric that the package's launch intent resolves to SplashActivity and that
 * the running application object is an EffortApplication. It then builds the splash screen from
 * that same intent and checks that it shows a visible version label starting with "Version " while
 * its device-management option stays gone.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import in.dorsanex.siemens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsSplashScreenWithVersion() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof EffortApplication);

        // setup() takes the activity through create, start, resume and visible, so the views found
        // below are attached and laid out, which isShown needs before it can report true.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        TextView version = splash.findViewById(R.id.versionTextView);
        assertTrue(version.isShown());
        assertTrue(version.getText().toString().startsWith("Version "));
        // no Knox here: its debug options offer no "Disable device management"
        assertEquals(View.GONE, splash.findViewById(R.id.disableMdm).getVisibility());
    }
}
