/*
 * Runs one shared transfer per remote file identifier and reports to every DownloadRequest for
 * that file and to weakly held external listeners. State changes that start here are handed to the
 * owning pool through repool; the state field itself changes only in dispatchState, which notifies
 * requests first and then listeners. A failure adds to a retry count: a transient reason sets a
 * wait that lowers the download's sort order, and reaching MAX_RETRIES turns it into a permanent
 * reason. A finished working file is renamed to the target of a single request or copied to each
 * request's target, and then deleted.
 */
package de.ixlavan.sophia.service.download;

import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

class Download implements Comparable<Download> {

    /**
     * Wait in milliseconds after a transient failure. While it is set it is also subtracted from
     * priority in compareTo.
     */
    private static final int DELAY_INTERVAL = 30 * 1000;

    private static final String LOG_TAG = "Download";
    private static final int MAX_RETRIES = 3;

    private final RemoteFileInfo fileInfo;
    /**
     * Held weakly; once the pool is collected, state changes started here are dropped.
     */
    private final WeakReference<DownloadPool> poolRef;
    /**
     * Every request for this file identifier. Access is guarded by synchronizing on the list.
     */
    private final LinkedList<DownloadRequest> requests;

    private final ConcurrentLinkedQueue<WeakReference<DownloadListener>> externalListeners;

    private String ifRange = null;

    private long progress;
    private int priority;
    private volatile DownloadState state;
    private DownloadFailReason failReason;

    /**
     * Set in dispatchState and never reset.
     */
    private boolean isComplete = false;
    private boolean isCancelled = false;

    /**
     * Counts every call to fail; clearFail does not reset it.
     */
    private int retryCount = 0;
    private int delayInterval = 0;
    private long delayStart = 0;

    Download(DownloadRequest origin, DownloadPool pool, File downloadFolder) {
        // The origin's remote info combined with downloadFolder. Its targetFile is the working
        // file that offerData later moves or copies and cleanup deletes.
        this.fileInfo = origin.remoteInfo.retarget(downloadFolder);

        this.poolRef = new WeakReference<DownloadPool>(pool);

        this.progress = 0;
        this.requests = new LinkedList<DownloadRequest>();
        this.priority = origin.getPriority();
        requests.add(origin);

        this.externalListeners = new ConcurrentLinkedQueue<WeakReference<DownloadListener>>();

        origin.setDownload(this);
        // The state field is not assigned here; it stays null until dispatchState runs.
        internalDispatchState(origin.isPaused() ? DownloadState.PAUSED : DownloadState.QUEUED);
    }

    protected URL getURL() {
        return fileInfo.url;
    }

    protected String getIdentifier() {
        return fileInfo.getIdentifier();
    }

    protected RemoteFileInfo getFileInfo() {
        return fileInfo;
    }

    protected int getPriority() {
        return priority;
    }

    protected long getProgress() {
        return progress;
    }

    /**
     * Stores completed plus delta, but requests are told only completed while listeners get both
     * values. For example, completed 1000 and delta 500 make progress 1500, yet requests see 1000
     * of fileSize.
     */
    protected void setProgress(long completed, long delta) {
        progress = completed + delta;
        synchronized (requests) {
            for (DownloadRequest request : requests)
                request.dispatchDownloadProgress(completed, fileInfo.fileSize);
        }
        synchronized (externalListeners) {
            WeakReference<DownloadListener> weakRef;
            Iterator<WeakReference<DownloadListener>> iterator = externalListeners.iterator();
            while (iterator.hasNext()) {
                weakRef = iterator.next();
                if (weakRef == null) {
                    iterator.remove();
                    continue;
                }
                DownloadListener listener = weakRef.get();
                if (listener != null)
                    listener.onProgress(fileInfo.fileSize, completed, delta);
            }
        }
    }

    /**
     * Adds delta to the current progress; for example, progress 1500 and delta 200 give 1700.
     */
    protected void dispatchProgressDelta(long delta) {
        setProgress(progress, delta);
    }

    protected void setIfRange(String ifRange) {
        this.ifRange = ifRange;
    }

    protected String getIfRange() {
        return ifRange;
    }

    protected DownloadState getState() {
        return state;
    }

    protected DownloadFailReason getFailReason() {
        return failReason;
    }

    protected boolean isComplete() {
        return isComplete;
    }

    protected boolean isCancelled() {
        return isCancelled;
    }

    protected void cancel() {
        internalDispatchState(DownloadState.CANCELED);
    }

    /**
     * PAUSED goes back to QUEUED, and QUEUED or STARTED go to PAUSED; any other state is left as
     * it is.
     */
    protected void togglePaused() {
        switch (state) {
            case PAUSED:
                internalDispatchState(DownloadState.QUEUED);
                break;
            case QUEUED:
            case STARTED:
                internalDispatchState(DownloadState.PAUSED);
                break;
        }
    }

    /**
     * A request for a different identifier is rejected with IllegalArgumentException. Otherwise
     * the request is linked to this download and its pause flag is matched against the others.
     */
    protected synchronized void addRequest(DownloadRequest request) {
        if (!fileInfo.getIdentifier().equals(request.remoteInfo.getIdentifier()))
            throw new IllegalArgumentException("Download and download request don't match.");

        synchronized (requests) {
            requests.add(request);
        }
        request.setDownload(this);
        toggleRequestPaused(request);
    }

    /**
     * Once the last request is removed, the download as a whole is cancelled.
     */
    protected void cancelRequest(DownloadRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
        if (requests.isEmpty())
            internalDispatchState(DownloadState.CANCELED);
    }

    /**
     * The download pauses only when every request is paused, and it resumes only when none is. For
     * example, with A paused and B running nothing changes; once B pauses too, a QUEUED or STARTED
     * download goes to PAUSED.
     */
    protected void toggleRequestPaused(DownloadRequest request) {
        boolean pause = request.isPaused();
        boolean samePause = true;
        synchronized (requests) {
            for (DownloadRequest existing : requests) {
                if (existing.isPaused() != pause) {
                    samePause = false;
                    break;
                }
            }
        }
        if (samePause) {
            if (pause && (state == DownloadState.QUEUED || state == DownloadState.STARTED))
                internalDispatchState(DownloadState.PAUSED);
            else if (!pause && state == DownloadState.PAUSED)
                internalDispatchState(DownloadState.QUEUED);
        }
    }

    /**
     * Priority follows whichever request was updated last. The current state is sent to the pool
     * again, unchanged, so the pool can reorder the download.
     */
    protected void updateRequestPriority(DownloadRequest request) {
        priority = request.getPriority();
        internalDispatchState(state);
    }

    private void internalDispatchState(DownloadState newState) {
        DownloadPool pool = poolRef.get();
        if (pool != null)
            pool.repool(this, newState);
    }

    /**
     * Returns early if the state is the same, so repeating a state notifies no one.
     */
    protected synchronized void dispatchState(DownloadState newState) {
        if (state == newState)
            return;

        switch (newState) {
            case CANCELED:
                isCancelled = true;
                break;
            case COMPLETE:
                isComplete = true;
                break;
        }

        state = newState;

        synchronized (requests) {
            for (DownloadRequest request : requests)
                request.dispatchDownloadState(newState);
        }

        synchronized (externalListeners) {
            WeakReference<DownloadListener> weakRef;
            Iterator<WeakReference<DownloadListener>> iterator = externalListeners.iterator();
            while (iterator.hasNext()) {
                weakRef = iterator.next();
                // If ref removed, remove from queue as well
                if (weakRef == null) {
                    iterator.remove();
                    continue;
                }
                DownloadListener listener = weakRef.get();
                if (listener != null)
                    listener.onDownloadStateChanged(newState);
            }
        }
    }

    /**
     * Completes only when progress equals the file size exactly.
     */
    protected void checkIfComplete() {
        if (progress == fileInfo.fileSize)
            internalDispatchState(DownloadState.COMPLETE);
    }

    protected synchronized void offerData() {
        synchronized (requests) {
            // A rename is tried only when there is exactly one request; with more requests, or if
            // the rename fails, the working file is copied to each target.
            boolean renameSuccess = requests.size() == 1 && fileInfo.targetFile.renameTo(requests.getFirst().remoteInfo.targetFile);
            if (!renameSuccess) {
                for (DownloadRequest request : requests) {
                    try {
                        ResourceUtil.copyFile(fileInfo.targetFile, request.remoteInfo.targetFile);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "A IO error occurred while copying " + request.remoteInfo.targetFile, e);
                        // Only the request whose copy failed is failed; the others keep their
                        // copies.
                        request.fail(DownloadFailReason.DISK_IO);
                    }
                }
            }
        }
        // Runs after a rename too; by then the working file is gone from its old path.
        cleanup();
    }

    /**
     * With MAX_RETRIES at 3, the first and second INTERRUPTED failures stay INTERRUPTED and set a
     * delay; the third becomes TOO_MANY_RETIRES, which is permanent and sets none. A permanent
     * reason passes through unchanged.
     */
    protected void fail(DownloadFailReason origin) {
        ++retryCount;
        failReason = origin.isPermanentFail || retryCount < MAX_RETRIES ? origin : DownloadFailReason.TOO_MANY_RETIRES;
        if (!failReason.isPermanentFail)
            delay();

        Log.e(LOG_TAG, "Download failed: " + toString());
        Log.e(LOG_TAG, "Original fail reason: " + origin);

        synchronized (requests) {
            for (DownloadRequest request : requests)
                request.fail(failReason);
        }

        synchronized (externalListeners) {
            WeakReference<DownloadListener> weakRef;
            Iterator<WeakReference<DownloadListener>> iterator = externalListeners.iterator();
            while (iterator.hasNext()) {
                weakRef = iterator.next();
                // If ref removed, remove from queue as well
                if (weakRef == null) {
                    iterator.remove();
                    continue;
                }
                DownloadListener listener = weakRef.get();
                if (listener != null)
                    listener.onFail(failReason);
            }
        }

        // A failed download still ends in COMPLETE unless it was cancelled; hasFailed tells a
        // failure from a success.
        if (!isCancelled)
            internalDispatchState(DownloadState.COMPLETE);
    }

    protected boolean hasFailed() {
        return failReason != null;
    }

    /**
     * Clears the delay and the reason but not retryCount, so retries keep adding up across
     * clearFail.
     */
    protected void clearFail() {

        delayInterval = 0;
        delayStart = 0;
        failReason = null;
    }

    protected void cleanup() {
        fileInfo.targetFile.delete();
    }

    private void delay() {
        delayStart = System.currentTimeMillis();
        delayInterval = DELAY_INTERVAL;
    }

    /**
     * Milliseconds left to wait, never below 0; for example, 10 s after a failure it returns
     * 20000.
     */
    protected long getDelay() {
        return Math.max(0, delayStart + delayInterval - System.currentTimeMillis());
    }

    @Override
    public int compareTo(Download download) {
        // Effective priority is priority minus the delay, and higher sorts first. A delayed
        // download of priority 5 gets 5 − 30000, so it sorts after an undelayed download of
        // priority 0.
        int thisPrio = priority - delayInterval;
        int thatPrio = download.priority - download.delayInterval;
        if (thisPrio == thatPrio)
            return 0;
        else if (thisPrio > thatPrio)
            return -1;
        else
            return 1;
    }

    /**
     * Removing the listener first means adding it again does not create a duplicate entry.
     */
    protected synchronized void addDownloadListener(DownloadListener listener) {
        synchronized (externalListeners) {
            removeDownloadListener(listener);
            externalListeners.add(new WeakReference<DownloadListener>(listener));
        }
        // A short download can end before its listener is added: tell it how it ended.
        if (state == DownloadState.COMPLETE) {
            if (failReason != null)
                listener.onFail(failReason);
            listener.onDownloadStateChanged(state);
        }
    }

    /**
     * Removes collected entries along the way and stops after the first match.
     */
    protected void removeDownloadListener(DownloadListener listener) {
        synchronized (externalListeners) {
            WeakReference<DownloadListener> weakRef;
            Iterator<WeakReference<DownloadListener>> iterator = externalListeners.iterator();
            while (iterator.hasNext()) {
                weakRef = iterator.next();
                // If ref removed, remove from queue as well
                if (weakRef == null) {
                    iterator.remove();
                    continue;
                }
                // If listener gone, remove from queue
                DownloadListener candidate = weakRef.get();
                if (candidate == null)
                    iterator.remove();
                else if (candidate == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Download.class.getSimpleName()).append("{ ");
        sb.append("fileInfo: ").append(fileInfo);
        sb.append(", requestCount: ").append(requests != null ? requests.size() : 0);
        sb.append(", externalListeners: ").append(externalListeners != null ? externalListeners.size() : 0);
        sb.append(", priority: ").append(priority);
        sb.append(", progress: ").append(progress);
        sb.append(", state: ").append(state);
        sb.append(", ifRange: ").append(ifRange);
        sb.append(", failReason: ").append(failReason);
        sb.append(", isCancelled: ").append(isCancelled);
        sb.append(", isComplete: ").append(isComplete);
        sb.append(", retryCount: ").append(retryCount);
        sb.append(", delayInterval: ").append(delayInterval);
        sb.append(" }");
        return sb.toString();
    }
}
