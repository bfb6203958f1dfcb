/*
 * Gives empty bodies for each InstallerMonitor callback, so a subclass overrides only the events
 * it cares about and handles no event unless it overrides handleEvent.
 */
package de.ixlavan.sophia.service;

import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.task.ContentExtractor;

/**
 * Simple installer monitor implementation.
 */
public class InstallerMonitorAdapter implements InstallerMonitor {

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onInstallerStateChanged (Installer installer, Installer.InstallerState state) {

	}

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onDeploymentStateChanged (Installer installer, Installer.DeploymentState state) {

	}

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onDeploymentProgress (Installer installer, ContentExtractor.ContentExtractionProgress extractProgress) {

	}

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onDownloadStateChanged (Installer installer, DownloadState state) {

	}

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onDownloadProgress (Installer installer, long totalSize, long completed, long delta) {

	}

	/**
	 * @see InstallerMonitor
	 */
	@Override
	public void onDownloadFailed (Installer installer, DownloadFailReason failReason) {

	}

	@Override
	public boolean handleEvent (Installer installer, Installer.InstallerEvent event) {
		// False tells publishEvent the event is unhandled, so the next monitor gets it; if none
		// handles it, the callback's onCancel runs, and for CONFIRM_DOWNLOAD this cancels the
		// install.
		return false;
	}
}
