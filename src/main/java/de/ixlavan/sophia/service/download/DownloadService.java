package de.ixlavan.sophia.service.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;

import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.util.RemoteFileInfo;

/**
 * A global download service.
 */
public class DownloadService extends Service {

    private DownloadPool pool;
    private HandlerThread workerThread;
    private DownloadQueueProcessor downloadProcessor;
    private ConnectivityBroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        this.pool = new DownloadPool(getExternalCacheDir());

        this.workerThread = new HandlerThread("Download worker");
        // The thread must be started before getLooper, which blocks until the looper exists.
        this.workerThread.start();
        this.downloadProcessor = new DownloadQueueProcessor(this.workerThread.getLooper(), this.pool, new DownloadQueueProcessor.DownloadQueueCompleteListener() {
            @Override
            public void onDownloadQueueComplete() {
                // queue is completed
                DownloadService.this.stopSelf();
            }
        });

        this.connectivityReceiver = new ConnectivityBroadcastReceiver() {
            @Override
            public void onConnectionStateChanged(boolean isConnected) {
                setNetworkConnected(isConnected);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The processor starts with no connection, so nothing downloads until this receiver
        // reports one.
        this.registerReceiver(this.connectivityReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(this.connectivityReceiver);

        this.connectivityReceiver = null;

        // The loop flag is cleared before the looper quits. Quitting discards pending messages, so
        // a posted runnable never starts.
        this.downloadProcessor.stopProcessing();
        this.workerThread.quit();

        this.workerThread = null;
        this.downloadProcessor = null;
        this.pool = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    void setNetworkConnected(boolean isConnected) {
        this.downloadProcessor.setConnectionAvailable(isConnected);
    }

    /**
     * Queue an remote data load request
     *
     * @param remoteInfo the remote file info
     * @return a proxy for the download
     * @see RemoteFileInfo
     * @see DownloadProxy
     */
    public DownloadProxy queue(RemoteFileInfo remoteInfo) {
        // No listener; the caller follows the download through the returned proxy.
        final DownloadRequest request = new DownloadRequest(remoteInfo, null);

        return this.pool.addRequest(request);
    }

    /**
     * Queue an existing download request
     *
     * @param request the target file request
     * @see RemoteFileInfo
     */
    public void queue(DownloadRequest request) {
        // The proxy is dropped here; the caller follows the download through its own request and
        // listener.
        this.pool.addRequest(request);
    }

    /**
     * Get the download proxy for a given URL string
     *
     * @param url the target URL string
     * @return the download proxy
     */
    public DownloadProxy getDownloadProxy(String url) {
        return this.pool.findDownloadForURL(url);
    }
}
