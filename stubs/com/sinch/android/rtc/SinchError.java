// Stand-in for the Sinch SDK's SinchError (the in-process client does not fail).
package com.sinch.android.rtc;

public class SinchError {
}
