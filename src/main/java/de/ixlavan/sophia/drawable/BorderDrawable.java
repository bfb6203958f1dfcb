/*
 * Wraps another drawable so that it is drawn inside a frame. Each bounds change shrinks the inner
 * drawable by the border width on every side and computes the stroke rectangle. Draw paints the
 * inner drawable first and the rounded border on top of it. Intrinsic size and alpha are taken
 * from or passed to the inner drawable.
 */
package de.ixlavan.sophia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.ixlavan.sophia.util.ImageFrameSettings;

/**
 * Draws a drawable inset by the border width and strokes a border around it.
 */
public class BorderDrawable extends Drawable {

    private final Drawable drawable;
    private final ImageFrameSettings settings;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF border = new RectF();

    public BorderDrawable(Drawable drawable, ImageFrameSettings settings) {
        this.drawable = drawable;
        this.settings = settings;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(settings.borderWidth);
        paint.setColor(settings.borderColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = settings.borderWidth;
        drawable.setBounds(bounds.left + width, bounds.top + width, bounds.right - width, bounds.bottom - width);
        border.set(bounds);
        // A stroke is centered on its path, so insetting by half the width keeps the whole stroke
        // inside the bounds; with width 4 on bounds 0..100 the path runs at 2..98 and the stroke
        // covers 0..100.
        border.inset(width / 2f, width / 2f);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
        canvas.drawRoundRect(border, settings.cornerRadius, settings.cornerRadius, paint);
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
        paint.setAlpha(alpha);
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
