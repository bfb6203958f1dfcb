/*
 * Lists the external documents and other content known to ContentService and lets the user open a
 * document or HTML content, view document details, or delete documents while in edit mode. The
 * service is bound in onCreate and unbound in onDestroy; the list adapter only exists once the
 * service has connected. activeDoc and defaultDocIdentifier are reloaded from AppState whenever
 * the activity is resumed and the service is connected, whichever of the two happens last, and
 * they decide the bulb icons and which row cannot be deleted. The edit toggle flips inEditMode and
 * restyles each row decorator, which acts as a details link outside edit mode and as a delete
 * button inside it.
 */
package de.ixlavan.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.StyledIconView;
import de.ixlavan.sophia.widget.ToggleButton;
import de.ixlavan.sophia.widget.adapter.DocumentInfoAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles displaying the currently installed documents
 *
 */
public class DocumentManagementActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService> {

    /**
     * Non-null from onCreate until onDestroy unbinds it and clears it.
     */
    private LocalServiceConnection<ContentService> contentServiceConnection;
    /**
     * Created in onServiceConnected rather than onCreate, because its entries come from the
     * service.
     */
    private DocumentManagementAdapter adapter;
    private ListView documentList;
    private ToggleButton editButton;

    /**
     * True only while the list holds more than one entry, so a lone document can never be deleted.
     */
    private boolean editButtonEnabled;
    private boolean inEditMode = false;

    private ContentIdentifier defaultDocIdentifier;
    private DocumentInfo activeDoc;
    /**
     * True between onResume and onPause; it lets onServiceConnected refresh when the connection
     * arrives after resume, while onResume covers the opposite order.
     */
    private boolean wasOnResumeCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        contentServiceConnection = new LocalServiceConnection<>(this);
        bindService(new Intent(this, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);

        navigationBar.setTitle("Documents");
        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DocumentManagementActivity.this, AdminActivity.class));
                finish();
            }
        });

        documentList = new ListView(this);
        documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Non-obsolete documents are opened, obsolete ones only raise an alert dialog, and
                // any non-document content is shown as HTML.
                ContentInfo contentInfo = adapter.getItem(position);

                if (contentInfo instanceof DocumentInfo) {
                    DocumentInfo docInfo = (DocumentInfo) contentInfo;

                    if (!docInfo.isObsolete()) {
                        selectDocument(docInfo);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("alertMessage", getString("document.selection.obsolete.dialog.message"));
                        args.putString("alertPositiveText", getString("document.selection.obsolete.dialog.button"));

                        AlertDialogFragment fragment = new AlertDialogFragment();
                        fragment.setArguments(args);
                        fragment.show(getSupportFragmentManager(), "alert");
                    }
                } else {
                    selectHtmlContent(contentInfo);
                }
            }
        });
        ((ViewGroup) findViewById(R.id.content_container)).addView(documentList);

        // The toggle's checked state is the edit mode; the labels switch between its off and on
        // texts.
        editButton = new ToggleButton(this);
        editButton.setTextColor(Color.WHITE);
        editButton.setText("Bearbeiten");
        editButton.setTextOff("Bearbeiten");
        editButton.setTextOn("Fertig");
        editButton.setSingleLine();
        editButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the decorators change between modes, so the rows themselves are not
                // rebuilt.
                inEditMode = isChecked;
                adapter.updateDecorators();
            }
        });

        navigationBar.setButton(NavigationBar.RIGHT_BUTTON, editButton, false);
        navigationBar.setVisibleButtons(NavigationBar.LEFT_BUTTON | NavigationBar.RIGHT_BUTTON);
    }

    @Override
    public void onServiceConnected(ContentService service) {
        // Refreshes the service's list of available documents before reading it, so the entries
        // reflect the current content.
        service.updateAvailableDocuments();

        List<ContentInfo> documentInfos = service.getExternalDocumentInfos();
        editButtonEnabled = documentInfos.size() > 1;
        adapter = new DocumentManagementAdapter(this, documentInfos);
        // In edit mode a decorator click deletes after confirmation, except on the active
        // document, which is silently ignored; otherwise it opens the details screen.
        adapter.setDecoratorClickListener(new OnDecorationClickListener() {
            @Override
            public void onClick(DocumentInfo docInfo) {
                if (editButtonEnabled && inEditMode) {
                    if (!docInfo.equals(activeDoc)) {
                        confirmDeleteDocument(docInfo);
                    }
                } else {
                    displayDocumentInfo(docInfo.identifier);
                }
            }
        });

        documentList.setAdapter(adapter);

        updateEditButtonState();

        // The activity resumed before the connection arrived, so onResume could not refresh.
        if (wasOnResumeCalled) {
            refreshDocumentData();
        }
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When not yet connected, onServiceConnected performs the refresh instead.
        if (contentServiceConnection.isConnected()) {
            refreshDocumentData();
        }

        wasOnResumeCalled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasOnResumeCalled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference guarantees the service is unbound at most once.
        if(contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    /**
     * Re-reads the default and active document identifiers from AppState and redraws the list so
     * icons and decorators follow them.
     */
    private void refreshDocumentData() {
        defaultDocIdentifier = AppState.getDefaultDocumentIdentifier(this);
        activeDoc = contentServiceConnection.getService().getDocumentInfo(AppState.getActiveDocumentIdentifier(this));
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the edit button when disabled; unchecking it leaves edit mode, and updateDecorators is
     * called here as well because no checked-change event fires if it was already unchecked.
     */
    private void updateEditButtonState() {
        editButton.setEnabled(editButtonEnabled);
        editButton.setVisibility(editButtonEnabled ? View.VISIBLE : View.GONE);
        if (!editButtonEnabled) {
            editButton.setChecked(false);
            adapter.updateDecorators();
        }
    }

    /**
     * Closes the active document's Document, if the service returns one, before another document
     * or content is shown.
     */
    private void cleanupCurrentDocument() {
        if (activeDoc != null) {
            Document document = contentServiceConnection.getService().getDocument((DocumentIdentifier) activeDoc.identifier);
            if (document != null) { document.close(); }
        }
    }

    private void selectHtmlContent(ContentInfo contentInfo) {
        // we are about to change documents
        cleanupCurrentDocument();
        RoutingUtils.displayHtmlContent(this, contentInfo);
    }

    void selectDocument(final DocumentInfo docInfo) {
        // we are about to change documents
        cleanupCurrentDocument();
        RoutingUtils.selectDocument(docInfo, this, contentServiceConnection.getService());
    }

    /**
     * Obsolete documents are named by file name, others by document name; the dialog cannot be
     * cancelled, and only the positive button deletes.
     */
    private void confirmDeleteDocument(final DocumentInfo docInfo) {
        String docName = docInfo.isObsolete() ? docInfo.getFileName() : docInfo.getDocumentName();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Delete document")
                .setMessage(String.format("Do you want to delete '%s'", docName))
                .setPositiveButton(getString("global.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDocument(docInfo);
                    }
                })
                .setNegativeButton(getString("global.cancel"), null)
                .create().show();
    }

    /**
     * Removes the content from the service and then from the adapter's list. If it was the default
     * document, the active document becomes the new default. The edit state is then recomputed,
     * e.g. two entries down to one hides the button and leaves edit mode.
     */
    private void deleteDocument(DocumentInfo docInfo) {
        contentServiceConnection.getService().removeContent(docInfo.identifier);
        adapter.removeItem(docInfo);
        if (docInfo.identifier.equals(defaultDocIdentifier)) {
            defaultDocIdentifier = activeDoc.identifier;
            AppState.setDefaultDocument(activeDoc, this);
        }
        editButtonEnabled = adapter.getCount() > 1;
        updateEditButtonState();
        adapter.notifyDataSetChanged();
    }

    private void displayDocumentInfo(ContentIdentifier documentIdentifier) {
        Intent intent = new Intent(this, DocumentInfoActivity.class);
        intent.putExtra(DocumentInfoActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
        startActivity(intent);
    }

    /**
     * Adds the bulb icons and the row decorators to DocumentInfoAdapter; it keeps every decorator
     * it has created so updateDecorators can restyle rows without a rebind, and caches the decoded
     * bulb bitmaps.
     */
    private class DocumentManagementAdapter extends DocumentInfoAdapter {

        private View.OnClickListener clickListener = null;
        private OnDecorationClickListener decorationListener;
        private final LinkedList<ImageView> decorators;
        private final HashMap<Integer, Bitmap> iconCache;

        public DocumentManagementAdapter(Context context, List<ContentInfo> elements) {
            super(context, elements);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (decorationListener != null) {
                        DocumentInfo docInfo = (DocumentInfo) v.getTag();
                        decorationListener.onClick(docInfo);
                    }
                }
            };

            decorators = new LinkedList<ImageView>();
            iconCache = new HashMap<Integer, Bitmap>(4);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem = (ListItem) super.getView(position, convertView, parent);
            ImageView decorator = listItem.getDecorator();

            // The active document's decorator is hidden in edit mode, since it cannot be deleted,
            // and shown otherwise; in edit mode other rows show it only for documents. Outside
            // edit mode other rows keep their current visibility.
            if (decorator != null) {
                ContentInfo contentInfo = elements.get(position);
                decorator.setTag(contentInfo);
                if (contentInfo.equals(activeDoc)) {
                    if (inEditMode) {
                        decorator.setVisibility(View.INVISIBLE);
                    } else {
                        decorator.setVisibility(View.VISIBLE);
                    }
                } else if (inEditMode) {
                    decorator.setVisibility(contentInfo instanceof DocumentInfo ? View.VISIBLE : View.INVISIBLE);
                }
                // listener and tracking only for newly created views
                if (convertView == null && decorator != null) {
                    decorator.setOnClickListener(clickListener);
                    decorators.add(decorator);
                }
            }

            return listItem;
        }

        /**
         * Green marks a document that is both active and default, blue default only, yellow active
         * only, and grey any other entry or one without an identifier. Each bitmap is decoded once
         * per resource id and then reused, so the cache holds at most four.
         */
        @Override
        protected void setItemIcon(StyledIconView iconView, ContentInfo contentInfo) {
            int resId = R.drawable.icon_bulb_grey;
            final boolean isActive = contentInfo.equals(activeDoc);
            if (contentInfo.identifier != null) {
                boolean isDefault = contentInfo.identifier.equals(defaultDocIdentifier);
                if (isActive && isDefault) {
                    resId = R.drawable.icon_bulb_green;
                } else if (isDefault) {
                    resId = R.drawable.icon_bulb_blue;
                } else if (isActive) {
                    resId = R.drawable.icon_bulb_yellow;
                }
            }
            Bitmap icon = iconCache.get(resId);
            if (icon == null) {
                icon = BitmapFactory.decodeResource(getResources(), resId);
                iconCache.put(resId, icon);
            }
            iconView.setIcon(icon);
        }

        public void setDecoratorClickListener(OnDecorationClickListener listener) {
            decorationListener = listener;
        }

        /**
         * Decodes one bitmap for the current mode and applies it to every tracked decorator. A
         * decorator is hidden for non-document entries, for the active document in edit mode, and
         * for obsolete documents outside edit mode; e.g. an obsolete, inactive document in edit
         * mode shows a visible delete decorator.
         */
        public void updateDecorators() {
            final boolean editMode = inEditMode;
            int resId = editMode ? R.drawable.decoration_delete : R.drawable.list_item_decoration;
            Bitmap decoration = BitmapFactory.decodeResource(getResources(), resId);
            for (ImageView decorator : decorators) {
                decorator.setImageBitmap(decoration);
                ContentInfo contentInfo = (ContentInfo) decorator.getTag();
                boolean hideLink = !(contentInfo instanceof DocumentInfo) || (editMode && contentInfo.equals(activeDoc)) || (!editMode && ((DocumentInfo)contentInfo).isObsolete());
                decorator.setVisibility(hideLink ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * Only the backing list changes; the caller notifies the adapter afterwards.
         */
        public void removeItem(DocumentInfo docInfo) {
            elements.remove(docInfo);
        }
    }

    /**
     * Receives the DocumentInfo stored in the clicked decorator's tag.
     */
    private interface OnDecorationClickListener {
        void onClick(DocumentInfo documentInfo);
    }
}
