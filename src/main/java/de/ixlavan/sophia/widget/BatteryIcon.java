/*
 * Draws a battery gauge: a frame drawable stretched to the view's size, with a filled bar on top
 * whose width follows the last level passed to setBatteryLevel. init converts the fixed offsets
 * and bar size to pixels once through LayoutUtil.toPixel. onDraw recomputes the bar's right edge
 * and colour on each pass, so a level change only needs invalidate.
 */
package de.ixlavan.sophia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.util.LayoutUtil;

public class BatteryIcon extends View {

  private static final int COLOR_GREEN = 0xFF00FF00;
  private static final int COLOR_RED = 0xFFFF0000;
  private static final int RECT_HEIGHT = 6;
  private static final int RECT_WIDTH = 16;
  private static final int OFFSET_TOP = 2;
  private static final int OFFSET_LEFT = 2;
  /**
   * Starts full and is not clamped; onDraw scales the bar linearly, so a value above 100 gives a
   * bar wider than rectWidth.
   */
  private int batteryPercent = 100;
  private Drawable batteryFrameDrawable;
  private Rect batteryRect;
  private Paint paint;
  /**
   * Full bar width in pixels, kept because onDraw rebuilds batteryRect.right from it on each draw.
   */
  private int rectWidth;

  public BatteryIcon( Context context ) {
    this( context, null );
  }

  public BatteryIcon( Context context, AttributeSet attrs ) {
    this( context, attrs, 0 );
  }

  public BatteryIcon( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr );
    init();
  }

  @SuppressLint( "NewApi" )
  public BatteryIcon( Context context,
                      AttributeSet attrs,
                      int defStyleAttr,
                      int defStyleRes ) {
    super( context, attrs, defStyleAttr, defStyleRes );
    init();
  }

  private void init() {
    int left = LayoutUtil.toPixel( OFFSET_LEFT, this );
    int top = LayoutUtil.toPixel( OFFSET_TOP, this );

    rectWidth = LayoutUtil.toPixel( RECT_WIDTH, this );
    int rectHeight = LayoutUtil.toPixel( RECT_HEIGHT, this );

    batteryFrameDrawable = getResources().getDrawable( R.drawable.battery );
    batteryRect = new Rect( left, top, left + rectWidth, top + rectHeight );

    paint = new Paint();
    paint.setColor( COLOR_GREEN );
  }

  @Override
  protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
    super.onSizeChanged( w, h, oldw, oldh );

    // The frame fills the whole view, while the bar keeps the fixed pixel position set in init and
    // does not scale with the view.
    batteryFrameDrawable.setBounds( 0, 0, w, h );
  }

  @Override
  protected void onDraw( Canvas canvas ) {
    super.onDraw( canvas );

    // Below 25 percent the bar turns red; exactly 25 stays green.
    int color = batteryPercent >= 25 ? COLOR_GREEN : COLOR_RED;

    paint.setColor( color );
    // Dividing by 100f avoids integer division; e.g. 40 percent of a 32-pixel width gives
    // round(12.8) = 13, so right = left + 13.
    batteryRect.right = batteryRect.left + Math.round( batteryPercent / 100f * rectWidth );

    // Frame first, so the bar is painted over it.
    batteryFrameDrawable.draw( canvas );
    canvas.drawRect( batteryRect, paint );
  }

  public void setBatteryLevel( int percent ) {
    this.batteryPercent = percent;
    invalidate();
  }
}
