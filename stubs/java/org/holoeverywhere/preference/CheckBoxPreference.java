// Stand-in for HoloEverywhere's CheckBoxPreference: a handle on the framework's CheckBoxPreference.
package org.holoeverywhere.preference;

public class CheckBoxPreference extends Preference {

	CheckBoxPreference(android.preference.Preference preference) {
		super(preference);
	}
}
