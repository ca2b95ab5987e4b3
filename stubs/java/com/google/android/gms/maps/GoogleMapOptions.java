// Stand-in for Google Maps' GoogleMapOptions (the maps renderer is a host service, not rebuilt).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	boolean zoomControlsEnabled = true;
	boolean rotateGesturesEnabled = true;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		return this;
	}
}
