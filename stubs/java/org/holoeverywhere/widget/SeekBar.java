// Stand-in for HoloEverywhere's SeekBar: the framework's SeekBar.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Uses the device theme, not HoloEverywhere's Holo backport.
 */
public class SeekBar extends android.widget.SeekBar {

	public SeekBar(Context context) {
		super(context);
	}

	public SeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
