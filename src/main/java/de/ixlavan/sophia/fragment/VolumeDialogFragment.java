/*
 * Short-lived dialog that shows a volume level on a thumbless SeekBar, sized from the MAX_VOLUME
 * and CURRENT_VOLUME arguments. Each onStart or updateVolume call restarts a 2000 ms timer. When
 * it fires, the content fades out over 1000 ms and the dialog dismisses itself at the end of the
 * fade. Calling updateVolume repeatedly therefore keeps the dialog on screen, and it disappears
 * about three seconds after the last change.
 */
package de.ixlavan.sophia.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import de.ixlavan.sophia.R;

public class VolumeDialogFragment extends DialogFragment {
	/**
	 * Both values are milliseconds: 2000 ms of idle time before the fade starts, then a 1000 ms
	 * fade.
	 */
	private static final int HIDE_DELAY = 2000;
	private static final int ANIMATION_DURATION = 1000;
	public static final String MAX_VOLUME = "maxVolume";
	public static final String CURRENT_VOLUME = "currentVolume";

	/**
	 * A single fade animation is built in the constructor and reused; hideCallback resets it
	 * before each start.
	 */
	private final AlphaAnimation hideAnimation;
	/**
	 * A Handler created with no arguments posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private final Handler handler = new Handler();
	private final Runnable hideCallback = new Runnable(){
		@Override
		public void run() {
			hideAnimation.reset();
			volumeContainer.startAnimation(hideAnimation);
		}
	};
	
	private int volumeLevel;
	private int maxVolume;
	private View volumeContainer;
	private SeekBar volumeBar;
	
	public VolumeDialogFragment() {
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(ANIMATION_DURATION);
		hideAnimation.setInterpolator(new DecelerateInterpolator());
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// dismiss runs only when the animation reports it has ended, so the dialog closes
				// only at the end of the fade.
				if (animation.hasEnded()) {
					dismiss();
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		if (window != null) {
			// The title feature is requested on the dialog's window before any content is set.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Bundle args = getArguments();
		// Both values come from the arguments, and Bundle.getInt yields 0 for a missing key, so a
		// missing MAX_VOLUME gives a bar with maximum 0.
		volumeLevel = args.getInt(CURRENT_VOLUME);
		maxVolume = args.getInt(MAX_VOLUME);
		     
		volumeContainer = inflater.inflate(R.layout.volume_controls, container);

		volumeBar = (SeekBar)volumeContainer.findViewById(R.id.volume_control);
		// The blank thumb makes the SeekBar look like a level indicator rather than a draggable
		// control.
		volumeBar.setThumb(getResources().getDrawable(R.drawable.blank));
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(volumeLevel);

		return volumeContainer;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Starting the dialog arms the first hide timer.
		cancelHide();
	}
	
	private void cancelHide() {
		// Stops a running fade, makes the content visible again, and replaces any pending hide
		// with a new 2000 ms delay. For example, calls at 0 ms and 1500 ms start the fade at 3500
		// ms, so the dialog dismisses at about 4500 ms.
		if (hideAnimation.hasStarted()) {
			hideAnimation.cancel();
		}
		if (volumeContainer != null) {
			volumeContainer.setVisibility(View.VISIBLE);
		}
		handler.removeCallbacks(hideCallback);
		handler.postDelayed(hideCallback, HIDE_DELAY);
	}
	
	/**
	 * Can be called before the view exists: the level is stored and the timer restarted, but the
	 * bar is only moved when volumeBar has been created.
	 */
	public void updateVolume(int newVolumeLevel){
		volumeLevel = newVolumeLevel;
		cancelHide();
		if (volumeBar != null){
			volumeBar.setProgress(newVolumeLevel);
		}
	}
}
