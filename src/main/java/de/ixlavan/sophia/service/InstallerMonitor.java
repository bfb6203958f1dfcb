package de.ixlavan.sophia.service;

import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.task.ContentExtractor;

/**
 * Interface for installer event callbacks.
 */
public interface InstallerMonitor {

	/**
	 * Event handler for installer state change events.  The installer monitor
	 * will be called whenever the installer enters a particular state.
	 *
	 * @param installer Installer that is executing this callback.
	 * @param state     New installer state.
	 */
	public void onInstallerStateChanged (Installer installer, Installer.InstallerState state);

	/**
	 * Event handler for deployment state change events.  The installer monitor
	 * will be called whenever content deployment enters a particular state.
	 *
	 * @param installer Installer that is executing this callback.
	 * @param state     New deployment state.
	 */
	public void onDeploymentStateChanged (Installer installer, Installer.DeploymentState state);

	/**
	 * Event handler for deployment progress reports.
	 *
	 * @param installer    Installer that is executing this callback.
	 * @param extractProgress Extraction progress.
	 */
	public void onDeploymentProgress (Installer installer, ContentExtractor.ContentExtractionProgress extractProgress);

	/**
	 * Event handler for download state change events.
	 *
	 * @param installer Installer that is executing this callback.
	 * @param state     New download state.
	 */
	public void onDownloadStateChanged (Installer installer, DownloadState state);

	/**
	 * Event handler for data download progress reports.
	 *
	 * @param installer          Installer that is executing this callback.
	 * @param totalSize          Download size.
	 * @param completed          Number of bytes downloaded.
	 * @param delta              Bytes downloaded since the last report.
	 */
	public void onDownloadProgress (Installer installer, long totalSize, long completed, long delta);

	/**
	 * Called after the download reports failure, before the DOWNLOAD_FAILED event is published and
	 * the install is cancelled.
	 */
	public void onDownloadFailed (Installer installer, DownloadFailReason failReason);

	/**
	 * Called only when the installer requires interaction, while it holds its monitor list lock.
	 * Returning true claims the event, and the monitor must then call the event's callback; if no
	 * monitor returns true, onCancel runs.
	 */
	public boolean handleEvent (Installer installer, Installer.InstallerEvent event);
}
