/*
 * Immutable border width, border color and corner radius for framing an image; the default is all
 * zero.
 */
package de.ixlavan.sophia.util;

public class ImageFrameSettings {

    public static final ImageFrameSettings DEFAULT_SETTINGS = new ImageFrameSettings(0,0,0.0f);

    public final int borderColor;
    public final int borderWidth;
    public final float cornerRadius;

    /**
     * Arguments come width first, then color, unlike the field order.
     */
    public ImageFrameSettings(int borderWidth, int borderColor, float cornerRadius) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
    }
}
