/*
 * A friend record whose chat type is set to group on construction.
 */
package com.ixvidex.group;

import com.ixvidex.friend.FriendInfo;

public class GroupInfo extends FriendInfo {
	public GroupInfo() {
		setChatType(FriendType.FriendType_GROUP);
	}
}
