// Stand-in for the Sinch SDK's MessageFailureInfo.
package com.sinch.android.rtc.messaging;

public class MessageFailureInfo {
}
