// Stand-in for HoloEverywhere's Preference: a handle on the framework Preference of the same key.
package org.holoeverywhere.preference;

import android.content.Intent;

public class Preference {

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	public interface OnPreferenceChangeListener {
		boolean onPreferenceChange(Preference preference, Object newValue);
	}

	protected final android.preference.Preference preference;

	Preference(android.preference.Preference preference) {
		this.preference = preference;
	}

	/**
	 * Each call makes a new handle, so two lookups of one key give different objects, unlike a
	 * real preference tree.
	 */
	static Preference wrap(android.preference.Preference p) {
		if (p == null) {
			return null;
		}
		if (p instanceof android.preference.CheckBoxPreference) {
			return new CheckBoxPreference(p);
		}
		if (p instanceof android.preference.PreferenceScreen) {
			return new PreferenceScreen(p);
		}
		return new Preference(p);
	}

	public void setIntent(Intent intent) {
		preference.setIntent(intent);
	}

	public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
		preference.setOnPreferenceClickListener(p -> listener.onPreferenceClick(this));
	}

	public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
		preference.setOnPreferenceChangeListener((p, value) -> listener.onPreferenceChange(this, value));
	}
}
