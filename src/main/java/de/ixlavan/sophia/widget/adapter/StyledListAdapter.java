/*
 * Builds list rows in one of two forms, chosen by the template's style. One form is a
 * SegmentedButton centred in a RelativeLayout of the template's cell height. The other is a
 * ListItem built by the template. Every getView call then fills the row through subclass hooks:
 * configure for ListItem rows, then name, detail text, enabled state and icon. Subclasses change
 * only what they override. Template settings shape a row only when it is first built. Recycled
 * rows keep that look but get fresh text, enabled state and icon.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.ixlavan.sophia.drawable.GradientBackground;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ImageFrameSettings;
import de.ixlavan.sophia.util.LayoutUtil;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.SegmentedButton;
import de.ixlavan.sophia.widget.StyledIconView;

import java.util.List;

public abstract class StyledListAdapter<T> extends BaseListAdapter<T> {

	private final Context context;
	private boolean useDetailText = true;
	protected ListItemTemplate template;

	/**
	 * The appearance settings applied when a row is created. The style field also picks which kind
	 * of row getView builds and reuses.
	 */
	public static class ListItemTemplate {
		public ListItemStyle style = ListItemStyle.MODERN;
		public ListItemSize size = ListItemSize.NORMAL;
		public GradientBackground.GradientStyle enabledStyle = null;
		public GradientBackground.GradientStyle pressedStyle = null;
		public GradientBackground.GradientStyle disabledStyle = null;
		public ColorPair textColorsEnabled = ColorPair.DEFAULT_TEXT_COLORS;
		public ColorPair textColorsDisabled = ColorPair.DEFAULT_DISABLED_TEXT_COLORS;
		public boolean enableDecoration = false;
		public int decorationResourceID = 0;
		public ImageFrameSettings iconStyle = ImageFrameSettings.DEFAULT_SETTINGS;

		/**
		 * A decorationResourceID of 0 keeps the ListItem's own decoration. Only a non-zero
		 * resource id replaces it.
		 */
		private static final int USE_DEFAULT_DECORATION = 0;
		// to create a ListItem from this Template.
		public ListItem createItem(Context context) {
			ListItem result = new ListItem(context, style, size);
			// A GradientBackground is created only if at least one of the three state styles is
			// set. With none set, the ListItem keeps its default background.
			GradientBackground background = null;
			if (enabledStyle != null) {
				background = new GradientBackground();
				background.setDefaultStateStyle(enabledStyle);
			}
			if (pressedStyle != null) {
				if (background == null) {
					background = new GradientBackground();
				}
				background.setPressedStateStyle(pressedStyle);
			}
			if (disabledStyle != null) {
				if (background == null) {
					background = new GradientBackground();
				}
				background.setDisabledStateStyle(disabledStyle);
			}
			if (background != null) {
				result.setBackground(background);
			}

			result.setTextColors(textColorsEnabled, textColorsDisabled);
			// Decoration and icon frame settings apply only to classic styles. Other styles ignore
			// enableDecoration, decorationResourceID and iconStyle.
			if (style.isClassic) {
				result.setEnableDecoration(enableDecoration);
				if (decorationResourceID != USE_DEFAULT_DECORATION) {
					result.setDecoration(decorationResourceID);
				}
				result.setIconStyle(iconStyle);
			}
			return result;
		}
	}

	public StyledListAdapter(Context context, List<T> items) {
		super(items);
		this.context = context;
		// default ListItem appearance
		template = new ListItemTemplate();
	}

	public StyledListAdapter(Context context, T[] items) {
		super(items);
		this.context = context;
		// default ListItem appearance
		template = new ListItemTemplate();
	}

	public void setListItemTemplate(ListItemTemplate template) {
		this.template = template;
	}

	public void setEnableDetailText(boolean enable) {
		useDetailText = enable;
	}

	public void setEnableItemDecoration(boolean enable) {
		// Changes the current template object in place. LanguageAdapter copies enableDecoration
		// only in setListItemTemplate, so its decoration handling does not follow this call.
		template.enableDecoration = enable;
	}


	public ListItemSize getItemSize() { return template.size; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		T target = elements.get(position);
		if (template.style == ListItemStyle.SEGMENTED_BUTTON) {
			SegmentedButton button;
			if (convertView != null) {
				result = convertView;
				// A recycled view in this branch must be a holder built below, with the button as
				// its first child.
				button = (SegmentedButton) ((RelativeLayout) result).getChildAt(0);
			} else {
				button = new SegmentedButton(context);
				button.setIconStyle(template.iconStyle);
				// The button uses only the first colour of each text colour pair.
				button.setTextColors(template.textColorsEnabled.first, template.textColorsDisabled.first);
				// The holder spans the parent's width and the template's cell height, converted to
				// pixels, and centres the button inside it.
				int height = LayoutUtil.toPixel(template.size.cellHeight, context.getResources());
				RelativeLayout holder = new RelativeLayout(context);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				holder.setGravity(Gravity.CENTER);
				holder.addView(button, params);
				result = holder;
			}

			button.setText(getItemName(target));
			button.setEnabled(isEnabled(position));
			setItemIcon(button, target);
		} else {
			ListItem item;
			if (convertView != null) {
				result = convertView;
				item = (ListItem) result;
			} else {
				item = template.createItem(context);
				result = item;
			}
			// configure runs before the title and subtitle are read, so a subclass such as
			// EntityAdapter can record per-item data that its text hooks then use.
			configure(item, target);
			
			item.setTitle(getItemName(target));
			// With detail text disabled, the subtitle is left untouched, so a recycled row keeps
			// the subtitle it showed before.
			if (useDetailText) {
				item.setSubTitle(getItemDetailText(target));
			}
			item.setEnabled(isEnabled(position));
			setItemIcon(item, target);
		}
		return result;
	}

	/**
	 * The default clears a ListItem's icon and leaves a SegmentedButton's icon unchanged.
	 * ModelAdapter calls it for items without a thumbnail.
	 */
	protected void setItemIcon(StyledIconView iconView, T target) {
		// Nothing to do if icon view is not a ListItem
		if (iconView instanceof ListItem) {
			iconView.setIcon((Drawable)null);
		}
	}
	
	/**
	 * Hook for ListItem rows only, called on every bind before the texts are set. The default does
	 * nothing.
	 */
	protected void configure(ListItem item, T target) {}

	protected abstract String getItemDetailText(T target);

}
