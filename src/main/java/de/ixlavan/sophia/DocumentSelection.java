package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.adapter.DocumentInfoAdapter;

import java.util.List;

/**
 * Responsible to determine which SOPHiA document should be played and to display it.
 * Multiple documents are supported - if this is the case a listview is shown
 * allowing the user to select the document.
 */
public class DocumentSelection extends VolumeControlledActivity implements ServiceConsumer<ContentService> {

    /**
     * Kept so that onDestroy can unbind and list clicks can reach the service later.
     */
    private LocalServiceConnection<ContentService> serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bind to ContentService
        serviceConnection = new LocalServiceConnection<ContentService>(this);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later, so no
        // content view exists until then.
        bindService(new Intent(this, ContentService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * @param service
     *         the (connected) ContentService instance
     */
    @Override
    public void onServiceConnected(ContentService service) {
        // Refreshed first so the count below reflects the documents available right now.
        service.updateAvailableDocuments();
        List<ContentInfo> documentList = service.getExternalDocumentInfos();

        int length = documentList.size();
        switch (length) {
            case 0:
                // No document available - return to the main activity
                Intent intent = new Intent(this, SOPHiAndroidActivity.class);
                // CLEAR_TOP returns to an existing main activity in the task and removes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case 1:
                // Display the single available document
                ContentInfo documentInfo = documentList.get(0);
                // Only a single entry that is not an obsolete DocumentInfo skips the list; an
                // obsolete one falls through to default.
                if (!(documentInfo instanceof DocumentInfo && ((DocumentInfo) documentInfo).isObsolete())) {
                    if (documentInfo instanceof DocumentInfo) {
                        RoutingUtils.selectDocument((DocumentInfo) documentInfo, this, service);
                    } else {
                        RoutingUtils.displayHtmlContent(this, documentInfo);
                    }
                    // Finishes whatever selectDocument returns, unlike the list path below.
                    finish();
                    break;
                }
                // an obsolete document is listed, where selecting it tells that it is no longer supported
            default:
                // Multiple documents (or an obsolete one) are available - display a list of them
                ListView listView = new ListView(this);
                // Final so the anonymous click listener can read it.
                final DocumentInfoAdapter listAdapter = new DocumentInfoAdapter(this, documentList);
                listView.setAdapter(listAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ContentInfo contentInfo = listAdapter.getItem(position);
                        if (contentInfo instanceof DocumentInfo) {

                            DocumentInfo documentInfo = (DocumentInfo) contentInfo;
                            if (documentInfo.isObsolete()) {
                                // the document is not longer supported -> display a message
                                Bundle args = new Bundle();
                                args.putString("alertMessage",
                                        getString("document.selection.obsolete.dialog.message"));
                                args.putString("alertPositiveText",
                                        getString("document.selection.obsolete.dialog.button"));
                                AlertDialogFragment alertDialog = new AlertDialogFragment();
                                alertDialog.setArguments(args);
                                alertDialog.show(getSupportFragmentManager(), "alert");
                            } else {
                                // If the start fails, this activity stays so the list remains
                                // usable.
                                boolean activityStartedSuccessfully = RoutingUtils.selectDocument(documentInfo,
                                        DocumentSelection.this, serviceConnection.getService());
                                if (activityStartedSuccessfully) {
                                    // remove this activity from stack
                                    finish();
                                }
                            }
                        } else {
                            // HTML content always ends the selection, with no success check.
                            RoutingUtils.displayHtmlContent(DocumentSelection.this, contentInfo);
                            finish();
                        }
                    }
                });
                setContentView(listView);
        }
    }

    @Override
    public void onServiceDisconnected() {
        // nothing to do here
    }

    /**
     * Moves the task to the back instead of closing this activity when back is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Keeps this activity alive in the background; the key counts as handled only if the
            // task was moved.
            return moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset stop a second unbindService call for the same connection.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
}
