/*
 * Shows an HTML file from downloadable content inside one tab of a tabbed parent activity, falling
 * back to an older matching version while the requested one is missing. ContentService is bound
 * through the parent, and each connection or resume runs verifyContentAvailability, which loads
 * the installed content, loads a best match, or binds InstallerService. Once the installer
 * connects, a silent upgrade starts at once or after a network connection appears; on completion
 * initAndReleaseResources reloads the fragment and drops the installer binding and connectivity
 * receiver. Requests for other content items route to an installed version or open a download
 * panel and retry when it reports availability.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;

import timber.log.Timber;

/**
 * Registers itself with the tabbed parent as the back-button handler for its tab, so back presses
 * reach the HTML history and the download panel before the parent.
 */
public class HTMLActivity extends VolumeControlledActivity implements SOPHiATabbedActivity.BackButtonHandler, HTMLFragment.HistoryChangedListener, ContentItemViewer, ContentListener {

  public static final String HTML_TAB_CONTENT = "HTMLActivity.htmlTabContent";
  public static final String HTML_FILE_NAME = "HTMLActivity.htmlFileName";
  public static final String TAB_NAME = "HTMLActivity.tabName";
  public static final String TAB_TITLE = "HTMLActivity.tabTitle";
  public static final String HTML_LINK_BEHAVIOUR = "HTMLActivity.linkBehaviour";
  /**
   * Name of the back stack entry for the download panel; removeDownloadFragment pops up to and
   * including this entry.
   */
  private static final String DOWNLOAD_FRAGMENT_TRANSACTION = "downloadFragment";
  private static final String BRIDGED_CONTENT_ID = "bridgedContent";
  private static final String BRIDGED_ENTITY_ID = "bridgedEntity";
  private static final String IS_DISPLAYING_OUTDATED_CONTENT = "HTMLActivity.isDisplayingOutdatedContent";
  private static final String IS_VIEW_INITIALIZED = "HTMLActivity.isViewInitialized";
  private static final String IS_DISPLAYING_BACK_BUTTON = "HTMLActivity.isDisplayingBackButton";
  private LocalServiceConnection<ContentService> contentServiceConnection;
  private InstallerService.InstallerServiceConnection installerServiceConnection;
  private String tabName;
  private String tabTitle;
  private AppConfig.TabContent tabContent;
  /**
   * Cleared in onPause so that onResume verifies again if the service is already connected.
   */
  private boolean contentVerified;
  /**
   * True while the fragment shows a best-match version instead of the requested one; it makes the
   * next INSTALLED verification reload the page.
   */
  private boolean isDisplayingOutdatedContent;
  /**
   * Set once the fragment has been given a URL and kept across recreation, so a restored page is
   * not reloaded from scratch.
   */
  private boolean isViewInitialized;
  private ConnectivityBroadcastReceiver connectivityReceiver;
  private InstallerMonitor installerMonitor;
  private boolean isDisplayingBackButton;
  /**
   * Together with bridgedEntityId, holds the item asked for while its content was missing; both
   * being non-null means a download request is pending.
   */
  private String bridgedContentId;
  private String bridgedEntityId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.html_activity);
    Intent intent = getIntent();
    tabName = intent.getStringExtra(TAB_NAME);
    tabTitle = intent.getStringExtra(TAB_TITLE);
    tabContent = AppConfig.TabContent.fromBundle(intent.getBundleExtra(HTML_TAB_CONTENT));

    // After recreation the fragment manager restores the fragment itself, so only the saved flags
    // and pending ids are read back.
    if (savedInstanceState == null) {
      HTMLFragment htmlFragment = new HTMLFragment();
      // An empty arguments bundle is set because initHTMLFragment later writes the URL into
      // getArguments() rather than replacing it.
      htmlFragment.setArguments(new Bundle());
      getSupportFragmentManager().beginTransaction()
                                 .add(R.id.html_fragment, htmlFragment)
                                 .commit();
    }
    else {
      isDisplayingOutdatedContent = savedInstanceState.getBoolean(IS_DISPLAYING_OUTDATED_CONTENT);
      isViewInitialized = savedInstanceState.getBoolean(IS_VIEW_INITIALIZED);
      isDisplayingBackButton = savedInstanceState.getBoolean(IS_DISPLAYING_BACK_BUTTON);
      bridgedContentId = savedInstanceState.getString(BRIDGED_CONTENT_ID);
      bridgedEntityId = savedInstanceState.getString(BRIDGED_ENTITY_ID);
    }

    contentServiceConnection = new LocalServiceConnection<ContentService>(new ServiceConsumer<ContentService>() {
      @Override
      public void onServiceConnected(ContentService service) {
        verifyContentAvailability(service);
      }

      @Override
      public void onServiceDisconnected() {
      }
    });
    // The service is bound and later unbound on the parent activity, so both calls must use
    // getParent(); the cast below requires the parent to be a SOPHiATabbedActivity.
    Activity activityParent = getParent();
    final Intent service = new Intent(this, ContentService.class);
    activityParent.bindService(service, contentServiceConnection, BIND_AUTO_CREATE);
    if (tabName != null) {
      ((SOPHiATabbedActivity)activityParent).addBackButtonHandler(tabName, this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    final Activity activityParent = getParent();
    activityParent.setTitle(tabTitle);
    // onServiceConnected fires only when the binding is made, so after a pause/resume with an
    // existing connection this is the only place verification runs again.
    if (!contentVerified && contentServiceConnection.isConnected()) {
      ContentService service = contentServiceConnection.getService();
      verifyContentAvailability(service);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(IS_DISPLAYING_OUTDATED_CONTENT, isDisplayingOutdatedContent);
    outState.putBoolean(IS_VIEW_INITIALIZED, isViewInitialized);
    outState.putBoolean(IS_DISPLAYING_BACK_BUTTON, isDisplayingBackButton);
    outState.putString(BRIDGED_CONTENT_ID, bridgedContentId);
    outState.putString(BRIDGED_ENTITY_ID, bridgedEntityId);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Forces re-verification on the next resume, and the receiver is dropped so no connectivity
    // callback arrives while paused.
    contentVerified = false;
    if (connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (contentServiceConnection != null) {
      Activity parentActivity = getParent();
      parentActivity.unbindService(contentServiceConnection);
      contentServiceConnection = null;
    }
    unbindInstallerService();
    if (tabName != null) {
      ((SOPHiATabbedActivity)getParent()).removeBackButtonListener(tabName);
    }
  }

  private void bindToInstallerService() {
    // Binds at most once; while a connection object exists, later calls do nothing and
    // onInstallerServiceConnected is not triggered again.
    if (installerServiceConnection == null) {
      installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
        @Override
        public void onServiceConnected(InstallerService service) {
          onInstallerServiceConnected();
        }

        @Override
        public void onServiceDisconnected() {
        }
      });
      Activity activityParent = getParent();
      Intent service = new Intent(this, InstallerService.class);
      activityParent.bindService(service, installerServiceConnection, BIND_AUTO_CREATE);
    }
  }

  private void unbindInstallerService() {
    // The monitor is dropped with the binding so the next upgrade creates a fresh one.
    installerMonitor = null;
    if (installerServiceConnection != null) {
      Activity activityParent = getParent();
      activityParent.unbindService(installerServiceConnection);
      installerServiceConnection = null;
    }
  }

  private HTMLFragment getHTMLFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    return (HTMLFragment)fragmentManager.findFragmentById(R.id.html_fragment);
  }

  private void initHTMLFragment(String url) {
    final HTMLFragment htmlFragment = getHTMLFragment();
    // The fragment reads its URL and link handling from these arguments in initFromArguments, so
    // they must be written before that call.
    Bundle args = htmlFragment.getArguments();
    args.putString("HTMLFragment.htmlURI", url);
    args.putString("HTMLFragment.htmlLinkHandling", getIntent().getStringExtra(HTML_LINK_BEHAVIOUR));
    // runOnUiThread runs at once on the UI thread and posts otherwise; this method is also reached
    // from the installer monitor callback.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        htmlFragment.initFromArguments();
      }
    });
    // Set before the posted runnable necessarily runs, so a verification in between does not load
    // the page twice.
    isViewInitialized = true;
  }

  private void initAndReleaseResources() {
    ContentService contentService = contentServiceConnection.getService();
    String baseDir = contentService.getContentPath(tabContent.getContentIdentifier());
    File htmlFile = new File(baseDir, getIntent().getStringExtra(HTML_FILE_NAME));
    Uri htmlUri = Uri.fromFile(htmlFile);
    String htmlUrl = htmlUri.toString();
    initHTMLFragment(htmlUrl);
    // Once the current content is shown, neither the installer binding nor the network receiver is
    // needed any more.
    unbindInstallerService();
    if (connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }

  protected void verifyContentAvailability(ContentService contentService) {
    ContentIdentifier contentId = tabContent.getContentIdentifier();
    ContentState contentState = contentService.getContentState(contentId);
    if (contentState == ContentState.INSTALLED) {
      // A page already showing the installed content is left as is, keeping its navigation
      // history; it is reloaded only if nothing is shown yet or a fallback is shown.
      if (!isViewInitialized || isDisplayingOutdatedContent) {
        initAndReleaseResources();
      }
      isDisplayingOutdatedContent = false;
    }
    else {
      ContentIdentifier bestMatch = contentService.findBestMatch(contentId);
      // A fallback is loaded only when nothing is shown yet; an already initialized page stays
      // even if it is outdated.
      if (!isViewInitialized && bestMatch != null) {
        String deploymentPath = contentService.getContentPath(bestMatch);
        File htmlFile = new File(deploymentPath, getIntent().getStringExtra(HTML_FILE_NAME));
        Uri htmlUri = Uri.fromFile(htmlFile);
        String htmlUrl = htmlUri.toString();
        initHTMLFragment(htmlUrl);
      }
      // With a visible tab and a fallback available, no upgrade is attempted; a hidden tab or a
      // missing fallback binds the installer so the content can be fetched.
      if (!tabContent.isHidden && bestMatch != null) {
        unbindInstallerService();
      }
      else {
        bindToInstallerService();
      }
      // Guarantees that the next verification finding the content INSTALLED reloads the page.
      isDisplayingOutdatedContent = true;
      isDisplayingBackButton = false;
    }
    contentVerified = true;
  }

  private void onInstallerServiceConnected() {
    ContentService contentService = contentServiceConnection.getService();
    ContentState contentState = contentService.getContentState(tabContent.getContentIdentifier());
    // AVAILABLE and DEPLOYING upgrade immediately, UNAVAILABLE first needs a usable network, and
    // any other state starts nothing.
    switch (contentState) {
      case AVAILABLE:
      case DEPLOYING:
        startSilentUpgrade();
        break;
      case UNAVAILABLE:
        checkConnectionState();
        break;
      default:
        break;
    }
  }

  private void checkConnectionState() {
    // With a connection the upgrade starts if mobile downloads are allowed or Wi-Fi is present; a
    // mobile-only connection without that permission starts nothing and registers no receiver.
    if (ConnectivityBroadcastReceiver.hasConnection(this)) {
      if (tabContent.allowWWANDownload) {
        startSilentUpgrade();
      }
      else if (ConnectivityBroadcastReceiver.hasWifiConnection(this)) {
        startSilentUpgrade();
      }
    }
    else if (connectivityReceiver == null) {
      connectivityReceiver = new ConnectivityBroadcastReceiver() {
        @Override
        public void onConnectionStateChanged(boolean hasConnection) {
          if (hasConnection) {
            checkConnectionState();
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(connectivityReceiver, filter);
    }
  }

  private void startSilentUpgrade() {
    // Requires the installer connection to exist and be connected, as it is when called from
    // onInstallerServiceConnected or a later connectivity change.
    InstallerService installerService = installerServiceConnection.getService();
    if (installerMonitor == null) {
      installerMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState installerState) {
          // Only COMPLETE is acted on: the outdated flag is cleared and the page reloads from the
          // newly installed content.
          if (installerState == Installer.InstallerState.COMPLETE) {
            isDisplayingOutdatedContent = false;
            initAndReleaseResources();
          }
        }
      };
    }
    installerService.upgradeSilently(tabContent, installerMonitor);
  }

  private void setBackButtonVisibility(boolean visible) {
    isDisplayingBackButton = visible;
    Activity activityParent = getParent();
    ((SOPHiATabbedActivity)activityParent).setBackButtonVisible(visible);
  }

  @Override
  public boolean handleBackButtonPressed() {
    // Before the page is initialized the press is not consumed, leaving it to the parent;
    // afterwards an open download panel closes first, then the HTML history goes back one step.
    if (isViewInitialized) {
      if (removeDownloadFragment()) {
        return true;
      }
      HTMLFragment htmlFragment = getHTMLFragment();
      if (htmlFragment != null) {
        return htmlFragment.navigateBack();
      }
    }
    return false;
  }

  @Override
  public boolean isDisplayingBackButton() {
    return isDisplayingBackButton;
  }

  @Override
  public void onHistoryChanged(boolean hasHistory) {
    // Mirrors whether the fragment has history onto the parent's back button; any navigation also
    // closes the download panel and clears the pending request.
    setBackButtonVisibility(hasHistory);
    removeDownloadFragment();
  }

  @Override
  public void onBackPressed() {
    // Back handling is left to the tabbed parent instead of finishing this embedded activity.
    Activity parent = getParent();
    parent.onBackPressed();
  }

  public ContentService getContentService() {
    // Returns null after onDestroy has released the connection.
    return contentServiceConnection != null ? contentServiceConnection.getService() : null;
  }

  @Override
  public void displayContentItem(String contentId, String entityId) {
    ContentService contentService = getContentService();
    /* check if the document is already available */
    ContentIdentifier[] installedVersions = contentService.getInstalledContentVersions(contentId);
    // Picks the highest installed version, e.g. versions 2, 5 and 3 yield 5; the cast requires
    // that identifier to be a DocumentIdentifier.
    if (installedVersions.length > 0) {
      ContentIdentifier content = null;
      for (ContentIdentifier ci : installedVersions) {
        if ((content == null) || (content.version < ci.version)) {
          content = ci;
        }
      }
      RoutingUtils.displayContentItem(this, (DocumentIdentifier)content, entityId);
    }
    else if ((this.bridgedContentId == null) || (this.bridgedEntityId == null)) {
      this.bridgedContentId = contentId;
      this.bridgedEntityId = entityId;
      // The download panel needs the tab content entry for the requested id from the app
      // configuration.
      AppConfig.TabContent content = getTabContentForId(contentId);
      if (content != null) {
        displayContentDownloadFragment(content);
      }
      else {
        Toast.makeText(this, "Failed to locate the content.", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private AppConfig.TabContent getTabContentForId(String contentId) {
    // Reads the configuration on every call and returns the first entry with a matching id; any
    // exception is logged and yields null.
    try {
      AppConfig appConfig = AppConfig.read(this, false);
      for (AppConfig.TabContent tc : appConfig.getTabContents()) {
        if (tc.id.equals(contentId)) {
          return tc;
        }
      }
    }
    catch (Exception e) {
      Timber.e(e, "Failed to read the app configuration.");
    }
    return null;
  }

  private void displayContentDownloadFragment(AppConfig.TabContent tabContent) {
    Bundle args = new Bundle();
    Bundle contentBundle = tabContent.createBundle();
    args.putBundle("documentContent", contentBundle);

    ContentDownloadFragment fragment = new ContentDownloadFragment();
    fragment.setArguments(args);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // The panel slides in from below with no exit animation and is placed on the back stack under
    // its name so it can be popped.
    transaction.setCustomAnimations(R.anim.slide_in_from_below, 0);
    transaction.replace(R.id.download_fragment, fragment);
    transaction.addToBackStack(DOWNLOAD_FRAGMENT_TRANSACTION);
    transaction.commit();
  }

  private boolean removeDownloadFragment() {
    // The pending ids are cleared on every call, whether or not a panel was open.
    bridgedContentId = null;
    bridgedEntityId = null;
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Returns true only if the named entry was on the back stack, which lets
    // handleBackButtonPressed consume the press only when a panel was actually closed.
    return fragmentManager.popBackStackImmediate(DOWNLOAD_FRAGMENT_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  public void onContentAvailable() {
    // Retries the pending request while the ids are still set, so the now installed content is
    // routed; the panel is closed and the ids cleared afterwards.
    if ((bridgedContentId != null) && (bridgedEntityId != null)) {
      displayContentItem(bridgedContentId, bridgedEntityId);
    }
    removeDownloadFragment();
  }
}
