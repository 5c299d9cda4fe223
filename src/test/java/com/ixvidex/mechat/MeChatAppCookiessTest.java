/*
 * Round-trips two inputs through the native encoders in MeChatApp for each index from 0 to 7: a
 * JSON frame with quotes, non-ASCII text and an emoji, and a URL-encoded form with an unescaped
 * ampersand. Encoding must change the text, and decoding with the name jni_get_cookiess returns
 * for that index must give it back unchanged. The name is released after both inputs. A name that
 * is not one of them, or data that can't be decoded, gives null.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeChatAppCookiessTest {
	private static final String FRAME = "{\"token\":\"ab12\",\"send\":{\"content\":\"你好 \\\"hi\\\" 😀\",\"receiver\":\"628123\"}}";
	private static final String FORM = "userid=7&nickname=%E5%BC%A0+San&status=a&b";

	@Test
	public void framesAndFormsDecodeBackUnderEveryKeyAndUnknownKeysGiveNull() {
		MeChatApp app = MeChatApp.mInstance;
		int index = app.jni_get_cookiessIndex();
		for (int i = 0; i < 8; i++) {
			String name = app.jni_get_cookiess(i);
			for (String text : new String[] { FRAME, FORM }) {
				String data = app.jni_request_cookiess(i, text);
				assertNotEquals(text, data);
				assertEquals(text, app.jni_parse_cookiess(name, data));
			}
			// Each name is released only after both inputs have been decoded with it.
			app.jni_release_cookiess(name);
		}
		// Data is encoded under the index the app reports as current, then decoded with a name
		// that is not one of the indexes' names.
		String data = app.jni_request_cookiess(index, FRAME);
		assertNull(app.jni_parse_cookiess("nokey", data));
		// "%%%" is not valid encoded data even for the right name, so it also decodes to null.
		assertNull(app.jni_parse_cookiess(app.jni_get_cookiess(index), "%%%"));
	}
}
