/*
 * Stand-in for the Google web services that MechatService calls for the location screens: the
 * mobile map cell lookup (POST http://www.google.com/glm/mmap, Cell2LatLon's binary format), the
 * Geolocation API (https://www.googleapis.com/geolocation/v1/geolocate), Places nearby search
 * (https://maps.googleapis.com/maps/api/place/nearbysearch/json) and Geocoding
 * (http://maps.googleapis.com/maps/api/geocode/json). Places and cells are read from places.json
 * beside catalog.json; plain http goes through Standin's port 80 server, https through port 443
 * with the key store of -Dstandin.tls (made by the build with keytool, password "standin").
 */
package com.ixvidex.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class StandinMaps implements HttpHandler {
	private static final double EARTH = 6371000;
	private static JSONArray places, cells;
	private static HttpsServer https;

	/** Serves the maps paths on the plain server, and on port 443 of its address when a key store is given. */
	static void start(HttpServer http, InetAddress local) throws IOException {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("standin.data",
					"stubs/com/ixvidex/standin"), "places.json").toPath()), StandardCharsets.UTF_8));
			places = data.getJSONArray("places");
			cells = data.getJSONArray("cells");
		} catch (JSONException e) {
			throw new IOException("places.json: " + e.getMessage());
		}
		StandinMaps maps = new StandinMaps();
		http.createContext("/glm/mmap", maps);
		http.createContext("/maps/api/", maps);
		String store = System.getProperty("standin.tls");
		if (store == null)
			return;
		try (InputStream in = new FileInputStream(store)) {
			char[] pass = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			throw new IOException(store + ": " + e, e);
		}
		https.createContext("/geolocation/v1/geolocate", maps);
		https.createContext("/maps/api/", maps);
		https.start();
	}

	static void stop() {
		if (https != null)
			https.stop(0);
		https = null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/glm/mmap"))
				send(ex, 200, "application/binary", mmap(body));
			else if (path.equals("/geolocation/v1/geolocate"))
				geolocate(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)));
			else if (path.equals("/maps/api/place/nearbysearch/json"))
				json(ex, nearby(q));
			else if (path.equals("/maps/api/geocode/json"))
				json(ex, geocode(q.getOrDefault("address", "")));
			else
				send(ex, 404, null, new byte[0]);
		} catch (IOException | JSONException | RuntimeException e) {
			// a request the real service would refuse
			send(ex, 400, null, new byte[0]);
		} finally {
			ex.close();
		}
	}

	/** Reads the request as Cell2LatLon.sendDataFormat writes it; answers code, lat, lon (1e-6 degrees), accuracy. */
	private static byte[] mmap(byte[] body) throws IOException, JSONException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readShort();
		in.readLong();
		for (int i = 0; i < 4; i++)
			in.readUTF();
		in.readByte();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readUTF();
		int cid = in.readInt(), lac = in.readInt(), mnc = in.readInt(), mcc = in.readInt();
		in.readInt();
		in.readInt();
		JSONObject cell = cell(mcc, mnc, lac, cid);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(0);
		out.writeByte(0);
		out.writeInt(cell == null ? 1 : 0);
		if (cell != null) {
			out.writeInt((int) Math.round(cell.getDouble("lat") * 1e6));
			out.writeInt((int) Math.round(cell.getDouble("lng") * 1e6));
			out.writeInt(cell.getInt("accuracy"));
			out.writeInt(0);
			out.writeInt(0);
		}
		out.flush();
		return b.toByteArray();
	}

	/** The first of "cellTowers" (an array as the API documents it, or the one object MechatService sends). */
	private static void geolocate(HttpExchange ex, JSONObject req) throws IOException, JSONException {
		JSONArray towers = req.optJSONArray("cellTowers");
		JSONObject t = towers != null ? towers.optJSONObject(0) : req.optJSONObject("cellTowers");
		JSONObject cell = t == null ? null : cell(t.optInt("mobileCountryCode"), t.optInt("mobileNetworkCode"),
				t.optInt("locationAreaCode"), t.optInt("cellId"));
		// A tower missing from places.json gets a 404 notFound error here, whereas the real
		// Geolocation API, with considerIp left at its default of true, falls back to a location
		// estimated from the caller's IP address.
		if (cell == null) {
			JSONObject err = new JSONObject().put("code", 404).put("message", "Not Found").put("errors",
					new JSONArray().put(new JSONObject().put("domain", "geolocation").put("reason", "notFound")));
			send(ex, 404, "application/json; charset=UTF-8", new JSONObject().put("error", err).toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		json(ex, new JSONObject().put("location", latLng(cell)).put("accuracy", cell.getInt("accuracy")));
	}

	/** Places within radius metres of location=lat,lng, nearest first. */
	private static JSONObject nearby(Map<String, String> q) throws JSONException {
		String[] at = q.getOrDefault("location", "").split(",");
		if (at.length != 2)
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
		// Any key parameter is ignored and a missing radius becomes 50000 metres, while the real
		// nearby search answers REQUEST_DENIED without a valid key and INVALID_REQUEST when
		// neither radius nor rankby=distance is given.
		double radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
		List<double[]> found = new ArrayList<double[]>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = distance(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
			if (d <= radius)
				found.add(new double[] { d, i });
		}
		// Results come nearest first and all at once, unlike Google, which ranks by prominence by
		// default and returns at most twenty per page with a next_page_token.
		found.sort((a, b) -> Double.compare(a[0], b[0]));
		JSONArray results = new JSONArray();
		for (double[] f : found) {
			JSONObject p = places.getJSONObject((int) f[1]);
			results.put(new JSONObject().put("name", p.getString("name")).put("vicinity", p.getString("address"))
					.put("place_id", "standin" + (int) f[1]).put("geometry", new JSONObject().put("location", latLng(p))));
		}
		return status(results);
	}

	/** Places whose name and address together hold every word of the address asked for. */
	private static JSONObject geocode(String address) throws JSONException {
		// Each word only has to appear as a substring of a place's name and address, unlike
		// Google's geocoder, which parses addresses and needs a key that this stub never checks.
		String[] words = address.toLowerCase(Locale.ROOT).split("[\\s,]+");
		if (address.trim().isEmpty())
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		JSONArray results = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			String text = (p.getString("name") + ", " + p.getString("address")).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words)
				all &= text.contains(w);
			if (all)
				results.put(new JSONObject().put("formatted_address", p.getString("address")).put("place_id", "standin" + i)
						.put("address_components", new JSONArray().put(new JSONObject().put("long_name", p.getString("name"))
								.put("short_name", p.getString("name")).put("types", new JSONArray().put("point_of_interest"))))
						.put("geometry", new JSONObject().put("location", latLng(p))));
		}
		return status(results);
	}

	private static JSONObject status(JSONArray results) throws JSONException {
		return new JSONObject().put("results", results)
				.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
	}

	private static JSONObject cell(int mcc, int mnc, int lac, int cid) throws JSONException {
		for (int i = 0; i < cells.length(); i++) {
			JSONObject c = cells.getJSONObject(i);
			if (c.getInt("mcc") == mcc && c.getInt("mnc") == mnc && c.getInt("lac") == lac && c.getInt("cid") == cid)
				return c;
		}
		return null;
	}

	private static JSONObject latLng(JSONObject o) throws JSONException {
		return new JSONObject().put("lat", o.getDouble("lat")).put("lng", o.getDouble("lng"));
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * EARTH * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		if (ex.getResponseCode() != -1)
			return;
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length > 0 ? b.length : -1);
		if (b.length > 0)
			ex.getResponseBody().write(b);
	}
}
