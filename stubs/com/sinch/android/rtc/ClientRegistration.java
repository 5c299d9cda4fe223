// Stand-in for the Sinch SDK's ClientRegistration (the in-process client needs no registration).
package com.sinch.android.rtc;

public interface ClientRegistration {
}
