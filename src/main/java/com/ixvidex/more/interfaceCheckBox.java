/*
 * Extends the avatar and menu click callback with a boolean checked-state change.
 */
package com.ixvidex.more;

public interface interfaceCheckBox extends interfaceAvatarClick {
	public boolean onCheckedChanged(boolean bChenk);
}
