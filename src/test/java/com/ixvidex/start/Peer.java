package com.ixvidex.start;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another user of the stand-in backend: a second phone that talks the IM protocol in plain JSON.
 */
public final class Peer extends WebSocketClient {
	private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<JSONObject>();
	public int id;
	public String token;
	public final String phone;

	private Peer(String phone) throws Exception {
		super(new URI("ws://im.chatservice.example:8080/"), new Draft_17());
		this.phone = phone;
	}

	/** Another phone that holds the number but has not logged in. */
	public static Peer connect(String phone) throws Exception {
		Peer p = new Peer(phone);
		if (!p.connectBlocking())
			throw new AssertionError("peer can't connect");
		return p;
	}

	/** Registers the number (password md5("123456"), as the app sends) and sets the nickname. */
	public static Peer register(String phone, String nickname) throws Exception {
		Peer p = connect(phone);
		p.send(new JSONObject().put("register", new JSONObject().put("phone", phone)
				.put("passwd", "e10adc3949ba59abbe56e057f20f883e").put("countrycode", phone.substring(0, 2))).toString());
		JSONObject r = p.await("register", 15000);
		p.id = r.getJSONObject("param").getInt("id");
		p.token = r.getJSONObject("param").getString("token");
		if (nickname != null)
			p.act("modify", new JSONObject().put("name", nickname));
		return p;
	}

	/** Sends {"token":…,"action":body}. */
	public void act(String action, JSONObject body) throws Exception {
		send(new JSONObject().put("token", token).put(action, body).toString());
	}

	/**
	 * The next message of that action from the server, waiting up to ms; fails without one. The
	 * app runs meanwhile (App.follow), as its main thread must to send what the peer waits for.
	 */
	public JSONObject await(String action, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (;;) {
			JSONObject o = inbox.poll(10, TimeUnit.MILLISECONDS);
			if (o == null) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("peer got no " + action);
				App.follow();
			} else if (o.has(action)) {
				return o.getJSONObject(action);
			}
		}
	}

	@Override
	public void onMessage(String s) {
		try {
			JSONArray list = new JSONObject(s).getJSONArray("msglist");
			for (int i = 0; i < list.length(); i++)
				inbox.add(list.getJSONObject(i));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onOpen(ServerHandshake h) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception e) {
	}
}
