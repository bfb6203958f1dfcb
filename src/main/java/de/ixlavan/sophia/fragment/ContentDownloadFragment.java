/*
 * Shows download and extraction controls for one tab's content and mirrors the state of an
 * Installer taken from a bound InstallerService. Binding starts in onAttach; once the service
 * connects, an existing installer for the content is reused and the view matching its state is
 * drawn. The buttons create or drive the installer, which reports state and progress back through
 * installerMonitor; those callbacks switch between the idle, download and deploy views and move
 * the progress bar. View changes are posted with runOnUiThread and guarded by viewCreated, while a
 * one-thread scheduler refreshes the speed label every second during downloads.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixlavan.sophia.LocalizedActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.TransferSpeedMeasurer;
import de.ixlavan.sophia.util.task.ContentExtractor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentDownloadFragment extends Fragment implements AlertDialogFragment.AlertDialogFragmentListener{

	private static final String LOG_TAG = "ContentDownloadFragment";
	/**
	 * Argument keys: HTML_FILE holds a URL loaded into the info WebView, DOCUMENT_CONTENT holds
	 * the bundle passed to AppConfig.TabContent.fromBundle.
	 */
	public static final String HTML_FILE = "htmlFile",
			DOCUMENT_CONTENT = "documentContent";
	/**
	 * Scale of the progress bar, so a fraction maps to 0..10000, e.g. 0.5 becomes 5000, giving
	 * hundredths of a percent.
	 */
	private static final int MAX_PROGRESS = 10000;

	private TextView mainLabel, progressLabel;

	private ImageView pauseButton;

	private View startButton, cancelButton;

	private ProgressBar progressBar;
	private View controlsGroup;

	private InstallerService.InstallerServiceConnection installerServiceConnection;
	private boolean isResumed;
	/**
	 * Null until retrieveExistingInstaller or getOrCreateInstaller sets it; cleared again by
	 * releaseInstaller on cancel, completion or destroy.
	 */
	private Installer installer;
	private AppConfig.TabContent tabContent;
	/**
	 * Set by handleEvent and consumed exactly once by whichever alert dialog button is pressed.
	 */
	private Installer.InstallerMessageCallback installerCallback;

	/**
	 * isInitialLifeCycle is true when created without saved state; isDeploying drives
	 * updateDeployerControls; viewCreated is true only between onCreateView and onDestroyView, so
	 * posted view work is skipped otherwise.
	 */
	private boolean isInitialLifeCycle, isDeploying = false, viewCreated = false;

	private TransferSpeedMeasurer measurer;
	private ScheduledThreadPoolExecutor poolExecutor;
	/**
	 * Non-null exactly while the speed updater is scheduled; startProgressUpdate uses it to avoid
	 * scheduling twice.
	 */
	private ScheduledFuture<?> scheduledUpdater;
	/**
	 * Runs on the UI thread, posted by the scheduled task in startProgressUpdate.
	 */
	private final Runnable downloadSpeedUpdater = new Runnable() {
		@Override
		public void run() {
			progressLabel.setText(measurer.getAverageSpeed());
		}
	};

	/**
	 * Registered on the installer when it is retrieved or created and removed in releaseInstaller;
	 * states not named in the switches are ignored.
	 */
	private final InstallerMonitor installerMonitor = new InstallerMonitor() {
		@Override
		public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
			switch(state) {
				case STARTED:
					onInstallStarted();
					break;
				case DOWNLOADING:
					onInstallerDownloadStarted();
					break;
				case DEPLOYING:
					onInstallerDeploymentStarted();
					break;
				case COMPLETE:
					onInstallComplete();
					break;
				case CANCELLED:
					onInstallCancelled();
					break;
			}
		}

		@Override
		public void onDownloadStateChanged(Installer installer, DownloadState state) {
			switch(state){
				case STARTED:
					onDownloadStarted();
					break;
				case PAUSED:
					onDownloadPaused();
					break;
				case CANCELED:
					onDownloadCancelled();
					break;
			}
		}

		@Override
		public void onDownloadProgress(Installer installer, long sessionSize, long sessionProgress, long progressDelta) {
			publishDownloadProgress(sessionSize,sessionProgress,progressDelta);
		}

		@Override
		public void onDownloadFailed(Installer installer, DownloadFailReason reason) {

		}

		@Override
		public void onDeploymentStateChanged(Installer installer, Installer.DeploymentState state) {
			switch (state) {
				case CANCELLED:
					onDeploymentCancelled();
					break;
				case STARTED:
					onDeploymentStarted();
					break;
				case COMPLETE:
					// Only clears the flag; no view is redrawn for this state.
					isDeploying = false;
					break;
			}
		}

		@Override
		public void onDeploymentProgress(Installer installer, ContentExtractor.ContentExtractionProgress progress) {
			publishDeploymentProgress(progress);
		}

		@Override
		public boolean handleEvent(Installer installer, Installer.InstallerEvent event) {
			// Stored before the dialog is shown so the positive or negative button handler can
			// answer the installer.
			installerCallback = event.callback;
			installer.displayUserDialog(ContentDownloadFragment.this, (LocalizedActivity) getActivity(), event);
			return true;
		}
	};

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// On connection the existing installer, if any, is picked up and the view redrawn;
		// onPostResume repeats this when the connection is already up.
		installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
			@Override
			public void onServiceConnected(final InstallerService service) {
				retrieveExistingInstaller();
				initInstallerView();
			}

			@Override
			public void onServiceDisconnected() {

			}
		});
		// Binds through the parent activity when one exists; unbindInstallerService uses the same
		// lookup so bind and unbind hit the same context.
		Activity parent = activity.getParent();
		if (parent == null) {
			parent = activity;
		}
		parent.bindService(new Intent(activity, InstallerService.class), installerServiceConnection, Context.BIND_AUTO_CREATE);

		// Requires fragment arguments carrying the DOCUMENT_CONTENT bundle.
		tabContent = AppConfig.TabContent.fromBundle(getArguments().getBundle(DOCUMENT_CONTENT));
		measurer = new TransferSpeedMeasurer();
		// One thread, so scheduled speed updates never overlap.
		poolExecutor = new ScheduledThreadPoolExecutor(1);
	}

	protected void onDeploymentCancelled() {
		isDeploying = false;
		resetDeployerView();
	}

	/**
	 * Entering DEPLOYING shows the deploy controls and sets progress back to zero.
	 */
	protected void onInstallerDeploymentStarted() {
		initDeployerView();
		resetDeployerView();
	}

	protected void onDeploymentStarted() {
		// Set before posting so the posted updateDeployerControls disables the start button and
		// enables cancel.
		isDeploying = true;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(viewCreated) {
					updateDeployerControls();
				}
			}
		});
	}

	protected void onInstallerDownloadStarted() {
		initDownloadView();
	}

	protected void onDownloadCancelled() {
		// Stops the speed updater, then redraws the download view with progress reset to 0.
		stopProgressUpdate();
		initDownloadView();
	}

	protected void publishDeploymentProgress(ContentExtractor.ContentExtractionProgress progress) {
		if(progressBar != null) {
			// totalProgress is scaled as a fraction, e.g. 0.2573 gives floor(2573.0) = 2573 of
			// MAX_PROGRESS.
			progressBar.setProgress((int) Math.floor(progress.totalProgress * MAX_PROGRESS));
		}
	}

	protected void onInstallStarted() {
		initInstallerView();
	}

	protected void onInstallCancelled() {
		stopProgressUpdate();
		// Dropping the installer makes the next start go through getOrCreateInstaller again.
		releaseInstaller();
		initIdleView();
	}

	protected void onDownloadPaused() {
		stopProgressUpdate();
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Size is shown in units of ResourceUtil.MB.
					mainLabel.setText(String.format(getString("download_content_of_size"), tabContent.size / ResourceUtil.MB));
					pauseButton.setImageResource(R.drawable.download_resume);
					pauseButton.setContentDescription(getString(R.string.describe_button_resume_download));
					progressLabel.setText("");
					updateDownloadToggleButton();
				}
			});
		}
	}

	protected void onDownloadStarted() {
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainLabel.setText(String.format(getString("downloading_size"), tabContent.size / ResourceUtil.MB));
					pauseButton.setImageResource(R.drawable.download_pause);
					pauseButton.setContentDescription(getString(R.string.describe_button_pause_download));
					updateDownloadToggleButton();
				}
			});
		}
		// Called even when no view exists; the scheduled task only posts updates while
		// progressLabel is non-null.
		startProgressUpdate();
	}

	protected void onInstallComplete() {
		Log.d(LOG_TAG, "Content installed. Queueing update event on the UI thread.");
		// Released first so the monitor gets no further events from this installer.
		releaseInstaller();
		final Activity activity = getActivity();
		if (activity instanceof ContentListener) {
			activity.runOnUiThread(() -> {
				// Listener is notified only while resumed; after onSaveInstanceState the
				// notification is dropped.
				if(isResumed) {
					((ContentListener) activity).onContentAvailable();
				}
			});
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means first creation, not recreation from saved state.
		isInitialLifeCycle = savedInstanceState == null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.content_download_fragment, container, false);
		mainLabel = (TextView) view.findViewById(R.id.download_main_label);
		startButton = view.findViewById(R.id.download_start_button);
		controlsGroup = view.findViewById(R.id.download_controls_group);
		pauseButton = (ImageView) controlsGroup.findViewById(R.id.download_pause_button);
		cancelButton = controlsGroup.findViewById(R.id.download_cancel_button);
		progressBar = (ProgressBar) controlsGroup.findViewById(R.id.download_progress);
		progressLabel = (TextView) controlsGroup.findViewById(R.id.download_progess_label);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startInstaller();
			}
		});
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The pause button has three roles: with no installer it starts a new one, while
				// DEPLOYING it resumes (it shows as an extraction start button then), otherwise it
				// asks the installer to pause.
				final boolean noInstaller = installer == null;
				if (noInstaller) {
					getOrCreateInstaller();
					installer.start();
				} else if (installer.getCurrentState() == Installer.InstallerState.DEPLOYING) {
					installer.resume();
				} else {
					installer.pause();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (installer != null) {
					// During deployment the cancel button pauses the installer instead of
					// cancelling it.
					if (installer.getCurrentState() == Installer.InstallerState.DEPLOYING) {
						installer.pause();
					} else {
						installer.cancel();
					}
				}
			}
		});


		final WebView infoView = (WebView) view.findViewById(R.id.download_info_view);
		final String url = getArguments().getString(HTML_FILE);
		if (url != null) {
			// File access is enabled so file URLs passed as HTML_FILE can load.
			infoView.getSettings().setAllowFileAccess(true);
			infoView.setBackgroundColor(Color.TRANSPARENT);
			infoView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			infoView.setScrollbarFadingEnabled(true);
			infoView.setVisibility(View.VISIBLE);
			infoView.loadUrl(url);
		}
		// Set only after every view field is assigned, so posted runnables find the views.
		viewCreated = true;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first creation resumed is set here; after recreation it waits for onPostResume, which
		// is not a Fragment override and must be called by the host.
		if(isInitialLifeCycle){
			isResumed = true;
		}
	}

	public void onPostResume() {
		isResumed = true;
		// If not yet connected, onServiceConnected does the same work later.
		if(installerServiceConnection.isConnected()) {
			retrieveExistingInstaller();
			initInstallerView();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// From here on onInstallComplete will not notify the ContentListener.
		isResumed = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Speed updates resume when onDownloadStarted runs again, e.g. via initInstallerView.
		stopProgressUpdate();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so any still-queued view runnables skip their work.
		viewCreated = false;
		startButton = null;
		pauseButton = null;
		cancelButton = null;
		progressBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Order matters: the monitor is removed before the service is unbound, then the executor
		// is stopped.
		releaseInstaller();
		unbindInstallerService();
		poolExecutor.shutdown();
	}

	private void releaseInstaller(){
		if(installer != null) {
			installer.removeInstallerMonitor(installerMonitor);
			installer = null;
		}
		installerCallback = null;
	}

	/**
	 * An installer the service already holds for this content is reused before a new one is
	 * created.
	 */
	protected void getOrCreateInstaller() {
		if(installer == null) {
			retrieveExistingInstaller();
			if(installer == null) {
				// Requires the service connection to be up, since getService is dereferenced
				// directly.
				installer = installerServiceConnection.getService().createInstaller(tabContent, true);
				installer.addInstallerMonitor(installerMonitor);
			}
		}
	}

	protected void startInstaller() {
		getOrCreateInstaller();
		installer.start();
	}

	private void retrieveExistingInstaller() {
		if(installer != null){
			return;
		}
		installer = installerServiceConnection.getService().getInstaller(tabContent.getContentIdentifier());
		if(installer != null) {
			// Any installer found is switched to requiring interaction before the monitor is
			// attached.
			if (!installer.requiresInteraction()) {
				installer.setRequiresInteraction(true);
			}
			installer.addInstallerMonitor(installerMonitor);
		}
	}

	/**
	 * With an installer its state decides the view; without one the ContentService's stored state
	 * does.
	 */
	private void initInstallerView() {
		if(installer != null) {
			switch (installer.getCurrentState()) {
				case STARTED:
				case IDLE:
					initIdleView();
					break;
				case DOWNLOADING:
					initDownloadView();
					// Paused or queued downloads get the resume look; otherwise the pause look and
					// the speed updater.
					if(!isDownloadWaiting()){
						onDownloadStarted();
					} else {
						onDownloadPaused();
					}
					if (progressBar != null) {
						// Long arithmetic before the cast, e.g. 25 MB downloaded of 100 MB gives
						// 25 * 10000 / 100 = 2500.
						progressBar.setProgress((int) (installer.getDownloadProgress() * MAX_PROGRESS / tabContent.size));
					}
					break;
				case DEPLOYING:
					initDeployerView();
					resetDeployerView();
					break;
				case COMPLETE:
					onInstallComplete();
					break;
				case CANCELLED:
					onInstallCancelled();
					break;
				default:
					break;
			}
			return;
		}

		//Check if the content is downloaded:

		final ContentIdentifier contentId = tabContent.getContentIdentifier();
		final ContentService contentService = installerServiceConnection.getService().getContentService();
		ContentState state = contentService.getContentState(contentId);
		switch (state) {
			case INSTALLED:
				onInstallComplete();
				break;
			// AVAILABLE shows the deploy controls with extraction not yet running, since
			// isDeploying is still false.
			case AVAILABLE:
				onInstallerDeploymentStarted();
				break;
			case DEPLOYING:
				// A stored DEPLOYING state with no installer is rechecked; AVAILABLE offers
				// deployment again, UNAVAILABLE returns to idle, anything else is only logged.
				state = contentService.verifyContentState(contentId);
				switch (state){
					case AVAILABLE:
						onInstallerDeploymentStarted();
						break;
					case UNAVAILABLE:
						initIdleView();
						break;
					default:
						Log.e(LOG_TAG, String.format("Content %s state seems to be invalid: %s", contentId.toString(), state.toString()));
						break;
				}
				break;
			default:
				initIdleView();
		}
	}

	protected void publishDownloadProgress(final long sessionSize, final long sessionProgress, final long progressDelta) {
		if (progressBar != null) {
			// Long arithmetic, e.g. 3 of 12 bytes gives 3 * 10000 / 12 = 2500; the speed measurer
			// is fed only when the progress bar exists.
			progressBar.setProgress((int) (sessionProgress * MAX_PROGRESS / sessionSize));
			measurer.updateFromProgressDelta(progressDelta);
		}
	}

	private void unbindInstallerService() {
		if (installerServiceConnection != null) {
			// Same parent lookup as the bind in onAttach.
			Activity parent = getActivity().getParent();
			if (parent == null) {
				parent = getActivity();
			}
			parent.unbindService(installerServiceConnection);
			// Nulled so a second call does nothing.
			installerServiceConnection = null;
		}
	}

	private void initIdleView() {
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					controlsGroup.setVisibility(View.GONE);
					startButton.setVisibility(View.VISIBLE);
					mainLabel.setText(String.format(getString("download_content_of_size"), tabContent.size / ResourceUtil.MB));
				}
			});
		}
	}

	private void initDownloadView() {
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					controlsGroup.setVisibility(View.VISIBLE);
					startButton.setVisibility(View.GONE);
					pauseButton.setEnabled(true);
					cancelButton.setEnabled(true);
					progressLabel.setVisibility(View.VISIBLE);
					mainLabel.setText(String.format(getString("downloading_size"), tabContent.size / ResourceUtil.MB));
					progressLabel.setText("");
					progressBar.setMax(MAX_PROGRESS);
					progressBar.setProgress(0);
					updateDownloadToggleButton();
				}
			});
		}
	}

	private boolean isDownloadWaiting(){
		if(installer == null) {
			return false;
		}
		DownloadState state = installer.getDownloadState();
		// A queued download counts as waiting, like a paused one.
		return(state == DownloadState.PAUSED || state == DownloadState.QUEUED);
	}

	/**
	 * Touches views, so it is only called from runnables already on the UI thread.
	 */
	private void updateDownloadToggleButton(){
		if(isDownloadWaiting()) {
			pauseButton.setImageResource(R.drawable.download_resume);
			pauseButton.setContentDescription(getString(R.string.describe_button_resume_download));
		} else {
			pauseButton.setImageResource(R.drawable.download_pause);
			pauseButton.setContentDescription(getString(R.string.describe_button_pause_download));
		}
	}

	private void initDeployerView() {
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the view may be destroyed between posting and running.
					if(!viewCreated) {
						return;
					}
					startButton.setVisibility(View.GONE);
					progressLabel.setVisibility(View.INVISIBLE);
					controlsGroup.setVisibility(View.VISIBLE);
					//Pause button now start button:
					pauseButton.setImageResource(R.drawable.download_resume);
					pauseButton.setContentDescription(getString(R.string.describe_button_start_extraction));
					cancelButton.setContentDescription(getString(R.string.describe_button_cancel_extraction));
					updateDeployerControls();
				}
			});
		}
	}

	/**
	 * While deploying the extraction start button is disabled and cancel enabled; otherwise the
	 * reverse.
	 */
	private void updateDeployerControls(){
		if(isDeploying){
			pauseButton.setEnabled(false);
			cancelButton.setEnabled(true);
		} else {
			pauseButton.setEnabled(true);
			cancelButton.setEnabled(false);
		}
	}

	private void resetDeployerView(){
		if(viewCreated) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!viewCreated) {
						return;
					}
					progressBar.setProgress(0);
					mainLabel.setText(getString("extracting"));
					updateDeployerControls();
				}
			});
		}
	}

	private void startProgressUpdate(){
		// Guard keeps a single updater even when onDownloadStarted fires repeatedly.
		if(scheduledUpdater != null){
			return;
		}
		// Speed averaging restarts with each new update session.
		measurer.reset();
		// First run is immediate, then one second after each run ends; each run hands the label
		// update to the UI thread.
		scheduledUpdater = poolExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if(progressLabel != null) {
					getActivity().runOnUiThread(downloadSpeedUpdater);
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	private void stopProgressUpdate(){
		if(scheduledUpdater != null){
			// Interrupting cancel, then nulled so startProgressUpdate can schedule again; purge
			// drops cancelled tasks from the executor queue.
			scheduledUpdater.cancel(true);
			scheduledUpdater = null;
		}
		poolExecutor.purge();
	}

	private String getString(final String key){
		// Requires the host activity to be a LocalizedActivity; strings are looked up by key
		// there.
		return ((LocalizedActivity)getActivity()).getString(key);
	}

	@Override
	public void handleAlertDialogPositiveButton(int requestId) {
		// The requestId is ignored; the stored callback is confirmed once and cleared so a second
		// press does nothing.
		if(installerCallback != null){
			installerCallback.onConfirm();
			installerCallback = null;
		}
	}

	@Override
	public void handleAlertDialogNegativeButton(int requestId) {
		// Same one-shot rule as the positive button, answering with onCancel.
		if(installerCallback != null){
			installerCallback.onCancel();
			installerCallback = null;
		}
	}
}
