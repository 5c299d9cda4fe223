/*
 * Stand-in of the app's backend for this host, on 127.0.0.1: the config host, the IM websocket
 * and the HTTP servers (api, webapi, files, the ad and update hosts; see StandinHttp), answering
 * from what it is sent, with all state in memory and the transport encoding of imes (Cookiess).
 * Run on its own: java com.ixvidex.standin.Standin [httpPort [wsPort]] (defaults 80 and 8080, or
 * -Dstandin.http, -Dstandin.ws); the catalogue is read from -Dstandin.data
 * (default stubs/com/ixvidex/standin). Tests: Standin.start(httpPort, wsPort), Standin.stop().
 */
package com.ixvidex.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public final class Standin {
	/** Every request of either server runs under this lock. */
	static final Object LOCK = new Object();
	static final Random random = new Random();

	static final class User {
		int id;
		String phone, passwd = "", token = "", code = "", name = "", signature = "", avatar = "", banner = "", seen = "";
		/** birthday, gender, hideBirthYear, relationshop, aboutMe, country, city */
		final JSONObject profile = new JSONObject();
		final Map<Integer, String> gallery = new LinkedHashMap<Integer, String>();
		/** blocked phone to {rid, userId, phone} */
		final Map<String, JSONObject> blocked = new LinkedHashMap<String, JSONObject>();
		/** pushes not yet acknowledged, by sid */
		final Map<String, JSONObject> pending = new LinkedHashMap<String, JSONObject>();
		/** system_informs not yet acknowledged, by sid */
		final Map<String, JSONObject> informs = new LinkedHashMap<String, JSONObject>();
		/** the newest event and tip ids fetched, by catalogue */
		final Map<String, Long> fetched = new HashMap<String, Long>();
		WebSocket conn;
	}

	static final class Group {
		String id, title = "", icon = "", banner = "";
		int epubId;
		final Set<String> members = new LinkedHashSet<String>(), admins = new LinkedHashSet<String>();
	}

	static final class Channel {
		/** 0 waiting for review, 1 approved, 2 rejected (for reason), 3 cancelled by its owner */
		int id, owner, category, status;
		String title = "", description = "", welcome = "", siteurl = "", icon = "", banner = "", arca = "", ic1 = "",
				ic2 = "", created, reason = "";
		Group group;
	}

	static final class Post {
		int id, channel, author;
		String text, location, datetime;
		final List<String> photos = new ArrayList<String>();
		final Set<Integer> likes = new LinkedHashSet<Integer>();
		final List<JSONObject> comments = new ArrayList<JSONObject>();
		JSONObject live;
	}

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final Map<Integer, User> usersById = new HashMap<Integer, User>();
	static final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	static final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	static final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** downloads per file name */
	static final Map<String, Integer> gets = new HashMap<String, Integer>();
	/** catalogue hits by "<catalogue>:<id>" */
	static final Map<String, Integer> hits = new HashMap<String, Integer>();
	/** reports and feedback received: their fields, with "path" and the number of "files" */
	static final List<JSONObject> reports = new ArrayList<JSONObject>();
	/** verification codes by number */
	static final Map<String, String> codes = new HashMap<String, String>();
	static final Map<WebSocket, User> online = new HashMap<WebSocket, User>();
	/** the key name each socket last used; absent for a socket that speaks plain JSON */
	static final Map<WebSocket, String> keys = new HashMap<WebSocket, String>();
	static JSONObject catalog;
	static int lastId;

	private static HttpServer http;
	private static Im im;
	private static StandinFtp ftp;
	private static int httpPort, wsPort;

	private Standin() {
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.http", 80),
				args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.ws", 8080));
		System.out.println("stand-in backend: http 127.0.0.1:" + httpPort + ", websocket 127.0.0.1:" + wsPort);
	}

	/** Starts both servers on 127.0.0.1 with empty state; port 0 takes a free port. */
	public static synchronized void start(int iHttpPort, int iWsPort) throws IOException {
		if (http != null)
			stop();
		synchronized (LOCK) {
			users.clear();
			usersById.clear();
			groups.clear();
			channels.clear();
			posts.clear();
			files.clear();
			gets.clear();
			hits.clear();
			codes.clear();
			reports.clear();
			online.clear();
			keys.clear();
			lastId = 0;
			loadCatalog();
		}
		InetAddress local = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress(local, iHttpPort), 0);
		http.createContext("/", new StandinHttp());
		StandinMaps.start(http, local);
		http.start();
		httpPort = http.getAddress().getPort();
		if (iWsPort == 0) {
			try (ServerSocket s = new ServerSocket(0, 1, local)) {
				iWsPort = s.getLocalPort();
			}
		}
		wsPort = iWsPort;
		im = new Im(new InetSocketAddress(local, wsPort));
		im.start();
		ftp = new StandinFtp(local, Integer.getInteger("standin.ftp", 21));
		// The websocket server binds in its own thread; wait until it accepts.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket(local, wsPort).close();
				break;
			} catch (IOException e) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
	}

	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		StandinMaps.stop();
		ftp.close();
		try {
			// Java-WebSocket 1.3.0's stop() locks its connection set, then each connection, while
			// its selector locks them the other way round for a client that is closing (the
			// app's, as its service ends): close the clients first, then stop.
			List<WebSocket> open;
			synchronized (im.connections()) {
				open = new ArrayList<WebSocket>(im.connections());
			}
			for (WebSocket c : open)
				c.close(1001);
			for (int i = 0; i < 40 && !im.connections().isEmpty(); i++)
				Thread.sleep(50);
			im.stop();
			// Java-WebSocket 1.3.0 leaves its selector open, which keeps the port bound.
			Field f = WebSocketServer.class.getDeclaredField("selector");
			f.setAccessible(true);
			((Selector) f.get(im)).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		http = null;
		im = null;
	}

	public static int httpPort() {
		return httpPort;
	}

	public static int wsPort() {
		return wsPort;
	}

	/** The code last sent by /api/send/vc to a number, as the SMS would carry it. */
	public static String sentCode(String sNumber) {
		synchronized (LOCK) {
			return codes.get(sNumber);
		}
	}

	private static void loadCatalog() throws IOException {
		File f = new File(System.getProperty("standin.data", "stubs/com/ixvidex/standin"), "catalog.json");
		try {
			catalog = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			JSONObject fs = catalog.getJSONObject("files");
			for (Iterator<String> it = fs.keys(); it.hasNext();) {
				String name = it.next();
				files.put(name, Base64.getDecoder().decode(fs.getString(name)));
			}
			// Each sticker pack's archives hold its pictures.
			JSONArray st = catalog.getJSONObject("stickers").getJSONArray("items");
			for (int i = 0; i < st.length(); i++) {
				JSONObject o = st.getJSONObject(i);
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				try (ZipOutputStream z = new ZipOutputStream(b)) {
					JSONArray pics = o.getJSONArray("pics");
					for (int j = 0; j < pics.length(); j++) {
						z.putNextEntry(new ZipEntry(pics.getString(j)));
						z.write(files.get(pics.getString(j)));
					}
				}
				files.put(o.getString("filebig"), b.toByteArray());
				files.put(o.getString("fileth"), b.toByteArray());
			}
		} catch (JSONException e) {
			throw new IOException(f + ": " + e.getMessage());
		}
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** The number in s, or -1. */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static User userById(String sId) {
		return usersById.get(num(sId));
	}

	static Group newGroup(String sTitle, User owner) {
		Group g = new Group();
		g.id = "grp_" + ++lastId;
		g.title = sTitle;
		g.members.add(owner.phone);
		g.admins.add(owner.phone);
		groups.put(g.id, g);
		return g;
	}

	static JSONArray members(Group g) throws JSONException {
		JSONArray a = new JSONArray();
		for (String phone : g.members) {
			User u = users.get(phone);
			a.put(userEntry(u).put("master", g.admins.contains(phone)));
		}
		return a;
	}

	static JSONObject groupJson(Group g) throws JSONException {
		return new JSONObject().put("groupid", g.id).put("group_title", g.title).put("group_icon", g.icon)
				.put("group_banner", g.banner).put("epub_id", g.epubId).put("userlist", members(g));
	}

	/** A user as the userlist and group replies carry one. */
	static JSONObject userEntry(User u) throws JSONException {
		return new JSONObject().put("phone", u.phone).put("name", u.name).put("avatar", u.avatar)
				.put("signature", u.signature).put("home_banner", u.banner).put("state", u.conn != null ? 5 : 0)
				.put("last_action_dt", u.seen);
	}

	/** Sends {"msglist":[{action:body}]} in the encoding the socket speaks. */
	static void reply(WebSocket c, String sAction, Object body) throws JSONException {
		if (c == null || !c.isOpen())
			return;
		String s = new JSONObject().put("msglist", new JSONArray().put(new JSONObject().put(sAction, body))).toString();
		String key = keys.get(c);
		if (key != null)
			s = new JSONObject().put("p0", key).put("p1", Cookiess.encode(key, s)).toString();
		try {
			c.send(s);
		} catch (WebsocketNotConnectedException e) {
			// closed since the check above; what it was owed stays pending
		}
	}

	/**
	 * The tips message (PROTOCOL 4.6), after a login: for the events and the tips catalogue, its
	 * newest item and, as the badge, how many items the user has not fetched yet.
	 */
	static void tips(WebSocket c, User u) throws JSONException {
		JSONArray tips = new JSONArray();
		for (String[] t : new String[][] { { "event", "events" }, { "books", "tips" } }) {
			JSONArray items = catalog.getJSONArray(t[1]);
			JSONObject newest = null;
			int badge = 0;
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				if (o.getLong("id") > u.fetched.getOrDefault(t[1], 0L))
					badge++;
				if (newest == null || o.getLong("id") > newest.getLong("id"))
					newest = o;
			}
			if (newest != null)
				tips.put(new JSONObject().put("type", t[0]).put("badge", badge).put("title", newest.getString("msg"))
						.put("time", newest.getString("time")));
		}
		reply(c, "tips", tips);
	}

	/** Queues a push for its receiver and sends it if the receiver is online. */
	static void push(User to, JSONObject p) throws JSONException {
		p.put("sid", "s" + ++lastId);
		if (p.getInt("type") != 5)
			to.pending.put(p.getString("sid"), p);
		deliver(to, p);
	}

	/**
	 * Sends a system_informs (PROTOCOL 4.6) from sender, shown under name, to the user with that
	 * phone, queued until acknowledged; content is the type's JSON (35 lifestyle, 36 channel post,
	 * 37 channel application). The operator's way to reach a user, and the channel wall's.
	 */
	public static void inform(String sender, String name, String phone, int type, JSONObject content) throws JSONException {
		synchronized (LOCK) {
			User to = users.get(phone);
			JSONObject p = new JSONObject().put("sender", sender).put("name", name).put("receiver", phone).put("id", ++lastId)
					.put("type", type).put("content", content.toString()).put("resend", false).put("sid", "s" + ++lastId);
			to.informs.put(p.getString("sid"), p);
			deliver(to, p);
		}
	}

	/** The operator's review of a channel application: approves it, or rejects it for the reason given. */
	public static void review(int channelId, boolean approve, String reason) {
		synchronized (LOCK) {
			Channel ch = channels.get(channelId);
			ch.status = approve ? 1 : 2;
			ch.reason = reason;
		}
	}

	private static void deliver(User to, JSONObject p) throws JSONException {
		if (to.conn == null)
			return;
		reply(to.conn, to.informs.containsValue(p) ? "system_informs" : "push", p);
		// Sent once: a later copy is a resend, which the client checks against what it holds.
		p.put("resend", true);
	}

	private static void bind(WebSocket c, User u) {
		if (u.conn != null && u.conn != c)
			online.remove(u.conn);
		u.conn = c;
		u.seen = now();
		online.put(c, u);
	}

	static void frame(WebSocket c, String sText) throws JSONException {
		JSONObject f = new JSONObject(sText);
		if (f.has("p0")) {
			String key = f.getString("p0"), data = Cookiess.decode(key, f.optString("p1", null));
			if (data == null)
				return;
			keys.put(c, key);
			f = new JSONObject(data);
		} else {
			keys.remove(c);
		}
		String token = f.optString("token");
		f.remove("token");
		Iterator<String> it = f.keys();
		if (!it.hasNext())
			return;
		String action = it.next();
		JSONObject a = f.optJSONObject(action);
		if (a == null)
			a = new JSONObject();
		User u = online.get(c);
		if (u != null)
			u.seen = now();
		if (action.equals("register")) {
			register(c, a);
		} else if (action.equals("login")) {
			login(c, a, token);
		} else if (action.equals("changepwd")) {
			User t = users.get(a.optString("phone"));
			boolean ok = t != null && (u == null || u == t) && (!a.has("passwd") || t.passwd.equals(a.getString("passwd")));
			if (ok)
				t.passwd = a.optString("newpwd");
			reply(c, action, new JSONObject().put("result", ok ? 1 : 8));
		} else if (action.equals("heartbeat")) {
			// nothing to answer
		} else if (u == null) {
			reply(c, "error", new JSONObject().put("result", 10));
		} else if (action.equals("send")) {
			send(c, u, a);
		} else if (action.equals("callbackreceived")) {
			if (a.has("sid")) {
				u.pending.remove(a.getString("sid"));
				u.informs.remove(a.getString("sid"));
			} else {
				for (Iterator<JSONObject> p = u.pending.values().iterator(); p.hasNext();) {
					JSONObject o = p.next();
					if (o.getInt("id") == a.optInt("id") && o.getString("sender").equals(a.optString("sender")))
						p.remove();
				}
			}
		} else if (action.equals("userlist")) {
			JSONArray phones = a.optJSONArray("phones"), data = new JSONArray();
			for (int i = 0; phones != null && i < phones.length(); i++) {
				User t = users.get(phones.getString(i));
				if (t != null)
					data.put(userEntry(t));
			}
			reply(c, action, new JSONObject().put("result", 1).put("data", data));
		} else if (action.equals("grouplist") || action.equals("mygrouplist")) {
			JSONArray ids = a.optJSONArray("groupids"), data = new JSONArray();
			for (Group g : groups.values()) {
				boolean asked = false;
				for (int i = 0; ids != null && i < ids.length(); i++)
					asked |= g.id.equals(ids.getString(i));
				if (action.equals("mygrouplist") ? g.members.contains(u.phone) : asked)
					data.put(groupJson(g));
			}
			reply(c, action, new JSONObject().put("result", 1).put("data", data));
		} else if (action.equals("groupnew")) {
			Group g = newGroup(a.optString("name"), u);
			addMembers(g, a.optJSONArray("phones"));
			reply(c, action, new JSONObject().put("result", 1).put("groupid", g.id).put("group_title", g.title)
					.put("userlist", members(g)));
		} else if (action.startsWith("group") || action.equals("GroupAdminDelSetNew")) {
			groupChange(c, u, action, a);
		} else if (action.equals("modify")) {
			u.name = a.optString("name");
			reply(c, action, new JSONObject().put("result", 1));
		} else if (action.equals("signature")) {
			u.signature = a.optString("signature");
			reply(c, action, new JSONObject().put("result", 1));
		} else if (action.equals("translate")) {
			reply(c, action, new JSONObject().put("id", a.optInt("id")).put("text", translate(a.optString("text"), a.optString("target"))));
		}
	}

	/** The text with each word that the catalogue's table for the target language holds put in that language. */
	static String translate(String sText, String sTarget) throws JSONException {
		JSONObject words = catalog.getJSONObject("translations").optJSONObject(sTarget);
		Matcher m = Pattern.compile("\\p{L}+").matcher(sText);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String w = words == null ? null : words.optString(m.group().toLowerCase(), null);
			m.appendReplacement(b, Matcher.quoteReplacement(w != null ? w : m.group()));
		}
		return m.appendTail(b).toString();
	}

	private static void register(WebSocket c, JSONObject a) throws JSONException {
		String phone = a.optString("phone");
		if (phone.length() < 1) {
			reply(c, "register", new JSONObject().put("result", 2));
			return;
		}
		// A number registers again after a reinstall: same id, new password and token.
		User u = users.get(phone);
		if (u == null) {
			u = new User();
			u.id = ++lastId;
			u.phone = phone;
			users.put(phone, u);
			usersById.put(u.id, u);
		}
		u.passwd = a.optString("passwd");
		u.code = a.optString("countrycode");
		u.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		// Another device that still holds the number loses it: its token is no longer valid.
		if (u.conn != null && u.conn != c)
			reply(u.conn, "error", new JSONObject().put("result", 12));
		bind(c, u);
		JSONObject p = new JSONObject().put("id", u.id).put("token", u.token).put("signature", u.signature)
				.put("avatar", u.avatar).put("home_banner", u.banner);
		if (u.name.length() > 0)
			p.put("name", u.name);
		reply(c, "register", new JSONObject().put("result", 1).put("param", p));
		for (JSONObject o : u.pending.values())
			deliver(u, o);
		for (JSONObject o : u.informs.values())
			deliver(u, o);
	}

	private static void login(WebSocket c, JSONObject a, String sToken) throws JSONException {
		User u = users.get(a.optString("phone"));
		int result = u == null || !u.passwd.equals(a.optString("passwd")) ? 8
				: sToken.length() > 0 && !sToken.equals(u.token) ? 12 : 1;
		JSONObject r = new JSONObject().put("result", result);
		if (result == 1) {
			bind(c, u);
			r.put("param", new JSONObject().put("id", u.id).put("name", u.name).put("signature", u.signature)
					.put("avatar", u.avatar).put("home_banner", u.banner));
		}
		reply(c, "login", r);
		if (result == 1) {
			tips(c, u);
			for (JSONObject o : u.pending.values())
				deliver(u, o);
			for (JSONObject o : u.informs.values())
				deliver(u, o);
		}
	}

	/** Relays a chat message to a user, a group (grp_), a channel (epub_) or a list a,b,c, and acks it. */
	private static void send(WebSocket c, User u, JSONObject a) throws JSONException {
		String receiver = a.optString("receiver");
		JSONObject base = new JSONObject().put("sender", a.optString("sender", u.phone)).put("name", a.optString("name", u.name))
				.put("id", a.optInt("id")).put("type", a.optInt("type")).put("content", a.optString("content"))
				.put("resend", false).put("time", now());
		if (a.has("url"))
			base.put("url", a.getString("url"));
		int result = 1;
		if (receiver.startsWith("grp_") || receiver.startsWith("epub_")) {
			Group g = groups.get(receiver);
			if (receiver.startsWith("epub_")) {
				Channel ch = channels.get(num(receiver.substring(5)));
				g = ch == null ? null : ch.group;
			}
			if (g == null || !g.members.contains(u.phone)) {
				result = 11;
			} else {
				for (String phone : g.members) {
					if (phone.equals(u.phone))
						continue;
					JSONObject p = new JSONObject(base.toString()).put("receiver", receiver.startsWith("epub_") ? receiver : phone);
					if (receiver.startsWith("grp_"))
						p.put("groupid", receiver);
					push(users.get(phone), p);
				}
			}
		} else {
			for (String phone : receiver.split(",")) {
				User t = users.get(phone);
				if (t == null)
					result = 2;
				else
					push(t, new JSONObject(base.toString()).put("receiver", phone));
			}
		}
		JSONObject ack = new JSONObject().put("result", result).put("id", base.getInt("id")).put("sender", base.getString("sender"))
				.put("receiver", receiver).put("type", base.getInt("type")).put("datetime", base.getString("time"));
		if (a.has("client_parameter"))
			ack.put("client_parameter", a.getString("client_parameter"));
		reply(c, "send", ack);
	}

	static void addMembers(Group g, JSONArray phones) throws JSONException {
		for (int i = 0; phones != null && i < phones.length(); i++) {
			if (users.containsKey(phones.getString(i)))
				g.members.add(phones.getString(i));
		}
	}

	private static void groupChange(WebSocket c, User u, String sAction, JSONObject a) throws JSONException {
		Group g = groups.get(a.optString("groupid"));
		JSONArray phones = a.optJSONArray("phones");
		String removed = null;
		int result = 1;
		boolean admin = g != null && g.admins.contains(u.phone);
		if (g == null || !g.members.contains(u.phone)) {
			result = 11;
		} else if (sAction.equals("groupuseradd")) {
			addMembers(g, phones);
		} else if (sAction.equals("groupuserdelete")) {
			removed = a.optString("phone");
			if (removed.equals(u.phone) || admin) {
				g.members.remove(removed);
				g.admins.remove(removed);
				if (g.admins.isEmpty() && !g.members.isEmpty())
					g.admins.add(g.members.iterator().next());
			} else {
				result = 2;
			}
		} else if (!admin) {
			result = 2;
		} else {
			// The master hands over and leaves: the client takes this reply as its exit.
			if (sAction.equals("GroupAdminDelSetNew")) {
				g.admins.remove(u.phone);
				g.members.remove(u.phone);
			}
			for (int i = 0; phones != null && i < phones.length(); i++) {
				String p = phones.getString(i);
				if (sAction.equals("groupadmindel"))
					g.admins.remove(p);
				else if (g.members.contains(p))
					g.admins.add(p);
			}
			if (g.admins.isEmpty())
				g.admins.add(u.phone);
		}
		JSONObject r = new JSONObject().put("result", result).put("groupid", a.optString("groupid"));
		if (g != null)
			r.put("userlist", members(g));
		reply(c, sAction, r);
		if (result != 1)
			return;
		// The other members, and one who was removed, hear of it too.
		Set<String> told = new LinkedHashSet<String>(g.members);
		if (removed != null)
			told.add(removed);
		for (String phone : told) {
			User t = users.get(phone);
			if (t != null && t != u)
				reply(t.conn, sAction, r);
		}
	}

	static final class Im extends WebSocketServer {
		Im(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket c, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket c, int code, String reason, boolean remote) {
			synchronized (LOCK) {
				User u = online.remove(c);
				if (u != null && u.conn == c)
					u.conn = null;
				keys.remove(c);
			}
		}

		@Override
		public void onMessage(WebSocket c, String sText) {
			synchronized (LOCK) {
				try {
					frame(c, sText);
				} catch (JSONException e) {
					// a malformed frame is dropped, as the client drops one
				} catch (RuntimeException e) {
					// Java-WebSocket 1.3.0 stops the whole server on an exception here
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(WebSocket c, Exception e) {
			if (c == null)
				e.printStackTrace();
		}
	}
}
