// Stand-in for the Google Maps Android API's UiSettings (the stand-in map draws no zoom buttons).
package com.google.android.gms.maps;

public final class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
