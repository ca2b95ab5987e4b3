// Stand-in for Google Maps' GoogleMap (the maps renderer is a host service, not rebuilt): it keeps
// the camera and the markers, draws nothing, and with "my location" on it activates the
// LocationSource it is given, as the real map does.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private LocationSource source;
	private boolean myLocationEnabled;
	private Location myLocation;
	private CameraPosition cameraPosition;

	public void setLocationSource(LocationSource source) {
		if (this.source != null && myLocationEnabled) {
			this.source.deactivate();
		}
		this.source = source;
		activate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		activate();
	}

	private void activate() {
		if (source != null && myLocationEnabled) {
			source.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			});
		}
	}

	public void clear() {
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		return marker;
	}
}
