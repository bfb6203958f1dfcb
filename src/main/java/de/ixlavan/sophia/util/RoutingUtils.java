/*
 * Maps documents, their entities and HTML contents to the activities that show them, and starts
 * those activities with the extras each expects. Every entity intent carries the document
 * identifier as a bundle plus the entity's id or serialized info. displayContentItem resolves an
 * entity id inside a document and routes it to a container, exhibit or presentation, falling back
 * to document selection. Document lookups go through the ContentService, so callers need a bound
 * service.
 */
package de.ixlavan.sophia.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.ixlavan.sophia.BasePresentationActivity;
import de.ixlavan.sophia.ContainerViewActivity;
import de.ixlavan.sophia.ExhibitViewActivity;
import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.HTMLActivity;
import de.ixlavan.sophia.HtmlContentActivity;
import de.ixlavan.sophia.LanguageSelectionActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.StandardPresentationActivity;
import de.ixlavan.sophia.AdditionalPresentationActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.service.ContentService;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Starts the stand-alone activities that display documents, their entities and HTML contents.
 */
public final class RoutingUtils {

    /**
     * Each HTML content is opened at this file inside its content directory.
     */
    private static final String HTML_CONTENT_INDEX = "index.html";

    private RoutingUtils() {
    }

    public static void displayPresentation(Activity activity, DocumentIdentifier identifier, SACOPresentation presentation) {
        activity.startActivity(createPresentationIntent(activity, identifier, presentation));
    }

    public static void displayPresentationForResult(Activity activity, DocumentIdentifier identifier,
                                                    SACOPresentation presentation, int requestCode) {
        activity.startActivityForResult(createPresentationIntent(activity, identifier, presentation), requestCode);
    }

    private static Intent createPresentationIntent(Activity activity, DocumentIdentifier identifier, SACOPresentation presentation) {
        // Any presentation that is neither standard nor guiding, including other subclasses, goes
        // to the additional presentation activity.
        Class<?> target = AdditionalPresentationActivity.class;
        if (presentation instanceof SACOStandardPresentation) {
            target = StandardPresentationActivity.class;
        } else if (presentation instanceof SACOGuidingPresentation) {
            target = GuidingPresentationActivity.class;
        }
        // The language is taken from the presentation itself, not from the app state.
        return new Intent(activity, target)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle())
                .putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, presentation.getLanguage().getLangCode())
                .putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(presentation).getBundle());
    }

    public static void displayContainer(Activity activity, DocumentIdentifier identifier, SACOContainer container) {
        activity.startActivity(new Intent(activity, ContainerViewActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle())
                .putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, container.getId()));
    }

    public static void displayExhibit(Activity activity, DocumentIdentifier identifier, SACOExhibit exhibit) {
        activity.startActivity(new Intent(activity, ExhibitViewActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle())
                .putExtra(ExhibitViewActivity.EXTRA_EXHIBIT_ID, exhibit.getId()));
    }

    /**
     * Displays the first of the document's root containers; there is no stand-alone tour selection.
     */
    public static void displayRootContainers(Activity activity, Document document) {
        List<SACOContainer> rootContainers = document.getRootContainers();
        // The default entity comparator decides which root container counts as first; with no root
        // containers, get(0) throws IndexOutOfBoundsException.
        Collections.sort(rootContainers, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        displayContainer(activity, (DocumentIdentifier) document.getInfo().identifier, rootContainers.get(0));
    }

    /**
     * Makes the document the active one and lets the user choose its language.
     *
     * @return true if the language selection was started.
     */
    public static boolean selectDocument(DocumentInfo info, Activity activity, ContentService service) {
        // A null info, or one that cannot be opened, returns false before the service is asked, so
        // nothing is started and the active document stays unchanged.
        if (info == null || !info.canBeOpened()) {
            return false;
        }
        Document document = service.getDocument(info.getIdentifier());
        // The document must also be loaded and open in the service; only then is it stored as the
        // active document and the language selection started.
        if (document == null || !document.isOpen()) {
            return false;
        }
        AppState.setActiveDocument(info, activity);
        activity.startActivity(new Intent(activity, LanguageSelectionActivity.class)
                .putExtra(LanguageSelectionActivity.DOCUMENT_IDENTIFIER, info.getIdentifier().getBundle()));
        return true;
    }

    public static void displayHtmlContent(Activity activity, ContentInfo info) {
        activity.startActivity(new Intent(activity, HtmlContentActivity.class)
                .putExtra(HtmlContentActivity.HTML_URI, Uri.fromFile(new File(info.contentPath, HTML_CONTENT_INDEX)).toString()));
    }

    /**
     * Displays the container, exhibit or presentation with the given identifier, or the document itself
     * if there is no such entity.
     */
    public static void displayContentItem(Activity activity, DocumentIdentifier identifier, String entityId) {
        // Only these two activity types can supply the service, and any other activity makes the
        // cast throw ClassCastException.
        ContentService service = activity instanceof HTMLActivity
                ? ((HTMLActivity) activity).getContentService()
                : ((HtmlContentActivity) activity).getContentService();
        Document document = service.getDocument(identifier);
        // If no language is active, the app's active language code is tried first; if that fails,
        // the document's first language is used, so the lookups below run with a language set.
        if (document.getActiveLanguage() == null
                && !document.activateLanguageByCode(AppState.getActiveLanguageCode(activity))) {
            document.activateLanguage(document.getLanguages().get(0));
        }
        // The identifier is replaced by the one in the loaded document's info, so the started
        // activities get that one instead of the caller's.
        identifier = (DocumentIdentifier) document.getInfo().identifier;
        SACOEntity entity = document.findByIdentifier(entityId);
        if (entity instanceof SACOContainer) {
            displayContainer(activity, identifier, (SACOContainer) entity);
        } else if (entity instanceof SACOExhibit) {
            displayExhibit(activity, identifier, (SACOExhibit) entity);
        } else if (entity instanceof SACOPresentation) {
            displayPresentation(activity, identifier, (SACOPresentation) entity);
        } else {
            selectDocument(document.getInfo(), activity, service);
        }
    }
}
