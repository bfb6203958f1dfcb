/*
 * Exercises museum mode under Robolectric: tests write a SOPHiA folder on emulated external
 * storage with a config file and document folders built by TestDocuments, then launch an entry
 * activity through AppHost and follow the activities each step starts. Assertions read the texts
 * on screen, the active document and language kept in AppState, started intents, dialogs and files
 * written to disk. Services are bound before each test. The SQL of one language is built by
 * language, whose entity ids every later id check depends on. The clicking helpers call
 * AppHost.idle after their clicks, so queued work and started activities are in place before the
 * next assertion.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Museum mode: the documents of the external SOPHiA/ folder, browsed stand-alone, and the admin menu. */
@RunWith(RobolectricTestRunner.class)
public class MuseumTest {

    /**
     * Folder under the emulated external storage that museum fills; some tests write into it
     * without calling museum, so it then lacks the config file.
     */
    private final File sophia = new File(Environment.getExternalStorageDirectory(), "SOPHiA");
    private final Application app = RuntimeEnvironment.getApplication();

    /** A language's tour (keypad as second access module), its exhibit and the exhibit's presentation; ids from 10 * language. */
    private static String language(int l, String name, String code, Integer help) {
        // Entity ids derive from the language id: for l = 2, t = 20 gives tour 20, exhibit 21,
        // talk 22 and help presentation 23. The exhibit's parent is the tour, and the two join
        // tables link talk and exhibit in both directions. help is concatenated unquoted, so null
        // becomes SQL NULL and 23 points the language at its own help presentation. The uistrings
        // JSON carries an imprint whose HTML contains the language code, which one test reads back
        // from the imprint page.
        int t = 10 * l;
        return "INSERT INTO sacolanguage (id,type,displayname,langcode,uistrings,sacoguidingpresentation_helppresentation_id) VALUES ("
                + l + ",'SACOLanguage','" + name + "','" + code + "','{\"listCellStyle\":\"classic\",\"imprint.content.html\":\"<p>Imprint "
                + code + "</p>\"}'," + help + ");\n"
                + "INSERT INTO sacoentity (id,type,displayname,identifier,accesscode,sorthint,sacolanguage_language_id,sacocontainer_parentcontainer_id,"
                + "custom0name,custom0value) VALUES (" + t + ",'SACOTourContainer','Tour " + code + "','tour',NULL,1," + l + ",NULL,'secondaryAccessModule','keypad'),"
                + "(" + (t + 1) + ",'SACOExhibit','Exhibit " + code + "','exhibit','1',1," + l + "," + t + ",NULL,NULL),"
                + "(" + (t + 2) + ",'SACOStandardPresentation','Talk " + code + "','talk',NULL,1," + l + ",NULL,NULL,NULL),"
                + "(" + (t + 3) + ",'SACOGuidingPresentation','Help " + code + "','help',NULL,1," + l + ",NULL,NULL,NULL);\n"
                + "INSERT INTO sacostandardpresentation_exhibits___sacoexhibit_presentations VALUES (" + (t + 2) + "," + (t + 1) + ");\n"
                + "INSERT INTO sacoexhibit_presentations___sacostandardpresentation_exhibits VALUES (" + (t + 1) + "," + (t + 2) + ");\n";
    }

    /** Museum mode on, the external folder with its config and a document of that name per name given (English only). */
    private void museum(String... names) throws Exception {
        // Set before any activity is launched, so the screens started afterwards find museum mode
        // on.
        AppState.setMuseumMode(app, true);
        sophia.mkdirs();
        // The config is only an empty JSON object; the last test shows that without this file
        // document management lists no documents.
        Files.write(new File(sophia, "SOPHiA-Config.json").toPath(), "{}".getBytes());
        for (String name : names) {
            // Each name becomes a folder name.sophia holding a document called name at version 1
            // with English only, so its ids are 1 and 10 to 13.
            TestDocuments.build(new File(sophia, name + ".sophia"), name, 1, language(1, "English", "en", null));
        }
    }

    /** Clicks the row of the list that shows the text. */
    private static void clickRow(Activity activity, String text) {
        // Walks up from the view showing the text until its parent is an AdapterView, so the click
        // reaches the whole row at its real position. A text outside any list ends the walk in an
        // exception instead of a click.
        View row = AppHost.view(activity, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // performItemClick runs the list's item-click listener as a tap would; the id passed is 0,
        // as no test here depends on it.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppHost.idle();
    }

    @Before
    public void services() {
        // Bound before every test; aTourRecreatedWhileItsIntroPlaysShowsItsModulesAfterIt also
        // takes the content service from AppHost.services.
        AppHost.bindServices();
    }

    @Test
    public void withoutDocumentsTheSelectionGoesBackToTheStartWhichShowsTheTabs() throws Exception {
        // Folder and config exist but hold no document, so the document selection gives way to the
        // tabbed start screen.
        museum();
        Activity start = AppHost.launch(DocumentSelection.class);
        assertTrue(start instanceof SOPHiATabbedActivity);
        assertEquals(asList("Information", "Info", "Tour"), AppHost.visibleTexts(start));
    }

    @Test
    public void oneDocumentOpensAtItsTourThenItsExhibitAndPresentation() throws Exception {
        // With one document in one language the launcher skips both the document list and the
        // language choice, opens the tour directly and records that document and English as
        // active.
        museum("museum-doc");
        ContainerViewActivity tour = (ContainerViewActivity) AppHost.launch(SOPHiAndroidActivity.class);
        assertEquals(asList("Tour en", "Exhibit en"), AppHost.visibleTexts(tour));
        assertEquals(new DocumentIdentifier("museum-doc", 1), AppState.getActiveDocumentIdentifier(app));
        assertEquals("en", AppState.getActiveLanguageCode(app));

        // the right button switches to the keypad and back to the list, also once the screen is recreated
        for (Class<?> module : new Class<?>[] {KeypadAccessModule.class, ListAccessModule.class}) {
            tour.navigationBar.getRightButton().performClick();
            AppHost.idle();
            assertTrue(module.isInstance(tour.getSupportFragmentManager().findFragmentById(R.id.content_container)));
        }
        // A second tour activity is built from the same intent and recreated; one click must still
        // bring the keypad, so the recreated screen has kept which second module the tour uses.
        ContainerViewActivity again = Robolectric.buildActivity(ContainerViewActivity.class, tour.getIntent()).setup().recreate().get();
        AppHost.idle();
        again.navigationBar.getRightButton().performClick();
        AppHost.idle();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof KeypadAccessModule);

        // Navigation goes on from the first tour instance; the exhibit screen lists the exhibit
        // and the talk linked to it.
        clickRow(tour, "Exhibit en");
        Activity exhibit = AppHost.followStartedActivities(tour);
        assertEquals(asList("Exhibit en", "Talk en"), AppHost.visibleTexts(exhibit));
        clickRow(exhibit, "Talk en");
        // Tapping the talk starts StandardPresentationActivity; its PresentationInfo bundle
        // carries id 12, the talk of language 1 (10 * 1 + 2).
        Intent presentation = shadowOf(app).getNextStartedActivity();
        assertEquals(StandardPresentationActivity.class.getName(), presentation.getComponent().getClassName());
        assertEquals(12, PresentationInfo.fromBundle(presentation.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);
    }

    @Test
    public void aTourRecreatedWhileItsIntroPlaysShowsItsModulesAfterIt() throws Exception {
        museum();
        // The UPDATE makes help presentation 13 the intro of tour 10, so opening the tour first
        // starts a GuidingPresentationActivity.
        TestDocuments.build(new File(sophia, "intro.sophia"), "intro", 1, language(1, "English", "en", null)
                + "UPDATE sacoentity SET sacocontainer__sacoguidingpresentation_intropresentation_id=13 WHERE id=10;\n");
        // The tour is started by an explicit intent instead of the launcher, so the service is
        // told to rescan the documents and English is activated on the document by hand.
        ContentService service = (ContentService) AppHost.services.get(0).get();
        service.updateAvailableDocuments();
        service.getDocument(new DocumentIdentifier("intro", 1)).activateLanguageByCode("en");
        // The intent carries the container id 10 and the document identifier as a bundle, the two
        // extras a tour screen is opened with.
        Intent intent = new Intent(app, ContainerViewActivity.class).putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, 10)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("intro", 1).getBundle());
        ActivityController<ContainerViewActivity> tour = Robolectric.buildActivity(ContainerViewActivity.class, intent).setup();
        AppHost.idle();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidingPresentationActivity.class.getName(), intro.getComponent().getClassName());

        // the intro's result comes to the recreated tour before its content service connects
        Bundle saved = new Bundle();
        // Pause, save and stop mimic the system tearing the tour down; the new controller is
        // created from the saved bundle and only started, so the intro's result is delivered
        // before resume.
        tour.pause().saveInstanceState(saved).stop();
        tour = Robolectric.buildActivity(ContainerViewActivity.class, intent).create(saved).start();
        shadowOf(tour.get()).receiveResult(intro, Activity.RESULT_OK, new Intent());
        tour.resume().visible();
        AppHost.idle();
        // After resume the tour must show its list and still switch to the keypad, so the returned
        // intro and the saved state have not lost the tour's modules.
        assertEquals(asList("Tour en", "Exhibit en"), AppHost.visibleTexts(tour.get()));
        tour.get().navigationBar.getRightButton().performClick();
        AppHost.idle();
        assertTrue(tour.get().getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof KeypadAccessModule);
    }

    @Test
    public void severalDocumentsAreListedAndAnObsoleteOneIsRefused() throws Exception {
        museum("a-doc", "b-doc");
        // old.sophia is a folder holding only a SOPHiAContent.json that names the document and its
        // version, a format listed as unsupported.
        File old = new File(sophia, "old.sophia");
        old.mkdir();
        Files.write(new File(old, "SOPHiAContent.json").toPath(), "{\"SODocumentName\":\"old\",\"SODocumentVersion\":1}".getBytes());
        Activity list = AppHost.launch(SOPHiAndroidActivity.class);
        // Each row contributes two texts: a readable document shows its name and folder name, the
        // obsolete one its folder name and the unsupported notice; a-doc, b-doc and old come in
        // that order.
        assertEquals(asList("a-doc", "a-doc.sophia", "b-doc", "b-doc.sophia", "old.sophia", "Unsupported document format"),
                AppHost.visibleTexts(list));

        // Choosing the obsolete document shows the refusal dialog and starts no activity.
        clickRow(list, "old.sophia");
        assertEquals("This document is no longer supported.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Choosing a supported document opens its tour, makes it the active document and finishes
        // the list.
        clickRow(list, "b-doc");
        assertTrue(AppHost.followStartedActivities(list) instanceof ContainerViewActivity);
        assertEquals(new DocumentIdentifier("b-doc", 1), AppState.getActiveDocumentIdentifier(app));
        assertTrue(list.isFinishing());
    }

    @Test
    public void anObsoleteDocumentWithoutNameOrVersionDescribesItself() throws Exception {
        // No museum call here: only the folder and an empty JSON file exist.
        File old = new File(sophia, "old.sophia");
        old.mkdirs();
        Files.write(new File(old, "SOPHiAContent.json").toPath(), "{}".getBytes());
        // With name and version missing from the JSON, readInfo yields a null id and name and zero
        // version, languages and tours, and toString shows these values.
        assertEquals("DocumentInfo { path: " + old + ", id: null, name: null, version: 0, languages: 0, tours: 0 }",
                DocumentInfo.readInfo(old, null).toString());
    }

    @Test
    public void aSingleObsoleteDocumentIsListedAndRefused() throws Exception {
        museum();
        File old = new File(sophia, "old.sophia");
        old.mkdir();
        Files.write(new File(old, "SOPHiAContent.json").toPath(), "{\"SODocumentName\":\"old\",\"SODocumentVersion\":1}".getBytes());
        Activity list = AppHost.launch(SOPHiAndroidActivity.class);
        // A single document that is obsolete is still listed rather than opened, unlike a single
        // readable one, and choosing it gives the same refusal.
        assertEquals(asList("old.sophia", "Unsupported document format"), AppHost.visibleTexts(list));
        clickRow(list, "old.sophia");
        assertEquals("This document is no longer supported.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aLanguageWithHelpOpensItsStartScreenAndTheInfoDecorationItsImprint() throws Exception {
        museum();
        // English has no help presentation; Deutsch points at 23, the help presentation of
        // language 2 (10 * 2 + 3).
        TestDocuments.build(new File(sophia, "multi.sophia"), "multi", 1,
                language(1, "English", "en", null) + language(2, "Deutsch", "de", 23));
        Activity languages = AppHost.launch(SOPHiAndroidActivity.class);
        // Deutsch is listed before English although its language id is higher.
        assertEquals(asList("Deutsch", "English"), AppHost.visibleTexts(languages));

        // Clicking the row's decorator, not the row, opens the imprint; its WebView is loaded with
        // the imprint HTML from the Deutsch uistrings.
        row(languages, "Deutsch").getDecorator().performClick();
        Activity imprint = AppHost.followStartedActivities(languages);
        assertEquals(asList("Imprint"), AppHost.visibleTexts(imprint));
        WebView page = (WebView) ((ImprintActivity) imprint).getSupportFragmentManager().findFragmentById(R.id.content_container).getView();
        assertEquals("<p>Imprint de</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

        // Clicking the row itself opens a start screen with Start and Help buttons, because
        // Deutsch has a help presentation; English, without one, goes straight to its tour in the
        // next test.
        clickRow(languages, "Deutsch");
        Activity start = AppHost.followStartedActivities(languages);
        assertEquals(asList("Deutsch", "Start", "Help"), AppHost.visibleTexts(start));
        // The start button opens the German tour and makes de the active language.
        start.findViewById(R.id.start_button).performClick();
        Activity tour = AppHost.followStartedActivities(start);
        assertEquals(asList("Tour de", "Exhibit de"), AppHost.visibleTexts(tour));
        assertEquals("de", AppState.getActiveLanguageCode(app));
    }

    @Test
    public void anotherLanguageChosenAfterGoingBackOpensItsOwnTour() throws Exception {
        museum();
        TestDocuments.build(new File(sophia, "multi.sophia"), "multi", 1,
                language(1, "English", "en", null) + language(2, "Deutsch", "de", null));
        Activity languages = AppHost.launch(SOPHiAndroidActivity.class);
        clickRow(languages, "English");
        Activity tour = AppHost.followStartedActivities(languages);
        assertEquals(asList("Tour en", "Exhibit en"), AppHost.visibleTexts(tour));
        // The language list is still there after the English tour was opened, and choosing Deutsch
        // opens the tour of language 2 instead of the English one.
        clickRow(languages, "Deutsch");
        tour = AppHost.followStartedActivities(languages);
        assertEquals(asList("Tour de", "Exhibit de"), AppHost.visibleTexts(tour));
    }

    @Test
    public void theBatteryDoubleTapAsksForThePinAndOnlyTheRightOneOpensTheAdminMenu() throws Exception {
        museum("museum-doc");
        Activity tour = AppHost.launch(SOPHiAndroidActivity.class);
        clickRow(tour, "Exhibit en");
        ExhibitViewActivity exhibit = (ExhibitViewActivity) AppHost.followStartedActivities(tour);

        // A double tap on the exhibit's right button opens the PIN screen.
        doubleTap(exhibit.navigationBar.getRightButton());
        Activity pin = AppHost.followStartedActivities(exhibit);
        assertTrue(pin instanceof AdminAuthenticationActivity);
        // A wrong PIN finishes the PIN screen without starting anything, so the menu needs a fresh
        // double tap.
        enter(pin, 1, 2, 3, 4);
        assertTrue(pin.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        doubleTap(exhibit.navigationBar.getRightButton());
        pin = AppHost.followStartedActivities(exhibit);
        // 0512 is accepted here and opens the admin menu, the code that the next test shows an
        // external config can replace.
        enter(pin, 0, 5, 1, 2);
        Activity admin = AppHost.followStartedActivities(pin);
        assertEquals(asList("Administration", "Sophia v1.0 (0)", "Reset app", "Quit app", "Export statistics", "Synchronise",
                "Manage content"), AppHost.visibleTexts(admin));
    }

    @Test
    public void theAdminCodeOfTheExternalConfigReplacesTheDefaultOne() throws Exception {
        museum();
        // The override sets the admin code to 4711; afterwards 0512 finishes the PIN screen
        // without result and only 4711 reaches AdminActivity.
        AppHost.overrideConfig("{SAPPConfigGlobal: {SAPPGlobalAdminCode: '4711'}}");
        Activity pin = AppHost.launch(AdminAuthenticationActivity.class);
        enter(pin, 0, 5, 1, 2);
        assertTrue(pin.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused PIN finishes its activity, so the second attempt launches a new one.
        pin = AppHost.launch(AdminAuthenticationActivity.class);
        enter(pin, 4, 7, 1, 1);
        assertTrue(AppHost.followStartedActivities(pin) instanceof AdminActivity);
    }

    @Test
    public void resetForgetsTheLanguageAndGoesToTheStartAndQuitGoesToTheBackground() throws Exception {
        museum("museum-doc");
        AppHost.launch(SOPHiAndroidActivity.class);
        assertEquals("en", AppState.getActiveLanguageCode(app));
        Activity admin = AppHost.launch(AdminActivity.class);
        // Confirming reset clears the active language and starts the launcher activity again.
        confirm(admin, R.id.app_reset);
        assertNull(AppState.getActiveLanguageCode(app));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(SOPHiAndroidActivity.class.getName(), start.getComponent().getClassName());

        // Confirming quit moves the task to the back without finishing the admin activity.
        confirm(admin, R.id.app_end);
        assertTrue(shadowOf(admin).isTaskMovedToBack());
    }

    @Test
    public void exportWritesTheRecordedPlaysToTheFolderSetWithMuseumMode() throws Exception {
        // No museum call: museum mode is switched on by clicking its entry on the store settings
        // screen.
        Activity settings = AppHost.launch(StoreSettingsActivity.class);
        AppHost.view(settings, "Museum mode").performClick();
        // Two plays of talk, one completed and one skipped, give the counts 2;1;1;0;0 under the
        // Total, Completed, Skipped, Cancelled and Failed columns of the header.
        PlaybackStateAdapter plays = new PlaybackStateAdapter(app, new DocumentIdentifier("museum-doc", 1), "talk");
        plays.onPlaybackStarted();
        plays.onPlaybackComplete();
        plays.onPlaybackStarted();
        plays.onPlaybackSkipped();

        confirm(AppHost.launch(AdminActivity.class), R.id.export_stats);
        // Only the SOPHiA_stats_ prefix of the file name is matched; the test reads the first
        // match.
        File[] csv = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("SOPHiA_stats_"));
        List<String> lines = Files.readAllLines(csv[0].toPath());
        assertEquals("\"Document\";\"Presentation\";\"Total Plays\";\"Completed\";\"Skipped\";\"Cancelled\";\"Failed\";\"Start Date\";\"End Date\"", lines.get(0));
        // The start and end dates follow at the end of the line and are not compared.
        assertTrue(lines.get(1).startsWith("\"museum-doc\";\"talk\";2;1;1;0;0;"));
    }

    @Test
    public void exportBeforeAnyFolderWasSetWritesToTheAppsFiles() throws Exception {
        // Museum mode is set through AppState here, not the settings screen; one recorded start is
        // enough for exactly one stats file in the app's external files folder.
        museum();
        new PlaybackStateAdapter(app, new DocumentIdentifier("museum-doc", 1), "talk").onPlaybackStarted();
        confirm(AppHost.launch(AdminActivity.class), R.id.export_stats);
        assertEquals(1, app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("SOPHiA_stats_")).length);
    }

    @Test
    public void documentManagementDeletesADocumentSetsTheDefaultAndOpensOne() throws Exception {
        museum("a-doc", "b-doc", "c-doc");
        // A page folder holding content.identifier page:1 is listed as HTML content, version 1,
        // next to the three documents.
        new File(sophia, "page").mkdir();
        Files.write(new File(sophia, "page/content.identifier").toPath(), "page:1".getBytes());
        Activity list = AppHost.launch(SOPHiAndroidActivity.class);
        // Opening a-doc makes it the active document, shown with the yellow bulb, while the other
        // two show grey ones.
        clickRow(list, "a-doc");
        AppHost.followStartedActivities(list);
        Activity admin = AppHost.launch(AdminActivity.class);
        admin.findViewById(R.id.manage_contents).performClick();
        Activity documents = AppHost.followStartedActivities(admin);
        assertEquals(asList(R.drawable.icon_bulb_yellow, R.drawable.icon_bulb_grey, R.drawable.icon_bulb_grey), bulbs(documents));

        // The Bearbeiten button switches the list to editing, in which its label reads Fertig and
        // the decorators delete.
        AppHost.view(documents, "Bearbeiten").performClick();
        assertEquals(View.INVISIBLE, row(documents, "page").getDecorator().getVisibility()); // HTML content has no delete
        // Deleting c-doc after confirmation removes its row and its folder on disk.
        row(documents, "c-doc").getDecorator().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(asList("Documents", "Fertig", "a-doc", "a-doc.sophia", "b-doc", "b-doc.sophia", "page",
                "HTML Content, Version 1"), AppHost.visibleTexts(documents));
        assertFalse(new File(sophia, "c-doc.sophia").exists());

        // Leaving editing mode makes the decorator open the document's info screen instead of
        // deleting.
        AppHost.view(documents, "Fertig").performClick();
        row(documents, "b-doc").getDecorator().performClick();
        Activity info = AppHost.followStartedActivities(documents);
        // Setting b-doc as default returns to the list, where it shows the blue bulb; a-doc stays
        // yellow as the active one, and c-doc is gone.
        info.findViewById(R.id.button_set_default).performClick();
        documents = AppHost.followStartedActivities(info);
        assertEquals(asList(R.drawable.icon_bulb_yellow, R.drawable.icon_bulb_blue), bulbs(documents));

        row(documents, "b-doc").getDecorator().performClick();
        info = AppHost.followStartedActivities(documents);
        // Opening from the info screen starts b-doc's tour and makes it the active document.
        info.findViewById(R.id.button_open).performClick();
        assertTrue(AppHost.followStartedActivities(info) instanceof ContainerViewActivity);
        assertEquals(new DocumentIdentifier("b-doc", 1), AppState.getActiveDocumentIdentifier(app));
    }

    @Test
    public void withoutTheExternalConfigDocumentManagementListsNoDocuments() {
        // Museum mode without the folder or its config: document management shows only its title.
        AppState.setMuseumMode(app, true);
        Activity admin = AppHost.launch(AdminActivity.class);
        admin.findViewById(R.id.manage_contents).performClick();
        assertEquals(asList("Documents"), AppHost.visibleTexts(AppHost.followStartedActivities(admin)));
    }

    /**
     * Unlike clickRow this walks up to the nearest ListItem, giving access to the row's decorator
     * and icon.
     */
    private static ListItem row(Activity activity, String text) {
        View row = AppHost.view(activity, text);
        while (!(row instanceof ListItem)) row = (View) row.getParent();
        return (ListItem) row;
    }

    /** The resources of the bulbs shown by the document rows. */
    private static List<Integer> bulbs(Activity documents) {
        // Names no longer shown are skipped, so a deleted document shortens the result; each
        // icon's bitmap is traced back through its Robolectric shadow to the drawable resource it
        // was created from.
        List<Integer> bulbs = new ArrayList<>();
        for (String name : new String[] {"a-doc", "b-doc", "c-doc"}) {
            if (!AppHost.visibleTexts(documents).contains(name)) continue;
            bulbs.add(shadowOf(((BitmapDrawable) row(documents, name).getIconDrawable()).getBitmap()).getCreatedFromResId());
        }
        return bulbs;
    }

    /** Presses the button and confirms its dialog. */
    private static void confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void doubleTap(View view) {
        // Events carry explicit times from the current uptime: two taps 100 ms apart, each a down
        // followed 10 ms later by an up at point (1, 1).
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        AppHost.idle();
    }

    /**
     * Indexed by digit, so KEYS[0] is the zero key and enter(pin, 0, 5, 1, 2) presses zero, five,
     * one and two.
     */
    private static final int[] KEYS = {R.id.keypad_zero, R.id.keypad_one, R.id.keypad_two, R.id.keypad_three, R.id.keypad_four,
            R.id.keypad_five, R.id.keypad_six, R.id.keypad_seven, R.id.keypad_eight, R.id.keypad_nine};

    /** Enters the digits on the keypad and presses OK. */
    private static void enter(Activity activity, int... digits) {
        // A digit outside 0 to 9 throws an ArrayIndexOutOfBoundsException before OK is pressed.
        for (int digit : digits) activity.findViewById(KEYS[digit]).performClick();
        activity.findViewById(R.id.keypad_select).performClick();
        AppHost.idle();
    }
}
