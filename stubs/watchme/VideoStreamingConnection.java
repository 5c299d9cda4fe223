// Stand-in for the camera-streaming sample's VideoStreamingConnection: no encoder; opening succeeds for any RTMP URL.
package watchme;

public class VideoStreamingConnection {

	public boolean open(String url) {
		return url != null && url.startsWith("rtmp");
	}
}
