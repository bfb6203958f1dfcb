/*
 * Robolectric tests of browsing a document in the tab "Tour". openTab builds the demo document
 * from the SQL fixture plus each test's extra SQL, can override the config with a single CONTENT
 * tab, binds the services, marks the document installed, launches the app from its launcher and
 * selects the tab. tap, press and back drive the UI and then run the main looper. started checks
 * and consumes the next started activity, and complete hands a presentation back as completed.
 * screen reads the shell's visible texts without the tab labels. The order matters: the document
 * and config are written before the services are bound, and the installed state is set after
 * binding but before launch.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.ListItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing a document in the tab "Tour": languages, tours, list, keypad and plug-in access, exhibits. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** English (with help) has two tours, German one; the city tour holds a plug-in room, a keypad room and an exhibit. */
    static final String SQL = "INSERT INTO sacolanguage (id,type,displayname,langcode,uistrings,sacoguidingpresentation_helppresentation_id) VALUES"
            + " (1,'SACOLanguage','English','en','{\"start.button.start.title\":\"Start\",\"start.button.help.title\":\"Help\",\"bannerImageIdentifier\":\"banner\"}',50),"
            + " (2,'SACOLanguage','Deutsch','de','{\"bannerImageIdentifier\":\"banner\"}',NULL);\n"
            + "INSERT INTO sacoentity (id,type,sacolanguage_language_id,sacocontainer_parentcontainer_id,displayname,identifier,sorthint,accesscode,"
            + "sacoastandardimage_image_id,sacocontainer__sacoguidingpresentation_intropresentation_id,sacocontainer__sacoaccess_primaryaccessmodule_id,"
            + "sacoexhibit__autostartfirstpresentation,custom0name,custom0value,shortdescriptiontext) VALUES"
            + " (10,'SACOTourContainer',1,NULL,'City tour','city',1,NULL,60,51,NULL,0,'secondaryAccessModule','keypad',NULL),"
            + " (11,'SACOTourContainer',1,NULL,'Garden tour','garden',2,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (12,'SACOTourContainer',2,NULL,'Rundgang','rundgang',1,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (20,'SACOExhibitContainer',1,10,'Keypad room','keypad-room',2,NULL,NULL,NULL,40,0,NULL,NULL,NULL),"
            + " (21,'SACOExhibitContainer',1,10,'Plug-in room','plugin-room',1,NULL,NULL,NULL,41,0,NULL,NULL,NULL),"
            + " (22,'SACOExhibit',1,10,'Fountain','fountain',3,'12',60,NULL,NULL,1,NULL,NULL,'Bronze, 1900'),"
            + " (23,'SACOExhibit',1,20,'Statue','statue',1,'7',NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (30,'SACOStandardPresentation',1,NULL,'Story','story',1,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (31,'SACOStandardPresentation',1,NULL,'Details','details',2,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (32,'SACOStandardPresentation',1,NULL,'Marble','marble',1,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (50,'SACOGuidingPresentation',1,NULL,'Help','help',1,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL),"
            + " (51,'SACOGuidingPresentation',1,NULL,'Welcome','welcome',1,NULL,NULL,NULL,NULL,0,NULL,NULL,NULL);\n"
            + "INSERT INTO sacostandardpresentation_exhibits___sacoexhibit_presentations VALUES (30,22),(31,22),(32,23);\n"
            + "INSERT INTO sacoexhibit_presentations___sacostandardpresentation_exhibits VALUES (22,30),(22,31),(23,32);\n"
            + "INSERT INTO sacoaccess VALUES (40,'SACOKeypadAccess','Keypad','keypad',NULL),(41,'SACOAttachAccess','Plug-in','plugin',70);\n"
            + "INSERT INTO sacoasset (id,type,identifier,documenturl) VALUES (60,'SACOAStandardImage','banner','[\"banner.png\"]'),"
            + " (70,'SACOAAttachBundle','plugin','[\"plugin\"]');\n";

    /**
     * The tab shell; a test can replace it with a recreated instance.
     */
    SOPHiATabbedActivity tabs;
    /**
     * The activity inside the tab "Tour"; all taps and view lookups go through it.
     */
    EmbeddedDocumentActivity tab;

    /** Installs the document (with the extra SQL), starts the app from its launcher and opens the tab "Tour" (its config overridden if given). */
    void openTab(String sql, String tabSettings) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SOPHiA/Demo.sophia");
        // Document id "demo-doc" and number 1, matching the DocumentIdentifier used below; the two
        // asset paths give the banner image and the plug-in's page.
        TestDocuments.build(folder, "demo-doc", 1, SQL + sql, "Image/banner.png", "Attach/plugin/index.html");
        // tabSettings is spliced in as extra JSON keys of the single tab, such as a keypad switch
        // or override.
        if (tabSettings != null) {
            AppHost.overrideConfig("{SAPPConfigTabs: [{SAPPTabType: CONTENT, SAPPTabTitle: Tour, SAPPTabNavigationTitle: Guide,"
                    + " SAPPTabIconRemoteURL: '', SAPPTabContentID: 'demo-doc', " + tabSettings + "}]}");
        }
        // bindServices adds ContentService first, so get(0) is the content service, and it exists
        // only after binding.
        AppHost.bindServices();
        ((ContentService) AppHost.services.get(0).get()).updateContentState(new DocumentIdentifier("demo-doc", 1),
                ContentState.INSTALLED, folder.getPath(), null);
        // The launcher hands over to the tabbed activity, since no museum documents exist; the
        // cast fails if it lands elsewhere.
        tabs = (SOPHiATabbedActivity) AppHost.launch(SOPHiAndroidActivity.class);
        tabs.getTabHost().setCurrentTabByTag("Tour");
        AppHost.idle();
        // The tab's activity is looked up only after the looper has run the tab switch.
        tab = (EmbeddedDocumentActivity) tabs.getCurrentActivity();
    }

    /** English, its start screen, the city tour and its intro, played to its end: the tour's list. */
    void openCityTour() throws Exception {
        openTab("", null);
        // Language list, then the language's start screen, the tour list and the tour's start
        // screen, whose Start plays intro presentation 51; completing it shows the tour's list.
        tap("English");
        tap("Start");
        tap("City tour");
        tap("Start");
        complete(started(GuidingPresentationActivity.class, 51));
    }

    /** What the tab shell shows (title and the tab's screen), without the tab labels. */
    List<String> screen() {
        // Copied because removeAll changes the list, and it removes every occurrence, so a screen
        // text equal to "Info" or "Tour" is dropped too.
        List<String> texts = new ArrayList<>(AppHost.visibleTexts(tabs));
        texts.removeAll(asList("Info", "Tour"));
        return texts;
    }

    /** Taps the list row or button of the tab that shows the text. */
    void tap(String text) {
        // Starts from the first view showing the text and walks up: a ListView child is clicked as
        // an item at its position, otherwise the first ancestor with a click listener is clicked.
        for (View v = AppHost.view(tab, text); ; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                break;
            } else if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
        }
        AppHost.idle();
    }

    void press(int... views) {
        for (int view : views) {
            // Clicks the views in the given order and runs the looper once, after the last one.
            tab.findViewById(view).performClick();
        }
        AppHost.idle();
    }

    void back() {
        tabs.onBackPressed();
        AppHost.idle();
    }

    /** Checks the activity started last: its class, and the presentation and language handed to it; returns its intent. */
    Intent started(Class<? extends Activity> type, int presentationId) {
        // Consumes the started intent, so each activity start can be checked only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(presentationId, intent.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO).getInt("SOPHiAndroid.presentationId"));
        assertEquals("en", intent.getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        return intent;
    }

    /** The presentation started for a result ends completed. */
    void complete(Intent presentation) {
        // The state is written into the intent's own bundle, and that same intent is returned as
        // the result data, so the tab reads COMPLETE.
        presentation.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO).putString("SOPHiAndroid.presentationState", "COMPLETE");
        shadowOf(tab).receiveResult(presentation, Activity.RESULT_OK, presentation);
        AppHost.idle();
    }

    @Test
    public void languagesAreListedAndTheChosenOneIsActivated() throws Exception {
        openTab("", null);
        Document document = tab.getContentService().getDocument(new DocumentIdentifier("demo-doc", 1));
        // Languages are listed by display name under the "Audio tour" title.
        assertEquals(asList("Audio tour", "Deutsch", "English"), screen());
        tap("English");
        assertEquals("en", document.getActiveLanguageCode());
        // English has a help presentation: its start screen, whose help is handed the language
        assertEquals(asList("Audio tour", "Start", "Help"), screen());
        tap("Help");
        started(GuidingPresentationActivity.class, 50);

        // Back from the English start screen returns to the language list.
        back();
        tap("Deutsch");
        // German has no help presentation and one tour, which opens at once
        assertEquals("de", document.getActiveLanguageCode());
        // The German tour's name is shown without a start screen in between.
        assertEquals(asList("Rundgang"), screen());
    }

    @Test
    public void toursAreListedATourPlaysItsIntroOnceAndBackWalksBack() throws Exception {
        openTab("", null);
        tap("English");
        tap("Start");
        // Tours are ordered by sort hint: city (1), then garden (2).
        assertEquals(asList("Audio tour", "City tour", "Garden tour"), screen());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.listview_banner).getVisibility());
        tap("City tour");
        assertEquals(asList("City tour", "Start", "Help"), screen());
        tap("Start");
        complete(started(GuidingPresentationActivity.class, 51));
        // the tour's children, sorted, under its banner; the intro is not played again
        assertEquals(asList("City tour", "Plug-in room", "Keypad room", "Fountain", "Bronze, 1900"), screen());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.listview_banner).getVisibility());
        // Nothing more was started, so the intro isn't replayed on reaching the list.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Each back step undoes one screen: tour list, tour start, tours, language start,
        // languages, then the previous tab "Info".
        back();
        assertEquals(asList("City tour", "Start", "Help"), screen());
        back();
        // subList skips the title row.
        assertEquals(asList("City tour", "Garden tour"), screen().subList(1, 3));
        back();
        assertEquals(asList("Audio tour", "Start", "Help"), screen());
        back();
        assertEquals(asList("Audio tour", "Deutsch", "English"), screen());
        back();
        assertEquals("Info", tabs.getTabHost().getCurrentTabTag());
    }

    @Test
    public void rowsWithTheSameSortHintAndNoAccessCodeAreListedByIdentifier() throws Exception {
        // Arch and Bench share sort hint 0 and have no access code, so they come before the
        // plug-in room (hint 1) and are ordered by identifier, "arch" before "bench".
        openTab("INSERT INTO sacoentity (id,type,sacolanguage_language_id,sacocontainer_parentcontainer_id,displayname,identifier,sorthint)"
                + " VALUES (24,'SACOExhibitContainer',1,10,'Arch','arch',0), (25,'SACOExhibitContainer',1,10,'Bench','bench',0);\n", null);
        tap("English");
        tap("Start");
        tap("City tour");
        tap("Start");
        complete(started(GuidingPresentationActivity.class, 51));
        assertEquals(asList("City tour", "Arch", "Bench", "Plug-in room"), screen().subList(0, 4));
    }

    @Test
    public void aReusedRowKeepsNoThumbnailOfItsFormerItem() throws Exception {
        // the city tour has a thumbnail (a cached PNG), the garden tour none
        openTab("INSERT INTO sacoasset (id,type,identifier,sacoaimage__iscached,sacoaimage__imagedata) VALUES (61,'SACOAThumbnailImage','thumb',1,"
                + "'[\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==\"]');\n"
                + "UPDATE sacoentity SET sacoathumbnailimage_thumbnail_id=61 WHERE id=10;\n", null);
        tap("English");
        tap("Start");
        android.widget.ListView list = tab.findViewById(R.id.listview_list);
        // the list reuses the city tour's row, its thumbnail still loading, for the garden tour
        ListItem row = (ListItem) list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        // A second fresh row for the city tour shows when the thumbnail has loaded; by then the
        // reused row must still have no icon.
        ListItem other = (ListItem) list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.await(() -> other.getIconDrawable() instanceof BitmapDrawable));
        assertNull(row.getIconDrawable());
    }

    @Test
    public void aListLeftForAnotherScreenLeavesNoLayoutListenersBehind() throws Exception {
        openTab("", null);
        tap("English");
        tap("Start");
        // the list's banner registers its listener once loaded, as each row does
        assertTrue(AppHost.await(() -> ((ImageView) tab.findViewById(R.id.listview_banner)).getDrawable() != null));
        // Counted once the banner has loaded, so leaving for the tour and coming back must give
        // the same count.
        int listeners = layoutListeners();
        tap("City tour");
        back();
        assertTrue(AppHost.await(() -> ((ImageView) tab.findViewById(R.id.listview_banner)).getDrawable() != null));
        assertEquals(listeners, layoutListeners());
    }

    /** The global layout listeners of the tab's window. */
    int layoutListeners() {
        // Reads the private listener list of the window's ViewTreeObserver by reflection.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(tab.getWindow().getDecorView().getViewTreeObserver(),
                "mOnGlobalLayoutListeners"), "size");
    }

    @Test
    public void anExhibitAutoStartsItsFirstPresentationThenListsTheOthers() throws Exception {
        openCityTour();
        tap("Fountain");
        // The fountain auto-starts its first presentation (30, sort hint 1); once it completes,
        // only Details is listed.
        complete(started(StandardPresentationActivity.class, 30));
        // the second one only, under the exhibit's banner with its title and description
        assertEquals(asList("Fountain", "Details", "Fountain", "Bronze, 1900"), screen());
        tap("Details");
        started(StandardPresentationActivity.class, 31);
    }

    @Test
    public void theKeypadOpensTheEntityOfATypedCodeAndRefusesOthers() throws Exception {
        openCityTour();
        tap("Keypad room");
        assertEquals(asList("Keypad room", "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "OK"), screen());
        View ok = tab.findViewById(R.id.keypad_select);
        // 9 matches no access code, so OK stays disabled, and pressing it leaves the keypad with 9
        // still typed.
        press(R.id.keypad_nine);
        assertFalse(ok.isEnabled());
        press(R.id.keypad_select);
        assertEquals(asList("Keypad room", "9"), screen().subList(0, 2));
        // Clear, then 7, the statue's access code: OK is enabled and opens the statue with its
        // presentation Marble.
        press(R.id.keypad_clear, R.id.keypad_seven);
        assertTrue(ok.isEnabled());
        press(R.id.keypad_select);
        assertEquals(asList("Statue", "Marble"), screen());
    }

    @Test
    public void thePlugInShowsItsBundleAndHandlesItsActions() throws Exception {
        openCityTour();
        tap("Plug-in room");
        File index = new File(tab.getExternalFilesDir(null), "SOPHiA/Demo.sophia/Attach/plugin/index.html");
        // The page is the plug-in bundle's index.html inside the installed document folder.
        List<String> plugIn = asList("[page] " + Uri.fromFile(index)); // the page alone, without tabs and navigation
        assertEquals(plugIn, screen());
        WebView page = (WebView) tab.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();

        plugIn(page, "presentExhibit/statue");
        assertEquals(asList("Statue", "Marble"), screen());
        back();
        plugIn(page, "presentContainer/keypad-room");
        assertEquals("Keypad room", screen().get(0));
        back();
        assertEquals(plugIn, screen());
        plugIn(page, "presentEntity/details");
        started(StandardPresentationActivity.class, 31);
        plugIn(page, "didPressSettingsButton");
        assertEquals(StoreSettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        plugIn(page, "didPressKeyPadButton");
        assertEquals(asList("Plug-in room", "1"), screen().subList(0, 2));
        back();
        // One level of percent decoding: "50%2525" is logged as "50%25".
        plugIn(page, "log/50%2525");
        assertEquals("50%25", ShadowLog.getLogsForTag("AttachLog").get(0).msg);
        plugIn(page, "didPressNavBackButton");
        assertEquals(asList("City tour", "Plug-in room"), screen().subList(0, 2));
    }

    @Test
    public void thePlugInPausedBeforeItsPageFinishedIsInitializedWhenItDoes() throws Exception {
        openCityTour();
        tap("Plug-in room");
        WebView page = (WebView) tab.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // Paused and resumed before the page reports it has finished loading; the later
        // onPageFinished must still load the plug-in's init script.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("SOPHiAttach."));
    }

    /** The plug-in's page asks for an sa:// action. */
    static void plugIn(WebView page, String action) {
        // Calls the page's client directly, as the WebView would for a link the page opens.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sa://" + action);
        AppHost.idle();
    }

    @Test
    public void theMiddleButtonSwitchesToTheSecondaryModule() throws Exception {
        // the city tour's secondary module: the keypad
        openCityTour();
        // The city tour names the keypad as its secondary module, so the middle button switches
        // between the list and the keypad.
        View middle = tabs.getNavigationBar().getMiddleButton();
        middle.performClick();
        AppHost.idle();
        assertEquals(asList("City tour", "1"), screen().subList(0, 2));
        middle.performClick();
        AppHost.idle();
        assertEquals(asList("City tour", "Plug-in room"), screen().subList(0, 2));

        // recreated (as when rotated), the tab shows its switch again
        Bundle saved = new Bundle();
        // Saved state is restored into a new shell built from the same intent, as Android does
        // when it recreates an activity.
        tabs.onSaveInstanceState(saved);
        tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class, tabs.getIntent()).setup(saved).get();
        AppHost.idle();
        tabs.getNavigationBar().getMiddleButton().performClick();
        AppHost.idle();
        assertEquals(asList("City tour", "1"), screen().subList(0, 2));
    }

    @Test
    public void theTabsKeypadSwitchShowsTheDocumentsKeypad() throws Exception {
        // The tab's keypad switch shows the middle button even on the language list; the title is
        // the tab's navigation title "Guide".
        openTab("", "SAPPTabKeypadSwitch: true");
        View middle = tabs.getNavigationBar().getMiddleButton();
        assertEquals(View.VISIBLE, middle.getVisibility());
        middle.performClick();
        AppHost.idle();
        assertEquals(asList("Guide", "1"), screen().subList(0, 2));
        middle.performClick();
        AppHost.idle();
        assertEquals(asList("Guide", "Deutsch", "English"), screen());
    }

    @Test
    public void aKeypadOverrideTabShowsTheDocumentsGlobalKeypad() throws Exception {
        // The tab opens at the document's global keypad with no toast.
        openTab("", "SAPPTabKeypadOverride: true");
        assertEquals(asList("Guide", "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "OK"), screen());
        assertNull(ShadowToast.getLatestToast());
        // the fountain's code, from the document's codes
        press(R.id.keypad_one, R.id.keypad_two, R.id.keypad_select);
        started(StandardPresentationActivity.class, 30);
    }

    @Test
    public void aDocumentThatFailsValidationIsNotOpened() throws Exception {
        // Changing the stored model version makes the document fail validation, so it isn't
        // opened, no fragment is added and the screen is empty.
        openTab("UPDATE _sophia_model_versions SET version='1.0';\n", null);
        assertFalse(tab.getContentService().getDocument(new DocumentIdentifier("demo-doc", 1)).isOpen());
        assertNull(tab.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(asList(), screen());
    }
}
