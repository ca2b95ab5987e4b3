// Stand-in for HoloEverywhere's ProgressDialog: a framework AlertDialog that shows the message,
// and the progress as text in the horizontal style. (The framework ProgressDialog's spinner
// drawable can't be inflated under Robolectric.)
package org.holoeverywhere.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ProgressDialog extends android.app.AlertDialog {

	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;

	private CharSequence mensaje = "";
	private int estilo = STYLE_SPINNER;
	private int max = 100;
	private int progreso = 0;

	public ProgressDialog(Context context) {
		super(context);
		super.setMessage(mensaje);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		super.setMessage(mensaje);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	@Override
	public void setMessage(CharSequence message) {
		mensaje = message;
		muestra();
	}

	public void setProgressStyle(int style) {
		estilo = style;
		muestra();
	}

	/**
	 * Ignored here; the framework ProgressDialog switches its bar between indeterminate and
	 * determinate.
	 */
	public void setIndeterminate(boolean indeterminate) {
	}

	/**
	 * Sets the dialog's icon, not the progress drawable that the framework changes.
	 */
	public void setIndeterminateDrawable(Drawable d) {
		setIcon(d);
	}

	public void setMax(int max) {
		this.max = max;
		muestra();
	}

	public void setProgress(int value) {
		progreso = value;
		muestra();
	}

	public void incrementProgressBy(int diff) {
		setProgress(progreso + diff);
	}

	private void muestra() {
		super.setMessage(estilo == STYLE_HORIZONTAL ? mensaje + "  " + progreso + "/" + max : mensaje);
	}
}
