// Stand-in for the Google Maps Android API's BitmapDescriptor: a marker image from a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public Bitmap getBitmap(Resources resources) {
		return BitmapFactory.decodeResource(resources, resourceId);
	}
}
