package de.ixlavan.sophia.presentation;

/**
 * By the rules below, complete, canceled and error exclude one another for a single presentation.
 * Started is the only callback that does not map to an end state in PlaybackStateAdapter.
 */
public interface PlaybackStateListener {
    /**
     * Indicates a presentation has started.
     */
    void onPlaybackStarted();

    /**
     * Callback indicating that the current presentation is complete and
     * has finished playing back. This is triggered when the presentation
     * reaches its end normally.
     */
    void onPlaybackComplete();

    /**
     * Use this to indicate that a presentation was skipped.
     */
    void onPlaybackSkipped();

    /**
     * Use this to indicate that the current presentation was canceled.
     * Neither onPlaybackError nor onPlaybackComplete should be called
     * for a canceled presentation instead.
     */
    void onPlaybackCanceled();

    /**
     * Callback to indicate an error occurred during the presentation.
     * Neither onPlaybackComplete nor onPlaybackCanceled should be called
     * for a presentation that encountered errors.
     */
    void onPlaybackError();
}
