package de.ixlavan.sophia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.download.DownloadService;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.widget.FontIcon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as Android would: its services created and bound for real,
 * each started activity launched in turn.
 */
public class AppHost {

    /** The running services, held as Android holds them: the app's connections only keep weak references. */
    public static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Creates the app's services and lets bindService hand them out. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the previous test's controllers, so services.get(0) is always this run's
        // ContentService.
        services.clear();
        // each test is a new start of the app's process: no statistics of an earlier one
        ReflectionHelpers.setStaticField(DocumentStatistics.class, "instance", null);
        // as on a device: the network state is a sticky broadcast, and the disk has free space (1 GB)
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 1 << 18 = 262144 blocks of 4 KB each (total, free and available), which is 1 GB.
        ShadowStatFs.registerStats("/", 1 << 18, 1 << 18, 1 << 18);
        for (Class<? extends Service> type : new Class[] {ContentService.class, InstallerService.class,
                DownloadService.class, WebService.class}) {
            ServiceController<? extends Service> service = Robolectric.buildService(type);
            Intent intent = new Intent(app, type);
            // Registers the binder for this exact intent; bindService with an equal intent
            // receives it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.get().onBind(intent));
            services.add(service);
        }
        // created once all of them can be bound, as they bind each other
        for (ServiceController<? extends Service> service : services) {
            service.create();
        }
    }

    /**
     * Points the bundled config's downloaded contents at the SAPP server stand-in, as a run would: the external
     * config override gives each http content the stand-in's host; WebService reads the same setting.
     */
    public static void useSappServer(String baseUrl) throws Exception {
        // Set before the override is written, so WebService and the config agree on the server.
        System.setProperty("sapp.server.url", baseUrl);
        JSONObject contents = bundledConfig().getJSONObject("SAPPConfigContent");
        JSONObject remote = new JSONObject();
        for (Iterator<String> keys = contents.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String url = contents.getJSONObject(key).getString("SAPPContentRemoteURL");
            if (url.startsWith("http")) {
                remote.put(key, contents.getJSONObject(key).put("SAPPContentRemoteURL", url.replaceFirst("^https?://[^/]*", baseUrl)));
            }
        }
        overrideConfig(new JSONObject().put("SAPPConfigContent", remote));
    }

    public static JSONObject bundledConfig() throws Exception {
        // The "\\A" delimiter reads the whole asset as a single token.
        return new JSONObject(new Scanner(RuntimeEnvironment.getApplication().getAssets().open("en_SOPHiA-Config.json"), "UTF-8")
                .useDelimiter("\\A").next());
    }

    /** Writes the external config, which AppConfig merges into the bundled one (as a museum's SOPHiA folder would). */
    public static void overrideConfig(Object config) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "SOPHiA/SOPHiA-Config.json");
        file.getParentFile().mkdirs();
        // Replaces any override written earlier.
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the activity, then each activity that it starts in turn; returns the last one. */
    public static Activity launch(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return followStartedActivities(activity);
    }

    public static Activity followStartedActivities(Activity activity) {
        Intent next;
        // Each started intent is consumed in turn; activities launched earlier are neither paused
        // nor finished here.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        return activity;
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background threads work, until the condition holds (30 s at most); tells if it did. */
    public static boolean await(BooleanSupplier condition) {
        // Checks the condition, waits 20 ms, then idles the main looper, giving about 1500 polls
        // in 30 s.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); idle()) {
            // Returns false on timeout instead of throwing; the caller decides whether that fails.
            if (System.currentTimeMillis() > end) return false;
            LockSupport.parkNanos(20000000);
        }
        return true;
    }

    /** The first view of the activity's window that shows the text. */
    public static View view(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Matching is case-insensitive and by containment, so the first view whose text contains
        // the given text is taken.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view shows the text.
        return views.get(0);
    }

    /** The texts that the activity's window shows, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Icon glyphs and empty texts are left out.
        if (view instanceof TextView && !(view instanceof FontIcon) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            // A WebView is listed by its last loaded URL, prefixed with "[page] ".
            texts.add("[page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
