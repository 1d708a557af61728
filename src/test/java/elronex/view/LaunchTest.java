/*
 * Checks start-up and shutdown of the main activity under Robolectric. After launch() the live
 * fragment fills the content frame, the action bar shows the station title and the drawer holds
 * six visible items. A night-mode configuration change must not mark the process as killed, but
 * finishing and destroying the activity must.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import elronex.view.fragment.LiveFragment;

public class LaunchTest extends AppTestBase {

    @Test
    public void startsOnTheLiveScreenWithTheDrawer() throws Exception {
        launch();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof LiveFragment);
        assertEquals("Example FM", activity.getSupportActionBar().getTitle());
        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        // The count of six must match the id list in the loop below, so adding a drawer item means
        // changing both.
        assertEquals(6, drawer.getMenu().size());
        for (int id : new int[]{R.id.nav_live, R.id.nav_frequency, R.id.nav_top, R.id.nav_stream,
                R.id.nav_sleep_mode, R.id.nav_about}) {
            assertTrue(drawer.getMenu().findItem(id).isVisible());
        }
    }

    @Test
    public void aConfigurationChangeKeepsTheAppButLeavingEndsIt() throws Exception {
        launch();
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Only uiMode differs from the current configuration, so this checks that a theme switch
        // alone leaves the process alive.
        controller.configurationChange(night);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        controller.get().finish();
        controller.pause().stop().destroy();
        controller = null;
        // ShadowProcess records Process.killProcess calls, so this passes only if the activity
        // kills its own pid after it is finished and destroyed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
