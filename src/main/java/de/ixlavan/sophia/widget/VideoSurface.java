/*
 * Measures itself to the largest size with the video's aspect ratio that fits the space offered;
 * until a size is set, it measures like a plain view.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A surface for video that keeps the aspect ratio of the video size once it is known.
 */
public class VideoSurface extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public VideoSurface(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without division: a 1600x900 video in
            // 800x800 is wider, so the height becomes 800*900/1600 = 450.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
