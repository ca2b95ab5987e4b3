// Stand-in for Google Maps' Marker (the maps renderer is a host service, not rebuilt).
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}
}
