package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * A proxy to offer easy download control for other components.
 */
public class DownloadProxy {

    /**
     * A weak reference, so a proxy does not keep its download alive. Once the download is
     * collected, every method does nothing or returns null, 0 or false.
     */
    private final WeakReference<Download> downloadRef;

    DownloadProxy(Download download) {
        this.downloadRef = new WeakReference<>(download);
    }

    /**
     * Check if the underlying download is available
     *
     * @return true if the download is available
     */
    public boolean isAlive() {
        // The result can be stale by the next call, because the reference may be cleared in
        // between.
        return this.downloadRef.get() != null;
    }

    /**
     * Toggle the download between the paused and start state.
     */
    public void togglePauseDownload() {
        // Each method reads the reference once into a local, so the null check and the use see the
        // same object.
        final Download download = this.downloadRef.get();

        if (download != null) {
            download.togglePaused();
        }
    }

    /**
     * Cancel the download
     */
    public void cancelDownload() {
        final Download download = this.downloadRef.get();

        if (download != null) {
            download.cancel();
        }
    }

    /**
     * Add download state and progress listener
     *
     * @param listener the listener
     */
    public void addDownloadListener(DownloadListener listener) {
        final Download download = this.downloadRef.get();

        if (download != null) {
            download.addDownloadListener(listener);
        }
    }

    /**
     * Remove a registered listener
     *
     * @param listener the listener
     */
    public void removeDownloadListener(DownloadListener listener) {
        final Download download = this.downloadRef.get();

        if (download != null) {
            download.removeDownloadListener(listener);
        }
    }

    /**
     * Getter for the download identifier
     *
     * @return the set identifier
     * @see RemoteFileInfo
     */
    public String getDownloadID() {
        final Download download = this.downloadRef.get();

        return download != null ? download.getIdentifier() : null;
    }

    /**
     * Getter for the target URL
     *
     * @return the target URL of the associated download or null
     */
    public URL getURL() {
        final Download download = this.downloadRef.get();

        return download != null ? download.getURL() : null;
    }

    /**
     * Getter for the current download state
     *
     * @return the current download state or null (if not available)
     */
    public DownloadState getDownloadState() {
        final Download download = this.downloadRef.get();

        return download != null ? download.getState() : null;
    }

    /**
     * Getter for the current download progress
     *
     * @return the current download progress (0 for not present) in bytes
     */
    public long getDownloadProgress() {
        final Download download = this.downloadRef.get();

        // 0 means either no progress or no download; callers cannot tell the two apart.
        return download != null ? download.getProgress() : 0;
    }

    /**
     * Request information about the download
     *
     * @return the information about the download or null if not available
     */
    public RemoteFileInfo getRemoteFileInfo() {
        final Download download = this.downloadRef.get();

        return download != null ? download.getFileInfo() : null;
    }

    /**
     * Check if the download has failed
     *
     * @return true if it has failed
     */
    public boolean hasFailed() {
        final Download download = this.downloadRef.get();

        return download != null && download.hasFailed();
    }

    /**
     * Request the fail reason of the download
     *
     * @return the reason or null if the download is not present or has not thrown an error
     */
    public DownloadFailReason getFailReason() {
        final Download download = this.downloadRef.get();

        return download != null ? download.getFailReason() : null;
    }
}
