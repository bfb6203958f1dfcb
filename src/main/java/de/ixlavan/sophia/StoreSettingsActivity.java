package de.ixlavan.sophia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.ixlavan.sophia.util.ResourceUtil;

/**
 * The app settings.
 */
public class StoreSettingsActivity extends VolumeControlledActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString("settings.nav.title"));
    }

    /**
     * Shown while the old versions of a content are removed.
     */
    public static class DeleteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(ResourceUtil.getString("deleting_old_content", getActivity()));
            return dialog;
        }
    }
}
