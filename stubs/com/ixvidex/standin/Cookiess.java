/*
 * Stand-in of the app's backend for this host: the server's side of the transport encoding of the
 * native library imes (src/main/jni/imes.c). Key i is named "ck"+i; text is taken as UTF-8, byte n
 * is XORed with key[n % 16], and the result is unpadded URL-safe Base64.
 */
package com.ixvidex.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Cookiess {
	private static final String[] KEYS = {
		"E5XPl1SxJGVfM4Ww", "xmhfk6wD5DYuOWPe", "Wl8HjyGkb8cqKOJa", "odwMJwIzh0PBjQ09",
		"tXEVclVI1Ahdml82", "e35aiSiWbPGOD4Gn", "nw7rjICGOsPOnFtw", "GcEOarnsmbNJl9WL"
	};

	private Cookiess() {
	}

	/** The key index of a name "ck0" … "ck7", or -1. */
	private static int index(String sName) {
		if (sName == null || sName.length() != 3 || !sName.startsWith("ck"))
			return -1;
		int i = sName.charAt(2) - '0';
		return i >= 0 && i < KEYS.length ? i : -1;
	}

	private static byte[] xor(int iKey, byte[] buf) {
		String key = KEYS[iKey];
		for (int n = 0; n < buf.length; n++)
			buf[n] ^= key.charAt(n % key.length());
		return buf;
	}

	static String encode(String sName, String sText) {
		int i = index(sName);
		if (i < 0 || sText == null)
			return null;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(xor(i, sText.getBytes(StandardCharsets.UTF_8)));
	}

	static String decode(String sName, String sData) {
		int i = index(sName);
		if (i < 0 || sData == null || sData.indexOf('=') >= 0)
			return null;
		try {
			return new String(xor(i, Base64.getUrlDecoder().decode(sData)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
