package com.ixvidex.websocket.framing;

import java.nio.ByteBuffer;

/**
 * A ping from the server. The pong carrying its payload has already gone back when the client's
 * onFraming sees it.
 */
public class GoBackFrame implements Framedata {
	private final org.java_websocket.framing.Framedata frame;

	public GoBackFrame(org.java_websocket.framing.Framedata frame) {
		this.frame = frame;
	}

	@Override
	public boolean isFin() {
		return frame.isFin();
	}

	@Override
	public ByteBuffer getPayloadData() {
		return frame.getPayloadData();
	}
}
