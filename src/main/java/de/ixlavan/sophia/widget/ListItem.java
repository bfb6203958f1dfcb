/*
 * Displays one list row with a title, an optional subtitle, an icon and a decoration. Classic
 * styles use a single layout for every size; the other styles inflate one layout per size.
 * applyTextStyles sets text sizes, colors and line limits, with the swap flag exchanging the title
 * and subtitle roles; it runs again on enable changes, new colors and swap changes. For
 * non-classic rows, a global layout listener calls updateTitleLayout, which adjusts the title once
 * per setTitle or setSubTitle call because those clear titleLayoutUpdated. setIcon sets title
 * margins by size and wraps the drawable according to the current iconSettings, so setIconStyle
 * has to come first.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.drawable.BorderDrawable;
import de.ixlavan.sophia.drawable.GradientBackground;
import de.ixlavan.sophia.drawable.RoundedCornerDrawable;
import de.ixlavan.sophia.drawable.RoundedCornerDrawable.FitMode;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ImageFrameSettings;
import de.ixlavan.sophia.util.LayoutUtil;

public class ListItem extends FrameLayout implements StyledIconView {

  private static final int TITLE_MAX_LINES = 2;
  
  private final ListItemStyle style;
  private final ListItemSize size;

  private TextView title;
  private TextView subTitle;
  private ImageView icon;
  private Drawable iconDrawable;
  private ImageView decoration;
  private View innerContainer;

  private ColorPair enabledTextColors = ColorPair.DEFAULT_TEXT_COLORS; // standard
  private ColorPair disabledTextColors = ColorPair.DEFAULT_DISABLED_TEXT_COLORS; // standard
  private GradientBackground background = new GradientBackground(); // standard
  private boolean swapTitleStyles = false;
  /**
   * Classic rows override both text sizes according to the size in init.
   */
  private float titleTextSize = 15f; // standard: 15 sp
  private float subtitleTextSize = 13f; // standard: 13 sp
  private ImageFrameSettings iconSettings = ImageFrameSettings.DEFAULT_SETTINGS;
  /**
   * Cleared by setTitle and setSubTitle and set by updateTitleLayout, so the layout listener
   * changes the title only once per text change instead of on every pass.
   */
  private boolean titleLayoutUpdated = false;
  private OnGlobalLayoutListener titleLayoutUpdater;

  public ListItem(Context context, ListItemStyle style, ListItemSize size) {
    super(context);
    this.style = style;
    this.size = size;
    // This runs before init, while title is still null, so applyTextStyles returns early; the
    // stored flag is applied by init's own applyTextStyles call.
    this.setSwapTextStyles(style.isReverse);
    init(context);
  }

  private void init(Context context) {

    int layoutId;
    // Classic rows use one layout for every size; size only affects the height and text size
    // below.
    if (style.isClassic) {
      layoutId = R.layout.list_item_classic;
    } else {
      switch (size) {
        case JUMBO:
          layoutId = R.layout.list_item_jumbo;
          break;
        case LARGE:
          layoutId = R.layout.list_item_large;
          break;
        case MINI:
          layoutId = R.layout.list_item_mini;
          break;
        case NORMAL:
        default:
          layoutId = R.layout.list_item_normal;
      }
    }

    inflate(context, layoutId, this);

    this.title = (TextView) findViewById(R.id.item_title);
    this.subTitle = (TextView) findViewById(R.id.item_subtitle);
    this.icon = (ImageView) findViewById(R.id.item_icon);
    this.decoration = (ImageView) findViewById(R.id.item_decoration);
    this.innerContainer = findViewById(R.id.list_item_container);

    // The classic height is the size's cellHeight in dip converted to pixels. The title is 14, 15,
    // 16 or 18 sp by size and the subtitle is 2 sp smaller, e.g. LARGE gives 16 and 14 sp.
    if (style.isClassic) {
      innerContainer.getLayoutParams().height = LayoutUtil.toPixel(size.cellHeight, this);
      switch (size) {
        case MINI:
          titleTextSize = 14f;
          break;
        case NORMAL:
          titleTextSize = 15f;
          break;
        case LARGE:
          titleTextSize = 16f;
          break;
        case JUMBO:
          titleTextSize = 18f;
          break;
      }
      subtitleTextSize = titleTextSize - 2f;
    }

    // Must follow the lookups, because applyBackground uses innerContainer and applyTextStyles
    // returns early without title and subTitle.
    applyBackground();
    applyTextStyles(isEnabled());
    
    final ListItem self = this;
    titleLayoutUpdater = new OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        self.updateTitleLayout();
      }
    };
    // Runs after every layout pass in the view tree; onDetachedFromWindow removes it.
    getViewTreeObserver().addOnGlobalLayoutListener(titleLayoutUpdater);
  }

  /**
   * A null label shows as empty text. Clearing the flag makes the next layout pass reconsider the
   * title's centering.
   */
  public void setTitle(CharSequence label) {
    if (label != null) {
      this.title.setText(label);
    } else {
      this.title.setText("");
    }
    titleLayoutUpdated = false;
    requestLayout();
  }

  /**
   * aktualisiert das Layout des Titels nach dem Layout-Durchlauf
   */
  private void updateTitleLayout() {
  
    // Classic rows keep the title layout from their layout file.
    if (! style.isClassic) {
      // hängt auch von der Sichtbarkeit des Subtitles ab!
      if (! titleLayoutUpdated) {
        // A one-line title with no visible subtitle fills the height and centers vertically;
        // otherwise it wraps its content and sticks to the top.
        if (title.getLineCount() == 1 && subTitle.getVisibility() != View.VISIBLE) {
          title.getLayoutParams().height = LayoutParams.MATCH_PARENT;
          title.setGravity(Gravity.CENTER_VERTICAL);
        } else {
          title.setGravity(Gravity.TOP);
          title.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
        titleLayoutUpdated = true;
        // The resulting layout pass calls the listener again, but the flag set above stops a
        // repeat.
        title.requestLayout();
      }
    }

  }
  
  public void setSubTitle(CharSequence subLabel) {
    if (this.subTitle == null) return; // kein Subtitle im Layout
    
    if (subLabel != null) {
      this.subTitle.setText(subLabel);
      this.subTitle.setVisibility(VISIBLE);
    } else {
      this.subTitle.setText("");
      // GONE rather than empty text lets updateTitleLayout center a one-line title.
      this.subTitle.setVisibility(GONE);
    }
    titleLayoutUpdated = false;
    requestLayout();
  }
  
  /**
   * first colors the view in the title role and second the one in the subtitle role, after any
   * swap.
   */
  public void setTextColors(ColorPair enabled, ColorPair disabled) {
    this.enabledTextColors = enabled;
    this.disabledTextColors = disabled;
    applyTextStyles(isEnabled());
  }

  @Override
  public void setIcon(Bitmap bitmap) {
    setIcon(new BitmapDrawable(getResources(), bitmap));
  }

  @Override
  public void setIcon(Drawable drawable) {
    // Margins are converted from dip to pixels: MINI 10 and 4, NORMAL 10 and 7, LARGE and JUMBO 12
    // and 9 for the left and top margins.
    int iconMarginLeft = 0;
    int iconMarginTop = 0;
    this.iconDrawable = drawable;
    
    if (drawable != null) {

      switch (size) {
        case MINI:
          iconMarginLeft = LayoutUtil.toPixel(10, this);
          iconMarginTop = LayoutUtil.toPixel(4, this);
          break;
        case NORMAL:
          iconMarginLeft = LayoutUtil.toPixel(10, this);
          iconMarginTop = LayoutUtil.toPixel(7, this);
          break;
        case LARGE:
        case JUMBO:
          iconMarginLeft = LayoutUtil.toPixel(12, this);
          iconMarginTop = LayoutUtil.toPixel(9, this);
          break;
      }

      // The title's left margin is set for every style; the top margin only for non-classic rows.
      MarginLayoutParams lp = (MarginLayoutParams) title.getLayoutParams();
      lp.leftMargin = iconMarginLeft;

      // in classic hat das Icon eine feste grösse
      if (! style.isClassic) {
        // vertikales margin 
        lp.topMargin = iconMarginTop;
      } else {
        
        // horizontales margin nur wenn subtitle non-null
        if (this.subTitle != null) {
          lp = (MarginLayoutParams) title.getLayoutParams();
          lp.leftMargin = iconMarginLeft;
        }
        
        // icons sind immer quadratisch
        ViewGroup.LayoutParams lpi = icon.getLayoutParams();
        iconMarginLeft = LayoutUtil.toPixel(40, this);
        int iconSize = iconMarginLeft;
        if (drawable.getIntrinsicWidth() <= iconSize) {
          lpi.width = lpi.height = iconSize;
        } else {
          // das Icon ist zu breit: grösseres Quadrat
          iconSize = LayoutUtil.toPixel(50, this);
          lpi.height = lpi.width = iconSize;
        }
      }
      
      // Rounding is applied before the border, so the border wraps the rounded drawable; both use
      // iconSettings as it is at the time of this call.
      if (iconSettings.cornerRadius != 0f) {
        drawable = new RoundedCornerDrawable(drawable, new RoundedCornerDrawable.Config(FitMode.CROP_TO_FIT, iconSettings.cornerRadius));
      }
      
      Drawable borderedDrawable;
      if (iconSettings.borderWidth > 0) {
        borderedDrawable = new BorderDrawable(drawable, iconSettings);
      } else {
        borderedDrawable = drawable;
      }

      icon.setImageDrawable(borderedDrawable);
      icon.setVisibility(VISIBLE);

    } else {

      // Without an icon, non-classic rows keep the same top margin so the title does not shift
      // vertically; the left margin keeps its previous value.
      if (! style.isClassic) {
        // vertikales margin 
        MarginLayoutParams lp = (MarginLayoutParams) title.getLayoutParams();

        switch (size) {
          case MINI:
            iconMarginTop = LayoutUtil.toPixel(4, this);
            break;
          case NORMAL:
            iconMarginTop = LayoutUtil.toPixel(7, this);
            break;
          case LARGE:
          case JUMBO:
            iconMarginTop = LayoutUtil.toPixel(9, this);
            break;
        }

        lp.topMargin = iconMarginTop;
      }
      
      icon.setVisibility(GONE);

    }
    
    requestLayout();
  }
  
  /**
   * Returns the drawable as passed to setIcon, without the rounding or border wrappers.
   */
  @Override
  public Drawable getIconDrawable() {
    return iconDrawable;
  }
  
  public void setDecoration(int resId) {
    if (this.decoration != null) this.decoration.setImageResource(resId);
  }
  
  /**
   * Affects only later setIcon calls; an icon already shown keeps its frame.
   */
  @Override
  public void setIconStyle(ImageFrameSettings settings) {
    this.iconSettings = settings;
  }
  
  public ImageView getDecorator() {
    return decoration;
  }

  /**
   * Only classic rows react; in other styles the decoration keeps the visibility from its layout.
   */
  public void setEnableDecoration(boolean option) {
    if (this.decoration != null) {
      if (style.isClassic) {
        if (option == true) {
          decoration.setVisibility(VISIBLE);
        } else {
          decoration.setVisibility(GONE);
        }
      }
    }
    
  }
  
  public void setBackground(GradientBackground background) {
    this.background = background;
    applyBackground();
  }

  private void applyBackground() {
    // init runs on every apply, including when the same background is set again.
    this.background.init();
    { // set background on inner container (stretches whole view)
      innerContainer.setBackgroundDrawable(background);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {

    // The super call comes first so the row's enabled state is updated before the text colors are
    // chosen.
    super.setEnabled(enabled);

    applyTextStyles(enabled);
    
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    getViewTreeObserver().removeOnGlobalLayoutListener(titleLayoutUpdater);
  }

  /**
   * When swapped, the subtitle view gets the title's size, first color and line rule, and the
   * title view gets the subtitle's size, second color and a single line.
   */
  private void applyTextStyles(boolean enabled) {
    if (title == null || subTitle == null) return;
    TextView tmpTitle = title;
    TextView tmpSubtitle = subTitle;
    if (swapTitleStyles == true) { // swapTitleStyles text size
      tmpTitle = subTitle;
      tmpSubtitle = title;
    }
    tmpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
    tmpSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize);
    if (enabled) { // swapTitleStyles colors
      tmpTitle.setTextColor(enabledTextColors.first);
      tmpSubtitle.setTextColor(enabledTextColors.second);
    } else {
      tmpTitle.setTextColor(disabledTextColors.first);
      tmpSubtitle.setTextColor(disabledTextColors.second);
    }
    if (! style.isClassic) {
      tmpTitle.setSingleLine(false);
      tmpTitle.setMaxLines(TITLE_MAX_LINES);
    } else {
      tmpTitle.setSingleLine(true);
    }
    tmpSubtitle.setSingleLine();
  }
  
  public void setSwapTextStyles(boolean swapTitleStyles) {
    // Returns early when unchanged, which is also what keeps the constructor's call harmless when
    // the style is not reversed.
    if (this.swapTitleStyles == swapTitleStyles) return;
    this.swapTitleStyles = swapTitleStyles;
    applyTextStyles(isEnabled());
  }
}
