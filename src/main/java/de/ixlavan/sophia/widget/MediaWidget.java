/*
 * Wraps an Android MediaPlayer in a layout that holds a subclass-supplied display view and a
 * PlayerOverlay of controls, and tracks the player's lifecycle in its own PlayerState because
 * every player call is only legal in certain states. restore builds a fresh player and display,
 * loads the source, then replays the saved paused flag, a play request and a seek position;
 * suspend records the paused flag and position, then releases the player. Play and pause requests
 * made before the subclass reports a ready display through displayInited are held in the queued
 * flags and replayed by applyQueuedStates. While playing, a background thread pushes the position
 * to the overlay every half second.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.presentation.PlaybackStateListener;

import java.io.IOException;

public abstract class MediaWidget extends RelativeLayout implements ContentPlayer {

	private static final String LOG_TAG = "MediaWidget";

	/**
	 * Set by displayInited and cleared when the display is removed; play only reaches
	 * startPlayback from INITIALIZED once this is true.
	 */
	private boolean isDisplayInited = false;

	/**
	 * Plays media.
	 */
	private MediaPlayer mediaPlayer;

	private View display;

	private PlayerOverlay overlay;
	/**
	 * True between the overlay's startSeek and endSeek; the progress thread skips its updates
	 * while it is set so the bar is not moved under the user's drag.
	 */
	private boolean isSeeking = false;

	private Uri mediaSource;

	/**
	 * Replaced each time playback starts, and the previous one is interrupted first, so these
	 * paths leave one updater running.
	 */
	private Thread updateThread;

	protected enum PlayerState {
		NONE, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END
	}

	/**
	 * Every call into mediaPlayer is guarded by this value, since MediaPlayer throws
	 * IllegalStateException when called in the wrong state.
	 */
	private PlayerState currentState = PlayerState.NONE;

	private PlaybackStateListener playbackStateListener = null;
	protected boolean isPlayQueued = false;
	protected boolean isPauseQueued = false;
	/**
	 * Position in milliseconds that the next startPlayback applies; zero means none. seekTo stores
	 * it here while the player cannot seek yet.
	 */
	private int seekPosition = 0;
	/**
	 * True when restored from a non-fresh state, so startPlayback does not report
	 * onPlaybackStarted again.
	 */
	private boolean isResumed = false;

	public MediaWidget(Context context) {
		super(context);
		initOverlay();
		setKeepScreenOn(true);
	}

	public MediaWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOverlay();
		setKeepScreenOn(true);
	}

	public MediaWidget(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initOverlay();
		setKeepScreenOn(true);
	}
	
	private LayoutParams createLayoutParams(){
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		return params;
	}

	protected abstract View createDisplay();

	/**
	 * For a VideoSurface the player renders into its holder and forwards video size changes so the
	 * surface can resize. Any queued play or pause then runs.
	 */
	protected void displayInited() {
		if (display instanceof VideoSurface) {
			mediaPlayer.setDisplay(((VideoSurface) display).getHolder());
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					((VideoSurface) display).setVideoSize(width, height);
				}
			});
		}

		isDisplayInited = true;

		applyQueuedStates();
	}

	/**
	 * Both flags start playback first, because pausing needs a prepared and started player; a
	 * queued pause then pauses right away. A saved paused state sets both, so the player prepares,
	 * starts, seeks, then pauses.
	 */
	private void applyQueuedStates() {
		if (isPlayQueued || isPauseQueued) {
			isPlayQueued = false;
			startPlayback();
			if (isPauseQueued) {
				isPauseQueued = false;
				pause();
				invalidate();
			}
		}
	}

	public boolean isDisplayInited() {
		return isDisplayInited;
	}

	private void initOverlay() {
		if (isInEditMode()) {
			return;
		}
		if (overlay == null) {
			overlay = new PlayerOverlay(getContext());
			// The returned boolean tells the overlay whether playback is now running: STARTED
			// leads to pause and false.
			overlay.setTogglePlayListener(new PlayerOverlay.OnTogglePlayListener() {
				@Override
				public boolean onTogglePlay() {
					switch (currentState) {
					case INITIALIZED:
					case PAUSED:
						play();
						return true;
					case STARTED:
						pause();
						return false;
					case PLAYBACK_COMPLETED:
						// After completion the player is already prepared, so startPlayback skips
						// prepare and starts again.
						isPlayQueued = true;
						applyQueuedStates();
						return true;
					default:
						break;
					}
					return false;
				}
			});
			overlay.setSeekListener(new PlayerOverlay.OnSeekListener() {
				// endSeek resumes only if the player ran when the drag began; mediaPlayer.pause is
				// called directly, so currentState stays STARTED and the overlay still shows
				// playing.
				boolean wasPlaying = false;

				@Override
				public void startSeek() {
					isSeeking = true;
					if (currentState == PlayerState.STARTED) {
						wasPlaying = true;
						mediaPlayer.pause();
					}
				}

				@Override
				public void seekTo(int mms) {
					if (currentState == PlayerState.STARTED || currentState == PlayerState.PAUSED
							|| currentState == PlayerState.PLAYBACK_COMPLETED) {
						mediaPlayer.seekTo(mms);
					}
				}

				@Override
				public void endSeek() {
					isSeeking = false;
					if (wasPlaying) {
						wasPlaying = false;
						if (mediaPlayer != null)
							mediaPlayer.start();
					}
				}
			});
			overlay.setOnPlaybackSkippedListener(new PlayerOverlay.OnPlaybackSkippedListener() {

				@Override
				public void onPlaybackSkipped() {
					if (playbackStateListener != null) {
						playbackStateListener.onPlaybackSkipped();
					}
					// The player is released here, so this widget cannot play again until restore
					// builds a new one.
					cleanup();
				}
			});
			overlay.setOnPlaybackCancelledListener(new PlayerOverlay.OnPlaybackCancelledListener() {
				@Override
				public void onPlaybackCancelled() {
					stop();
				}
			});
			overlay.setOnPlaybackRestartedListener(new PlayerOverlay.OnPlaybackRestartedListener() {
				@Override
				public void onPlaybackRestarted() {
					seekTo(0);
					play();
				}
			});
		}
	}

	private void initMediaPlayer() {
		// Drops any earlier player and display first, so repeated restore calls do not stack
		// display views.
		cleanupMediaPlayer();

		display = createDisplay();
		display.setLayoutParams(createLayoutParams());

		boolean useEarpiece = getResources().getBoolean(R.bool.use_earpiece_for_audio);

		mediaPlayer = new MediaPlayer();
		// A resource flag picks the voice-call stream, which plays on the earpiece, or the music
		// stream.
		mediaPlayer.setAudioStreamType(useEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (updateThread != null)
					updateThread.interrupt();
				currentState = PlayerState.ERROR;
				if (playbackStateListener != null) {
					playbackStateListener.onPlaybackError();
				}
				Log.e(LOG_TAG, "Media player error while playing " + mediaSource.toString());
				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				currentState = PlayerState.PLAYBACK_COMPLETED;
				overlay.onPlaybackCompleted();
				if (playbackStateListener != null) {
					playbackStateListener.onPlaybackComplete();
				}
			}
		});

		addView(display);
		// The overlay is removed and added after the new display so it stays above it in drawing
		// order.
		if (overlay.getParent() == this) {
			removeView(overlay);
		}
		addView(overlay);
		overlay.setInputOverride(getInputOverride());
	}

	protected PlayerOverlay.InputOverride getInputOverride() {
		return null;
	}

	public void setPlaybackStateListener(PlaybackStateListener listener) {
		playbackStateListener = listener;
	}

	public void setMediaSource(Uri mediaSource) {
		this.mediaSource = mediaSource;
	}

	private void initMediaSource() {
		// reset returns the player to IDLE; with no source it stays IDLE and play then does
		// nothing.
		mediaPlayer.reset();
		currentState = PlayerState.IDLE;

		if (mediaSource == null)
			return;

		try {
			mediaPlayer.setDataSource(getContext(), mediaSource);

			currentState = PlayerState.INITIALIZED;
		} catch (IOException e) {
			if (updateThread != null)
				updateThread.interrupt();
			currentState = PlayerState.ERROR;
			e.printStackTrace();
			if (playbackStateListener != null) {
				playbackStateListener.onPlaybackError();
			}
		}
	}

	@Override
	public void play() {
		// PAUSED and PLAYBACK_COMPLETED can start directly; INITIALIZED still needs prepare in
		// startPlayback, which waits for the display. Any other state is ignored.
		if (currentState == PlayerState.PAUSED || currentState == PlayerState.PLAYBACK_COMPLETED) {
			mediaPlayer.start();
			currentState = PlayerState.STARTED;
			if (updateThread != null)
				updateThread.interrupt();
			updateThread = new Thread(progressUpdater);
			updateThread.start();
			overlay.setIsPlaying(true);
		} else if (currentState == PlayerState.INITIALIZED) {
			isPlayQueued = true;
			if (isDisplayInited) {
				applyQueuedStates();
			}
		}
	}

	private void startPlayback() {
		try {
			// prepare is synchronous and blocks the calling thread; after it the duration is known
			// for the overlay. Any exception from here on sets ERROR and notifies the listener.
			if (currentState == PlayerState.INITIALIZED) {
				mediaPlayer.prepare();
				currentState = PlayerState.PREPARED;
				overlay.setPlayDuration(mediaPlayer.getDuration());
			}
			if (seekPosition > 0) {
				mediaPlayer.seekTo(seekPosition);
				overlay.updateProgress(seekPosition, true);
				seekPosition = 0;
			}
			mediaPlayer.start();
			currentState = PlayerState.STARTED;

			if (!isResumed && playbackStateListener != null) {
				playbackStateListener.onPlaybackStarted();
			}

			// start update thread
			if (updateThread != null)
				updateThread.interrupt();
			updateThread = new Thread(progressUpdater);
			updateThread.start();

			overlay.setIsPlaying(true);
		} catch (Exception e) {
			if (updateThread != null)
				updateThread.interrupt();
			currentState = PlayerState.ERROR;
			e.printStackTrace();
			if (playbackStateListener != null) {
				playbackStateListener.onPlaybackError();
			}
		}
	}

	@Override
	public void stop() {
		// A second stop returns early, so onPlaybackCanceled fires once per playback.
		if (currentState == PlayerState.STOPPED || currentState == PlayerState.END) {
			return;
		}
		currentState = PlayerState.STOPPED;

		stopPlayback();

		if (playbackStateListener != null) {
			playbackStateListener.onPlaybackCanceled();
		}
	}

	/**
	 * The player stays allocated; the queued flags are cleared so a later displayInited does not
	 * restart playback.
	 */
	private void stopPlayback() {
		// stop update thread
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}

		isPlayQueued = false;
		isPauseQueued = false;
	}

	public void cleanup() {
		cleanupMediaPlayer();

		// END makes a following stop a no-op.
		currentState = PlayerState.END;
	}

	private void cleanupMediaPlayer() {
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.release();
			mediaPlayer = null;

			currentState = PlayerState.NONE;
		}
		if (display != null) {
			removeView(display);
			display = null;
			isDisplayInited = false;
		}
	}

	@Override
	public PlayerOverlay getPlayerOverlay() {
		return overlay;
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop still checks the field, so releasing the player through cleanup ends it.
			final MediaPlayer player = mediaPlayer;
			if (player == null)
				return;

			int lastPosition = 0;

			while (mediaPlayer != null
					&& (currentState == PlayerState.STARTED || currentState == PlayerState.PAUSED)) {
				try {
					if (currentState == PlayerState.STARTED) {

						if (!isSeeking) {
							int position = player.getCurrentPosition();
							int playtime = position - lastPosition;

							// The second argument to updateProgress is true once position is at
							// least 1000 ms past lastPosition: from 0, a tick at 500 gives false,
							// a tick at 1500 gives true and sets lastPosition to 500.
							if (playtime > 1000) {
								lastPosition = position % 1000;
							}

							overlay.updateProgress(position, playtime >= 1000);
						}

						Thread.sleep(500);
					}
				} catch (InterruptedException | IllegalStateException e) {
					break;
				}
			}
		}
	};

	@Override
	public void pause() {
		if (currentState == PlayerState.STARTED) {
			mediaPlayer.pause();
			currentState = PlayerState.PAUSED;
			overlay.setIsPlaying(false);
			overlay.show();
		} else {
			// In any other state both flags are set, so the next startPlayback starts and
			// immediately pauses; restore relies on this for a saved paused state.
			isPlayQueued = true;
			isPauseQueued = true;
		}
	}

	private void seekTo(int pos) {
		// With a play queued or the player not yet prepared the position is stored for
		// startPlayback; otherwise it seeks now and moves the overlay.
		if (isPlayQueued || currentState == PlayerState.PREPARED || currentState == PlayerState.STARTED
				|| currentState == PlayerState.PAUSED || currentState == PlayerState.PLAYBACK_COMPLETED) {
			if (isPlayQueued) {
				seekPosition = pos;
			} else {
				mediaPlayer.seekTo(pos);
				overlay.updateProgress(pos, true);
			}
		} else {
			seekPosition = pos;
		}
	}

	private boolean isPaused() {
		return mediaPlayer != null && (currentState == PlayerState.PAUSED || isPauseQueued);
	}

	private boolean isStarted() {
		return mediaPlayer != null && (mediaPlayer.isPlaying() || isPaused() || isPlayQueued);
	}

	/**
	 * Falls back to the stored seekPosition when nothing has started.
	 */
	private int getPosition() {
		if (isStarted()) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return seekPosition;
		}
	}

	@Override
	public void restore(ContentPlayerState state) {
		// Order matters: pause before play leaves both flags queued, and seekTo after play stores
		// the position while play is queued. With the display not ready, pause sets both flags,
		// play waits, seekTo sets seekPosition, and displayInited later plays, seeks and pauses.
		isResumed = !state.isFresh();
		initMediaPlayer();
		initMediaSource();

		if (state.isPaused()) {
			pause();
		}
		play();

		int position = state.getPosition();
		if (position > 0) {
			seekTo(position);
		}
	}

	@Override
	public ContentPlayerState suspend(ContentPlayerState state) {
		if (state == null) {
			state = new ContentPlayerState();
		}
		// Position and paused flag are read before the player is released; a null state gets a new
		// object.
		state.setPaused(isPaused()).setPosition(getPosition());
		cleanupMediaPlayer();

		return state;
	}
}
