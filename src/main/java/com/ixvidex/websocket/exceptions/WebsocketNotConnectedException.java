package com.ixvidex.websocket.exceptions;

/**
 * Thrown by a send on a connection that is not open.
 */
public class WebsocketNotConnectedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
