package com.ixvidex.mechat;
import android.app.Service;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.contact.SynContact;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that turns pushed JSON messages into stored chat records, recent-list
 * entries, notifications and server acknowledgements.
 */
public class MechatService extends Service {
    /**
     * Shared across pushes so that repeated friend invites (type 31) pile into one recent entry
     * whose unread count keeps growing.
     */
    public static RecentInfo friendRequestRecentInfo = null;
    private ChatNotify chatNotify;
    private OnDownloadMyChannel onDownloadMyChannel;

    /**
     * Reuses the app's shared chat record when it matches this conversation, and otherwise builds
     * a new one. bHaveOpened is true only on reuse, so a caller closes only records it created
     * itself.
     */
    public static ChatRecord getChatRecord(String sSelf, String sOther, boolean isChannel, boolean bUpdate) {
        boolean bOpen = true;
        ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
        if (chatRecord == null) {
            chatRecord = new ChatRecord(sSelf, sOther);
            bOpen = false;
        } else if (isChannel) {
            int iId = -1;
            // Numbers with the "epub_" prefix are tried with getEquId first. Either lookup returns
            // -1 when it finds no id, and that forces a new record.
            if (sSelf.startsWith("epub_")) {
                iId = ChatRecord.getEquId(sSelf);
            }
            if (iId == -1) {
                iId = ChatRecord.getChannelId(sSelf);
            }
            if (iId == -1 || iId != chatRecord.getChannelId()) {
                chatRecord = new ChatRecord(sSelf, sOther);
                bOpen = false;
            } else if (bUpdate) {
                String sRecvice = chatRecord.getChatNumber();
                if (sRecvice == null) {
                    chatRecord.OpenChatTable(sOther, true);
                } else if (!sRecvice.equals(sOther)) {
                    chatRecord.OpenChatTable(sOther, true);
                } else {
                    chatRecord.OpenChatTable(sOther, false);
                }
            } else {
                chatRecord.OpenChatTable(sOther, bUpdate);
            }
        } else {
            String sRecvice = chatRecord.getChatNumber();
            // Outside channels, the shared record is reused only for the very same peer number.
            if (sRecvice == null || !sRecvice.equals(sOther)) {
                chatRecord = new ChatRecord(sSelf, sOther);
                bOpen = false;
            }
        }
        chatRecord.bHaveOpened = bOpen;
        return chatRecord;
    }

    /**
     * Same lookup, but never asks for the open table to be updated.
     */
    public static ChatRecord getChatRecord(String sSelf, String sOther, boolean isChannel) {
        return getChatRecord(sSelf, sOther, isChannel, false);
    }

    /**
     * Handles one "push" object. Every path that drops the message on purpose, except system
     * senders and typing notices, still acknowledges it so the server stops resending. When
     * bFoundRefer is true, that acknowledgement is skipped.
     */
    private void parsePush(JSONObject jsonParent, boolean bFoundRefer) {
        MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        boolean bOpen = false;
        ChatRecord chatRecord = null;
        try {
            JSONObject jsonObject = jsonParent.getJSONObject("push");
            String sSender = jsonObject.getString("sender");
            String sReceiver = jsonObject.getString("receiver");
            boolean isChannel = MeChatApp.mInstance.isEpuNumber(sReceiver);
            int iChannelId = -1;
            if (isChannel) {
                iChannelId = ChatRecord.getEquId(sReceiver);
            }
            String sDateTime = Common.getJsonString(jsonObject, "time");
            long iDateTime = 0;
            DateTime dtTime = MeChatApp.mInstance.getDateTime();
            // A missing or unparseable time leaves 0, which falls back to the current time below.
            if (sDateTime != null) {
                try {
                    iDateTime = dtTime.DateTimeEventParseUtc(sDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    iDateTime = 0;
                }
            }
            if (iDateTime == 0) {
                iDateTime = dtTime.getNow();
            }
            String sID = null;
            String sSenderName = null;
            String sGroupid = null;
            if (jsonObject.has("sid")) {
                sID = jsonObject.getString("sid");
                // An empty sid becomes null, so file pushes get a generated UUID instead of an
                // empty id.
                if (sID.length() < 1) {
                    sID = null;
                }
            }
            if (jsonObject.has("name")) {
                sSenderName = jsonObject.getString("name");
            }
            if (jsonObject.has("groupid")) {
                sGroupid = jsonObject.getString("groupid");
            }
            // A groupid that isApp does not recognise as a group number is dropped, and the push
            // is handled as a one-to-one message.
            if (sGroupid != null && !MeChatApp.mInstance.isGroupNumber(sGroupid)) {
                sGroupid = null;
            }
            boolean bResend = jsonObject.getBoolean("resend");
            // Conversation key: the group id for group messages, otherwise the sender.
            String sFriend = sSender;
            if (sGroupid != null) {
                sFriend = sGroupid;
            }
            int iId = jsonObject.getInt("id");
            // System pushes return here without any acknowledgement.
            if (sSender.equals("system")) {
                return;
            }
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser == null || stUser.sNumber == null) {
                sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                return;
            }
            ArrayList<FriendInfo> lsBlock = MeChatApp.mInstance.getBlockedList();
            if (lsBlock != null) {
                Iterator<FriendInfo> it = lsBlock.iterator();
                while (it.hasNext()) {
                    FriendInfo friendInfo = it.next();
                    // This is a substring match. A blocked entry "+12345" also matches sender
                    // "12345".
                    if (friendInfo.getPhoneNumber().contains(sFriend) || friendInfo.getPhoneNumber().contains(sSender)) {
                        sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                        return;
                    }
                }
            }
            chatRecord = getChatRecord(sReceiver, sFriend, isChannel);
            bOpen = chatRecord.bHaveOpened;
            // A resent message already stored or already sent is acknowledged and dropped, which
            // avoids duplicate rows.
            if (bResend && (chatRecord.isExist(sID, sFriend) || ChatSocketMsgInfo.isExistSend(iId))) {
                if (!bFoundRefer) {
                    sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                }
                return;
            }
            int iType = jsonObject.getInt("type");
            boolean isStickerExist = false;
            // A sticker already present locally is stored like a text message. Otherwise it goes
            // through the file download branch below.
            if (iType == 8) {
                String sUrl = jsonObject.getString("url");
                String sContent = jsonObject.getString("content");
                isStickerExist = StickerTypeInfo.isStickerExist(sContent, sUrl);
            }
            // Typing notice: it only marks the sender as typing and returns before the final
            // acknowledgement.
            if (iType == 5) {
                MeChatApp.mInstance.addTipingFriend(sSender);
                if (bOpen && onUiSocketListen != null && iPage == 3) {
                    onUiSocketListen.showMessageTip(37, null);
                }
                return;
            }
            if (iType == 0 || iType == 4 || (iType == 8 && isStickerExist) || iType == 38) {
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.sContent = jsonObject.getString("content");
                chatInfo.sTranText = "";
                chatInfo.iType = iType;
                chatInfo.iFrom = 0;
                chatInfo.iSendState = 1;
                chatInfo.iDate = iDateTime;
                chatInfo.iTranState = 0;
                chatInfo.sSender = sSender;
                if (iType == 38) {
                    chatInfo.iDownloadState = 0;
                }
                chatInfo.sId = sID;
                chatInfo.sSenderName = sSenderName;
                chatInfo.sRevNumber = sFriend;
                if (jsonObject.has("url")) {
                    chatInfo.sHttpUrl = jsonObject.getString("url");
                }
                boolean bUnread = true;
                // The message is inserted either way. Only an open chat may report it as already
                // read.
                if (!bOpen) {
                    chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);
                } else {
                    chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);
                    bUnread = isUnRead();
                }
                RecentInfo recentInfo = new RecentInfo();
                if (iType == 8) {
                    recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
                } else if (iType == 4) {
                    recentInfo.sContent = getString(R.string.STR_CONTACT_MSG);
                } else if (iType == 38) {
                    recentInfo.sContent = getString(R.string.STR_FILE);
                } else if (iType == 39) {
                    recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
                } else {
                    recentInfo.sContent = chatInfo.sContent;
                }
                recentInfo.iDate = iDateTime;
                recentInfo.sNumber = sFriend;
                // Recent-entry flavour: the channel variant takes the download listener, and group
                // and one-to-one entries differ in the last argument (0 versus 1). The overload
                // with a name is used only when the push carried a non-empty sender name.
                if (isChannel) {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, chatRecord, bUnread, this.onDownloadMyChannel);
                } else if (sGroupid != null) {
                    if (sSenderName == null || sSenderName.length() < 1) {
                        recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, true, 0);
                    } else {
                        recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, sSenderName, bUnread, true, 0);
                    }
                } else if (sSenderName == null || sSenderName.length() < 1) {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, true, 1);
                } else {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, sSenderName, bUnread, true, 1);
                }
                if (!isChannel) {
                    // 86400000 ms is 24 hours. Contact data is refetched when it was never fetched
                    // (time 0), is over a day old, or is not marked as a Zippi user.
                    if (recentInfo.friendInfo != null && (recentInfo.friendInfo.getUpdateTime() == 0 || MeChatApp.mInstance.getDateTime().getNow() - recentInfo.friendInfo.getUpdateTime() > 86400000 || !recentInfo.friendInfo.isZippiUser())) {
                        if (recentInfo.friendInfo.isFriend()) {
                            SynFriendFromServer(recentInfo.friendInfo);
                        } else if (recentInfo.friendInfo.isGroup()) {
                            SynGroupFromServer(recentInfo.friendInfo);
                        }
                    }
                } else if (recentInfo.friendInfo != null && MeChatApp.mInstance.getDateTime().getNow() - recentInfo.friendInfo.getUpdateTime() > 86400000) {
                    recentInfo.friendInfo.iChannelId = iChannelId;
                    downLoadPersonInfo(recentInfo.friendInfo);
                }
                if (onUiSocketListen != null) {
                    // Page 3 shows a single chat and gets the message only when this conversation
                    // is the open one. Pages 4 and 1005 get the recent entry.
                    if (iPage == 3) {
                        if (bOpen) {
                            onUiSocketListen.receivedCallback(chatInfo);
                        }
                    } else if (iPage == 4 || iPage == 1005) {
                        onUiSocketListen.receivedCallback(recentInfo);
                    }
                }
                this.chatNotify.show(recentInfo, chatInfo);
                FriendInfo fInfo = recentInfo.friendInfo;
                // Auto-translate applies only when the conversation's friend has it switched on.
                if (fInfo != null && fInfo.isAuto()) {
                    translate(fInfo, chatInfo);
                }
            } else if (iType == 1 || iType == 2 || iType == 39 || (iType == 8 && !isStickerExist)) {
                RevFileInfo revFileInfo = new RevFileInfo();
                if (sID != null) {
                    revFileInfo.sId = sID;
                } else {
                    revFileInfo.sId = Common.generateUUID();
                }
                revFileInfo.iType = iType;
                revFileInfo.sSend = sSender;
                revFileInfo.sRev = sReceiver;
                revFileInfo.iDate = iDateTime;
                revFileInfo.sSocketUrl = jsonObject.getString("content");
                revFileInfo.sHttpUrl = jsonObject.getString("url");
                revFileInfo.iBig = 0;
                revFileInfo.bShowPercent = false;
                revFileInfo.iTryTime = 1;
                revFileInfo.sGroup = sGroupid;
                revFileInfo.sSenderName = sSenderName;
                MeChatApp.mInstance.addRevFileRecord(revFileInfo);
                downLoadPic(revFileInfo);
            } else if (iType == 31 || iType == 32 || iType == 33 || iType == 34) {
                FriendInfo friendInfo = new FriendInfo();
                friendInfo.setPhoneNumber(sSender);
                friendInfo.setNickName(sSenderName);
                friendInfo.setCustomerID(iId);
                friendInfo.setZippiUser(true);
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.sContent = jsonObject.getString("content");
                chatInfo.sTranText = "";
                chatInfo.iType = iType;
                chatInfo.iFrom = 0;
                chatInfo.iSendState = 1;
                chatInfo.iDate = iDateTime;
                chatInfo.iTranState = 0;
                chatInfo.sSender = sSender;
                chatInfo.sId = sID;
                chatInfo.sSenderName = sSenderName;
                chatInfo.sRevNumber = sFriend;
                switch (iType) {
                    case 31:
                        int iCount = MeChatApp.mInstance.getInviteNewNum();
                        MeChatApp.mInstance.setInviteNewNum(iCount + 1);
                        saveActivityLog(1, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        MeChatApp.mInstance.replaceFriendByType(friendInfo, 2);
                        if (friendRequestRecentInfo == null) {
                            friendRequestRecentInfo = new RecentInfo();
                        }
                        friendRequestRecentInfo.sNumber = sFriend;
                        friendRequestRecentInfo.friendInfo = friendInfo;
                        friendRequestRecentInfo.iUnread++;
                        // The first pending invite gets the singular tip, and any later ones
                        // switch to the plural tip.
                        if (friendRequestRecentInfo.iUnread == 1) {
                            friendRequestRecentInfo.sContent = MeChatApp.mInstance.getText(R.string.STR_INVITE_FRIEND_TIPS).toString();
                        } else {
                            friendRequestRecentInfo.sContent = MeChatApp.mInstance.getText(R.string.STR_INVITE_FRIEND_SOME_TIPS).toString();
                        }
                        this.chatNotify.show(friendRequestRecentInfo, chatInfo);
                        friendInfo.iDBType = 2;
                        downLoadPersonInfo(friendInfo);
                        break;
                    case 32:
                        saveActivityLog(3, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        RecentInfo recentInfo = new RecentInfo();
                        recentInfo.friendInfo = friendInfo;
                        // transferFriend may return null. The locally built FriendInfo then stays
                        // on the recent entry.
                        friendInfo = MeChatApp.mInstance.transferFriend(3, 0, iId, true);
                        if (friendInfo != null) {
                            recentInfo.friendInfo = friendInfo;
                        }
                        recentInfo.friendInfo.setZippiUser(true);
                        recentInfo.friendInfo.setContact(true);
                        recentInfo.sContent = String.format(MeChatApp.mInstance.getText(R.string.STR_ACCPET_REQUEST_TIPS).toString(), sSenderName);
                        recentInfo.iDate = iDateTime;
                        recentInfo.sNumber = sFriend;
                        recentInfo.iUnread = 1;
                        String sSort = recentInfo.friendInfo.getSortLetters();
                        // A missing sort letter is rebuilt from the name's first pinyin letter, so
                        // the entry sorts into the contact index.
                        if (sSort == null || sSort.length() < 1) {
                            if (!recentInfo.friendInfo.isContact()) {
                                recentInfo.friendInfo.setName(friendInfo.getNickName());
                            }
                            String sNickName = recentInfo.friendInfo.getName();
                            if (sNickName != null && sNickName.length() > 0) {
                                recentInfo.friendInfo.setSortLetters(HanziToPinyin.getFirstPinYin(sNickName));
                            }
                        }
                        String sSrc = recentInfo.friendInfo.getSrcNumber();
                        // A missing source number is rebuilt by prefixing "+", for example "12345"
                        // becomes "+12345".
                        if (sSrc == null || sSrc.length() < 1) {
                            sSrc = "+" + recentInfo.friendInfo.getPhoneNumber();
                            recentInfo.friendInfo.setSrcNumber(sSrc);
                        }
                        this.chatNotify.show(recentInfo, chatInfo);
                        if (recentInfo.friendInfo != null) {
                            // Set before writing the system contact, so the contact sync does not
                            // report this accepted friend as new.
                            SynContact.bNotShowNewFriend = true;
                            FriendView.updateSystemContact(this, recentInfo.friendInfo.getName(), sSrc, false);
                            MeChatApp.mInstance.replaceFriendRecord(recentInfo.friendInfo);
                        }
                        sendTextMsg(getText(R.string.STR_ACCPET_FRIEND_SEND_TIPS).toString(), sSender, chatRecord);
                        break;
                    case 33:
                        MeChatApp.mInstance.removeFriendByType(3, friendInfo);
                        break;
                    case 34:
                        saveActivityLog(7, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        MeChatApp.mInstance.removeFriendByType(2, friendInfo);
                        break;
                }
                if (onUiSocketListen != null && (iPage == 91 || iPage == 70 || iPage == 4 || iPage == 90)) {
                    onUiSocketListen.showMessageTip(80, iType, friendInfo);
                }
            } else {
                // Unknown types get a not-supported reply instead of the normal acknowledgement,
                // and the typing mark is kept.
                sendNoSupportToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                return;
            }
            // A delivered message ends the sender's typing indicator.
            MeChatApp.mInstance.removeTipingFriend(sFriend);
            if (!bFoundRefer) {
                sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Close the record only if it was opened here rather than shared with an open chat
            if (!bOpen && chatRecord != null) {
                chatRecord.Close();
            }
        }
    }
}
