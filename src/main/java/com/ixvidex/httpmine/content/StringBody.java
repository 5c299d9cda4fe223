package com.ixvidex.httpmine.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * httpmime's StringBody that keeps its text, so that the form can be encoded before it is sent.
 */
public class StringBody extends org.apache.http.entity.mime.content.StringBody {
	private final String src;

	public StringBody(String text) throws UnsupportedEncodingException {
		super(text);
		src = text;
	}

	public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
		super(text, charset);
		src = text;
	}

	public String getSrc() {
		return src;
	}
}
