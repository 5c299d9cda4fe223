// Stand-in for the Google Maps Android API's Marker: a point on the map with its image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
	private final LatLng position;
	private final Bitmap bitmap;

	public Marker(LatLng position, Bitmap bitmap) {
		this.position = position;
		this.bitmap = bitmap;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
