// Stand-in for Google Maps' SupportMapFragment (the maps renderer is a host service, not
// rebuilt): a support Fragment holding a GoogleMap stand-in, shown as a plain panel.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View panel = new View(getActivity());
		panel.setBackgroundColor(Color.rgb(170, 211, 223));
		return panel;
	}
}
