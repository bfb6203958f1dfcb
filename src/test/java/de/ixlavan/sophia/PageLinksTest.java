/*
 * Checks how the WebView of the installed HTML tab, and of stand-alone HTML content, handles
 * sophiacontent, sophia app and sophiasettings links. Each test starts from the page opened by
 * HtmlTabTest, hands a URL to the page's WebViewClient as a tapped link would, and inspects the
 * activity the application was then asked to start. Documents are installed by building their
 * folder with TestDocuments and marking that version INSTALLED in the tab's content service. The
 * location tests answer permission request 43947 and check the JavaScript URL the page last loaded
 * and the listeners of Robolectric's location manager.
 */
package de.ixlavan.sophia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.util.RoutingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links of the HTML tab's page (and of stand-alone HTML content) to document items, other SOPHiA apps and the location. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * The whole script the page receives when location can't be reported; tests compare it as a
     * string.
     */
    private static final String LOCATION_ERROR =
            "javascript: try { SAGeolocation._locationError(0); } catch (error) { console.log(error); }";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both set before each test to the freshly opened tab and its WebView.
     */
    private HTMLActivity tab;
    private WebView page;

    @Before
    public void openTheInstalledPage() {
        tab = HtmlTabTest.openInstalledPage();
        page = HtmlTabTest.page(tab);
    }

    /** Installs version {@code version} of the tour tab's document: a tour holding an exhibit with a talk. */
    private void install(int version) throws Exception {
        // The folder name contains the version, so install(1) and install(2) build two folders of
        // demo-doc side by side; ids are tour 10, exhibit vase 11 inside it and talk 12 linked to
        // vase both ways.
        File folder = TestDocuments.build(new File(app.getFilesDir(), "Demo" + version + ".sophia"), "demo-doc", version,
                "INSERT INTO sacolanguage (id,type,displayname,langcode,uistrings) VALUES (1,'SACOLanguage','English','en','{}');\n"
                + "INSERT INTO sacoentity (id,type,displayname,identifier,sorthint,sacolanguage_language_id,sacocontainer_parentcontainer_id)"
                + " VALUES (10,'SACOTourContainer','Tour','tour',1,1,NULL),(11,'SACOExhibit','Vase','vase',1,1,10),"
                + "(12,'SACOStandardPresentation','Talk','talk',1,1,NULL);\n"
                + "INSERT INTO sacostandardpresentation_exhibits___sacoexhibit_presentations VALUES (12,11);\n"
                + "INSERT INTO sacoexhibit_presentations___sacostandardpresentation_exhibits VALUES (11,12);\n");
        // Marks that version INSTALLED at the folder's path; the second test shows that links to a
        // document not marked this way start a download instead of an activity.
        tab.getContentService().updateContentState(new DocumentIdentifier("demo-doc", version), ContentState.INSTALLED,
                folder.getPath(), null);
    }

    /** Follows the link as the page's WebView would; returns the activity that it starts. */
    private Intent follow(WebView page, String url) {
        // Calls shouldOverrideUrlLoading directly and ignores its result; the return is the next
        // started activity, or null when the link led to a download, a toast or nothing.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // The short class name is relative to the package, as in .ContainerViewActivity.
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void contentLinkOpensTheItemOfTheNewestInstalledVersion() throws Exception {
        // With versions 1 and 2 installed, the link's target carries version 2 in its document
        // identifier bundle.
        install(1);
        install(2);
        Intent container = follow(page, "sophiacontent://demo-doc/item/tour");
        assertEquals(".ContainerViewActivity", target(container));
        assertEquals(10, container.getIntExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, 0));
        assertEquals(2, new DocumentIdentifier(container.getBundleExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER)).version);
        Intent exhibit = follow(page, "sophiacontent://demo-doc/item/vase");
        assertEquals(11, exhibit.getIntExtra(ExhibitViewActivity.EXTRA_EXHIBIT_ID, 0));
        assertEquals(".StandardPresentationActivity", target(follow(page, "sophiacontent://demo-doc/item/talk")));
        // an identifier that the document lacks opens the document itself
        assertEquals(".LanguageSelectionActivity", target(follow(page, "sophiacontent://demo-doc/item/none")));
        // the exhibit opens on its own screen, with its talk
        ExhibitViewActivity vase = Robolectric.buildActivity(ExhibitViewActivity.class, exhibit).setup().get();
        AppHost.idle();
        assertEquals(Arrays.asList("Vase", "Talk"), AppHost.visibleTexts(vase));
    }

    @Test
    public void contentLinkToADocumentNotInstalledSlidesInItsDownloadAndOpensTheItemOnceItArrives() throws Exception {
        // The document isn't installed, so no activity starts and the download fragment slides in
        // on the tab.
        assertNull(follow(page, "sophiacontent://demo-doc/item/vase"));
        AppHost.idle();
        Fragment download = tab.getSupportFragmentManager().findFragmentById(R.id.download_fragment);
        assertTrue(download instanceof ContentDownloadFragment && download.getView().isShown());
        // Once version 1 is installed and the tab hears that content is available, the pending
        // vase link opens its exhibit and the download fragment is removed.
        install(1);
        tab.onContentAvailable();
        assertEquals(".ExhibitViewActivity", target(shadowOf(app).getNextStartedActivity()));
        assertNull(tab.getSupportFragmentManager().findFragmentById(R.id.download_fragment));

        // content that no tab of the app names can't be downloaded
        assertNull(follow(page, "sophiacontent://other-doc/item/vase"));
        assertEquals("Failed to locate the content.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standAloneHtmlContentOpensItemsAndAsksForTheLocationItself() throws Exception {
        install(1);
        // Opens the HTML content in its own HtmlContentActivity, found among the activities the
        // tab starts.
        RoutingUtils.displayHtmlContent(tab, new ContentInfo(new ContentIdentifier("HTML", "info-html", 1),
                new File(app.getExternalFilesDir(null), "SOPHiA/info-html")));
        HtmlContentActivity content = (HtmlContentActivity) AppHost.followStartedActivities(tab);
        // The content's WebView is the view of the fragment tagged HtmlContentActivity.html.
        WebView contentPage = (WebView) content.getSupportFragmentManager().findFragmentByTag("HtmlContentActivity.html").getView();
        assertEquals(".ExhibitViewActivity", target(follow(contentPage, "sophiacontent://demo-doc/item/vase")));
        assertNull(follow(contentPage, "sophiacontent://other-doc/item/vase"));
        assertEquals("Failed to locate the content.", ShadowToast.getTextOfLatestToast());

        // with no tab activity above it, the content's own activity asks for the location permission
        follow(contentPage, "sophiasettings://startLocationMonitoring");
        ShadowActivity.PermissionsRequest request = shadowOf(content).getLastRequestedPermission();
        assertEquals(43947, request.requestCode);
        // Both answers are denied, so the content activity hands the location error script to its
        // page.
        content.onRequestPermissionsResult(43947, request.requestedPermissions, new int[] {DENIED, DENIED});
        assertEquals(LOCATION_ERROR, shadowOf(contentPage).getLastLoadedUrl());
    }

    @Test
    public void sophiaAppLinkOpensThatAppOrElseItsStorePage() {
        // No installed app handles the link, so a store page opens; the package comes from the
        // scheme: sophia-de-example-guide gives de.example.guide.
        String link = "sophia-de-example-guide://tour/7";
        assertEquals("https://play.google.com/store/apps/details?id=de.example.guide", follow(page, link).getDataString());
        ResolveInfo guide = new ResolveInfo();
        guide.activityInfo = new ActivityInfo();
        guide.activityInfo.packageName = "de.example.guide";
        guide.activityInfo.name = "de.example.guide.Start";
        // Registers an activity of that package for the same VIEW intent; the link is then opened
        // with VIEW and its own data instead of the store page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), guide);
        Intent open = follow(page, link);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());
    }

    /** Starts monitoring from the page and answers the permission request of the tab activity as Android would. */
    private void startMonitoring(int answer) {
        follow(page, "sophiasettings://startLocationMonitoring");
        // The request comes from the tabbed parent activity, not from the tab, so the answer is
        // given there.
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        ShadowActivity.PermissionsRequest request = shadowOf((Activity) tabs).getLastRequestedPermission();
        assertEquals(43947, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // A grant is recorded before the result callback, so the permission checks that follow
            // it succeed.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The same answer fills both entries of the grant results.
        tabs.onRequestPermissionsResult(43947, request.requestedPermissions, new int[] {answer, answer});
    }

    /** The location service as the page's activity sees it (Robolectric keeps one per context). */
    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) tab.getSystemService(Application.LOCATION_SERVICE));
    }

    @Test
    public void locationMonitoringReportsPositionsToThePageUntilStopped() {
        startMonitoring(PackageManager.PERMISSION_GRANTED);
        ShadowLocationManager locations = locations();
        // Latitude 52.5 and longitude 13.25 reach the page formatted with six decimals, as
        // 52.500000 and 13.250000.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        locations.simulateLocation(here);
        AppHost.idle();
        String reported = shadowOf(page).getLastLoadedUrl();
        assertTrue(reported, reported.startsWith("javascript:try {SAGeolocation._locationChanged({coords: {latitude: 52.500000, longitude: 13.250000"));

        // Stopping from the page removes every location listener.
        follow(page, "sophiasettings://stopLocationMonitoring");
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationMonitoringGoesOnWhenThePageIsRecreated() {
        // Granted beforehand, so starting monitoring asks for no permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RoutingUtils.displayHtmlContent(tab, new ContentInfo(new ContentIdentifier("HTML", "info-html", 1),
                new File(app.getExternalFilesDir(null), "SOPHiA/info-html")));
        ActivityController<HtmlContentActivity> content =
                Robolectric.buildActivity(HtmlContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        follow((WebView) content.get().getSupportFragmentManager().findFragmentByTag("HtmlContentActivity.html").getView(),
                "sophiasettings://startLocationMonitoring");
        // After recreation the new activity's location manager must still hold a listener, so
        // monitoring survives the page being rebuilt.
        content.recreate();
        AppHost.idle();
        LocationManager locations = (LocationManager) content.get().getSystemService(Application.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedLocationPermissionReportsAnErrorToThePage() {
        startMonitoring(DENIED);
        // A denial both hands the error script to the page and leaves no location listener
        // registered.
        assertEquals(LOCATION_ERROR, shadowOf(page).getLastLoadedUrl());
        assertTrue(locations().getRequestLocationUpdateListeners().isEmpty());
    }
}
