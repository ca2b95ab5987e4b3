// Stand-in for HoloEverywhere's PreferenceManager: its default preferences are the framework's
// default file, and it finds the preferences of its PreferenceActivity.
package org.holoeverywhere.preference;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class PreferenceManager {

	private final android.preference.PreferenceFragment fragment;

	PreferenceManager(android.preference.PreferenceFragment fragment) {
		this.fragment = fragment;
	}

	public Preference findPreference(CharSequence key) {
		return Preference.wrap(fragment.findPreference(key));
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		final android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Each call returns a new proxy that forwards every method to the framework's default
		// preferences file.
		return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
				new Class<?>[] { SharedPreferences.class }, (proxy, method, args) -> {
					try {
						return method.invoke(prefs, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
