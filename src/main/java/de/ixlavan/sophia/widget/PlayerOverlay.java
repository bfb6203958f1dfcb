/*
 * Builds a playback overlay that inflates its layout and wires the play, seek, volume and
 * navigation controls. It then shows or hides a configurable group of views with animations.
 * setConfiguration reads an OverlayConfig and an attribute provider, and adds every section marked
 * autoHide to autoHideComponents. toggleWithAnimation animates that group, and the animation end
 * listeners call applyVisibility, the only place isVisible changes. While playing, a delayed
 * MSG_AUTOHIDE message hides the overlay after FADE_DELAY; touching the seek or volume bar cancels
 * it until the touch ends. setIsPlaying dereferences config, so setConfiguration must have
 * supplied a non-null config before play state changes.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.OverlayConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class PlayerOverlay extends RelativeLayout {
	// Autohide delay in milliseconds
	private static final long FADE_DELAY = 3000;
	// Use at least 100 levels for the volume bar
	private static final int MIN_VOLUME_STEPS = 100;

	private static final String LOG_TAG = "PlayerOverlay";
	/**
	 * The only message code AutohideHandler acts on. startAutohide removes any pending copy before
	 * sending, so at most one is queued.
	 */
	private static final int MSG_AUTOHIDE = 1;

	/**
	 * Filled only by initOverlayComponents. Every show or hide animation and applyVisibility
	 * iterate over this list, so a view never added keeps the visibility it was given during
	 * setup.
	 */
	private final List<View> autoHideComponents = new LinkedList<>();
	private Handler handler;
	private Animation overlayShowAnimation;
	private Animation overlayHideAnimation;
	private View playerControls;
	private View playerButtons;
	private FontIcon togglePlayButton;
	private TextView elapsedTime;
	private TextView remainingTime;
	private SeekBar seekBar;
	private SeekBar volumeBar;
	private VolumeController volumeController;
	/**
	 * Track length in milliseconds. It is also the seek bar maximum, so seek progress values are
	 * positions in milliseconds.
	 */
	private int playDuration;
	/**
	 * Last volume in controller units. It is compared on every drag so that setVolume is called
	 * only when the rounded level actually changes.
	 */
	private int lastVolumeLevel;
	/**
	 * Volume bar steps per controller step. For example, a controller maximum of 15 gives 100 / 15
	 * ≈ 6.667.
	 */
	private double volumeStepScale;
	private OnTogglePlayListener togglePlayListener;
	private OnSeekListener seekListener;
	private View overlayContainer;
	private View followUpView;
	private NavigationBar navigationBar;
	private OnPlaybackSkippedListener playbackSkippedListener;
	private OnPlaybackCancelledListener playbackCancelledListener;
	private OnPlaybackRestartedListener playbackRestartedListener;
	private InputOverride inputOverride;
	private VolumeController.VolumeChangeListener volumeListener;
	/**
	 * True from the start of a show or hide animation until its end listener runs. While true,
	 * toggle requests are ignored.
	 */
	private boolean isAnimating = false;
	private boolean isPlaying = false;
	/**
	 * Starts true, but initOverlayComponents ends by applying INVISIBLE, so a configured overlay
	 * begins hidden.
	 */
	private boolean isVisible = true;
	/**
	 * Cleared during animations so onTouchEvent swallows every touch, including clicks that would
	 * toggle again.
	 */
	private boolean touchInputEnabled = true;
	private OverlayConfig config;
	private OverlayAttributeProvider attributeProvider;
	private View volumeControls;
	private View seekControls;
	/**
	 * Set to true once the overlay container layout has been
	 * re-requested on the first toggle of the overlay.
	 */
	private boolean visibilityHackApplied = false;

	public static interface OnSeekListener {
		void startSeek();
		void seekTo(int progress);
		void endSeek();
	}

	public static interface OnSkipForwardListener {
		void onSkipForward();
	}

	public static interface OnSkipBackwardListener {
		void onSkipBackward();
	}

	public static interface OnTogglePlayListener {
		boolean onTogglePlay();
	}

	public static interface OnVolumeChangeListener {
		void onVolumeChange(int volume);
	}

	public static interface OnPlaybackSkippedListener {
		void onPlaybackSkipped();
	}

	public static interface OnPlaybackCancelledListener {
		void onPlaybackCancelled();
	}

	public static interface OnPlaybackRestartedListener {
		void onPlaybackRestarted();
	}

	public static interface OverlayAttributeProvider {
		String getOverlayAttribute(String key);
		String getFollowUpTitle();
		File getFollowUpImagePath();
	}

	/**
	 * Hook that gets the first chance at touches while the overlay is hidden, and is told about
	 * each toggle. setInputOverride attaches it to the overlay and detaches it again.
	 */
	public static abstract class InputOverride {
		private boolean enabled;
		private PlayerOverlay playerOverlay;

		{
			// Overrides start enabled; setEnabled(false) makes the overlay skip both callbacks.
			this.enabled = true;
		}

		PlayerOverlay getPlayerOverlay() {
			return playerOverlay;
		}

		void setPlayerOverlay(PlayerOverlay playerOverlay) {
			this.playerOverlay = playerOverlay;
		}

		/**
		 * Allows to temporarily disable effects of this override.
		 */
		void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		boolean isEnabled() {
			return enabled;
		}

		abstract boolean onTouchEvent(MotionEvent event);

		abstract void onToggleOverlay(boolean overlayVisible);
	}

	/**
	 * Holds the overlay weakly so a queued delayed message does not keep the view alive. If the
	 * overlay has been collected, the message is dropped.
	 */
	private static class AutohideHandler extends Handler {
		private final WeakReference<PlayerOverlay> overlayRef;

		public AutohideHandler(PlayerOverlay overlay) {
			this.overlayRef = new WeakReference<>(overlay);
		}

		public void handleMessage(Message message) {
			switch(message.what) {
				case MSG_AUTOHIDE:
					PlayerOverlay overlay = overlayRef.get();
					if (overlay != null) {
						// hide only toggles when the overlay is visible and not animating, so a
						// late message is harmless.
						overlay.hide();
					}
					break;
				default:
					Log.e(LOG_TAG, "Unknown message type: " + message.toString());
					break;
			}
		}
	}

	public PlayerOverlay(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		inflate(getContext(), R.layout.player_overlay, this);
		// In the layout editor every field below stays null.
		if (isInEditMode()) {
			// The remaining initialization will only be done at runtime;
			// We only need immediate support for attribute setup
			return;
		}

		// Created on the constructing thread's looper. updateProgress relies on this handler to
		// reach that thread.
		handler = new AutohideHandler(this);

		overlayContainer = findViewById(R.id.player_overlay);

		/*
		 * Setup buttons
		 */
		playerControls = overlayContainer.findViewById(R.id.player_controls);
		playerButtons = overlayContainer.findViewById(R.id.player_buttons);

		togglePlayButton = (FontIcon) playerButtons.findViewById(R.id.play_button);
		togglePlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (togglePlayListener != null) {
					// The listener returns the new play state. setIsPlaying then switches the icon
					// and starts or cancels autohide.
					setIsPlaying(togglePlayListener.onTogglePlay());
				}
			}
		});

		navigationBar = (NavigationBar) overlayContainer.findViewById(R.id.navigation_bar);
		// Only the left button is shown; it reports cancellation.
		navigationBar.setVisibleButtons(NavigationBar.LEFT_BUTTON);
		navigationBar.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (playbackCancelledListener != null) {
					playbackCancelledListener.onPlaybackCancelled();
				}
			}
		});

		/*
		 * Setup seekbar
		 */
		seekControls = overlayContainer.findViewById(R.id.seek_controls);
		elapsedTime = (TextView) seekControls.findViewById(R.id.time_elapsed);
		remainingTime = (TextView) seekControls.findViewById(R.id.time_remaining);
		seekBar = (SeekBar) seekControls.findViewById(R.id.seek_bar);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Undoes the mute from the start of the touch, restarts the hide timer only while
				// playing, then reports the end of the seek.
				if (volumeController != null) {
					volumeController.unmute();
				}
				if (isPlaying) {
					startAutohide();	
				}

				if (seekListener != null) {
					seekListener.endSeek();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Immediately silence playback
				if (volumeController != null) {
					volumeController.mute();
				}
				// Stop any scheduled autohide
				handler.removeMessages(MSG_AUTOHIDE);
				if (seekListener != null) {
					seekListener.startSeek();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic changes, such as those from updateProgress, are not echoed back to
				// the seek listener as seeks.
				if (fromUser) {
					updateTimeDisplay(progress);
					if (seekListener != null) {
						seekListener.seekTo(progress);
					}
				}
			}
		});

		/*
		 * Setup volume controls
		 */
		volumeControls = overlayContainer.findViewById(R.id.volume_controls);
		volumeBar = (SeekBar) volumeControls.findViewById(R.id.volume_control);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				// This maps the volume bar progress back to the volume controller range
				int scaledVolume = (int) Math.round(progress / volumeStepScale);
				// Dragging within one controller step produces the same rounded level, so the
				// controller is not called again for it.
				if (scaledVolume != lastVolumeLevel) {
					lastVolumeLevel = scaledVolume;
					if (volumeController != null) {
						volumeController.setVolume(scaledVolume);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(MSG_AUTOHIDE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isPlaying) {
					startAutohide();
				}
			}
		});

		volumeListener = new VolumeController.VolumeChangeListener() {
			@Override
			public boolean onVolumeChange(int currentVolume) {
				// Keeps the drag comparison in step with volume changes made outside the overlay.
				lastVolumeLevel = currentVolume;
				// This maps the actual volume to the volume bar range
				volumeBar.setProgress((int) Math.round(currentVolume * volumeStepScale));
				return true;
			}
		};

		/*
		 * Toggle the overlay on clicks on the overlay itself
		 */
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle visibility of the player overlay itself
				handler.removeMessages(MSG_AUTOHIDE);
				// If playback is running, the show or hide end listener schedules autohide again.
				toggleWithAnimation();
			}
		});

		overlayShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_show);
		overlayHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_hide);
		// Both animations share one pattern: the start blocks input and toggles, and the end
		// applies the final visibility and re-enables touch.
		overlayHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				onOverlayAnimationStarted();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				onOverlayHideAnimationEnded();
			}
		});
		overlayShowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				onOverlayAnimationStarted();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				onOverlayShowAnimationEnded();
			}
		});
	}

	void onOverlayAnimationStarted() {
		isAnimating = true;
		touchInputEnabled = false;
	}

	/**
	 * Runs when a hide finishes: marks the overlay invisible and restores touch input.
	 */
	void onOverlayHideAnimationEnded() {
		applyVisibility(View.INVISIBLE);
		// A follow-up that is not in autoHideComponents is untouched by applyVisibility, so it is
		// hidden here explicitly.
		if (followUpView != null && !config.followUp.autoHide) {
			followUpView.setVisibility(View.INVISIBLE);
		}
		isAnimating = false;
		if (isPlaying) {
			startAutohide();
		}
		touchInputEnabled = true;
	}

	/**
	 * Runs when a show finishes. A follow-up that is not auto-hidden is revealed here only while
	 * paused, because during playback the autohide timer is scheduled instead.
	 */
	void onOverlayShowAnimationEnded() {
		applyVisibility(View.VISIBLE);
		isAnimating = false;
		if (isPlaying) {
			startAutohide();
		} else if (followUpView != null && !config.followUp.autoHide) {
			followUpView.setVisibility(View.VISIBLE);
		}
		touchInputEnabled = true;
	}

	/**
	 * A null config skips building, leaving the inflated layout as it is.
	 */
	public void setConfiguration(OverlayConfig config, OverlayAttributeProvider attributeProvider) {
		this.config = config;
		this.attributeProvider = attributeProvider;
		if (config != null) {
			// This is only applicable for real overlay
			initOverlayComponents();
		}
	}

	/**
	 * For each section, an absent config makes the view GONE and stops it drawing. A present
	 * config makes it VISIBLE and adds it to autoHideComponents when autoHide is set.
	 */
	private void initOverlayComponents() {
		if (config.navigation != null) {
			navigationBar.setVisibility(View.VISIBLE);
			String title = attributeProvider.getOverlayAttribute(config.navigation.titleProperty);
			navigationBar.setTitle(title);
			if (config.navigation.autoHide) {
				autoHideComponents.add(navigationBar);
			}
		} else {
			navigationBar.setVisibility(View.GONE);
			navigationBar.setWillNotDraw(true);
		}

		if (config.volume != null) {
			volumeControls.setVisibility(View.VISIBLE);
			if (config.volume.autoHide) {
				autoHideComponents.add(volumeControls);
			}
		} else {
			volumeControls.setVisibility(View.GONE);
			volumeControls.setWillNotDraw(true);
		}

		if (config.controls != null) {
			playerControls.setVisibility(View.VISIBLE);

			switch (config.controls.buttonSetting) {
				case HIDDEN:
					// With hidden buttons, setIsPlaying stores the state but skips the icon and
					// the autohide update.
					playerButtons.setVisibility(View.GONE);
					playerButtons.setWillNotDraw(true);
					break;
				default:
					playerButtons.setVisibility(View.VISIBLE);
					break;
			}

			switch(config.controls.seekbarSetting) {
				case HIDDEN:
					seekControls.setVisibility(View.GONE);
					seekControls.setWillNotDraw(true);
					break;
				case DISABLED:
					// DISABLED keeps the bar showing progress but takes no input and hides the
					// thumb with a transparent drawable.
					seekBar.setVisibility(View.VISIBLE);
					seekBar.setEnabled(false);
					seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
					break;
				default:
					seekBar.setVisibility(View.VISIBLE);
					break;
			}

			if (config.controls.autoHide) {
				autoHideComponents.add(playerControls);
			}
		} else {
			playerControls.setVisibility(View.GONE);
			playerControls.setWillNotDraw(true);
		}

		if (config.followUp != null) {
			// The stub is replaced by whichever follow-up layout is chosen below, and followUpView
			// refers to the inflated result.
			ViewStub followUpDialog = (ViewStub) findViewById(R.id.followup_dialog);
			boolean defaultFollowUp;
			switch (config.followUp.type) {
				case POPUP: {
					File previewImage = attributeProvider != null ? attributeProvider.getFollowUpImagePath() : null;
					// A popup needs a preview image. Without one, the simple layout is used and
					// defaultFollowUp is set so that only the play button gets wired.
					if (previewImage != null) {
						// Use the popup layout if a preview image is available
						followUpDialog.setLayoutResource(R.layout.followup_dialog);
						followUpView = followUpDialog.inflate();

						if (config.followUp != null && config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
							ImageView previewImageView = (ImageView) followUpView.findViewById(R.id.followup_preview_image);

							Picasso.with(getContext()).
											load(previewImage).
											into(previewImageView);

							TextView previewTitleView = (TextView) followUpView.findViewById(R.id.followup_preview_name);
							String previewTitle = attributeProvider.getFollowUpTitle();
							// A missing title shows as empty text.
							if (previewTitle == null) {
								previewTitle = "";
							}
							previewTitleView.setText(previewTitle);
						}
						defaultFollowUp = false;
					} else {
						// Fall back to the simple follow up if there is no image to be used
						followUpDialog.setLayoutResource(R.layout.simple_follow_up);
						followUpView = followUpDialog.inflate();
						defaultFollowUp = true;
					}
					break;
				}
				default:
					followUpDialog.setLayoutResource(R.layout.simple_follow_up);
					followUpView = followUpDialog.inflate();
					// For non-popup types, initializeFollowUpDialog returns after the play button
					// regardless of this flag, because the type check also stops it.
					defaultFollowUp = false;
					break;
			}

			initializeFollowUpDialog(defaultFollowUp);
			// An auto-hidden follow-up fades with the rest. Otherwise it starts invisible and is
			// driven only by the show and hide end handlers, and animated only while paused.
			if (config.followUp.autoHide) {
				autoHideComponents.add(this.followUpView);
			} else {
				followUpView.setVisibility(View.INVISIBLE);
			}
		}

		if (config.labels != null) {
			ViewGroup autoHideLabels = (ViewGroup) overlayContainer.findViewById(R.id.overlay_autohide_labels);
			ViewGroup staticLabels = (ViewGroup) overlayContainer.findViewById(R.id.overlay_static_labels);

			Context context = getContext();

			// Each configured label becomes a bold TextView. The size enum maps to 10, 18, 28 or
			// 38 scaled pixels, and any other size keeps the default text size.
			for(OverlayConfig.OverlayLabelConfig labelConfig : config.labels) {
				TextView label = new TextView(context); 
				label.setTypeface(Typeface.DEFAULT_BOLD);
				label.setMaxLines(labelConfig.maxLines);
				label.setTextColor(labelConfig.color);

				switch(labelConfig.size) {
					case MINI:
						label.setTextSize(10);
						break;
					case NORMAL:
						label.setTextSize(18);
						break;
					case LARGE:
						label.setTextSize(28);
						break;
					case JUMBO:
						label.setTextSize(38);
						break;
				}

				// The label text is looked up by attribute name through the provider.
				label.setText(attributeProvider.getOverlayAttribute(labelConfig.attributeName));

				if (labelConfig.autoHide) {
					autoHideLabels.addView(label);
				} else {
					staticLabels.addView(label);
				}
			}

			// Only the container is added to autoHideComponents, so all auto-hiding labels fade as
			// one view.
			if (autoHideLabels.getChildCount() > 0) {
				autoHideLabels.setVisibility(View.VISIBLE);
				autoHideComponents.add(autoHideLabels);
			}
			if (staticLabels.getChildCount() > 0) {
				staticLabels.setVisibility(View.VISIBLE);
				// Since static labels are always visible if not hidden
				// there is no need to add them to autoHideComponents
			}
		}

		/* By default, hide the whole overlay aside of controls that are
		 * marked as "always visible".
		 */
		applyVisibility(View.INVISIBLE);
	}

	public void setDetailText(String text) {
		navigationBar.setDetailText(text);
	}

	/**
	 * Swaps the controller and moves volumeListener from the old one to the new one, so external
	 * changes are reported only from the current controller.
	 */
	public void setVolumeController(VolumeController volumeController) {
		// Detach an old listener if previously set
		if (this.volumeController != null) {
			this.volumeController.removeVolumeChangeListener(volumeListener);
		}

		this.volumeController = volumeController;
		if (this.volumeController != null) {
			// The volume controller may only offer a few actual volume steps
			// but we want to setup a volume bar with a minimum number of levels
			int maxVolume = this.volumeController.getMaxVolume();
			// Examples: maxVolume 15 gives 100 bar steps and scale 6.667; maxVolume 200 gives 200
			// steps and scale 1.0.
			int volumeSteps = Math.max(maxVolume, MIN_VOLUME_STEPS);
			volumeStepScale = volumeSteps / (double) maxVolume;
			lastVolumeLevel = this.volumeController.getVolume();

			volumeBar.setMax(volumeSteps);
			volumeBar.setProgress((int) Math.round(lastVolumeLevel * volumeStepScale));

			// Listen to external modifications of the volume settings
			this.volumeController.addVolumeChangeListener(volumeListener);
		}
	}

	/**
	 * Also the seek bar maximum, so seek progress is a position in milliseconds.
	 */
	public void setPlayDuration(int duration) {
		this.playDuration = duration;
		seekBar.setMax(duration);
	}

	public void setTogglePlayListener(OnTogglePlayListener listener) {
		this.togglePlayListener = listener;
	}

	public void setSeekListener(OnSeekListener listener) {
		this.seekListener = listener;
	}

	public void setOnPlaybackSkippedListener(OnPlaybackSkippedListener listener) {
		playbackSkippedListener = listener;
	}

	public void setOnPlaybackCancelledListener(OnPlaybackCancelledListener listener) {
		playbackCancelledListener = listener;
	}

	public void setOnPlaybackRestartedListener(OnPlaybackRestartedListener listener) {
		playbackRestartedListener = listener;
	}

	/**
	 * The play button is always wired to report a skip. The image, close and repeat buttons exist
	 * only in the popup layout, so they are wired only for a non-simple popup.
	 */
	private void initializeFollowUpDialog(boolean simple) {
		// Handles click on the associated info panel or play button
		OnClickListener playClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackSkippedListener != null) {
					playbackSkippedListener.onPlaybackSkipped();
				}
			}
		};

		View playButton = followUpView.findViewById(R.id.followup_play_button);
		playButton.setOnClickListener(playClickListener);

		if (simple || config.followUp.type != OverlayConfig.FollowUpType.POPUP) {
			return;
		}

		View previewImage = followUpView.findViewById(R.id.followup_preview_image);
		previewImage.setOnClickListener(playClickListener);

		View closeButton = followUpView.findViewById(R.id.followup_close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleWithAnimation();
			}
		});

		View restartButton = followUpView.findViewById(R.id.followup_repeat_button);
		restartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackRestartedListener != null) {
					// Hides the overlay before notifying, and only when a restart listener is set.
					hide();
					playbackRestartedListener.onPlaybackRestarted();
				}
			}
		});
	}

	/**
	 * Does nothing when the state is unchanged, so repeated calls do not reset the autohide timer.
	 */
	public void setIsPlaying(boolean isPlaying) {
		if (this.isPlaying == isPlaying) {
			return;
		}

		this.isPlaying = isPlaying;
		if (config.controls == null || config.controls.buttonSetting == OverlayConfig.ControlsButtonSetting.HIDDEN) {
			// Ignore state updates on invisible button
			return;
		}

		if (isPlaying) {
			togglePlayButton.setText(R.string.icon_pause);
			togglePlayButton.setContentDescription(getResources().getString(R.string.describe_player_pause));
			startAutohide();
		} else {
			togglePlayButton.setText(R.string.icon_play);
			togglePlayButton.setContentDescription(getResources().getString(R.string.describe_player_play));
			// Pausing cancels any pending hide, so the overlay stays up while paused.
			handler.removeMessages(MSG_AUTOHIDE);
		}
	}

	/**
	 * The follow-up appears only when one was built and its config asks for autoShow.
	 */
	public void onPlaybackCompleted() {
		// Playback completed, so update UI to show "paused" state and show the overlay
		setIsPlaying(false);
		if (followUpView != null && config.followUp.autoShow) {
			// Toggle overlay if configured
			show();
		}
	}

	/**
	 * @return <code>true</code> if this view currently shows the player overlay.
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Posts to the handler, so callers may be on another thread. The change is not marked as
	 * coming from the user, so the seek listener is not notified.
	 */
	protected void updateProgress(final int progress, final boolean updateTime) {
		// Make sure that progress updates are executed on the UI thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(progress);
				if (updateTime) {
					updateTimeDisplay(progress);
				}
			}
		});
	}

	/**
	 * hide and show are no-ops while animating or when the overlay is already in the requested
	 * state.
	 */
	public void hide() {
		if (!isAnimating && isVisible) {
			toggleWithAnimation();
		}
	}

	public void show() {
		if (!isAnimating && !isVisible) {
			toggleWithAnimation();
		}
	}

	/**
	 * Chooses the direction from isVisible, which changes only when the animation ends. A second
	 * call before then is ignored through isAnimating.
	 */
	private void toggleWithAnimation() {
		// Ignore toggle requests during animation
		if (isAnimating) {
			return;
		}

		// Notify the input override about the new visibility of the overlay
		if (inputOverride != null && inputOverride.isEnabled()) {
			// Receives the visibility the overlay is about to reach, not the current one.
			inputOverride.onToggleOverlay(!isVisible);
		}

		Animation animation = isVisible ? overlayHideAnimation : overlayShowAnimation;
		for(View autoHideComponent : autoHideComponents) {
			autoHideComponent.startAnimation(animation);
		}
		// Follow ups that are not auto-hidden are only animated while playback is paused
		if (!this.isPlaying && followUpView != null && !config.followUp.autoHide) {
			followUpView.startAnimation(animation);
			overlayContainer.requestLayout();
		}

		// Request a new layout once to make sure that the
		// calculated layouts appear correct in the UI.
		if (!visibilityHackApplied) {
			overlayContainer.requestLayout();
			visibilityHackApplied = true;
		}
	}

	/**
	 * Clears the back reference on the previous override so it no longer points at this overlay.
	 */
	public void setInputOverride(InputOverride inputOverride) {
		if (this.inputOverride != null) {
			this.inputOverride.setPlayerOverlay(null);
		}

		this.inputOverride = inputOverride;
		if (this.inputOverride != null) {
			this.inputOverride.setPlayerOverlay(PlayerOverlay.this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never allow any touch events while animating
		if (!touchInputEnabled) {
			return true;
		}

		// If overlay is not visible let input override handle the touch event first
		if (!isVisible && !isAnimating && inputOverride != null && inputOverride.isEnabled()) {
			if (inputOverride.onTouchEvent(event)) {
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * isVisible becomes true only for VISIBLE; both INVISIBLE and GONE count as hidden.
	 */
	private void applyVisibility(int visibility) {
		for (View autoHideComponent : autoHideComponents) {
			autoHideComponent.setVisibility(visibility);
		}
		isVisible = (visibility == View.VISIBLE);
	}

	/**
	 * Each call restarts the full FADE_DELAY countdown, because the pending message is removed
	 * first.
	 */
	public void startAutohide() {
		// Do not schedule autohide if no overlay is visible
		if (!isVisible) {
			return;
		}

		handler.removeMessages(MSG_AUTOHIDE);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTOHIDE), FADE_DELAY);
	}

	/**
	 * Example: position 125000 with duration 600000 shows "02:05" and "-07:55". Minutes are taken
	 * modulo 60, so 3725000 ms also shows "02:05".
	 */
	private void updateTimeDisplay(int position) {
		StringBuilder text = new StringBuilder(6);
		text.append(String.format("%02d:%02d", (position / 1000 / 60) % 60, (position / 1000) % 60));
		elapsedTime.setText(text.toString());

		text.setLength(0);
		text.append(String.format("-%02d:%02d", ((playDuration - position) / 1000 / 60) % 60, ((playDuration - position) / 1000) % 60));
		remainingTime.setText(text.toString());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Reset controller state, to make sure future updates work as expected
		super.onDetachedFromWindow();
		isAnimating = false;
		handler.removeMessages(MSG_AUTOHIDE);
	}
}
