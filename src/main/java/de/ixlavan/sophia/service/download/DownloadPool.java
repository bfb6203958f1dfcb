package de.ixlavan.sophia.service.download;

import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Simple download queue pool. Takes care of mapping requests to new/already running download tasks.
 * <br/>
 * Queue priorities:<br/>
 * Queue insertion based on the first time requested priority<br/>
 * If a higher priority download is repooled (other than paused), it is moved in front of the list
 */
class DownloadPool {

    private final static String LOG_TAG = "DownloadPool";

    private final File cacheDir;

    /**
     * Ordered by the natural ordering of Download, so poll and peek always return the head of that
     * order, not the oldest entry.
     */
    private final PriorityBlockingQueue<Download> downloadQueue;
    /**
     * Keyed by identifier, like the active map. The state switches below take a download out of
     * its old collection before putting it into the new one.
     */
    private final ConcurrentHashMap<String, Download> pausedDownloads;
    private final ConcurrentHashMap<String, Download> activeDownloads;
    private DownloadQueueListener queueListener;

    /**
     * Constructor
     *
     * @param cacheDir the target cache dir. Caches are based on the {@link RemoteFileInfo#getIdentifier()}
     */
    public DownloadPool(File cacheDir) {
        this.downloadQueue = new PriorityBlockingQueue<>();
        this.pausedDownloads = new ConcurrentHashMap<>();
        this.activeDownloads = new ConcurrentHashMap<>(3);
        this.cacheDir = cacheDir;
    }

    /**
     * Set a listener that is notified whenever a download is put into the queue
     *
     * @param queueListener the listener
     */
    public void setDownloadQueueListener(DownloadQueueListener queueListener) {
        this.queueListener = queueListener;
    }

    /**
     * Add a request to the queue
     *
     * @param request the request
     * @return a proxy to interact with the queued download
     */
    public synchronized DownloadProxy addRequest(DownloadRequest request) {
        // The state is read before the request is added. Unless adding the request changes it,
        // repool then takes its same-state branch. That branch re-sorts a queued download and lets
        // a higher-priority queued download preempt a running one.
        Download download = getDownloadFor(request.remoteInfo);

        if (download != null) {
            DownloadState state = download.getState();
            download.addRequest(request);
            repool(download, state);
        } else {
            // The cache dir is created on the first new download, not in the constructor.
            if (!this.cacheDir.exists()) {
                this.cacheDir.mkdirs();
            }

            // The cache file is named by identifier, so every request for the same identifier
            // shares one download and one file.
            download = new Download(request, this, new File(this.cacheDir, request.getFileInfo().getIdentifier()));
        }

        return new DownloadProxy(download);
    }

    /**
     * Removes the download from the collection that matches its current state. Cleanup runs in
     * every case, even after an unhandled state is logged.
     */
    private synchronized void cancel(Download download) {
        switch (download.getState()) {
            case STARTED:
                this.activeDownloads.remove(download.getIdentifier());
                break;
            case QUEUED:
                removeFromQueue(download);
                break;
            case PAUSED:
                this.pausedDownloads.remove(download.getIdentifier());
                break;
            default:
                Log.e(LOG_TAG, "Unhandled download cancel action. Current state: " + download.getState());
        }

        download.cleanup();
    }

    private void pause(Download download) {
        final String identifier = download.getFileInfo()
                .getIdentifier();

        // A null state means the download was never pooled, so there is no collection to take it
        // out of.
        if (download.getState() == null) {
            this.pausedDownloads.put(identifier, download);
            return;
        }

        switch (download.getState()) {
            case STARTED:
                this.activeDownloads.remove(identifier);
                this.pausedDownloads.put(identifier, download);
                break;
            case QUEUED:
                removeFromQueue(download);
                this.pausedDownloads.put(identifier, download);
                break;
            // Only started or queued downloads can be paused. In any other state the download
            // stays where it is.
            default:
                Log.e(LOG_TAG, "Unhandled download pause action. Current state: " + download.getState());
        }
    }

    /**
     * Every successful offer notifies the listener, which wakes the processor. An unhandled state
     * is logged and the download is not queued.
     */
    private void queue(Download download) {
        if (download.getState() == null) {
            this.downloadQueue.offer(download);

            if (this.queueListener != null) {
                this.queueListener.onQueue();
            }
        } else {
            switch (download.getState()) {
                case STARTED:
                // A finished download is still in the active map when it is requeued for a retry.
                // Removing an absent key does nothing.
                case COMPLETE:
                    this.activeDownloads.remove(download.getIdentifier());
                    this.downloadQueue.offer(download);

                    if (this.queueListener != null) {
                        this.queueListener.onQueue();
                    }
                    break;
                case PAUSED:
                    this.pausedDownloads.remove(download.getIdentifier());
                    this.downloadQueue.offer(download);

                    if (this.queueListener != null) {
                        this.queueListener.onQueue();
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "Unhandled download queue action. Current state: " + download.getState());
            }
        }
    }

    /**
     * Acts only when the download sits at the head of the queue. If several active downloads have
     * a lower priority, the last one found in map order is preempted, not necessarily the lowest.
     * Its state becomes QUEUED, and the processor's read loop runs only while the state is
     * STARTED.
     */
    private void checkActiveDownloads(Download download) {
        if (this.downloadQueue.peek() == download) {
            int priority = download.getPriority();
            Download toKill = null;

            for (Download active : this.activeDownloads.values()) {
                if (active.getPriority() < priority) {
                    toKill = active;
                }
            }

            if (toKill != null) {
                queue(toKill);
                toKill.dispatchState(DownloadState.QUEUED);
            }
        }
    }

    /**
     * Poll and the move into the active map happen under one lock, so a concurrent addRequest
     * never finds the download in neither place.
     */
    protected synchronized Download getNext() {
        final Download next = this.downloadQueue.poll();

        if (next != null) {
            repool(next, DownloadState.STARTED);
        }

        return next;
    }

    /**
     * Matches by equals and removes at most one entry. The return value tells repool whether there
     * is anything to reinsert.
     */
    private boolean removeFromQueue(Download download) {
        synchronized (this.downloadQueue) {
            Iterator<Download> iterator = this.downloadQueue.iterator();

            while (iterator.hasNext()) {
                if (download.equals(iterator.next())) {
                    iterator.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Re-pool a download based on a new state
     *
     * @param download the download to re-pool
     * @param state    the new state
     */
    public synchronized void repool(Download download, DownloadState state) {
        // A real state change moves the download between collections. A repeat of the current
        // state only re-checks its priority against the queue.
        if (state != download.getState()) {
            switch (state) {
                case STARTED:
                    this.activeDownloads.put(download.getIdentifier(), download);
                    break;
                case QUEUED:
                    queue(download);
                    checkActiveDownloads(download);
                    break;
                case PAUSED:
                    pause(download);
                    break;
                case COMPLETE:
                    this.activeDownloads.remove(download.getIdentifier());

                    // Active download failed. Requeue it.
                    if (download.hasFailed()) {
                        if (!download.getFailReason().isPermanentFail) {
                            queue(download);
                            state = DownloadState.QUEUED;
                        }
                    } else {
                        download.offerData();
                    }
                    break;
                case CANCELED:
                    cancel(download);
                    break;
                default:
                    Log.w(LOG_TAG, "Unhandled download state: " + state);
            }

            // This can differ from the argument: a retried failure passes COMPLETE in and
            // dispatches QUEUED.
            download.dispatchState(state);
        } else {
            switch (state) {
                case STARTED:
                    final Download next = this.downloadQueue.peek();

                    // Strictly higher priority only, so a running download keeps going against an
                    // equal priority.
                    if (next != null && next.getPriority() > download.getPriority()) {
                        queue(download);
                        download.dispatchState(DownloadState.QUEUED);
                    }
                    break;
                case QUEUED:
                    // Removing and reinserting makes the priority queue re-sort the entry after
                    // its priority changed. A download not found in the queue is not added.
                    if (removeFromQueue(download)) {
                        this.downloadQueue.offer(download);
                    }

                    checkActiveDownloads(download);
                    break;
                default:
                    Log.w(LOG_TAG, String.format("Unhandled identic repool state %s for %s", state, download.getIdentifier()));
                    break;
            }
        }
    }

    /**
     * Lookup order is active, then paused, then queued. A queued entry already COMPLETE is
     * skipped, so a finished download is not reused.
     */
    private synchronized Download getDownloadFor(RemoteFileInfo remoteInfo) {
        String identifier = remoteInfo.getIdentifier();
        Download found;

        // check if the download is already running
        if ((found = this.activeDownloads.get(identifier)) != null) {
            return found;
        }

        // if not, check if it was paused
        if ((found = this.pausedDownloads.get(identifier)) != null) {
            return found;
        }

        // if finally no download is running, check out the queue
        for (Download queued : this.downloadQueue) {
            if (queued.getIdentifier()
                    .equals(identifier)) {
                if (queued.getState() != DownloadState.COMPLETE) {
                    return queued;
                }
            }
        }

        return null;
    }

    /**
     * Show the current queue size
     *
     * @return the current queue size
     */
    public int getQueueSize() {
        // Paused downloads are not counted, so a pool holding only paused downloads reads as empty
        // to the processor.
        return this.downloadQueue.size() + this.activeDownloads.size();
    }

    /**
     * Try to find download for a given URL
     *
     * @param url the target url
     * @return the found download or null
     */
    protected DownloadProxy findDownloadForURL(String url) {
        // A null URL gives null. The match is an exact comparison with URL.toString.
        if (url != null) {
            // 01) check the active
            for (Download download : this.activeDownloads.values()) {
                if (url.equals(download.getURL()
                        .toString())) {
                    return new DownloadProxy(download);
                }
            }

            // 02) check the paused
            for (Download download : this.pausedDownloads.values()) {
                if (url.equals(download.getURL()
                        .toString())) {
                    return new DownloadProxy(download);
                }
            }

            // 03) check the queue for given download
            for (Download download : this.downloadQueue) {
                if (url.equals(download.getURL()
                        .toString())) {
                    return new DownloadProxy(download);
                }
            }
        }

        return null;
    }

    /**
     * Listener for queue state changes
     */
    public interface DownloadQueueListener {

        /**
         * Called on queue state change for {@link DownloadState#QUEUED}
         */
        void onQueue();
    }
}
