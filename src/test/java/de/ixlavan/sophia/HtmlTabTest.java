/*
 * Tests the HTML tab and the installer and extractor beneath it. The static helpers start the app
 * from its launcher and find the tab's WebView; HtmlLinksTest reuses them. Services must be bound
 * before the app is launched, so that the tab's bundled content can be installed while the test
 * waits. Other tests here drive InstallerService, ContentExtractor and ContentExtractorTask
 * directly on the bundled Info archive.
 */
package de.ixlavan.sophia;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.util.task.ContentExtractor;
import de.ixlavan.sophia.util.task.ContentExtractorTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static de.ixlavan.sophia.service.Installer.InstallerState.COMPLETE;
import static de.ixlavan.sophia.service.Installer.InstallerState.IDLE;
import static de.ixlavan.sophia.service.Installer.InstallerState.STARTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlTabTest {

    /** Starts the app from its launcher; returns its first tab, the HTML tab "Info". */
    static HTMLActivity startApp() {
        // The launcher activity is a tabbed activity whose current child at launch is the HTML
        // tab.
        return (HTMLActivity) ((SOPHiATabbedActivity) AppHost.launch(SOPHiAndroidActivity.class)).getCurrentActivity();
    }

    /** Starts the app and waits until its HTML tab shows the installed page. */
    static HTMLActivity openInstalledPage() {
        AppHost.bindServices();
        HTMLActivity tab = startApp();
        // A loaded URL shows the installed content is in place and the page was opened.
        assertTrue(AppHost.await(() -> shadowOf(page(tab)).getLastLoadedUrl() != null));
        return tab;
    }

    static WebView page(HTMLActivity tab) {
        // The fragment's view is the WebView itself.
        return (WebView) tab.getSupportFragmentManager().findFragmentById(R.id.html_fragment).getView();
    }

    @Test
    public void tabInstallsItsBundledContentOnceAndShowsItsPage() {
        AppHost.bindServices();
        WebView page = page(startApp());
        // Installed content lives under the app's external files directory, in SOPHiA/info-html.
        File index = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SOPHiA/info-html/index.html");
        assertTrue(AppHost.await(() -> Uri.fromFile(index).toString().equals(shadowOf(page).getLastLoadedUrl())));
        // the page's scripts get no universal access from its file: URL
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());

        // a second start finds the content installed: the page shows at once, and its files stay as they are
        assertTrue(index.setLastModified(1000));
        // A second start with the content already installed loads the page at once, without
        // waiting.
        assertEquals(Uri.fromFile(index).toString(), shadowOf(page(startApp())).getLastLoadedUrl());
        // The modification time set to 1000 is unchanged, so the second start did not extract the
        // files again.
        assertEquals(1000, index.lastModified());
    }

    @Test
    @Config(qualifiers = "tr")
    public void aTabWithItsLinkBehaviourInLowerCaseOpensOnATurkishDevice() throws Exception {
        // Under a Turkish locale, "internal".toUpperCase() yields a dotted capital I, so a case
        // conversion that uses the default locale would not match INTERNAL.
        assertEquals("tr", Locale.getDefault().getLanguage());
        JSONObject config = AppHost.bundledConfig();
        config.getJSONArray("SAPPConfigTabs").getJSONObject(0).put("SAPPTabEnableLinks", "internal");
        AppHost.overrideConfig(new JSONObject().put("SAPPConfigTabs", config.getJSONArray("SAPPConfigTabs")));
        WebView page = page(openInstalledPage());
        // False here means the WebView loads the link itself, which is the INTERNAL behaviour.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.org/")); // INTERNAL: in the page
    }

    @Test
    public void contentThatCannotBeExtractedLeavesTheTabEmptyAndTheContentUninstalled() throws Exception {
        // the museum's config override points the tab's content at a broken zip
        Application app = RuntimeEnvironment.getApplication();
        File broken = new File(app.getCacheDir(), "info-html.zip");
        // The file exists but isn't a zip, so extracting it fails.
        Files.write(broken.toPath(), "not a zip".getBytes());
        JSONObject content = AppHost.bundledConfig().getJSONObject("SAPPConfigContent").getJSONObject("info-html")
                .put("SAPPContentRemoteURL", broken.getPath());
        // Only this content entry is overridden; the rest of the bundled config stays as it is.
        AppHost.overrideConfig(new JSONObject().put("SAPPConfigContent", new JSONObject().put("info-html", content)));

        AppHost.bindServices();
        HTMLActivity tab = startApp();
        // Matches the type, name and version of the Info tab's bundled content.
        ContentIdentifier id = new ContentIdentifier("HTML", "info-html", 1);
        // The cast relies on index 1 of AppHost.services holding the installer service.
        InstallerService installers = (InstallerService) AppHost.services.get(1).get();
        // the installer has begun deploying, and the extraction has failed back to the staged archive
        assertTrue(AppHost.await(() -> installers.getInstaller(id) != null
                && installers.getInstaller(id).getCurrentState() == Installer.InstallerState.DEPLOYING
                && tab.getContentService().getContentState(id) == ContentState.AVAILABLE));
        // The tab never loads a page, and the install folder is never created.
        assertNull(shadowOf(page(tab)).getLastLoadedUrl());
        assertFalse(new File(app.getExternalFilesDir(null), "SOPHiA/info-html").exists());

        // pausing the installer then keeps the staged archive
        installers.getInstaller(id).pause();
        // Pausing after the failure doesn't remove the staged archive; the content stays
        // AVAILABLE.
        assertEquals(ContentState.AVAILABLE, tab.getContentService().getContentState(id));
    }

    @Test
    public void anInstallerThatHasFinishedRunsAgainWhenStartedAgain() {
        HTMLActivity tab = openInstalledPage();
        InstallerService installers = (InstallerService) AppHost.services.get(1).get();
        Installer installer = installers.createInstaller(
                AppConfig.TabContent.fromBundle(tab.getIntent().getBundleExtra(HTMLActivity.HTML_TAB_CONTENT)), false);
        List<Installer.InstallerState> states = new CopyOnWriteArrayList<>();
        InstallerMonitor monitor = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                states.add(state);
            }
        };
        for (int runs = 1; runs <= 2; runs++) {
            // The monitor is added again on every run, because after finishing the installer no
            // longer holds it.
            installer.addInstallerMonitor(monitor); // a finished installer has let go of its monitors
            installer.start();
            // Each run reports three states (STARTED, COMPLETE, IDLE), so the expected count is 3
            // after the first run and 6 after the second; the local copy lets the lambda capture
            // it.
            int seen = 3 * runs;
            assertTrue(AppHost.await(() -> states.size() == seen));
        }
        assertEquals(asList(STARTED, COMPLETE, IDLE, STARTED, COMPLETE, IDLE), states);
    }

    @Test
    public void anExtractionOfTwoArchivesIsCompleteOnlyOnceBothAreExtracted() {
        AppHost.bindServices();
        Application app = RuntimeEnvironment.getApplication();
        File second = new File(app.getFilesDir(), "second");
        List<Boolean> secondExtractedAtCompletion = new ArrayList<>();
        ContentExtractor.ContentExtractorListener listener = new ContentExtractor.ContentExtractorListener() {
            @Override
            public void onEntryExtractProgress(ContentExtractor.ContentExtractionProgress progress) {
                // Records, at each completion report, whether the second archive's index.html
                // already exists.
                if (progress.isExtractionComplete()) secondExtractedAtCompletion.add(new File(second, "index.html").exists());
            }

            @Override
            public void onExtractionCancelled() {
            }
        };
        assertTrue(new ContentExtractor(app, listener).extractEntries(bundled(new File(app.getFilesDir(), "first")), bundled(second)));
        // Exactly one completion was reported, and by then the second archive had been extracted.
        assertEquals(asList(true), secondExtractedAtCompletion);
    }

    @Test
    public void anExtractorTaskCancelledWhileItRunsStopsExtracting() {
        AppHost.bindServices();
        Application app = RuntimeEnvironment.getApplication();
        File target = new File(app.getFilesDir(), "info-html");
        // A one-element array lets the anonymous context reach the task that is being constructed
        // with it.
        ContentExtractorTask[] task = new ContentExtractorTask[1];
        // the task is cancelled as it opens the archive
        task[0] = new ContentExtractorTask(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // Opening the bundled archive calls getAssets, so the cancel happens after
                // extraction has begun.
                task[0].cancel(false);
                return super.getAssets();
            }
        }, null);
        // Runnable::run executes the task on the test thread, so extraction has ended before the
        // assertion below runs.
        task[0].executeOnExecutor(Runnable::run, bundled(target));
        assertFalse(new File(target, "index.html").exists());
    }

    /** An entry that extracts the bundled archive of the Info tab into the folder. */
    private static ContentExtractor.ContentEntry bundled(File target) {
        // Points at the Info tab's archive in the app's assets, with the same content identifier
        // the tab uses.
        return new ContentExtractor.ContentEntry("file:///android_asset/info-html.zip", target, new ContentIdentifier("HTML", "info-html", 1));
    }
}
