/*
 * A settings row for one tab content item: it shows the item's name and a state text. It shows or
 * hides an update and a cancel button group according to the state passed to updateContentState.
 * Clicks on the buttons go, with the item, to whichever controller was set last, and do nothing
 * before one is set. Button captions are set separately through the two information setters.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;

public class ContentSetting extends FrameLayout {

  private TextView contentStateLabel;
  private TextView contentLabel;
  private ImageView cancelButton;
  private ImageView updateButton;
  private ContentSettingController controller;
  private View cancelGroup;
  private View updateGroup;
  private TextView cancelLabel;
  private TextView updateLabel;
  private final AppConfig.TabContent content;

  public static enum ContentSettingState {
    UNAVAILABLE, DOWNLOADING, INSTALLING, INSTALLED, OUTDATED
  }

  /**
   * The row does not change its own state on a click; a new state appears only when
   * updateContentState is called.
   */
  public static interface ContentSettingController {
    void updateContent( AppConfig.TabContent content );

    void cancelContent( AppConfig.TabContent content );
  }

  public ContentSetting( final Context context, final AppConfig.TabContent content ) {
    super( context );
    this.content = content;
    initLayout( context );
  }

  private void initLayout( Context context ) {
    inflate( context, R.layout.content_setting, this );

    contentLabel = (TextView)findViewById( R.id.content_label );
    contentStateLabel = (TextView)findViewById( R.id.content_state_label );
    updateLabel = (TextView)findViewById( R.id.update_content_label );
    cancelLabel = (TextView)findViewById( R.id.cancel_content_label );

    cancelButton = (ImageView)findViewById( R.id.cancel_content_button );
    updateButton = (ImageView)findViewById( R.id.update_content_button );

    updateGroup = findViewById( R.id.content_update_group );
    cancelGroup = findViewById( R.id.content_cancel_group );

    cancelButton.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View v ) {
        // The null check lets the row be shown and clicked before a controller is attached.
        if( controller != null ) {
          controller.cancelContent( content );
        }
      }
    } );

    updateButton.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View v ) {
        if( controller != null ) {
          controller.updateContent( content );
        }
      }
    } );

    contentLabel.setText( content.name );
  }

  public void setContentSettingController( final ContentSetting.ContentSettingController controller ) {
    this.controller = controller;
  }

  /**
   * progressInformation is shown as given in every state, and each case sets both groups, so the
   * visibility never depends on the previous state.
   */
  public void updateContentState( final ContentSettingState state, String progressInformation ) {
    contentStateLabel.setText( progressInformation );
    // A null state throws here, since switching on a null enum raises NullPointerException.
    switch( state ) {
      case UNAVAILABLE:
        updateGroup.setVisibility( View.GONE );
        cancelGroup.setVisibility( View.GONE );
      break;
      case DOWNLOADING:
        updateGroup.setVisibility( View.GONE );
        cancelGroup.setVisibility( View.VISIBLE );
      break;
      case INSTALLING:
      case INSTALLED:
        updateGroup.setVisibility( View.GONE );
        // Protected content offers no cancel button while installing or installed; other content
        // can be cancelled in both states.
        cancelGroup.setVisibility( content.isProtected ? View.GONE : View.VISIBLE );
      break;
      case OUTDATED:
        // Only an outdated item shows the update group.
        updateGroup.setVisibility( View.VISIBLE );
        cancelGroup.setVisibility( content.isProtected ? View.GONE : View.VISIBLE );
      break;
    }
  }

  public void setUpdateButtonInformation( final String updateString ) {
    updateLabel.setText( updateString );
  }

  public void setCancelButtonInformation( final String cancelString ) {
    cancelLabel.setText( cancelString );
  }

}
