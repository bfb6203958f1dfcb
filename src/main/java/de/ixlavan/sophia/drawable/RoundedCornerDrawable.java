/*
 * Scales and centers an inner drawable within the bounds and clips all drawing to a rounded
 * rectangle matching the bounds. Each bounds change recomputes the inner bounds from the intrinsic
 * size and the fit mode, and rebuilds the clip path. Draw then applies that path around the inner
 * drawable.
 */
package de.ixlavan.sophia.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable scaled by a {@link FitMode} and clipped to a rectangle with rounded corners.
 */
public class RoundedCornerDrawable extends Drawable {

    public enum FitMode {
        /** Scales to fill the bounds, cropping what is outside. */
        CROP_TO_FIT,
        /** Scales to the width of the bounds. */
        FIT_WIDTH
    }

    public static class Config {
        private final FitMode fitMode;
        private final float cornerRadius;

        public Config(FitMode fitMode, float cornerRadius) {
            this.fitMode = fitMode;
            this.cornerRadius = cornerRadius;
        }
    }

    private final Drawable drawable;
    private final Config config;
    private final Path clip = new Path();

    public RoundedCornerDrawable(Drawable drawable, Config config) {
        this.drawable = drawable;
        this.config = config;
    }

    /** The corner radius is given in dp. */
    public RoundedCornerDrawable(Bitmap bitmap, Config config, Resources resources) {
        // The radius of the given config is multiplied by the display density, so 8 dp at density
        // 2 becomes 16 px.
        this(new BitmapDrawable(resources, bitmap),
                new Config(config.fitMode, config.cornerRadius * resources.getDisplayMetrics().density));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colors, simply fill the bounds.
        if (width <= 0 || height <= 0) {
            drawable.setBounds(bounds);
        } else {
            // Width scaling is the base for both modes, and CROP_TO_FIT takes the larger ratio so
            // the image covers the bounds. For a 200x100 image in 100x100 bounds the ratios are
            // 0.5 and 1. Crop gives 200x100 at left -50, and FIT_WIDTH gives 100x50 at top 25.
            float scale = bounds.width() / (float) width;
            if (config.fitMode == FitMode.CROP_TO_FIT) {
                scale = Math.max(scale, bounds.height() / (float) height);
            }
            width = Math.round(width * scale);
            height = Math.round(height * scale);
            int left = bounds.centerX() - width / 2, top = bounds.centerY() - height / 2;
            drawable.setBounds(left, top, left + width, top + height);
        }
        clip.reset();
        clip.addRoundRect(new RectF(bounds), config.cornerRadius, config.cornerRadius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clip);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
