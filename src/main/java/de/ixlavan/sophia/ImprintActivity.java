/*
 * Shows an imprint page: an empty HTMLFragment is added to the content container on first
 * creation, and once ContentService connects, the title and HTML body are loaded as localized
 * strings by key and passed to the fragment.
 */
package de.ixlavan.sophia;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;

public class ImprintActivity extends SOPHiABaseActivity  {

  private static final String FRAGMENT_TAG = "ImprintActivity.html";
  public static final String IMPRINT_KEY = "imprint.content.html";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.navigation_with_content);
    displayBattery();
    /* Re-use existing fragment */
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (savedInstanceState == null) {
      HTMLFragment htmlFragment = new HTMLFragment();
      fragmentManager.beginTransaction().add(R.id.content_container, htmlFragment, FRAGMENT_TAG).commit();
    }
  }

  @Override
  public void onServiceConnected(ContentService service) {
    super.onServiceConnected(service);
    // Runs after the base check, which sends the user to the start activity when the document is
    // missing.
    setTitle(getString("imprint.nav.title"));
    String html = getString(IMPRINT_KEY);
    // Looked up by tag so the fragment restored after recreation is used; it must already be
    // attached when the service connects.
    HTMLFragment htmlFragment = (HTMLFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    htmlFragment.setHtmlText(html);
  }
}
