/*
 * Title bar inflated from a layout with a title, a detail line and three button slots. Which
 * buttons show is held in a bit mask of LEFT, MIDDLE and RIGHT flags, read from the layout's
 * initial visibilities; applyButtonFlags maps it to VISIBLE, INVISIBLE or GONE on each view. The
 * mutators return this so calls can be chained. When the context is an Activity, the left button
 * finishes it.
 */
package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;

/**
 * A navigation bar implementation. The title can be set with setTitle.
 * 
 * If any button or title is set, it should be not null. Buttons that are
 * INVISIBLE keep their space in the layout, GONE buttons do not. The onClick
 * Listeners wont be active for invisible or gone views.
 * 
 */
public class NavigationBar extends FrameLayout {
	private static final String LOG_TAG = "NavigationBar";

	/**
	 * Single bits so they can be combined with OR; ALL_BUTTONS is 0x07.
	 */
	public static final int LEFT_BUTTON = 0x01;
	public static final int MIDDLE_BUTTON = 0x02;
	public static final int RIGHT_BUTTON = 0x04;
	public static final int ALL_BUTTONS = LEFT_BUTTON | MIDDLE_BUTTON | RIGHT_BUTTON;

	private View leftButton;
	private View middleButton;
	private View rightButton;

	/**
	 * The source of the buttons' visibility; each change to it is followed by applyButtonFlags.
	 */
	private int buttonFlags = 0;

	public NavigationBar(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

		init(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public NavigationBar(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.navigation_bar, this);

		leftButton = findViewById(R.id.navbar_left_button);
		// With any other context the left button gets no default click action.
		if (context instanceof Activity) {
			leftButton.setClickable(true);
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
		}

		middleButton = findViewById(R.id.navbar_middle_button);
		rightButton = findViewById(R.id.navbar_right_button);

		if (leftButton.getVisibility() == View.VISIBLE) {
			buttonFlags |= LEFT_BUTTON;
		}
		if (middleButton.getVisibility() == View.VISIBLE) {
			buttonFlags |= MIDDLE_BUTTON;
		}
		if (rightButton.getVisibility() == View.VISIBLE) {
			buttonFlags |= RIGHT_BUTTON;
		}

		// A layout where only the left button is visible gives mask 0x01, and applying it makes
		// the middle slot INVISIBLE.
		applyButtonFlags();
	}

	/**
	 * Sets the title of the navigation bar.
	 * 
	 * @param title
	 */

	public void setTitle(CharSequence title) {
		if (title == null) {
			title = "";
		}

		TextView titleTextView = ((TextView) findViewById(R.id.navbar_title));
		titleTextView.setText(title);
		// Clearing the compound drawable drops an image title set by setTitle(int), so the text
		// shows alone.
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	public void setTitle(int resId) {
		TextView titleTextView = ((TextView) findViewById(R.id.navbar_title));
		// Shows the drawable resource as the title, with the text cleared.
		titleTextView.setText("");
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void setTitle(int resId, int landscapeResId) {
		int orientation = getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, takes landscapeResId.
		setTitle(orientation == Configuration.ORIENTATION_PORTRAIT ? resId : landscapeResId);
	}

	public void setDetailText(String text) {
		TextView tv = ((TextView) findViewById(R.id.navbar_details));
		// A null text hides the detail line and frees its space.
		if (text == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
	}

	public View getLeftButton() {
		return leftButton;
	}

	public View getMiddleButton() {
		return middleButton;
	}

	public View getRightButton() {
		return rightButton;
	}

	public NavigationBar setVisibleButtons(int flags) {
		// Bits outside ALL_BUTTONS are dropped: 0x0F becomes 0x07.
		buttonFlags = flags & ALL_BUTTONS;
		applyButtonFlags();

		return this;
	}

	public NavigationBar setButtonVisibility(int button, boolean visible) {
		if (visible) {
			// Several flags can be set or cleared in one call, e.g. LEFT_BUTTON | RIGHT_BUTTON.
			buttonFlags |= (button & ALL_BUTTONS);
		} else {
			buttonFlags &= ~(button & ALL_BUTTONS);
		}
		applyButtonFlags();

		return this;
	}

	private void applyButtonFlags() {

		boolean showLeftButton = (buttonFlags & LEFT_BUTTON) != 0;
		boolean showMiddleButton = (buttonFlags & MIDDLE_BUTTON) != 0;
		boolean showRightButton = (buttonFlags & RIGHT_BUTTON) != 0;

		int leftVisibility = View.GONE, middleVisibility = View.GONE, rightVisibility = View.GONE;

		/*
		 * If only the left button is shown, the middle one stays INVISIBLE so
		 * it keeps its space. If the middle or right button is shown without
		 * the left one, the left one stays INVISIBLE to keep the layout
		 * centered.
		 */

		if (showLeftButton && !showMiddleButton && !showRightButton) {
			leftVisibility = View.VISIBLE;
			middleVisibility = View.INVISIBLE;
			rightVisibility = View.GONE;
		} else {
			// Traces: mask 0x02 gives left INVISIBLE, middle VISIBLE, right GONE; 0x05 gives left
			// VISIBLE, middle GONE, right VISIBLE; 0 hides all three.
			leftVisibility = (showMiddleButton || showRightButton) && !showLeftButton ? View.INVISIBLE : showLeftButton ? View.VISIBLE
					: View.GONE;
			middleVisibility = showMiddleButton ? View.VISIBLE : View.GONE;
			rightVisibility = showRightButton ? View.VISIBLE : View.GONE;
		}

		leftButton.setVisibility(leftVisibility);
		middleButton.setVisibility(middleVisibility);
		rightButton.setVisibility(rightVisibility);
	}

	public NavigationBar setButton(int button, View newButton, boolean expand) {
		// Only a single flag names a slot; combined or unknown values leave the bar unchanged.
		if (button != LEFT_BUTTON && button != MIDDLE_BUTTON && button != RIGHT_BUTTON) {
			return this;
		}

		View oldButton;

		switch (button) {
		case LEFT_BUTTON:
			oldButton = leftButton;
			leftButton = newButton;
			break;
		case MIDDLE_BUTTON:
			oldButton = middleButton;
			middleButton = newButton;
			break;
		case RIGHT_BUTTON:
			oldButton = rightButton;
			rightButton = newButton;
			break;

		default:
			return this;
		}

		// The left button lives in navbar_container, the other two in navbar_extra_buttons.
		ViewGroup container = (ViewGroup) findViewById(button == LEFT_BUTTON ? R.id.navbar_container
				: R.id.navbar_extra_buttons);
		container.removeView(oldButton);

		// The new view takes the old view's layout params; without expand the width becomes
		// wrap_content.
		ViewGroup.LayoutParams params = oldButton.getLayoutParams();
		if (!expand) {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		container.addView(newButton, params);

		// Carrying over the visibility keeps the new view consistent with the mask.
		newButton.setVisibility(oldButton.getVisibility());

		return this;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		leftButton.setClickable(enabled);
		middleButton.setClickable(enabled);
		rightButton.setClickable(enabled);
	}

	public NavigationBar setButtonIcon(int button, int textResId) {
		View buttonView;

		switch (button) {
		case LEFT_BUTTON:
			buttonView = leftButton;
			break;
		case MIDDLE_BUTTON:
			buttonView = middleButton;
			break;
		case RIGHT_BUTTON:
			buttonView = rightButton;
			break;

		default:
			buttonView = null;
			Log.w(LOG_TAG, "Invalid button id: " + button);
			break;
		}

		// Only a FontIcon takes the text resource; an unknown button id logs a warning and changes
		// nothing.
		if (buttonView instanceof FontIcon) {
			((FontIcon) buttonView).setText(textResId);
		}

		return this;
	}
}
