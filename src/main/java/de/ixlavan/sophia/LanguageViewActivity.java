/*
 * Shows the LanguageViewFragment for the document whose identifier this activity received, and
 * when the fragment reports a selection, looks the document up through ContentService and routes
 * to its root containers.
 */
package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.LanguageViewFragment;
import de.ixlavan.sophia.fragment.TourFragment;
import de.ixlavan.sophia.util.RoutingUtils;

public class LanguageViewActivity extends SOPHiABaseActivity implements LanguageViewFragment.LanguageViewListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.navigation_with_content);
    displayBattery();

    // Only on the first creation is the fragment added; after recreation the restored one is
    // reused.
    if (isInitialLifeCycle()) {
      Bundle fragmentArgs = new Bundle();
      fragmentArgs.putBundle(TourFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
      LanguageViewFragment langFragment = new LanguageViewFragment();
      langFragment.setArguments(fragmentArgs);
      getSupportFragmentManager().beginTransaction().add(R.id.content_container, langFragment).commit();
    }
  }

  @Override
  public void onLanguageViewSelection() {
    // Requires ContentService to be connected when the fragment reports the selection.
    Document document = getContentService().getDocument(getDocumentIdentifier());
    RoutingUtils.displayRootContainers(this, document);
  }
}
