/*
 * Lists a document's tour containers that match a null parent-container filter, sorted with
 * TOUR_COMPARATOR, and reports the tapped one to TourSelectionListener. The list is filled from
 * onCreateView when the content service is already available, or from onServiceConnected while the
 * view exists. A banner image is shown when the document has one, chosen by UI string or a fixed
 * default identifier.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TourSelectionFragment extends BaseDocumentFragment {
	private TourSelectionListener selectionListener;
	private ListView<SACOContainer> list;

	public interface TourSelectionListener {
		public void onTourSelected(DocumentIdentifier documentIdentifier, SACOContainer tourContainer);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		checkActivityInterface(activity, TourSelectionListener.class);
		selectionListener = (TourSelectionListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Activity activity = getActivity();
		list = new ListView<SACOContainer>(activity);
		list.setMinimumVisibleRows(2);
		// The click handler is attached before any data is loaded and reads getDocumentIdentifier
		// at click time, not at setup.
		list.setOnItemClickListener(tour -> selectionListener.onTourSelected(getDocumentIdentifier(), tour));

		if (isContentServiceAvailable()) {
			setupViewData(getContentService());
		}
		return list;
	}

	@Override
	public void onServiceConnected(ContentService service) {
		super.onServiceConnected(service);
		if (list != null) {
			setupViewData(service);
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		list = null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		selectionListener = null;
	}


	private void setupViewData(ContentService service) {
		Document document = service.getDocument(getDocumentIdentifier());

		// find is given a Filter on sacocontainer_parentcontainer_id with a null value, and the
		// resulting list is sorted in place.
		List<SACOContainer> topLevelTours = document.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
		Collections.sort(topLevelTours, ModelUtil.TOUR_COMPARATOR);

		// List styling and the banner identifier come from the document's own UI strings, not from
		// a particular language.
		Map<String, String> uiStrings = document.getUIStrings();
		StyledListAdapter.ListItemTemplate listItemTemplate = ModelUtil.createListItemTemplate(uiStrings);
		FragmentActivity activity = getActivity();
		EntityAdapter<SACOContainer> adapter = new EntityAdapter<SACOContainer>(activity, topLevelTours);
		adapter.setListItemTemplate(listItemTemplate);
		list.setAdapter(adapter);

		String bannerImageIdentifier = uiStrings.get("bannerImageIdentifier");
		// Falls back to the image with identifier "tourSelectionBanner". If no such image exists,
		// the list has no banner and nothing else changes.
		if (bannerImageIdentifier == null) bannerImageIdentifier = "tourSelectionBanner";
		SACOAStandardImage banner = document.findFirst(SACOAStandardImage.class, "identifier", bannerImageIdentifier);
		if (banner != null) {
			File bannerFile = document.getPath(banner);
			list.setImageBanner(Uri.fromFile(bannerFile));
		}
	}
}
