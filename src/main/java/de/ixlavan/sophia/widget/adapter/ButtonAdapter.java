/*
 * Shows each model item as a SegmentedButton labelled with the item's name. By default every
 * button gets the same icon, a bitmap decoded once from a drawable resource and cached in the
 * adapter.
 */
package de.ixlavan.sophia.widget.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.model.ModelProxy;
import de.ixlavan.sophia.widget.SegmentedButton;

import java.util.List;

public abstract class ButtonAdapter<T extends ModelProxy> extends
		BaseListAdapter<T> {
	public ButtonAdapter(T[] data) {
		super(data);
	}

	public ButtonAdapter(List<T> data) {
		super(data);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public T getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = elements.get(position);
		SegmentedButton button;
		if (convertView != null) {
			button = (SegmentedButton) convertView;
		} else {
			button = new SegmentedButton(parent.getContext());
			// The icon is set only when a new button is built, so a recycled button keeps the icon
			// from its earlier item. The text is refreshed on every call.
			button.setIcon(getItemIcon(item, parent));
		}
		button.setText(getItemName(item));
		return button;
	}

	/**
	 * Filled by the first getItemIcon call and shared by every button of this adapter. The default
	 * getItemIcon ignores its item argument.
	 */
	private Bitmap icon = null;

	protected Bitmap getItemIcon(T item, ViewGroup parent) {
		if (icon == null) {
			icon = BitmapFactory.decodeResource(parent.getResources(),
					R.drawable.icon_more);
		}
		return icon;
	}
}
