/*
 * Lists languages and enables a row only if the document holds at least one container with no
 * parent container in that language. These flags are computed once, when the adapter is built.
 * When the template enables decoration and a listener is set, each decoration carries its row's
 * language code as a tag, so one shared click listener can tell the rows apart.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAImage;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.widget.ListItem;

import java.util.List;

public class LanguageAdapter extends ModelAdapter<SACOLanguage> {
	private boolean[] enableStates;
	private boolean hasDecoration = false;
	private View.OnClickListener decorationListener;

	public LanguageAdapter(Context context, List<SACOLanguage> items) {
		super(context, items);
		// An empty list has no positions, so enableStates is never read in that case.
		if (!items.isEmpty()) {
			initLanguageEnabledStates();
		}
	}

	@Override
	public void setListItemTemplate(ListItemTemplate template) {
		super.setListItemTemplate(template);
		hasDecoration = template.enableDecoration;
	}

	@Override
	protected SACOAImage getItemThumbnail(SACOLanguage item) {
		return item.getThumbnail();
	}

	@Override
	protected String getItemDetailText(SACOLanguage item) {
		return null;
	}

	@Override
	protected String getItemName(SACOLanguage item) {
		return item.getDisplayName();
	}

	private void initLanguageEnabledStates() {
		// Every language is assumed to belong to the document of the first item. The document's
		// language filter is switched off while the queries run and switched back on afterwards.
		Document document = (Document) getItem(0).getDocument();
		document.setEnableLanguageFilter(false);

		enableStates = new boolean[elements.size()];

		int idx = 0;
		for (SACOLanguage item : elements) {
			List<?> items = document.find(
					SACOContainer.class,
					Filter.create(new Object[]{"sacocontainer_parentcontainer_id", null,
							"sacolanguage_language_id", item.getId()}));
			// The flags match elements by index, so isEnabled depends on the element order staying
			// as it was at construction.
			enableStates[idx] = items.size() > 0;
			idx++;
		}

		document.setEnableLanguageFilter(true);
	}

	@Override
	public boolean isEnabled(int position) {
		return enableStates[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = super.getView(position, convertView, parent);
		if (hasDecoration && decorationListener != null) {
			View decorator = ((ListItem) result).getDecorator();
			decorator.setTag(getItem(position).getLangCode());
			// Only newly built rows get the listener, since recycled rows already have it. The tag
			// is reset on every call so that a click reports the language of the row currently
			// shown.
			if (convertView == null) {
				decorator.setOnClickListener(decorationListener);
			}
		}
		return result;
	}

	public void setDecorationClickListener(View.OnClickListener listener) {
		decorationListener = listener;
	}
}
