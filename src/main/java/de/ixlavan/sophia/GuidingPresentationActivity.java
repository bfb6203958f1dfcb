/*
 * Plays a guiding presentation, looked up by the ID in its PresentationInfo once the
 * ContentService connects, and routes to the element that follows it. onServiceConnected starts
 * playback only if onResume already ran, and onResume starts or resumes it whenever the service is
 * available. In intro mode, set by createIntroIntent and kept across recreation in the saved
 * state, transitions are disabled and a following standard presentation is not started. A
 * PlaybackStateAdapter subclass records the viewer's follow-up element ID when playback is skipped
 * on a presentation that does not auto-dismiss; handleState then launches a
 * StandardPresentationActivity or ContainerViewActivity for that element after a RESULT_OK.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.ContentService;

/**
 * Responsible for displaying Guiding Presentations.
 */
public class GuidingPresentationActivity extends BasePresentationActivity {

    /**
     * Serves both as intent extra and as saved-state key for the intro flag.
     */
    public static final String EXTRA_INTRO_MODE = "SOPHiAndroid.introMode";
    private SACOGuidingPresentation presentation;
    private PlaybackStateAdapter playbackStateAdapter;
    private boolean isIntro;
    /**
     * Identifier of the element to open next; set only in onPlaybackSkipped, and while null
     * handleState launches nothing.
     */
    private String followUpElementId = null;

    public static Intent createIntroIntent(Context context, SACOGuidingPresentation presentation,
                                           DocumentIdentifier documentIdentifier) {
        // Intro launches use no animation and pass the presentation's own language code as the
        // document language.
        return new Intent(context, GuidingPresentationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("SOPHiADocumentActivity.documentIdentifier", documentIdentifier.getBundle())
                .putExtra("SOPHiABaseActivity.documentLanguage", presentation.getLanguage().getLangCode())
                .putExtra(EXTRA_INTRO_MODE, true)
                .putExtra("BasePresentationActivity.presentationInfo", new PresentationInfo(presentation).getBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the intro flag comes from the saved state rather than the intent.
        if (isInitialLifeCycle()) {
            isIntro = getIntent().getBooleanExtra(EXTRA_INTRO_MODE, false);
        } else {
            isIntro = savedInstanceState.getBoolean(EXTRA_INTRO_MODE);
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        // The presentation is assigned before super.onServiceConnected runs, so getPresentation()
        // already returns it during that call.
        presentation = service.getDocument(getDocumentIdentifier())
                .findFirst(SACOGuidingPresentation.class, "id", getPresentationInfo().id);
        //adjust orientation based on the presentation
        adjustOrientationToPresentation(presentation);
        super.onServiceConnected(service);

        // If onResume ran before the service was bound, it could not start playback, so it is
        // started here.
        if (wasOnResumeCalled()) {
            startOrResumePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isContentServiceAvailable()) {
            // the ContentService is bound already - start or resume the playback
            startOrResumePlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_INTRO_MODE, isIntro);
    }

    @Override
    protected int handleState(PresentationState newState) {
        int result = super.handleState(newState);
        // Routing happens only when the base handling returned RESULT_OK and a follow-up ID was
        // recorded by a skip.
        if (result == RESULT_OK && followUpElementId != null) {

            // get entity which will be displayed next
            SACOEntity entity = getContentService().getDocument(getDocumentIdentifier())
                    .findFirst(SACOEntity.class, "identifier", followUpElementId);
            // In intro mode a following standard presentation is not started, but a container
            // still is; any other entity type, or none found, opens nothing.
            if (!isIntro && entity instanceof SACOStandardPresentation) {

                // presentation follows - start presentation
                startActivity(new Intent(this, StandardPresentationActivity.class)
                        .putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
                        .putExtra("SOPHiABaseActivity.documentLanguage", entity.getLanguage().getLangCode())
                        .putExtra("BasePresentationActivity.presentationInfo", new PresentationInfo((SACOPresentation) entity).getBundle())
                );
            } else if (entity instanceof SACOContainer) {
                // container follows - display container
                startActivity(new Intent(this, ContainerViewActivity.class)
                        .putExtra("SOPHiAndroid.containerId", entity.getId())
                        .putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
                );
            }
        }
        // Zero animation resources remove the transition for whatever handleState or the base
        // handling just started or finished.
        if (isIntro) {
            // disable animations if guiding presentation is used as intro
            overridePendingTransition(0, 0);
        }
        return result;
    }

    @Override
    protected SACOPresentation getPresentation() {
        return presentation;
    }

    @Override
    protected PlaybackStateAdapter getPlaybackStateAdapter() {
        if (playbackStateAdapter == null) {
            // Created lazily once; presentation must already be loaded since its identifier is
            // read here.
            playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier()) {

                @Override
                public void onPlaybackComplete() {
                    // The state becomes COMPLETE in every case, but the listener is told only for
                    // auto-dismissing presentations; otherwise the presentation stays until a
                    // later skip.
                    currentState = PresentationState.COMPLETE;
                    if (GuidingPresentationActivity.this.presentation.getAutoDismiss() && stateListener != null) {
                        stateListener.onStateChange(currentState);
                    }
                }

                @Override
                public void onPlaybackSkipped() {
                    if (!GuidingPresentationActivity.this.presentation.getAutoDismiss()) {
                        // save the follow up element id for handling the next state
                        GuidingPresentationActivity.this.followUpElementId =
                                GuidingPresentationActivity.this.getPresentableViewer().getFollowUpElementId();

                        // A skip after completion dispatches COMPLETE so handleState can route to
                        // the recorded follow-up element; a skip before completion keeps the
                        // default behaviour.
                        if (currentState == PresentationState.COMPLETE) {
                            // forward event to display follow up element
                            dispatchState(PresentationState.COMPLETE);
                        } else {
                            super.onPlaybackSkipped();
                        }
                    } else {
                        // Auto-dismissing presentations record no follow-up ID, so handleState
                        // opens nothing after them.
                        super.onPlaybackSkipped();
                    }
                }
            };
        }
        return playbackStateAdapter;
    }
}
