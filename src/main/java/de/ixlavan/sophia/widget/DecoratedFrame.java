/*
 * A frame that draws its children clipped to a rectangle with rounded top corners, then paints a
 * nine-patch shadow and a grey border over them. On each size change, updateBounds and initMask
 * rebuild a white mask bitmap the size of the padded content area and set the shadow and border
 * bounds. dispatchDraw draws the children, blends the mask over them with DST_IN so only pixels
 * under the white shape remain, and then draws the overlay and the border. Until a size with
 * positive padded width and height arrives, mask stays null and only the children are drawn.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.ixlavan.sophia.R;

public class DecoratedFrame extends FrameLayout {

  private Bitmap mask;
  private Paint maskPaint;
  private NinePatchDrawable overlay;
  private ShapeDrawable borderShape;

  /**
   * Border width and corner radius are raw pixels, not scaled for screen density.
   */
  private static final int BORDER_WIDTH = 2;
  private static final int BORDER_COLOR = 0xFF474747;
  private static final float CORNER_RADIUS = 17;

  public DecoratedFrame( Context context ) {
    super( context );
    init();
  }

  public DecoratedFrame( Context context, AttributeSet attrs ) {
    super( context, attrs );
    init();
  }

  public DecoratedFrame( Context context, AttributeSet attrs, int style ) {
    super( context, attrs, style );
    init();
  }

  private void init() {
    initBorder();

    maskPaint = new Paint();
    maskPaint.setColor( 0xFFFFFFFF );
    // DST_IN keeps the already drawn children only where the mask is opaque, so the area outside
    // the rounded shape becomes transparent.
    maskPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

    Bitmap nineBitmap = BitmapFactory.decodeResource( getResources(),
                                                      R.drawable.list_shadow );
    // The stretch regions come from the chunk stored in the decoded nine-patch resource.
    NinePatch nineOverlay = new NinePatch( nineBitmap,
                                           nineBitmap.getNinePatchChunk(),
                                           null );
    overlay = new NinePatchDrawable( getResources(), nineOverlay );
  }

  private void initBorder() {
    // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left: only the two
    // top corners are rounded.
    float[] outerR = new float[]{ CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, 0, 0, 0, 0 };
    // Inset by BORDER_WIDTH on left, top and right and by 0 at the bottom, so the border ring has
    // no bottom edge; the inner corners reuse outerR.
    RectF insetR = new RectF( BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, 0 );

    RoundRectShape rr = new RoundRectShape( outerR, insetR, outerR );
    borderShape = new ShapeDrawable( rr );
    borderShape.getPaint().setColor( BORDER_COLOR );
  }

  @Override
  protected void dispatchDraw( Canvas canvas ) {
    super.dispatchDraw( canvas );
    // mask is set only after updateBounds saw a positive padded size, so the decorations are
    // skipped until then.
    if( mask != null ) {
      // The mask was built at content size, so it is placed at the top-left padding corner.
      canvas.drawBitmap( mask, getPaddingLeft(), getPaddingTop(), maskPaint );
      overlay.draw( canvas );
      borderShape.draw( canvas );
    }
  }

  private void initMask( int width, int height ) {
    // The old bitmap is recycled on each resize before a new one is allocated.
    if( mask != null ) {
      mask.recycle();
      mask = null;
    }
    int bottomPadding = getPaddingBottom();

    int rightPadding = getPaddingRight();
    int topPadding = getPaddingTop();
    int w = width - getPaddingLeft() - rightPadding;
    int h = height - topPadding - bottomPadding;
    // w and h are positive here because updateBounds checks both before calling.
    mask = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );

    Canvas maskDisplay = new Canvas( mask );
    maskDisplay.setBitmap( mask );

    Paint whitePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    whitePaint.setColor( 0xFFFFFFFF );
    // The bottom lies CORNER_RADIUS beyond the bitmap, so the lower rounded corners fall outside
    // it and only the top corners look round; e.g. height 100 with no padding puts the bottom at
    // 117 in a 100-pixel bitmap.
    RectF rectangle = new RectF( BORDER_WIDTH,
                                 BORDER_WIDTH,
                                 w - BORDER_WIDTH,
                                 height - bottomPadding + CORNER_RADIUS );
    maskDisplay.drawRoundRect( rectangle, CORNER_RADIUS, CORNER_RADIUS, whitePaint );
  }

  private void updateBounds( int width, int height ) {
    int topPadding = getPaddingTop();
    int bottomPadding = getPaddingBottom();
    int rightPadding = getPaddingRight();
    int leftPadding = getPaddingLeft();

    if( ( width - leftPadding - rightPadding > 0 )
        && ( height - topPadding - bottomPadding > 0 ) ) {

      initMask( width, height );

      borderShape.setBounds( new Rect( leftPadding,
                                       topPadding,
                                       width - rightPadding,
                                       height - bottomPadding ) );

      // The shadow starts inside the border on three sides but runs to the full view height, past
      // the bottom padding.
      overlay.setBounds( new Rect( leftPadding + BORDER_WIDTH,
                                   topPadding + BORDER_WIDTH,
                                   width - ( rightPadding + BORDER_WIDTH ),
                                   height ) );
    }
  }

  @Override
  protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
    super.onSizeChanged( w, h, oldw, oldh );
    updateBounds( w, h );
  }

}
