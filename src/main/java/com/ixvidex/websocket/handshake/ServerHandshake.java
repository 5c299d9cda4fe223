package com.ixvidex.websocket.handshake;

/**
 * The server's answer to the opening handshake.
 */
public interface ServerHandshake {
	short getHttpStatus();

	String getHttpStatusMessage();

	/** The value of a response header, "" when absent. */
	String getFieldValue(String name);
}
