/*
 * Hosts the app's tabs under a navigation bar. After ContentService connects it reads AppConfig
 * and adds one tab per tab config, which starts either HTMLActivity or EmbeddedDocumentActivity
 * with that config passed as extras. Document tabs in keypad access mode are hidden while their
 * document is not installed; this is checked again on the first resume after a pause and on
 * availability callbacks, and a hidden selected tab is replaced. The left navigation button runs
 * back handling: tabs can register a BackButtonHandler, and a most-recent-first tab history lets
 * back return to the tab visited before. Content updates are announced by a toast on Wi-Fi.
 */
package de.ixlavan.sophia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.TabBarIndicator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SOPHiATabbedActivity extends TabActivity {

    private static final String STATE_CURRENT_TAB = "SOPHiATabbedActivity.currentTab";
    private static final String NAVIGATION_VISIBLE = "SOPHiATabbedActivity.navigationVisible";
    private static final String TABS_VISIBLE = "SOPHiATabbedActivity.tabsVisible";

    /**
     * Registered per tab name. isDisplayingBackButton decides whether the left navigation button
     * shows when that tab is selected, and handleBackButtonPressed returns true when it consumed
     * the press.
     */
    public interface BackButtonHandler {
        boolean isDisplayingBackButton();
        boolean handleBackButtonPressed();
    }

    private AppConfig config;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    /**
     * Set in onPause and consumed in onResume, so the content check runs once per return to the
     * foreground and not on the first resume after creation.
     */
    private boolean needContentCheck;
    private String currentTabName;
    private Map<AppConfig.TabConfig, TabBarIndicator> tabIndicators;
    /**
     * Tab names with the most recent first and no duplicates; the head is the current tab, and the
     * next entry is where back leads.
     */
    private final LinkedList<String> tabNavigationHistory = new LinkedList<String>();
    private Map<String, BackButtonHandler> backButtonHandlers;
    private NavigationBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_tabs_and_content);
        backButtonHandlers = new HashMap<String, BackButtonHandler>();
        tabIndicators = new HashMap<AppConfig.TabConfig, TabBarIndicator>();

        if (savedInstanceState != null) {
            // Only the name is restored here, because the tabs do not exist until the service
            // connects; initTabLayout then selects it.
            currentTabName = savedInstanceState.getString(STATE_CURRENT_TAB);
        }

        navBar = (NavigationBar)findViewById(R.id.navigation_bar);

        navBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_cog);
        navBar.getRightButton().setContentDescription(getString(R.string.describe_settings_and_info));
        navBar.setButtonIcon(NavigationBar.LEFT_BUTTON, R.string.icon_chevron_left);
        navBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        navBar.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayStoreSettings();
            }
        });
        // At first only the settings button shows; the back button is turned on per tab through
        // setBackButtonVisible.
        navBar.setVisibleButtons(NavigationBar.RIGHT_BUTTON);

        // The tab layout is built only after the connection, because initTabLayout asks the
        // service for the content state of keypad tabs.
        contentServiceConnection = new LocalServiceConnection<ContentService>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                onContentServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {

            }
        });
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    void onContentServiceConnected() {
        initTabLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // config stays null until initTabLayout has read it, and also when that read fails, so the
        // check is skipped then.
        if (contentServiceConnection.isConnected() && config != null) {
            if (needContentCheck) {
                needContentCheck = false;
                checkTabContentAvailability();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, currentTabName);
        // The visibility of the bar and of the tab widget is restored in onRestoreInstanceState,
        // so screens that hid them with hideTabsAndNavigation keep them hidden after recreation.
        outState.putBoolean(NAVIGATION_VISIBLE, navBar.getVisibility() == View.VISIBLE);
        outState.putBoolean(TABS_VISIBLE, getTabWidget().getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        navBar.setVisibility(savedState.getBoolean(NAVIGATION_VISIBLE) ? View.VISIBLE : View.GONE);
        getTabWidget().setVisibility(savedState.getBoolean(TABS_VISIBLE) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        needContentCheck = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The current tab is removed before the handler runs, so peek yields the tab visited
        // before. For example, history [B, A] with B current and no handler becomes [A] and A is
        // selected; the tab change listener then sees A already at the head and adds no duplicate.
        // An empty history leaves the activity through the default back handling.
        tabNavigationHistory.remove(currentTabName);
        BackButtonHandler backHandler = backButtonHandlers.get(currentTabName);

        // Falls back to tab history when the tab has no handler or its handler returns false.
        boolean handlingFailed = backHandler == null || !backHandler.handleBackButtonPressed();
        if (handlingFailed) {
            if (!tabNavigationHistory.isEmpty())
                getTabHost().setCurrentTabByTag(tabNavigationHistory.peek());
            else
                super.onBackPressed();
        }
    }

    /**
     * Stops at the first tab whose content needs an update: the HTML content of any tab that has
     * some, and the document content of document tabs.
     */
    private void checkForAvailableContentUpdates() {
        ContentService contentService = contentServiceConnection.getService();
        boolean hasAvailableUpdates = false;
        for (AppConfig.TabConfig tab : config.getTabConfigs()) {
            if (!hasAvailableUpdates && tab.htmlContent != null) {
                hasAvailableUpdates = contentService.needsUpdate(tab.htmlContent.getContentIdentifier());
                if (hasAvailableUpdates) break;
            }

            if (tab instanceof AppConfig.DocumentTabConfig) {
                AppConfig.DocumentTabConfig documentTabConfig = (AppConfig.DocumentTabConfig) tab;
                hasAvailableUpdates = contentService.needsUpdate(documentTabConfig.documentContent.getContentIdentifier());
                if (hasAvailableUpdates) break;
            }
        }

        // Even with updates pending, the toast is shown only on a Wi-Fi connection.
        if (hasAvailableUpdates && ConnectivityBroadcastReceiver.hasWifiConnection(this)) {
            Toast.makeText(this, "There are content updates available to download. Please check the app settings.", Toast.LENGTH_LONG).show();
        }
    }

    private void initTabLayout() {
        try {
            // On a read failure the stack trace is printed and no tabs are added; config stays
            // null.
            config = AppConfig.read(this, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        TabHost tabHost = getTabHost();
        List<AppConfig.TabConfig> availableTabConfigs = config.getTabConfigs();
        // With no tab configs there is nothing to show, so the activity finishes.
        if (availableTabConfigs.isEmpty()) {
            /* Something went wrong - abort the whole application for now */
            Toast.makeText(this, "Cannot start the app without a valid configuration or content.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        AppConfig.TabConfig firstTabConfig = null;
        for (AppConfig.TabConfig tabConfig : availableTabConfigs) {
            if (firstTabConfig == null) {
                firstTabConfig = tabConfig;
            }

            // HTML tabs always keep this default, so only keypad document tabs can start hidden.
            boolean hasContentAvailable = true; /* ...is assumed by default */
            int iconResourceId = ResourceUtil.TabIcon.getResourceId(tabConfig.iconFileName);
            // A lookup result of 0 means no matching resource, so the generic list icon is used.
            if (iconResourceId == 0) iconResourceId = R.drawable.tab_icon_list; // Resource fallback

            Intent tabIntent;
            if (tabConfig instanceof AppConfig.HTMLTabConfig) {
                AppConfig.HTMLTabConfig htmlTabConfig = (AppConfig.HTMLTabConfig) tabConfig;
                tabIntent = new Intent(this, HTMLActivity.class)
                        .putExtra("HTMLActivity.tabName", htmlTabConfig.tabName)
                        .putExtra("HTMLActivity.tabTitle", htmlTabConfig.tabTitle)
                        .putExtra("HTMLActivity.htmlTabContent", htmlTabConfig.htmlContent.createBundle())
                        .putExtra("HTMLActivity.htmlFileName", htmlTabConfig.htmlFileName)
                        .putExtra("HTMLActivity.linkBehaviour", htmlTabConfig.htmlLinkBehaviour.toString());
            }
            else {
                AppConfig.DocumentTabConfig documentTabConfig = (AppConfig.DocumentTabConfig) tabConfig;
                ContentIdentifier identifier = documentTabConfig.documentContent.getContentIdentifier();
                // Keypad access mode both forces keypad mode in the embedded activity and makes
                // the tab depend on its document being installed.
                boolean forceKeypadMode = documentTabConfig.accessMode == AppConfig.AccessMode.KEYPAD;

                tabIntent = new Intent(this, EmbeddedDocumentActivity.class)
                        .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle())
                        .putExtra("EmbeddedDocumentActivity.rootTitle", documentTabConfig.tabTitle)
                        .putExtra("EmbeddedDocumentActivity.forceKeypad", forceKeypadMode)
                        .putExtra("EmbeddedDocumentActivity.tabName", documentTabConfig.tabName)
                        .putExtra("EmbeddedDocumentActivity.htmlTabContent", documentTabConfig.htmlContent != null ? documentTabConfig.htmlContent.createBundle() : null)
                        .putExtra("EmbeddedDocumentActivity.htmlFileName", documentTabConfig.htmlContent != null ? documentTabConfig.htmlFileName : null)
                        .putExtra("EmbeddedDocumentActivity.documentContent", documentTabConfig.documentContent.createBundle())
                        .putExtra("EmbeddedDocumentActivity.useKeypadSwitch", documentTabConfig.useKeypadSwitch);

                /* Hide tabs if they require keypad access but the document has no content available.
                 * Show them again as soon as their documents become available (see onDocumentAvailabilityChanged) */
                if (forceKeypadMode && contentServiceConnection.getService().getContentState(identifier) != ContentState.INSTALLED)
                    hasContentAvailable = false;
            }

            // The indicator is kept per config so that visibility changes can find it later. The
            // tab tag is the tab name, which also keys backButtonHandlers and the navigation
            // history.
            TabBarIndicator indicator = new TabBarIndicator(this)
                    .setText(tabConfig.tabName)
                    .setIconResource(iconResourceId);
            indicator.setVisibility(hasContentAvailable ? View.VISIBLE : View.GONE);
            tabIndicators.put(tabConfig, indicator);
            tabHost.addTab(tabHost.newTabSpec(tabConfig.tabName).setIndicator(indicator).setContent(tabIntent));
        }

        // With a single tab the tab widget is hidden, and the navigation bar is hidden as well
        // when that tab has no title to show.
        if (tabIndicators.size() == 1) {
            tabHost.getTabWidget().setVisibility(View.GONE);
            String tabTitle = tabIndicators.keySet().iterator().next().tabTitle;
            if (tabTitle == null || tabTitle.length() == 0) navBar.setVisibility(View.GONE);
        }

        // The listener is set after the tabs are added, so the initial selection of the first tab
        // by addTab does not reach it; the branch below seeds currentTabName and the history for
        // that case.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentTabName = tabId;
                BackButtonHandler backHandler = backButtonHandlers.get(currentTabName);
                if (backHandler != null)
                    setBackButtonVisible(backHandler.isDisplayingBackButton());
                else
                    setBackButtonVisible(false);

                // ignore duplicated events (navigation history should NOT contain two identical entries at the same time)
                if(!currentTabName.equals(tabNavigationHistory.peek())) {
                    if (tabNavigationHistory.contains(currentTabName)) {
                        tabNavigationHistory.remove(currentTabName);
                    }
                    tabNavigationHistory.addFirst(currentTabName);
                }
            }
        });

        if (currentTabName == null) {
            currentTabName = firstTabConfig.tabName;
            tabNavigationHistory.add(currentTabName);
        } else {
            // A restored tab is selected through the tag, and the listener then records it in the
            // history.
            tabHost.setCurrentTabByTag(currentTabName);
        }

        // Update availability is checked each time the layout is built.
        checkForAvailableContentUpdates();
    }

    public NavigationBar getNavigationBar() {
        return navBar;
    }

    public void setBackButtonVisible(boolean visible) {
        navBar.setButtonVisibility(NavigationBar.LEFT_BUTTON, visible);
    }

    @Override
    public void setTitle(CharSequence title) {
        navBar.setTitle(title);
    }

    /**
     * The first handler registered for a tab wins; later ones are ignored until
     * removeBackButtonListener drops it.
     */
    public void addBackButtonHandler(String tab, BackButtonHandler backButtonHandler) {
        if (!backButtonHandlers.containsKey(tab)) {
            backButtonHandlers.put(tab, backButtonHandler);
        }
    }

    public void removeBackButtonListener(String tab) {
        backButtonHandlers.remove(tab);
    }

    public void displayStoreSettings() {
        Intent settingsActivity = new Intent(this, StoreSettingsActivity.class);
        startActivity(settingsActivity);
    }

    public void hideTabsAndNavigation() {
        getTabWidget().setVisibility(View.GONE);
        navBar.setVisibility(View.GONE);
    }

    public void showTabsAndNavigation() {
        getTabWidget().setVisibility(View.VISIBLE);
        navBar.setVisibility(View.VISIBLE);
    }

    /**
     * For each keypad document tab the indicator is matched to the installed state. If the
     * selected tab was just hidden, the first tab that is visible and unchanged in this pass is
     * selected instead. For example, with tabs [Doc (keypad, selected), Html], when Doc is no
     * longer installed it is hidden, Html becomes the alternative and is selected. With no
     * alternative, the hidden tab stays selected.
     */
    private void checkTabContentAvailability() {
        final String selectedTab = getTabHost().getCurrentTabTag();
        String alternativeTab = null;

        ContentService contentService = contentServiceConnection.getService();
        boolean needsToReselectTab = false;
        for (AppConfig.TabConfig config : this.config.getTabConfigs()) {
            boolean autoHidden = false;
            if (config instanceof AppConfig.DocumentTabConfig) {
                AppConfig.DocumentTabConfig documentTab = (AppConfig.DocumentTabConfig) config;
                if (documentTab.accessMode == AppConfig.AccessMode.KEYPAD) {
                    ContentState state = contentService.getContentState(documentTab.documentContent.getContentIdentifier());

                    TabBarIndicator indicator = tabIndicators.get(config);
                    if (indicator != null) {
                        int preferredVisibility = state == ContentState.INSTALLED ? View.VISIBLE : View.GONE;
                        boolean needsVisibilityChange = preferredVisibility != indicator.getVisibility();
                        if (needsVisibilityChange) {
                            // Marks any tab whose visibility changed in this pass, including one
                            // that just became visible, so it is never picked as the alternative.
                            autoHidden = true;
                            indicator.setVisibility(preferredVisibility);
                            if (preferredVisibility == View.GONE && documentTab.tabName.equals(selectedTab)) {
                                needsToReselectTab = true;
                            }
                        }
                    }
                }
            }

            // Every config got an indicator in initTabLayout, so this lookup expects an entry for
            // each one.
            if (alternativeTab == null && !autoHidden && tabIndicators.get(config).getVisibility() == View.VISIBLE) alternativeTab = config.tabName;
        }

        if (needsToReselectTab) {
            if (alternativeTab != null) {
                getTabHost().setCurrentTabByTag(alternativeTab);
            }
        }

        checkForAvailableContentUpdates();
    }

    /**
     * Only toggles visibility; unlike checkTabContentAvailability it does not move the selection
     * away from a tab that becomes hidden. Every keypad tab whose document identifier equals the
     * given one is updated.
     */
    public void onDocumentAvailabilityChanged(ContentIdentifier contentIdentifier, boolean available) {
        for (AppConfig.TabConfig config : this.config.getTabConfigs()) {
            if (config instanceof AppConfig.DocumentTabConfig) {
                AppConfig.DocumentTabConfig documentTab = (AppConfig.DocumentTabConfig) config;

                if (documentTab.accessMode == AppConfig.AccessMode.KEYPAD && documentTab.documentContent.getContentIdentifier().equals(contentIdentifier)) {
                    TabBarIndicator indicator = tabIndicators.get(config);
                    if (indicator != null) {
                        indicator.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    public ContentService getContentService() {
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are passed to a helper, because this activity hosts the tab content
        // activities.
        TabActivityPermissionsWorkaround.handlePermissionResult(this, requestCode, permissions, grantResults);
    }
}
