/*
 * Member list callback for missing icons, delete clicks, avatar clicks, and admin and delete-mode
 * checks.
 */
package com.ixvidex.more;

import com.ixvidex.friend.FriendInfo;

public interface interfaceGroupMemberCb {
    public void NoneIcon(FriendInfo fi);

    public void DeleteClick(FriendInfo stLinkManInfo);

    public boolean isNeedDelete();

    public boolean isAdmin();
    
    public boolean isAdmin(FriendInfo fi);

    public void onAvatarClick(FriendInfo fi);
    
}
