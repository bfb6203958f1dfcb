/*
 * Launches the app's entry activity under Robolectric with the services bound, and checks that it
 * opens the tabbed screen with its three tabs and an HTML page as the current tab.
 */
package de.ixlavan.sophia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheTabsOfTheBundledConfig() {
        AppHost.bindServices();
        Activity activity = AppHost.launch(SOPHiAndroidActivity.class);

        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) activity;
        assertEquals(asList("Information", "Info", "Tour"), AppHost.visibleTexts(tabs));
        assertTrue(tabs.getCurrentActivity() instanceof HTMLActivity);
        // The current tab's parent is the tabbed activity itself, so the HTML page runs embedded
        // in the tabs rather than as a separate screen.
        assertSame(tabs, tabs.getCurrentActivity().getParent());
    }
}
