/*
 * Runs a bound service that creates and tracks content installers, and binds to ContentService and
 * DownloadService when it is created. It counts as ready only once both of those connections
 * report in; then it calls, once, each listener that was waiting. Installers are created on
 * demand, but a listener attached to each one puts it in the shared map when it reports STARTED
 * and takes it out on CANCELLED or COMPLETE. Clients bind through InstallerServiceConnection,
 * which holds back its consumer callback until the service is ready. Upgrades either delete other
 * installed versions after a silent install completes, or delete them first in the background and
 * then start an interactive install.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.download.DownloadService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallerService extends Service {

    private static final String LOG_TAG = "InstallerService";

    /**
     * Listeners waiting for both service connections, held weakly so this queue does not keep them
     * alive. The queue is emptied after the one dispatch.
     */
    private final ConcurrentLinkedQueue<WeakReference<OnServiceInitializedListener>> initListeners;
    /**
     * Attached to every installer started by upgradeSilently. When that installer completes, it
     * deletes every other installed version of the same content, which needs the content service
     * to be connected at that moment.
     */
    private final InstallerMonitor upgradeCleaner;
    /**
     * Attached to each installer that createInstaller builds, so the map follows each installer's
     * lifecycle without callers adding or removing entries.
     */
    private InstallerMonitor internalMonitor;

    private LocalServiceConnection<ContentService> contentServiceConnection;
    private LocalServiceConnection<DownloadService> downloadServiceConnection;

    /**
     * Holds only installers that have started and not yet finished, keyed by content identifier.
     * Every method that reads or writes it synchronizes on the map itself.
     */
    private HashMap<ContentIdentifier, Installer> installers;
    /**
     * Volatile so a thread that did not set the flag still sees it once a connection callback has
     * set it.
     */
    private volatile boolean servicesConnected;

    public InstallerService() {
        upgradeCleaner = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                switch (state) {
                    case COMPLETE:
                        removeOldContentVersions(installer.getContentIdentifier());
                        break;
                }
            }
        };

        initListeners = new ConcurrentLinkedQueue<>();
    }

    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<InstallerService>(this);
    }

    public void onCreate() {
        super.onCreate();

        // The map exists only from here on, so any method that touches installers must run after
        // onCreate.
        installers = new HashMap<>();
        internalMonitor = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                switch (state) {
                    // An installer enters the map only on STARTED, so hasInstaller and
                    // getInstaller see nothing for one that has been created but not started.
                    case STARTED:
                        addInstaller(installer);
                        break;
                    case CANCELLED:
                    case COMPLETE:
                        removeInstaller(installer);
                        break;
                }
            }
        };

        // The flag becomes true only when the second of the two connections below reports that it
        // has connected.
        servicesConnected = false;
        contentServiceConnection = new LocalServiceConnection<ContentService>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                onContentServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                System.out.println("Content service disconnected");
            }
        });
        // BIND_AUTO_CREATE starts ContentService if it is not running; the connection is reported
        // later through the consumer above.
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);

        downloadServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<DownloadService>() {
            @Override
            public void onServiceConnected(DownloadService service) {
                onDownloadServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                System.out.println("Download service disconnected");
            }
        });
        bindService(new Intent(this, DownloadService.class), downloadServiceConnection, BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "InstallerService.onDestroy called");

        // Listeners still waiting are dropped and never called.
        initListeners.clear();

        // Each installer still in the map is cancelled while the map lock is held.
        synchronized (installers) {
            for(Installer installer : installers.values())
                installer.cancelImmediately();
        }
        installers.clear();

        // Each connection is unbound and then set to null, so it is unbound only once.
        if(downloadServiceConnection != null) {
            unbindService(downloadServiceConnection);
            downloadServiceConnection = null;
        }

        if(contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    public boolean hasInstaller(ContentIdentifier id) {
        synchronized (installers) {
            return installers.containsKey(id);
        }
    }

    public Installer getInstaller(ContentIdentifier id) {
        synchronized (installers) {
            return installers.get(id);
        }
    }

    /**
     * Returns the mapped installer for this content if one is running; otherwise it builds a new
     * one with the internal monitor attached. Because a new installer is mapped only once it
     * starts, two calls before start return two separate installers.
     */
    public Installer createInstaller(AppConfig.TabContent tabContent, boolean requiresInteraction) {
        ContentIdentifier id = tabContent.getContentIdentifier();
        synchronized (installers) {
            Installer installer = installers.get(id);
            if(installer == null) {
                installer = new Installer(tabContent, this, requiresInteraction);
                installer.addInstallerMonitor(internalMonitor);
            }
            return installer;
        }
    }

    private void addInstaller(Installer installer) {
        synchronized (installers) {
            installers.put(installer.getContentIdentifier(), installer);
        }
    }

    private void removeInstaller(Installer installer) {
        synchronized (installers) {
            installers.remove(installer.getContentIdentifier());
        }
    }

    /**
     * If both services are already connected, the listener is called at once on the caller's
     * thread. Otherwise it is queued weakly until dispatchServiceInitializedEvent runs.
     */
    void addOnServiceInitializedListener(OnServiceInitializedListener listener) {
        if(servicesConnected)
            listener.onServiceInitialized(this);
        else {
            synchronized (initListeners) {
                initListeners.add(new WeakReference<OnServiceInitializedListener>(listener));
            }
        }
    }

    /**
     * Calls each listener that has not been collected, then clears the queue, so a listener fires
     * at most once.
     */
    private void dispatchServiceInitializedEvent() {
        synchronized (initListeners) {
            for(WeakReference<OnServiceInitializedListener> weakRef : initListeners) {
                OnServiceInitializedListener listener = weakRef.get();
                if(listener != null)
                    listener.onServiceInitialized(this);
            }
            initListeners.clear();
        }
    }

    /**
     * Whichever connection reports second sets the flag and dispatches. For example, if the
     * content service connects first, the download service is not yet connected and nothing
     * happens; the later download callback then finds content connected and dispatches.
     */
    public void onContentServiceConnected() {
        if(downloadServiceConnection.isConnected()) {
            servicesConnected = true;
            dispatchServiceInitializedEvent();
        }
    }

    private void onDownloadServiceConnected() {
        if(contentServiceConnection.isConnected()) {
            servicesConnected = true;
            dispatchServiceInitializedEvent();
        }
    }

    public boolean isReady() {
        return servicesConnected;
    }

    /**
     * Null before the download service connects, and after its service object has been collected.
     */
    public DownloadService getDownloadService() {
        return downloadServiceConnection.getService();
    }

    public ContentService getContentService() {
        return contentServiceConnection.getService();
    }

    /**
     * The installer does not require interaction, and other versions are deleted only after it
     * completes, so the previous version stays installed while the upgrade runs.
     */
    public void upgradeSilently(AppConfig.TabContent tabContent, InstallerMonitor monitor) {
        Installer installer = createInstaller(tabContent, false);
        installer.addInstallerMonitor(upgradeCleaner);
        installer.addInstallerMonitor(monitor);
        installer.start();
    }

    /**
     * Keeps only the given version. For example, with versions v1 and v2 installed and id equal to
     * v2, only v1 is removed.
     */
    protected void removeOldContentVersions(ContentIdentifier id) {
        ContentService contentService = contentServiceConnection.getService();
        ContentIdentifier[] installedVersions = contentService.getInstalledContentVersions(id.id);
        for(ContentIdentifier version : installedVersions)
            if(!id.equals(version))
                contentService.removeContent(version);
    }

    private static interface OnServiceInitializedListener {
        void onServiceInitialized(InstallerService service);
    }

    /**
     * Deletes the other versions first, on a background thread, and starts the interactive
     * installer on the main thread only after that. The list of versions is read on the calling
     * thread before the task starts.
     */
    public void upgrade(FragmentActivity activity, final AppConfig.TabContent tabContent, final InstallerMonitor monitor) {
        final ContentService contentService = contentServiceConnection.getService();
        final ContentIdentifier id = tabContent.getContentIdentifier();
        final ContentIdentifier[] installedVersions = contentService.getInstalledContentVersions(id.id);

        final StoreSettingsActivity.DeleteDialog deleteDialog = new StoreSettingsActivity.DeleteDialog();
        // Not cancelable, so the user cannot close the dialog while deletion is still running.
        deleteDialog.setCancelable(false);
        deleteDialog.show(activity.getSupportFragmentManager(), null);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (ContentIdentifier version : installedVersions)
                    if (!id.equals(version))
                        contentService.removeContent(version);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Dismisses only if the dialog is still attached; allowing state loss avoids an
                // exception when the activity has already saved its state.
                if (deleteDialog.isAdded())
                    deleteDialog.dismissAllowingStateLoss();
                Installer installer = createInstaller(tabContent, true);
                installer.addInstallerMonitor(monitor);
                installer.start();
            }
        }.execute();
    }

    /**
     * Connection for binding to InstallerService that passes the service to its consumer only once
     * the service reports ready.
     */
    public static class InstallerServiceConnection extends LocalServiceConnection<InstallerService> {

        private OnServiceInitializedListener initListener;

        public InstallerServiceConnection(ServiceConsumer<InstallerService> consumer) {
            super(consumer);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the binder returned by onBind, which is a
            // LocalServiceBinder.
            InstallerService installerService = ((LocalServiceBinder<InstallerService>) binder).getService();
            setService(installerService);
            if(installerService.isReady())
                getConsumer().onServiceConnected(installerService);
            else {
                // Kept in a field because the service stores listeners only weakly; this strong
                // reference keeps the listener reachable until it fires.
                initListener = new OnServiceInitializedListener() {
                    @Override
                    public void onServiceInitialized(InstallerService service) {
                        // Releases the strong reference once it has fired, then passes the stored
                        // service to the consumer.
                        initListener = null;
                        getConsumer().onServiceConnected(getService());
                    }
                };
                installerService.addOnServiceInitializedListener(initListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            super.onServiceDisconnected(name);
            // Drops a listener that has not fired yet; the service's queue holds it only weakly.
            initListener = null;
        }
    }
}
