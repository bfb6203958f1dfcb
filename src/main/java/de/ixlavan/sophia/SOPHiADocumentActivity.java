/*
 * Base for activities that show a single document: on creation it binds ContentService and reads a
 * document identifier and a language code from the launching intent, or from saved state after
 * recreation, and on destruction it unbinds again. String aliases are resolved through the
 * document that the bound service returns for the identifier, with the superclass lookup as the
 * fallback. Subclasses may force a screen orientation and later restore the one that was in effect
 * before, and that earlier value survives recreation through saved state. Service callbacks arrive
 * on this activity as the ServiceConsumer, so concrete subclasses supply onServiceConnected.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

public abstract class SOPHiADocumentActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService> {
    /**
     * The same key is used for the intent extra and the saved-state entry, and its value is the
     * Bundle form that DocumentIdentifier is built from.
     */
    public static final String DOCUMENT_IDENTIFIER = "SOPHiADocumentActivity.documentIdentifier";
    private static final String PREVIOUS_ORIENTATION = "SOPHiADocumentActivity.previousOrientation";

    private LocalServiceConnection<ContentService> contentServiceConnection;
    private DocumentIdentifier identifier;

    private static final String LOG_TAG = "SOPHiADocumentActivity";

    /**
     * The same key is used for the intent extra and the saved state, so a language passed at
     * launch survives recreation.
     */
    public static final String DOCUMENT_LANGUAGE = "SOPHiABaseActivity.documentLanguage";

    private String languageCode;
    /**
     * Holds the orientation to return to in restoreOrientation, or ORIENTATION_UNCHANGED when
     * there is nothing to restore.
     */
    private int previousOrientation = ORIENTATION_UNCHANGED;

    /**
     * A marker kept apart from the UNSPECIFIED, PORTRAIT and LANDSCAPE values that
     * requestOrientation can set.
     */
    private static final int ORIENTATION_UNCHANGED = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is bound before the identifier is read, so the connection object already
        // exists when initDocumentIdentifier throws for a missing identifier.
        bindContentService();
        initDocumentIdentifier(savedInstanceState);
        // On a fresh launch previousOrientation keeps its initial marker, because nothing has been
        // requested yet.
        if (null == savedInstanceState) {
            languageCode = getIntent().getStringExtra(DOCUMENT_LANGUAGE);
        } else {
            languageCode = savedInstanceState.getString(DOCUMENT_LANGUAGE);
            // The default keeps the marker when the saved state has no entry.
            previousOrientation = savedInstanceState.getInt(PREVIOUS_ORIENTATION, ORIENTATION_UNCHANGED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the identifier were left out here, restoring this state would make
        // initDocumentIdentifier throw.
        if (identifier != null) {
            outState.putBundle(DOCUMENT_IDENTIFIER, identifier.getBundle());
        }

        if (languageCode != null) {
            outState.putString(DOCUMENT_LANGUAGE, languageCode);
        }

        // This is written even when it holds the marker, so a pending restore still works after
        // rotation or process recreation.
        outState.putInt(PREVIOUS_ORIENTATION, previousOrientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindContentService();
    }

    @Override
    public String getString(String alias) {
        if (contentServiceConnection != null && contentServiceConnection.isConnected()) {
            Document document = contentServiceConnection.getService().getDocument(identifier);
            if (document != null) {
                return document.getString(alias);
            }
        }
        else {
            Log.w(LOG_TAG, "SOPHiABaseActivity.getString called before a document service connection was available.");
        }

        return super.getString(alias);
    }

    protected String getLanguageCode() { return languageCode; }

    /**
     * An identifier that is already set is kept, and the bundles are not read. Otherwise the
     * intent is used on a fresh start and the saved state after recreation.
     */
    protected void initDocumentIdentifier(Bundle savedInstanceState) {
        if (identifier != null) return;

        Bundle identifierBundle = null;
        if (savedInstanceState == null) {
            identifierBundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
        }
        else {
            identifierBundle = savedInstanceState.getBundle(DOCUMENT_IDENTIFIER);
        }

        if (identifierBundle == null)
            throw new IllegalArgumentException("You must provide a document identifier when starting " + getClass().getName());

        identifier = new DocumentIdentifier(identifierBundle);
    }

    protected DocumentIdentifier getDocumentIdentifier() { return identifier; }

    protected void setDocumentIdentifier(DocumentIdentifier identifier) { this.identifier = identifier; }

    /**
     * Any earlier connection is released first, so at most one connection stays bound.
     */
    private void bindContentService() {
        unbindContentService();

        contentServiceConnection = new LocalServiceConnection<ContentService>(this);
        Activity parent = getParent();
        // When the activity is embedded, for example as a tab content of a TabActivity, binding
        // goes through the parent; unbindContentService picks the same context so the unbind
        // matches the bind.
        parent = (parent == null ? this : parent);
        parent.bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    private void unbindContentService() {
        if (contentServiceConnection != null) {
            Activity parent = getParent();
            parent = (parent == null ? this : parent);
            parent.unbindService(contentServiceConnection);
            // Clearing the field makes repeated calls no-ops and makes getContentService and
            // isContentServiceAvailable report no service.
            contentServiceConnection = null;
        }
    }

    public ContentService getContentService() { return contentServiceConnection != null ? contentServiceConnection.getService() : null; }

    /**
     * Left empty; the connection object stays, and availability is judged by its own isConnected
     * state.
     */
    @Override
    public void onServiceDisconnected() {

    }

    protected boolean isContentServiceAvailable() {
        return (contentServiceConnection != null && contentServiceConnection.isConnected());
    }

    /**
     * The initial PORTRAIT value covers any enum constant that the switch does not list.
     */
    protected void requestOrientation(ActivityOrientation orientation) {
        int o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch (orientation) {
            case UNSPECIFIED:
                o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;

            case PORTRAIT:
                o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case LANDSCAPE:
                o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        // The previous value is recorded only when the orientation really changes. For example,
        // with UNSPECIFIED current, requesting LANDSCAPE stores UNSPECIFIED; requesting PORTRAIT
        // next stores LANDSCAPE, so restoreOrientation then returns to LANDSCAPE and not to
        // UNSPECIFIED.
        final int currentOrientation = getRequestedOrientation();
        if (currentOrientation != o) {
            previousOrientation = currentOrientation;
            setRequestedOrientation(o);
        }
    }

    /**
     * Restores at most once: after resetting to the marker, further calls do nothing until
     * requestOrientation changes the orientation again.
     */
    protected void restoreOrientation() {
        if (previousOrientation == ORIENTATION_UNCHANGED) return;

        setRequestedOrientation(previousOrientation);
        previousOrientation = ORIENTATION_UNCHANGED;
    }

    protected static enum ActivityOrientation {
        UNSPECIFIED,
        PORTRAIT,
        LANDSCAPE
    }
}
