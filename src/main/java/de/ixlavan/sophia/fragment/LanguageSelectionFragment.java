/*
 * Shows a document's languages in a list and reports the chosen one to the host activity through
 * LanguageSelectionListener. The list may be filled from onCreateView, if the content service is
 * already available, or later from onServiceConnected, if the view exists by then; both paths go
 * through setupViewData. When there are no languages, the host activity is finished. With exactly
 * one language, that language is reported and the activity is finished without showing a choice.
 * In museum mode, rows can open a per-language imprint, and a double tap on the banner opens admin
 * authentication.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.ImprintActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.DoubleTapListener;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.LanguageAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LanguageSelectionFragment extends BaseDocumentFragment {
	private LanguageSelectionListener selectionListener;
	private ListView<SACOLanguage> list;

	public interface LanguageSelectionListener {
		public void onLanguageSelected(Document document, SACOLanguage language);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast below relies on the host activity implementing LanguageSelectionListener, and
		// checkActivityInterface is called first for that.
		checkActivityInterface(activity, LanguageSelectionListener.class);
		selectionListener = (LanguageSelectionListener)activity;
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		FragmentActivity activity = getActivity();
		list = new ListView<SACOLanguage>(activity);
		list.setMinimumVisibleRows(2);

		if (isContentServiceAvailable()) {
			setupViewData(getContentService());
		}
		return list;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Clearing the list tells onServiceConnected that no view exists, so setupViewData is
		// skipped until onCreateView builds a new list.
		list = null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The listener is cleared only in onDestroy, so it survives view recreation between
		// onDestroyView and a new onCreateView.
		selectionListener = null;
	}

	@Override
	public void onServiceConnected(ContentService service){
		super.onServiceConnected(service);
		if (list != null) {
			setupViewData(service);
		}
	}
	
	private void setupViewData(ContentService service) {
		Activity activity = getActivity();
		Document document = service.getDocument(getDocumentIdentifier());
		List<SACOLanguage> languages = document.getLanguages();

		// With no languages, the host activity is finished before any adapter or banner is set up.
		if (languages.isEmpty()) {
			activity.finish();
			return;
		}

		// With exactly one language, it is reported at once and the activity is finished, so the
		// list stays without an adapter.
		if (languages.size() == 1) {
			selectionListener.onLanguageSelected(document, languages.get(0));
			activity.finish();
			return;
		}

		// Collections.sort reorders the returned list in place, and the comparator's first
		// language then supplies the UI strings below.
		Collections.sort(languages, ModelUtil.LANGUAGE_COMPARATOR);

		// The UI strings, and so the list style and banner identifier, come from whichever
		// language sorts first, not from a document-wide set.
		Map<String, String> uiStrings = ModelUtil.getUIStrings(languages.get(0));
		StyledListAdapter.ListItemTemplate listItemTemplate = ModelUtil.createListItemTemplate(uiStrings);

		LanguageAdapter adapter = new LanguageAdapter(activity, languages);

		if (AppState.inMuseumMode(activity)) {
			// The info decoration is added only for the CLASSIC style in museum mode. Its click
			// handler reads the tapped view's tag as the language code to open the imprint for.
			if (listItemTemplate.style == ListItemStyle.CLASSIC) {
				listItemTemplate.enableDecoration = true;
				listItemTemplate.decorationResourceID = R.drawable.list_item_decoration_info;
				adapter.setDecorationClickListener(v -> {
					String languageCode = (String)v.getTag();
					displayLanguageImprint(languageCode);
				});
			}
		}

		adapter.setListItemTemplate(listItemTemplate);
		list.setAdapter(adapter);

		// The document captured here is passed with the clicked language, so a selection does not
		// look the document up again.
		list.setOnItemClickListener(language -> selectionListener.onLanguageSelected(document, language));

		String bannerImageIdentifier = uiStrings.get("bannerImageIdentifier");
		// Without a bannerImageIdentifier UI string, the image with identifier
		// "languageSelectionBanner" is used. If no such image exists, no banner is shown.
		if (bannerImageIdentifier == null) bannerImageIdentifier = "languageSelectionBanner";
		SACOAStandardImage banner = document.findFirst(SACOAStandardImage.class, "identifier", bannerImageIdentifier);
		if (banner != null) {
			File bannerFile = document.getPath(banner);
			list.setImageBanner(Uri.fromFile(bannerFile));
			if (AppState.inMuseumMode(activity)) {
				// The admin entry is only reachable by double-tapping the banner in museum mode,
				// so it is unavailable when the document has no banner image.
				list.setBannerDoubleTapListener(new DoubleTapListener(activity) {
					@Override
					public boolean onDoubleTap() {
						startActivity(new Intent(activity, AdminAuthenticationActivity.class));
						return true;
					}
				});
			}
		}
	}

	/**
	 * Activates the given language on the document first, then checks hasString for
	 * "imprint.content.html". ImprintActivity is started only when that string exists, with the
	 * document identifier bundle and the language code as extras; otherwise the tap does nothing.
	 */
	void displayLanguageImprint(String languageCode) {
		Document doc = getContentService().getDocument(getDocumentIdentifier());
		doc.activateLanguageByCode(languageCode);
		String imprintHTMLPath = doc.hasString("imprint.content.html") ? "imprint.content.html" : null;
		if (imprintHTMLPath != null) {
			startActivity(new Intent(getActivity(), ImprintActivity.class)
					.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
					.putExtra("SOPHiABaseActivity.documentLanguage", languageCode)
			);
		}
	}
}
