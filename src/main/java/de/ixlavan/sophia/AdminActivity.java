/*
 * Admin screen that shows the battery, the app version and a set of action buttons. Reset, quit
 * and statistics export each open a confirmation dialog through showDialog, and the framework
 * builds that dialog in onCreateDialog from the same id. The dialog's OK button runs the matching
 * private action and Cancel dismisses it. Content management opens directly without confirmation,
 * and the sync button is shown but disabled.
 */
package de.ixlavan.sophia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.widget.SegmentedButton;

public class AdminActivity extends VolumeControlledActivity
{
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. They must stay distinct so
     * that each button gets its own dialog.
     */
    private static final int DIALOG_CONFIRM_APP_RESET = 0;

    private static final int DIALOG_CONFIRM_APP_END = 1;

    private static final int DIALOG_CONFIRM_EXPORT_STATS = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin_view);
        setTitle(getString("admin.nav.title"));

        displayBattery();

        final TextView versionText = (TextView) findViewById(R.id.app_version);

        // The label is built from the installed package, e.g. versionName "2.1" with versionCode 7
        // shows "Sophia v2.1 (7)".
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(
                getPackageName(),
                0
            );

            versionText.setText(
                String.format(
                    "Sophia v%s (%d)",
                    packageInfo.versionName,
                    packageInfo.versionCode
                )
            );
        }
        catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label keeps whatever text the layout gives it.
            e.printStackTrace();
        }

        final SegmentedButton appReset =
            (SegmentedButton) findViewById(R.id.app_reset);
        appReset.setText(getString("admin.button.reset.title"));
        appReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRM_APP_RESET);
            }
        });

        final SegmentedButton appEnd =
            (SegmentedButton) findViewById(R.id.app_end);
        appEnd.setText(getString("admin.button.quit.title"));
        appEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRM_APP_END);
            }
        });

        final SegmentedButton exportStats =
            (SegmentedButton) findViewById(R.id.export_stats);
        exportStats.setText(getString("admin.button.stat.title"));
        exportStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRM_EXPORT_STATS);
            }
        });

        final SegmentedButton startSync =
            (SegmentedButton) findViewById(R.id.start_sync);
        startSync.setText(getString("admin.button.sync.title"));
        // No click listener is set, and the button stays disabled.
        startSync.setEnabled(false);

        final SegmentedButton manageContent =
            (SegmentedButton) findViewById(R.id.manage_contents);
        manageContent.setText(getString("admin.button.content.title"));
        // The only action that starts without a confirmation dialog.
        manageContent.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                manageDocuments();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Managed dialogs are created once per id and reused by later showDialog calls. Each
        // Cancel therefore uses dismissDialog, which keeps the instance for the next time.
        switch (id) {
        case DIALOG_CONFIRM_APP_RESET:
            return new AlertDialog.Builder(this)
                .setTitle(getString("admin.alert.reset.title"))
                .setMessage(getString("admin.alert.reset.message"))
                .setPositiveButton(
                    getString("global.ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            resetApplication();
                        }
                    }
                )
                .setNegativeButton(
                    getString("global.cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(DIALOG_CONFIRM_APP_RESET);
                        }
                    }
                )
                .create();

        case DIALOG_CONFIRM_APP_END:
            return new AlertDialog.Builder(this)
                .setTitle(getString("admin.alert.quit.title"))
                .setMessage(getString("admin.alert.quit.message"))
                .setPositiveButton(
                    getString("global.ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            terminateApplication();
                        }
                    }
                )
                .setNegativeButton(
                    getString("global.cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(DIALOG_CONFIRM_APP_END);
                        }
                    }
                )
                .create();

        case DIALOG_CONFIRM_EXPORT_STATS:
            return new AlertDialog.Builder(this)
                .setTitle(getString("admin.alert.stat.title"))
                .setMessage(getString("admin.alert.stat.message"))
                .setPositiveButton(
                    getString("global.ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            exportStats();
                        }
                    }
                )
                .setNegativeButton(
                    getString("global.cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(DIALOG_CONFIRM_EXPORT_STATS);
                        }
                    }
                )
                .create();
        }

        // An unknown id yields no dialog.
        return null;
    }

    /**
     * Clears the stored application state and then returns to the start screen. With
     * FLAG_ACTIVITY_CLEAR_TOP, if the start activity is already in the task, the activities above
     * it, including this one, are finished.
     */
    private void resetApplication() {
        // Reset the state of the current application.
        AppState.resetCurrentState(this);

        // Go back to the start screen.
        Intent i = new Intent(this, SOPHiAndroidActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void terminateApplication() {
        // The task is pushed into the background instead of being terminated.
        moveTaskToBack(true);
    }

    private void exportStats() {
        // The export is done entirely by the shared DocumentStatistics instance for this context.
        DocumentStatistics.getInstance(this).export();
    }

    private void manageDocuments() {
        startActivity(
            new Intent(this, DocumentManagementActivity.class)
        );
    }
}
