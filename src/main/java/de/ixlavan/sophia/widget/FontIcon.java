/*
 * TextView whose typeface is set to the Font Awesome font from Typefaces during construction, so
 * its characters render as icon glyphs.
 */
package de.ixlavan.sophia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ixlavan.sophia.util.Typefaces;

public class FontIcon extends TextView {

  public FontIcon( Context context ) {
    // The one- and two-argument constructors chain to the three-argument one, so init runs once
    // per instance.
    this( context, null );
  }

  public FontIcon( Context context, AttributeSet attrs ) {
    this( context, attrs, 0 );
  }

  public FontIcon( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr );
    init( context );
  }

  @SuppressLint( "NewApi" )
  public FontIcon( Context context,
                   AttributeSet attrs,
                   int defStyleAttr,
                   int defStyleRes ) {
    super( context, attrs, defStyleAttr, defStyleRes );
    init( context );
  }

  private void init( final Context context ) {
    setTypeface( Typefaces.get( context, Typefaces.Font.FONT_AWESOME ) );
  }

}
