/*
 * Drives a standard presentation through a sequence of steps: an optional intro, an optional
 * summary, the content itself, an options list of additional presentations, and an optional outro.
 * The current step lives in nextView, which is saved with playedOnce across recreation and is
 * chosen in onServiceConnected on the first life cycle. displayNextView renders it from onResume
 * when the content service is connected, or from onServiceConnected when onResume has already run.
 * Intro and outro run as separate activities whose results return through onActivityResult, while
 * playback states from the content go through the overridden PlaybackStateAdapter, which picks the
 * next step.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.SegmentedButton;
import de.ixlavan.sophia.widget.adapter.ButtonAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The activity that presents {@link SACOStandardPresentation}.
 */
public class StandardPresentationActivity extends
		BasePresentationActivity {

	/**
	 * Bundle keys under which onSaveInstanceState stores nextView by enum name and playedOnce,
	 * read back in onCreate.
	 */
	public static final String NEXT_VIEW = "StandardPresentationState.nextState";
	public static final String PLAYED_ONCE = "StandardPresentationState.playedOnce";

	private SACOStandardPresentation presentation;
	/**
	 * Overwritten in onServiceConnected on the first life cycle, or restored from the saved state
	 * after recreation.
	 */
	private NextView nextView = NextView.INTRO;
	private boolean showSummary;
	/**
	 * Set by handleFinishedPresenting once content has completed or been skipped; afterwards a
	 * cancel or error can return to the summary instead of being forwarded.
	 */
	private boolean playedOnce = false;

	private static final int REQUEST_INTRO = 1, REQUEST_OUTRO = 2;
	private PlaybackStateAdapter playbackStateAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			nextView = NextView.valueOf(savedInstanceState.getString(NEXT_VIEW));
			playedOnce = savedInstanceState.getBoolean(PLAYED_ONCE);
		}
	}

	@Override
	public void onServiceConnected(ContentService service) {

		presentation = service.getDocument(getDocumentIdentifier())
				.findFirst(SACOStandardPresentation.class, "id",
						getPresentationInfo().id);
		// A presentation that does not auto-start gets a summary step before its content; for
		// example, autoStart true with no intro goes straight to CONTENT.
		showSummary = !presentation.getAutoStart();

		super.onServiceConnected(service);

		// After recreation the restored nextView is kept, so the user resumes at the same step.
		if (isInitialLifeCycle()) {
			if (presentation.getIntro() != null) {
				nextView = NextView.INTRO;
			} else if (showSummary) {
				nextView = NextView.SUMMARY;
			} else {
				nextView = NextView.CONTENT;
			}
		}

		initPlaybackStateAdapter();

		if (wasOnResumeCalled()) {
			displayNextView();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isContentServiceAvailable()) {
			displayNextView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(NEXT_VIEW, nextView.name());
		outState.putBoolean(PLAYED_ONCE, playedOnce);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_INTRO:
			// A finished intro leads on to summary or content; any other result forwards the
			// playback state that the intro activity returned in its presentation info.
			if (resultCode == RESULT_OK) {
				if (showSummary) {
					nextView = NextView.SUMMARY;
				} else {
					nextView = NextView.CONTENT;
				}
			} else {
				PresentationInfo info = PresentationInfo.fromBundle(data
						.getBundleExtra("BasePresentationActivity.presentationInfo"));
				getPlaybackStateAdapter().dispatchState(info.state);
			}
			break;
		case REQUEST_OUTRO:
			// Only nextView is changed here; onResume, which follows the activity result, displays
			// it.
			if (resultCode == RESULT_OK) {
				getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
			} else {
				nextView = NextView.OPTIONS;
			}
			break;
		}

	}

	@Override
	protected SACOPresentation getPresentation() {
		return presentation;
	}

	@Override
	protected PlaybackStateAdapter getPlaybackStateAdapter() {
		// Created lazily on first use; the subclass intercepts states instead of forwarding them
		// all unchanged.
		if (playbackStateAdapter == null) {
			playbackStateAdapter = new PlaybackStateAdapter(this,
					getDocumentIdentifier(), presentation.getIdentifier()) {
				@Override
				public void setState(PresentationState state) {
					switch (state) {

					// Finished or skipped content is recorded as the current state and handled
					// locally rather than dispatched.
					case COMPLETE:
					case SKIPPED:
						this.currentState = state;
						handleFinishedPresenting(state);
						break;
					case CANCELED:
					case ERROR:
						// A cancel or error before any completed run is passed on; after one, a
						// presentation with a summary returns to it.
						if (!playedOnce) {
							dispatchState(state);
						} else if (showSummary) {
							nextView = NextView.SUMMARY;
							displayNextView();
						} else {
							dispatchState(state);
						}
						break;
					default:
						dispatchState(state);
						break;
					}
				}
			};
		}
		return playbackStateAdapter;
	}

	/**
	 * Picks the step after the content, in priority order: options if additional presentations
	 * exist, else summary, else outro or finish when auto-dismissing or skipped, else options or
	 * summary. Example: no additional presentations, autoStart true, autoDismiss false, outro
	 * present gives OPTIONS, whose continue button opens the outro.
	 */
	private void handleFinishedPresenting(PresentationState state) {
		playedOnce = true;
		if (presentation.getAdditionalPresentations().size() > 0) {
			nextView = NextView.OPTIONS;
		} else if (showSummary) {
			nextView = NextView.SUMMARY;
		} else if (presentation.getAutoDismiss()
				|| state == PresentationState.SKIPPED) { // FIXME Do we have to check for
											// the skipped state here?
			if (presentation.getOutro() != null) {
				nextView = NextView.OUTRO;
			} else {
				// No outro to show, so the final state is passed on and nothing further is
				// displayed.
				getPlaybackStateAdapter().dispatchState(state);
				return;
			}
		} else {
			if (presentation.getOutro() != null) {
				nextView = NextView.OPTIONS;
			} else {
				nextView = NextView.SUMMARY;
			}
		}
		displayNextView();
	}

	public void skipToContent() {
		nextView = NextView.CONTENT;
	}

	private void displayNextView() {
		switch (nextView) {
		case INTRO:
			displayIntro();
			break;
		case SUMMARY:
			displaySummaryView();
			break;
		case CONTENT:
			displayContents();
			break;
		case OPTIONS:
			displayOptionsView();
			break;
		case OUTRO:
			displayOutro();
			break;
		default: {
			getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
		}
		}
	}

	private void displayIntro() {
		startActivityForResult(GuidingPresentationActivity.createIntroIntent(
				this, presentation.getIntro(), getDocumentIdentifier()),
				REQUEST_INTRO);

	}

	private void displayOutro() {
		SACOGuidingPresentation outro = presentation.getOutro();
		// Callers such as the options continue button may reach this without an outro; nothing
		// happens then.
		if (outro == null) {
			return;
		}
		// Passes the document, language and outro presentation info under the same keys the intro
		// result is read with in onActivityResult.
		Intent outroIntent = new Intent(this,
				GuidingPresentationActivity.class)
				.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
				.putExtra("SOPHiABaseActivity.documentLanguage",
						presentation.getLanguage().getLangCode())
				.putExtra("BasePresentationActivity.presentationInfo",
						new PresentationInfo(outro).getBundle());
		startActivityForResult(outroIntent, REQUEST_OUTRO);
	}

	private void displayAdditionalPresentation(SACOAdditionalPresentation p) {
		Intent additionalPresentationIntent = new Intent(this,
				AdditionalPresentationActivity.class)
				.putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
				.putExtra("SOPHiABaseActivity.documentLanguage", p.getLanguage().getLangCode())
				.putExtra("BasePresentationActivity.presentationInfo",
						new PresentationInfo(p).getBundle());
		// Started without a result request; on return onResume redisplays the still-current
		// nextView, normally OPTIONS.
		startActivity(additionalPresentationIntent);
	}

	private void displayContents() {
		// Content is shown in the presentation's own orientation, while summary and options force
		// portrait after releasing the viewer.
		adjustOrientationToPresentation(presentation);
		createPresentableViewer();
		startOrResumePlayback();
	}

	private void displaySummaryView() {
		cleanupPresentableViewer();
		requestOrientation(ActivityOrientation.PORTRAIT);
		System.out.println("Summary view not implemented yet"); // TODO Implement
																// summary view

		Toast.makeText(this, "Summary view not implemented yet",
				Toast.LENGTH_SHORT).show();
		setContentView(R.layout.navigation_with_content);
		ViewGroup contentContainer = (ViewGroup) findViewById(R.id.content_container);

		// Start Button
		final SegmentedButton start = new SegmentedButton(this);
		start.setText("Start");
		start.setStyle(SegmentedButton.Style.BLUE);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows content directly without changing nextView, so a later onResume displays
				// the summary again.
				displayContents();
			}
		});
		contentContainer.addView(start);
	}

	private void displayOptionsView() {
		cleanupPresentableViewer();
		requestOrientation(ActivityOrientation.PORTRAIT);

		setContentView(R.layout.options_view);
		ListView guidingList = (ListView) findViewById(R.id.guiding_list);

		// TODO Show a more appropriate view when nothing is to be displayed
		// ListView should be in GONE mode in this case.
		List<SACOAdditionalPresentation> additionalPresentations = presentation
				.getAdditionalPresentations();

		// FIXME Make the sort order configurable in the model or via some UI.
		Collections.sort(additionalPresentations,
				ModelUtil.DEFAULT_ENTITY_COMPARATOR);
		// Each additional presentation appears as a button labelled with its display name; a tap
		// opens it via displayAdditionalPresentation.
		guidingList.setAdapter(new ButtonAdapter<SACOAdditionalPresentation>(
				additionalPresentations) {
			@Override
			protected String getItemName(SACOAdditionalPresentation item) {
				return item.getDisplayName();
			}
		});
		guidingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				displayAdditionalPresentation((SACOAdditionalPresentation) parent
						.getItemAtPosition(position));

			}
		});

		SegmentedButton continueButton = (SegmentedButton) findViewById(R.id.continue_button);
		continueButton.setText(getString("summary.button.guiding_content.title"));
		// Without an outro the continue button is hidden but still takes up its layout space.
		if (presentation.getOutro() == null) {
			continueButton.setVisibility(View.INVISIBLE);
		} else {
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayOutro();
				}
			});
		}

		SegmentedButton repeatButton = (SegmentedButton) findViewById(R.id.repeat_button);
		repeatButton.setText(getString("summary.button.repeat.title"));
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeat replays the content; a later completion passes through
				// handleFinishedPresenting again.
				nextView = NextView.CONTENT;
				displayNextView();
			}
		});

		NavigationBar navigation = (NavigationBar) findViewById(R.id.navigation_bar);
		navigation.setTitle(presentation.getDisplayName());
		// In museum mode the battery indicator is also shown on this screen.
		if (AppState.inMuseumMode(this)) {
			displayBattery();
		}
		navigation.setButtonVisibility(NavigationBar.LEFT_BUTTON, true);
		navigation.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns to the summary when there is one; otherwise it ends the whole
				// presentation as complete.
				if (showSummary) {
					nextView = NextView.SUMMARY;
					displayNextView();
				} else {
					getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
				}
			}
		});

	}

	/**
	 * Steps a standard presentation can show; displayNextView maps each one to its display method.
	 */
	private enum NextView {
		INTRO, SUMMARY, CONTENT, OPTIONS, OUTRO
	}

}
