// Stand-in for the Sinch SDK's SinchClientBuilder (key, secret and host are not needed in-process).
package com.sinch.android.rtc;

import android.content.Context;

/**
 * build hands only context and user id to SinchClient, null if never set.
 */
public class SinchClientBuilder {
	private Context context;
	private String userId;

	public SinchClientBuilder context(Context context) {
		this.context = context;
		return this;
	}

	public SinchClientBuilder userId(String userId) {
		this.userId = userId;
		return this;
	}

	public SinchClientBuilder applicationKey(String applicationKey) {
		return this;
	}

	public SinchClientBuilder applicationSecret(String applicationSecret) {
		return this;
	}

	public SinchClientBuilder environmentHost(String environmentHost) {
		return this;
	}

	public SinchClient build() {
		return new SinchClient(context, userId);
	}
}
