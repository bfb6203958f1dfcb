/*
 * Abstract base fragment that shows a document from the content service. In onAttach it reads the
 * document identifier from its arguments and binds the service through the parent activity if
 * there is one, otherwise through its own activity. In onDestroy it unbinds through the same
 * activity. Once connected, it turns on a requested language on the document. Subclasses look up
 * strings through getString, which uses the document when it can and app resources otherwise.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;

public abstract class BaseDocumentFragment extends Fragment implements ServiceConsumer<ContentService>{
	
	private static final String LOG_TAG = "BaseDocumentFragment";
	public static String DOCUMENT_IDENTIFIER = "documentIdentifier";
	public static String DOCUMENT_LANGUAGE = "documentLanguage";
	public static String DISPLAY_TITLE = "titleToDisplay";
	
	private LocalServiceConnection<ContentService> contentServiceConnection;
	private DocumentIdentifier identifier;
	private boolean hasCustomTitle = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle identifierBundle = getArguments().getBundle(DOCUMENT_IDENTIFIER);
		if (identifierBundle == null){
			// Fails at attach time so that a missing identifier is caught before anything calls
			// the service.
			throw new IllegalArgumentException(getClass().getName() + " requires a document identifier argument.");
		}
		identifier = new DocumentIdentifier(identifierBundle);
		contentServiceConnection = new LocalServiceConnection<ContentService>(this);
		Activity container = activity.getParent();
		if (container == null){
			container = activity;
		}
		// Uses the parent activity when there is one; onDestroy must pick the same activity,
		// because unbinding has to go through the activity that made the binding.
		container.bindService(new Intent(activity, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);
	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().containsKey(DISPLAY_TITLE)){
			hasCustomTitle = true;
			getActivity().setTitle(getArguments().getCharSequence(DISPLAY_TITLE));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contentServiceConnection != null){
			Activity container = getActivity().getParent();
			if (container == null){
				container = getActivity();
			}
			container.unbindService(contentServiceConnection);
			// Clearing the field stops a second unbind and makes isContentServiceAvailable report
			// false from then on.
			contentServiceConnection = null;
		}
	}
	
	protected DocumentIdentifier getDocumentIdentifier(){
		return identifier;
	}

	/**
	 * Falls back to the resource string with the same key both when the service is not connected
	 * yet and when the service has no document for the identifier; only the first case logs a
	 * warning.
	 */
	protected String getString(String key){
		if (isContentServiceAvailable()){
			Document document = contentServiceConnection.getService().getDocument(identifier);
			if (document != null){
				return document.getString(key);
			}
		}else{
			Log.w(LOG_TAG, "BaseDocumentFragment.getString called before a document service connection was available");
		}
		return ResourceUtil.getString(key, getActivity());
	}
	
	@Override
	public void onServiceDisconnected(){
	}

	@Override
	public void onServiceConnected(ContentService service) {
		// An explicit language argument does not override a language the document already has
		// active.
		String languageCode = getArguments().getString(DOCUMENT_LANGUAGE);
		// Only activate the requested language if the document has no active language yet.
		if (languageCode != null){
			Document document = service.getDocument(identifier);
			if(document != null && document.getActiveLanguageCode() == null){
				document.activateLanguageByCode(languageCode);
			}
		}
	}
	
	protected boolean isContentServiceAvailable(){
		return contentServiceConnection != null && contentServiceConnection.isConnected();
	}
	
	/**
	 * Works only between onAttach and onDestroy, while the connection field is set.
	 */
	protected ContentService getContentService(){
		return contentServiceConnection.getService();
	}
	
	/**
	 * Subclasses can call this while attaching to check that the host activity implements the
	 * callback interface they need, with a readable message instead of a bare cast failure.
	 */
	protected static void checkActivityInterface(Activity activity, Class<?> clazz){
		if (!(clazz.isInstance(activity))){
			throw new ClassCastException(activity.toString() + " must implement " + clazz.getName());
		}
	}
	
	protected boolean hasCustomTitle(){
		return hasCustomTitle;
	}
}
