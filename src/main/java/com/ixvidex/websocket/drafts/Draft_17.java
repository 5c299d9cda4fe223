package com.ixvidex.websocket.drafts;

/**
 * The final hybi-17 draft, i.e. RFC 6455 with Sec-WebSocket-Version 13.
 */
public class Draft_17 extends Draft {

	@Override
	public org.java_websocket.drafts.Draft createProtocol() {
		return new org.java_websocket.drafts.Draft_17();
	}
}
