/*
 * Turns playback callbacks into PresentationState changes and passes them to one optional
 * listener. Each terminal callback first runs the inherited statistics logging, then calls
 * setState. setState goes to dispatchState, which stores the state before notifying the listener,
 * so getCurrentState already returns the new value inside onStateChange.
 */
package de.ixlavan.sophia.presentation;

import android.content.Context;

import de.ixlavan.sophia.document.DocumentIdentifier;

public class PlaybackStateAdapter extends StatisticsCollector {
    protected PresentationStateListener stateListener;
    protected PresentationState currentState = PresentationState.IDLE;

    public PlaybackStateAdapter(Context context, DocumentIdentifier documentIdentifier, String presentationIdentifier) {
        super(context, documentIdentifier, presentationIdentifier);
    }

    public PresentationState getCurrentState() {
        return currentState;
    }

    /**
     * This can be overridden, and the four playback callbacks below go through it, so an override
     * sees every terminal state.
     */
    public void setState(PresentationState state) {
        dispatchState(state);
    }

    /**
     * This is final so that storing and notifying stay together. The field is copied to a local so
     * the null check and the call use the same reference.
     */
    public final void dispatchState(PresentationState state) {
        this.currentState = state;
        PresentationStateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChange(this.currentState);
        }
    }

    public void setPresentationStateListener(PresentationStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onPlaybackComplete() {
        super.onPlaybackComplete();
        setState(PresentationState.COMPLETE);
    }

    @Override
    public void onPlaybackSkipped() {
        super.onPlaybackSkipped();
        setState(PresentationState.SKIPPED);
    }

    @Override
    public void onPlaybackCanceled() {
        super.onPlaybackCanceled();
        setState(PresentationState.CANCELED);
    }

    @Override
    public void onPlaybackError() {
        super.onPlaybackError();
        setState(PresentationState.ERROR);
    }
}
