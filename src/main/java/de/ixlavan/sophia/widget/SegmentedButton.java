/*
 * A framed button made from an inflated layout with a text label, an optional icon and a separator
 * image beside it. Its style picks the background and separator images. The label's position
 * depends on whether an icon is set and how long the text is. Text colors follow the enabled
 * state, and the XML constructors read the style, icon and text attributes after the child views
 * are found.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.drawable.BorderDrawable;
import de.ixlavan.sophia.drawable.RoundedCornerDrawable;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ImageFrameSettings;
import de.ixlavan.sophia.util.LayoutUtil;

public class SegmentedButton extends FrameLayout implements StyledIconView {

    /**
     * With an icon, text longer than this many characters is placed right of the separator instead
     * of centered. For example, a 17-character text with an icon is left aligned with a right
     * margin of 24 converted units.
     */
    private static final int MAX_CHARS_CENTERED_WITH_ICON = 16;

    public enum Style {
        DARK(R.drawable.sb_background, R.drawable.sb_line),
        BLUE(R.drawable.sb_background_blue, R.drawable.sb_line_blue),
        ;

        public final int background;
        public final int separator;

        Style(int background, int separator) {
            this.background = background;
            this.separator = separator;
        }
    }

    private TextView label;
    private ImageView icon;
    private ImageView separator;
    private Drawable iconDrawable;
    /**
     * Starts as DARK, and setStyle skips an unchanged style. Calling setStyle(DARK) on a new
     * button therefore keeps the inflated layout's own background and separator.
     */
    private Style currentStyle = Style.DARK;
    private ImageFrameSettings iconSettings = ImageFrameSettings.DEFAULT_SETTINGS;
    private int enabledTextColor = ColorPair.DEFAULT_TEXT_COLORS.first;
    private int disabledTextColor = ColorPair.DEFAULT_DISABLED_TEXT_COLORS.first;

    public SegmentedButton(Context context) {
        super(context);

        init(context);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        applyAttributes(context, attrs);
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
        applyAttributes(context, attrs);
    }

    private void init(Context context) {
        // The layout must be inflated before the lookups below. Every other method assumes label,
        // icon and separator are non-null.
        inflate(context, R.layout.segmented_button, this);

        label = (TextView) findViewById(R.id.button_label);
        icon = (ImageView) findViewById(R.id.icon);
        separator = (ImageView) findViewById(R.id.separator);

        setPadding(LayoutUtil.toPixel(8, this), 0, 0, 0);

        label.setTextColor(enabledTextColor);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton);

        // The attribute is mapped by enum ordinal, so it must be 0 for DARK or 1 for BLUE. Any
        // other value makes the array lookup throw.
        int styleOrdinal = ta.getInt(R.styleable.SegmentedButton_button_style, Style.DARK.ordinal());
        setStyle(Style.values()[styleOrdinal]);

        int iconResourceId = ta.getResourceId(R.styleable.SegmentedButton_button_icon, 0);
        // A resource id of 0 means the attribute is absent, and then the icon and separator are
        // hidden.
        if (iconResourceId > 0) {
            setIcon(BitmapFactory.decodeResource(getResources(), iconResourceId));
        } else {
            setIcon((Drawable) null); // Set no icon
        }

        CharSequence text = ta.getText(R.styleable.SegmentedButton_text);

        if (text != null) {
            setText(text.toString());
        }

        // The TypedArray is recycled only after every attribute has been read.
        ta.recycle();
    }

    public void setText(String txt) {
        label.setText(txt);
        updateTextLabelLayout();
    }

    /**
     * Picks one of three label placements. Adding a rule with 0 removes it, so each branch first
     * clears the rule that would conflict with the one it sets.
     */
    private void updateTextLabelLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();

        if (iconDrawable != null) {
            // Text longer than the limit is left aligned next to the icon instead of centered
            if (label.getText().length() > MAX_CHARS_CENTERED_WITH_ICON) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0); // Remove the rule
                params.addRule(RelativeLayout.RIGHT_OF, R.id.separator);

                params.setMargins(
                        0, LayoutUtil.toPixel(20, this),
                        LayoutUtil.toPixel(24, this), 0);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, 0); // Remove the rule
                params.setMargins(0, LayoutUtil.toPixel(20, this), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }

        } else {
            params.addRule(RelativeLayout.RIGHT_OF, 0); // Remove the rule
            int sides = LayoutUtil.toPixel(24, this);
            params.setMargins(sides, LayoutUtil.toPixel(20, this), sides, 0);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }


        label.requestLayout();
    }

    @Override
    public void setIcon(Bitmap img) {
        if (img == null) {
            setIcon((Drawable) null);
        } else {
            setIcon(new BitmapDrawable(getResources(), img));
        }
    }

    /**
     * Keeps the unwrapped drawable in iconDrawable, so getIconDrawable returns what was passed in,
     * not the rounded or bordered wrapper. The settings are read only here: a later setIconStyle
     * does not change an icon that is already shown.
     */
    @Override
    public void setIcon(Drawable drawable) {
        this.iconDrawable = drawable;

        int vis;

        if (drawable != null) {
            vis = VISIBLE;

            if (iconSettings.cornerRadius != 0) {
                drawable = new RoundedCornerDrawable(drawable,
                        new RoundedCornerDrawable.Config(RoundedCornerDrawable.FitMode.CROP_TO_FIT, iconSettings.cornerRadius));
            }

            // The border wraps the already-rounded drawable, so it is drawn around the cropped
            // shape.
            if (iconSettings.borderWidth > 0) {
                drawable = new BorderDrawable(drawable, iconSettings);
            }

            icon.setImageDrawable(drawable);
        } else {
            icon.setImageDrawable(null);
            vis = GONE;
        }

        icon.setVisibility(vis);
        // The separator appears and disappears together with the icon.
        separator.setVisibility(vis);

        // Label alignment depends on whether an icon is present, so it is recomputed after each
        // change.
        updateTextLabelLayout();
    }

    @Override
    public void setIconStyle(ImageFrameSettings settings) {
        this.iconSettings = settings;
    }

    @Override
    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setStyle(Style style) {
        if (style != null && currentStyle != style) {
            currentStyle = style;

            // Set background and separator image
            findViewById(R.id.sb_container).setBackgroundResource(style.background);
            separator.setImageResource(style.separator);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The label color is updated as well, because it is not tied to the view's enabled state
        // by any other means.
        applyTextColors(enabled);
    }

    private void applyTextColors(boolean enabled) {
        if (enabled) {
            label.setTextColor(enabledTextColor);
        } else {
            label.setTextColor(disabledTextColor);
        }
    }

    /**
     * Sets the text colors for this button.
     *
     * @param enabled  The color for the enabled button state.
     * @param disabled The color for the disabled button state.
     */
    public void setTextColors(int enabled, int disabled) {
        enabledTextColor = enabled;
        disabledTextColor = disabled;

        // Applies the new colors right away for the current enabled state, so there is no need to
        // toggle setEnabled.
        applyTextColors(isEnabled());
    }
}
