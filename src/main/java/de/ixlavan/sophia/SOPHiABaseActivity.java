/*
 * Base for document screens that share a navigation bar. In museum mode it forces fullscreen
 * before creation; it keeps a flag that hides the left navigation button, read from the intent on
 * first creation and from saved state afterwards, and applies it whenever a layout is set. When
 * ContentService connects and the document cannot be found, the app restarts at its start activity
 * with a cleared task. A double tap on the right navigation button opens admin authentication.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.DoubleTapListener;
import de.ixlavan.sophia.widget.NavigationBar;

public abstract class SOPHiABaseActivity extends SOPHiADocumentActivity {

  /**
   * Used both as the intent extra and as the saved-state key for the hide flag.
   */
  public static final String EXTRA_HIDE_NAVIGATION_BACK = "SOPHiABaseActivity.hideNavigationBack"; //label of the extra variable....

  private boolean hideBackButton;

  protected void setHideBackButton(boolean hideBackButton) {
    this.hideBackButton = hideBackButton;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if(AppState.inMuseumMode(this)) {
       forceFullscreen();
    }
    super.onCreate(savedInstanceState);
    // The intent extra is read only on first creation; afterwards the saved value wins, so changes
    // made through setHideBackButton survive recreation.
    if(savedInstanceState == null){
      hideBackButton = getIntent().getBooleanExtra(EXTRA_HIDE_NAVIGATION_BACK,false);
    }else { //in case the activity is destroyed and restored ...
      hideBackButton = savedInstanceState.getBoolean(EXTRA_HIDE_NAVIGATION_BACK);
    }
  }


  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Layouts without a navigation bar leave it null and are skipped.
    if(navigationBar != null) {
      updateNavigationLeftButton();
    }
  }

  @Override
  public void onServiceConnected(ContentService service) {
    Document document = service.getDocument(getDocumentIdentifier());
    // A missing document restarts at SOPHiAndroidActivity with a new, cleared task, so no screen
    // for the missing document stays on the back stack.
    if (document == null) {
      Intent intent = new Intent(this, SOPHiAndroidActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(EXTRA_HIDE_NAVIGATION_BACK,hideBackButton);
  }

  /**
   * setHideBackButton alone does not touch the bar; this method or setContentView applies the
   * flag.
   */
  protected void updateNavigationLeftButton() {
    navigationBar.setButtonVisibility(NavigationBar.LEFT_BUTTON, !hideBackButton);
  }

  @Override
  protected void displayBattery() {
    super.displayBattery();
    if(navigationBar != null){
      // The double tap listener is attached only when a navigation bar exists, and it replaces any
      // touch listener already set on the right button.
      final DoubleTapListener myDoubleTapListener = new DoubleTapListener(SOPHiABaseActivity.this){
        @Override
        public boolean onDoubleTap() {
          Intent intent =  new Intent(SOPHiABaseActivity.this, AdminAuthenticationActivity.class);
          SOPHiABaseActivity.this.startActivity(intent);
          return true;
        }
      };
      navigationBar.getRightButton().setOnTouchListener(myDoubleTapListener);
    }
  }

}
