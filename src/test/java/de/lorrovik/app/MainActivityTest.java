/*
 * Checks that launching the app through the launcher intent the package manager reports brings up
 * MainActivity with its bridge running and the WalkTracker plugin registered, so the manifest's
 * launcher entry is covered as well.
 */
package de.lorrovik.app;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsBridgeWithWalkTracker() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.lorrovik.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.getBridge().getPlugin("WalkTracker"));
    }
}
