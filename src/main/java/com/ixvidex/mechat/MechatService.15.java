package com.ixvidex.mechat;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.os.Handler;
import android.text.TextUtils;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.MemberDB;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that turns server JSON about groups into local group and member records, and rebuilds
 * the outgoing message queue from cached unsent messages.
 */
public class MechatService extends Service {

    private ArrayList<MessageInfo> lsSendQueue;
    private ArrayList<MessageInfo> lsSendingQueue;
    private Handler handler;
    private ChatNotify chatNotify;
    private ActivityManager mActivityManager;

    /**
     * 群组创建事件
     */
    private void parseGroupCreate(JSONObject jsonParent)
    {
        FriendInfo stGroup = null;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance
                .getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        try
        {
            JSONObject jsonChild = jsonParent.getJSONObject("groupnew");
            int iResult = jsonChild.getInt("result");

            if (iResult == 1)
            {
                String sGroupId = jsonChild.getString("groupid");
                // A group id that fails the group-number check is treated like a missing one. No
                // group is built, and the callback still fires with null.
                if(sGroupId != null && !MeChatApp.mInstance.isGroupNumber(sGroupId))
                    sGroupId = null;
                if (sGroupId != null)
                {
                    JSONArray arrUsers;

                    if (jsonChild.has("userlist") && !jsonChild.isNull("userlist"))
                        arrUsers = jsonChild.getJSONArray("userlist");
                    else
                        arrUsers = null;

                    stGroup = new FriendInfo();
                    stGroup.setPhoneNumber(sGroupId);

                    if (jsonChild.has("group_title"))
                    {
                        String sGroupName = jsonChild.getString("group_title");
                        stGroup.setName(sGroupName);
                    }
                    
                    parseGroupMemberList(stGroup, arrUsers);
                }

            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // The callback fires on pages 10 and 30 whatever the outcome, with a null group on
        // failure, bad id or JSON error.
        if (stListen != null &&(iPage == 10
                || iPage == 30))
        {
            stListen.sendCallback(0, stGroup);
        }
    }
    
    
    /**
     * Merges a server member list into the group's member store, keeping records already known. A
     * null list leaves the group untouched.
     */
    private void parseGroupMemberList(FriendInfo stGroup, JSONArray arrUserList)
    {
        if (arrUserList == null)
            return;

        DateTime date = MeChatApp.mInstance.getDateTime();
        String sPhone;
        long lLastActionDt=0;
        boolean bMaster;
        boolean bOnline;
        FriendInfo stRecord;
        String sName;
        String sSortText;
        String sIcon;
        String sTitle;
        String sBanner;
        boolean bNeedUpdateIc;
        int iState;

        ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getFriendList();

        if (arrUserList != null)
        {
            if (stGroup.memberDB == null)
            {
                stGroup.memberDB = new MemberDB(stGroup.getPhoneNumber());
            }

            stRecord = null;
            ArrayList<FriendInfo> lsOldUsers = new ArrayList<FriendInfo>();
            if (stGroup.memberDB.getMembers() != null)
                lsOldUsers.addAll(stGroup.memberDB.getMembers());

            // Master flags are cleared first so that only members sent with "master" true in this
            // list end up as masters.
            stGroup.memberDB.cleanMaster();
            // An empty list marks the group dissolved. The loop then adds nobody, and every old
            // member is removed below.
            if (arrUserList.length() == 0)
            {
                stGroup.setDisolved(true);
            }

            for (int k = 0; k < arrUserList.length(); k++)
            {
                try
                {
                    bNeedUpdateIc = false;
                    bOnline = false;
                    stRecord = null;
                    JSONObject jsonUser = arrUserList.getJSONObject(k);
                    sPhone = jsonUser.getString("phone");
                    sName = jsonUser.getString("name");
                    if (jsonUser.has("avatar"))
                        sIcon = jsonUser.getString("avatar");
                    else
                        sIcon = null;

                    if (jsonUser.has("signature"))
                        sTitle = jsonUser.getString("signature");
                    else
                        sTitle = null;

                    if (jsonUser.has("home_banner"))
                        sBanner = jsonUser.getString("home_banner");
                    else
                        sBanner = null;

                    bMaster = jsonUser.getBoolean("master");

                    if (jsonUser.has("state"))
                    {
                        iState = jsonUser.getInt("state");
                        // Only state 5 counts as online. A missing or different state leaves the
                        // member offline.
                        if (iState == 5)
                            bOnline = true;
                    }
                    // This is reset for every entry so one member's time never carries over to the
                    // next. It stays 0 if the field is missing, 4 characters or shorter, or fails
                    // to parse.
                    lLastActionDt = 0;
                    if (jsonUser.has("last_action_dt"))
                    {
                        String sLADt = jsonUser.getString("last_action_dt");
                        if (sLADt != null && sLADt.length() > 4)
                        {
                            try
                            {
                                lLastActionDt = date
                                        .DateTimeEventParseUtc(sLADt);
                            } catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception e)
                {
                    // One malformed entry ends the whole merge. Members handled before it stay
                    // updated, and no old members are removed, sorted or time-stamped on this
                    // pass.
                    return;
                }

                stRecord = null;
                if (lsOldUsers != null)
                {
                    for (FriendInfo stInfo : lsOldUsers)
                    {
                        if (stInfo.getPhoneNumber().equals(sPhone))
                        {
                            stRecord = stInfo;
                            stRecord.setNickName(sName);
                            bNeedUpdateIc = true;
                            // Removing from the list while a for-each walks it only works because
                            // the break right after stops the walk. Entries left in lsOldUsers at
                            // the end are the members the server no longer lists.
                            lsOldUsers.remove(stInfo);
                            break;
                        }
                    }
                }

                // A member not already in the group is looked up among friends. A friend not yet
                // marked as a Zippi user is moved from the not-Zippi list to the Zippi list.
                if (stRecord == null)
                {
                    ArrayList<FriendInfo> lsNotZippi = MeChatApp.mInstance
                            .getNotZippiList();
                    for (FriendInfo stInfo : lsFriend)
                    {
                        if (stInfo.getPhoneNumber().equals(sPhone))
                        {
                            stRecord = stInfo;
                            stRecord.setNickName(sName);
                            if (!stInfo.isZippiUser()) {
                                if (lsNotZippi != null) {
                                    lsNotZippi.remove(stInfo);
                                }
                                MeChatApp.mInstance.addToZippiList(stInfo);
                            }
                            break;
                        }
                    }
                }

                // When the member is neither an old member nor a friend, a new record is built,
                // with sort letters taken from the phone number.
                if (stRecord == null)
                {
                    stRecord = new FriendInfo();
                    stRecord.setPhoneNumber(sPhone);
                    stRecord.setNickName(sName);
                    sSortText = MeChatApp.mInstance.getsortString(sPhone);
                    stRecord.setSortLetters(sSortText);
                }

                stRecord.setOnlineState(bOnline);
                stRecord.setLastOnlineTime(lLastActionDt);
                stRecord.setZippiUser(true);
                // Icon, signature and banner are always overwritten, so a field missing from the
                // server sets them to null.
                stRecord.setIcon(sIcon);
                stRecord.setSignature(sTitle);
                stRecord.setBanner(sBanner);
                stRecord.setUpdateTime(date.getNow());

                // Old members are updated in the member store; friends and new records are added.
                if (bNeedUpdateIc)
                {
                    stGroup.memberDB.update(stRecord, bMaster);
                } else
                {
                    stGroup.memberDB.add(stRecord, bMaster);
                }
            }

            if (lsOldUsers != null)
            {
                for (FriendInfo stInfo : lsOldUsers)
                {
                    stGroup.memberDB.remove(stInfo);
                }
            }
            stGroup.memberDB.sortMembers();
            stGroup.setUpdateTime(date.getNow());
        }
    }

    /**
     * Handles both list replies. For "mygrouplist" it builds a new list and stores it as the
     * temporary group list. For "grouplist" it only updates groups already known, or the current
     * group.
     */
    private void parseGrouplistInfo(JSONObject jsonParent, boolean bMyGroup)
    {
        FriendInfo stGroup = null;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance.getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        
        boolean bFound = false;
        try
        {
            JSONObject jsonChild;
            if (bMyGroup)
                jsonChild = jsonParent.getJSONObject("mygrouplist");
            else
                jsonChild = jsonParent.getJSONObject("grouplist");

            int iResult = jsonChild.getInt("result");

            if (iResult == 1)
            {
                JSONArray arayList = jsonChild.getJSONArray("data");
                ArrayList<FriendInfo> lsGroup = MeChatApp.mInstance.getGroupList();
                String sGroupId;
                int iCount = 0;
                FriendInfo stCurr = MeChatApp.mInstance
                        .getCurrGroupInfo();
                if (bMyGroup)
                {
                    lsGroup = new ArrayList<FriendInfo>();
                } else
                {
                    // With no known groups and no current group there is nothing to update, so no
                    // UI tip is shown either.
                    if ((lsGroup == null || lsGroup.size() == 0) && stCurr == null)
                    {
                        return;
                    }
                }
                
                if (lsGroup != null)
                {
                    iCount = lsGroup.size();
                }
                int iLen = arayList.length();
                int iChannelId;


                for (int i = 0; i < iLen; i++)
                {
                    String sName;
                    String sIcon;
                    FriendInfo stInfo = null;
                    bFound = false;
                    JSONObject jsonGroup = arayList.getJSONObject(i);
                    sGroupId = Common.getJsonString(jsonGroup, "groupid");
                    sName = Common.getJsonString(jsonGroup, "group_title");
                    sIcon = Common.getJsonString(jsonGroup, "group_icon");
                    String sBanner = Common.getJsonString(jsonGroup, "group_banner");
                    iChannelId = Common.getJsonInt(jsonGroup, "epub_id", 0);

                    // A group without a title is shown under its id.
                    if (sName == null || sName.length() < 1)
                        sName = sGroupId;

                    JSONArray arrUsers;

                    if (jsonGroup.has("userlist")
                            && !jsonGroup.isNull("userlist"))
                        arrUsers = jsonGroup.getJSONArray("userlist");
                    else
                        arrUsers = null;

                    if (!bMyGroup)
                    {
                        // The current group is matched first and then set to null, so later
                        // entries with the same id go to the group list search instead.
                        if (stCurr != null && stCurr.getPhoneNumber().equals(sGroupId))
                        {
                            stInfo = stCurr;
                            stInfo.setZippiUser(true);
                            stInfo.setSrcNumber(sGroupId, true);
                            stInfo.iGroupChannelId = iChannelId;
                            // A channel id below 1 takes name, banner and icon from the server.
                            // Otherwise the local nickname is kept unless it is empty, and only a
                            // non-empty icon is applied.
                            if(stInfo.iGroupChannelId < 1)
                            {
                                stInfo.setIconUpdate(true);
                                stInfo.setNameEx(sName);
                                stInfo.setNickName(sName);
                                if(sIcon != null && sIcon.length() > 0)
                                    stInfo.setIcon(sIcon);
                                stInfo.setBanner(sBanner);
                            }
                            else
                            {
                                if(TextUtils.isEmpty(stInfo.getNickName()))
                                {
                                    stInfo.setNameEx(sName);
                                    stInfo.setNickName(sName);
                                }
                                
                                if(sIcon != null && sIcon.length() > 0)
                                    stInfo.setIcon(sIcon);
                            }
                            
                            parseGroupMemberList(stInfo, arrUsers);
                            MeChatApp.mInstance.replaceFriendRecord(stInfo);
                            
                            stGroup = stInfo;
                            stCurr = null;
                        } else
                        {
                            for (int j = 0; j < iCount; j++)
                            {
                                stInfo = lsGroup.get(j);
                                stGroup = stInfo;

                                if (stInfo.getPhoneNumber().equals(sGroupId))
                                {
                                    stInfo.setZippiUser(true);
                                    stInfo.setSrcNumber(sGroupId, true);
                                    stInfo.iGroupChannelId = iChannelId;
                                    if(stInfo.iGroupChannelId < 1)
                                    {
                                        stInfo.setIconUpdate(true);
                                        stInfo.setNameEx(sName);
                                        stInfo.setNickName(sName);
                                        if(sIcon != null && sIcon.length() > 0)
                                            stInfo.setIcon(sIcon);
                                        stInfo.setBanner(sBanner);
                                    }
                                    else
                                    {
                                        if(TextUtils.isEmpty(stInfo.getNickName()))
                                        {
                                            stInfo.setNameEx(sName);
                                            stInfo.setNickName(sName);
                                        }
                                        
                                        if(sIcon != null && sIcon.length() > 0)
                                            stInfo.setIcon(sIcon);
                                    }
                                    
                                    parseGroupMemberList(stInfo, arrUsers);
                                    MeChatApp.mInstance.replaceFriendRecord(stInfo);
                                    break;
                                }
                            }
                        }

                    }
                    else if (!bFound)
                    {
                        stInfo = new FriendInfo();
                        stInfo.setPhoneNumber(sGroupId);
                        stInfo.setSrcNumber(sGroupId, true);
                        stInfo.setNameEx(sName);
                        stInfo.setNickName(sName);
                        stInfo.setBanner(sBanner);
                        stInfo.setIconUpdate(true);
                        stInfo.iGroupChannelId = iChannelId;

                        stInfo.setIcon(sIcon);
                        if (bMyGroup)
                        {
                            lsGroup.add(stInfo);
                        }
                    }
                }
                
                if(bMyGroup)
                    MeChatApp.mInstance.setGroupTmpList(lsGroup);
            }

            if(stListen != null) {
            if (iPage == 4 || iPage == 3 || iPage == 11)
            {
                stListen.showMessageTip(3, stGroup);
            }else if(iPage == 27) {
                stListen.showMessageTip(29, stGroup);
            }
            }


        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        

    }

    /**
     * Applies a member change event. The event code picks the JSON key: 1000 add user, 1002 delete
     * user, 1003 add admin, 1001 and 1004 remove admin. Any other code is ignored.
     */
    private void parseGroupMember(JSONObject jsonParent, int iType)
    {
        FriendInfo stGroup = null;
        JSONObject jsonChild;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance
                .getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        boolean bSuccess;

        try
        {
            switch (iType)
            {
            case 1000:
                jsonChild = jsonParent.getJSONObject("groupuseradd");
                break;

            case 1002:
                jsonChild = jsonParent.getJSONObject("groupuserdelete");
                break;

            case 1003:
                jsonChild = jsonParent.getJSONObject("groupadminadd");
                break;

            case 1001:
                jsonChild = jsonParent.getJSONObject("groupadmindel");
                break;

            case 1004:
                jsonChild = jsonParent.getJSONObject("GroupAdminDelSetNew");
                break;

            default:
                return;
            }
            
            // The value is not used. The call only makes a reply without "result" fail as a JSON
            // error.
            jsonChild.getInt("result");

            String sGroupId = jsonChild.getString("groupid");
            stGroup = MeChatApp.mInstance.getGroupInfo(sGroupId);
            // Groups not in the group list can still match the current group by id. An unknown
            // group returns with no callback.
            if (stGroup == null)
            {
                FriendInfo stCurr = MeChatApp.mInstance.getCurrGroupInfo();
                if (stCurr != null && stCurr.getPhoneNumber().equals(sGroupId))
                {
                    stGroup = stCurr;
                }
            }

            if (stGroup != null)
            {
                // Only a user-add event marks the group as a Zippi record and writes it back.
                if (iType == 1000)
                {
                    stGroup.setZippiUser(true);
                    MeChatApp.mInstance.replaceFriendRecord(stGroup);
                }
                
                JSONArray arrUsers;
                
                if (jsonChild.has("userlist")
                        && !jsonChild.isNull("userlist"))
                    arrUsers = jsonChild.getJSONArray("userlist");
                else
                    arrUsers = null;

                if (arrUsers != null)
                {
                    parseGroupMemberList(stGroup, arrUsers);
                }
                
                bSuccess = true;
            } else
            {
                return;
            }
        } catch (JSONException e)
        {
            bSuccess = false;
            e.printStackTrace();
        }

        // On a JSON error the tip is sent with status 1 and a group that may still be null.
        if (stListen != null
                && (iPage == 11 || iPage == 30))
        {
            stListen.showMessageTip(iType, bSuccess ? 0 : 1, stGroup);
        }

    }
    /**
     * Rebuilds the send queue from cached messages. Both queues are cleared first, so anything
     * already queued is replaced. Nothing happens when there is no logged-in user.
     */
    public void addCacheToQueue()
    {
        ArrayList<ChatSocketMsgInfo> lsSocketMsgInfos = ChatSocketMsgInfo.getSendList();
        User stUser = MeChatApp.mInstance.getUser_2();
        String sData;
        String sReceiver;

        if (stUser != null)
        {
            lsSendingQueue.clear();
            lsSendQueue.clear();

            for (int i = 0; i < lsSocketMsgInfos.size(); i++)
            {
                ChatSocketMsgInfo stInfo = lsSocketMsgInfos.get(i);

                // Type 10 entries are read receipts and go out as "callbackreceived". Every other
                // type is resent as a "send" message.
                if (stInfo.iType == 10)
                {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", stInfo.iChatId);
                    params.put("sender", stInfo.sSender);
                    params.put("receiver", stInfo.sReceiver);
                    params.put("resend", stInfo.bResend);
                    if(stInfo.sGroupId != null && stInfo.sGroupId.length() > 0)
                           params.put("groupid", stInfo.sGroupId);

                    if (stInfo.sID != null && stInfo.sID.length() > 0)
                    {
                        params.put("sid", stInfo.sID);
                    }

                    sData = Common.GenJson("callbackreceived", params);
                    enQueueMsgByEventDel(sData, MessageInfo.getMessageId(),
                            10, stInfo);

                } else
                {
                    boolean bBroadcast = BroadcastListAdpter.BroadcastInfo.isBroadcast(stInfo.sReceiver);

                    if (bBroadcast)
                    {
                        ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance
                                .getBroadcastMemberBySId(stInfo.sReceiver);
                        // A broadcast with no member list stops the whole rebuild: later entries
                        // are skipped and the send handler is not triggered.
                        if (lsFriend == null)
                        {
                            return;
                        }

                        StringBuilder stBuilder = MeChatApp.mInstance.getBuilder();
                        boolean bFirst = true;
                        for (FriendInfo item : lsFriend)
                        {
                            if (bFirst)
                            {
                                stBuilder.append(item.getPhoneNumber());
                                bFirst = false;
                            } else
                            {
                                stBuilder.append(",").append(item.getPhoneNumber());
                            }
                        }
                        // Members are joined with commas, e.g. numbers A, B and C become "A,B,C".
                        // The broadcast id itself travels in "client_parameter".
                        sReceiver = stBuilder.toString();

                    } else
                    {
                        sReceiver = stInfo.sReceiver;
                    }

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("sender", stInfo.sSender);
                    params.put("receiver", sReceiver);
                    params.put("name", stUser.sNickname);
                    params.put("type", stInfo.iType);
                    params.put("content", stInfo.sContent);
                    params.put("id", stInfo.iChatId);
                    if (stInfo.sUrl != null && stInfo.sUrl.length() > 0) {
                        params.put("url", stInfo.sUrl);
                    }
                    params.put("resend", true);

                    if (bBroadcast)
                    {
                        params.put("client_parameter", stInfo.sReceiver);
                    }

                    DateTime date = MeChatApp.mInstance.getDateTime();
                    // The original message time is sent, not the resend time.
                    String sDt = date.parseDateTime(stInfo.iDate);
                    params.put("time", sDt);

                    sData = Common.GenJson("send", params);
                    MessageInfo stMsgInfo = new MessageInfo();
                    stMsgInfo.sData = sData;
                    stMsgInfo.inObject = stInfo;
                    stMsgInfo.iEventType = 7;
                    stMsgInfo.bsendRemove = true;
                    lsSendQueue.add(stMsgInfo);
                }
            }

            // Message 1 starts draining the queue after 100 ms.
            handler.sendEmptyMessageDelayed(1, 100);
        }
        
    }

    /**
     * Each pending download gets at most 3 attempts. With iTryTime 0, 1 and 2 it is downloaded and
     * the count is stored. At 3 the record is deleted instead.
     */
    public void startHttpToQueue() {
        ArrayList<RevFileInfo> lsRevInfo = null;
        lsRevInfo = MeChatApp.mInstance.getRevFileRecordList();

        if (lsRevInfo != null) {
            for (int i = 0; i < lsRevInfo.size(); i++) {
                RevFileInfo rinfo = lsRevInfo.get(i);
                if (rinfo.iTryTime < 3) {
                    downLoadPic(lsRevInfo.get(i));
                    rinfo.iTryTime++;
                    MeChatApp.mInstance.updateRevTryTime(rinfo);
                    
                } else {
                    MeChatApp.mInstance.delRevFileRecord(rinfo);
                }
            }
        }
    }

    /**
     * Returns false only when the foreground activity is in this app's package and its class name
     * contains "ChatActivity". Any other foreground counts as unread.
     */
    private boolean isUnRead() {
        boolean bRet = true;
        List<ActivityManager.RunningTaskInfo> forGroundActivity = mActivityManager
                .getRunningTasks(1);
        ActivityManager.RunningTaskInfo currentActivity;
        currentActivity = forGroundActivity.get(0);
        ComponentName componentName = currentActivity.topActivity;
        String sPkg = componentName.getPackageName();
        String sCalss = componentName.getClassName();

        if (sPkg.equalsIgnoreCase(chatNotify.sSelfPageName)) {
            if (sCalss.contains("ChatActivity"))
                bRet = false;
        }

        return bRet;
    }

    public void GetMyGroupList() {
        StringBuilder stBuilder = new StringBuilder();

        stBuilder.append("{\"mygrouplist\":\"\"}");
        
        enQueueMsgByEventDel(stBuilder.toString(), MessageInfo.getMessageId(),
                14, null);
    }

    /**
     * The update time is stamped before the request goes out.
     */
    public void SynFriendFromServer(FriendInfo stInfo) {

        DateTime date = MeChatApp.mInstance.getDateTime();
        stInfo.setUpdateTime(date.getNow());
        String sData = "{\"userlist\":{\"phones\":[\"" + stInfo.getPhoneNumber()
                + "\"]}}";
        enQueueMsgByEventDel(sData, MessageInfo.getMessageId(),
                12, stInfo);
    }

}
