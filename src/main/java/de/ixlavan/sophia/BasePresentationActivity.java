package de.ixlavan.sophia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.presentation.PresentationStateListener;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ContentPlayer;
import de.ixlavan.sophia.widget.PresentableViewer;

/**
 * Shows a single presentation and finishes with a result intent whose PRESENTATION_INFO carries
 * the final state. The viewer is created only once the content service is connected and the
 * activity is resumed, in whichever order these arrive.
 */
public abstract class BasePresentationActivity extends
        SOPHiADocumentActivity
{

    /*
     * Activity data bundle key containing the basic information about the
     * presentation to be viewed.
     */
    public final static String PRESENTATION_INFO =
        "BasePresentationActivity.presentationInfo";

    /* A tag used for debugging. */
    private static final String LOG_TAG =
        BasePresentationActivity.class.getName();

    /*
     * A tag used to denote a Bundle in order to recreate the
     * PresentableViewer.
     */
    private static final String STATE_RECREATE_VIEWER = "recreateViewer";

    /*
     * State of the content player, kept while the player is suspended and
     * used to restore it later.
     */
    private ContentPlayer.ContentPlayerState playerState;

    /*
     * Basic information about the presentation to be viewed.
     */
    private PresentationInfo presentationInfo;

    /*
     * Listens for changes of the presentation state.
     */
    private PresentationStateListener presentationStateListener;

    /*
     * Stores if a presentable was loaded and should therefore be reloaded
     * upon coming back from orientation change.
     */
    private boolean reCreateViewer = false;

    // The presentable viewer.
    private PresentableViewer viewer;

    // Denotes if the Activity was onResume()ed.
    private boolean onResumeCalled = false;

    /*
     * Denotes if the state of the player still has to be saved.
     */
    private boolean savePlayerState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppState
            .inMuseumMode(this)) {
            forceFullscreen();
        }

        /*
         * Use a plain black view as the content view whilst the presentable
         * is loaded.
         */
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);

        /*
         * Get the information about the presentation to be viewed.
         */
        if (savedInstanceState == null) {
            // On a fresh start the info comes from the intent. A negative id marks it as invalid,
            // and the activity reports ERROR and finishes immediately.
            presentationInfo = PresentationInfo.fromBundle(getIntent()
                .getBundleExtra(PRESENTATION_INFO));

            // Handle the case when something's wrong.
            if (presentationInfo.id < 0) {
                handleState(PresentationState.ERROR);
                return;
            }
        }

        else {
            // After recreation, the info comes from the saved bundle rather than the intent.
            presentationInfo = PresentationInfo.fromBundle(savedInstanceState
                .getBundle(PRESENTATION_INFO));
        }

        presentationStateListener = new PresentationStateListener()
        {
            public void onStateChange(PresentationState state) {
                if (state == PresentationState.ERROR) {
                    Log.e(
                        LOG_TAG,
                        String.format(
                            "An error occured while presenting '%s'",
                            getPresentation()
                                .getIdentifier()
                        )
                    );
                }

                handleState(state);
            }
        };

        // Create a new state container.
        playerState = new ContentPlayer.ContentPlayerState();

        /*
         * In case some state was saved, restore the saved state and kick off
         * again.
         */
        if (savedInstanceState != null) {
            // Restores the playback position that was written in onSaveInstanceState().
            playerState
                .restoreFrom(savedInstanceState);

            /*
             * Restore the information whether the presentable viewer should
             * be recreated.
             */
            reCreateViewer = savedInstanceState
                .getBoolean(STATE_RECREATE_VIEWER);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Every content view keeps the screen on, both the black placeholder and the viewer.
        view.setKeepScreenOn(true);
    }

    /**
     * The language is activated before any viewer is built. The viewer is only built here if
     * onResume() already ran; otherwise onResume() builds it.
     */
    public void onServiceConnected(ContentService service) {
        // Activate the appropriate language on the document.
        service
            .getDocument(getDocumentIdentifier())
            .activateLanguageByCode(getLanguageCode());

        if (onResumeCalled) {
            initContentViewer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isContentServiceAvailable()) {
            initContentViewer();
        }

        onResumeCalled = true;

        // Denote that we need to save the state of the player before suspend.
        savePlayerState = true;
    }

    private void initContentViewer() {
        // Also create new instances of the presentable viewer if the
        // management of this Activity says so.
        if (reCreateViewer || viewer == null) {
            // The flag is cleared so that later resumes do not request another viewer.
            reCreateViewer = false;
            createPresentableViewer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /*
         * Save the playback position. The state could be taken from the saved
         * state of the player preserved in onPause().
         */
        if (viewer != null && savePlayerState) {
            viewer
                .getContentPlayer()
                .suspend(playerState);

            savePlayerState = false;
        }
        // Written even when no suspend happened here, because playerState may still hold the state
        // from an earlier onPause().
        playerState.saveTo(outState);

        // Save the information about whether the viewer should be recreated.
        outState.putBoolean(STATE_RECREATE_VIEWER, viewer == null ? false
            : true);

        // Save the basic information about the presentation to be viewed.
        outState.putBundle(PRESENTATION_INFO, presentationInfo.getBundle());
    }

    @Override
    protected void onPause() {
        super.onPause();

        /*
         * Save the current state of the presentation for later continuation. But
         * only do this if the viewer was already initialized.
         */
        if (viewer != null && savePlayerState) {
            viewer
                .getContentPlayer()
                .suspend(playerState);

            savePlayerState = false;
        }

        // Denote the Activity is no longer resumed.
        onResumeCalled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanupPresentableViewer();
    }

    /**
     * To be invoked right after the presentation has been created. Adjusts the
     * orientation of the current Activity to be able to show the presentation
     * if it was specified so.
     * 
     * @param presentation
     *            The presentation currently viewed.
     */
    protected void adjustOrientationToPresentation(
        SACOPresentation presentation)
    {

        // Forced landscape always wins. In museum mode, video presentations also switch to
        // landscape unless auto-rotation is enabled. Otherwise the orientation is left unchanged.
        if (ModelUtil
            .isLandscapeOrientationForced(presentation)) {
            requestOrientation(ActivityOrientation.LANDSCAPE);
        }

        else
            if (AppState.inMuseumMode(this)) {
                if (!ModelUtil
                    .isAutoRotationEnabled(presentation)) {
                    if (presentation
                        .getPresentable() instanceof SACOPVideo) {
                        requestOrientation(ActivityOrientation.LANDSCAPE);
                    }
                }
            }

    }

    protected int handleState(PresentationState state) {
        // Only COMPLETE and SKIPPED give RESULT_OK; every other state gives RESULT_CANCELED. The
        // activity finishes on every state it handles.
        int result = RESULT_CANCELED;

        switch (state) {
        case COMPLETE:
        case SKIPPED:
            result = RESULT_OK;
            break;
        }

        Intent intent = new Intent();
        PresentationInfo info = new PresentationInfo(getPresentation());
        info.state = state;

        intent.putExtra(
            PRESENTATION_INFO,
            info.getBundle()
        );

        setResult(result, intent);
        finish();

        return result;
    }

    protected PresentableViewer getPresentableViewer() {
        return viewer;
    }

    protected void initPlaybackStateAdapter() {
        getPlaybackStateAdapter()
            .setPresentationStateListener(presentationStateListener);
    }

    protected void createPresentableViewer() {
        // Prevents building a second viewer, or building one while the activity is finishing, for
        // example after ERROR in onCreate().
        if (viewer != null || isFinishing()) {
            return;
        }

        PlaybackStateAdapter psa = getPlaybackStateAdapter();

        try {
            // The listener is attached before the viewer exists, so the adapter reports to this
            // activity from the viewer's first event.
            initPlaybackStateAdapter();
            viewer = PresentableViewer.createViewer(this, getPresentation()
                .getPresentable(), psa);

            setContentView(viewer);
        } catch (AssetNotAvailableException e) {
            Log.e(
                LOG_TAG,
                "Failed to create the presentable viewer.",
                e
            );

            // On a missing asset, the black placeholder stays as the content view and the adapter
            // is told instead.
            psa.onAssetMissing();
        }
    }

    protected void cleanupPresentableViewer() {
        if (viewer != null) {
            viewer
                .getContentPlayer()
                .cleanup();

            viewer = null;
            // The player state is reset so that a later viewer does not resume from the discarded
            // position.
            playerState
                .reset();
        }
    }

    protected void startOrResumePlayback() {
        // Does nothing until a viewer exists.
        if (viewer != null) {
            viewer
                .getContentPlayer()
                .restore(playerState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getPresentation() == null) {
                // the content service has not connected yet: no presentation to cancel, so just leave
                finish();
                return true;
            }
            /*
             * If the back button is pressed, inform playback state adapter that
             * the playback has been cancelled.
             */
            getPlaybackStateAdapter()
                .onPlaybackCanceled();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected PresentationInfo getPresentationInfo() {
        return presentationInfo;
    }

    protected boolean wasOnResumeCalled() {
        return onResumeCalled;
    }

    /**
     * To be implemented by subclasses to return the current SACOPresentation to
     * be presented with this activity.
     */
    protected abstract SACOPresentation getPresentation();

    /**
     * To be implemented by subclasses to return the current playback state
     * adapter that listens on events of the content player.
     */
    protected abstract PlaybackStateAdapter getPlaybackStateAdapter();
}
