package de.ixlavan.sophia.service.download;

/**
 * All states of a download
 */
public enum DownloadState {
    /**
     * Download is waiting in the queue
     */
    QUEUED,
    /**
     * Download is running
     */
    STARTED,
    /**
     * Download is paused
     */
    PAUSED,
    /**
     * Download is completed
     */
    COMPLETE,
    /**
     * Download is cancelled
     */
    CANCELED,
}
