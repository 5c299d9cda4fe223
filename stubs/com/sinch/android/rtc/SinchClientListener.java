// Stand-in for the Sinch SDK's SinchClientListener.
package com.sinch.android.rtc;

public interface SinchClientListener {
	void onClientStarted(SinchClient client);

	void onClientStopped(SinchClient client);

	void onClientFailed(SinchClient client, SinchError error);

	/**
	 * Never raised here, unlike the SDK.
	 */
	void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration);

	void onLogMessage(int level, String area, String message);
}
