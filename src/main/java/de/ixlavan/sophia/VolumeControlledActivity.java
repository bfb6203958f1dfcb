/*
 * Base activity that sends volume key presses to a lazily created VolumeController tied to the
 * music stream. In museum mode it keeps the screen on and shifts the content down by an offset
 * derived from the status bar height. Below Lollipop it also lays a touch-consuming view over the
 * status bar: the view is added when the window attaches, removed in onStop, added again in
 * onStart while detached, and dropped when the window detaches. Subclasses may call displayBattery
 * to show a battery view in the navigation bar; its receiver is unregistered in onPause and
 * registered again in onResume. The navigation bar's visibility survives recreation through the
 * saved instance state.
 */
package de.ixlavan.sophia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;
import de.ixlavan.sophia.widget.BatteryView;
import de.ixlavan.sophia.widget.NavigationBar;

import java.lang.ref.WeakReference;

/**
 * {@link VolumeControlledActivity}
 * <p/>
 * Activity hosting a widget that controls the system volume.
 */
public abstract class VolumeControlledActivity extends LocalizedActivity {

    /** Log tag. */
    private static final String LOG_TAG = "VolumeControlledActivity";

    /** Key for the(static) navigation bar visibility. */
    private static final String NAVIGATION_VISIBILITY = "VolumeControlledActivity" +
                                                        ".navigationVisibility";

    /** Widget for controlling the system volume. */
    private VolumeController volumeController;

    /** Indicates whether {@code this} activity is started first or resumed. */
    private boolean isInitialLifecycle = false;

    /** The height of the status bar the used device. */
    private static int statusBarHeight = -1;

    /** Full screen navigation bar. */
    protected NavigationBar navigationBar;

    /** View covering the status bar area and swallowing touches on it. */
    private View statusBarInhibitor;

    /**
     * Created once by displayBattery; while it is null, the resume and pause hooks skip
     * registration.
     */
    private BroadcastReceiver batteryReceiver;

    /**
     * Keeps onResume from registering the receiver a second time when displayBattery has already
     * registered it and no onPause has happened since.
     */
    private boolean isReceivingBatteryState;

    /**
     * Layout of the status bar overlay, kept so onStart can add the same view again after onStop
     * removed it.
     */
    private WindowManager.LayoutParams inhibitorLayoutParams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check whether activity started first or resumed. If resumed
        // savedInstanceState is not null
        if(savedInstanceState == null) {
            // Only a fresh start, not a recreation from saved state, sets the flag that
            // isInitialLifeCycle returns.
            isInitialLifecycle = true;
        }

        // Hardware volume changes target the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The parent check skips a view that is still attached, so the overlay is only re-added
        // after onStop took it out.
        if(statusBarInhibitor != null && statusBarInhibitor.getParent() == null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .addView(statusBarInhibitor, inhibitorLayoutParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(batteryReceiver != null && !isReceivingBatteryState) {
            isReceivingBatteryState = true;
            registerReceiver(batteryReceiver,
                             new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if(volumeController != null) {
            volumeController.dismissVolumeDialog();
        }

        if(navigationBar != null) {
            // Stores the visibility constant so onRestoreInstanceState can apply it again to the
            // new navigation bar.
            outState.putInt(NAVIGATION_VISIBILITY, navigationBar.getVisibility());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(navigationBar != null) {
            // Falls back to VISIBLE when no value was saved, for example when there was no
            // navigation bar at save time.
            navigationBar.setVisibility(savedInstanceState.getInt(NAVIGATION_VISIBILITY,
                                                                  View.VISIBLE));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(batteryReceiver != null) {
            isReceivingBatteryState = false;
            unregisterReceiver(batteryReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(statusBarInhibitor != null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .removeView(statusBarInhibitor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver, whose anonymous class holds a reference to this activity.
        batteryReceiver = null;
    }

    /**
     * Sets the content, offsets it vertically in museum mode and looks up
     * the navigation bar.
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);

        if(AppState.inMuseumMode(this)) {
            offsetContentVertically();
        }

        // Only this resource id variant looks up the navigation bar; the View variant leaves
        // navigationBar unchanged.
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
    }

    @Override
    public void setContentView(final View content) {
        super.setContentView(content);

        if(AppState.inMuseumMode(this)) {
            offsetContentVertically();
        }
    }

    private void offsetContentVertically() {
        // The height is cached in a static field, so the resource lookup runs once per process; -1
        // means not yet measured, while a stored 0 means the platform has no such dimension.
        if(statusBarHeight < 0) {
            statusBarHeight = getStatusBarHeight();
        }

        final View content = findViewById(android.R.id.content);

        final ViewGroup.LayoutParams params = content.getLayoutParams();

        // Only margin-capable params can carry the offset; with other params the content stays
        // where it is.
        if(params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).topMargin = getTopContentOffset();
            content.setLayoutParams(params);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The title goes to the navigation bar instead of the framework title; with no navigation
        // bar it is ignored.
        if(navigationBar != null) {
            navigationBar.setTitle(title);
        }
    }

    /**
     * Creates the {@link VolumeController} lazily and returns it.
     *
     * @return The activity level {@link VolumeController} instance.
     */
    public VolumeController getVolumeController() {
        if(volumeController == null) {
            volumeController = new VolumeController(this);
        }

        return volumeController;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Only the press of a volume key goes to the controller, and its return value decides
        // whether the event is consumed; key-ups and all other keys take the default dispatch.
        final boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                                     keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);

        if(isVolumeKey && event.getAction() == KeyEvent.ACTION_DOWN) {
            return getVolumeController().handleVolumeKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a 32-bit RGBA surface for the window.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        if(AppState.inMuseumMode(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Below Lollipop the status bar is not translucent, so an overlay exactly as tall as
            // the status bar is placed over it to take the touches there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if(statusBarHeight < 0) {
                    statusBarHeight = getStatusBarHeight();
                }

                statusBarInhibitor = new InputInterceptor(this);
                // Full width and status bar height; not focusable and not touch modal, so touches
                // outside the overlay still reach the activity; laid out in screen coordinates
                // from the top edge.
                inhibitorLayoutParams = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        statusBarHeight,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                inhibitorLayoutParams.gravity = Gravity.TOP;
                ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                        .addView(statusBarInhibitor, inhibitorLayoutParams);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(statusBarInhibitor != null) {
            // Removes the view only if it is still attached, since onStop may already have removed
            // it; clearing the field afterwards stops onStart from adding it again.
            if(statusBarInhibitor.getParent() != null) {
                ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                        .removeView(statusBarInhibitor);
            }

            statusBarInhibitor = null;
        }
    }

    public int getTopContentOffset() {
        // From Lollipop on the status bar counts as translucent and no offset is applied.
        final boolean isTranslucentStatusBar = Build.VERSION.SDK_INT >=
                                               Build.VERSION_CODES.LOLLIPOP;
        // Example: with a 48 px status bar below Lollipop, the offset is 48 in launcher mode and
        // 24 otherwise; an unmeasured (-1) or zero height gives 0.
        return (statusBarHeight > 0 && !isTranslucentStatusBar)
                ? ((getResources().getBoolean(R.bool.sophia_launcher_mode)) ? statusBarHeight : statusBarHeight / 2)
                : 0;
    }

    private int getStatusBarHeight() {
        final Resources resources = getResources();
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform defines no such dimension, and then the height
        // stays 0.
        final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    protected void forceFullscreen() {
        final LayoutParams attrs = getWindow().getAttributes();

        // The attributes are written back only when the fullscreen flag is missing, so repeated
        // calls cause no extra window update.
        if((attrs.flags & LayoutParams.FLAG_FULLSCREEN) == 0) {
            attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

    protected boolean isInitialLifeCycle() {
        return isInitialLifecycle;
    }

    /**
     * Puts a new BatteryView into the right navigation bar slot and listens for battery
     * broadcasts; without a navigation bar nothing happens, and the receiver is created only on
     * the first call.
     */
    protected void displayBattery() {
        if(navigationBar != null) {
            final BatteryView battery = new BatteryView(this);
            navigationBar.setButton(NavigationBar.RIGHT_BUTTON, battery, true);
            navigationBar.setButtonVisibility(NavigationBar.RIGHT_BUTTON, true);

            if(batteryReceiver == null) {
                batteryReceiver = new BroadcastReceiver() {
                    // A weak reference, so the receiver does not keep the view alive.
                    private final WeakReference<BatteryView> viewRef = new
                            WeakReference<>(battery);

                    @Override
                    public void onReceive(final Context context,
                                          final Intent intent) {
                        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        // Scale is read as a float so that the division below is not integer
                        // division.
                        final float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                        // Missing extras come back as -1 and the broadcast is ignored.
                        if(level >= 0 && scale > 0) {
                            BatteryView batteryView = viewRef.get();

                            if(batteryView != null) {
                                // Percentage, e.g. level 150 on scale 200 gives Math.round(75.0) =
                                // 75.
                                batteryView.updateBatteryDisplay(Math.round(level * 100 / scale));
                            }
                        }
                    }
                };

                // Marking the receiver as registered keeps the next onResume from registering it
                // again.
                isReceivingBatteryState = true;
                registerReceiver(batteryReceiver,
                                 new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Location permission results are forwarded to an HTML fragment through the workaround
        // helper; all other requests take the default route.
        if(requestCode == TabActivityPermissionsWorkaround.LOCATION_REQUEST_CODE) {
            //workaround delegate to HtmlFragment
            TabActivityPermissionsWorkaround.delegatePermissionsResultToHtmlFragment(this,
                    requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * View that consumes every touch it receives, so touches on the covered status bar area go no
     * further.
     */
    private static class InputInterceptor extends View {

        public InputInterceptor(final Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            return true;
        }
    }
}
