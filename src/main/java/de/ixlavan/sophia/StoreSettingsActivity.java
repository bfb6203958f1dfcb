/*
 * Builds the settings screen once the installer service is bound: it reads the config, adds one
 * ContentSetting row per non-hidden tab content, then the auto-update and museum-mode switches
 * and, if the imprint content is installed, an imprint entry. Each row's state is derived from the
 * installer service and the content service, and the shared installerMonitor refreshes all rows
 * whenever an installer's state changes. Installer events are shown as dialogs whose buttons
 * answer the stored installerCallback. Update and cancel requests from the rows go to the
 * installer service. onDestroy detaches the monitor from running installers before unbinding.
 */
package de.ixlavan.sophia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.widget.ContentSetting;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app settings: a row per content of the config with its state, update and cancel, the switches for
 * automatic update checks and museum mode, and the imprint.
 */
public class StoreSettingsActivity extends VolumeControlledActivity implements ServiceConsumer<InstallerService>,
        ContentSetting.ContentSettingController, AlertDialogFragment.AlertDialogFragmentListener {

    private static final String LOG_TAG = "StoreSettingsActivity";

    private InstallerService.InstallerServiceConnection installerServiceConnection;
    /**
     * LinkedHashMap keeps the config's tab order when iterating. It is filled only in
     * onServiceConnected, so updateContentStates and onDestroy act on no rows before the service
     * is connected.
     */
    private final Map<AppConfig.TabContent, ContentSetting> rows = new LinkedHashMap<>();
    /**
     * The callback of the installer event shown last; a later event replaces it, and both dialog
     * buttons answer whichever one is stored.
     */
    private Installer.InstallerMessageCallback installerCallback;

    /**
     * One monitor shared by every installer: updateContentStates and updateContent attach it, and
     * onDestroy removes it.
     */
    private final InstallerMonitor installerMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            // Rows are views, so the refresh is run on the UI thread whatever thread reports the
            // state change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateContentStates();
                }
            });
        }

        @Override
        public boolean handleEvent(Installer installer, Installer.InstallerEvent event) {
            // Stored before the dialog is shown so the dialog's button handlers below can answer
            // this event.
            installerCallback = event.callback;
            installer.displayUserDialog(null, StoreSettingsActivity.this, event);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString("settings.nav.title"));

        // The connection hands the bound service to onServiceConnected, which builds the whole
        // screen.
        installerServiceConnection = new InstallerService.InstallerServiceConnection(this);
        bindService(new Intent(this, InstallerService.class), installerServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only contents that have a row can have had the monitor attached here, and only those
        // with a running installer need it removed.
        for (AppConfig.TabContent content : rows.keySet()) {
            Installer installer = installerServiceConnection.getService().getInstaller(content.getContentIdentifier());
            if (installer != null) installer.removeInstallerMonitor(installerMonitor);
        }
        // Unbound last, because the loop above still reads the service through the connection.
        unbindService(installerServiceConnection);
    }

    @Override
    public void onServiceConnected(InstallerService service) {
        final ContentService contentService = service.getContentService();
        final AppConfig config;
        try {
            // If the config can't be read, nothing is added to the content container, so the
            // screen shows only its navigation layout.
            config = AppConfig.read(this, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to read the config", e);
            return;
        }

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        ((ViewGroup) findViewById(R.id.content_container)).addView(scrollView);

        for (AppConfig.TabContent content : config.getTabContents()) {
            // A hidden content gets no row, so it can't be updated or cancelled from this screen.
            if (!content.isHidden) {
                ContentSetting row = new ContentSetting(this, content);
                row.setContentSettingController(this);
                row.setUpdateButtonInformation(getString("settings.content.update"));
                row.setCancelButtonInformation(getString("settings.content.cancel"));
                rows.put(content, row);
                list.addView(row);
            }
        }
        // Called only after every row is in the map, so each row gets a state and each running
        // installer gets the monitor.
        updateContentStates();

        addSwitch(list, "settings.auto_update", AppState.getAutoCheckForUpdates(this), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppState.setAutoCheckForUpdates(StoreSettingsActivity.this, checked);
                // Lets the content service react at once to the changed auto-update setting.
                contentService.onConfigUpdateSettingChanged(null);
            }
        });
        addSwitch(list, "settings.museum_mode", AppState.inMuseumMode(this), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppState.setMuseumMode(StoreSettingsActivity.this, checked);
                // Turning museum mode on stores the app's external files directory as the
                // statistics export location; turning it off leaves the stored location as it is.
                if (checked) {
                    AppState.setStatisticsExportLocation(StoreSettingsActivity.this, getExternalFilesDir(null));
                }
            }
        });

        // the imprint content's installed version (the newest one if the configured version isn't installed)
        ContentIdentifier imprintId = config.settings.imprintContent == null ? null
                : contentService.findBestMatch(config.settings.imprintContent.getContentIdentifier());
        // No imprint entry when no imprint content is configured or no version of it is installed.
        if (imprintId != null) {
            // The imprint page is the configured file name inside the installed content's folder,
            // handed on as a file URI.
            final String imprintUri = Uri.fromFile(new File(contentService.getContentPath(imprintId), config.settings.imprintFileName)).toString();
            TextView imprint = new TextView(this);
            imprint.setText(getString("imprint.nav.title"));
            imprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(StoreSettingsActivity.this, StoreImprintActivity.class).putExtra(StoreImprintActivity.HTML_URI, imprintUri));
                }
            });
            list.addView(imprint);
        }
    }

    @Override
    public void onServiceDisconnected() {
        // nothing to do here
    }

    private void addSwitch(ViewGroup list, String key, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(getString(key));
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        list.addView(view);
    }

    /**
     * State precedence per row: a running installer wins (DOWNLOADING while downloading,
     * INSTALLING for every other installer state), then INSTALLED, then OUTDATED when an update is
     * needed, else UNAVAILABLE. The label key is built from the state name; for example, OUTDATED
     * reads "settings.state.outdated".
     */
    private void updateContentStates() {
        InstallerService installerService = installerServiceConnection.getService();
        ContentService contentService = installerService.getContentService();
        for (Map.Entry<AppConfig.TabContent, ContentSetting> row : rows.entrySet()) {
            ContentIdentifier id = row.getKey().getContentIdentifier();
            Installer installer = installerService.getInstaller(id);
            ContentSetting.ContentSettingState state;
            if (installer != null) {
                // Attaches the monitor so that later state changes of this installer refresh the
                // rows.
                installer.addInstallerMonitor(installerMonitor);
                state = installer.getCurrentState() == Installer.InstallerState.DOWNLOADING
                        ? ContentSetting.ContentSettingState.DOWNLOADING : ContentSetting.ContentSettingState.INSTALLING;
            } else if (contentService.getContentState(id) == ContentState.INSTALLED) {
                state = ContentSetting.ContentSettingState.INSTALLED;
            } else if (contentService.needsUpdate(id)) {
                state = ContentSetting.ContentSettingState.OUTDATED;
            } else {
                state = ContentSetting.ContentSettingState.UNAVAILABLE;
            }
            row.getValue().updateContentState(state, getString("settings.state." + state.name().toLowerCase()));
        }
    }

    @Override
    public void updateContent(AppConfig.TabContent content) {
        // The monitor is handed over so the new installer's events and state changes reach this
        // screen.
        installerServiceConnection.getService().upgrade(this, content, installerMonitor);
    }

    @Override
    public void cancelContent(AppConfig.TabContent content) {
        InstallerService installerService = installerServiceConnection.getService();
        Installer installer = installerService.getInstaller(content.getContentIdentifier());
        // A running installer is only cancelled. Without one, every installed version of the
        // content's id is removed, and the rows are refreshed directly, because no installer will
        // report a change.
        if (installer != null) {
            installer.cancel();
        } else {
            ContentService contentService = installerService.getContentService();
            for (ContentIdentifier version : contentService.getInstalledContentVersions(content.getContentIdentifier().id))
                contentService.removeContent(version);
            updateContentStates();
        }
    }

    @Override
    public void handleAlertDialogPositiveButton(int dialogID) {
        // The dialog ID is ignored: every alert of this activity answers the last installer event,
        // and without one the button does nothing.
        if (installerCallback != null) {
            installerCallback.onConfirm();
        }
    }

    @Override
    public void handleAlertDialogNegativeButton(int dialogID) {
        if (installerCallback != null) {
            installerCallback.onCancel();
        }
    }

    /**
     * Shown while the old versions of a content are removed.
     */
    public static class DeleteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            // Indeterminate, since the removal reports no progress.
            dialog.setIndeterminate(true);
            dialog.setMessage(ResourceUtil.getString("deleting_old_content", getActivity()));
            return dialog;
        }
    }
}
