// Stand-in for the camera-streaming sample's Utils: the OAuth scope and the device camera through android.hardware.Camera.
package watchme.util;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class Utils {
	public static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube"};

	private static Camera camera;

	public static boolean openCamera(int cameraId) {
		releaseCamera();
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
		}
		return camera != null;
	}

	public static boolean startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return false;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			return true;
		} catch (IOException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
