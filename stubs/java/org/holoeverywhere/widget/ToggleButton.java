// Stand-in for HoloEverywhere's ToggleButton: the framework's ToggleButton.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lacks the Holo backport styling of HoloEverywhere's widget.
 */
public class ToggleButton extends android.widget.ToggleButton {

	public ToggleButton(Context context) {
		super(context);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
