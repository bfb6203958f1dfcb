/*
 * Touch listener base that feeds a GestureDetector and calls the subclass's onDoubleTap when a
 * double tap is recognised. The value onDoubleTap returns becomes the detector's result.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class DoubleTapListener implements View.OnTouchListener {

  private final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown( final MotionEvent e ) {
      // onTouch returns this for the down event; with false the listener would not receive the
      // rest of the tap sequence.
      return true;
    }

    @Override
    public boolean onDoubleTap( final MotionEvent e ) {
      return DoubleTapListener.this.onDoubleTap();
    }
  };
  private final GestureDetector detector;

  public DoubleTapListener( final Context context ) {
    this.detector = new GestureDetector( context, listener );
  }

  public abstract boolean onDoubleTap();

  @Override
  public boolean onTouch( final View v, final MotionEvent event ) {
    return this.detector.onTouchEvent( event );
  }
}
