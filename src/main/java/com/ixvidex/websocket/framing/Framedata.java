package com.ixvidex.websocket.framing;

import java.nio.ByteBuffer;

/**
 * One received frame.
 */
public interface Framedata {
	/** False for every fragment of a message but the last. */
	boolean isFin();

	ByteBuffer getPayloadData();
}
