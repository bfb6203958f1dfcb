package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * Start screen: applies a pending config update, then shows the museum's document selection
 * when museum mode has external documents, else the tabs of the app config.
 */
public class SOPHiAndroidActivity extends Activity implements ServiceConsumer<ContentService> {

    private LocalServiceConnection<ContentService> serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppConfig.applyUpdate(this);
        } catch (Exception e) {
            Log.e("SOPHiAndroidActivity", "Failed to apply the config update", e);
        }
        serviceConnection = new LocalServiceConnection<ContentService>(this);
        bindService(new Intent(this, ContentService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ContentService service) {
        boolean hasDocuments = false;
        // external documents are only read in museum mode with an external config
        if (AppState.inMuseumMode(this) && AppConfig.getExternalConfigFile(this) != null) {
            service.updateAvailableDocuments();
            hasDocuments = !service.getExternalDocumentInfos().isEmpty();
        }
        startActivity(new Intent(this, hasDocuments ? DocumentSelection.class : SOPHiATabbedActivity.class));
        finish();
    }

    @Override
    public void onServiceDisconnected() {
        // nothing to do here
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }
}
