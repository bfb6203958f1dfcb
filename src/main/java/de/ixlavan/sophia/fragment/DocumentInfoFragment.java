/*
 * Shows the details of one document and offers two actions on it: make it the default document, or
 * open it. The document's info comes from the content service, so the view is filled by whichever
 * happens last: onCreateView when the service is already available, or onServiceConnected once the
 * view exists. If the service returns no info, or info marked obsolete, a toast is shown and both
 * buttons are disabled. The info field filled here is what both button actions read, and it is
 * cleared together with the view.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.DocumentManagementActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.RoutingUtils;

public class DocumentInfoFragment extends BaseDocumentFragment {

    /**
     * Null until setupView has queried the service; both button handlers depend on it being set.
     */
    private DocumentInfo info = null;
    private View infoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed, so the inflated root is not attached here; the fragment framework
        // attaches the returned view.
        infoView = inflater.inflate(R.layout.document_info, null);
        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }
        return infoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        infoView = null;
        // With infoView null again, a later onServiceConnected skips setup instead of touching a
        // destroyed view.
        info = null;
    }

    @Override
    public void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);
        // The service may connect before onCreateView or after onDestroyView; the view is only
        // filled while it exists.
        if (infoView != null) {
            setupView(contentService);
        }
    }

    private void setupView(ContentService contentService) {
        DocumentIdentifier dId = getDocumentIdentifier();
        this.info = contentService.getDocumentInfo(dId);
        // Obsolete info is treated the same as missing info: labels and values stay unset and only
        // the buttons are disabled.
        if (info == null || info.isObsolete()) {
            Toast.makeText(getActivity(), String.format("Document %s (%d) seems to be invalid.",
                    dId.id, dId.version), Toast.LENGTH_LONG).show();
            disableButtons();
            return;
        }
        ((TextView) infoView.findViewById(R.id.info_label_file_name)).setText(getString("Dateiname"));
        ((TextView) infoView.findViewById(R.id.info_label_doc_name)).setText(getString("Name"));
        ((TextView) infoView.findViewById(R.id.info_label_info)).setText(getString("Info"));
        ((TextView) infoView.findViewById(R.id.info_label_doc_version)).setText(getString("Dokument-Version"));
        ((TextView) infoView.findViewById(R.id.info_label_lang_count)).setText(getString("Sprachen"));
        ((TextView) infoView.findViewById(R.id.info_label_tour_count)).setText(getString("Touren"));
        ((TextView) infoView.findViewById(R.id.info_label_actions)).setText(getString("Operationen"));

        ((TextView) infoView.findViewById(R.id.info_file_name)).setText(info.getFileName());
        ((TextView) infoView.findViewById(R.id.info_doc_name)).setText(info.getDocumentName());
        ((TextView) infoView.findViewById(R.id.info_doc_version)).setText(String.valueOf(info.getDocumentVersion()));
        ((TextView) infoView.findViewById(R.id.info_lang_count)).setText(String.valueOf(info.getLanguageCount()));
        ((TextView) infoView.findViewById(R.id.info_tour_count)).setText(String.valueOf(info.getTourCount()));

        Button button = (Button) infoView.findViewById(R.id.button_set_default);
        button.setText(getString("Als Standard setzen"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAsDefaultDocument();
            }
        });
        Button openButton = (Button) infoView.findViewById(R.id.button_open);
        openButton.setText(getString("\u00d6ffnen"));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDocument();
            }
        });
    }

    private void disableButtons() {
        View view = infoView;
        ((Button) view.findViewById(R.id.button_set_default)).setEnabled(false);
        ((Button) view.findViewById(R.id.button_open)).setEnabled(false);
    }

    private void setAsDefaultDocument() {
        Activity activity = getActivity();
        // After storing the default, the management activity is started and the current activity
        // finished, so the user does not return here with Back.
        AppState.setDefaultDocument(info, activity);
        Intent selectIntent = new Intent(activity, DocumentManagementActivity.class);
        startActivity(selectIntent);
        activity.finish();
    }

    private void openDocument() {
        // The document that gets closed is the one AppState reports as active, which need not be
        // the one shown here; this one is then selected through RoutingUtils.
        DocumentIdentifier dId = AppState.getActiveDocumentIdentifier(getActivity());
        ContentService contentService = getContentService();
        Document oldDoc = contentService.getDocument(dId);
        oldDoc.close();
        RoutingUtils.selectDocument(info, getActivity(), contentService);
    }

}
