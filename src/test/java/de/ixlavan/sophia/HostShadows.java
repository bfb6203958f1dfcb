package de.ixlavan.sophia;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's gaps as the app's host: its shadows of the tab classes stand in for the real ones,
 * a child activity doesn't know its parent, managed dialogs aren't created as Android does, and SDK 35's
 * sandbox check fails. These shadows, registered in robolectric.properties, leave the tab classes real and
 * fill the other gaps.
 */
public class HostShadows {

    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            // Reads the parent that Android sets when an activity group starts the activity.
            // Without this, getParent() is null and a tab cannot reach its tabbed activity.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** Android's own: Robolectric's asks onCreateDialog(int), not the onCreateDialog(int, Bundle) activities override. */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The direct reflector calls Activity's own showDialog, not this shadow, so the call
            // does not recurse into itself.
            return reflector(DirectActivity.class, realActivity).showDialog(id, args);
        }

        @ForType(value = Activity.class, direct = true)
        interface DirectActivity {
            boolean showDialog(int id, Bundle args);
        }
    }

    /**
     * Shadowing these classes with ChildActivity replaces Robolectric's shadows of them, so the
     * real group and tab code runs.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /**
     * An empty shadow in place of Robolectric's, so TabHost's real methods run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent counts as a non-sandbox one, so activities start normally.
            return false;
        }
    }
}
