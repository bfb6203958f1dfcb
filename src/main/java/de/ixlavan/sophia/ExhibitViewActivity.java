/*
 * Shows one exhibit of a document, identified by an integer ID taken from the launching intent or
 * from the saved state. Once the ContentService connects on the initial lifecycle, it looks up the
 * exhibit and either launches its first presentation as a StandardPresentationActivity for a
 * result, or adds an ExhibitFragment to the content container. A RESULT_OK from that presentation
 * sets a flag so the fragment is attached in the next onResume, while RESULT_CANCELED closes this
 * activity too. The exhibit ID is written to the instance state so a recreated activity finds the
 * same exhibit.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;

import java.util.Collections;
import java.util.List;

/**
 * Displays an exhibit: either auto-starts its first presentation or attaches the
 * {@link ExhibitFragment}.
 */
public class ExhibitViewActivity extends SOPHiABaseActivity {

    /**
     * Request code for the auto-started first presentation; onActivityResult matches it to choose
     * between attaching the fragment and finishing.
     */
    private static final int REQUEST_EXHIBIT_INTRO = 1;

    public static final String EXTRA_EXHIBIT_ID = "SOPHiAndroid.exhibitId";

    /**
     * Set on RESULT_OK from the first presentation and read in onResume, where it is cleared
     * before attaching so one result adds one fragment.
     */
    private boolean shouldAttachFragment = false;
    private int exhibitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);

        // take the exhibit ID from the intent, or from the saved state if the activity is restored
        if (savedInstanceState == null) {
            // -1 marks a missing extra; execution still continues to displayBattery after
            // finish().
            exhibitId = getIntent().getIntExtra(EXTRA_EXHIBIT_ID, -1);
            if (exhibitId == -1) {
                // no valid exhibit ID passed - stop this activity
                finish();
            }
        } else {
            exhibitId = savedInstanceState.getInt(EXTRA_EXHIBIT_ID);
        }
        displayBattery();
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        // Lookup and routing run only on the initial lifecycle, so they do not relaunch the
        // presentation or add another fragment.
        if (isInitialLifeCycle()) {
            DocumentIdentifier documentIdentifier = getDocumentIdentifier();
            SACOExhibit exhibit = service.getDocument(documentIdentifier)
                    .findFirst(SACOExhibit.class, "id", exhibitId);

            List<SACOStandardPresentation> presentations = exhibit.getPresentations();
            if (presentations.size() == 0) {
                //exhibits without presentations are not allowed
                finish();
            } else {

                // Auto-start needs both the exhibit flag and ModelUtil.getHideFirstPresentation to
                // be true; if either is false the fragment is attached instead.
                boolean autoStart = exhibit.getAutoStartFirstPresentation()
                        && ModelUtil.getHideFirstPresentation(exhibit);
                if (autoStart) {
                    // auto start first presentation
                    Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
                    SACOStandardPresentation presentation = presentations.get(0);

                    Intent intent = new Intent(this, StandardPresentationActivity.class)
                            .putExtra("SOPHiADocumentActivity.documentIdentifier", documentIdentifier.getBundle())
                            .putExtra("SOPHiABaseActivity.documentLanguage", exhibit.getLanguage().getLangCode())
                            .putExtra("BasePresentationActivity.presentationInfo",
                                    new PresentationInfo(presentation).getBundle());
                    startActivityForResult(intent, REQUEST_EXHIBIT_INTRO);
                    // if no more presentations are available we can safely remove this activity
                    if (presentations.size() - 1 == 0) {
                        finish();
                    }
                } else {
                    // -> attach the fragment
                    attachExhibitFragment();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EXHIBIT_INTRO) {
            // Result codes other than these two leave the activity open without a fragment.
            switch (resultCode) {
                case RESULT_OK:
                    shouldAttachFragment = true;
                    break;
                case RESULT_CANCELED:
                    finish();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldAttachFragment) {
            shouldAttachFragment = false;
            attachExhibitFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when savedInstanceState is non-null.
        outState.putInt(EXTRA_EXHIBIT_ID, exhibitId);
    }

    private void attachExhibitFragment() {
        Bundle args = new Bundle();
        // The fragment gets the document identifier and exhibit ID as arguments and looks up the
        // exhibit from them itself.
        args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        args.putInt("ExhibitFragment.exhibitId", exhibitId);

        Fragment fragment = new ExhibitFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_container, fragment)
                .commit();
    }

}
