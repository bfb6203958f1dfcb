/*
 * Touch handling for a player view. Each touch goes to a gesture detector that shows the player
 * overlay on a confirmed single tap. While the overlay is visible, touches are consumed here
 * instead of reaching the wrapped view.
 */
package de.ixlavan.sophia.widget;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DefaultInputOverride extends PlayerOverlay.InputOverride {

  private final GestureDetectorCompat gestureDetector;
  private final View view;

  private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown( final MotionEvent e ) {
      // Claiming the down event lets the detector follow the whole gesture, which single-tap
      // confirmation needs.
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed( final MotionEvent e ) {
      final PlayerOverlay playerOverlay = getPlayerOverlay();
      if( playerOverlay != null ) {
        playerOverlay.show();
      }
      return false;
    }
  };

  public DefaultInputOverride( final View view ) {
    this.view = view;
    this.gestureDetector = new GestureDetectorCompat( view.getContext(), gestureListener );
  }

  @Override
  void onToggleOverlay( final boolean overlayVisible ) {}

  @Override
  boolean onTouchEvent( final MotionEvent event ) {
    this.gestureDetector.onTouchEvent( event );
    // Short-circuits: while the overlay is visible the wrapped view never receives the event.
    return getPlayerOverlay().isVisible() || view.onTouchEvent( event );
  }

}
