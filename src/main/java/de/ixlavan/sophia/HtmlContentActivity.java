/*
 * Full-screen viewer for a single HTML URI passed in the intent, shown in an HTMLFragment placed
 * directly in the content view. ContentService is bound on create and released on destroy; the
 * connection callbacks do nothing, and the service is only fetched when a request to open another
 * content item arrives. That request looks up every registered identifier with the given id and
 * routes to the one with the highest version. Back presses first walk the fragment's page history
 * before the activity's default handling runs.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.LinkedList;
import java.util.List;

public class HtmlContentActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService>, ContentItemViewer {

  public final static String HTML_URI = "HtmlContentActivity.htmlUri";
  private static final String FRAGMENT_TAG = "HtmlContentActivity.html";
  private LocalServiceConnection<ContentService> contentServiceConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the tagged fragment is restored by the fragment manager, keeping its
    // arguments, so it is only created the first time.
    if (savedInstanceState == null) {
      HTMLFragment htmlFragment = new HTMLFragment();
      Bundle args = new Bundle();
      String htmlUri = getIntent().getStringExtra(HtmlContentActivity.HTML_URI);
      args.putString("HTMLFragment.htmlURI", htmlUri);
      htmlFragment.setArguments(args);
      getSupportFragmentManager().beginTransaction()
                                 .add(android.R.id.content, htmlFragment, FRAGMENT_TAG)
                                 .commit();
    }
    // The activity itself is the consumer; its callbacks are empty, so the service is read on
    // demand through getContentService.
    contentServiceConnection = new LocalServiceConnection<ContentService>(this);
    Intent serviceIntent = new Intent(this, ContentService.class);
    bindService(serviceIntent, contentServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (contentServiceConnection != null) {
      unbindService(contentServiceConnection);
      contentServiceConnection = null;
    }
  }

  @Override
  public void onServiceConnected(ContentService service) {
    /*no-op*/
  }

  @Override
  public void onServiceDisconnected() {
    /*no-op*/
  }

  public ContentService getContentService() {
    return contentServiceConnection != null ? contentServiceConnection.getService() : null;
  }

  @Override
  public void onBackPressed() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    HTMLFragment htmlFragment = (HTMLFragment)fragmentManager.findFragmentByTag(FRAGMENT_TAG);
    // navigateBack returning true means the fragment went back a page; if there is no fragment or
    // no history, the default back behaviour runs.
    if ((htmlFragment == null) || !htmlFragment.navigateBack()) {
      super.onBackPressed();
    }
  }

  @Override
  public void displayContentItem(String contentId, String entityId) {
    ContentService contentService = getContentService();
    // A request arriving before the service is connected is dropped without feedback.
    if (contentService == null) {
      return;
    }
    /* check if the document is already available */
    List<ContentIdentifier> matchingIdentifiers = new LinkedList<ContentIdentifier>();
    // Matches every registered identifier with this id, regardless of installation state.
    for (ContentIdentifier ci : contentService.getRegisteredContents()) {
      if (ci.id.equals(contentId)) {
        matchingIdentifiers.add(ci);
      }
    }
    if (matchingIdentifiers.size() > 0) {
      ContentIdentifier selectedContentId = null;
      for (ContentIdentifier ci : matchingIdentifiers) {
        // Keeps the highest version seen, e.g. versions 1, 4 and 2 select 4; the cast below
        // requires it to be a DocumentIdentifier.
        if ((selectedContentId == null) || (selectedContentId.version < ci.version)) {
          selectedContentId = ci;
        }
      }
      RoutingUtils.displayContentItem(this, (DocumentIdentifier)selectedContentId, entityId);
    }
    else {
      Toast.makeText(this, "Failed to locate the content.", Toast.LENGTH_SHORT).show();
    }
  }
}
