/*
 * Receives each state after PlaybackStateAdapter.dispatchState has stored it.
 */
package de.ixlavan.sophia.presentation;

public interface PresentationStateListener {
    void onStateChange(PresentationState state);
}
