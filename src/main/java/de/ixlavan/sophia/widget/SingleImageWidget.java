/*
 * Shows a list of image URIs as one static image, a timed slideshow or, for an empty list, a blank
 * view. configure picks and builds the display view and input override, and must run before play,
 * pause or createDisplay read them. play and pause start and stop an ImageSwitcher handler that
 * posts MSG_SHOW_IMAGE; each message calls displayNextImage, which advances the index and loop
 * count and reschedules only if an image was switched. Pausing stores the time left in remainder
 * so the next play resumes mid-interval, and swipe, drag and zoom callbacks on the swipe display
 * pause and resume the same timer.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SingleImageWidget extends MediaWidget {
    private static final float MAX_SCALE = 2.5f;
    private static final int MSG_SHOW_IMAGE = 1;

    private int currentImageIndex = 0;
    private int loopsPlayed = 0;
    private Config config;
    private View display;
    private PlayerOverlay.InputOverride overlayInputOverride;
    private boolean swipeEnabled;

    public SingleImageWidget(Context context) {
        super(context);
    }

    public SingleImageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleImageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createDisplay() {
        // Returns null until configure has assigned a view.
        return display;
    }

    private static final int MINIMUM_IMAGE_INTERVAL_SECONDS = 1;

    public void configure(Config config) {
        this.config = config;
        if (config.images.size() > 0) {
            if (config.isAnimated && config.images.size() > 1) {
                // The configured interval is treated as seconds for a whole pass and split across
                // the images, with a floor of one second; the float is truncated by the long cast.
                // Example: 6 seconds and 3 images give 6 * 1000 / 3 = 2000 ms per image.
                final long imageInterval = Math.max((long) config.animationInterval, MINIMUM_IMAGE_INTERVAL_SECONDS)
                                     * 1000 / config.images.size();
                this.handler = new ImageSwitcher(this);
                handler.setImageIntervalMillis(imageInterval);
                // std animation delay is the img interval
                this.remainder = handler.getImageInterval();
                // Any of swipe, zoom or page decoration selects the swipe display, so it is the
                // only path that offers those features in a slideshow.
                this.swipeEnabled = config.swipeEnabled || config.zoomEnabled || config.decorationEnabled;

                if (swipeEnabled) {
                    final SwipeDisplay swipeDisplay = new SwipeDisplay(getContext(), config.images, MAX_SCALE);
                    swipeDisplay.setDragGestureListener(new SwipeDisplay.DragGestureListener() {
                        @Override
                        public void onDragStarted() {
                            pauseAnimation();
                        }

                        @Override
                        public void onDragComplete(int currentIndex) {
                            // Keeps the slideshow index in step with a manual swipe, so the next
                            // automatic switch continues from the page the user left on.
                            currentImageIndex = currentIndex;
                        }
                    });
                    if (config.zoomEnabled) {
                        swipeDisplay.setZoomToggleListener(new SwipeDisplay.ZoomToggleListener() {
                            @Override
                            public void onZoomModeStarted() {
                                pauseAnimation();
                            }

                            @Override
                            public void onZoomModeEnded() {
                                resumeImageAnimation();
                            }
                        });
                    }
                    swipeDisplay.setImageSwitchController(new ImageSwitchController() {
                        @Override
                        public void pauseImageSwitch() {
                            pauseAnimation();
                        }

                        @Override
                        public void resumeImageSwitch() {
                            resumeImageAnimation();
                        }
                    });
                    display = swipeDisplay;
                    overlayInputOverride = swipeDisplay.getInputOverride();
                    swipeDisplay.setPageIndicatorEnabled(config.decorationEnabled);
                } else {
                    // An animated slideshow without swipe shows images one at a time through
                    // setImage, with zoom turned off.
                    final SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getContext());
                    imageView.setMaxScale(MAX_SCALE);
                    imageView.setImage(ImageSource.uri(config.images.get(0)));
                    imageView.setZoomEnabled(false);
                    display = imageView;
                }
            } else {
                // A single image or a non-animated list shows only the first image; no handler is
                // created, so handler stays null on this path.
                final SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getContext());
                imageView.setMaxScale(MAX_SCALE);
                imageView.setImage(ImageSource.uri(config.images.get(0)));
                imageView.setZoomEnabled(config.zoomEnabled);
                if (config.zoomEnabled) {
                    // The input override is only supplied when zoom is on; otherwise
                    // getInputOverride returns null.
                    overlayInputOverride = new DefaultInputOverride(imageView);
                }
                display = imageView;
            }
        } else {
            // An empty list gets a blank view; the size check in resumeAnimation keeps the null
            // handler from being used.
            display = new View(getContext());
        }
    }

    boolean isAnimated() {
        return config.isAnimated;
    }

    @Override
    public void play() {
        super.play();
        if (!isDisplayInited()) {
            displayInited();
        }
        resumeAnimation(remainder);
        setKeepScreenOn(true);
    }

    void resumeImageAnimation() {
        // Restarts with a full interval, discarding any partial remainder saved by the last pause.
        remainder = handler.getImageInterval();
        resumeAnimation(remainder);
    }

    private void resumeAnimation(long delay) {
        // isAnimating prevents scheduling twice, and removing pending messages first keeps at most
        // one MSG_SHOW_IMAGE in the queue.
        if (config.isAnimated && config.images.size() > 1 && !isAnimating) {
            isAnimating = true;
            handler.removeMessages(MSG_SHOW_IMAGE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_IMAGE), delay);
            nextImageTime = System.currentTimeMillis() + delay;
        }
    }

    @Override
    public void pause() {
        super.pause();
        pauseAnimation();
        setKeepScreenOn(false);
    }

    private void pauseAnimation() {
        if (config.isAnimated && isAnimating) {
            isAnimating = false;
            // Example: next switch due at 10000 ms, pause at 9200 ms, so 800 ms is kept; a due or
            // overdue switch falls back to a full interval instead of a zero or negative delay.
            remainder = nextImageTime - System.currentTimeMillis();
            if (remainder <= 0) {
                remainder = handler.getImageInterval();
            }
            handler.removeMessages(MSG_SHOW_IMAGE);
        }
    }

    private boolean isAnimating;
    private long remainder;
    private long nextImageTime;
    private ImageSwitcher handler;

    private static class ImageSwitcher extends Handler {
        /**
         * Held weakly so queued messages do not keep a strong reference to the widget; a collected
         * widget makes handleMessage return early.
         */
        private final WeakReference<SingleImageWidget> widget;
        private long imageInterval;

        public ImageSwitcher(final SingleImageWidget widget) {
            this.widget = new WeakReference<>(widget);
        }

        public void setImageIntervalMillis(long imageInterval) {
            this.imageInterval = imageInterval;
        }

        public long getImageInterval() {
            return imageInterval;
        }

        @Override
        public void handleMessage(Message msg) {
            final SingleImageWidget widget = this.widget.get();
            if (null == widget || !widget.isAnimated()) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_IMAGE:
                    boolean didImageSwitch = widget.displayNextImage();
                    // When no switch happened, because loops are exhausted or animation is paused,
                    // no new message is posted and the slideshow stops.
                    if (didImageSwitch) {
                        removeMessages(MSG_SHOW_IMAGE);
                        sendMessageDelayed(obtainMessage(MSG_SHOW_IMAGE), imageInterval);
                        widget.nextImageTime = System.currentTimeMillis() + imageInterval;
                    }
                    break;
            }
        }
    }

    /**
     * displays the next image according to the looping and swipe configuration.
     *
     * @return returns <code>true</code> if displayNextImage did update itself.
     */
    boolean displayNextImage() {
        // Advances only while animating, so a message arriving after a pause changes nothing.
        if (isAnimating) {
            this.currentImageIndex += 1;
            if (currentImageIndex >= config.images.size()) {
                this.currentImageIndex = 0;
                this.loopsPlayed += 1;
            }
            // A loopCount of 0 loops forever. Example with 3 images and loopCount 2: indices 1, 2,
            // 0 (loop 1), 1, 2, then wrapping sets loop 2, which fails the check, so display stays
            // on the last image.
            if (config.loopCount == 0 || loopsPlayed < config.loopCount) {
                if (swipeEnabled) {
                    ((SwipeDisplay) display).scrollToIndex(currentImageIndex);
                } else {
                    ((SubsamplingScaleImageView) display).setImage(ImageSource.uri(config.images.get(currentImageIndex)));
                }
                return true;
            }
        }
        return false;
    }


    @Override
    protected PlayerOverlay.InputOverride getInputOverride() {
        return overlayInputOverride;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // handler is only created for animated lists with more than one image, hence the null
        // check.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_IMAGE);
            handler = null;
        }
    }


    /**
     * config class to configure the image slider properly.
     */
    public static class Config {
        /**
         * Each entry is passed to ImageSource.uri as an image location.
         */
        public final List<String> images;
        public final boolean isAnimated;
        /**
         * Seconds for one full pass over all images, divided per image in configure.
         */
        public final float animationInterval;
        public final int loopCount;
        public final boolean swipeEnabled;
        public final boolean zoomEnabled;
        public final boolean decorationEnabled;
        public final Uri mediaSource;

        public Config(Uri mediaSource, List<String> images, boolean isAnimated, float animationInterval, int loopCount, boolean swipeEnabled, boolean zoomEnabled, boolean decorationEnabled) {
            this.mediaSource = mediaSource;
            this.images = images;
            this.isAnimated = isAnimated;
            this.animationInterval = animationInterval;
            this.loopCount = loopCount;
            this.swipeEnabled = swipeEnabled;
            this.zoomEnabled = zoomEnabled;
            this.decorationEnabled = decorationEnabled;
        }
    }
}
