/*
 * Tests how links in the HTML tab's page are handled. `follow` passes a URL either to the tab's
 * own WebViewClient or to a LinkHandler built for a given behaviour. It records whether the
 * WebView would load the URL itself, and returns the intent the handler started, or null. Each
 * test first opens the installed page through HtmlTabTest's helpers.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixlavan.sophia.app.AppConfig.HTMLLinkBehaviour;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.fragment.HTMLFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links in the HTML tab's page, followed as its WebView would: the bundled tab's links are INTERNAL. */
@RunWith(RobolectricTestRunner.class)
public class HtmlLinksTest {

    private HTMLActivity tab;
    private WebView page;
    private boolean loadsInPage;

    @Before
    public void openTheInstalledPage() {
        tab = HtmlTabTest.openInstalledPage();
        page = HtmlTabTest.page(tab);
    }

    /** Follows the link with the tab's own link handling or the given one; returns the activity that it starts. */
    private Intent follow(String url, HTMLLinkBehaviour... behaviour) {
        WebViewClient links = behaviour.length == 0 ? shadowOf(page).getWebViewClient() : new HTMLFragment.LinkHandler(behaviour[0]);
        // shouldOverrideUrlLoading returning false means the WebView loads the URL in the page.
        loadsInPage = !links.shouldOverrideUrlLoading(page, url);
        // Takes the next started intent off Robolectric's queue, so each call sees only the intent
        // started by this link.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void offIgnoresLinks() {
        assertNull(follow("http://example.org/", HTMLLinkBehaviour.OFF));
        assertFalse(loadsInPage);
    }

    @Test
    public void internalLoadsLinksInThePageAndHandsOnlyMailTelGeoToOtherApps() {
        assertNull(follow("http://example.org/"));
        assertTrue(loadsInPage);
        assertEquals("mailto:info@example.org", follow("mailto:info@example.org").getDataString());
    }

    @Test
    public void aLinkThatNoInstalledAppHandlesIsIgnored() {
        // With activity checks on, an intent that no installed activity resolves cannot be
        // started; the handler must neither start it nor load it in the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as on a tablet without a phone app
        assertNull(follow("tel:+4930123456"));
        assertFalse(loadsInPage);
    }

    @Test
    public void externalOpensLinksOutsideTheApp() {
        Intent view = follow("http://example.org/", HTMLLinkBehaviour.EXTERNAL);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/", view.getDataString());
    }

    @Test
    public void exthttpsOpensOutsideTheApp() {
        // The exthttps scheme is opened outside the app as the matching https URL.
        assertEquals("https://example.org/", follow("exthttps://example.org/").getDataString());
    }

    @Test
    public void settingsScreenLinkOpensTheSettings() {
        assertEquals(StoreSettingsActivity.class.getName(), follow("sophiascreen://settings").getComponent().getClassName());
    }

    @Test
    public void settingsScreenLinkAsksForTheAdminPinInMuseumMode() {
        AppState.setMuseumMode(tab, true);
        // In museum mode the same link goes through admin authentication instead of opening the
        // settings directly.
        assertEquals(AdminAuthenticationActivity.class.getName(), follow("sophiascreen://settings").getComponent().getClassName());
    }

    @Test
    public void historyChangedShowsTheBackButtonAndBackWalksThePageHistoryFirst() {
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        assertFalse(tabs.getNavigationBar().getLeftButton().isShown());
        // Signals the tab that the WebView's history changed, after which the navigation bar shows
        // its back button.
        shadowOf(page).setCanGoBack(true); // a second page was opened in the WebView
        follow("sa://historyChanged");
        assertTrue(tabs.getNavigationBar().getLeftButton().isShown());
        tabs.onBackPressed();
        // Back first goes back in the page's history and leaves the activity running; only once
        // the page can't go back does Back finish the tabs.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(tabs.isFinishing());
        shadowOf(page).setCanGoBack(false);
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }
}
