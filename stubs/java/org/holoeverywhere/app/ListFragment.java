// Stand-in for HoloEverywhere's ListFragment: the support library's ListFragment over a holo
// ListView, with the holo onAttach form and the inflaters of its host.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public class ListFragment extends android.support.v4.app.ListFragment {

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
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds only a list, with no progress or empty-text views, so setListShown and
		// setEmptyText throw here, unlike the support ListFragment's own view.
		FrameLayout root = new FrameLayout(getActivity());
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public ListView getListView() {
		return (ListView) super.getListView();
	}

	public MenuInflater getMenuInflater() {
		return getActivity().getMenuInflater();
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getActivity());
	}
}
