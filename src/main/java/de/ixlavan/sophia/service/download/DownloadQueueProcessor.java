/*
 * Runs queued downloads one after another on the handler's looper thread: the loop takes each
 * download from the pool, streams its HTTP body into the target file, and hands it back to the
 * pool as QUEUED unless it completed, was cancelled or was paused. The pool calls onQueue for
 * every download it queues, and setConnectionAvailable reacts to connectivity; both can wake a
 * delay wait and post the loop if it is not running. The volatile flags isRunning and isConnected
 * are read by the loop and by the byte copy, so clearing either stops work after the current read.
 * Resumed transfers send Range and If-Range headers built from the stored progress and ETag or
 * Last-Modified value.
 */
package de.ixlavan.sophia.service.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * The download queue processor. For HTTP 1.1 conform servers, the queue processor is able to resume downloads.<br/>
 */
class DownloadQueueProcessor extends Handler implements DownloadPool.DownloadQueueListener {

    /**
     * The connect timeout in milliseconds
     */
    static final int CONNECT_TIMEOUT = 3000;
    /**
     * The read timeout in milliseconds
     */
    static final int READ_TIMEOUT = 30000;

    private final static String LOG_TAG = "DownloadQueueProcessor";

    private final DownloadQueueCompleteListener queueListener;
    private final DownloadPool pool;

    /**
     * isRunning keeps the loop from being posted twice; processQueue sets it and the end of the
     * loop clears it, both while holding this object's monitor.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isConnected = false;

    private final Runnable queueProcessor = new Runnable() {
        @Override
        public void run() {
            while (isRunning && isConnected) {
                final Download next = pool.getNext();

                if (next == null) {
                    break;
                }

                long delay = next.getDelay();

                // The wait uses this object's monitor, so the notify in processQueue ends it early
                // when a download is queued or the connection returns.
                if (delay > 0) {
                    try {
                        synchronized (DownloadQueueProcessor.this) {
                            DownloadQueueProcessor.this.wait(delay);

                            delay = 0;
                        }
                    } catch (InterruptedException e) {
                        /* ignore */
                    }
                }

                // An InterruptedException leaves delay above zero, so this download is skipped on
                // this pass and handed back to the pool below.
                if (delay == 0) {
                    processDownload(next);
                }

                // getNext moved the download to STARTED, so this repool changes its state back to
                // QUEUED and returns it to the queue for a later try, for example after a
                // temporary failure or a lost connection.
                if (!next.isComplete() && !next.isCancelled() && next.getState() != DownloadState.PAUSED) {
                    pool.repool(next, DownloadState.QUEUED);
                }
            }

            // processQueue holds the same monitor, so a download queued while the loop was ending
            // saw isRunning still true and did not post; the loop reposts itself here instead of
            // stopping.
            synchronized (DownloadQueueProcessor.this) {
                // a download queued after the queue was found empty saw the processor still running
                if (isRunning && isConnected && pool.getQueueSize() != 0) {
                    post(this);
                    return;
                }

                isRunning = false;
            }

            if (pool.getQueueSize() == 0 && queueListener != null) {
                queueListener.onDownloadQueueComplete();
            }
        }
    };

    /**
     * Constructor
     *
     * @param looper        the worker looper
     * @param pool          the download pool
     * @param queueListener download listener
     */
    public DownloadQueueProcessor(Looper looper, DownloadPool pool, DownloadQueueCompleteListener queueListener) {
        super(looper);

        this.pool = pool;
        this.queueListener = queueListener;

        // Every download the pool queues now calls onQueue, which starts or wakes this processor.
        this.pool.setDownloadQueueListener(this);
    }

    /**
     * Notification method for new network connections
     *
     * @param isConnected true if enabled
     */
    public void setConnectionAvailable(boolean isConnected) {
        this.isConnected = isConnected;

        // Going offline only clears isRunning; the loop and the copy loop stop when they next
        // check the flag.
        if (this.isConnected && this.pool.getQueueSize() != 0) {
            processQueue();
        } else {
            stopProcessing();
        }
    }

    private synchronized void processQueue() {
        notify();

        if (!this.isRunning) {
            isRunning = true;

            post(queueProcessor);
        }
    }

    /**
     * Stop the queue processing
     */
    public void stopProcessing() {
        this.isRunning = false;
    }

    @Override
    public void onQueue() {
        processQueue();
    }

    private void processDownload(Download download) {
        if (download == null) {
            return;
        }

        download.clearFail();

        final RemoteFileInfo info = download.getFileInfo();
        final File targetFile = info.targetFile;

        // we can assume to have nothing or
        // a non-existent, completely loaded target file
        if (targetFile.length() != download.getProgress()) {
            download.setIfRange(null);
            download.setProgress(0, 0);
        }

        final long totalData = info.fileSize;
        // Example: fileSize 1000 and progress 400 give missingData 600, which sends "Range:
        // bytes=400-".
        final long missingData = totalData - download.getProgress();

        // we can assume that if we have nothing missing,
        // we are complete
        if (missingData == 0) {
            download.checkIfComplete();
            return;
        }

        // Only the missing bytes have to fit, since earlier bytes are already on disk.
        if (!ResourceUtil.isStorageSpaceAvailable(targetFile.getParent(), missingData)) {
            Log.e(LOG_TAG, "Not enough space for downloading " + info.targetFile.getName());
            download.fail(DownloadFailReason.DISK_IO);

            return;
        }

        HttpURLConnection connection = null;
        InputStream networkStream = null;
        BufferedOutputStream fileOut;

        try {
            /*
             * Missing    Meaning
             * ----------------------------------------
             * 0          complete & checked out in pre-download-processing
             * > 0        invoke a range request
             * total      start regular download
             */
            Log.d(LOG_TAG, "Opening URL connection: " + info.url);

            connection = (HttpURLConnection) info.url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            String lastETag = download.getIfRange();

            // ranged request
            if (missingData < totalData) {
                connection.setRequestProperty("Range", "bytes=" + (totalData - missingData) + "-");

                if (lastETag != null) {
                    connection.setRequestProperty("If-Range", lastETag);
                }
            }

            // getResponseCode sends the request; only 200 and 206 are accepted.
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(LOG_TAG, "Download " + info.targetFile.getName() + " failed. Server response: " + responseCode);

                download.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
                return;
            }

            final boolean isRangeResponse = responseCode == HttpURLConnection.HTTP_PARTIAL;

            // a whole answer to a range request starts the file anew
            if (!isRangeResponse) {
                download.setProgress(0, 0);
            }

            // try to extract ETag...
            lastETag = connection.getHeaderField("ETag");

            if (lastETag == null) {
                // if not available, try to get the last modified
                lastETag = connection.getHeaderField("Last-Modified");
            }

            download.setIfRange(lastETag);

            // Append only for 206; a 200 response truncates the file so its length starts again at
            // zero.
            fileOut = new BufferedOutputStream(new FileOutputStream(targetFile, isRangeResponse), 8192);
            final byte[] buffer = new byte[8192];

            try {
                networkStream = "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
                int writtenBytes = 0;

                // The copy also stops when the state leaves STARTED, for example on pause, cancel,
                // or when the pool requeues this download for a higher-priority one.
                while (this.isRunning && this.isConnected && download.getState() == DownloadState.STARTED) {
                    try {
                        if ((writtenBytes = networkStream.read(buffer)) == -1) {
                            break;
                        }
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Download interrupted: " + info.targetFile.getName(), e);
                        // Read errors count as INTERRUPTED and write errors as DISK_IO, so the
                        // pool can decide from the fail reason whether to queue the download
                        // again.
                        download.fail(DownloadFailReason.INTERRUPTED);
                        break;
                    }

                    try {
                        fileOut.write(buffer, 0, writtenBytes);
                        download.dispatchProgressDelta(writtenBytes);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "A IO error occurred while writing " + info.targetFile.getName(), e);
                        download.fail(DownloadFailReason.DISK_IO);
                        break;
                    }
                }
            } finally {
                if (networkStream != null) {
                    networkStream.close();
                }

                // Flushing here, even after an error, keeps on disk the chunks already reported
                // through dispatchProgressDelta, so the length check on the next attempt can match
                // the progress.
                fileOut.flush();
                fileOut.close();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "A IO error occurred while downloading " + info.targetFile.getName(), e);
            download.fail(DownloadFailReason.INTERRUPTED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The copy loop can also end early without failing, for example on pause or disconnect, so
        // completion is checked here instead of assumed.
        if (!download.hasFailed()) {
            download.checkIfComplete();
        }
    }

    /**
     * Listener for queue completions
     *
     * @see DownloadState#QUEUED
     */
    interface DownloadQueueCompleteListener {

        /**
         * Called when the last entry of the download queue returned
         */
        void onDownloadQueueComplete();
    }
}
