/*
 * Shows a looping list of images as a horizontally swipeable pager built from three zoomable image
 * views, placed at minus one width, zero and plus one width. Touches go first to the center view
 * and then to a gesture detector. Scroll gestures feed a Scroller, and computeScroll applies its X
 * to all three views. When the scroller settles, finishScroll rotates the view, URI and index
 * slots so the new image sits in centerView. Zoom state is read from the center view's private
 * fields by reflection, and swiping is blocked while it is zoomed.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.ixlavan.sophia.util.LayoutUtil;

import java.lang.reflect.Field;
import java.util.List;

public class SwipeDisplay extends FrameLayout {

	public static final int DEFAULT_SCROLL_DURATION = 500;
	
	private static final int NONE = -1;
	/**
	 * Fraction of the width a drag must pass to commit to the neighbour: with width 1000, a 600 px
	 * drag gives 0.6 and snaps to plus or minus 1000, while a 400 px drag snaps back to 0.
	 */
	private static final float SNAP_THRESHOLD = 0.5f;
	private static final short PAGE_INDICATOR_BOTTOM_MARGIN = 10;

	private final List<String> imageUris;
	private final Scroller scroller;
	private DragGestureListener dragGestureListener;
	private ImageSwitchController imageSwitchController;
	private PageIndicator pageIndicator;

	private SubsamplingScaleImageView leftView;
	private SubsamplingScaleImageView centerView;
	private SubsamplingScaleImageView rightView;

	/**
	 * URI each view currently shows, compared before setImage so an unchanged image is not
	 * reloaded.
	 */
	private String leftUri;
	private String centerUri;
	private String rightUri;
	/**
	 * NONE marks a neighbour slot not yet assigned for the current center, so initLeftImage or
	 * initRightImage will fill it.
	 */
	private int leftImageIndex = NONE;
	private int centerImageIndex = NONE;
	private int rightImageIndex = NONE;
	private Direction currentScrollDirection = Direction.NONE;
	private float currentDragDelta;
	private boolean isDragging;
	private boolean isFinishingScroll;
	private boolean isAutoScrolling;
	private final GestureDetectorCompat gestureDetector;
	private ZoomToggleListener zoomToggleListener;
	private boolean zoomEnabled;
	private boolean isInZoomMode;
	private boolean isZoomInProgress;
	private final PlayerOverlay.InputOverride inputOverride;
	/**
	 * Reflected handles into the image library; each stays null when the field is absent, and then
	 * checkZoomInProgress returns without changing isZoomInProgress.
	 */
	private Field scaleEndField;
	private Field scaleStartField;
	private Field isZoomingField;
	private Field isQuickScalingField;
	private Field animationField;

	/**
	 * Zoom starts disabled until a ZoomToggleListener is set. The center shows index 0 and its
	 * right neighbour is preloaded; the left one loads when a rightward drag or scroll starts.
	 */
	public SwipeDisplay(Context context, List<String> imageUris, float maxScale) {
		super(context);
		this.imageUris = imageUris;
		scroller = new Scroller(context);

		leftView = new SubsamplingScaleImageView(context);
		centerView = new SubsamplingScaleImageView(context);
		rightView = new SubsamplingScaleImageView(context);
		setZoomEnabled(false);
		leftView.setMaxScale(maxScale);
		centerView.setMaxScale(maxScale);
		rightView.setMaxScale(maxScale);
		resetZoom();
		addView(leftView);
		addView(centerView);
		addView(rightView);
		setImageIndex(0);
		initRightImage();
		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch during a drag or settle commits it at once: endDrag picks the snap
				// target, abortAnimation jumps the scroller there, and finishScroll rotates the
				// slots.
				if (isDragging || isFinishingScroll) {
					endDrag();
					scroller.abortAnimation();
					finishScroll();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// No paging while zoomed or pinching, and a zero step would carry no direction.
				if (isInZoomMode || isZoomInProgress || e1 == null || e2 == null || distanceX == 0) {
					return false;
				}
				// Start X minus current X is positive when the finger moved left, which reveals
				// the right view. Crossing back over the start point restarts the drag in the new
				// direction, and startDrag resets the accumulated delta.
				Direction direction = getDirection(e1.getX() - e2.getX());
				if (currentScrollDirection != direction || !isDragging) {
					currentScrollDirection = direction;
					startDrag();
				}
				dragBy(-distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				PlayerOverlay overlay = inputOverride.getPlayerOverlay();
				if (overlay != null) {
					overlay.show();
				}
				return false;
			}
		});
		// Lets the overlay forward touches into this view, and hides the page indicator while the
		// overlay is visible.
		inputOverride = new PlayerOverlay.InputOverride() {
			@Override
			boolean onTouchEvent(MotionEvent event) {
				return SwipeDisplay.this.onTouchEvent(event);
			}

			@Override
			void onToggleOverlay(boolean overlayVisible) {
				if (pageIndicator != null) {
					pageIndicator.setVisibility(overlayVisible ? GONE : VISIBLE);
				}
			}
		};
		// Handles for pinch, quick-scale and zoom-animation state of the image view; a missing
		// field is ignored.
		try {
			isZoomingField = SubsamplingScaleImageView.class.getDeclaredField("isZooming");
			isZoomingField.setAccessible(true);
		} catch (NoSuchFieldException ignored) {
		}
		try {
			isQuickScalingField = SubsamplingScaleImageView.class.getDeclaredField("isQuickScaling");
			isQuickScalingField.setAccessible(true);
		} catch (NoSuchFieldException ignored) {
		}
		try {
			animationField = SubsamplingScaleImageView.class.getDeclaredField("anim");
			animationField.setAccessible(true);
		} catch (NoSuchFieldException ignored) {
		}
	}

	public interface DragGestureListener {

		void onDragStarted();

		void onDragComplete(int imageIndex);

	}

	public interface ZoomToggleListener {

		void onZoomModeStarted();

		void onZoomModeEnded();

	}

	public void setDragGestureListener(DragGestureListener listener) {
		this.dragGestureListener = listener;
	}

	public void setZoomToggleListener(ZoomToggleListener listener) {
		this.zoomToggleListener = listener;
		// Zoom is enabled only with a listener, because onZoomStateChanged calls it without a null
		// check.
		setZoomEnabled(listener != null);
	}

	private void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
		leftView.setZoomEnabled(enabled);
		centerView.setZoomEnabled(enabled);
		rightView.setZoomEnabled(enabled);
	}

	public void setImageSwitchController(ImageSwitchController controller) {
		this.imageSwitchController = controller;
	}

	public void setPageIndicatorEnabled(boolean enabled) {
		if (enabled) {
			if (pageIndicator == null) {
				pageIndicator = new PageIndicator(getContext());
				FrameLayout.LayoutParams layoutParams = generateDefaultLayoutParams();
				layoutParams.bottomMargin = LayoutUtil.toPixel(PAGE_INDICATOR_BOTTOM_MARGIN, this);
				addView(pageIndicator, layoutParams);
			}
		} else if (pageIndicator != null) {
			removeView(pageIndicator);
			pageIndicator = null;
		}
	}

	private enum Direction {
		NONE,
		LEFT,
		RIGHT
	}

	private static Direction getDirection(float distanceX) {
		if (distanceX > 0) {
			return Direction.LEFT;
		}
		if (distanceX < 0) {
			return Direction.RIGHT;
		}
		return Direction.NONE;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips zero-size layouts. Neighbours are re-placed at the new width, and zoom is reset
		// shortly after.
		if (h * w > 0) {
			resetViewTranslations(w);
			postDelayed(this::resetZoom, 100);
		}
	}

	private void resetViewTranslations(int width) {
		centerView.setTranslationX(0);
		leftView.setTranslationX(-width);
		rightView.setTranslationX(width);
	}

	private void resetZoom() {
		centerView.resetScaleAndCenter();
		leftView.resetScaleAndCenter();
		rightView.resetScaleAndCenter();
	}

	public void scrollToIndex(int index) {
		// Wraps any index. With 5 images and center 4, scrollToIndex(0) matches getImageIndex(5) =
		// 0 and animates left. A non-adjacent target jumps without animation.
		int currentImageIndex = getImageIndex(index);

		if (currentImageIndex == centerImageIndex) {
			return;
		}
		if (currentImageIndex == getImageIndex(centerImageIndex + 1)) {
			// Makes computeScroll call finishScroll once the scroller stops, even though no drag
			// is active.
			isAutoScrolling = true;
			if (imageSwitchController != null) {
				imageSwitchController.pauseImageSwitch();
			}
			currentScrollDirection = Direction.LEFT;
			initRightImage();
			// Moves the center off by one width to the left so the right view slides in.
			scroller.startScroll((int) centerView.getTranslationX(), 0, -getWidth(), 0, DEFAULT_SCROLL_DURATION);
			invalidateOnAnimation();
			return;
		}
		if (currentImageIndex == getImageIndex(centerImageIndex - 1)) {
			isAutoScrolling = true;
			if (imageSwitchController != null) {
				imageSwitchController.pauseImageSwitch();
			}
			currentScrollDirection = Direction.RIGHT;
			initLeftImage();
			scroller.startScroll((int) centerView.getTranslationX(), 0, getWidth(), 0, DEFAULT_SCROLL_DURATION);
			invalidateOnAnimation();
			return;
		}
		resetViewTranslations(getWidth());
		setImageIndex(currentImageIndex);
	}

	public void setImageIndex(int imageIndex) {
		// Clears both neighbour indices so they are reloaded relative to the new center. A null
		// URI keeps the previous image.
		centerImageIndex = getImageIndex(imageIndex);
		leftImageIndex = NONE;
		rightImageIndex = NONE;
		String sourceUri = imageUris.get(centerImageIndex);
		if (sourceUri != null && !sourceUri.equals(centerUri)) {
			ImageSource source = ImageSource.uri(sourceUri);
			centerUri = sourceUri;
			centerView.setImage(source);
		}
		if (pageIndicator != null) {
			pageIndicator.invalidate();
		}
	}

	private int getImageIndex(int imageIndex) {
		// Java's % keeps the sign: with 5 images, -1 % 5 is -1, which becomes 4. An empty list
		// makes the modulo throw ArithmeticException.
		int remainder = imageIndex % imageUris.size();
		if (remainder < 0) {
			remainder += imageUris.size();
		}
		return remainder;
	}

	private void initRightImage() {
		// Already assigned for this center, so the view is not reloaded.
		if (rightImageIndex != NONE) {
			return;
		}
		rightImageIndex = getImageIndex(centerImageIndex + 1);
		String sourceUri = imageUris.get(rightImageIndex);
		// The index stays recorded even when the URI is null or already shown.
		if (sourceUri == null || sourceUri.equals(rightUri)) {
			return;
		}
		ImageSource source = ImageSource.uri(sourceUri);
		rightUri = sourceUri;
		rightView.setImage(source);
	}

	private void initLeftImage() {
		if (leftImageIndex != NONE) {
			return;
		}
		leftImageIndex = getImageIndex(centerImageIndex - 1);
		String sourceUri = imageUris.get(leftImageIndex);
		if (sourceUri == null || sourceUri.equals(leftUri)) {
			return;
		}
		ImageSource source = ImageSource.uri(sourceUri);
		leftUri = sourceUri;
		leftView.setImage(source);
	}

	private void startDrag() {
		// A rightward drag reveals the left view, so only that neighbour is loaded. NONE, meaning
		// the finger is back at its start X, starts no drag.
		switch (currentScrollDirection) {
			case RIGHT:
				initLeftImage();
				break;
			case LEFT:
				initRightImage();
				break;
			default:
				return;
		}
		isDragging = true;
		currentDragDelta = 0;
		if (dragGestureListener != null) {
			dragGestureListener.onDragStarted();
		}
	}

	private void endDrag() {
		if (!isDragging) {
			return;
		}
		int target;
		// With width 1080 and a leftward drag of -700, progress is about -0.65, so the target
		// becomes -1080. Below the threshold the direction is cleared, so finishScroll keeps the
		// slots as they are.
		float progress = currentDragDelta / getWidth();
		if (Math.abs(progress) > SNAP_THRESHOLD) {
			switch (currentScrollDirection) {
				case RIGHT:
					target = getWidth();
					break;
				case LEFT:
					target = -getWidth();
					break;
				default:
					target = 0;
			}
		} else {
			target = 0;
			currentScrollDirection = Direction.NONE;
		}
		// Either starts a settle from the current translation or retargets the running one.
		if (scroller.isFinished()) {
			int originX = (int) centerView.getTranslationX();
			scroller.startScroll(originX, 0, target - originX, 0);
		} else {
			scroller.setFinalX(target);
		}
		isDragging = false;
		currentDragDelta = 0;
		// computeScroll calls finishScroll once the scroller reports it is done.
		isFinishingScroll = true;
		invalidateOnAnimation();
	}

	private void finishScroll() {
		// RIGHT moves the left view to the center and the old center to the right. The old right
		// view is recycled as the left one with index NONE, so finishImageSwitch loads center
		// minus one into it. LEFT mirrors this.
		switch (currentScrollDirection) {
			case RIGHT: {
				SubsamplingScaleImageView tmp = rightView;
				rightView = centerView;
				centerView = leftView;
				leftView = tmp;
				String tmpUri = rightUri;
				rightUri = centerUri;
				centerUri = leftUri;
				leftUri = tmpUri;
				rightImageIndex = centerImageIndex;
				centerImageIndex = leftImageIndex;
				leftImageIndex = NONE;
				break;
			}
			case LEFT: {
				SubsamplingScaleImageView tmp = leftView;
				leftView = centerView;
				centerView = rightView;
				rightView = tmp;
				String tmpUri = leftUri;
				leftUri = centerUri;
				centerUri = rightUri;
				rightUri = tmpUri;
				leftImageIndex = centerImageIndex;
				centerImageIndex = rightImageIndex;
				rightImageIndex = NONE;
				break;
			}
			default:
				break;
		}
		// Runs before the listeners so they see the reset translations and the new
		// centerImageIndex.
		finishImageSwitch();
		isFinishingScroll = false;
		if (dragGestureListener != null) {
			dragGestureListener.onDragComplete(centerImageIndex);
		}
		if (imageSwitchController != null) {
			imageSwitchController.resumeImageSwitch();
		}
		if (pageIndicator != null) {
			pageIndicator.invalidate();
		}
		isAutoScrolling = false;
	}

	private void finishImageSwitch() {
		resetViewTranslations(getWidth());
		initLeftImage();
		initRightImage();
		currentScrollDirection = Direction.NONE;
	}

	private void dragBy(float distance) {
		// The delta grows even when the step is zero, so the total matches finger travel since
		// startDrag.
		currentDragDelta += distance;
		if (distance == 0 || currentScrollDirection == Direction.NONE) {
			return;
		}
		// The scroller smooths the drag: its target is the accumulated delta, and computeScroll
		// animates toward it using the Scroller default duration.
		if (scroller.isFinished()) {
			int originX = (int) centerView.getTranslationX();
			scroller.startScroll(originX, 0, (int) currentDragDelta - originX, 0);
		} else {
			scroller.setFinalX((int) currentDragDelta);
		}
		invalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		// While a zoom gesture or animation runs, only the zoom state is polled each frame and
		// paging is held. Once the zoom stops, it checks whether the zoom mode flipped.
		if (zoomEnabled && isZoomInProgress) {
			checkZoomInProgress();
			if (!isZoomInProgress) {
				checkZoomStateChanged();
			}
			invalidateOnAnimation();
			return;
		}
		if (scroller.computeScrollOffset()) {
			applyTranslation(scroller.getCurrX());
			invalidateOnAnimation();
			return;
		}
		// Completes a released drag or an auto-scroll after the scroller has stopped.
		if ((!isDragging && isFinishingScroll) || isAutoScrolling) {
			finishScroll();
		}
	}

	private void applyTranslation(float tx) {
		int width = getWidth();
		centerView.setTranslationX(tx);
		// Keeps the neighbours exactly one width either side of the center.
		rightView.setTranslationX(tx + width);
		leftView.setTranslationX(tx - width);
	}

	private void invalidateOnAnimation() {
		ViewCompat.postInvalidateOnAnimation(SwipeDisplay.this);
	}

	private void onZoomStateChanged() {
		if (pageIndicator != null) {
			pageIndicator.setVisibility(isInZoomMode ? GONE : VISIBLE);
		}
		// Entering zoom during an auto-scroll aborts it and finishes with direction NONE, so the
		// slots do not rotate.
		if (isInZoomMode) {
			if (isAutoScrolling) {
				scroller.abortAnimation();
				currentScrollDirection = Direction.NONE;
				finishScroll();
			}
			// Reached only through checkZoomStateChanged, which runs only when zoomEnabled, so the
			// listener is non-null.
			zoomToggleListener.onZoomModeStarted();
			isAutoScrolling = false;
		} else {
			zoomToggleListener.onZoomModeEnded();
		}
	}

	private void checkZoomInProgress() {
		if (isZoomingField == null || isQuickScalingField == null || animationField == null) {
			return;
		}
		try {
			// A pinch or quick-scale on the center view counts as zoom. Otherwise a running
			// animation counts only if its start and end scales differ, so a pan-only animation
			// does not.
			isZoomInProgress = isZoomingField.getBoolean(centerView) || isQuickScalingField.getBoolean(centerView);
			if (isZoomInProgress) {
				return;
			}
			Object anim = animationField.get(centerView);
			if (anim != null) {
				try {
					// Looked up once from the animation object's runtime class and cached.
					if (scaleStartField == null) {
						scaleStartField = anim.getClass().getDeclaredField("scaleStart");
						scaleStartField.setAccessible(true);
					}
					if (scaleEndField == null) {
						scaleEndField = anim.getClass().getDeclaredField("scaleEnd");
						scaleEndField.setAccessible(true);
					}
					isZoomInProgress = scaleStartField.getFloat(anim) != scaleEndField.getFloat(anim);
				} catch (NoSuchFieldException ignored) {
				}
			}
		} catch (IllegalAccessException ignored) {
		}
	}

	private void checkZoomStateChanged() {
		// Zoom mode means scale above the minimum scale; the flag and the callbacks change only
		// when that condition flips.
		if ((centerView.getScale() > centerView.getMinScale()) != isInZoomMode) {
			isInZoomMode = !isInZoomMode;
			onZoomStateChanged();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The center view sees every event first so pinch and pan work; zoom state is updated
		// before the gesture detector decides on paging.
		centerView.onTouchEvent(event);
		if (zoomEnabled) {
			checkZoomInProgress();
			if (isZoomInProgress) {
				invalidateOnAnimation();
			} else {
				checkZoomStateChanged();
			}
		}
		boolean wasHandledOnGestureDetector = gestureDetector.onTouchEvent(event);
		// The detector does not handle release, so lifting the finger here starts the snap settle
		// and consumes the event.
		if (!wasHandledOnGestureDetector && !isInZoomMode) {
			switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (isDragging) {
						endDrag();
						if (isFinishingScroll) {
							return true;
						}
					}
					break;
			}
		}
		return wasHandledOnGestureDetector || super.onTouchEvent(event);
	}

	PlayerOverlay.InputOverride getInputOverride() {
		return inputOverride;
	}

	private class PageIndicator extends View {

		private static final int INDICATOR_COLOR = 0xCCDDDDDD;
		private static final int INDICATOR_SELECTED_COLOR = 0xFFFFFFFF;
		private static final int INDICATOR_SPACING_DP = 10;
		private static final int INDICATOR_SELECTED_RADIUS_DP = 7;
		private static final int INDICATOR_RADIUS_DP = 5;
		private static final int INDICATOR_SHADOW_RADIUS_DP = 2;

		private final int indicatorSelectedRadius;
		private final int indicatorRadius;
		private final int indicatorSpacing;
		private final int indicatorShadowRadius;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int contentWidth;

		public PageIndicator(Context context) {
			super(context);
			setClickable(false);
			indicatorSelectedRadius = LayoutUtil.toPixel(INDICATOR_SELECTED_RADIUS_DP, this);
			indicatorRadius = LayoutUtil.toPixel(INDICATOR_RADIUS_DP, this);
			indicatorSpacing = LayoutUtil.toPixel(INDICATOR_SPACING_DP, this);
			indicatorShadowRadius = LayoutUtil.toPixel(INDICATOR_SHADOW_RADIUS_DP, this);
			paint.setShadowLayer(indicatorShadowRadius, 0, 0, Color.BLACK);
			// setting layer type to SOFTWARE is mandatory for shadow of paint
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int imageCount = SwipeDisplay.this.imageUris.size();
			// Every slot uses the selected diameter so the row width never shifts. With 3 images,
			// selected radius 7, spacing 10 and shadow 2 px: 3·14 + 2·10 + 4 = 66.
			int contentWidth = imageCount * indicatorSelectedRadius * 2 + (imageCount - 1) * indicatorSpacing + indicatorShadowRadius * 2;
			this.contentWidth = contentWidth;
			int width = getDefaultSize(getPaddingLeft() + getPaddingRight() + contentWidth, widthMeasureSpec);
			// height fits the selected indicator plus its shadow
			int height = getDefaultSize(getPaddingTop() + getPaddingBottom() + (indicatorSelectedRadius + indicatorShadowRadius) * 2, heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int imageCount = SwipeDisplay.this.imageUris.size();
			int selectedPosition = SwipeDisplay.this.centerImageIndex;
			// Centers the row horizontally and bottom-aligns the dots. The first dot center is
			// offset by the shadow plus the selected radius.
			int posX = (canvas.getWidth() - contentWidth) / 2 + indicatorShadowRadius + indicatorSelectedRadius;
			int posY = canvas.getHeight() - indicatorSelectedRadius - indicatorShadowRadius;
			for (int index = 0; index < imageCount; index++) {
				int radius;
				if (selectedPosition == index) {
					paint.setColor(INDICATOR_SELECTED_COLOR);
					radius = indicatorSelectedRadius;
				} else {
					paint.setColor(INDICATOR_COLOR);
					radius = indicatorRadius;
				}
				canvas.drawCircle(posX, posY, radius, paint);
				// Steps by the selected diameter whatever radius was drawn, matching the width
				// from onMeasure.
				posX += indicatorSelectedRadius * 2 + indicatorSpacing;
			}
		}

	}

}
