/*
 * Compound view that inflates battery_view into itself and forwards each level both to the
 * BatteryIcon gauge and to a text label.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;

public class BatteryView extends FrameLayout {

  private TextView percentDisplay;
  private BatteryIcon icon;

  public BatteryView( Context context ) {
    super( context );
    init( context );
  }

  public BatteryView( Context context, AttributeSet attrs ) {
    super( context, attrs );
    init( context );
  }

  public BatteryView( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr );
    init( context );
  }

  /**
   * The inflated layout must hold a TextView with id battery_percentage and a BatteryIcon with id
   * battery_icon, or the casts or later calls fail.
   */
  public void init( Context context ) {
    LayoutInflater inflater = LayoutInflater.from( context );
    inflater.inflate( R.layout.battery_view, this );

    percentDisplay = (TextView)findViewById( R.id.battery_percentage );
    icon = (BatteryIcon)findViewById( R.id.battery_icon );
  }

  public void updateBatteryDisplay( int percent ) {
    icon.setBatteryLevel( percent );
    // "%%" prints a literal percent sign, so 42 shows as "42 %".
    percentDisplay.setText( String.format( "%d %%", percent ) );
    invalidate();
  }
}
