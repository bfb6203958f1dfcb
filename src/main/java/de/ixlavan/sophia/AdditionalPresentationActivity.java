/*
 * Looks up the additional presentation by the id in the presentation info, sets the screen
 * orientation for it, and starts playback once both the service connection and onResume have
 * happened, in whichever order they arrive. The playback state adapter is built on first use from
 * the looked-up presentation.
 */
package de.ixlavan.sophia;

import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.service.ContentService;

public class AdditionalPresentationActivity extends BasePresentationActivity
{

    // The presentation being viewed.
    private SACOAdditionalPresentation presentation;

    // Adapter of playback state.
    private PlaybackStateAdapter playbackStateAdapter;

    @Override
    public void onServiceConnected(ContentService service) {
        presentation = service
            .getDocument(getDocumentIdentifier())
            .findFirst(
                SACOAdditionalPresentation.class,
                "id",
                getPresentationInfo().id
            );

        adjustOrientationToPresentation(presentation);

        // The presentation must be assigned before this call, because the base class may create
        // the viewer here and read getPresentation() and getPlaybackStateAdapter().
        super.onServiceConnected(service);

        // When onResume came before the service, the viewer was only just created by the base
        // class, so playback has to start here.
        if (wasOnResumeCalled()) {
            startOrResumePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the service is already connected, the base onResume has created the viewer.
        // Otherwise onServiceConnected starts playback later.
        if (isContentServiceAvailable()) {
            startOrResumePlayback();
        }
    }

    @Override
    protected SACOPresentation getPresentation() {
        return presentation;
    }

    @Override
    protected PlaybackStateAdapter getPlaybackStateAdapter() {
        // Built lazily and reads presentation.getIdentifier(), so it is usable only after
        // onServiceConnected has assigned the presentation.
        if (this.playbackStateAdapter == null) {
            playbackStateAdapter = new PlaybackStateAdapter(
                this,
                getDocumentIdentifier(),
                presentation.getIdentifier()
            );
        }

        return playbackStateAdapter;
    }
}
