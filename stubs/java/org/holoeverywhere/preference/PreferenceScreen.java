// Stand-in for HoloEverywhere's PreferenceScreen: a handle on the framework's PreferenceScreen.
package org.holoeverywhere.preference;

public class PreferenceScreen extends Preference {

	PreferenceScreen(android.preference.Preference preference) {
		super(preference);
	}
}
