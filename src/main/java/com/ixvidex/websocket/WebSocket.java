package com.ixvidex.websocket;

/**
 * One websocket connection as the app drives it.
 */
public interface WebSocket {
	enum READYSTATE {
		NOT_YET_CONNECTED, CONNECTING, OPEN, CLOSING, CLOSED
	}

	void send(String text);

	void close();

	boolean isOpen();

	boolean isClosed();

	READYSTATE getReadyState();
}
