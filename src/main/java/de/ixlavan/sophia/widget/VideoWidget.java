/*
 * Supplies a VideoSurface as the display of the media widget and signals the base class through
 * displayInited once the surface has been created.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Plays a video on a {@link VideoSurface}; the display counts as inited once its surface exists.
 */
public class VideoWidget extends MediaWidget {

    public VideoWidget(Context context) {
        super(context);
    }

    @Override
    protected View createDisplay() {
        VideoSurface surface = new VideoSurface(getContext());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Runs again each time the surface is recreated, so displayInited may be called
                // more than once.
                displayInited();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        return surface;
    }
}
