// Stand-in for HoloEverywhere's LayoutInflater (the served HoloEverywhere is built on
// ActionBarSherlock): a plain inflater, as the framework's own, that the holo Activity hands out.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {

	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

	public LayoutInflater(android.view.LayoutInflater original, Context context) {
		super(original, context);
	}

	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
		return inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, context);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// se prueba el siguiente paquete
			}
		}
		return super.onCreateView(name, attrs);
	}
}
