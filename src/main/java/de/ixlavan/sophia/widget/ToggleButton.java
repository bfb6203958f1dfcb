package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;

/**
 * A toggle button for the navigation bar that shows only its text, without a toggle indicator.
 */
public class ToggleButton extends android.widget.ToggleButton {

    public ToggleButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
