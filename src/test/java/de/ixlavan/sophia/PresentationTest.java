/*
 * Robolectric tests that build a demo document from SQL rows and media files, register it as
 * installed with the content service, open the tour tab, and drive presentations by clicking rows
 * in the tab's list. Robolectric only records the intents for activities that get started, so next
 * launches each one by hand, and returnTo passes its result back to the activity that started it.
 * Time moves only through play, which runs the main looper for a given span. The media durations
 * registered in setup decide when playback ends. Each MediaPlayer created is kept in players in
 * creation order, so tests can index them. All tests share the rows and ids that openTheTour sets
 * up.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.MediaWidget;
import de.ixlavan.sophia.widget.PlayerOverlay;
import de.ixlavan.sophia.widget.SwipeDisplay;
import de.ixlavan.sophia.widget.VideoSurface;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/** Presentations chosen in the Tour tab's list, played with Robolectric's MediaPlayer told about the document's media. */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

    /**
     * The Robolectric application; its files directory holds both the built document and the
     * data/stats.json that museum mode writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the ShadowMediaPlayer create listener, so index 0 is the first player a test
     * creates. A player made again after the activity resumes shows up as index 1.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The document tab's activity, set once the tour has loaded; choose reads the list from it.
     */
    private EmbeddedDocumentActivity tab;

    /** A presentation: id, type, name, sort hint, container, autostart, autodismiss, presentable, intro, outro. */
    private static String p(int id, String type, String name, int sort, String parent, int start, int dismiss, String presentable,
                            String intro, String outro) {
        // Positional indexes reuse arguments: '%2$s%1$d' builds the identifier from type and id,
        // so p(30, "Standard", ...) gives "Standard30", the key the museum-mode test reads from
        // stats.json. parent, presentable, intro and outro are strings so "NULL" can be passed
        // unquoted. Language is always 1, and enableui and showprogress are always 1.
        return String.format("INSERT INTO sacoentity (id,type,displayname,identifier,sorthint,sacolanguage_language_id,"
                + "sacocontainer_parentcontainer_id,sacopresentation__autostart,sacopresentation__autodismiss,sacopresentation__enableui,"
                + "sacopresentation__showprogress,sacopresentation__sacopresentable_presentable_id,"
                + "sacostandardpresentation__sacoguidingpresentation_intro_id,sacostandardpresentation__sacoguidingpresentation_outro_id)"
                + " VALUES (%d,'SACO%sPresentation','%s','%2$s%1$d',%d,1,%s,%d,%d,1,1,%s,%s,%s);\n",
                id, type, name, sort, parent, start, dismiss, presentable, intro, outro);
    }

    /** A single image presentable of the presentation: its audio track, animated for the seconds given (0: not). */
    private static String image(int id, int presentation, int audio, int animated) {
        // The identifier is 'i' plus the id. The animated flag is 1 only when seconds is above 0,
        // so image(49, 39, 50, 2) stores flag 1 and duration 2, and image(40, 30, 50, 0) stores 0
        // and 0.
        return String.format("INSERT INTO sacopresentable (id,type,identifier,sacopresentation_presentation_id,sacopsingleimage__animated,"
                + "sacopsingleimage__animationduration,sacopsingleimage__sacoaaudiotrack_audiotrack_id) VALUES (%d,'SACOPSingleImage','i%1$d',%d,%d,%d,%d);\n",
                id, presentation, animated > 0 ? 1 : 0, animated, audio);
    }

    @Before
    public void openTheTour() throws Exception {
        // Rows 33 (Goodbye) and 35 (More) have no container, so they are reached only as Course's
        // outro and as its additional presentation. Missing's audio 54 points at Audio/m.mp3,
        // which is not in the file list passed to build and gets no media info below, so it ends
        // in ERROR. Slides has two images (51, 55), a 2-second animation and the
        // imageSwipe/imageZoom custom fields. Exhibit Vase autostarts its first presentation, Jug,
        // which is linked through both join tables.
        File doc = TestDocuments.build(new File(app.getFilesDir(), "Demo.sophia"), "Demo", 1,
                "INSERT INTO sacolanguage (id,type,displayname,langcode,uistrings) VALUES (1,'SACOLanguage','English','en','{}');\n"
                + "INSERT INTO sacoentity (id,type,displayname,identifier,sacolanguage_language_id,sacocontainer_parentcontainer_id,"
                + "sacoastandardimage_image_id) VALUES (10,'SACOTourContainer','Tour','tour',1,NULL,NULL), (12,'SACOExhibitContainer','Room','room',1,10,NULL);\n"
                + p(30, "Standard", "Picture", 1, "10", 1, 1, "40", "NULL", "NULL")
                + p(31, "Guiding", "Welcome", 2, "10", 1, 0, "41", "NULL", "NULL")
                + p(32, "Standard", "Course", 3, "10", 0, 0, "42", "31", "33")
                + p(33, "Guiding", "Goodbye", 0, "NULL", 1, 1, "43", "NULL", "NULL")
                + p(34, "Standard", "Film", 4, "10", 1, 1, "44", "NULL", "NULL")
                + p(35, "Additional", "More", 0, "NULL", 1, 1, "45", "NULL", "NULL")
                + p(36, "Standard", "Missing", 5, "10", 1, 1, "46", "NULL", "NULL")
                + p(37, "Guiding", "Next room", 6, "10", 1, 0, "47", "NULL", "NULL")
                + p(38, "Standard", "Hall", 0, "12", 1, 1, "NULL", "37", "NULL")
                + p(39, "Standard", "Slides", 7, "10", 1, 1, "49", "NULL", "NULL")
                + "UPDATE sacoentity SET sacoastandardimage_image_id=51 WHERE id=32;\n"
                + "UPDATE sacoentity SET custom0name='imageSwipe', custom0value='yes', custom1name='imageZoom', custom1value='yes' WHERE id=39;\n"
                + image(40, 30, 50, 0) + image(41, 31, 52, 0) + image(42, 32, 50, 0) + image(43, 33, 50, 0) + image(46, 36, 54, 0)
                + image(47, 37, 50, 0) + image(49, 39, 50, 2)
                + "INSERT INTO sacopresentable (id,type,identifier,sacopresentation_presentation_id,sacopvideo__sacoavideotrack_videotrack_id,"
                + "sacoptranscription__transcriptiontext) VALUES (44,'SACOPVideo','v',34,53,NULL), (45,'SACOPTranscription','t',35,NULL,'<p>Transcript</p>');\n"
                + "INSERT INTO sacoasset (id,type,identifier,documenturl,sacoastandardimage__displayname) VALUES"
                + " (50,'SACOAAudioTrack','a','[\"Audio/a.mp3\"]',NULL), (51,'SACOAStandardImage','i','[\"Image/a.png\"]','a'),"
                + " (52,'SACOAAudioTrack','b','[\"Audio/b.mp3\"]',NULL), (53,'SACOAVideoTrack','v','[\"Video/v.mp4\"]',NULL),"
                + " (54,'SACOAAudioTrack','m','[\"Audio/m.mp3\"]',NULL), (55,'SACOAStandardImage','j','[\"Image/b.png\"]','b');\n"
                + "INSERT INTO sacoastandardimage_singleimagepresentations___sacopsingleimage_images VALUES (51,40), (51,49), (55,49);\n"
                + "INSERT INTO sacoadditionalpresentation_standardpresentations___sacostandardpresentation_additionalpresentations VALUES (35,32);\n"
                + "INSERT INTO sacoentity (id,type,displayname,identifier,sorthint,sacolanguage_language_id,sacocontainer_parentcontainer_id,"
                + "sacoexhibit__autostartfirstpresentation) VALUES (60,'SACOExhibitContainer','Side room','side',8,1,10,0),"
                + " (61,'SACOExhibitContainer','Empty room','empty',9,1,10,0), (62,'SACOExhibit','Vase','vase',10,1,10,1),"
                + " (63,'SACOExhibit','Bare','bare',11,1,10,0);\n"
                + p(64, "Standard", "Statue", 1, "60", 1, 0, "66", "NULL", "NULL") + p(65, "Standard", "Jug", 1, "NULL", 1, 0, "67", "NULL", "NULL")
                + image(66, 64, 50, 0) + image(67, 65, 50, 0)
                + "INSERT INTO sacostandardpresentation_exhibits___sacoexhibit_presentations VALUES (65,62);\n"
                + "INSERT INTO sacoexhibit_presentations___sacostandardpresentation_exhibits VALUES (62,65);\n",
                "Audio/a.mp3", "Audio/b.mp3", "Video/v.mp4", "Image/a.png", "Image/b.png");
        // the media as MediaWidget hands them to its MediaPlayer: the file's Uri (duration, no preparation delay)
        for (String media : new String[] {"Audio/a.mp3:5000", "Audio/b.mp3:3000", "Video/v.mp4:4000"}) {
            // Each entry is path:duration. "Audio/a.mp3:5000" registers 5000 ms for that file's
            // Uri with a preparation delay of 0, so play(5500) always passes the end of a.mp3, and
            // 3500 passes the 3000 ms of b.mp3.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(doc, media.split(":")[0]))),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(media.split(":")[1]), 0));
        }
        // Keeps every player that the app creates, so tests can inspect its shadow state and
        // position.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Binding comes first, because services.get(0) is the ContentService the document is
        // registered with.
        AppHost.bindServices();
        ((ContentService) AppHost.services.get(0).get()).updateContentState(new DocumentIdentifier("demo-doc", 1),
                ContentState.INSTALLED, doc.getPath(), null);
        // Tab 1 is the one whose current activity is the document's EmbeddedDocumentActivity.
        TabActivity tabs = (TabActivity) AppHost.launch(SOPHiAndroidActivity.class);
        tabs.getTabHost().setCurrentTab(1);
        // Runs the posted work so the tour list is filled before it is read.
        AppHost.idle();
        tab = (EmbeddedDocumentActivity) tabs.getCurrentActivity();
        // The tour and room names come first, then rows in sort-hint order (Picture 1, Welcome 2).
        assertEquals(asList("Tour", "Room", "Picture", "Welcome"), AppHost.visibleTexts(tabs).subList(0, 4));
    }

    @Test
    public void aChosenPresentationPlaysToItsEndAndMuseumModeRecordsEachOutcome() throws Exception {
        // With museum mode on, each outcome is counted into data/stats.json, which the end of the
        // test reads.
        AppState.setMuseumMode(app, true);
        Activity picture = choose("Picture").get();
        assertEquals(StandardPresentationActivity.class, picture.getClass());
        assertEquals("en", picture.getIntent().getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        assertEquals("demo-doc", new DocumentIdentifier(picture.getIntent().getBundleExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER)).id);
        // 5500 ms passes the 5000 ms of Picture's a.mp3, so it completes.
        play(5500);
        assertResult(picture, RESULT_OK, PresentationState.COMPLETE);

        Activity canceled = choose("Picture").get();
        play(1000);
        // Back after one second of playback cancels the presentation.
        key(canceled, KeyEvent.KEYCODE_BACK);
        assertResult(canceled, RESULT_CANCELED, PresentationState.CANCELED);
        assertResult(choose("Missing").get(), RESULT_CANCELED, PresentationState.ERROR);
        Activity skipped = choose("Next room").get();
        assertEquals(GuidingPresentationActivity.class, skipped.getClass());
        // The follow-up's play button, pressed while the guiding audio still runs, records a skip.
        skipped.findViewById(R.id.followup_play_button).performClick();
        assertResult(skipped, RESULT_OK, PresentationState.SKIPPED);

        JSONObject stats = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "data/stats.json").toPath())))
                .getJSONObject("demo-doc").getJSONObject("presentables");
        // Picture ran twice, completing once and being cancelled once (2 1 0 1 0). Missing started
        // and failed (1 0 0 0 1). Next room started and was skipped (1 0 1 0 0).
        assertEquals(asList("2 1 0 1 0", "1 0 0 0 1", "1 0 1 0 0"), asList(counts(stats, "Standard30"), counts(stats, "Standard36"),
                counts(stats, "Guiding37")));
    }

    /** Started, completed, skipped, cancelled, error. */
    private static String counts(JSONObject stats, String presentation) throws Exception {
        // Fields are joined in a fixed order: started, completed, skipped, cancelled, error.
        JSONObject s = stats.getJSONObject(presentation);
        return s.getInt("started") + " " + s.getInt("completed") + " " + s.getInt("skipped") + " " + s.getInt("cancelled") + " " + s.getInt("error");
    }

    @Test
    public void aStandardPresentationRunsItsCourseFromIntroToOutro() {
        // Course has autostart 0, intro Welcome (31) and outro Goodbye (33).
        ActivityController<? extends Activity> course = choose("Course");
        ActivityController<? extends Activity> intro = next();
        // A controller launched by hand leaves the starting activity resumed, so it is paused here
        // as the platform would.
        course.pause();
        assertTrue(intro.get().getIntent().getBooleanExtra(GuidingPresentationActivity.EXTRA_INTRO_MODE, false));
        // Welcome plays b.mp3, so 3500 ms passes its 3000 ms end.
        play(3500);
        intro.get().findViewById(R.id.followup_play_button).performClick();
        returnTo(course, intro);
        // Because autostart is 0, Course waits on its summary after the intro returns.
        assertEquals(asList("Start"), AppHost.visibleTexts(course.get())); // the summary
        click(course.get(), "Start");
        play(5500);
        // After playback ends, the guiding list shows the presentation, its additional one, then
        // Continue and Repeat.
        List<String> options = asList("Course", "More", "Continue", "Repeat");
        assertEquals(options, AppHost.visibleTexts(course.get()));

        ((ListView) course.get().findViewById(R.id.guiding_list)).performItemClick(null, 0, 0);
        // Row 0 of the guiding list opens More, an AdditionalPresentationActivity.
        Activity more = next().get();
        assertEquals(AdditionalPresentationActivity.class, more.getClass());
        // The transcription text is loaded into the WebView as data.
        assertEquals("<p>Transcript</p>", shadowOf(find(more.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
        click(course.get(), "Repeat");
        // Repeat creates a new player, so the last one in players is the one that has to be
        // playing.
        assertEquals(STARTED, shadowOf(players.get(players.size() - 1)).getState());
        play(5500);
        assertEquals(options, AppHost.visibleTexts(course.get()));

        click(course.get(), "Continue");
        // Continue starts the outro, Goodbye, which plays a.mp3 for 5000 ms.
        ActivityController<? extends Activity> outro = next();
        course.pause();
        play(5500);
        returnTo(course, outro);
        // Course finishes COMPLETE only after its outro's result comes back.
        assertResult(course.get(), RESULT_OK, PresentationState.COMPLETE);
    }

    @Test
    public void backBeforeTheContentServiceConnectsLeavesAnAdditionalPresentation() {
        // fromBundle(null) still returns an object, here given More's id 35.
        PresentationInfo info = PresentationInfo.fromBundle(null);
        info.id = 35;
        Intent intent = new Intent(app, AdditionalPresentationActivity.class).putExtra(BasePresentationActivity.PRESENTATION_INFO, info.getBundle())
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("demo-doc", 1).getBundle());
        // Only create runs, so the service connection has not been delivered yet when Back is
        // pressed.
        Activity more = Robolectric.buildActivity(AdditionalPresentationActivity.class, intent).create().get();
        more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the connection is still queued
        assertTrue(more.isFinishing());
    }

    @Test
    public void playbackPausesAndResumesWithTheOverlayAndTheActivity() {
        ActivityController<? extends Activity> picture = choose("Picture");
        // The controls overlay starts hidden.
        PlayerOverlay overlay = find(picture.get().getWindow().getDecorView(), PlayerOverlay.class);
        assertFalse(overlay.isVisible());
        play(1000);
        // The first click shows the controls, and play_button then pauses playback.
        overlay.performClick();
        picture.get().findViewById(R.id.play_button).performClick();
        // While paused, ten more seconds must leave the position unchanged.
        int position = players.get(0).getCurrentPosition();
        play(10000);
        assertEquals(PAUSED, shadowOf(players.get(0)).getState());
        assertEquals(position, players.get(0).getCurrentPosition());
        assertEquals(asList("Picture"), AppHost.visibleTexts(picture.get()));

        picture.get().findViewById(R.id.play_button).performClick();
        // Now about 2.5 s of the 5 s have played, so elapsed shows 00:02 and remaining shows
        // -00:02.
        play(1500);
        TextView elapsed = picture.get().findViewById(R.id.time_elapsed);
        // Progress text is updated asynchronously, so it is polled rather than read once.
        assertTrue(AppHost.await(() -> "00:02".equals(elapsed.getText().toString())));
        assertEquals("-00:02", ((TextView) picture.get().findViewById(R.id.time_remaining)).getText().toString());
        play(2000);
        assertFalse(overlay.isVisible()); // the controls hid themselves
        // Hiding the overlay leaves the volume controls view's own visibility at VISIBLE.
        assertEquals(View.VISIBLE, picture.get().findViewById(R.id.volume_controls).getVisibility()); // not the volume bar

        position = players.get(0).getCurrentPosition();
        // Pausing and resuming the activity makes a new player at index 1. It must resume within
        // 50 ms of the old position.
        picture.pause().resume();
        AppHost.idle();
        assertEquals(STARTED, shadowOf(players.get(1)).getState());
        assertEquals(position, players.get(1).getCurrentPosition(), 50);
        // 2.5 + 2 + 1 seconds passes the 5 s end.
        play(1000);
        assertResult(picture.get(), RESULT_OK, PresentationState.COMPLETE);
    }

    @Test
    public void aSkippedGuidingPresentationGoesOnToItsFollowUp() throws Exception {
        Activity welcome = choose("Welcome").get();
        // b.mp3 ends at 3000 ms, and the follow-up dialog names the presentation that comes next.
        play(3500);
        assertEquals(asList("Welcome", "Course"), AppHost.visibleTexts(welcome).subList(0, 2)); // the follow-up dialog
        ((Thread) ReflectionHelpers.getField(find(welcome.getWindow().getDecorView(), MediaWidget.class), "updateThread")).join();
        // Repeat restarts the same player, index 0.
        welcome.findViewById(R.id.followup_repeat_button).performClick();
        play(1000);
        assertEquals(STARTED, shadowOf(players.get(0)).getState());
        TextView elapsed = welcome.findViewById(R.id.time_elapsed); // its progress shows again
        assertTrue(AppHost.await(() -> "00:01".equals(elapsed.getText().toString())));
        // 1 s + 2.5 s passes the 3 s end again.
        play(2500);
        welcome.findViewById(R.id.followup_close_button).performClick();
        play(1000);
        // Closing the dialog leaves no visible texts, but its play button can still be clicked
        // below.
        assertEquals(asList(), AppHost.visibleTexts(welcome));
        welcome.findViewById(R.id.followup_play_button).performClick();
        // Played to the end before the play button, so the result is COMPLETE, not SKIPPED, and
        // Course (id 32) is started.
        assertResult(welcome, RESULT_OK, PresentationState.COMPLETE);
        Activity course = next().get();
        assertEquals(StandardPresentationActivity.class, course.getClass());
        assertEquals(32, PresentationInfo.fromBundle(course.getIntent().getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);

        Activity nextRoom = choose("Next room").get();
        play(1000);
        nextRoom.findViewById(R.id.followup_play_button).performClick();
        // Next room's follow-up is the container holding Hall, the presentation whose intro it is.
        Activity room = next().get();
        assertEquals(ContainerViewActivity.class, room.getClass());
        assertEquals(asList("Room", "Hall"), AppHost.visibleTexts(room));
    }

    @Test
    public void aPresentationBeforeAnEmptyExhibitOrRoomPlays() {
        // Vase autostarts its first presentation, so choosing the exhibit starts Jug (65) at once.
        Activity jug = choose("Vase").get(); // the exhibit's only presentation
        assertEquals(65, PresentationInfo.fromBundle(jug.getIntent().getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);
        // Side room has autostart 0, so no activity starts and choose returns null.
        assertNull(choose("Side room")); // the room's list shows in the tab
        AppHost.idle();
        choose("Statue");
        // Jug's player (0) is never stopped here, so both it and Statue's player (1) are STARTED.
        assertEquals(asList(STARTED, STARTED), asList(shadowOf(players.get(0)).getState(), shadowOf(players.get(1)).getState()));
    }

    @Test
    public void aVideoPlaysOnItsSurface() {
        Activity film = choose("Film").get();
        VideoSurface surface = find(film.getWindow().getDecorView(), VideoSurface.class);
        // Before the surface exists, the player is only INITIALIZED.
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(players.get(0)).getState());
        View button = film.findViewById(R.id.play_button);
        button.performClick(); // before the surface is there: the video plays once it is
        // Robolectric's SurfaceView never creates its surface by itself
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Calling surfaceCreated by hand lets the pending play request start the player.
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(STARTED, shadowOf(players.get(0)).getState());
        // The button's content description now reflects that pressing it would pause.
        assertEquals("Pause", button.getContentDescription());
        // 4500 ms passes the 4000 ms of v.mp4.
        play(4500);
        assertResult(film, RESULT_OK, PresentationState.COMPLETE);
    }

    @Test
    public void volumeKeysChangeTheStreamVolume() {
        Activity picture = choose("Picture").get();
        AudioManager audio = (AudioManager) picture.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(picture, KeyEvent.KEYCODE_VOLUME_UP);
        // Inside the player, one key press raises the stream volume by one step.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar bar = picture.findViewById(R.id.volume_control);
        // The player's bar shows the volume as a percentage of the maximum: at step 8 of 15,
        // round(800 / 15f) gives 53.
        assertEquals(Math.round((volume + 1) * 100f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), bar.getProgress());
        // The player shows no volume dialog of its own.
        assertNull(((VolumeControlledActivity) picture).getSupportFragmentManager().findFragmentByTag("custom volume dialog"));

        // out of the player the volume dialog shows it (the tab has an AudioManager of its own here)
        audio = (AudioManager) tab.getSystemService(Context.AUDIO_SERVICE);
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(tab, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The dialog's bar shows raw steps rather than a percentage, so it equals volume + 1.
        assertEquals(volume + 1, ((SeekBar) tab.getSupportFragmentManager().findFragmentByTag("custom volume dialog").getView()
                .findViewById(R.id.volume_control)).getProgress());
        play(3500);
        // The dialog dismisses itself within 3.5 s.
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("custom volume dialog"));
    }

    @Test
    public void animatedImagesSwipeOnWithTheAudio() {
        Activity slides = choose("Slides").get();
        SwipeDisplay display = find(slides.getWindow().getDecorView(), SwipeDisplay.class);
        // Robolectric draws no frames: the test draws them, as the swipe animates while drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        List<String> shown = new ArrayList<>();
        // Samples the image every 100 ms over the 5 s of a.mp3.
        for (int time = 0; time < 5000; time += 100) {
            play(100);
            slides.getWindow().getDecorView().draw(canvas);
            // centerUri is a private field read by reflection; only its file name is compared.
            String image = new File((String) ReflectionHelpers.getField(display, "centerUri")).getName();
            // An image is added only when it differs from the last one recorded, so the list holds
            // changes, not frames.
            if (!image.equals(shown.isEmpty() ? null : shown.get(shown.size() - 1))) shown.add(image);
        }
        assertEquals(asList("a.png", "b.png", "a.png", "b.png"), shown); // a second each, while the audio plays
        assertResult(slides, RESULT_OK, PresentationState.COMPLETE);
    }

    @Test
    public void aPinchWhileTheImagesSwipeOnKeepsThePinchedImageInPlace() throws Exception {
        // Large images are needed so that a pinch can actually zoom in.
        Activity slides = chooseLargeSlides();
        SwipeDisplay display = find(slides.getWindow().getDecorView(), SwipeDisplay.class);
        frames(slides, 1100); // the first image is on its way out
        touch(slides, MotionEvent.ACTION_DOWN, 10, 200);
        pinch(slides, 10);
        frames(slides, 1000);
        // The pinch stops the swipe, so a.png stays at the centre with translation 0.
        assertEquals("a.png", new File((String) ReflectionHelpers.getField(display, "centerUri")).getName());
        assertEquals(0, ((View) ReflectionHelpers.getField(display, "centerView")).getTranslationX(), 0);
    }

    @Test
    public void aTouchAfterADragThatEndedInAPinchLeavesTheImageInPlace() throws Exception {
        Activity slides = chooseLargeSlides();
        SwipeDisplay display = find(slides.getWindow().getDecorView(), SwipeDisplay.class);
        frames(slides, 300);
        touch(slides, MotionEvent.ACTION_DOWN, 250, 200);
        // Drags 200 px to the left, from x=250 to x=50.
        touch(slides, MotionEvent.ACTION_MOVE, 50, 200); // most of the way to the second image
        pinch(slides, 50); // the image is zoomed in: the drag's release goes unheard
        touch(slides, MotionEvent.ACTION_DOWN, 100, 200);
        // The new tap has to settle the image left mid-drag, ending on b.png with no leftover
        // translation.
        touch(slides, MotionEvent.ACTION_UP, 100, 200);
        frames(slides, 500);
        assertEquals("b.png", new File((String) ReflectionHelpers.getField(display, "centerUri")).getName());
        assertEquals(0, ((View) ReflectionHelpers.getField(display, "centerView")).getTranslationX(), 0);
    }

    /** The slides, their images large enough to zoom into, once the first one is shown. */
    private Activity chooseLargeSlides() throws Exception {
        for (String name : new String[] {"a.png", "b.png"}) {
            // Overwrites the document's images with 1000x1000 PNGs before Slides opens.
            ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(app.getFilesDir(), "Demo.sophia/Image/" + name));
        }
        Activity slides = choose("Slides").get();
        SubsamplingScaleImageView image = ReflectionHelpers.getField(find(slides.getWindow().getDecorView(), SwipeDisplay.class), "centerView");
        // The image view decodes asynchronously, so frames are drawn until it reports ready.
        assertTrue(AppHost.await(() -> {
            frames(slides, 0);
            return image.isReady();
        }));
        return slides;
    }

    /** Draws a frame, then one each 100 ms played on (Robolectric draws none, and the swipe animates while drawn). */
    private static void frames(Activity activity, int millis) {
        // A single canvas is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        // millis / 100 steps of 100 ms each: 1100 gives 11 steps after the first draw, and 0 gives
        // only the first draw.
        for (int time = 0; time < millis; time += 100) {
            play(100);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A second finger beside the one down at x spreads out, and both are lifted. */
    private static void pinch(Activity activity, float x) {
        // Pointer index 1 goes into the action bits; the second finger lands 100 px to the right,
        // then spreads to 300 px.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 200, x + 100, 200);
        touch(activity, MotionEvent.ACTION_MOVE, x, 200, x + 300, 200);
        touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 200, x + 300, 200);
        touch(activity, MotionEvent.ACTION_UP, x, 200);
    }

    /** Touches the screen with a finger at each x, y given. */
    private static void touch(Activity activity, int action, float... xy) {
        // Values come in x, y pairs, so an odd trailing value is dropped. Each pointer's id is its
        // index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Chooses the row of the tour's list and returns the activity that it starts. */
    private ActivityController<? extends Activity> choose(String name) {
        ListView list = tab.findViewById(R.id.listview_list);
        ListAdapter adapter = list.getAdapter();
        // Every row whose display name matches is clicked, not just the first.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SACOEntity) adapter.getItem(i)).getDisplayName().equals(name)) list.performItemClick(null, i, i);
        }
        // Returns null when no click started an activity.
        return next();
    }

    /** Launches the activity started last (null if none). */
    private ActivityController<? extends Activity> next() {
        // Takes the oldest recorded intent not yet consumed, so each intent is launched once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        try {
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            AppHost.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished activity's result to the paused one that started it, which resumes. */
    private static void returnTo(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
        assertTrue(child.get().isFinishing());
        // Delivers the child's result code and intent to the parent as onActivityResult would.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        parent.resume();
        AppHost.idle();
    }

    private static void assertResult(Activity presentation, int code, PresentationState state) {
        // Idles first so the finish and result posted from playback callbacks have run.
        AppHost.idle();
        assertTrue(presentation.isFinishing());
        assertEquals(code, shadowOf(presentation).getResultCode());
        assertEquals(state, PresentationInfo.fromBundle(shadowOf(presentation).getResultIntent()
                .getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).state);
    }

    private static void play(long millis) {
        // Advances the paused main looper's clock, running every task due within the span,
        // including the fake player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void key(Activity activity, int code) {
        // Only the key-down event is sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        AppHost.idle();
    }

    /** Clicks the button that shows the text. */
    private static void click(Activity activity, String text) {
        View view = AppHost.view(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppHost.idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first and in order, returning the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
