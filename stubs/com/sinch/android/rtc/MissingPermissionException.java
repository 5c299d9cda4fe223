// Stand-in for the Sinch SDK's MissingPermissionException (the in-process call needs no permission, so it is never thrown).
package com.sinch.android.rtc;

public class MissingPermissionException extends RuntimeException {
}
