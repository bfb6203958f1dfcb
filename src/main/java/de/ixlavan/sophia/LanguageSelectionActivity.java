/*
 * Lets the user pick a language for a document passed in the intent as an identifier bundle. The
 * LanguageSelectionFragment shows the choices and calls onLanguageSelected, which activates the
 * language on the document, stores it in app state, and then opens either a help presentation
 * screen or the document's root containers.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.util.RoutingUtils;

public class LanguageSelectionActivity extends VolumeControlledActivity implements LanguageSelectionFragment.LanguageSelectionListener {

  /**
   * Intent extra key under which callers pass the document identifier bundle.
   */
  public static String DOCUMENT_IDENTIFIER = "LanguageSelectionActivity.documentIdentifier";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // In museum mode fullscreen is forced before super.onCreate runs.
    if(AppState.inMuseumMode(this)) {
       forceFullscreen();
    }
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      Bundle documentIdentifierBundle = intent.getBundleExtra(DOCUMENT_IDENTIFIER);
      // The screen cannot work without a document, so a missing extra fails immediately instead of
      // producing an empty fragment.
      if (documentIdentifierBundle == null) {
        throw new IllegalArgumentException(getClass().getName() + " requires a document identifier argument.");
      }
      Bundle args = new Bundle();
      args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifierBundle);
      Fragment fragment = new LanguageSelectionFragment();
      fragment.setArguments(args);
      getSupportFragmentManager().beginTransaction()
                                 .add(android.R.id.content, fragment)
                                 .commit();
    }
  }

  @Override
  public void onLanguageSelected(Document document, SACOLanguage selectedLanguage) {
    // The language is activated on the document and also stored in app state.
    document.activateLanguage(selectedLanguage);
    AppState.setActiveLanguage(selectedLanguage, this);
    // A language with a help presentation goes through LanguageViewActivity, which receives the
    // document identifier and language code; otherwise routing goes straight to the root
    // containers.
    if (selectedLanguage.getHelpPresentation() != null) {
      startActivity(new Intent(this, LanguageViewActivity.class)
          .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, document.getInfo().identifier.getBundle())
          .putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, selectedLanguage.getLangCode()));
    } else {
      RoutingUtils.displayRootContainers(this, document);
    }
  }
}
