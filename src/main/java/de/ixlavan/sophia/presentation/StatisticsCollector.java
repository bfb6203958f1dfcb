/*
 * Base playback listener that turns each playback callback into a DocumentStatistics event tagged
 * with one document and presentation identifier. Whether to log is decided once in the constructor
 * from museum mode, so switching the mode later leaves existing collectors as they are. When
 * logging is off, every event is dropped. Subclasses such as PlaybackStateAdapter call super in
 * their overrides so the event is still logged.
 */
package de.ixlavan.sophia.presentation;

import android.content.Context;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentStatistics;

public abstract class StatisticsCollector implements PlaybackStateListener {
    private final Context context;
    private final DocumentIdentifier identifier;
    private final String presentationIdentifier;
    private final boolean loggingEnabled;

    public StatisticsCollector(Context context, DocumentIdentifier identifier, String presentationIdentifier) {
        this.context = context;
        this.identifier = identifier;
        this.presentationIdentifier = presentationIdentifier;
        this.loggingEnabled = AppState.inMuseumMode(context);
    }

    public void logStatisticsEvent(DocumentStatistics.StatisticsEvent event) {
        if(loggingEnabled) {
            DocumentStatistics.getInstance(context).logEvent(event, identifier, presentationIdentifier);
        }
    }

    @Override
    public void onPlaybackSkipped() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.SKIPPED);
    }

    @Override
    public void onPlaybackStarted() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.STARTED);
    }

    @Override
    public void onPlaybackComplete() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.COMPLETED);
    }

    @Override
    public void onPlaybackCanceled() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.CANCELED);
    }

    @Override
    public void onPlaybackError() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.ERROR);
    }

    /**
     * STARTED is logged before ERROR so that a missing asset counts as an attempted start followed
     * by a failure. onPlaybackError is overridable, so in PlaybackStateAdapter this also sets the
     * ERROR state.
     */
    public void onAssetMissing() {
        logStatisticsEvent(DocumentStatistics.StatisticsEvent.STARTED);
        onPlaybackError();
    }
}
