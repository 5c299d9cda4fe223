// Stand-in for the camera-streaming sample's EventData: a live broadcast with its ingestion address.
package watchme.util;

import com.google.api.services.youtube.model.LiveBroadcast;

public class EventData {
	private final LiveBroadcast event;
	private final String ingestionAddress;

	EventData(LiveBroadcast event, String ingestionAddress) {
		this.event = event;
		this.ingestionAddress = ingestionAddress;
	}

	public LiveBroadcast getEvent() {
		return event;
	}

	public String getId() {
		return event.getId();
	}

	public String getIngestionAddress() {
		return ingestionAddress;
	}
}
