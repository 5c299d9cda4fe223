// Stand-in for the Sinch SDK's MessageDeliveryInfo.
package com.sinch.android.rtc.messaging;

public class MessageDeliveryInfo {
}
