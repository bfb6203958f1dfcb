/*
 * Start screen for one tour, a SACOContainer found by the integer id in the TOUR_ID argument.
 * onServiceConnected resolves that container into tourContainer, and setupView, the help launcher
 * and the start handler all read it. Start plays the container's intro presentation when there is
 * one and reports onTourStarted unless the intro comes back CANCELED; without an intro it reports
 * straight away. The help button is hidden when the container's language has no help presentation.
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
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.SegmentedButton;

public class TourFragment extends BaseDocumentFragment {
	/**
	 * Argument key holding the tour container's integer id.
	 */
	public static final String TOUR_ID = "TourFragment.tourId";
	
	/**
	 * The two request codes tell onActivityResult whether a help run or an intro run has returned.
	 */
	private static final int REQUEST_DISPLAY_HELP = 0;
	private static final int REQUEST_DISPLAY_CONTAINER_INTRO = 1;

	private TourListener tourListener;
	private SACOContainer tourContainer;
	private View view;

	public interface TourListener {
		void onTourStarted(DocumentIdentifier documentIdentifier, SACOContainer tourContainer);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		checkActivityInterface(activity, TourListener.class);
		tourListener = (TourListener)activity;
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
		// Bundle.getInt returns 0 when the key is missing, so the lookup then searches for id 0.
		int tourId = getArguments().getInt(TOUR_ID);
		Document document = service.getDocument(getDocumentIdentifier());
		tourContainer = document.findFirst(SACOContainer.class, "id", tourId);
		// tourContainer is refreshed on every connection, but the view is only set up when it
		// currently exists.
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
		tourListener = null;
		// Dropping the container with the listener means nothing from this fragment is held after
		// destruction.
		tourContainer = null;
	}

	private void setupView(ContentService service){
		if (!hasCustomTitle()) {
			getActivity().setTitle(tourContainer.getDisplayName());
		}
		SegmentedButton startButton = (SegmentedButton)view.findViewById(R.id.start_button);
		startButton.setText(getString("start.button.start.title"));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onStartPressed();
			}
		});
		SegmentedButton helpButton = (SegmentedButton)view.findViewById(R.id.help_button);
		helpButton.setText(getString("start.button.help.title"));
		// INVISIBLE keeps the help button's layout space while hiding it, and no click listener is
		// attached in that case.
		if (tourContainer.getLanguage().getHelpPresentation() == null) {
			helpButton.setVisibility(View.INVISIBLE);
		} else {
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayHelpPresentation();
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle infoBundle = data.getBundleExtra("BasePresentationActivity.presentationInfo");
		PresentationInfo info = PresentationInfo.fromBundle(infoBundle);
		PresentationState state = info.state;
		// Help results never advance the flow. Only an intro that was not CANCELED reports the
		// tour as started.
		if (requestCode == REQUEST_DISPLAY_HELP) {
			// ignore
		} else if (requestCode == REQUEST_DISPLAY_CONTAINER_INTRO) {
			if (state != PresentationState.CANCELED) {
				tourListener.onTourStarted(getDocumentIdentifier(), tourContainer);
			}
		}
	}

	private void displayHelpPresentation() {
		// Help runs in the tour container's language rather than the document's active language,
		// with the same extras layout as the intro launch.
		startActivityForResult(new Intent(getActivity(), GuidingPresentationActivity.class)
						.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
						.putExtra("SOPHiABaseActivity.documentLanguage", tourContainer.getLanguage().getLangCode())
						.putExtra("BasePresentationActivity.presentationInfo", new PresentationInfo(tourContainer.getLanguage().getHelpPresentation()).getBundle()),
				REQUEST_DISPLAY_HELP);
	}

	/**
	 * With an intro presentation, the start is deferred to onActivityResult, e.g. intro shown,
	 * then state not CANCELED, then onTourStarted. Without one, onTourStarted is called
	 * immediately.
	 */
	private void onStartPressed() {
		SACOGuidingPresentation intro = tourContainer.getIntroPresentation();
		if (intro != null) {
			startActivityForResult(new Intent(getActivity(), GuidingPresentationActivity.class)
						.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
						.putExtra("SOPHiABaseActivity.documentLanguage", tourContainer.getLanguage().getLangCode())
						.putExtra("BasePresentationActivity.presentationInfo", new PresentationInfo(intro).getBundle()),
				REQUEST_DISPLAY_CONTAINER_INTRO);
		} else {
			tourListener.onTourStarted(getDocumentIdentifier(), tourContainer);
		}
	}
}
