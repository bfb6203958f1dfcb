/*
 * Fills its bounds with a top-to-bottom linear gradient whose two colors come from the style
 * chosen for the current view state. Callers set the per-state styles and then call init, which
 * picks the style for the current state and builds the shader. After that, state changes swap the
 * style and bounds changes rebuild the shader so the gradient spans the new height.
 */
package de.ixlavan.sophia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import de.ixlavan.sophia.util.ModelUtil;

/**
 * A vertical linear gradient with one style each for the default, pressed and disabled state.
 */
public class GradientBackground extends Drawable {

    public static final GradientStyle DEFAULT_STYLE = new GradientStyle(0xff505050, 0xff303030);
    public static final GradientStyle PRESSED_STYLE = new GradientStyle(0xff808080, 0xff585858);

    public static class GradientStyle {
        private final int topColor;
        private final int bottomColor;

        private GradientStyle(int topColor, int bottomColor) {
            this.topColor = topColor;
            this.bottomColor = bottomColor;
        }

        /**
         * Returns a copy with the colors of a comma-separated attribute ("top,bottom"); missing
         * or unparseable colors are taken from this style.
         */
        public GradientStyle mutate(String attribute) {
            // An attribute with only one color, such as one without a comma, gives a single
            // element, so only the top color changes and the bottom color is kept from this style.
            String[] colors = attribute.split(",");
            return new GradientStyle(ModelUtil.parseColor(colors.length > 0 ? colors[0] : null, topColor),
                    ModelUtil.parseColor(colors.length > 1 ? colors[1] : null, bottomColor));
        }
    }

    private GradientStyle defaultStyle = DEFAULT_STYLE;
    private GradientStyle pressedStyle = PRESSED_STYLE;
    /**
     * Null means there is no separate disabled look, so a disabled drawable falls back to the
     * pressed or default style.
     */
    private GradientStyle disabledStyle = null;
    private GradientStyle style = DEFAULT_STYLE;
    private final Paint paint = new Paint();

    public void setDefaultStateStyle(GradientStyle style) {
        this.defaultStyle = style;
    }

    public void setPressedStateStyle(GradientStyle style) {
        this.pressedStyle = style;
    }

    public void setDisabledStateStyle(GradientStyle style) {
        this.disabledStyle = style;
    }

    /** Applies the styles set so far. */
    public void init() {
        onStateChange(getState());
        updateShader();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean enabled = false, pressed = false;
        for (int s : state) {
            enabled |= s == android.R.attr.state_enabled;
            pressed |= s == android.R.attr.state_pressed;
        }
        // The disabled style is used only when the enabled state is absent and a disabled style
        // was set; otherwise pressed selects the pressed style and any other state the default
        // style.
        GradientStyle newStyle = (!enabled && disabledStyle != null) ? disabledStyle : (pressed ? pressedStyle : defaultStyle);
        // Returning false tells the framework that no redraw is needed; styles are compared by
        // identity, so two equal copies still count as a change.
        if (newStyle == style) {
            return false;
        }
        style = newStyle;
        updateShader();
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateShader();
    }

    private void updateShader() {
        Rect bounds = getBounds();
        // The gradient runs from the top edge to the bottom edge of the bounds, and CLAMP repeats
        // the edge colors beyond them.
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, style.topColor, style.bottomColor, Shader.TileMode.CLAMP));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
