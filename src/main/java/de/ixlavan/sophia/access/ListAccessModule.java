/*
 * Shows a container's children as a sorted, clickable list with an optional banner image. The list
 * is filled only once a view exists and the content service is connected. onCreateView fills it if
 * the service is already available; otherwise onServiceConnected fills it later. onDestroyView
 * clears the view, so a later connection skips filling. Picking an item passes the container and
 * the chosen entity to the access-module handler.
 */
package de.ixlavan.sophia.access;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ListAccessModule extends AccessModule {
    /**
     * Null whenever no view exists, which tells onServiceConnected whether there is a list to
     * fill.
     */
    private ListView<SACOEntity> view;

    public ListAccessModule() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = new ListView<>(getActivity());

        if(isContentServiceAvailable())
            initList(getContentService());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);

        if(view != null)
            initList(service);
    }

    /**
     * Both callers first make sure the view is non-null, which this method relies on.
     */
    private void initList(ContentService service){
        SACOContainer container = getContainer();

        getActivity().setTitle(container.getDisplayName());

        List<SACOEntity> children = container.getChildren();
        // Sorts the list returned by getChildren in place before the adapter gets it.
        Collections.sort(children, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

        EntityAdapter<SACOEntity> adapter = new EntityAdapter<>(getActivity(), children);
        adapter.setListItemTemplate(ModelUtil.getListItemTemplate(container));
        view.setAdapter(adapter);
        view.setOnItemClickListener(entity -> getAccessModuleHandler().onChildSelected(container, entity));
        view.setMinimumVisibleRows(ModelUtil.getMinimumListRows(container, 2));

        // Uses the configured banner image if set, otherwise the container's own image.
        String bannerImageIdentifier = ModelUtil.getBannerImageIdentifier(container);
        SACOAStandardImage bannerImage;

        if(bannerImageIdentifier == null)
            bannerImage = container.getImage();
        else
            bannerImage = ((Document)container.getDocument()).findFirst(
                SACOAStandardImage.class, "identifier", bannerImageIdentifier);

        // A null image from either branch, such as an identifier with no matching image, leaves
        // the list without a banner.
        if(bannerImage != null) {
            File imageFile = ((Document)container.getDocument()).getPath(bannerImage);
            view.setImageBanner(Uri.fromFile(imageFile));
        }
    }
}
