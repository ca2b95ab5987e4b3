// Stand-in for HoloEverywhere's Fragment: the support library's Fragment, with the holo
// onAttach and onCreateView forms that the code overrides.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		if (activity instanceof Activity) {
			onAttach((Activity) activity);
		}
	}

	public void onAttach(Activity activity) {
	}

	@Override
	public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater instanceof LayoutInflater ? (LayoutInflater) inflater
				: new LayoutInflater(inflater, getActivity()), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
}
