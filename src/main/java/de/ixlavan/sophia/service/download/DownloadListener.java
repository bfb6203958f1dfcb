/*
 * Callbacks a Download sends to external listeners for state, progress and failure.
 */
package de.ixlavan.sophia.service.download;

public interface DownloadListener {

    void onDownloadStateChanged(DownloadState state);
    void onProgress(long totalSize, long completed, long delta);
    void onFail(DownloadFailReason reason);
}
