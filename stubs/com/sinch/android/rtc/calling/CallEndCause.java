// Stand-in for the Sinch SDK's CallEndCause.
package com.sinch.android.rtc.calling;

public enum CallEndCause {
	NO_ANSWER, DENIED, CANCELED, HUNG_UP
}
