// Stand-in for the Sinch SDK's PushPair (the in-process client sends no push data).
package com.sinch.android.rtc;

public interface PushPair {
}
