// Stand-in for HoloEverywhere's Dialog: the framework's Dialog.
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {

	public Dialog(Context context) {
		super(context);
	}

	public Dialog(Context context, int theme) {
		super(context, theme);
	}
}
