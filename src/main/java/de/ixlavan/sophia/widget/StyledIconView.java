package de.ixlavan.sophia.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import de.ixlavan.sophia.util.ImageFrameSettings;

/**
 * A view showing an icon whose frame style can be changed.
 */
public interface StyledIconView {

	public void setIcon(Bitmap icon);

	public void setIcon(Drawable icon);

	Drawable getIconDrawable();

	/**
	 * change the style of this view via {@link ImageFrameSettings}
	 */
	void setIconStyle(ImageFrameSettings frameSettings);
}
