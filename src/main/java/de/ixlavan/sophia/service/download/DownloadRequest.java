package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

import java.lang.ref.WeakReference;

/**
 * A download request. Can queue other requests.
 */
public class DownloadRequest {

    /**
     * Request listener for state and progress
     */
    public interface DownloadRequestListener {

        /**
         * Called on progress of the associated download
         *
         * @param request    the associated download request
         * @param loadedData the loaded data
         * @param totalData  the total data size
         */
        void onProgress(DownloadRequest request, long loadedData, long totalData);

        /**
         * Called on state change
         *
         * @param request the associated download request
         * @param state   the new state
         */
        void onDownloadStateChanged(DownloadRequest request, DownloadState state);

        /**
         * Called on failures
         *
         * @param request the associated failed download request
         */
        void onFail(DownloadRequest request);
    }

    /**
     * The request does not keep its listener alive. Once it is collected, callbacks are silently
     * dropped. A null listener is allowed.
     */
    private final WeakReference<DownloadRequestListener> listenerRef;

    protected final RemoteFileInfo remoteInfo;

    private final int priority;

    private boolean paused;
    private boolean cancelled = false;

    private DownloadFailReason failReason;
    private Download download;

    /**
     * Only the public constructor calls this, with priority 0, so every request built from outside
     * has the same priority.
     */
    private DownloadRequest(int priority, RemoteFileInfo remoteInfo, DownloadRequestListener listener) {
        this.remoteInfo = remoteInfo;
        this.priority = priority;

        if (listener != null) {
            this.listenerRef = new WeakReference<>(listener);
        } else {
            this.listenerRef = null;
        }

        this.paused = false;
    }

    /**
     * Constructor for default priority
     *
     * @param remoteInfo the target file information
     * @param listener   an optional download listener
     */
    public DownloadRequest(RemoteFileInfo remoteInfo, DownloadRequestListener listener) {
        this(0, remoteInfo, listener);
    }

    /**
     * Associate the download with this request
     *
     * @param download the associated download
     */
    protected void setDownload(Download download) {
        this.download = download;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPriority(int priority) {
        // Always throws; the priority is fixed at construction.
        throw new UnsupportedOperationException("Changing the priority of download requests is currently not supported.");
    }

    /**
     * Request the priority of this download
     *
     * @return the associated priority
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Cancel this request
     */
    public void cancel() {
        // Without an associated download, only the flag is set.
        this.cancelled = true;

        if (this.download != null) {
            this.download.cancelRequest(this);
        }
    }

    /**
     * Pause this request
     */
    public void pause() {
        this.paused = true;

        if (this.download != null) {
            // Pause and resume both call the same toggle. The flag set just before tells the
            // download which way to go.
            this.download.toggleRequestPaused(this);
        }
    }

    /**
     * Resume this request
     */
    public void resume() {
        this.paused = false;

        if (this.download != null) {
            this.download.toggleRequestPaused(this);
        }
    }

    /**
     * Request the paused state
     *
     * @return true if explicitly paused
     */
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Checks for cancellation of this request
     *
     * @return true if this request was cancelled
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    protected void fail(DownloadFailReason reason) {
        // The reason is stored before the callback, so the listener sees hasFailed as true.
        this.failReason = reason;

        final DownloadRequestListener listener = getListener();

        if (listener != null) {
            listener.onFail(this);
        }
    }

    /**
     * Check if this download has failed
     *
     * @return true if this download has failed.
     * @see #getFailReason()
     */
    public boolean hasFailed() {
        return this.failReason != null;
    }

    /**
     * Get the reason why this request failed
     *
     * @return the reason of the overall failure
     */
    public DownloadFailReason getFailReason() {
        return this.failReason;
    }

    public RemoteFileInfo getFileInfo() {
        return this.remoteInfo;
    }

    private DownloadRequestListener getListener() {
        if (this.listenerRef != null) {
            return this.listenerRef.get();
        }

        return null;
    }

    protected void dispatchDownloadProgress(long loadedData, long totalData) {
        final DownloadRequestListener listener = getListener();

        if (listener != null) {
            listener.onProgress(DownloadRequest.this, loadedData, totalData);
        }
    }

    protected void dispatchDownloadState(DownloadState state) {
        // Flags are updated before the listener runs. COMPLETE clears only the paused flag and
        // leaves cancelled as it was. STARTED and QUEUED clear both flags.
        switch (state) {
            case COMPLETE:
                this.paused = false;
                break;
            case STARTED:
            case QUEUED:
                this.paused = false;
                this.cancelled = false;
                break;
            case PAUSED:
                this.paused = true;
                this.cancelled = false;
                break;
            case CANCELED:
                this.paused = false;
                this.cancelled = true;
                break;
        }

        final DownloadRequestListener listener = getListener();

        if (listener != null) {
            listener.onDownloadStateChanged(this, state);
        }
    }

}
