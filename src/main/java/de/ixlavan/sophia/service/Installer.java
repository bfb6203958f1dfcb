package de.ixlavan.sophia.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.ixlavan.sophia.LocalizedActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadListener;
import de.ixlavan.sophia.service.download.DownloadProxy;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.task.ContentExtractor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Handles the download and deployment of a single content archive.
 *
 */
public class Installer {

	/**
	 * Pipeline steps, each run as a message on the installer's own HandlerThread so the steps
	 * execute one at a time in order.
	 */
	private static final int MESSAGE_START_INSTALL = 0;
	private static final int MESSAGE_CHECK_CONTENT_STATE = 1;
	private static final int MESSAGE_CHECK_DISK_SPACE = 2;
	private static final int MESSAGE_CHECK_CONNECTIVITY = 3;
	private static final int MESSAGE_START_DOWNLOAD = 4;
	private static final int MESSAGE_COMPLETE_DOWNLOAD = 5;

	private static final int MESSAGE_START_DEPLOYMENT = 6;
	private static final int MESSAGE_CANCEL_INSTALL = 7;

	private static final int MESSAGE_COMPLETE_INSTALL = 8;
	private static final int MESSAGE_CANCEL_DEPLOYMENT = 9;

	private static final String LOG_TAG = "Installer";

	/**
	 * Installer notification messages.
	 */
	public static enum InstallerMessage {

		/**
		 * Insufficient space available on the external storage volume.
		 */
		NOT_ENOUGH_SPACE,

		/**
		 * Raised when no network connection of any kind is available; the install is then
		 * cancelled.
		 */
		NO_CONNECTION,
		/**
		 * Raised when only a non-Wi-Fi connection exists and the content does not allow download
		 * over it; the install is then cancelled.
		 */
		NO_WFI,

		/**
		 * Prompt the user to permit a download over a non-WIFI connection.
		 */
		CONFIRM_DOWNLOAD,

		/**
		 * Download failed for an unknown error.
		 */
		DOWNLOAD_FAILED,

		/**
		 * An error occurred while extracting content archive.
		 */
		EXTRACT_ERROR
	}

	/**
	 * Installer state enumeration.
	 */
	public static enum InstallerState {
		/**
		 * Both the initial state and the state after every cleanup, so CANCELLED and COMPLETE are
		 * always followed by IDLE.
		 */
		IDLE,
		STARTED,
		DOWNLOADING,
		DEPLOYING,
		CANCELLED,
		COMPLETE
	}

	/**
	 * Content deployment state enumeration.
	 */
	public static enum DeploymentState {
		STARTED,
		CANCELLED,
		COMPLETE
	}

	/**
	 * Holds the installer weakly so queued messages don't keep it alive; messages arriving after
	 * it is collected are dropped.
	 */
	private static class InstallHandler extends Handler {

		private final WeakReference<Installer> installerRef;

		public InstallHandler (Looper looper, Installer installer) {
			super(looper);

			installerRef = new WeakReference<Installer> (installer);
		}

		@Override
		public void handleMessage (Message message) {

			Installer installer = installerRef.get ();

			if (installer != null) {
				switch (message.what) {
					case MESSAGE_CHECK_CONTENT_STATE:
						installer.checkContentState ();
						break;
					case MESSAGE_CHECK_DISK_SPACE:
						installer.checkDiskSpace ();
						break;
					case MESSAGE_CHECK_CONNECTIVITY:
						installer.checkConnectivity ();
						break;
					case MESSAGE_START_DOWNLOAD:
						installer.startDownload ();
						break;
					case MESSAGE_COMPLETE_DOWNLOAD:
						installer.completeDownload ();
						break;
					case MESSAGE_START_DEPLOYMENT:
						installer.startDeployment ();
						break;
					case MESSAGE_COMPLETE_INSTALL:
						installer.completeInstall ();
						break;
					case MESSAGE_CANCEL_INSTALL:
						installer.cancelInstall();
						break;
					case MESSAGE_CANCEL_DEPLOYMENT:
						installer.cancelDeployment ();
						break;
					case MESSAGE_START_INSTALL:
						installer.startInstall ();
						break;
				}
			}
		}
	}

	private final DownloadListener downloadListener = new DownloadListener () {

		@Override
		public void onProgress (long totalSize, long completed, long delta) {
			dispatchDownloadProgress (totalSize, completed, delta);
		}

		@Override
		public void onFail (DownloadFailReason reason) {
			dispatchDownloadFailed (reason);

			// Monitors get onDownloadFailed first, then the DOWNLOAD_FAILED event, then the
			// install is cancelled.
			publishEvent (new InstallerEvent (InstallerMessage.DOWNLOAD_FAILED, 0, null, false));
			handler.sendEmptyMessage (MESSAGE_CANCEL_INSTALL);
		}

		@Override
		public void onDownloadStateChanged (DownloadState state) {

			dispatchDownloadState (state);

			switch (state) {
				case COMPLETE:
					// Once the install is cancelled, late download reports must not queue a second
					// completion or cancellation.
					if (currentState != InstallerState.CANCELLED) {
						handler.sendEmptyMessage (MESSAGE_COMPLETE_DOWNLOAD);
					}
					break;
				case CANCELED:
					if (currentState != InstallerState.CANCELLED) {
						handler.sendEmptyMessage (MESSAGE_CANCEL_INSTALL);
					}
					break;
			}
		}
	};

	private final ContentExtractor.ContentExtractorListener extractorListener = new ContentExtractor.ContentExtractorListener () {

		@Override
		public void onEntryExtractProgress (ContentExtractor.ContentExtractionProgress progress) {

			dispatchDeploymentProgress (progress);

			// Reacts only to the final report: a successful entry finishes the install, a failed
			// one only cancels deployment and keeps the staged archive.
			if (progress.isExtractionComplete ()) {
				if (progress.isEntryExtracted ()) {
					dispatchDeploymentState (DeploymentState.COMPLETE);
					handler.sendEmptyMessage (MESSAGE_COMPLETE_INSTALL);
				}
				else {
					publishEvent (new InstallerEvent (InstallerMessage.EXTRACT_ERROR, 0, null, false));
					handler.sendEmptyMessage (MESSAGE_CANCEL_DEPLOYMENT);
				}
			}
		}

		@Override
		public void onExtractionCancelled () {
			//We'll manage cancellation in our own time.
		}
	};

	private final AppConfig.TabContent tabContent;
	private final ContentIdentifier identifier;

	private final InstallerService installerService;
	private HandlerThread thread;

	private DownloadProxy downloadProxy;
	private ContentExtractor extractor;

	/** Download staging file. */
	private final File downloadFile;

	/** Content deployment directory. */
	private final File deployPath;

	private InstallHandler handler;

	/**
	 * Monitors are held weakly, so a caller must keep its own reference or the monitor silently
	 * stops receiving callbacks.
	 */
	private final ConcurrentLinkedQueue<WeakReference<InstallerMonitor>> monitorRefs = new ConcurrentLinkedQueue<WeakReference<InstallerMonitor>> ();

	private InstallerState currentState = InstallerState.IDLE;

	/** Flag indicating whether user interaction should be required. */
	private boolean requiresInteraction;

	/**
	 * Creates a new content installer for the given content.
	 * @param tabContent Content to be installed.
	 * @param installerService Injected with the service that spawned the installer instance.
	 * @param requiresInteraction Flag indicating whether user interaction should be required.
	 */
	public Installer (AppConfig.TabContent tabContent, InstallerService installerService, boolean requiresInteraction) {
		this.tabContent = tabContent;
		this.identifier = tabContent.getContentIdentifier ();
		this.installerService = installerService;
		this.thread = new HandlerThread ("Installer for " + identifier.id);
		this.downloadFile = new File (installerService.getExternalCacheDir (), tabContent.localPath + ".download");
		this.deployPath = ResourceUtil.getContentDestination (installerService, tabContent.localPath);
		this.requiresInteraction = requiresInteraction;
	}

	/**
	 * Matches by identity; cleared references never match a non-null monitor. Callers hold the
	 * monitorRefs lock.
	 */
	private WeakReference<InstallerMonitor> findMonitorReference (InstallerMonitor monitor) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> reference : monitorRefs) {
				//noinspection ObjectEquality
				if (monitor == reference.get ()) {
					return reference;
				}
			}
		}

		return null;
	}

	/**
	 * Adds the specified monitor as an installer monitor.
	 *
	 * @param monitor Installer monitor to be added.
	 */
	public void addInstallerMonitor (InstallerMonitor monitor) {

		if (monitor != null) {

			// Lookup and add share one lock so the same monitor can't be registered twice.
			synchronized (monitorRefs) {
				if (findMonitorReference (monitor) == null) {
					monitorRefs.add (new WeakReference<InstallerMonitor> (monitor));
				}
			}
		}
	}

	/**
	 * Removes the specified monitor from the list of installer monitors.  If the
	 * monitor is not found, nothing happens.
	 *
	 * @param monitor Installer monitor to be removed.
	 */
	public void removeInstallerMonitor (InstallerMonitor monitor) {

		if (monitor != null) {
			synchronized (monitorRefs) {

				WeakReference<InstallerMonitor> reference = findMonitorReference (monitor);

				if (reference != null) {
					monitorRefs.remove (reference);
				}
			}
		}
	}

	/**
	 * Determines if user interaction is needed when events are encountered during content installation.
	 * @return True if interaction is needed, false otherwise.
	 */
	public boolean requiresInteraction () {
		return requiresInteraction;
	}

	/**
	 * Enables or disables the need for interacting with the user when events are encountered.
	 * @param requiresInteraction True to enable user involvement, false otherwise.
	 */
	public void setRequiresInteraction (boolean requiresInteraction) {
		this.requiresInteraction = requiresInteraction;
	}

	/**
	 * @return Tab content instance being installed by this installer instance.
	 */
	public AppConfig.TabContent getTabContent () {
		return tabContent;
	}

	/**
	 * @return Content identifier for the tab being installed by this installer instance.
	 */
	public ContentIdentifier getContentIdentifier () {
		return identifier;
	}

	public InstallerState getCurrentState () {
		return currentState;
	}

	public DownloadState getDownloadState () {
		// Null before a download is queued and again once download resources are released.
		return downloadProxy != null ? downloadProxy.getDownloadState () : null;
	}

	public long getDownloadProgress () {
		return downloadProxy != null ? downloadProxy.getDownloadProgress () : 0;
	}

	public void start () {

		// A non-null handler means the installer is running; cleanupInstaller resets it to null.
		if (handler != null) {
			Log.w (LOG_TAG, "Installer.start() called while the installer was running for content " + identifier.toString ());
			return;
		}

		//A finished installer has quit its thread, which can't be started again.
		if (thread.getState () != Thread.State.NEW) {
			thread = new HandlerThread (thread.getName ());
		}

		thread.start ();
		// HandlerThread.getLooper blocks until the thread's looper is ready, so this must follow
		// thread.start().
		handler = new InstallHandler (thread.getLooper (), this);
		// Queued rather than called so the whole pipeline runs on the installer thread.
		handler.sendEmptyMessage (MESSAGE_START_INSTALL);
	}

	public void pause () {

		switch (currentState) {
			case DOWNLOADING:
				if (downloadProxy != null) {
					// Toggles, so calling pause twice resumes the download.
					downloadProxy.togglePauseDownload ();
				}
				break;
			case DEPLOYING:
				// Runs on the caller's thread. The installer stays in DEPLOYING, which lets
				// resume() restart extraction from the beginning.
				cancelDeployment ();
				break;
		}
	}

	public void resume () {
		switch (currentState) {
			case DOWNLOADING:
				if (downloadProxy != null) {
					downloadProxy.togglePauseDownload ();
				}
				break;
			case DEPLOYING:
				handler.sendEmptyMessage (MESSAGE_START_DEPLOYMENT);
				break;
		}
	}

	/**
	 * Immediately stops the installer.
	 */
	void cancelImmediately() {
		// Skips the CANCELLED state; monitors only see IDLE.
		cleanupInstaller ();
	}

	/**
	 * Cancels the installation.
	 */
	public void cancel () {
		//Cancel the queued handler callbacks & message processing in which this code is likely executing.
		if (handler != null) {
			handler.removeCallbacksAndMessages (null);
		}
		//Trigger the cancellation stage of the installer.
		cancelInstall ();
	}

	/**
	 * currentState is set before notifying so monitors calling getCurrentState see the new value.
	 * Callbacks run while the list lock is held.
	 */
	private void dispatchInstallerState(InstallerState state) {

		currentState = state;

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onInstallerStateChanged (this, state);
				}
			}
		}
	}

	private void dispatchDeploymentState (DeploymentState state) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onDeploymentStateChanged (this, state);
				}
			}
		}
	}

	private void dispatchDeploymentProgress (ContentExtractor.ContentExtractionProgress progress) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onDeploymentProgress (this, progress);
				}
			}
		}
	}

	private void dispatchDownloadState (DownloadState state) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onDownloadStateChanged (this, state);
				}
			}
		}
	}

	private void dispatchDownloadProgress (long totalSize, long completed, long delta) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onDownloadProgress (this, totalSize, completed, delta);
				}
			}
		}
	}

	private void dispatchDownloadFailed (DownloadFailReason reason) {

		synchronized (monitorRefs) {
			for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
				InstallerMonitor monitor = monitorRef.get ();

				if (monitor != null) {
					monitor.onDownloadFailed (this, reason);
				}
			}
		}
	}

	void startInstall () {

		dispatchInstallerState(InstallerState.STARTED);
		handler.sendEmptyMessage (MESSAGE_CHECK_CONTENT_STATE);
	}

	void checkContentState () {

		ContentService contentService = installerService.getContentService ();
		ContentState contentState = contentService.getContentState (identifier);

		int nextMessage;
		switch (contentState) {

			// The content is installed, we don't need to do anything.
			case INSTALLED:
				nextMessage = MESSAGE_COMPLETE_INSTALL;
				break;

			// The content exists locally, just deploy it (possibly a resumed install).
			case AVAILABLE:
				nextMessage = MESSAGE_START_DEPLOYMENT;
				break;

			// Some other installer is already managing this content, but we shouldn't have been created.
			// Error condition.
			case DEPLOYING:
				Log.e (LOG_TAG, "An installer was started for content currently deploying: " + identifier);
				nextMessage = MESSAGE_CANCEL_INSTALL;
				break;
			default:
				// Checking the disk space leads to a download of the content & kicks off deployment from there.
				nextMessage = MESSAGE_CHECK_DISK_SPACE;
				break;
		}

		handler.sendEmptyMessage (nextMessage);
	}

	void checkDiskSpace () {

		int nextMessage;

		final boolean hasRemote = tabContent.hasRemoteSource ();

		//Estimate the space required by the content, with an additional 10% as padding.
		long requiredSpace = tabContent.size + (long)(tabContent.size * 0.1);

		//If we have a remote resource that needs to be downloaded & installed, we need space
		//beyond just the core content size.  The archive size should be a *rough* approximation
		//of extracted content's size, so we'll reserve that amount for deployment.
		if (hasRemote) {
			requiredSpace += tabContent.size;
		}

		//Check that there's sufficient space for the extracted asset.  We're storing it on the external volume at
		//an application-based path, so that's what we'll look for.

		if (!ResourceUtil.isStorageSpaceAvailable (downloadFile.getParent (), requiredSpace)) {
			publishEvent (new InstallerEvent (InstallerMessage.NOT_ENOUGH_SPACE, requiredSpace, null, false));

			nextMessage = MESSAGE_CANCEL_INSTALL;
		}
		else if (hasRemote) {
			nextMessage = MESSAGE_CHECK_CONNECTIVITY;
		}
		else {
			//Set the content file to its origin since we don't have to download anything.
			installerService.getContentService ().updateContentState (identifier, ContentState.AVAILABLE, tabContent.url, null);

			//Next step is deployment.
			nextMessage = MESSAGE_START_DEPLOYMENT;
		}

		handler.sendEmptyMessage (nextMessage);
	}

	void checkConnectivity () {

		// -1 means no step is queued here; the confirmation callback queues the next step itself.
		int nextMessage = -1;

		boolean hasConnection = ConnectivityBroadcastReceiver.hasConnection (installerService);
		boolean hasWifi = ConnectivityBroadcastReceiver.hasWifiConnection (installerService);

		//If we don't have any kind of connection, we'll show an alert and the installer will be canceled.
		if (!hasConnection) {
			publishEvent (new InstallerEvent (InstallerMessage.NO_CONNECTION, 0, null, false));

			nextMessage = MESSAGE_CANCEL_INSTALL;
		}

		//If we have a Wi-Fi connection, we can continue the download.
		else if (hasWifi) {
			nextMessage = MESSAGE_START_DOWNLOAD;
		}

		//Otherwise the content has to allow download over a non-Wi-Fi connection.
		else if (!tabContent.allowWWANDownload) {
			publishEvent (new InstallerEvent (InstallerMessage.NO_WFI, 0, null, false));

			nextMessage = MESSAGE_CANCEL_INSTALL;
		}

		//Ask for confirmation.  A silent install continues the download; an unhandled
		//event cancels it.
		else {

			InstallerMessageCallback callback = new InstallerMessageCallback () {

				/**
				 * @see InstallerMessageCallback#onConfirm()
				 **/
				@Override
				public void onConfirm () {
					handler.sendEmptyMessage (MESSAGE_START_DOWNLOAD);
				}

				/**
				 * @see InstallerMessageCallback#onCancel ()
				 **/
				@Override
				public void onCancel () {
					handler.sendEmptyMessage (MESSAGE_CANCEL_INSTALL);
				}
			};

			// Without interaction, publishEvent calls onConfirm at once, so a silent install
			// proceeds to download; with interaction and no handling monitor, onCancel runs.
			publishEvent (new InstallerEvent (InstallerMessage.CONFIRM_DOWNLOAD, 0, callback, true));
		}

		if (nextMessage != -1) {
			handler.sendEmptyMessage (nextMessage);
		}
	}

	void startDownload () {

		// The state changes before queueing so monitors see DOWNLOADING before any download
		// callbacks.
		dispatchInstallerState (InstallerState.DOWNLOADING);

		try {
			RemoteFileInfo info = new RemoteFileInfo (tabContent.url, downloadFile, tabContent.size, tabContent.hash);

			downloadProxy = installerService.getDownloadService ().queue (info);
			downloadProxy.addDownloadListener (downloadListener);
		}
		catch (MalformedURLException exception) {
			Log.e (LOG_TAG, "Invalid content URL.", exception);

			publishEvent (new InstallerEvent (InstallerMessage.DOWNLOAD_FAILED, 0, null, false));
			handler.sendEmptyMessage (MESSAGE_CANCEL_INSTALL);
		}
	}

	void completeDownload () {

		// The finished download's proxy and listener are dropped before deployment starts.
		releaseDownloadResources ();

		//Set the content file to the path to the downloaded source archive.
		installerService.getContentService ().updateContentState (identifier, ContentState.AVAILABLE, downloadFile.getAbsolutePath (), null);

		handler.sendEmptyMessage (MESSAGE_START_DEPLOYMENT);
	}

	void startDeployment () {

		ContentService contentService = installerService.getContentService ();

		//Get the source file for the extraction.
		String contentPath = contentService.getContentPath (identifier);

		//Update the ContentService to reflect the current state and path for the deployment.
		contentService.updateContentState (identifier, ContentState.DEPLOYING, contentPath, null);

		dispatchInstallerState(InstallerState.DEPLOYING);
		dispatchDeploymentState (DeploymentState.STARTED);

		//Initialize the extractor with the given source file, target directory, and the identifier of the
		//associated tab.
		extractor = new ContentExtractor (installerService, extractorListener);
		extractor.extractEntries (new ContentExtractor.ContentEntry (contentPath, deployPath, identifier));
	}

	void cancelDeployment () {

		if (extractor != null) {
			extractor.cancel ();
		}

		// The extractor is now cancelled, so this deletes the partly extracted deployment
		// directory.
		releaseDeploymentResources ();

		//In this case, we've still got all of the staged content, so restore the previous state.
		ContentService contentService = installerService.getContentService ();
		contentService.updateContentState (identifier, ContentState.AVAILABLE, contentService.getContentPath (identifier), null);

		// Only the deployment ends; the installer state and thread are left as they were.
		dispatchDeploymentState(DeploymentState.CANCELLED);
	}

	void completeInstall () {

		//Update the ContentService to mark the new state and path.
		installerService.getContentService ().updateContentState (identifier, ContentState.INSTALLED, deployPath.getAbsolutePath (), null);

		dispatchInstallerState(InstallerState.COMPLETE);
		cleanupInstaller ();
	}

	void cancelInstall() {

		//In this case, we've either encountered an error during download, or the user decided to cancel
		//the download part way.  Either way, we'll just clean up after ourselves and exit.

		dispatchInstallerState(InstallerState.CANCELLED);
		cleanupInstaller ();
	}

	/**
	 * Order matters: release resources and delete the staged archive, report IDLE, stop the
	 * thread, and clear monitors last so they still receive IDLE. The staged archive is deleted on
	 * every outcome, including success.
	 */
	private void cleanupInstaller () {

		releaseDownloadResources ();
		releaseDeploymentResources ();

		//If a file stub was created by a canceled download, remove it.
		if (downloadFile.exists ()) {
			ResourceUtil.delete (downloadFile);
		}

		dispatchInstallerState(InstallerState.IDLE);

		//If we have a handler, kill the looper.
		if (handler != null) {
			// Pending messages are dropped and the looper quit; start() then needs a new thread.
			handler.removeCallbacksAndMessages (null);
			handler = null;
			thread.quit ();
		}

		monitorRefs.clear ();
	}

	private void releaseDownloadResources () {

		if (downloadProxy != null) {
			downloadProxy.removeDownloadListener (downloadListener);
			downloadProxy.cancelDownload ();
			downloadProxy = null;
		}
	}

	private void releaseDeploymentResources () {

		if (extractor != null) {

			// A completed extractor leaves deployPath in place; a running or cancelled one has its
			// output deleted.
			if (extractor.isRunning () || extractor.isCancelled ()) {
				extractor.cancel ();

				//Delete the extracted content directory.
				if (deployPath.exists ()) {
					ResourceUtil.delete (deployPath);
				}
			}

			extractor = null;
		}
	}

	/**
	 * Publishes an installer notification event.  If user interaction is required, the
	 * registered installer monitors receive the event in turn until one of them returns true,
	 * indicating that the event was handled.  If interaction is not required or the event is not handled,
	 * the callback is used to determine the result of the event and the associated reaction.
	 *
	 * @param event Notification event.
	 */
	protected void publishEvent (InstallerEvent event) {

		// Silent mode: events without a callback are dropped, and callbacks run synchronously on
		// the publishing thread.
		if (!requiresInteraction) {
			if (event.callback != null) {
				if (event.confirmOnSilentInstall) {
					event.callback.onConfirm ();
				}
				else {
					event.callback.onCancel ();
				}
			}
		}
		else {
			boolean handled = false;

			synchronized (monitorRefs) {
				for (WeakReference<InstallerMonitor> monitorRef : monitorRefs) {
					InstallerMonitor monitor = monitorRef.get ();

					if (monitor != null) {
						// The first monitor returning true takes over the event, including calling
						// its callback; later monitors don't see it.
						handled = monitor.handleEvent (this, event);

						if (handled) {
							break;
						}
					}
				}
			}

			//If we weren't handled, assume the event is negative (the user dismissed any alert, etc).
			if (!handled && event.callback != null) {
				event.callback.onCancel ();
			}
		}
	}

	/**
	 * Displays an alert dialog used to notify the user of various error events
	 * during the installation.
	 *
	 * @param fragment     Target fragment of the dialog, may be null.
	 * @param activity     Parent activity.
	 * @param event        Installer event.
	 */
	public void displayUserDialog (Fragment fragment, LocalizedActivity activity, InstallerEvent event) {

		Bundle args = new Bundle ();

		switch (event.message) {
			case NOT_ENOUGH_SPACE:
				// messageValue carries the required space in bytes computed by checkDiskSpace.
				args.putString ("alertMessage", String.format (activity.getString
						("insufficient_space_for_dl_and_install"), ResourceUtil.bytesToMb (event.messageValue)));
				args.putString ("alertPositiveText", activity.getString (R.string.ok));
				break;
			case CONFIRM_DOWNLOAD:
				args.putString ("alertMessage", String.format (activity.getString
						("you_are_going_to_download_much_via_mobile_continue"), ResourceUtil.getHumanReadableSize (tabContent.size)));
				args.putString ("alertPositiveText", activity.getString ("yes"));
				args.putString ("alertNegativeText", activity.getString ("no"));
				break;
			case NO_CONNECTION:
				args.putString ("alertMessage", activity.getString ("no_suitable_network_connection_available"));
				args.putString ("alertPositiveText", activity.getString (R.string.ok));
				break;
			case NO_WFI:
				args.putString ("alertMessage", activity.getString ("the_is_file_too_big_for_mobile_connection"));
				args.putString ("alertPositiveText", activity.getString (R.string.ok));
				break;
			case DOWNLOAD_FAILED:
				args.putString ("alertMessage", activity.getString ("download_failed"));
				args.putString ("alertPositiveText", activity.getString (R.string.ok));
				break;
			case EXTRACT_ERROR:
				args.putString ("alertMessage", activity.getString ("could_not_extract_doc_archive"));
				args.putString ("alertPositiveText", activity.getString (R.string.ok));
				break;
			default:
				Log.e (LOG_TAG, "Unhandled installer message: " + event.message);
				break;
		}

		//Make sure we got something to display.
		if (!args.isEmpty ()) {

			//Use the ordinal of the event as the dialog ID.
			args.putInt ("alertDialogID", event.message.ordinal ());

			//Create and display the dialog.
			AlertDialogFragment alertDialog = new AlertDialogFragment ();
			// The dialog ID is the message ordinal, so reordering InstallerMessage changes the IDs
			// dialog receivers see.
			alertDialog.setArguments (args);

			if (fragment != null) {
				// Results go to the target fragment when one is given.
				alertDialog.setTargetFragment (fragment, 0);
			}

			//Display the dialog, also once the activity is back from the background.
			activity.getSupportFragmentManager ().beginTransaction ().add (alertDialog, null).commitAllowingStateLoss ();
		}
	}

	/**
	 * Callback interface for event handling.
	 */
	public interface InstallerMessageCallback {

		/**
		 * Executed when an event has completed successfully.
		 */
		void onConfirm ();

		/**
		 * Executed when an event has completed unsuccessfully.
		 */
		void onCancel ();
	}

	/**
	 * Installer notification event.
	 */
	public static class InstallerEvent {

		/**
		 * Only Installer creates events (the constructor is private).
		 */
		public final InstallerMessage message;
		/**
		 * Bytes required for NOT_ENOUGH_SPACE; 0 for every other message.
		 */
		public final long messageValue;
		public final InstallerMessageCallback callback;
		/**
		 * Selects onConfirm rather than onCancel when no interaction is required; only
		 * CONFIRM_DOWNLOAD sets it.
		 */
		public final boolean confirmOnSilentInstall;

		private InstallerEvent (InstallerMessage message, long messageValue,
								InstallerMessageCallback callback,
								boolean confirmOnSilentInstall) {
			this.message = message;
			this.messageValue = messageValue;
			this.callback = callback;
			this.confirmOnSilentInstall = confirmOnSilentInstall;
		}
	}
}
