/*
 * Single-method callback that receives a FriendInfo through DeleteClick.
 */
package com.ixvidex.more;

import com.ixvidex.friend.FriendInfo;

public interface interfaceDeleteClick {
	void DeleteClick(FriendInfo friendInfo);
}
