// Stand-in for HoloEverywhere's PreferenceActivity: a holo Activity that shows the framework
// preferences of an XML resource in a PreferenceFragment.
package org.holoeverywhere.preference;

import android.view.View;
import android.widget.FrameLayout;

import org.holoeverywhere.app.Activity;

public abstract class PreferenceActivity extends Activity {

	/** The framework fragment that holds the preferences. */
	public static class PreferencesFragment extends android.preference.PreferenceFragment {
	}

	private PreferencesFragment fragment;

	public void addPreferencesFromResource(int preferencesResId) {
		if (fragment == null) {
			FrameLayout frame = new FrameLayout(this);
			frame.setId(View.generateViewId());
			setContentView(frame);
			fragment = new PreferencesFragment();
			getFragmentManager().beginTransaction().replace(frame.getId(), fragment).commit();
			getFragmentManager().executePendingTransactions();
		}
		fragment.addPreferencesFromResource(preferencesResId);
	}

	public Preference findPreference(CharSequence key) {
		return getPreferenceManager().findPreference(key);
	}

	public PreferenceManager getPreferenceManager() {
		return new PreferenceManager(fragment);
	}
}
