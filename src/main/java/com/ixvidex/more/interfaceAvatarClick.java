/*
 * Callback for avatar clicks by position and for menu clicks with a RecentInfo.
 */
package com.ixvidex.more;

import com.ixvidex.user.RecentInfo;

public interface interfaceAvatarClick {
	public void onAvatarClick(int position);
	public void onMenuClick(int position, RecentInfo item);
}
