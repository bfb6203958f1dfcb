package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import de.ixlavan.sophia.R;

/**
 * <p>
 * Title: SoundManager
 * </p>
 * <p>
 * Description: singleton to centralize sound handling
 * </p>
 */
public class SoundManager {

	/**
	 * used to indicate that there is no audio currently playing
	 */
	private static final int STREAM_NONE = 0;

	public static final int BUTTON_CLICK = 0;

	private static SoundManager _instance = null;

	private SoundPool _soundPool = null;

	private final SparseIntArray _soundMap = new SparseIntArray();

	private AudioManager _audioManager = null;

	// the handle of the stream that is currently playing
	private int _playingStreamId = STREAM_NONE;

	/**
	 * private SoundManager Constructor
	 */
	private SoundManager() {
        // With at most one stream, starting a new sound stops the one still playing, so clicks
        // never overlap.
        _soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * get singleton instance
	 * 
	 * @return singleton instance
	 */
	public final static SoundManager getInstance() {
		// if the singleton has not been created before...
		if (_instance == null) {

			// ... create it
			_instance = new SoundManager();
		}

		// The instance is created lazily on first call. After cleanup() the next call builds a
		// fresh pool, and init() must then run again.
		return _instance;
	}

	/**
	 * pre-load the button click sound
	 * 
	 * @param context
	 *            context
	 */
	public void init(Context context) {

		// if the sound pool was not initialized correctly...
		if (_soundPool == null) {

			// ... skip
			return;
		}

		// The audio manager is only set here, so playSound needs init() to have run first.
		_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// pre-load
		_soundMap.put(BUTTON_CLICK, _soundPool.load(context, R.raw.tock, 1));
	}

	/**
	 * play the button click sound
	 * 
	 * @param sound
	 *            ignored; the button click sound is always played
	 */
	public void playSound(int sound) {
		// if the SoundPool could not be allocated correctly...
		if (_soundPool == null) {

			// ... skip
			return;
		}

		// read the current volume of the music stream, as a gain of 0..1
		float actVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// play the sound file with the desired effect
		_playingStreamId = _soundPool.play(_soundMap.get(BUTTON_CLICK), actVolume, actVolume, 1, 0, 1f);
	}

	/**
	 * stop the currently played stream
	 */
	public void stop() {
		// if the soundPool was not allocated correctly...
		if (_soundPool == null) {

			// ... skip
			return;
		}

		// if there is currently an audio stream playing...
		if (_playingStreamId != STREAM_NONE) {

			// ... stop that sound
			_soundPool.stop(_playingStreamId);
		}
	}

	/**
	 * clean up when the running app is about to die
	 */
	public void cleanup() {
		// Resetting _instance below means the released pool is never handed out again.
		_soundPool.release();
		_soundPool = null;
		_audioManager = null;
		_soundMap.clear();

		_instance = null;
	}
}
