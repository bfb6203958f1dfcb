/*
 * Android service that tracks installable content. It combines the persistent ContentRegistry with
 * documents found in an external documents directory, which is used only in museum mode with an
 * external config. updateAvailableDocuments checks registered entries against the file system and
 * rebuilds the external list. Lookups check that list first and then fall back to the registry.
 * getDocument picks a version through findBestMatch and caches opened Documents until onDestroy
 * closes them. Config update checks bind WebService on demand, keep one request at a time and
 * reschedule themselves on a Timer while auto-check is enabled.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentRegistry;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.web.ResultHandler;
import de.ixlavan.sophia.service.web.WebRequest;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ContentService extends Service {
    private static final String LOG_TAG = "ContentService";

    /**
     * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
     */
    private static final long CONTENT_UPDATE_INTERVAL = 1000 * 60 * 60 * 12;

    /**
     * onSuccess gets true when the response was saved as a pending update or a pending update file
     * already exists.
     */
    public interface OnConfigUpdateCompletedCallback {
        void onSuccess(boolean updateAvailable);
        void onFail();
    }

    private ContentRegistry contentRegistry;
    /**
     * Null when no external documents directory is in use; lookups treat null as having no
     * external documents.
     */
    private List<ContentInfo> externalDocumentInfos;
    private File externalDocumentsDir;
    private Timer updateTimer;
    /**
     * The config request in flight; requestAppConfig cancels any earlier one before sending, so
     * only the latest is tracked.
     */
    private WebRequest updateRequest;
    private ResultHandler updateResultHandler; // the request only keeps a weak reference to it
    /**
     * Non-null from binding until unbindWebService; checkForConfigUpdates uses it both as the
     * "already bound" marker and to reach the service.
     */
    private LocalServiceConnection<WebService> webServiceConnection;
    /**
     * Keyed by each document's own info identifier, which can differ from the version a caller
     * asked for.
     */
    private final Map<DocumentIdentifier, Document> openDocuments = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        this.contentRegistry = new ContentRegistry(this);

        updateAvailableDocuments();

        if(AppState.getAutoCheckForUpdates(this)) {
            // With a null callback, nobody is told the result; the check runs at once if the last
            // one is at least twelve hours old.
            scheduleNextConfigUpdate(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer and the pending request are stopped first, so no new config check starts while
        // the service is torn down.
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if(updateRequest != null) {
            updateRequest.cancel();
            updateRequest = null;
        }

        unbindWebService();

        for (Document doc : openDocuments.values()) {
            doc.close();
        }
        openDocuments.clear();

        contentRegistry.cleanup();
        contentRegistry = null;
    }

    /**
     * Synchronized so that rescans do not interleave. The steps run in order: choose the external
     * directory, do a one-time migration of the legacy folder into the registry, verify every
     * registered entry, then rebuild the external list.
     */
    public synchronized void updateAvailableDocuments() {
        initDocumentsDir();

        if(AppState.getMigrateUnmanagedDocuments(this)) {
            // The legacy location is a "SOPHiA" folder in the app's external files directory.
            File oldDocumentsDir = new File(getExternalFilesDir(null), "SOPHiA");

            List<ContentInfo> unmanagedContentInfos = new LinkedList<>();

            if(oldDocumentsDir.exists() && oldDocumentsDir.isDirectory()) {
                scanDocumentDirectory(oldDocumentsDir, unmanagedContentInfos);
            }

            for(ContentInfo contentInfo : unmanagedContentInfos) {
                // Only ids with the app's package prefix are migrated; any other folder is skipped
                // without a log line.
                if(!contentInfo.identifier.id.startsWith("de.ixlavan.sophia")) {
                    continue;
                }

                // Entries the registry already knows keep their state and path, and only unknown
                // ones are registered as INSTALLED at the scanned folder. The debug line below is
                // logged in both cases.
                if(contentRegistry.getContentState(contentInfo.identifier) == ContentState.UNAVAILABLE) {
                    contentRegistry.updateContent(contentInfo.identifier, ContentState.INSTALLED,
                            contentInfo.contentPath.getAbsolutePath(), null);
                }

                Log.d(LOG_TAG, String.format("Migrated content '%s' version %d to the content registry",
                        contentInfo.identifier.id, contentInfo.identifier.version));
            }

            // The flag is cleared after one pass, so later calls skip the legacy folder unless the
            // flag is set again.
            AppState.setMigrateUnmanagedDocuments(this, false);
        }

        List<ContentIdentifier> identifiers = contentRegistry.getRegisteredContents();
        for(ContentIdentifier identifier : identifiers) {
            // This can unregister entries whose files are gone and turn DEPLOYING entries into
            // AVAILABLE.
            verifyContentState(identifier);
        }

        if(externalDocumentsDir != null) {
            // A new list is built each time, so folders removed from the directory drop out of
            // every lookup.
            externalDocumentInfos = new LinkedList<>();
            scanDocumentDirectory(externalDocumentsDir, externalDocumentInfos);
        } else {
            externalDocumentInfos = null;
        }
    }

    /**
     * Every direct child is tried as a content folder, and children that yield no info are
     * skipped. listFiles returns null when the root cannot be listed, which adds nothing.
     */
    private static void scanDocumentDirectory(File documentsRoot, List<ContentInfo> output) {
        File[] files = documentsRoot.listFiles();
        if(files != null) {
            for(File file : files) {
                ContentInfo contentInfo = readContentInfo(file, null);
                if(contentInfo != null) {
                    output.add(contentInfo);
                }
            }
        }
    }

    /**
     * With a known identifier (registered content), its id and version are used as given.
     * Otherwise they are read from "content.identifier" as "id:version": "x:3" gives id x and
     * version 3, while "x" or "x:abc" gives version 0. Document folders become a DocumentInfo;
     * other folders need an id and become plain content of type "HTML".
     */
    private static ContentInfo readContentInfo(File location, ContentIdentifier contentIdentifier) {
        if(!location.isDirectory()) {
            return null;
        }

        String contentID = null;
        int contentVersion = 0;

        if(contentIdentifier != null) {
            contentID = contentIdentifier.id;
            contentVersion = contentIdentifier.version;
        } else {
            try {
                File identifierFile = new File(location, "content.identifier");
                String identifierStr = ResourceUtil.readTextFile(identifierFile);
                if(identifierStr != null) {
                    String[] idComponents = identifierStr.split(":");
                    contentID = idComponents[0];

                    try {
                        if(idComponents.length > 1) {
                            contentVersion = Integer.parseInt(idComponents[1]);
                        }
                    } catch(NumberFormatException e) {
                        // Keep version 0 if the version part is not a number
                    }
                }
            } catch(IOException e) {
                // An unreadable identifier file leaves the id null, so a folder that is not a
                // document yields null.
                contentID = null;
            }
        }

        ContentInfo contentInfo = null;

        if(DocumentInfo.isDocument(location)) {
            DocumentInfo docInfo = DocumentInfo.readInfo(location, contentID);
            if(docInfo != null) {
                contentInfo = docInfo;

                // A version mismatch is only logged, and the DocumentInfo read from the metadata
                // is still returned.
                if(contentIdentifier != null && docInfo.identifier != null && contentVersion != docInfo.identifier.version) {
                    String error = String.format("The registered version of %s is %d, but the one read from the document metadata is %d.",
                                                 contentIdentifier.id, contentIdentifier.version, docInfo.identifier.version);
                    Log.e(LOG_TAG, error);
                }
            }
        } else if(contentID != null) {
            if(contentIdentifier == null) {
                contentIdentifier = new ContentIdentifier("HTML", contentID, contentVersion);
            }
            contentInfo = new ContentInfo(contentIdentifier, location);
        }

        return contentInfo;
    }

    /**
     * Returns registry entries plus external documents. The set merges an external document equal
     * to a registered identifier, and the list order is arbitrary.
     */
    public List<ContentIdentifier> getRegisteredContents() {
        List<ContentIdentifier> result;

        if(externalDocumentInfos != null) {
            Set<ContentIdentifier> docIDSet = new HashSet<>(contentRegistry.getRegisteredContents());

            for(ContentInfo contentInfo : externalDocumentInfos) {
                docIDSet.add(contentInfo.identifier);
            }

            result = new LinkedList<>(docIDSet);
        } else {
            result = contentRegistry.getRegisteredContents();
        }

        return result;
    }

    public List<ContentInfo> getExternalDocumentInfos() {
        // Callers get a separate list, empty rather than null when there is no external directory.
        return externalDocumentInfos != null ? new LinkedList<>(externalDocumentInfos) : new LinkedList<ContentInfo>();
    }

    /**
     * On a cache miss, the best installed version is chosen and its cached Document is reused, or
     * a new one is created. A closed document is reopened and cached under its info identifier.
     * For example, a request for version 2 that resolves to 3 is stored under 3, so the next
     * request for 2 resolves again. Returns null when no installed document matches.
     */
    public Document getDocument(DocumentIdentifier identifier) {
        Document doc = openDocuments.get(identifier);
        if(doc == null) {
            ContentIdentifier resolved = findBestMatch(identifier);

            if (resolved instanceof DocumentIdentifier) {
                DocumentInfo info = getDocumentInfo((DocumentIdentifier) resolved);
                if(info != null) {
                    Document resolvedDoc = openDocuments.get(resolved);
                    if(resolvedDoc != null) {
                        doc = resolvedDoc;
                    } else {
                        doc = new Document(this, info);
                    }
                    // Closed documents are removed from the cache before the chosen one is
                    // reopened and put back.
                    cleanupOpenDocuments();
                }
            }
        }

        if(doc != null && !doc.isOpen()) {
            doc.open();
            openDocuments.put((DocumentIdentifier) doc.getInfo().identifier, doc);
        }

        return doc;
    }

    /**
     * An external document takes precedence. Registry content is read from disk only when
     * INSTALLED, and is returned only if its folder is a document.
     */
    public DocumentInfo getDocumentInfo(DocumentIdentifier documentIdentifier) {
        if(documentIdentifier == null) {
            return null;
        }

        DocumentInfo info = findExternalDocumentInfo(documentIdentifier);
        if(info == null && contentRegistry.getContentState(documentIdentifier) == ContentState.INSTALLED) {
            ContentInfo contentInfo = readContentInfo(new File(contentRegistry.getContentPath(documentIdentifier)), documentIdentifier);
            if(contentInfo instanceof DocumentInfo) {
                info = (DocumentInfo) contentInfo;
            }
        }

        return info;
    }

    /**
     * Linear search with equals, returning the first match. Returns null for identifiers that are
     * not DocumentIdentifiers or when there is no external list.
     */
    private DocumentInfo findExternalDocumentInfo(ContentIdentifier contentIdentifier) {
        DocumentInfo result = null;

        if(contentIdentifier instanceof DocumentIdentifier && externalDocumentInfos != null) {
            for (ContentInfo info : externalDocumentInfos) {
                if (contentIdentifier.equals(info.identifier)) {
                    result = (DocumentInfo) info;
                    break;
                }
            }
        }

        return result;
    }

    public ContentIdentifier[] getInstalledContentVersions(String contentID) {
        return contentRegistry.getInstalledContentVersions(contentID);
    }

    public ContentState getContentState(ContentIdentifier identifier) {
        // An external document counts as INSTALLED whatever the registry holds.
        if(identifier instanceof DocumentIdentifier && externalDocumentsDir != null) {
            if(findExternalDocumentInfo(identifier) != null) {
                return ContentState.INSTALLED;
            }
        }

        return contentRegistry.getContentState(identifier);
    }

    public String getContentPath(ContentIdentifier identifier) {
        // Same precedence as getContentState: the external folder's path wins over any registry
        // path.
        if(identifier instanceof DocumentIdentifier && externalDocumentsDir != null) {
            DocumentInfo info = findExternalDocumentInfo(identifier);
            if(info != null) {
                return info.contentPath.getAbsolutePath();
            }
        }

        return contentRegistry.getContentPath(identifier);
    }

    public void updateContentState(ContentIdentifier contentIdentifier, ContentState state,
                                   String contentPath, String contentData) {
        // UNAVAILABLE is never stored. It means deleting the files and unregistering the entry
        // instead.
        if(state == ContentState.UNAVAILABLE) {
            removeContent(contentIdentifier);
        } else {
            contentRegistry.updateContent(contentIdentifier, state, contentPath, contentData);
        }
    }

    /**
     * Closes any cached Document before files are deleted. An external document is removed from
     * the list and its folder deleted, and the registry is not touched. Registry content has its
     * file or folder deleted unless the path is shared, and is then unregistered. Unknown content
     * is left alone.
     */
    public void removeContent(ContentIdentifier identifier) {
        closeDocument(identifier);

        if(identifier instanceof DocumentIdentifier && externalDocumentInfos != null) {
            DocumentInfo docInfo = findExternalDocumentInfo(identifier);
            if(docInfo != null) {
                externalDocumentInfos.remove(docInfo);
                ResourceUtil.deleteDir(docInfo.contentPath, true);
                return;
            }
        }

        ContentState state = contentRegistry.getContentState(identifier);
        if(state == ContentState.UNAVAILABLE) {
            // Nothing to do
            return;
        }

        String path = contentRegistry.getContentPath(identifier);
        if(path != null && !contentRegistry.isSharedContentPath(identifier)) {
            File contentLocation = new File(path);

            if(contentLocation.exists()) {
                if(contentLocation.isFile()) {
                    ResourceUtil.delete(contentLocation);
                } else {
                    ResourceUtil.deleteDir(contentLocation, true);
                }
            }
        }

        contentRegistry.unregister(identifier);
    }

    /**
     * Only INSTALLED entries with the same id count. An exact version wins at once. Otherwise the
     * highest newer version is returned, and the highest older one only if none is newer. Example:
     * asking for 3 with 1, 2, 5 and 7 installed gives 7; with only 1 and 2 it gives 2; with
     * nothing installed it gives null.
     */
    public ContentIdentifier findBestMatch(ContentIdentifier identifier) {
        ContentIdentifier bestNewer = null;
        ContentIdentifier bestOlder = null;

        List<ContentIdentifier> contentIDs = getRegisteredContents();
        for(ContentIdentifier currentIdentifier : contentIDs) {
            if(!identifier.id.equals(currentIdentifier.id)
                    || getContentState(currentIdentifier) != ContentState.INSTALLED) {
                continue;
            }

            if(identifier.version == currentIdentifier.version) {
                // The exact version is always first choice
                bestNewer = currentIdentifier;
                break;
            } else if(identifier.version > currentIdentifier.version) {
                if (bestOlder == null || bestOlder.version < currentIdentifier.version) {
                    bestOlder = currentIdentifier;
                }
            } else if(identifier.version < currentIdentifier.version) {
                if(bestNewer == null || bestNewer.version < currentIdentifier.version) {
                    bestNewer = currentIdentifier;
                }
            }
        }

        return bestNewer != null ? bestNewer : bestOlder;
    }

    private void initDocumentsDir() {
        // External documents need both museum mode and an external config file; otherwise the
        // field is reset to null.
        boolean museumMode = AppState.inMuseumMode(this);
        File appCfg = AppConfig.getExternalConfigFile(this);
        if(museumMode && appCfg != null) {
            externalDocumentsDir = AppConfig.getExternalDocumentsDir(this);
        } else {
            externalDocumentsDir = null;
        }

        if(externalDocumentsDir != null) {
            File nomedia = new File(externalDocumentsDir, ".nomedia");
            if(!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch(IOException e) {
                    // Ignore this. It currently only keeps Android's media scanner from looking into the directory
                }
            }
        }
    }

    private void closeDocument(ContentIdentifier identifier) {
        Document doc = openDocuments.remove(identifier);
        if(doc != null) {
            doc.close();
        }
    }

    /**
     * Entries are removed through the iterator, which avoids a ConcurrentModificationException
     * from the HashMap values view.
     */
    private void cleanupOpenDocuments() {
        Iterator<Document> docIterator = openDocuments.values().iterator();
        while(docIterator.hasNext()) {
            Document doc = docIterator.next();
            if(!doc.isOpen()) {
                docIterator.remove();
            }
        }
    }

    /**
     * Reads the registry's data field as a file path and deletes that file if it exists; null data
     * means nothing to clean.
     */
    private void cleanupBrokenContentInstall(ContentIdentifier contentIdentifier) {
        String brokenContentPath = contentRegistry.getContentData(contentIdentifier);
        if (brokenContentPath != null) {
            File f = new File(brokenContentPath);
            if (f.exists()) {
                ResourceUtil.delete(f);
            }
        }
    }

    /**
     * INSTALLED, AVAILABLE and DEPLOYING entries whose path is null or missing are removed and
     * reported as UNAVAILABLE. A DEPLOYING entry whose path exists has the file named in its data
     * deleted. It then becomes AVAILABLE with a null path, and the old path moves into its data.
     * The cleanup must run first, because the update overwrites the data field. Other states are
     * returned unchanged.
     */
    public ContentState verifyContentState(ContentIdentifier contentIdentifier) {
        ContentState state = getContentState(contentIdentifier);
        switch(state) {
            case INSTALLED:
            case AVAILABLE:
            case DEPLOYING: {
                String contentPath = getContentPath(contentIdentifier);
                if (contentPath == null || !(new File(contentPath)).exists()) {
                    updateContentState(contentIdentifier, ContentState.UNAVAILABLE, null, null);
                    state = ContentState.UNAVAILABLE;
                } else if (state == ContentState.DEPLOYING) {
                    cleanupBrokenContentInstall(contentIdentifier);

                    updateContentState(contentIdentifier, ContentState.AVAILABLE, null, contentRegistry.getContentPath(contentIdentifier));
                    state = ContentState.AVAILABLE;
                }
            }
        }
        return state;
    }

    /**
     * True only when this exact version is missing, some version of the id is installed, and none
     * of them is newer. Example: asking for 4 with 2 and 3 installed gives true; with 5 installed,
     * or with nothing installed, it gives false.
     */
    public boolean needsUpdate(ContentIdentifier contentIdentifier) {
        if(getContentState(contentIdentifier) == ContentState.UNAVAILABLE) {
            ContentIdentifier[] installedContentVersions = getInstalledContentVersions(contentIdentifier.id);
            if(installedContentVersions.length == 0) {
                return false;
            }

            for(int i = 0; i < installedContentVersions.length; ++i) {
                if(installedContentVersions[i].version > contentIdentifier.version) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    protected void unbindWebService() {
        if(webServiceConnection != null) {
            unbindService(this.webServiceConnection);
            // The field is cleared so that the next checkForConfigUpdates binds again.
            this.webServiceConnection = null;
        }
    }

    /**
     * Enabling schedules a check, which may run at once and report to updateCallback. Disabling
     * cancels the timer and unbinds, but only when a timer exists, and the callback is then not
     * used.
     */
    public void onConfigUpdateSettingChanged(OnConfigUpdateCompletedCallback updateCallback) {
        if(AppState.getAutoCheckForUpdates(this)) {
            scheduleNextConfigUpdate(updateCallback);
        } else {
            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
                unbindWebService();
            }
        }
    }
    /**
     * The first call binds WebService and sends the request from onServiceConnected. While
     * connected, the request is sent at once. A call made while bound but not yet connected does
     * nothing, and its callback is never invoked.
     */
    public void checkForConfigUpdates(final OnConfigUpdateCompletedCallback callback) {
        if (this.webServiceConnection == null) {
            this.webServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<WebService>() {
                @Override
                public void onServiceConnected(WebService service) {
                    requestAppConfig(service, callback);
                }

                @Override
                public void onServiceDisconnected() {
                }
            });
            bindService(new Intent(this, WebService.class), this.webServiceConnection, Context.BIND_AUTO_CREATE);
        } else if (this.webServiceConnection.isConnected()) {
            requestAppConfig(this.webServiceConnection.getService(), callback);
        }
    }

    void scheduleNextConfigUpdate(OnConfigUpdateCompletedCallback updateCallback) {
        // elapsed is the time since the last check, capped at the interval. Example: a check 5 h
        // ago gives a 7 h delay, while 12 h or more gives 0 and an immediate check. A timestamp in
        // the future makes elapsed negative and the delay longer than twelve hours.
        long weAreLate = Math.min(CONTENT_UPDATE_INTERVAL, System.currentTimeMillis() - AppState.getLastUpdateTimestamp(this));

        long nextUpdate = CONTENT_UPDATE_INTERVAL - weAreLate;
        if(nextUpdate <= 0) {
            // We're at or past the next scheduled update, so check right away
            checkForConfigUpdates(updateCallback);
        } else {
            if(updateTimer == null) {
                updateTimer = new Timer("Update Timer");
            }
            // purge only clears canceled tasks, so earlier scheduled tasks stay queued next to the
            // new one. The task runs on the Timer's background thread with no callback.
            updateTimer.purge();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkForConfigUpdates(null);
                }
            }, nextUpdate);
        }
    }

    private void requestAppConfig(WebService webService, final OnConfigUpdateCompletedCallback callback) {
        // Only the newest request is kept, so an earlier one is canceled before a new one is sent.
        if (this.updateRequest != null) {
            this.updateRequest.cancel();
            this.updateRequest = null;
        }
        try {
            // Sends this package's name and version name and the active language code. If the own
            // package cannot be found, no request is sent and no callback fires.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The handler is stored in a field because the request holds it only weakly, and its
            // completion hook unbinds WebService after each request.
            this.updateRequest = this.webServiceConnection.getService().requestAppConfig(updateResultHandler = new ConfigUpdateResultHandler(this, callback,
                new OnConfigUpdateCallComplete() {
                    @Override
                    public void complete() {
                        unbindWebService();
                    }
                }), pInfo.packageName, pInfo.versionName, AppConfig.getActiveLangCode(this));
        } catch (PackageManager.NameNotFoundException ignore) {}
    }

    /**
     * Holds the service and the caller's callback weakly, so a pending request does not keep them
     * reachable. The strong onComplete hook runs after every result or failure.
     */
    private static class ConfigUpdateResultHandler implements ResultHandler {
        private final WeakReference<ContentService> serviceRef;
        private final WeakReference<OnConfigUpdateCompletedCallback> callbackRef;
        private final OnConfigUpdateCallComplete onComplete;

        public ConfigUpdateResultHandler(ContentService service, OnConfigUpdateCompletedCallback callback, OnConfigUpdateCallComplete onComplete) {
            serviceRef  = new WeakReference<>(service);
            if (callback != null) {
                callbackRef = new WeakReference<>(callback);
            } else {
                callbackRef = null;
            }
            this.onComplete = onComplete;
        }

        @Override
        public void onResult(WebRequest request, JSONObject result) {
            try {
                ContentService service = serviceRef.get();
                if (service == null) {
                    // If we don't have a service, the ContentService instance
                    // is no longer around, so we can't do anything, either.
                    return;
                }

                // Storing the time first means the rescheduling below counts twelve hours from
                // this check.
                AppState.setLastUpdateTimestamp(service, System.currentTimeMillis());
                boolean hasUpdate = AppConfig.savePendingUpdate(service, result);
                if(!hasUpdate) {
                    // A false save result still reports an update when a pending file saved
                    // earlier is already on disk.
                    hasUpdate = AppConfig.getPendingUpdateFile(service).exists();
                }

                if (callbackRef != null) {
                    OnConfigUpdateCompletedCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onSuccess(hasUpdate);
                    }
                }

                if(AppState.getAutoCheckForUpdates(service)) {
                    service.scheduleNextConfigUpdate(null);
                }
            } catch (Exception e) {
                // We don't really care.
                // Continuing execution guarantees
                // the call to complete() further down.
            }

            if (this.onComplete != null) {
                this.onComplete.complete();
            }
        }

        @Override
        public void onFail(WebRequest request) {
            // A canceled request reports nothing and does not reschedule, but it still runs
            // onComplete. On a real failure the timestamp is set to now, so the retry comes a full
            // interval later instead of at once.
            if (!request.isCanceled()) {
                if (this.callbackRef != null) {
                    OnConfigUpdateCompletedCallback callback = this.callbackRef.get();
                    if (callback != null) {
                        callback.onFail();
                    }
                }

                ContentService service = serviceRef.get();
                if(service != null && AppState.getAutoCheckForUpdates(service)) {
                    AppState.setLastUpdateTimestamp(service, System.currentTimeMillis());
                    service.scheduleNextConfigUpdate(null);
                }
            }

            if (this.onComplete != null) {
                this.onComplete.complete();
            }
        }
    }

    /**
     * Run when a config request has ended, both after a result and after a failure.
     */
    private interface OnConfigUpdateCallComplete {
        void complete();
    }
}
