package de.ixlavan.sophia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher in Robolectric and prints what the screen shows:
 * {@code mvn -q test -Dtest=AppStart}; with {@code -Dsapp.server.url=http://127.0.0.1:7674} the config's downloads
 * come from the SAPP server stand-in running there. Not a test; README names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without the property, downloads use the URLs in the bundled config.
        if (System.getProperty("sapp.server.url") != null) {
            AppHost.useSappServer(System.getProperty("sapp.server.url"));
        }
        // Bound after the override is written, so the services read the rewritten config.
        AppHost.bindServices();
        Activity activity = AppHost.launch(SOPHiAndroidActivity.class);
        // an HTML tab installs its content in the background before it shows its page
        AppHost.await(() -> AppHost.visibleTexts(activity).toString().contains("[page]"));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
