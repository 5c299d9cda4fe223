// Stand-in for the Sinch SDK's entry point: clients connect to each other inside this process only.
package com.sinch.android.rtc;

public class Sinch {

	public static SinchClientBuilder getSinchClientBuilder() {
		return new SinchClientBuilder();
	}
}
