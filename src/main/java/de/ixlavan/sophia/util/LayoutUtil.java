/*
 * Converts density-independent pixel values to device pixels using display metrics.
 */
package de.ixlavan.sophia.util;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public final class LayoutUtil {

    private LayoutUtil() { }
    
    public static int toPixel(int dp, View view) {
        return toPixel(dp, view.getResources());
    }
    
    public static int toPixel(int dp, Resources resources) {
        // The cast drops the fraction: 1 dp at density 1.5 gives 1.5, returned as 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
