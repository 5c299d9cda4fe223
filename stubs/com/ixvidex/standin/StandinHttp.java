/*
 * Stand-in of the app's backend for this host: its HTTP side, one server for every host the app
 * names (the config and verification host, the api and webapi hosts of the config reply, files,
 * the ad and update hosts). A request carrying a "coookiess" header has its form body or its
 * multipart text fields in the encoding of imes, and gets its JSON or XML reply the same way.
 */
package com.ixvidex.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixvidex.standin.Standin.Channel;
import com.ixvidex.standin.Standin.Group;
import com.ixvidex.standin.Standin.Post;
import com.ixvidex.standin.Standin.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Handles every HTTP path of the backend in one handler. Each exchange is parsed into a Req, which
 * takes the query and a form or multipart body, decoded with Cookiess when the coookiess header is
 * present. The request is then routed by path while Standin.LOCK is held, and its reply is written
 * only after the lock is released. Replies are built from Standin's shared state and from copies
 * of the JSON in Standin.catalog, with file names rewritten as URLs on the requesting host.
 * Unknown paths get 404, and an exception gives 500 if no headers were sent yet.
 */
final class StandinHttp implements HttpHandler {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Pattern ATTR = Pattern.compile("(?:^|[;\\s])(name|filename)=\"([^\"]*)\"");
	private static final String JSON = "application/json; charset=utf-8";
	private static final int PAGE = 20;

	private static final class Part {
		String field, filename;
		byte[] data;
	}

	/** One request: its path, its decoded parameters and files, and the base of its host. */
	private static final class Req {
		final HttpExchange ex;
		final String path, key, web;
		final Map<String, String> params = new HashMap<String, String>();
		final List<Part> parts = new ArrayList<Part>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			String p = ex.getRequestURI().getPath();
			path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
			key = ex.getRequestHeaders().getFirst("coookiess");
			String host = ex.getRequestHeaders().getFirst("Host");
			web = "http://" + (host != null ? host : "127.0.0.1:" + Standin.httpPort());
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type.replaceFirst(".*boundary=\"?([^\";]*).*", "$1"));
			} else if (body.length > 0) {
				String s = new String(body, StandardCharsets.UTF_8);
				form(key != null ? Cookiess.decode(key, s) : s);
			}
		}

		private void form(String s) {
			if (s == null)
				return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					params.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
			}
		}

		private void multipart(byte[] b, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(b, delim, 0);
			while (at >= 0) {
				int start = at + delim.length;
				int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = head < 0 ? -1 : indexOf(b, delim, head);
				if (next < 0)
					break;
				Part part = new Part();
				Matcher m = ATTR.matcher(new String(b, start, head - start, StandardCharsets.UTF_8));
				while (m.find()) {
					if (m.group(1).equals("name"))
						part.field = m.group(2);
					else
						part.filename = m.group(2);
				}
				part.data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
				if (part.filename != null) {
					parts.add(part);
				} else if (part.field != null) {
					String v = new String(part.data, StandardCharsets.UTF_8);
					v = key != null ? Cookiess.decode(key, v) : v;
					if (v != null)
						params.put(part.field, v);
				}
				at = next;
			}
		}

		String p(String name) {
			String v = params.get(name);
			return v != null ? v : "";
		}

		int i(String name) {
			return Standin.num(p(name));
		}

		Part file(String field) {
			for (Part part : parts) {
				if (field == null || field.equals(part.field))
					return part;
			}
			return null;
		}

		/** Keeps an uploaded file and gives its URL on this host. */
		String store(Part part) {
			int dot = part.filename.lastIndexOf('.');
			String name = "u" + ++Standin.lastId
					+ (dot >= 0 ? part.filename.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "") : "");
			Standin.files.put(name, part.data);
			return url(name);
		}

		/** A name of this server's files as a URL on this host; a URL stays as it is. */
		String url(String name) {
			return name.length() < 1 || name.startsWith("http") ? name : web + "/files/" + name;
		}

		void json(Object o) throws IOException {
			text(o.toString(), JSON);
		}

		void text(String s, String type) throws IOException {
			String e = key != null && s.length() > 0 ? Cookiess.encode(key, s) : null;
			if (e != null) {
				ex.getResponseHeaders().set("coookiess", key);
				s = e;
			}
			send(200, type, s.getBytes(StandardCharsets.UTF_8));
		}

		/** The answer, written once the backend's lock is let go (a client may read it slowly). */
		private int status;
		private byte[] out;

		void send(int status, String type, byte[] b) throws IOException {
			if (type != null)
				ex.getResponseHeaders().set("Content-Type", type);
			this.status = status;
			out = b;
		}

		void flush() throws IOException {
			if (out == null)
				return;
			ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
			if (out.length > 0)
				ex.getResponseBody().write(out);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req q = new Req(ex);
			synchronized (Standin.LOCK) {
				route(q);
			}
			q.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1)
				ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j])
				j++;
			if (j == b.length)
				return i;
		}
		return -1;
	}

	private static JSONObject code(boolean ok) throws JSONException {
		return new JSONObject().put("code", ok ? 1 : 0);
	}

	private static JSONArray page(List<?> list, int start, int size) {
		JSONArray a = new JSONArray();
		for (int i = Math.max(start, 0); i < list.size() && a.length() < size; i++)
			a.put(list.get(i));
		return a;
	}

	private static void route(Req q) throws Exception {
		String path = q.path;
		JSONObject cat = Standin.catalog;
		if (path.equals("/server/host")) {
			// api and webapi are the host the config came from; the IM host is named beside it.
			String h = q.web.substring(7).replaceFirst(":\\d+$", "");
			// A host that is localhost, a bracketed IPv6 address or starts with a digit is reused
			// for the IM socket. Any other host name gets the fixed im.chatservice.example.
			String im = h.equals("localhost") || h.startsWith("[") || Character.isDigit(h.charAt(0)) ? h : "im.chatservice.example";
			q.json(new JSONObject().put("result", true).put("serverhost", new JSONObject()
					.put("im", new JSONObject().put("host", "ws://" + im + ":" + Standin.wsPort() + "/"))
					.put("api", new JSONObject().put("host", q.web)).put("webapi", new JSONObject().put("host", q.web))));
		} else if (path.equals("/api/send/vc")) {
			// The six-digit code is only printed to standard output inside the content template;
			// no SMS is sent. A later /api/verify with the same receive value and this code
			// succeeds until another code replaces it.
			String code = String.format("%06d", Standin.random.nextInt(1000000));
			Standin.codes.put(q.p("receive"), code);
			System.out.println("stand-in SMS to " + q.p("receive") + ": " + q.p("content").replace("{code}", code));
			q.json(new JSONObject().put("result", true).put("msg", "sent"));
		} else if (path.equals("/api/verify")) {
			boolean ok = q.p("code").length() > 0 && q.p("code").equals(Standin.codes.get(q.p("receive")));
			q.json(new JSONObject().put("result", ok).put("msg", ok ? "verified" : "wrong code"));
		} else if (path.equals("/api/file")) {
			Part f = q.file(null);
			User u = Standin.users.get(q.p("phone"));
			if (f == null) {
				q.json(new JSONObject().put("upload", new JSONObject().put("result", 0)));
				return;
			}
			String url = q.store(f);
			if (u != null && q.p("targettype").equals("avatar"))
				u.avatar = url;
			else if (u != null && q.p("targettype").equals("homebanner"))
				u.banner = url;
			q.json(new JSONObject().put("upload", new JSONObject().put("result", 1).put("originalname", f.filename)
					.put("filename", url.substring(url.lastIndexOf('/') + 1)).put("url", url)));
		} else if (path.startsWith("/ftp/")) {
			serve(q, path.substring(1));
		} else if (path.startsWith("/files/") || path.startsWith("/emotions/")) {
			serve(q, path.substring(path.lastIndexOf('/') + 1));
		} else if (path.equals("/social/profile/get")) {
			User u = q.params.containsKey("userid") ? Standin.userById(q.p("userid")) : Standin.users.get(q.p("phone"));
			q.text(u == null ? "" : profile(u).toString(), JSON);
		} else if (path.equals("/social/profile/update")) {
			User u = Standin.userById(q.p("userid"));
			if (u != null) {
				u.name = q.p("nickname");
				u.signature = q.p("status");
				u.profile.put("birthday", q.p("birthday")).put("gender", q.i("gender")).put("hideBirthYear", q.i("hidebirthyear"))
						.put("relationshop", q.i("relation")).put("aboutMe", q.p("aboutme")).put("country", q.p("country"))
						.put("city", q.p("city"));
			}
			q.json(code(u != null).put("status", u != null ? "ok" : "no such user"));
		} else if (path.startsWith("/social/gallery/")) {
			User u = Standin.userById(q.p("uid"));
			String op = path.substring(16);
			Part f = q.file(null);
			int id = op.equals("upload") ? ++Standin.lastId : q.i("photoid");
			if (u == null || (!op.equals("upload") && !u.gallery.containsKey(id)) || (!op.equals("delete") && f == null)) {
				q.json(code(false));
			} else if (op.equals("delete")) {
				u.gallery.remove(id);
				q.json(code(true));
			} else {
				u.gallery.put(id, q.store(f));
				q.json(code(true).put("photos", new JSONArray().put(new JSONObject().put("id", id).put("url", u.gallery.get(id)))));
			}
		} else if (path.startsWith("/social/blacklist/")) {
			User u = Standin.userById(q.p("userid"));
			String op = path.substring(18), phone = q.p("friphone");
			if (op.equals("get")) {
				q.json(u == null ? new JSONArray() : new JSONArray(u.blocked.values()));
				return;
			}
			if (u != null && op.equals("add")) {
				User t = Standin.users.get(phone);
				u.blocked.put(phone, new JSONObject().put("rid", String.valueOf(++Standin.lastId))
						.put("userId", String.valueOf(t != null ? t.id : q.i("friid"))).put("phone", phone));
			} else if (u != null && op.equals("del")) {
				u.blocked.remove(phone);
			} else if (u != null && op.equals("remove")) {
				u.blocked.clear();
			}
			q.json(code(u != null));
		} else if (path.equals("/social/user/report") || path.equals("/chat/feedback")) {
			System.out.println("stand-in " + path + ": " + q.params);
			// Reports and feedback are only printed and kept in Standin.reports, with the count of
			// attached files; nothing else acts on them.
			Standin.reports.add(new JSONObject(q.params).put("path", path).put("files", q.parts.size()));
			q.json(code(true));
		} else if (path.equals("/social/hotusers")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (User u : Standin.users.values()) {
				if (!u.phone.equals(q.p("phone")))
					list.add(profile(u));
			}
			q.json(page(list, 0, PAGE));
		} else if (path.equals("/group/profile/update")) {
			Group g = Standin.groups.get("grp_" + q.p("groupid"));
			User u = Standin.userById(q.p("userid"));
			boolean ok = g != null && u != null && g.members.contains(u.phone);
			JSONObject r = code(ok).put("status", ok ? "success" : "not in group");
			if (ok && q.file(null) != null)
				r.put("url", g.banner = q.store(q.file(null)));
			else if (ok)
				g.title = q.p("title");
			q.json(r);
		} else if (path.equals("/chat/discovery") || path.equals("/imes/discovery")) {
			JSONObject d = new JSONObject(cat.getJSONObject("discovery").toString());
			for (String k : new String[] { "banner", "middle" })
				expand(q, d.getJSONArray(k), "image");
			q.json(d);
		} else if (path.startsWith("/chat/")) {
			catalogue(q, path.substring(6));
		} else if (path.equals("/event/list") || path.equals("/event/books")) {
			String name = path.endsWith("list") ? "events" : "tips";
			JSONArray src = new JSONArray(cat.getJSONArray(name).toString()), out = new JSONArray();
			User u = Standin.users.get(q.p("phone"));
			long newest = 0;
			for (int i = 0; i < src.length(); i++) {
				if (src.getJSONObject(i).getLong("id") > q.i("maxid"))
					out.put(src.getJSONObject(i));
				newest = Math.max(newest, src.getJSONObject(i).getLong("id"));
			}
			// what the user has fetched no longer counts in the badge of the tips message
			if (u != null)
				u.fetched.put(name, Math.max(u.fetched.getOrDefault(name, 0L), newest));
			q.json(new JSONObject().put("data", expand(q, out, "pic")));
		} else if (path.equals("/conf")) {
			// The ad configuration is the fixed adconf object of the catalog, written as flat XML
			// with one element per key.
			q.text(xml("conf", cat.getJSONObject("adconf")), "text/xml; charset=utf-8");
		} else if (path.equals("/zippiad")) {
			JSONObject ads = new JSONObject(cat.getJSONObject("ads").toString());
			q.json(ads.put("Filter", expand(q, ads.getJSONArray("Filter"), "icon")));
		} else if (path.equals("/apkupdate/Autoupdate.aspx")) {
			// The update answer is the fixed update object of the catalog, written as flat XML, so
			// it does not depend on the caller's version.
			q.text(xml("update", cat.getJSONObject("update")), "text/xml; charset=utf-8");
		} else if (path.startsWith("/imes/")) {
			channels(q, path.substring(6));
		} else {
			q.send(404, null, new byte[0]);
		}
	}

	private static void serve(Req q, String name) throws IOException {
		byte[] data = Standin.files.get(name);
		if (data == null) {
			q.send(404, null, new byte[0]);
			return;
		}
		Standin.gets.merge(name, 1, Integer::sum);
		long from = 0, to = data.length - 1;
		int status = 200;
		String range = q.ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range != null ? range.trim() : "");
		if (m.matches()) {
			from = Long.parseLong(m.group(1));
			if (m.group(2).length() > 0)
				to = Math.min(to, Long.parseLong(m.group(2)));
			if (from > to) {
				q.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				q.send(416, null, new byte[0]);
				return;
			}
			status = 206;
			q.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		String type = URLConnection.guessContentTypeFromName(name);
		q.send(status, type != null ? type : "application/octet-stream", Arrays.copyOfRange(data, (int) from, (int) to + 1));
	}

	/** Turns the named fields of each object into URLs on this host. */
	private static JSONArray expand(Req q, JSONArray a, String... fields) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			for (String f : fields) {
				if (a.getJSONObject(i).has(f))
					a.getJSONObject(i).put(f, q.url(a.getJSONObject(i).getString(f)));
			}
		}
		return a;
	}

	private static String xml(String root, JSONObject o) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">");
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			b.append('<').append(k).append('>').append(o.optString(k).replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(k).append('>');
		}
		return b.append("</").append(root).append('>').toString();
	}

	private static int hits(String sCat, long id) {
		Integer n = Standin.hits.get(sCat + ":" + id);
		return n != null ? n : 0;
	}

	private static int size(String name) {
		byte[] b = Standin.files.get(name);
		return b != null ? b.length : 0;
	}

	/** The length in whole seconds of an audio file, as the JDK's reader gives it; 0 for one it can't read. */
	private static long seconds(String name) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(Standin.files.get(name)))) {
			return Math.round(in.getFrameLength() / in.getFormat().getFrameRate());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int gets(String name) {
		Integer n = Standin.gets.get(name);
		return n != null ? n : 0;
	}

	/**
	 * Backgrounds, wallpapers, ringtones and stickers: /chat/<name>2 gives Top, New and All;
	 * /all the categories; /top, /new or /<category> the items; /hits counts; stickers add
	 * /emotions/category/... and /emotions/detail/<id>. Pages start at startpos.
	 */
	private static void catalogue(Req q, String rest) throws Exception {
		String[] s = rest.split("/");
		final String name = s[0].startsWith("background") ? "backgrounds" : s[0].startsWith("wallpaper") ? "wallpapers"
				: s[0].startsWith("ringtones") ? "ringtones" : s[0].startsWith("emotions") ? "stickers" : null;
		if (name == null) {
			q.send(404, null, new byte[0]);
			return;
		}
		String sub = s[0].endsWith("2all") ? "all" : s.length > 1 ? s[s.length - 1] : "";
		boolean stickers = name.equals("stickers");
		int itemPage = stickers ? 10 : name.equals("ringtones") ? 20 : 12, catPage = itemPage == 12 ? 12 : 20;
		if (sub.equals("hits")) {
			Standin.hits.merge(name + ":" + q.i("id"), Math.max(q.i("cnt"), 1), Integer::sum);
			q.json(code(true));
			return;
		}
		JSONObject c = Standin.catalog.getJSONObject(name);
		JSONArray src = c.getJSONArray("items");
		List<JSONObject> items = new ArrayList<JSONObject>(), cats = new ArrayList<JSONObject>();
		for (int i = 0; i < src.length(); i++) {
			JSONObject o = new JSONObject(src.getJSONObject(i).toString());
			String file = o.optString(stickers ? "filebig" : name.equals("ringtones") ? "url" : "burl");
			o.put("hits", hits(name, o.getLong("id"))).put("download", gets(file));
			if (stickers)
				o.put("filesize", size(file));
			else if (name.equals("ringtones"))
				o.put("length", seconds(file));
			items.add(o);
		}
		if (!stickers)
			expand(q, new JSONArray(items), "url", "burl");
		// The app saves a ringtone under the name after the URL's "&file=" (RingtonesInfo.getRingtoneName).
		for (JSONObject o : name.equals("ringtones") ? items : new ArrayList<JSONObject>())
			o.put("url", o.getString("url") + "?id=" + o.getLong("id") + "&file=" + o.getString("url").replaceFirst(".*/", ""));
		Collections.sort(items, (a, b) -> b.optInt("hits") - a.optInt("hits"));
		JSONArray cs = c.getJSONArray("categories");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject o = cs.getJSONObject(i);
			int n = 0;
			for (JSONObject it : items)
				n += it.optInt("category") == o.getInt("id") ? it.optInt("hits") : 0;
			cats.add(new JSONObject().put("title", o.getString("title")).put("id", o.getInt("id")).put("icon", q.url(o.getString("icon")))
					.put("hits", n));
		}
		int start = q.i("startpos");
		if (s.length > 2 && s[1].equals("detail")) {
			for (JSONObject it : items) {
				if (it.getLong("id") == Standin.num(sub)) {
					q.json(it);
					return;
				}
			}
			q.send(404, null, new byte[0]);
		} else if (sub.equals("all")) {
			q.json(page(cats, start, catPage));
		} else if (sub.length() > 0) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject it : items) {
				if (sub.equals("top") || sub.equals("new") && it.optBoolean("isNew")
						|| Standin.num(sub) >= 0 && it.optInt("category") == Standin.num(sub))
					list.add(it);
			}
			q.json(page(list, start, itemPage));
		} else {
			List<JSONObject> fresh = new ArrayList<JSONObject>();
			for (JSONObject it : items) {
				if (it.optBoolean("isNew"))
					fresh.add(it);
			}
			q.json(new JSONObject().put("Top", page(items, 0, itemPage)).put("New", page(fresh, 0, itemPage))
					.put("All", page(cats, 0, catPage)));
		}
	}

	private static JSONObject profile(User u) throws JSONException {
		JSONObject o = new JSONObject().put("userId", u.id).put("nickname", u.name).put("phone", u.phone).put("avatar", u.avatar)
				.put("banner", u.banner).put("status", u.signature).put("ccode", u.code).put("birthday", "").put("hideBirthYear", 0)
				.put("gender", 0).put("relationshop", 0).put("aboutMe", "").put("country", "").put("city", "");
		for (Iterator<String> it = u.profile.keys(); it.hasNext();) {
			String k = it.next();
			o.put(k, u.profile.get(k));
		}
		String birthday = o.getString("birthday");
		o.put("age", birthday.matches("\\d{4}.*") ? Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4)) : 0);
		JSONArray gallery = new JSONArray();
		for (Map.Entry<Integer, String> e : u.gallery.entrySet())
			gallery.put(new JSONObject().put("photoId", e.getKey()).put("url", e.getValue()));
		return o.put("gallery", gallery);
	}

	private static JSONObject author(int uid) throws JSONException {
		User u = Standin.usersById.get(uid);
		JSONObject o = new JSONObject().put("userId", uid);
		return u == null ? o : o.put("nickname", u.name).put("avatar", u.avatar);
	}

	private static JSONObject channelJson(Channel ch, User u) throws JSONException {
		return new JSONObject().put("id", ch.id).put("title", ch.title).put("description", ch.description).put("welcome_msg", ch.welcome)
				.put("siteurl", ch.siteurl).put("icon", ch.icon).put("banner", ch.banner).put("groupid", ch.group.id)
				.put("categoryid", ch.category).put("createDate", ch.created).put("owner", ch.owner).put("arca", ch.arca)
				.put("ic1", ch.ic1).put("ic2", ch.ic2).put("status", new JSONObject().put("flag", ch.status).put("reason", ch.reason))
				.put("isjoin", u != null && ch.group.members.contains(u.phone) ? 1 : 0);
	}

	private static JSONObject postJson(Post p, int uid) throws JSONException {
		JSONObject o = new JSONObject().put("id", p.id).put("text", p.text).put("likes", p.likes.size())
				.put("comments", p.comments.size()).put("location", p.location).put("photos", new JSONArray(p.photos))
				.put("datetime", p.datetime).put("is_like", p.likes.contains(uid) ? 1 : 0).put("author", author(p.author));
		return p.live != null ? o.put("livestreaming", p.live) : o;
	}

	/** Sets the channel pictures sent as files; returns the URL of the last one. */
	private static String channelFiles(Req q, Channel ch) {
		String url = null;
		for (Part f : q.parts) {
			url = q.store(f);
			if ("icon".equals(f.field))
				ch.icon = ch.group.icon = url;
			else if ("banner".equals(f.field))
				ch.banner = ch.group.banner = url;
			else if ("arca".equals(f.field))
				ch.arca = url;
			else if ("ic1".equals(f.field))
				ch.ic1 = url;
			else if ("ic2".equals(f.field))
				ch.ic2 = url;
		}
		return url;
	}

	/** Channels (applied for, then reviewed by the operator: Standin.review), their followers, walls, likes and comments. */
	private static void channels(Req q, String op) throws Exception {
		User u = Standin.userById(q.p("uid"));
		Channel ch = Standin.channels.get(q.params.containsKey("epubid") ? q.i("epubid") : q.i("epubId"));
		Post post = Standin.posts.get(q.i("msgid"));
		boolean owner = ch != null && u != null && ch.owner == u.id;
		if (op.equals("channel/category")) {
			JSONArray a = new JSONArray(Standin.catalog.getJSONArray("channelCategories").toString());
			for (int i = 0; i < a.length(); i++) {
				int n = 0;
				for (Channel c : Standin.channels.values())
					n += c.category == a.getJSONObject(i).getInt("id") ? 1 : 0;
				a.getJSONObject(i).put("hits", n);
			}
			q.json(expand(q, a, "icon"));
		} else if (op.equals("channel/apply") || op.equals("channel/modify")) {
			if (u == null || op.endsWith("modify") && !owner) {
				q.json(code(false));
				return;
			}
			if (op.endsWith("apply")) {
				ch = new Channel();
				ch.id = ++Standin.lastId;
				ch.owner = u.id;
				ch.created = Standin.now();
				ch.group = Standin.newGroup("", u);
				ch.group.epubId = ch.id;
				Standin.channels.put(ch.id, ch);
			}
			// A new or edited application waits for the operator's review.
			ch.status = 0;
			ch.title = ch.group.title = q.p("title");
			ch.description = q.p("description");
			ch.category = q.i("cateId");
			ch.welcome = q.p("welcome_msg");
			ch.siteurl = q.p("siteurl");
			channelFiles(q, ch);
			q.json(code(true));
		} else if (op.equals("channel/profile/modify")) {
			if (!owner) {
				q.json(code(false));
				return;
			}
			String url = channelFiles(q, ch);
			if (q.params.containsKey("description"))
				ch.description = q.p("description");
			if (q.params.containsKey("welcome_msg"))
				ch.welcome = q.p("welcome_msg");
			if (q.params.containsKey("siteurl"))
				ch.siteurl = q.p("siteurl");
			JSONObject r = code(true);
			q.json(url != null ? r.put("description", url) : r);
		} else if (op.equals("channel/mychannels") || op.equals("channel/myfollows") || op.equals("channel/myhistory")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Channel c : Standin.channels.values()) {
				boolean mine = u != null && c.owner == u.id;
				if (op.endsWith("history") ? mine : op.endsWith("mychannels") ? mine && c.status == 1
						: !mine && u != null && c.group.members.contains(u.phone))
					list.add(channelJson(c, u));
			}
			q.json(page(list, q.i("startpost"), PAGE));
		} else if (op.equals("channel/profile")) {
			if (ch == null) {
				q.text("", JSON);
				return;
			}
			JSONArray members = new JSONArray();
			for (String phone : ch.group.members) {
				User m = Standin.users.get(phone);
				members.put(new JSONObject().put("userId", m.id).put("phone", m.phone).put("nickname", m.name).put("avatar", m.avatar)
						.put("status", m.signature).put("banner", m.banner)
						.put("is_master", m.id == ch.owner || ch.group.admins.contains(phone)));
			}
			q.json(channelJson(ch, Standin.users.get(q.p("phone"))).put("groupMembers", members));
		} else if (op.equals("channel/cancel") || op.equals("channel/remove")) {
			if (owner && op.endsWith("cancel")) {
				ch.status = 3;
			} else if (owner) {
				Standin.channels.remove(ch.id);
				Standin.groups.remove(ch.group.id);
			}
			q.json(code(owner));
		} else if (op.equals("channels") || op.equals("channel/search")) {
			String kw = q.p("keyword").toLowerCase();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Channel c : Standin.channels.values()) {
				if (c.status == 1 && (q.i("cateId") <= 0 || c.category == q.i("cateId"))
						&& (c.title + "\n" + c.description).toLowerCase().contains(kw))
					list.add(channelJson(c, u));
			}
			q.json(page(list, q.i("startpos"), PAGE));
		} else if (op.equals("channel/join") || op.equals("channel/unjoin")) {
			if (ch == null || u == null) {
				q.json(code(false));
			} else if (op.endsWith("unjoin")) {
				if (!owner) {
					ch.group.members.remove(u.phone);
					ch.group.admins.remove(u.phone);
				}
				q.json(code(true));
			} else {
				ch.group.members.add(u.phone);
				q.json(code(true).put("welcome_msg", ch.welcome));
			}
		} else if (op.equals("wall/timeline")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Post p : Standin.posts.values()) {
				if (ch != null && p.channel == ch.id)
					list.add(0, postJson(p, q.i("uid")));
			}
			q.json(new JSONObject().put("is_admin", owner ? 1 : 0)
					.put("in_group", ch != null && u != null && ch.group.members.contains(u.phone) ? 1 : 0)
					.put("timeline", page(list, q.i("startpos"), PAGE)));
		} else if (op.equals("wall/post")) {
			if (ch == null || u == null) {
				q.json(new JSONObject().put("status", "failure"));
				return;
			}
			Post p = new Post();
			p.id = ++Standin.lastId;
			p.channel = ch.id;
			p.author = u.id;
			p.text = dec(q.p("text"));
			p.location = q.p("location");
			p.datetime = Standin.now();
			for (Part f : q.parts)
				p.photos.add(q.store(f));
			if (q.params.containsKey("living_id"))
				p.live = new JSONObject().put("broadcast_id", q.p("living_id")).put("cover_image", q.p("living_image"));
			Standin.posts.put(p.id, p);
			q.json(new JSONObject().put("status", "success"));
			// The channel's members, its author too, hear of the post; the link fetches it.
			JSONObject c = new JSONObject().put("id", p.id).put("epubId", ch.id).put("icon", ch.icon).put("text", p.text)
					.put("link", q.web + "/imes/wall/status?msgid=" + p.id).put("photos", new JSONArray(p.photos)).put("inChatlist", 0);
			for (String phone : ch.group.members)
				Standin.inform("epub_" + ch.id, ch.title, phone, 36, c);
		} else if (op.equals("wall/status")) {
			q.json(post == null ? new JSONObject() : new JSONObject().put("status", postJson(post, q.i("uid"))));
		} else if (op.equals("wall/like")) {
			if (post != null && !post.likes.remove(q.i("uid")))
				post.likes.add(q.i("uid"));
			q.json(post == null ? code(false) : code(true).put("likes", post.likes.size()));
		} else if (op.equals("wall/status/delete")) {
			Channel c = post == null ? null : Standin.channels.get(post.channel);
			boolean ok = post != null && (post.author == q.i("uid") || c != null && c.owner == q.i("uid"));
			if (ok)
				Standin.posts.remove(post.id);
			q.json(code(ok));
		} else if (op.equals("comment/list")) {
			JSONArray likes = new JSONArray();
			for (int uid : post != null ? post.likes : Collections.<Integer>emptySet())
				likes.put(author(uid));
			q.json(new JSONObject().put("likes", likes)
					.put("comments", page(post != null ? post.comments : Collections.emptyList(), q.i("startpos"), PAGE)));
		} else if (op.equals("comment/post")) {
			boolean ok = post != null && u != null;
			if (ok)
				post.comments.add(new JSONObject().put("id", ++Standin.lastId).put("text", q.p("text"))
						.put("datetime", Standin.now()).put("author", author(u.id)));
			q.json(code(ok).put("status", ok ? "ok" : "no such post"));
		} else {
			q.send(404, null, new byte[0]);
		}
	}
}
