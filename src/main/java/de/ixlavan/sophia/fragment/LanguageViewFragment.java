/*
 * Start screen for the document's active language, with a start button and a help button. Start
 * reports to LanguageViewListener directly. Help opens GuidingPresentationActivity with the
 * language's help presentation, and a help run that ends in any state other than CANCELED is then
 * treated like pressing start. As in the other document fragments, setupView runs from
 * onCreateView when the service is already available, or from onServiceConnected once the view
 * exists.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.SegmentedButton;

public class LanguageViewFragment extends BaseDocumentFragment {
	/**
	 * Request code passed to startActivityForResult, so onActivityResult can recognise the help
	 * presentation's result.
	 */
	private static final int REQUEST_DISPLAY_HELP = 0;
	private LanguageViewListener langViewListener;
	private View view;

	public interface LanguageViewListener {
		public void onLanguageViewSelection();
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		checkActivityInterface(activity, LanguageViewListener.class);
		langViewListener = (LanguageViewListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = inflater.inflate(R.layout.startup_view, null);

		if (isContentServiceAvailable()) {
			setupView(getContentService());
		}
		return view;
	}

	@Override
	public void onServiceConnected(ContentService service) {
		super.onServiceConnected(service);
		// The service may connect before the view is created or after it is destroyed; setup is
		// skipped then, and onCreateView handles it instead.
		if (view != null) {
			setupView(service);
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		view = null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		langViewListener = null;
	}

	private void setupView(ContentService service){
		Document document = service.getDocument(getDocumentIdentifier());

		// The activity title becomes the active language's display name unless a custom title is
		// in use.
		if (!hasCustomTitle()) {
			getActivity().setTitle(document.getActiveLanguage().getDisplayName());
		}

		SegmentedButton startButton = (SegmentedButton)view.findViewById(R.id.start_button);
		// Button captions are looked up by key through getString with a String argument, not from
		// Android resource IDs.
		startButton.setText(getString("start.button.start.title"));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				langViewListener.onLanguageViewSelection();
			}
		});
		SegmentedButton helpButton = (SegmentedButton)view.findViewById(R.id.help_button);
		helpButton.setText(getString("start.button.help.title"));

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayHelpPresentation();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the PresentationState stored in the returned presentation-info extra is used;
		// resultCode is ignored.
		Bundle infoBundle = data.getBundleExtra("BasePresentationActivity.presentationInfo");
		PresentationInfo info = PresentationInfo.fromBundle(infoBundle);
		PresentationState state = info.state;
		if (requestCode == REQUEST_DISPLAY_HELP) {
			// A help presentation that was not canceled continues as if start had been pressed,
			// which sends the user on from the start screen.
			if (state != PresentationState.CANCELED) {
				langViewListener.onLanguageViewSelection();
			}
		}
	}

	private void displayHelpPresentation() {
		// Looks up the document's active language and launches its help presentation, passing the
		// document identifier bundle, the language code, and a PresentationInfo bundle built from
		// getHelpPresentation.
		Document document = getContentService().getDocument(getDocumentIdentifier());
		SACOLanguage language = document.getActiveLanguage();
		startActivityForResult(new Intent(getActivity(), GuidingPresentationActivity.class)
						.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
						.putExtra("SOPHiABaseActivity.documentLanguage", language.getLangCode())
						.putExtra("BasePresentationActivity.presentationInfo", new PresentationInfo(language.getHelpPresentation()).getBundle()),
				REQUEST_DISPLAY_HELP);
	}
}
