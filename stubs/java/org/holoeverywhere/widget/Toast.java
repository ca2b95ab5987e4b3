// Stand-in for HoloEverywhere's Toast: a framework Toast whose view is a plain text.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	public Toast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = new Toast(context);
		android.widget.TextView view = new android.widget.TextView(context);
		view.setText(text);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getText(resId), duration);
	}
}
