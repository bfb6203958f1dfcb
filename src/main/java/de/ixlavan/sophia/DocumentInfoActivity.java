/*
 * Shows the details of a single document in a DocumentInfoFragment under a navigation bar with a
 * battery display and a back-to-management left button. The intent must carry the document
 * identifier bundle, or first creation throws.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.DocumentInfoFragment;

public class DocumentInfoActivity extends VolumeControlledActivity {
    /**
     * DocumentManagementActivity puts the identifier bundle under this key.
     */
    public static final String DOCUMENT_IDENTIFIER = "SOPHiAndroid.documentIdentifier";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString("Dokument-Details"));
        displayBattery();

        // Finishing after starting management keeps this screen out of the back stack.
        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DocumentInfoActivity.this, DocumentManagementActivity.class));
                finish();
            }
        });

        // On recreation the fragment manager restores the fragment added here, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            //start with fragment manually
            Bundle documentInfoBundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
            if (documentInfoBundle == null) {
                throw new IllegalArgumentException(getClass().getName() + " requires a document identifier argument.");
            }

            Bundle args = new Bundle();
            args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentInfoBundle);

            Fragment fragment = new DocumentInfoFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.content_container, fragment).commit();
        }
    }
}
