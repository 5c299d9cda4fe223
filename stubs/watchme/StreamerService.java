// Stand-in for the camera-streaming sample's StreamerService: a bound Service holding the stream state (no encoding).
package watchme;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class StreamerService extends Service {
	private final IBinder binder = new LocalBinder();
	private VideoStreamingConnection connection;

	public class LocalBinder extends Binder {
		public StreamerService getService() {
			return StreamerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public boolean isStreaming() {
		return connection != null;
	}

	/**
	 * Unlike the sample's service, nothing is captured or encoded here; streaming counts as
	 * running once the URL opens.
	 */
	public void startStreaming(String rtmpUrl) {
		VideoStreamingConnection c = new VideoStreamingConnection();
		if (c.open(rtmpUrl)) {
			connection = c;
		}
	}

	public void stopStreaming() {
		connection = null;
	}
}
