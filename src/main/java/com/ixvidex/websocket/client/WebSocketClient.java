package com.ixvidex.websocket.client;

import com.ixvidex.websocket.WebSocket;
import com.ixvidex.websocket.drafts.Draft;
import com.ixvidex.websocket.drafts.Draft_17;
import com.ixvidex.websocket.exceptions.WebsocketNotConnectedException;
import com.ixvidex.websocket.framing.Framedata;
import com.ixvidex.websocket.framing.GoBackFrame;
import com.ixvidex.websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A websocket client on top of the Java-WebSocket library, which does the handshake, framing and
 * I/O on its own thread; the callbacks below run on that thread.
 *
 * A client built with bWaitSyn holds each received message while bSyn is false: the launch thread
 * clears bSyn before it syncs the friend list and sets it again, under lockObject and with a
 * notify, when it is done, so messages are handled only against a synced list.
 */
public abstract class WebSocketClient implements WebSocket {
	public static final Object lockObject = new Object();
	/** Guarded by lockObject. True while no launch sync is running. */
	public static boolean bSyn = true;

	private final boolean bWaitSyn;
	private final Connection connection;

	public WebSocketClient(URI serverURI, boolean bWaitSyn) {
		this(serverURI, new Draft_17(), null, 0, bWaitSyn);
	}

	/**
	 * @param headers extra handshake headers, or null
	 * @param connectTimeout in milliseconds, 0 for none
	 */
	public WebSocketClient(URI serverUri, Draft draft, Map<String, String> headers,
			int connectTimeout, boolean bWaitSyn) {
		this.bWaitSyn = bWaitSyn;
		connection = new Connection(serverUri, draft.createProtocol(), headers, connectTimeout);
	}

	/**
	 * Starts connecting in the background; onOpen or onError follows. A client connects only once:
	 * a second call throws IllegalStateException.
	 */
	public void connect() {
		connection.connect();
	}

	@Override
	public void close() {
		connection.close();
	}

	@Override
	public void send(String text) throws WebsocketNotConnectedException {
		try {
			connection.send(text);
		} catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
			throw new WebsocketNotConnectedException();
		}
	}

	@Override
	public boolean isOpen() {
		return connection.getConnection().isOpen();
	}

	@Override
	public boolean isClosed() {
		return connection.getConnection().isClosed();
	}

	@Override
	public READYSTATE getReadyState() {
		return READYSTATE.valueOf(connection.getReadyState().name());
	}

	public abstract void onOpen(ServerHandshake handshakedata);

	public abstract void onMessage(String message);

	public abstract void onClose(int code, String reason, boolean remote);

	public abstract void onError(Exception ex);

	public void onMessage(ByteBuffer bytes) {
	}

	/** A fragment of a message that arrives in several frames. */
	public void onFragment(Framedata fragment) {
	}

	/** A ping from the server, already answered. */
	public void onFraming(GoBackFrame frame) {
	}

	private void waitSyn() {
		if (!bWaitSyn)
			return;
		synchronized (lockObject) {
			while (!bSyn) {
				try {
					lockObject.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private class Connection extends org.java_websocket.client.WebSocketClient {

		Connection(URI serverUri, org.java_websocket.drafts.Draft draft,
				Map<String, String> headers, int connectTimeout) {
			super(serverUri, draft, headers, connectTimeout);
		}

		@Override
		public void onOpen(final org.java_websocket.handshake.ServerHandshake handshake) {
			WebSocketClient.this.onOpen(new ServerHandshake() {
				@Override
				public short getHttpStatus() {
					return handshake.getHttpStatus();
				}

				@Override
				public String getHttpStatusMessage() {
					return handshake.getHttpStatusMessage();
				}

				@Override
				public String getFieldValue(String name) {
					return handshake.getFieldValue(name);
				}
			});
		}

		@Override
		public void onMessage(String message) {
			waitSyn();
			WebSocketClient.this.onMessage(message);
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			waitSyn();
			WebSocketClient.this.onMessage(bytes);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			WebSocketClient.this.onClose(code, reason, remote);
		}

		@Override
		public void onError(Exception ex) {
			WebSocketClient.this.onError(ex);
		}

		@Override
		public void onWebsocketMessageFragment(org.java_websocket.WebSocket conn,
				final org.java_websocket.framing.Framedata frame) {
			WebSocketClient.this.onFragment(new Framedata() {
				@Override
				public boolean isFin() {
					return frame.isFin();
				}

				@Override
				public ByteBuffer getPayloadData() {
					return frame.getPayloadData();
				}
			});
		}

		@Override
		public void onWebsocketPing(org.java_websocket.WebSocket conn,
				org.java_websocket.framing.Framedata frame) {
			// the library answers with the pong
			super.onWebsocketPing(conn, frame);
			WebSocketClient.this.onFraming(new GoBackFrame(frame));
		}
	}
}
