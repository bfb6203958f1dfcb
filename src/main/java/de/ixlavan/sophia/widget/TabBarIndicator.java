/*
 * Tab indicator with an icon and a label inflated from a layout, which can also work as a
 * checkbox. In checkbox mode each click flips the checked state, swaps to the checked icon when
 * one is set, and reports the tag and state to the listener. Setters return this for chaining. The
 * tag defaults to the first non-null label text unless set explicitly.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.R;

public class TabBarIndicator extends FrameLayout {

	private String checkboxTag;
	private boolean checkboxMode = false;
	private boolean checked = false;
	/**
	 * -1 means unset; updateIcon does nothing until a base icon is given.
	 */
	private int iconResourceId = -1;
	private int iconCheckedResourceId = -1;
	private CheckboxListener checkboxListener;

	private ImageView icon;
	private TextView label;

	public interface CheckboxListener {

		void onCheckboxChanged(String tag, boolean checked);

	}

	public TabBarIndicator(Context context) {
		super(context);
		init(context);
	}

	public TabBarIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabBarIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.tab_indicator, this);
		icon = findViewById(R.id.indicator_icon);
		label = findViewById(R.id.indicator_label);
		setClickable(true);
	}

	public TabBarIndicator setText(String labelText) {
		label.setText(labelText);
		if (checkboxTag == null) {
			checkboxTag = labelText;
		}
		return this;
	}

	public TabBarIndicator setIconResource(int iconResourceId) {
		this.iconResourceId = iconResourceId;
		setIconVisible(true);
		updateIcon();
		return this;
	}

	public TabBarIndicator setIconVisible(boolean visible) {
		if (visible) {
			icon.setVisibility(VISIBLE);
		} else {
			icon.setVisibility(GONE);
		}
		return this;
	}

	@Override
	public boolean performClick() {
		// Toggles before super so click listeners already see the new state.
		toggle();
		return super.performClick();
	}

	public TabBarIndicator setCheckboxModeEnabled(boolean enable) {
		this.checkboxMode = enable;
		updateIcon();
		return this;
	}

	public TabBarIndicator setCheckedIconResource(int iconCheckedResourceId) {
		this.iconCheckedResourceId = iconCheckedResourceId;
		updateIcon();
		return this;
	}

	public TabBarIndicator setCheckboxListener(CheckboxListener listener) {
		this.checkboxListener = listener;
		return this;
	}

	public TabBarIndicator setCheckboxTag(String checkboxTag) {
		this.checkboxTag = checkboxTag;
		return this;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Unchanged values are ignored, so the listener is not told twice. The listener is
		// notified only in checkbox mode.
		if (this.checked == checked) {
			return;
		}
		this.checked = checked;
		applyCheckedState();
	}

	private void toggle() {
		if (!checkboxMode) {
			return;
		}
		checked = !checked;
		applyCheckedState();
	}

	private void applyCheckedState() {
		updateIcon();
		if (checkboxMode && checkboxListener != null) {
			checkboxListener.onCheckboxChanged(checkboxTag, checked);
		}
	}

	private void updateIcon() {
		if (iconResourceId < 0) {
			return;
		}
		// The checked icon shows only in checkbox mode, when checked and when a checked icon is
		// set; every other case shows the base icon.
		if (checkboxMode && (!checkboxMode || checked) && iconCheckedResourceId >= 0) {
			icon.setImageResource(iconCheckedResourceId);
		} else {
			icon.setImageResource(iconResourceId);
		}
	}

}
