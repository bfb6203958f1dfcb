/*
 * Shows a numeric keypad that accepts the document's access codes and opens the entity matching a
 * selected code. initKeypad runs once both the keypad view and the content service exist. When the
 * keypad is global, codes and entities are looked up across the document; otherwise they are
 * limited to the current container. After a successful selection, further selections are ignored
 * until onResume resets the keypad.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.audio.SoundManager;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.Keypad;

import java.util.List;

public class KeypadAccessModule extends AccessModule {
    private Keypad keypad;
    /**
     * Set when an entity is opened; onResume clears the entry and the flag, and
     * displayDocumentContent ignores input while it is set.
     */
    private boolean resetKeypadOnNextDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keypad = new Keypad(getActivity());

        // no need to init the keypad from here if the service is not
        // yet ready. it will be initialized from the onServiceConnected method.
        if (isContentServiceAvailable()) {
            initKeypad(getContentService());
        }

        return keypad;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);

        if (keypad != null) {
            initKeypad(service);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isContentServiceAvailable()) {
            // Reset only on a resume that follows an opened entity, so the user comes back to an
            // empty keypad.
            if (resetKeypadOnNextDisplay) {
                keypad.reset();
                resetKeypadOnNextDisplay = false;
            }
        }
    }

    private void initKeypad(ContentService service) {
        final Activity activity = getActivity();
        final SACOContainer container = getContainer();
        final Document doc;
        // Without a container the document is fetched by identifier and the title is left
        // unchanged.
        if (container != null) {
            activity.setTitle(container.getDisplayName());
            doc = (Document) container.getDocument();
        } else {
            doc = getContentService().getDocument(getDocumentIdentifier());
        }

        int maxDigitCount = 0;
        final List<String> codes;

        if (ModelUtil.getKeypadIsGlobal(container, false)) {
            // For a global keypad the document's access codes are requested with null instead of
            // the container.
            codes = doc.getAccessCodes(null);
        } else {
            codes = doc.getAccessCodes(container);
        }

        for (String code : codes) {
            // The maximum digit count is the longest code: for codes "7" and "123" it is 3; with
            // no codes it stays 0.
            maxDigitCount = Math.max(maxDigitCount, code.length());
        }

        Keypad.KeypadConfig config = new Keypad.KeypadConfig(activity.getResources(), container);
        config.setMaxDigitCount(maxDigitCount);

        // The sound manager is only initialized when key sounds are on; onDestroyView cleans it up
        // under the same condition.
        if (config.getKeySoundsEnabled()) {
            SoundManager.getInstance().init(activity);
        }

        keypad.setConfig(config);
        keypad.setController(new Keypad.KeypadController() {
            @Override
            public void onStartEntering() {
            }

            @Override
            public void onDigitEntered(String currentCode) {

            }

            @Override
            public void onMaxDigitsEntered(int count) {

            }

            @Override
            public boolean isValidCode(String currentCode) {
                // A code is valid only on an exact match with one of the loaded codes.
                return codes.contains(currentCode);
            }

            @Override
            public String getDetailText(String currentCode) {
                // Shows the display name of the first entity with this access code, or an empty
                // string when there is none.
                SACOEntity entity = doc.findFirst(SACOEntity.class, "accesscode", currentCode);
                String detailText = "";

                if (entity != null) {
                    detailText = entity.getDisplayName();
                }

                return detailText;
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String code) {
                displayDocumentContent(code);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (keypad != null) {
            if (keypad.getKeypadConfig().getKeySoundsEnabled()) {
                SoundManager.getInstance().cleanup();
            }
            // Clearing the controller releases the closure that holds the document and the code
            // list.
            keypad.setController(null);
            keypad = null;
        }
    }

    private void displayDocumentContent(String keypadString) {
        // Drops repeated selections made before the keypad has been reset.
        if (resetKeypadOnNextDisplay) {
            return;
        }

        final SACOContainer container = getContainer();
        final AccessModuleHandler handler = getAccessModuleHandler();
        final Document doc;

        if (container != null) {
            doc = (Document) container.getDocument();
        } else {
            doc = getContentService().getDocument(getDocumentIdentifier());
        }

        final SACOEntity entity;

        if (ModelUtil.getKeypadIsGlobal(container, false)) {
            // A global keypad resolves the code across the document; otherwise the entity must
            // have the container as its parent.
            entity = doc.getEntity(keypadString);
        } else {
            entity = doc.getEntityWithParent(keypadString, container.getId());
        }

        if (entity != null) {
            // The flag is set before the handler opens the entity, so another selection in the
            // meantime is ignored.
            resetKeypadOnNextDisplay = true;
            handler.onChildSelected(container, entity);
        }
    }
}
