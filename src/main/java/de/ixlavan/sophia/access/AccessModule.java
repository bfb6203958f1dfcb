/*
 * Base document fragment for access modules. It requires the host activity to implement
 * AccessModuleHandler, and once the content service connects it resolves the optional container id
 * argument to a SACOContainer in the current document. Both references are cleared in onDestroy.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;

import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.service.ContentService;

public abstract class AccessModule extends BaseDocumentFragment {

    /**
     * Argument key for the container id (int, optional).
     */
    public final static String CONTAINER_ID = "AccessModule.contaierId";

    private SACOContainer container;

    private AccessModuleHandler accessModuleHandler;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Checks that the activity implements the handler interface before the cast below.
        checkActivityInterface(activity, AccessModuleHandler.class);
        accessModuleHandler = (AccessModuleHandler) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        accessModuleHandler = null;
        container = null;
    }

    @Override
    public void onServiceConnected(final ContentService contentService) {
        super.onServiceConnected(contentService);

        final int containerId = getArguments().getInt(CONTAINER_ID);

        // A missing argument reads as 0, so only positive ids are looked up and otherwise the
        // container stays null.
        if(containerId > 0) {
            container = contentService.getDocument(getDocumentIdentifier())
                    .findFirst(SACOContainer.class, "id", containerId);
        }
    }

    public SACOContainer getContainer() {
        return container;
    }

    protected AccessModuleHandler getAccessModuleHandler() {
        return accessModuleHandler;
    }

    public interface AccessModuleHandler {

        void onChildSelected(SACOContainer parent, SACOEntity child);
    }
}
