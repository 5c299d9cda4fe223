package com.ixvidex.websocket.drafts;

/**
 * A version of the websocket protocol. The handshake and framing themselves are done by the
 * Java-WebSocket library.
 */
public abstract class Draft {

	/**
	 * A new library draft for one connection; library drafts keep per-connection state.
	 */
	public abstract org.java_websocket.drafts.Draft createProtocol();
}
