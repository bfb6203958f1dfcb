package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.fragment.VolumeDialogFragment;

import java.util.LinkedList;

/**
 * Handles the volume keys for one activity. It steps the stream volume itself and shows its own
 * volume dialog unless a listener claims the change.
 */
public class VolumeController
{
    public interface VolumeChangeListener
    {
    	/**
    	 * Invoked when the device volume changes.
    	 * 
    	 * @param volume The new volume.
    	 * @return True if the event was handled, false otherwise.
    	 */
    	boolean onVolumeChange(int volume);
    }
    
    private final static String VOLUME_DIALOG_TAG = "custom volume dialog";
    
    private final FragmentActivity activity;
	private final AudioManager audioManager;
    private final int maxVolume, streamType;
    private final LinkedList<VolumeChangeListener> volumeListeners;
    
    private int volumeLevel;
    private boolean enabled = true, enableCustomVolumeIndicator = true, suppressVolumeButtons = false,
    		enableVolumeAdjustment = true;
    
    public VolumeController(FragmentActivity activity)
    {
        this.activity = activity;
    	audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    	// Voice-call routing depends on a resource flag. The maximum volume is read once, so
    	// volumes stay in the range 0..maxVolume for this stream.
    	streamType = activity.getResources().getBoolean(R.bool.use_earpiece_for_audio) ? 
    			AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    	volumeLevel = audioManager.getStreamVolume(streamType);
    	maxVolume = audioManager.getStreamMaxVolume(streamType);
    	volumeListeners = new LinkedList<VolumeChangeListener>();
    }
    
    /**
     * Adds a listener for volume changes.
     * @param l The listener to add.
     */
    public void addVolumeChangeListener(VolumeChangeListener l)
    {
    	// Each listener is kept only once, so it is called at most once per change.
    	if(!volumeListeners.contains(l))
    		volumeListeners.add(l);
    }
    
    /**
     * Removes a volume change listener.
     * @param l The listener to remove.
     */
    public void removeVolumeChangeListener(VolumeChangeListener l)
    {
    	volumeListeners.remove(l);
    }
    
    /**
     * Dismisses the volume dialog indicator.
     */
    public void dismissVolumeDialog()
    {
    	final VolumeDialogFragment dialog = getVolumeDialog();
    	if(dialog != null)
    	{
    		dialog.dismiss();
    	}
    }
    
    private VolumeDialogFragment getVolumeDialog()
    {
    	return (VolumeDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(VOLUME_DIALOG_TAG);
    }
    
    /**
     * Enables or disables the custom volume indicator.
     * @param e True to enable, false to disable.
     */
    public void setEnableCustomVolumeIndicator(boolean e)
    {
    	enableCustomVolumeIndicator = e;
    }
    
    /**
     * Tells the volume controller to not do volume change stuff on key down.
     * @param s True to suppress the volume change completely, false to continue.
     */
    public void setSuppressVolumeButtons(boolean s)
    {
    	suppressVolumeButtons = s;
    }
    
    /**
     * Enable or disable volume change on key down.
     * @param e True to enable, false to disable.
     */
    public void setEnableVolumeAdjustment(boolean e)
    {
    	enableVolumeAdjustment = e;
    }
    
    /**
     * Enables or disables the volume controller.
     * @param e True to enable, false to disable.
     */
    public void setEnabled(boolean e)
    {
    	enabled = e;
    }
    
    /**
     * Checks if the volume controller is enabled.
     * @return True if enable, false otherwise.
     */
    public boolean isEnabled()
    {
    	return enabled;
    }
    
    /**
     * Returns the maximum volume of the controlled stream.
     */
    public int getMaxVolume()
    {
    	return maxVolume;
    }
    
    /**
     * Returns the current volume.
     */
    public int getVolume()
    {
    	return volumeLevel;
    }
    
    /**
     * Call this method from your activity's {@link Activity#dispatchKeyEvent} method.
     * 
     * @param event The event.
     * @return Always return this value or true in your activity, if it is true.
     */
    public boolean handleVolumeKeyEvent(KeyEvent event)
    {
    	// When disabled, the event is never consumed and the system handles the key as usual.
    	if(!enabled) return false;
    	
    	final int keyCode = event.getKeyCode();
    	final boolean isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    	
    	if(!suppressVolumeButtons && enableVolumeAdjustment && isVolumeKey
    			&& event.getAction() == KeyEvent.ACTION_DOWN)
    	{
    		// The volume is re-read first, so a change made elsewhere is stepped from rather than
    		// overwritten.
    		volumeLevel = audioManager.getStreamVolume(streamType);
    		
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    			raiseVolume();
    		else
    			lowerVolume();
    		
    		// The dialog is shown only if no listener handled the change, the indicator is
    		// enabled, and no dialog with this tag is already showing.
    		if(!dispatchVolumeChanged() && enableCustomVolumeIndicator)
    		{
    			VolumeDialogFragment volumeDialog = getVolumeDialog();
    			if(volumeDialog == null)
    			{
    		    	Bundle data = new Bundle(2);
    		    	data.putInt("currentVolume", volumeLevel);
    		    	data.putInt("maxVolume", maxVolume);
    		    	
    		    	volumeDialog = new VolumeDialogFragment();
    		    		volumeDialog.setArguments(data);
    		    	volumeDialog.show(activity.getSupportFragmentManager(),
    		    			VOLUME_DIALOG_TAG);
    			}
    		}
    		
    		// The key is consumed so the system does not also change the volume.
    		return true;
    	}
    	
    	// Suppressed volume keys are consumed without any change. Every other key passes through.
    	return suppressVolumeButtons && isVolumeKey;
    }
    
    private boolean dispatchVolumeChanged()
    {
    	boolean result = false;
    	for(VolumeChangeListener l : volumeListeners)
    	{
    		// The call comes before `||`, so every listener is notified even after one has
    		// returned true.
    		result = l.onVolumeChange(volumeLevel) || result;
    	}
    	return result;
    }
    
    private void applyVolume()
    {
    	// Flags of 0 mean the system shows no volume UI of its own. Only the custom dialog is
    	// updated.
    	audioManager.setStreamVolume(streamType, volumeLevel, 0);
    	VolumeDialogFragment volumeDialog = getVolumeDialog();
    	if(volumeDialog != null)
    	{
    		volumeDialog.updateVolume(volumeLevel);
    	}
    }
    
    /**
     * Sets the volume for the controlled stream.
     * @param v The new volume.
     */
    public void setVolume(int v)
    {
    	// The value is clamped to 0..maxVolume; with a maximum of 15, 20 becomes 15 and -3 becomes
    	// 0. Listeners are notified, but their result does not cause a dialog to be shown.
    	volumeLevel = clamp(v, 0, maxVolume);
    	applyVolume();
    	dispatchVolumeChanged();
    }
    
    /**
     * Mutes the device. To unmute, use {@link VolumeController#unmute()}.
     */
    public void mute()
    {
    	audioManager.setStreamMute(streamType, true);
    }
    
    /**
     * Unmutes the device.
     */
    public void unmute()
    {
    	audioManager.setStreamMute(streamType, false);
    }
    
    private void raiseVolume()
    {
    	// At maxVolume the level stays put, but it is still applied.
    	volumeLevel = clamp(volumeLevel + 1, 0, maxVolume);
    	applyVolume();
    }
    
    private void lowerVolume()
    {
		volumeLevel = clamp(volumeLevel - 1, 0, maxVolume);
		applyVolume();
    }
    
    private static int clamp(int a, int min, int max)
    {
    	int ret = a;
    	if(ret < min)
    		ret = min;
    	else if(ret > max)
    		ret = max;
    	return ret;
    }
}
