// Stand-in for the camera-streaming sample's YouTubeApi: live events kept in this process, made from the calls' own arguments (no network).
package watchme.util;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class YouTubeApi {
	private static final Map<String, LiveBroadcast> events = new HashMap<String, LiveBroadcast>();

	/**
	 * The youtube client is ignored: no request goes to the YouTube Data API, and the event exists
	 * only in this process's map under a random id.
	 */
	public static synchronized LiveBroadcast createLiveEvent(YouTube youtube, String title, String description) throws IOException {
		LiveBroadcast event = newEvent(UUID.randomUUID().toString().replace("-", "").substring(0, 11));
		event.getSnippet().setTitle(title).setDescription(description);
		return event;
	}

	/** Lists the event with this id, or none for an id that createLiveEvent never made. */
	public static synchronized List<EventData> getLiveEvents(YouTube youtube, String broadcastId) throws IOException {
		List<EventData> list = new ArrayList<EventData>();
		if (events.containsKey(broadcastId))
			list.add(new EventData(events.get(broadcastId), "rtmp://127.0.0.1/live/" + broadcastId));
		return list;
	}

	/**
	 * Only the status kept in the map changes; no transition request is sent to YouTube.
	 */
	public static synchronized void startEvent(YouTube youtube, String broadcastId) throws IOException {
		event(broadcastId).getStatus().setLifeCycleStatus("live");
	}

	public static synchronized void endEvent(YouTube youtube, String broadcastId) throws IOException {
		event(broadcastId).getStatus().setLifeCycleStatus("complete");
	}

	private static LiveBroadcast event(String id) throws IOException {
		LiveBroadcast event = events.get(id);
		if (event == null)
			throw new IOException("no live event " + id);
		return event;
	}

	private static LiveBroadcast newEvent(String id) {
		LiveBroadcast event = new LiveBroadcast().setId(id)
				.setSnippet(new LiveBroadcastSnippet().setThumbnails(new ThumbnailDetails().setDefault(new Thumbnail().setUrl("https://i.ytimg.com/vi/" + id + "/default.jpg"))))
				.setStatus(new LiveBroadcastStatus().setLifeCycleStatus("ready"));
		events.put(id, event);
		return event;
	}
}
