package com.ixvidex.mechat;
import android.app.Service;
import android.os.Build;
import android.text.TextUtils;
import com.ixvidex.channel.ChannelComparator;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.CreateChannelActivity;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.MemberDB;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.FileBody;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpTask;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {

    private void parseDownloadSo(String sFile, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        File dir = MechatService.this.getDir("lib", MechatService.this.MODE_PRIVATE);
        File file2 = new File(dir, "libffmpeg.so");
        int iSuc = 1;

        try {
            Common.copyFile(new File(sFile), file2);
        } catch (IOException e) {
            iSuc = 0;
            e.printStackTrace();
        }

        if (uiListen != null) {
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
        }

    }

    private void parseCancelChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        int iSuc = 0;
        try {

            JSONObject jsonObj = new JSONObject(sContent);
            iSuc = Common.getJsonInt(jsonObj, "code", 0);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
    }

    private void parseDeleteChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        int iSuc = 0;
        try {

            JSONObject jsonObj = new JSONObject(sContent);
            iSuc = Common.getJsonInt(jsonObj, "code", 0);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
    }

    private void parseChannelProfile(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        FriendInfo fInfo = null;
        try {

            User user = MeChatApp.mInstance.getUser_2();
            if (TextUtils.isEmpty(sContent)) {

                if (uiListen != null)
                    uiListen.showMessageTip(iCode, 3, null);

            } else {

                JSONObject jsonObj = new JSONObject(sContent);
                ChannelInfo cInfo = MeChatApp.mInstance.getCurrChannelInfo();

                String sPhone = Common.getJsonString(jsonObj, "groupid");
                String sName = Common.getJsonString(jsonObj, "title");
                String sIcon = Common.getJsonString(jsonObj, "icon");
                String sBanner = Common.getJsonString(jsonObj, "banner");
                String sSignature = Common.getJsonString(jsonObj, "description");
                String sWelcome = Common.getJsonString(jsonObj, "welcome_msg");
                String sUrl = Common.getJsonString(jsonObj, "siteurl");
                int iID = Common.getJsonInt(jsonObj, "id", -1);

                if (cInfo != null) {

                    cInfo.sUrl = sUrl;
                    cInfo.sMessage = sWelcome;
                }

                if (sName == null || sName.length() < 1) {

                    sName = sPhone;
                }

                if (object != null && object instanceof FriendInfo) {

                    ((FriendInfo) object).setBanner(sBanner);
                    ((FriendInfo) object).setName(sName);
                    ((FriendInfo) object).setIcon(sIcon);
                    ((FriendInfo) object).setBanner(sBanner);
                    ((FriendInfo) object).setSignature(sSignature);
                    ((FriendInfo) object).setsWelcome(sWelcome);
                    ((FriendInfo) object).setsUrl(sUrl);
                }

                int iOwn = Common.getJsonInt(jsonObj, "owner", 0);

                fInfo = new FriendInfo();
                fInfo.setPhoneNumber(sPhone);
                fInfo.setSrcNumber(sPhone, true);
                fInfo.setNameEx(sName);
                fInfo.setNickName(sName);
                fInfo.setBanner(sBanner);
                fInfo.setIconUpdate(true);
                fInfo.setSignature(sSignature);
                fInfo.setsWelcome(sWelcome);
                fInfo.setsUrl(sUrl);
                fInfo.iOwnId = iOwn;
                fInfo.iCategroy = Common.getJsonInt(jsonObj, "categoryid", 0);
                fInfo.iGroupChannelId = iID;


                if (sIcon != null && sIcon.length() > 0) {

                    fInfo.setIcon(sIcon);
                }

                JSONArray userArray = Common.getJsonArray(jsonObj, "groupMembers");
                fInfo.memberDB = new MemberDB(fInfo.getPhoneNumber());
                if (userArray.length() == 0) {

                    fInfo.setDisolved(true);
                }

                ArrayList<FriendInfo> contacts = MeChatApp.mInstance.getContactList();
                for (int i = 0; i < userArray.length(); i++) {

                    int iUid;
                    boolean bIsMaster = false;
                    try {

                        jsonObj = userArray.getJSONObject(i);
                        iUid = Common.getJsonInt(jsonObj, "userId", -1);
                        sPhone = Common.getJsonString(jsonObj, "phone");
                        sName = Common.getJsonString(jsonObj, "nickname");
                        sIcon = Common.getJsonString(jsonObj, "avatar");
                        sSignature = Common.getJsonString(jsonObj, "status");
                        sBanner = Common.getJsonString(jsonObj, "banner");
                        if (jsonObj.has("is_master")) {

                            bIsMaster = jsonObj.getBoolean("is_master");
                        }

                    } catch (Exception e) {

                        // skip members whose entry cannot be read
                        e.printStackTrace();
                        continue;
                    }

                    if (iUid != -1) {

                        if (iUid == user.iId) {

                            fInfo.iChannelId = iID;
                        }

                    }

                    FriendInfo f = new FriendInfo();
                    f.setCustomerID(iUid);
                    f.setPhoneNumber(sPhone);

                    // prefer the name saved in the local contact list
                    String sContactName = null;
                    if (contacts != null) {

                        for (FriendInfo fi : contacts) {
                            if ((iUid != -1) && (fi.getCustomerID() == iUid)) {

                                sContactName = fi.getContactName();
                                break;
                            }
                        }
                    }


                    f.setSrcNumber(sPhone, true);

                    if (TextUtils.isEmpty(sContactName)) {

                        f.setName(sName);
                    } else {

                        f.setName(sContactName);
                    }

                    f.setNickName(sName);
                    f.setBanner(sBanner);
                    f.setIconUpdate(true);
                    f.setSignature(sSignature);


                    if (sIcon != null && sIcon.length() > 0) {

                        f.setIcon(sIcon);
                    }

                    fInfo.memberDB.add(f, bIsMaster);

                }

                fInfo.memberDB.sortMembers();
                if (uiListen != null) {

                    uiListen.showMessageTip(iCode, 0, fInfo);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null)
                uiListen.showMessageTip(iCode, 3, fInfo);
        }
    }

    private void parseApplyChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {
        int iRet = 3;
        try {

            if (!TextUtils.isEmpty(sContent)) {

                JSONObject jsonObj = new JSONObject(sContent);
                int iCode1 = Common.getJsonInt(jsonObj, "code", 0);

                if (iCode1 == 1) {

                    iRet = 0;
                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iRet, null);
    }

    private void parseChannelCategroy(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {

        try {

            JSONArray categroyArray = new JSONArray(sContent);
            if (categroyArray.length() > 0) {

                ArrayList<CreateChannelActivity.ChannelCategoryInfo> chCateList = new ArrayList<CreateChannelActivity.ChannelCategoryInfo>();
                CreateChannelActivity.ChannelCategoryInfo cTmp = null;
                JSONObject cateObj = null;

                for (int i = 0; i < categroyArray.length(); i++) {

                    cateObj = categroyArray.getJSONObject(i);

                    cTmp = new CreateChannelActivity.ChannelCategoryInfo();
                    cTmp.iID = Common.getJsonInt(cateObj, "id", -1);
                    cTmp.sTitle = Common.getJsonString(cateObj, "title");
                    cTmp.sIcon = Common.getJsonString(cateObj, "icon");
                    cTmp.iHits = Common.getJsonInt(cateObj, "hits", 0);

                    chCateList.add(cTmp);
                }

                MeChatApp.mInstance.replaceChannelCategroy(chCateList);
            }

            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 0, null);
            }


        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 3, null);
            }
        }
    }


    private void parseChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {

        try {

            JSONArray channelArray = new JSONArray(sContent);
            ArrayList<ChannelInfo> channelArrayList = null;
            if (channelArray.length() > 0) {

                channelArrayList = new ArrayList<ChannelInfo>();
                ChannelInfo cTmp = null;
                JSONObject channelObj = null;

                for (int i = 0; i < channelArray.length(); i++) {

                    channelObj = channelArray.getJSONObject(i);

                    cTmp = new ChannelInfo();
                    cTmp.iId = Common.getJsonInt(channelObj, "id", -1);
                    cTmp.sTitle = Common.getJsonString(channelObj, "title");
                    cTmp.sDescript = Common.getJsonString(channelObj, "description");
                    cTmp.sMessage = Common.getJsonString(channelObj, "welcome_msg");
                    cTmp.sUrl = Common.getJsonString(channelObj, "siteurl");
                    cTmp.sIcon = Common.getJsonString(channelObj, "icon");
                    cTmp.sBanner = Common.getJsonString(channelObj, "banner");
                    cTmp.sLetter = HanziToPinyin.getFirstPinYin(cTmp.sTitle);
                    cTmp.sGroupId = Common.getJsonString(channelObj, "groupid");
                    cTmp.iCategroy = Common.getJsonInt(channelObj, "categoryid", -1);
                    cTmp.sCreateDate = Common.getJsonString(channelObj, "createDate");
                    cTmp.iOwnId = Common.getJsonInt(channelObj, "owner", 0);
                    cTmp.sArca = Common.getJsonString(channelObj, "arca");
                    cTmp.sIC1 = Common.getJsonString(channelObj, "ic1");
                    cTmp.sIC2 = Common.getJsonString(channelObj, "ic2");

                    if (channelObj.has("status") && !channelObj.isNull("status")) {

                        channelObj = channelObj.getJSONObject("status");
                        cTmp.iStatus = Common.getJsonInt(channelObj, "flag", 0);
                        cTmp.sReason = Common.getJsonString(channelObj, "reason");
                    }

                    channelArrayList.add(cTmp);
                }

                Collections.sort(channelArrayList, new ChannelComparator());
            }

            if (channelArrayList == null) {

                channelArrayList = new ArrayList<ChannelInfo>();
            }

            if (iCode == 10100) {

                MeChatApp.mInstance.insertAllChannel(channelArrayList, 1);
            } else if (iCode == 10101) {

                MeChatApp.mInstance.insertAllChannel(channelArrayList, 2);
            }

            if (uiListen != null) {

                uiListen.showMessageTip(iCode, 0, channelArrayList);
            }

        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 3, null);
            }
        }
    }

    public void requestMyChannel(int iUserId, String searchText, int iPage) {

        String sLink = GetServerLink(10100, null);

        String searchTextTmp = searchText == null ? "" : searchText;
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage), searchTextTmp);
        requestStart(sLink, null, null, false, 10100);
    }

    public void requestMyFollow(int iUserId, int iPage) {

        String sLink = GetServerLink(10101, null);
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage));
        requestStart(sLink, null, null, false, 10101);
    }

    public void requestApplyChannelHistory(int iUserId, int iPage) {

        String sLink = GetServerLink(10107, null);
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage));
        requestStart(sLink, null, null, false, 10107);
    }

    public void requestChannelCategroy() {

        String sLink = GetServerLink(10103, null);
        requestStart(sLink, null, null, false, 10103);
    }

    public boolean requestApplayChannel(CreateChannelActivity.ApplayChannelInfo applayChannelInfo) {

        boolean bRet = false;
        int iFileCount = 0;
        if (applayChannelInfo.sIcon != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sBanner != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sArca != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sIc1 != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sIc2 != null) {

            iFileCount++;
        }

        try {

            int iCode = 0;
            FormBodyPart[] bodyParts = null;
            int iIndex = 0;

            if (applayChannelInfo.iID == 0) {

                bodyParts = new FormBodyPart[6 + iFileCount];
                iIndex = 0;
                bodyParts[iIndex++] = new FormBodyPart("title", new StringBody(applayChannelInfo.sTitle));
                bodyParts[iIndex++] = new FormBodyPart("description", new StringBody(applayChannelInfo.sDescription));
                bodyParts[iIndex++] = new FormBodyPart("cateId", new StringBody(String.valueOf(applayChannelInfo.iCateId)));
                bodyParts[iIndex++] = new FormBodyPart("uid", new StringBody(String.valueOf(applayChannelInfo.iUserId)));
                bodyParts[iIndex++] = new FormBodyPart("welcome_msg", new StringBody(applayChannelInfo.sWelcome));
                bodyParts[iIndex++] = new FormBodyPart("siteurl", new StringBody(applayChannelInfo.sUrl));

                iCode = 10102;
            } else {

                bodyParts = new FormBodyPart[7 + iFileCount];
                iIndex = 0;
                bodyParts[iIndex++] = new FormBodyPart("epubId", new StringBody(String.valueOf(applayChannelInfo.iID)));
                bodyParts[iIndex++] = new FormBodyPart("title", new StringBody(applayChannelInfo.sTitle));
                bodyParts[iIndex++] = new FormBodyPart("description", new StringBody(applayChannelInfo.sDescription));
                bodyParts[iIndex++] = new FormBodyPart("cateId", new StringBody(String.valueOf(applayChannelInfo.iCateId)));
                bodyParts[iIndex++] = new FormBodyPart("uid", new StringBody(String.valueOf(applayChannelInfo.iUserId)));
                bodyParts[iIndex++] = new FormBodyPart("welcome_msg", new StringBody(applayChannelInfo.sWelcome));
                bodyParts[iIndex++] = new FormBodyPart("siteurl", new StringBody(applayChannelInfo.sUrl));

                iCode = 10112;
            }


            if (applayChannelInfo.sIcon != null) {

                bodyParts[iIndex++] = new FormBodyPart("icon", new FileBody(new File(applayChannelInfo.sIcon), "image/jpeg"));
            }

            if (applayChannelInfo.sBanner != null) {

                bodyParts[iIndex++] = new FormBodyPart("banner", new FileBody(new File(applayChannelInfo.sBanner), "image/jpeg"));
            }

            if (applayChannelInfo.sArca != null) {

                bodyParts[iIndex++] = new FormBodyPart("arca", new FileBody(new File(applayChannelInfo.sArca), "image/jpeg"));
            }

            if (applayChannelInfo.sIc1 != null) {

                bodyParts[iIndex++] = new FormBodyPart("ic1", new FileBody(new File(applayChannelInfo.sIc1), "image/jpeg"));
            }

            if (applayChannelInfo.sIc2 != null) {

                bodyParts[iIndex++] = new FormBodyPart("ic2", new FileBody(new File(applayChannelInfo.sIc2), "image/jpeg"));
            }

            bRet = doRequest(iCode, bodyParts, null, true);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return bRet;
    }

    public boolean requestUpdateChannelProfile(ChannelInfo cInfo, String sContent, int iType) {

        boolean bSuc = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user == null || cInfo == null) return bSuc;

        FormBodyPart[] bodyParts = new FormBodyPart[3];
        try {

            int iCode = 0;

            bodyParts[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(cInfo.iId)));
            bodyParts[1] = new FormBodyPart("uid", new StringBody(String.valueOf(user.iId)));
            switch (iType) {
                case 0:

                    bodyParts[2] = new FormBodyPart("icon", new FileBody(new File(sContent), "image/jpeg"));
                    iCode = 10110;
                    break;
                case 1:

                    bodyParts[2] = new FormBodyPart("banner", new FileBody(new File(sContent), "image/jpeg"));
                    iCode = 10111;
                    break;
                case 2:

                    bodyParts[2] = new FormBodyPart("description", new StringBody(sContent));
                    iCode = 10105;
                    cInfo.sContent = sContent;
                    break;
                case 3:

                    bodyParts[2] = new FormBodyPart("welcome_msg", new StringBody(sContent));
                    iCode = 10118;
                    cInfo.sMessage = sContent;
                    break;
                case 4:

                    bodyParts[2] = new FormBodyPart("siteurl", new StringBody(sContent));
                    iCode = 10119;
                    cInfo.sUrl = sContent;
                    break;
                default:
                    return bSuc;

            }

            bSuc = doRequest(iCode, bodyParts, cInfo, true);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return bSuc;
    }

    public boolean requestChannelProfile(ChannelInfo info) {

        requestChannelProfile(info, null);
        return true;
    }

    public boolean requestChannelProfile(ChannelInfo info, FriendInfo fInfo) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10106, null);
            sLink = String.format(sLink, info.iId, user.iId, user.sNumber);
            requestStart(sLink, null, null, false, 10106, fInfo);
            bRet = true;
        }
        return bRet;
    }

    public boolean requestCancelChannel(ChannelInfo info) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10108, null);
            sLink = String.format(sLink, user.iId, info.iId);
            requestStart(sLink, null, null, false, 10108, info);
            bRet = true;
        }

        return bRet;
    }

    public boolean requestDeleteChannel(ChannelInfo info) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10109, null);
            sLink = String.format(sLink, user.iId, info.iId);
            requestStart(sLink, null, null, false, 10109, info);
            bRet = true;
        }

        return bRet;

    }

    public long requestFfmpegSo() {

        long lunqTaskId = 0;
        String sCpuAbi = Build.CPU_ABI;
        String sFile = "libffmpeg-" + sCpuAbi + ".so";
        String sUrl = "http://downloads.example/files/Ffmpeg/" + sFile;
        HttpTask job = requestStart(sUrl, ChatRecord.getSoDir(), "libffmpeg.so", true, 10113, null, true);
        lunqTaskId = job.lsTask.get(0).iunqTaskId;
        return lunqTaskId;
    }

}
