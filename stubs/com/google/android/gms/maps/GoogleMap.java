// Stand-in for the Google Maps Android API's GoogleMap: keeps markers and camera, and draws them (no tiles) on a view that pans by dragging.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws markers on a flat Web Mercator grid centred on the camera target, ignoring tilt and
 * bearing; dragging pans the camera, and a tap picks the most recently added marker within 24 dp
 * on both axes.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(Context context) {
		view = new MapView(context);
	}

	public Marker addMarker(MarkerOptions options) {
		Bitmap bitmap = options.getIcon() == null ? null : options.getIcon().getBitmap(view.getResources());
		Marker marker = new Marker(options.getPosition(), bitmap);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		view.invalidate();
		// As on a device, the listener hears of the move on a later turn of the main thread.
		final CameraPosition moved = camera;
		view.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	/**
	 * Jumps at once and calls onFinish before returning, unlike the library, which animates and
	 * reports when the move ends.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// No location layer or location button is drawn.
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	// There are no tiles to fetch, so the map counts as loaded once the view has had its next turn.
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		view.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	/**
	 * Draws and delivers the bitmap before returning, unlike the library, which calls back later.
	 */
	public void snapshot(SnapshotReadyCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}

	// Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
	private double worldSize() {
		return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
	}

	private double worldX(LatLng p) {
		return (p.longitude + 180) / 360 * worldSize();
	}

	private double worldY(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private float screenX(LatLng p) {
		return (float) (worldX(p) - worldX(camera.target) + view.getWidth() / 2.0);
	}

	private float screenY(LatLng p) {
		return (float) (worldY(p) - worldY(camera.target) + view.getHeight() / 2.0);
	}

	private LatLng fromWorld(double x, double y) {
		double size = worldSize();
		double lon = x / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(lat, lon);
	}

	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float lastX, lastY;
		private boolean dragged;

		MapView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF));
			paint.setColor(Color.rgb(0xD0, 0xCD, 0xC4));
			// Grid lines every 256 dp of world, so panning shows movement.
			float step = 256 * getResources().getDisplayMetrics().density;
			float offX = (float) ((getWidth() / 2.0 - worldX(camera.target)) % step);
			float offY = (float) ((getHeight() / 2.0 - worldY(camera.target)) % step);
			for (float x = offX < 0 ? offX + step : offX; x < getWidth(); x += step) {
				canvas.drawLine(x, 0, x, getHeight(), paint);
			}
			for (float y = offY < 0 ? offY + step : offY; y < getHeight(); y += step) {
				canvas.drawLine(0, y, getWidth(), y, paint);
			}
			for (Marker marker : markers) {
				float x = screenX(marker.getPosition());
				float y = screenY(marker.getPosition());
				Bitmap bitmap = marker.getBitmap();
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
				} else {
					paint.setColor(Color.RED);
					canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getX();
					lastY = event.getY();
					dragged = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getX() - lastX;
					float dy = event.getY() - lastY;
					// Only one-finger drags pan; there is no pinch or double-tap zoom, unlike the
					// library.
					if (dragged || Math.abs(dx) + Math.abs(dy) > 8) {
						dragged = true;
						LatLng target = fromWorld(worldX(camera.target) - dx, worldY(camera.target) - dy);
						camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
						lastX = event.getX();
						lastY = event.getY();
						invalidate();
					}
					return true;
				case MotionEvent.ACTION_UP:
					if (dragged) {
						if (cameraChangeListener != null) {
							cameraChangeListener.onCameraChange(camera);
						}
					} else {
						Marker hit = markerAt(event.getX(), event.getY());
						if (hit != null && markerClickListener != null) {
							// The listener's return value is ignored: returning false neither
							// centres the map on the marker nor opens an info window as in the
							// library.
							markerClickListener.onMarkerClick(hit);
						}
					}
					return true;
			}
			return super.onTouchEvent(event);
		}

		private Marker markerAt(float x, float y) {
			float radius = 24 * getResources().getDisplayMetrics().density;
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker marker = markers.get(i);
				if (Math.abs(screenX(marker.getPosition()) - x) < radius && Math.abs(screenY(marker.getPosition()) - y) < radius) {
					return marker;
				}
			}
			return null;
		}
	}
}
