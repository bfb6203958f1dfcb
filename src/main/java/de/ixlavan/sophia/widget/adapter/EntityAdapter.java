/*
 * Shows entities with their thumbnails and chooses the row texts from what configure finds for
 * each entity. If the entity has an artist name, that name becomes the title and the display name
 * becomes the subtitle, with the text styles swapped. Otherwise, if it has a location description,
 * that becomes the subtitle. Otherwise the title is the display name and the subtitle is the short
 * description.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;

import de.ixlavan.sophia.model.SACOAImage;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListItem;

import java.util.HashMap;
import java.util.List;

public class EntityAdapter<T extends SACOEntity> extends ModelAdapter<T> {
	/**
	 * Both maps are filled in configure, which StyledListAdapter.getView calls before it asks for
	 * the title and subtitle. Entries are only added, never removed, and are looked up by the
	 * item's equals and hashCode.
	 */
	private final HashMap<T, String> artistNames = new HashMap<>(0);
	private final HashMap<T, String> locationDescriptions = new HashMap<>(0);

	public EntityAdapter(Context context, List<T> items) {
		super(context, items);
	}

	public EntityAdapter(Context context, T[] items) {
		super(context, items);
	}

	@Override
	protected SACOAImage getItemThumbnail(T item) {
		return item.getThumbnail();
	}

	@Override
	protected String getItemName(T item) {
		return artistNames.containsKey(item) ? artistNames.get(item) : item.getDisplayName();
	}

	@Override
	protected String getItemDetailText(T item) {
		if (artistNames.containsKey(item)) {
			return item.getDisplayName();
		} else if (locationDescriptions.containsKey(item)) {
			return locationDescriptions.get(item);
		} else {
			return item.getShortDescriptionText();
		}
	}

	@Override
	protected void configure(ListItem item, T target) {
		String artistName = ModelUtil.getArtistName(target);
		if (artistName != null) {
			artistNames.put(target, artistName);
			item.setSwapTextStyles(true);
		} else {
			String location = ModelUtil.getLocationDescription(target);
			if (location != null) {
				locationDescriptions.put(target, location);
				item.setSwapTextStyles(false);
			} else {
				// With neither an artist nor a location, the template style's own reverse setting
				// decides the text order.
				item.setSwapTextStyles(template.style.isReverse);
			}
		}
	}
}
