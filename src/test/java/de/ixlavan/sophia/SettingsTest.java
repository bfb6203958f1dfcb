/*
 * Robolectric tests of the settings screen and the app config, run against a local HTTP server
 * that serves a temporary folder. The server's address reaches the app through the system property
 * sapp.server.url. Update tests serve a version 2 zip of the Info tab's content and override the
 * config to offer it, then wait on visible texts and the content service's installed versions.
 * Automatic-check tests write getAppConfig/en.json into the served folder, turn the check on, and
 * relaunch the tab activity to see whether a tab named News appears.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.ContentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sapp.SappServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened with the tab shell's cog button, against the SAPP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh folder per test, served as the server's root.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServerAndServices() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = SappServer.start(served.getRoot(), 0);
        System.setProperty("sapp.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        AppHost.bindServices();
    }

    @After
    public void stopServer() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void aRowsUpdateInstallsTheNewerVersionAndRemovesTheOldOne() throws Exception {
        // Service index 0 is the ContentService.
        ContentService contents = (ContentService) AppHost.services.get(0).get();
        Activity tabs = AppHost.launch(SOPHiAndroidActivity.class);
        // The Info tab installs version 1 on launch, so the update has something to replace.
        AppHost.await(() -> contents.getInstalledContentVersions("info-html").length == 1); // the Info tab installs version 1
        serveInfoVersion2();

        Activity settings = openSettings(tabs);
        // Demo tour has no install. Info offers the update through an Update and a Cancel button.
        assertEquals(asList("Settings", "Demo tour", "Not installed", "Info", "Update available", "Update", "Cancel",
                "Check for updates automatically", "Museum mode"), AppHost.visibleTexts(settings));
        ((View) AppHost.view(settings, "Update available").getParent().getParent()).findViewById(R.id.update_content_button).performClick();
        // the download over the mobile connection is confirmed
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The positive button accepts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> AppHost.visibleTexts(settings).contains("Installed"));

        // Only version 2 remains, so the old version was removed.
        assertEquals(asList(new ContentIdentifier("HTML", "info-html", 2)), asList(contents.getInstalledContentVersions("info-html")));
    }

    @Test
    public void anUpdateGoesOnWhenTheSettingsWentToTheBackgroundWhileTheOldVersionWasDeleted() throws Exception {
        ContentService contents = (ContentService) AppHost.services.get(0).get();
        AppHost.launch(SOPHiAndroidActivity.class);
        AppHost.await(() -> contents.getInstalledContentVersions("info-html").length == 1);
        serveInfoVersion2();
        // Holding AsyncTasks in this executor lets the deletion of the old version run only when
        // runAll is called.
        PausedExecutorService deletion = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(deletion);
        // Opens the settings directly rather than through the cog button.
        ActivityController<StoreSettingsActivity> settings = Robolectric.buildActivity(StoreSettingsActivity.class).setup();
        ((View) AppHost.view(settings.get(), "Update available").getParent().getParent()).findViewById(R.id.update_content_button).performClick();

        // the settings go to the background while the old version is deleted, then come back
        settings.pause().saveInstanceState(new Bundle()).stop();
        // The deletion runs while the settings are stopped.
        deletion.runAll();
        AppHost.idle();
        // After coming back, the update still reaches the download confirmation.
        settings.start().resume();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> AppHost.visibleTexts(settings.get()).contains("Installed"));

        assertEquals(asList(new ContentIdentifier("HTML", "info-html", 2)), asList(contents.getInstalledContentVersions("info-html")));
    }

    @Test
    public void aRowsCancelRemovesTheInstalledContent() throws Exception {
        ContentService contents = (ContentService) AppHost.services.get(0).get();
        Activity tabs = AppHost.launch(SOPHiAndroidActivity.class);
        AppHost.await(() -> contents.getInstalledContentVersions("info-html").length == 1);
        // Read before the cancel, so the folder can be checked for removal afterwards.
        File installed = new File(contents.getContentPath(contents.getInstalledContentVersions("info-html")[0]));

        Activity settings = openSettings(tabs);
        ((View) AppHost.view(settings, "Cancel").getParent()).findViewById(R.id.cancel_content_button).performClick();

        // Info drops to Not installed and loses its Update and Cancel buttons.
        assertEquals(asList("Settings", "Demo tour", "Not installed", "Info", "Not installed",
                "Check for updates automatically", "Museum mode"), AppHost.visibleTexts(settings));
        assertEquals(0, contents.getInstalledContentVersions("info-html").length);
        assertFalse(installed.exists());
    }

    @Test
    public void aConfigWithTwoVersionsOfAContentKeepsBothWhenWrittenAndReadBack() throws Exception {
        // Copies the bundled Info entry with remote version 2, then adds it under a second key,
        // info-html-2, so two entries share the id info-html.
        JSONObject version2 = AppHost.bundledConfig().getJSONObject("SAPPConfigContent").getJSONObject("info-html")
                .put("SAPPContentRemoteVersion", 2);
        AppHost.overrideConfig(new JSONObject().put("SAPPConfigContent", new JSONObject().put("info-html-2", version2)));
        // Reads the merged config and writes it to storage.
        AppConfig.write(RuntimeEnvironment.getApplication(), AppConfig.read(RuntimeEnvironment.getApplication(), true));
        AppHost.overrideConfig("{}"); // the written config alone is read back

        List<Integer> versions = new ArrayList<>();
        for (AppConfig.TabContent content : AppConfig.read(RuntimeEnvironment.getApplication(), true).getTabContents()) {
            if (content.id.equals("info-html")) versions.add(content.version);
        }
        // null sorts by natural order.
        versions.sort(null);
        assertEquals(asList(1, 2), versions);
    }

    @Test
    public void aHigherRevisionFromTheServerIsAppliedAtTheNextStart() throws Exception {
        // Revision 2 counts as higher, so the served config with News is applied.
        assertTrue(tabsAfterAutomaticCheck(2).contains("News"));
    }

    @Test
    public void anErrorAnswerChangesNothing() throws Exception {
        // Nothing is served at getAppConfig/en.json, so the request fails.
        assertFalse(tabsAfterAutomaticCheck(null).contains("News"));
    }

    @Test
    public void aRevisionThatIsNotHigherChangesNothing() throws Exception {
        // Revision 1 counts as not higher, so News stays away.
        assertFalse(tabsAfterAutomaticCheck(1).contains("News"));
    }

    /**
     * Switches automatic update checks on while the stand-in answers with the bundled config given that revision
     * and a tab "News" (no revision: an error), then starts the app again; returns what it shows.
     */
    private List<String> tabsAfterAutomaticCheck(Integer revision) throws Exception {
        // With no revision, no file is written and the check gets an error.
        if (revision != null) {
            JSONObject config = AppHost.bundledConfig();
            config.getJSONObject("SAPPConfigGlobal").put("SAPPGlobalConfigRevision", revision);
            // Parses a copy of the first tab, retitles it News and appends it.
            config.getJSONArray("SAPPConfigTabs").put(new JSONObject(config.getJSONArray("SAPPConfigTabs").getString(0)).put("SAPPTabTitle", "News"));
            new File(served.getRoot(), "getAppConfig").mkdir();
            Files.write(new File(served.getRoot(), "getAppConfig/en.json").toPath(), config.toString().getBytes());
        }
        // Clicks the settings row with "automatically" in its text, switching the check on.
        AppHost.view(openSettings(AppHost.launch(SOPHiAndroidActivity.class)), "automatically").performClick();
        // Service index 3 is the web service; its stopSelf marks the answer as handled.
        AppHost.await(() -> shadowOf(AppHost.services.get(3).get()).isStoppedBySelf()); // the web service has handled the answer
        // A second launch shows the tabs the app now has.
        return AppHost.visibleTexts(AppHost.launch(SOPHiAndroidActivity.class));
    }

    /** Serves version 2 of the Info tab's content, which the config then offers. */
    private void serveInfoVersion2() throws Exception {
        // A zip with one empty entry, index.html. Its length becomes SAPPContentRemoteSize.
        File zip = new File(served.getRoot(), "info-html-2.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
        }
        // The empty hash and SAPPContentWWANDownload true are what this config offers, and the
        // update tests then confirm a download over the mobile connection.
        AppHost.overrideConfig("{SAPPConfigContent: {'info-html': {SAPPContentType: HTML, SAPPContentID: 'info-html',"
                + " SAPPContentDisplayName: Info, SAPPContentRemoteVersion: 2, SAPPContentRemoteSize: " + zip.length()
                + ", SAPPContentRemoteURL: '" + System.getProperty("sapp.server.url") + "/info-html-2.zip',"
                + " SAPPContentRemoteHash: '', SAPPContentWWANDownload: true, SAPPContentLocalFileName: 'info-html'}}}");
    }

    private static Activity openSettings(Activity tabs) {
        ((SOPHiATabbedActivity) tabs).getNavigationBar().getRightButton().performClick();
        // Launches what the tab activity started and returns it, the settings activity.
        return AppHost.followStartedActivities(tabs);
    }
}
