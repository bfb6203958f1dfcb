/*
 * Lists the presentations of one exhibit, chosen by the integer id in the EXHIBIT_ID argument, and
 * opens a presentation through RoutingUtils when it is tapped. As with the other document
 * fragments, setup runs either in onCreateView when the content service is already there, or in
 * onServiceConnected while the list view exists. Setup sorts the presentations, may drop the first
 * one, and configures an optional banner whose image, title and details each come from a preferred
 * source with a fallback.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment for displaying the presentation list of an exhibit.
 */
public class ExhibitFragment extends BaseDocumentFragment {

    /**
     * Read with Bundle.getInt, so a missing argument yields 0.
     */
    public static final String EXHIBIT_ID = "ExhibitFragment.exhibitId";

    private ListView<SACOStandardPresentation> listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView<>(getActivity());

        listView.setOnItemClickListener(presentation -> RoutingUtils.displayPresentation(getActivity(),
                getDocumentIdentifier(), presentation));

        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    @Override
    public void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);
        // The service may connect before the view exists or after it was destroyed; only a live
        // list is filled.
        if (listView != null) {
            setupView(contentService);
        }
    }

    private void setupView(ContentService contentService) {
        int exhibitId = getArguments().getInt(EXHIBIT_ID);
        SACOExhibit exhibit = contentService.getDocument(getDocumentIdentifier())
                .findFirst(SACOExhibit.class, "id", exhibitId);

        Activity activity = getActivity();
        activity.setTitle(exhibit.getDisplayName());

        // Copied into a new list so sorting and the removal below do not change the exhibit's own
        // list.
        List<SACOStandardPresentation> entities = new LinkedList<>(exhibit.getPresentations());
        Collections.sort(entities, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

        // The removed entry is the first one after sorting, not the first as stored; for sorted
        // [A, B, C] the list shows [B, C].
        if (exhibit.getAutoStartFirstPresentation() && ModelUtil.getHideFirstPresentation(exhibit)) {
            entities.remove(0); //  remove first presentation
        }

        EntityAdapter<SACOStandardPresentation> adapter = new EntityAdapter<>(activity, entities);
        adapter.setListItemTemplate(ModelUtil.getListItemTemplate(exhibit));

        int minRows = ModelUtil.getMinimumListRows(exhibit, 2);

        String bannerId = ModelUtil.getBannerImageIdentifier(exhibit);

        SACOAStandardImage image;
        // Without a banner identifier the exhibit's own image is used; otherwise the first image
        // in the exhibit's document with that identifier.
        if (bannerId == null) {
            image = exhibit.getImage();
        } else {
            image = ((Document) exhibit.getDocument()).findFirst(SACOAStandardImage.class, "identifier", bannerId);
        }

        // With no image found, no banner, title or details are set at all.
        if (image != null) {
            File imageFile = ((Document) image.getDocument()).getPath(image);
            listView.setImageBanner(Uri.fromFile(imageFile));
            ColorPair colorPair = ModelUtil.getTextColors(exhibit);
            listView.setBannerTitleColors(colorPair.first, colorPair.second);

            // Title prefers the long display name, then the display name; details prefer the
            // artist name, then the short description; each is only set when non-null.
            String text = ModelUtil.getLongDisplayName(exhibit);
            if (text == null) {
                text = exhibit.getDisplayName();
            }
            if (text != null) {
                listView.setBannerTitle(text);
            }

            text = ModelUtil.getArtistName(exhibit);
            if (text == null) {
                text = exhibit.getShortDescriptionText();
            }
            if (text != null) {
                listView.setBannerDetails(text);
            }

        }

        // Row count and adapter are applied whether or not a banner was configured.
        listView.setMinimumVisibleRows(minRows);
        listView.setAdapter(adapter);
    }
}
