/*
 * Lists content entries in small classic rows, sorted by identifier id, and treats document
 * entries differently from other content. A current document shows its document name and file
 * name. An obsolete document shows its file name and an unsupported-format note. Other content
 * shows its id and version. The row decoration is visible only for current documents.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;

import java.util.Collections;
import java.util.List;

public class DocumentInfoAdapter extends StyledListAdapter<ContentInfo> {
	public DocumentInfoAdapter(Context context, List<ContentInfo> items) {
		super(context, items);
		ListItemTemplate style = new ListItemTemplate();
		style.size = ListItemSize.MINI;
		style.style = ListItemStyle.CLASSIC;
		style.enableDecoration = true;
		setListItemTemplate(style);

		// Sorting is done once, on the adapter's own copy of the items, so every position used
		// later refers to the sorted order. The ids are compared as strings, so "b10" sorts before
		// "b2".
		Collections.sort(elements, (lhs, rhs) -> lhs.identifier.id.compareTo(rhs.identifier.id));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem) super.getView(position, convertView, parent);
		ImageView decorator = item.getDecorator();
		if (decorator != null) {
			ContentInfo contentInfo = elements.get(position);
			boolean isDocument = contentInfo instanceof DocumentInfo;
			boolean docOutdated = isDocument
					&& ((DocumentInfo) contentInfo).isObsolete();
			// INVISIBLE rather than GONE keeps the row's layout unchanged. The decoration shows
			// only when the entry is a DocumentInfo that is not obsolete.
			decorator.setVisibility(!isDocument || docOutdated ? View.INVISIBLE
					: View.VISIBLE);
		}
		return item;
	}

	@Override
	protected String getItemDetailText(ContentInfo item) {
		if (item instanceof DocumentInfo) {
			DocumentInfo target = (DocumentInfo) item;
			return target.isObsolete() ? "Unsupported document format" : target.getFileName();
		} else {
			return String.format("HTML Content, Version %d",
					item.identifier.version);
		}
	}

	@Override
	protected String getItemName(ContentInfo item) {
		if (item instanceof DocumentInfo) {
			DocumentInfo target = (DocumentInfo) item;
			return target.isObsolete() ? target.getFileName() : target.getDocumentName();
		} else {
			return item.identifier.id;
		}
	}
}
