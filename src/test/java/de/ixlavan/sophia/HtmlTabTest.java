package de.ixlavan.sophia;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlTabTest {

    /** Starts the app from its launcher; returns its first tab, the HTML tab "Info". */
    static HTMLActivity startApp() {
        return (HTMLActivity) ((SOPHiATabbedActivity) AppHost.launch(SOPHiAndroidActivity.class)).getCurrentActivity();
    }

    /** Starts the app and waits until its HTML tab shows the installed page. */
    static HTMLActivity openInstalledPage() {
        AppHost.bindServices();
        HTMLActivity tab = startApp();
        assertTrue(AppHost.await(() -> shadowOf(page(tab)).getLastLoadedUrl() != null));
        return tab;
    }

    static WebView page(HTMLActivity tab) {
        return (WebView) tab.getSupportFragmentManager().findFragmentById(R.id.html_fragment).getView();
    }

    @Test
    public void tabInstallsItsBundledContentOnceAndShowsItsPage() {
        AppHost.bindServices();
        WebView page = page(startApp());
        File index = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SOPHiA/info-html/index.html");
        assertTrue(AppHost.await(() -> Uri.fromFile(index).toString().equals(shadowOf(page).getLastLoadedUrl())));
        // the page's scripts get no universal access from its file: URL
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());

        // a second start finds the content installed: the page shows at once, and its files stay as they are
        assertTrue(index.setLastModified(1000));
        assertEquals(Uri.fromFile(index).toString(), shadowOf(page(startApp())).getLastLoadedUrl());
        assertEquals(1000, index.lastModified());
    }

    @Test
    public void contentThatCannotBeExtractedLeavesTheTabEmptyAndTheContentUninstalled() throws Exception {
        // the museum's config override points the tab's content at a broken zip
        Application app = RuntimeEnvironment.getApplication();
        File broken = new File(app.getCacheDir(), "info-html.zip");
        Files.write(broken.toPath(), "not a zip".getBytes());
        JSONObject content = AppHost.bundledConfig().getJSONObject("SAPPConfigContent").getJSONObject("info-html")
                .put("SAPPContentRemoteURL", broken.getPath());
        AppHost.overrideConfig(new JSONObject().put("SAPPConfigContent", new JSONObject().put("info-html", content)));

        AppHost.bindServices();
        HTMLActivity tab = startApp();
        ContentIdentifier id = new ContentIdentifier("HTML", "info-html", 1);
        InstallerService installers = (InstallerService) AppHost.services.get(1).get();
        // the installer has begun deploying, and the extraction has failed back to the staged archive
        assertTrue(AppHost.await(() -> installers.getInstaller(id) != null
                && installers.getInstaller(id).getCurrentState() == Installer.InstallerState.DEPLOYING
                && tab.getContentService().getContentState(id) == ContentState.AVAILABLE));
        assertNull(shadowOf(page(tab)).getLastLoadedUrl());
        assertFalse(new File(app.getExternalFilesDir(null), "SOPHiA/info-html").exists());
    }
}
