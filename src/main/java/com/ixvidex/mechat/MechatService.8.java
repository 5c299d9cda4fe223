package com.ixvidex.mechat;

import android.app.Service;
import android.os.Environment;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.EditInfoActivity;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that turns server JSON into profile, gallery and background models and queues HTTP jobs
 * on httpDeal. The numeric job types (10002, 10003, 10010, 10011, 10040, 10051, 10081) tell the
 * shared download callback which request finished.
 */
public class MechatService extends Service {
    HttpDeal httpDeal;

    private HttpTask.DownLoadInterface infAvatar;

    /**
     * Attempt count per banner link, used only by the notification download to limit retries.
     */
    Map<String, Integer> map;

    /**
     * While false, the profile requests below report result code 2 through the callback right away
     * and queue nothing.
     */
    public static boolean bNetWorkOK = false;

    /**
     * Fills stuser from a profile response and stores it. Returns true only when "userId" is
     * present and not -1. Returns false on null arguments, a missing id or any exception, and
     * stuser may already be partly updated when an exception ends it.
     */
    private boolean parsePersonInfo(String sData, FriendInfo stuser) {

        boolean bRet = false;
        if (stuser == null || sData == null) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(sData);
            int iId = Common.getJsonInt(jsonObject, "userId", -1);

            if (iId != -1) {

                stuser.setCustomerID(iId);
                stuser.setNickName(Common.getJsonString(jsonObject, "nickname"));
                stuser.setPhoneNumber(Common.getJsonString(jsonObject, "phone"));
                stuser.setIcon(Common.getJsonString(jsonObject, "avatar"));
                stuser.setBanner(Common.getJsonString(jsonObject, "banner"));
                stuser.setSignature(Common.getJsonString(jsonObject, "status"));

                stuser.setUpdateTime(MeChatApp.mInstance.getDateTime().getNow());

                // Created on demand so the extension setters below always have a target.
                if (stuser.friendExtensionInfo == null) {
                    stuser.friendExtensionInfo = new FriendExtensionInfo();
                }

                stuser.friendExtensionInfo.setCountryCode(Common.getJsonString(jsonObject, "ccode"));
                stuser.friendExtensionInfo.setBirthday(Common.getJsonString(jsonObject, "birthday"));
                stuser.friendExtensionInfo.setHide(Common.getJsonInt(jsonObject, "hideBirthYear", 0));
                stuser.friendExtensionInfo.setSex(Common.getJsonInt(jsonObject, "gender", 0));
                stuser.friendExtensionInfo.setRelationShip(Common.getJsonInt(jsonObject, "relationshop", 0));
                stuser.friendExtensionInfo.setAbout(Common.getJsonString(jsonObject, "aboutMe"));
                stuser.friendExtensionInfo.setCountry(Common.getJsonString(jsonObject, "country"));
                stuser.friendExtensionInfo.setCity(Common.getJsonString(jsonObject, "city"));
                stuser.friendExtensionInfo.setAge(Common.getJsonInt(jsonObject, "age", 0));
                // Cleared before refilling, so the gallery holds only the photos in this response.
                stuser.friendExtensionInfo.clearPhotoList();
                JSONArray jsonArray = Common.getJsonArray(jsonObject, "gallery");
                if (jsonArray != null) {
                    int iLen = jsonArray.length();
                    for (int ii = 0; ii < iLen; ii++) {
                        // Reuses jsonObject for each gallery entry, so the top-level fields cannot
                        // be read after this loop.
                        jsonObject = jsonArray.getJSONObject(ii);
                        FriendExtensionInfo.PhotoInfo photoInfo = new FriendExtensionInfo.PhotoInfo();
                        // Each photo carries its owner id, which is what deletePhotosById matches
                        // on.
                        photoInfo.iId = stuser.getCustomerID();
                        photoInfo.iPhotoId = Common.getJsonInt(jsonObject, "photoId", -1);
                        photoInfo.sUrl = Common.getJsonString(jsonObject, "url");
                        stuser.friendExtensionInfo.addToPhotoList(photoInfo);
                    }
                }
                // Exactly one store is written: the channel record when iChannelId > 0, otherwise
                // the own-user store (type 1) when the id matches user_2, otherwise the friend
                // store of type iDBType. Each path deletes the old photos before inserting, so
                // repeated parses do not pile up duplicates.
                if (stuser.iChannelId > 0) {
                    ChatRecord chatRecord = getChatRecord("channel_" + stuser.iChannelId, null, true);
                    chatRecord.deletePhotosById(stuser.getCustomerID());
                    chatRecord.replaceFriend(stuser);
                    chatRecord.replaceFriendExtensionInfo(iId, stuser.friendExtensionInfo);
                    chatRecord.insertPhotoList(stuser.friendExtensionInfo.getPhotoList());
                    // The record is closed only when this call opened it. One already open
                    // elsewhere stays open.
                    if (!chatRecord.bHaveOpened) {
                        chatRecord.Close();
                    }
                } else {
                    User user_2 = MeChatApp.mInstance.getUser_2();
                    if (user_2 != null && user_2.iId == stuser.getCustomerID()) {
                        MeChatApp.mInstance.deletePhotosById(user_2.iId, 1);

                        // user_2 takes the same extension object as stuser, not a copy.
                        user_2.friendExtensionInfo = stuser.friendExtensionInfo;
                        user_2.sNickname = stuser.getNickName();
                        user_2.sNumber = stuser.getPhoneNumber();
                        user_2.sIcon = stuser.getIcon();
                        user_2.sBanner = stuser.getBanner();
                        user_2.sSign = stuser.getSignature();
                        MeChatApp.mInstance.saveUser();
                        MeChatApp.mInstance.replaceExtensionInfo(iId, user_2.friendExtensionInfo, 1);
                        MeChatApp.mInstance.insertPhotoList(stuser.friendExtensionInfo.getPhotoList(), 1);
                    } else {
                        MeChatApp.mInstance.deletePhotosById(stuser.getCustomerID(), stuser.iDBType);
                        MeChatApp.mInstance.replaceFriendByType(stuser, stuser.iDBType);
                        MeChatApp.mInstance.replaceExtensionInfo(iId, stuser.friendExtensionInfo, stuser.iDBType);
                        MeChatApp.mInstance.insertPhotoList(stuser.friendExtensionInfo.getPhotoList(), stuser.iDBType);
                    }
                }
                bRet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Appends categories to lsCatas rather than replacing them. A malformed entry stops the loop,
     * and the entries parsed before it are kept.
     */
    public void parseGifAll(JSONArray jsonArray, CataBgMainAdpter.BgCataGather bgCataGather, int iAction) {

        if (bgCataGather.lsCatas == null) {
            bgCataGather.lsCatas = new ArrayList<CataBgMainAdpter.BgCata>();
        }
        int iLen = jsonArray.length();
        try {
            for (int ii = 0; ii < iLen; ii++) {
                JSONObject jsonObject = jsonArray.getJSONObject(ii);
                CataBgMainAdpter.BgCata bgCata = new CataBgMainAdpter.BgCata();
                bgCata.sName = jsonObject.getString("title");
                bgCata.iId = jsonObject.getInt("id");
                bgCata.sIconUrl = jsonObject.getString("icon");
                bgCata.iHits = jsonObject.getInt("hits");
                bgCata.bHits = false;
                bgCata.bCanUpdate = true;
                bgCataGather.lsCatas.add(bgCata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pages hold 12 entries, so a shorter page means there is nothing more to load. Example:
        // 12 entries give true and 7 give false. iLen is the array length, so entries that failed
        // to parse still count.
        if (iLen < 12) {
            bgCataGather.bCanUpdate = false;
        } else {
            bgCataGather.bCanUpdate = true;
        }

    }

    public void parseGifImage(JSONArray jsonArray, CataBgMainAdpter.BgCata bgCata, int iAction) {
        if (bgCata.lsBg == null) {
            bgCata.lsBg = new ArrayList<CataBgMainAdpter.BackgroundInfo>();
        }
        int iLen = jsonArray.length();
        try {
            for (int ii = 0; ii < iLen; ii++) {
                JSONObject jsonObject = jsonArray.getJSONObject(ii);
                CataBgMainAdpter.BackgroundInfo bgInfo = new CataBgMainAdpter.BackgroundInfo();
                bgInfo.sName = jsonObject.getString("title");
                bgInfo.iId = jsonObject.getInt("id");
                bgInfo.sUrl = jsonObject.getString("url");
                bgInfo.iHits = jsonObject.getInt("hits");
                bgInfo.sBigUrl = jsonObject.getString("burl");
                bgInfo.iDownload = jsonObject.getInt("download");
                bgInfo.bNew = jsonObject.getBoolean("isNew");
                // Entries without "category" get 0.
                if (jsonObject.has("category"))//maybe not exists
                    bgInfo.iCata = jsonObject.getLong("category");
                else
                    bgInfo.iCata = 0;
                bgInfo.bDownload = false;
                // The action is kept on each background so later requests can pick the matching
                // server.
                bgInfo.iAction = iAction;
                bgCata.lsBg.add(bgInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (iLen < 12) {
            bgCata.bCanUpdate = false;
        } else {
            bgCata.bCanUpdate = true;
        }

    }

    /**
     * Reports a hit count as job 10010. Both branches build the same query, for example id 5,
     * count 2, category 7 gives "/hits?id=5&cnt=2&category=7". Action 0 sends it to server link 1
     * and any other action to link 3.
     */
    public void downloadHits(int iId, final long iCataId, int iCount, int iAction) {

        HttpTask httpTask = new HttpTask(10010, infAvatar, null);
        httpTask.setShowPercent(true);
        String sPost = null;
        if (iAction == 0) {
            //10010
            sPost = "/hits" + "?id=" + String.valueOf(iId) + "&cnt=" + String.valueOf(iCount) + "&category=" + String.valueOf(iCataId);
            sPost = GetServerLink(1, sPost);
            httpTask.JobPost(sPost);
        } else {
            sPost = "/hits" + "?id=" + String.valueOf(iId) + "&cnt=" + String.valueOf(iCount) + "&category=" + String.valueOf(iCataId);
            sPost = GetServerLink(3, sPost);
            httpTask.JobPost(sPost);
        }
        httpDeal.mitJob(httpTask);
    }

    /**
     * Does nothing when the banner is already on disk. Otherwise it downloads into "<name>.tmp" in
     * the logo dir, while the existence check looks at the name without ".tmp".
     */
    public void downLoadBannerIcon(User user) {
        if (user == null) {
            return;
        }
        String fileName = Common.getNameFromeUrl(user.sBanner);
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        fileName += "";
        String sFullName = User.getUserLogo(fileName);
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10011, infAvatar, user);
            job.setShowPercent(false);
            String sLink = user.sBanner;
            if (sLink != null) {
                job.JobPost(sLink);
                job.setDownLoadPath(User.getLogoDir(), sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }


    /*
    * 通知中的头像下载
    * */
    private ChatNotify chatNotify;


    public void downLoadBannerIcon(FriendInfo friendInfo) {
        downLoadBannerIcon(friendInfo, false);
    }

    /**
     * Notification path: the notification is shown whether or not the banner arrives. The banner
     * is saved under its final name, not ".tmp", because the callback's only success test is that
     * this file exists.
     */
    public void downLoadBannerIcon(final RecentInfo recentInfo, final ChatInfo chatInfo) {
        final FriendInfo friendInfo = recentInfo.friendInfo;
        if (friendInfo == null) {
            return;
        }
        String fileName = friendInfo.getBannerOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sSaveDir = FriendInfo.getFriendIconDir();
        File file = new File(sSaveDir, fileName);
        if (file.exists()) {
            chatNotify.show(recentInfo, chatInfo);
        } else {
            HttpTask.DownLoadInterface infTmp = new HttpTask.DownLoadInterface() {
                @Override
                public void download_percent(int iPercent, Object inputParam, Object outParam) {

                }

                @Override
                public void download_finish(int iReason, Object oInputParam, Object oOutParam) {
                    HttpTask job = (HttpTask) oOutParam;
                    if (job.iType == 10011) {
                        FriendInfo stu = null;
                        if (oInputParam instanceof FriendInfo) {
                            stu = (FriendInfo) oInputParam;
                        }

                        File file = new File(FriendInfo.getFriendIconDir(), stu.getBannerOnlyName());

                        // retry the download up to three times before showing the notification
                        if (file.exists() || map.get(job.sLink) > 3) {

                            chatNotify.show(recentInfo, chatInfo);
                            map.put(job.sLink, 0);

                        } else {
                            downLoadBannerIcon(recentInfo, chatInfo);
                        }
                    }
                }
            };
            HttpTask job = new HttpTask(10011, infTmp, friendInfo);
            job.setShowPercent(false);
            String sLink = friendInfo.getBanner();

            if (sLink != null) {
                job.JobPost(sLink);


                // The count is raised before the job is queued, so the callback always sees this
                // attempt counted.
                if (map.get(sLink) != null) {
                    map.put(sLink, map.get(sLink) + 1);
                } else {
                    map.put(sLink, 1);
                }

                job.setDownLoadPath(sSaveDir, fileName);
                httpDeal.mitJob(job);
            }
        }
    }

    /**
     * With bMatch set, the banner goes to the match-friends dir instead of the friend icon dir.
     */
    public void downLoadBannerIcon(FriendInfo friendInfo, boolean bMatch) {
        if (friendInfo == null) {
            return;
        }
        String fileName = friendInfo.getBannerOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sSaveDir = null;
        if (bMatch) {
            sSaveDir = MatchFriendInfo.fileDirString;
        } else {
            sSaveDir = FriendInfo.getFriendIconDir();
        }

        File file = new File(sSaveDir, fileName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10011, infAvatar, friendInfo);
            job.setShowPercent(true);
            String sLink = friendInfo.getBanner();
            if (sLink != null) {
                job.JobPost(sLink);
                job.setDownLoadPath(sSaveDir, sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }

    public void downLoadUserIcon(User user) {
        if (user == null) {
            return;
        }
        String fileName = Common.getNameFromeUrl(user.sIcon);
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        fileName += "";
        String sFullName = User.getUserLogo(fileName);
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10003, infAvatar, user);
            job.setShowPercent(false);
            String sLink = user.sIcon;
            if (sLink != null) {
                // Asks the server for a resized image, for example a 200 x 200 limit gives
                // "<link>?w/200/h/200".
                job.JobGet(sLink + "?w/" + String.valueOf(getMaxAvatarWidth(this)) + "/h/" + String.valueOf(getMaxAvatarHeight(this)));
                job.setDownLoadPath(User.getLogoDir(), sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }

    /**
     * friendInfo must be non-null, since it is dereferenced before any check. Nothing is queued
     * when the icon name, full path or link is empty.
     */
    public void downLoadAvatar(FriendInfo friendInfo) {
        String fileName = friendInfo.getIconOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sFullName = FriendInfo.getFriendIcon(fileName);
        if (sFullName == null) {
            return;
        }
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10002, infAvatar, friendInfo);
            job.setShowPercent(false);
            String sLink = friendInfo.getIcon();
            if (sLink == null || sLink.length() < 1) {
                return;
            }
            job.JobGet(sLink + "?w/" + String.valueOf(getMaxAvatarWidth(this)) + "/h/" + String.valueOf(getMaxAvatarHeight(this)));
            job.setDownLoadPath(FriendInfo.getFriendIconDir(), sTmpFile);
            httpDeal.mitJob(job);
        }
    }

    /**
     * Wallpapers are always requested at 960 x 960 and saved as "<name>.tmp". The directory is
     * created first so the download has somewhere to write.
     */
    public void downloadWallPic(String url) {
        String name = Common.getNameFromeUrl(url);
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + GovernmentAcitivity.dir + "/.Government/Pic");

        if (dir.exists() == false) {
            dir.mkdirs();
        }


        String file = name + ".tmp";
        HttpTask job = new HttpTask(10081, infAvatar, url);
        job.setShowPercent(false);
        job.JobGet(url + "?w/" + String.valueOf(960) + "/h/" + String.valueOf(960));
        job.setDownLoadPath(dir.getPath(), file);
        httpDeal.mitJob(job);
    }

    /**
     * Needs either an id other than -1 or a phone number. An id > 0 queries by userid and any
     * other id queries by phone, so id 0 with a phone also goes by phone. Returns true only when
     * the job was queued.
     */
    public boolean downLoadPersonInfo(FriendInfo friendInfo) {
        if (friendInfo == null || (friendInfo.getCustomerID() == -1 && friendInfo.getPhoneNumber() == null)) {
            return false;
        }

        int iId = friendInfo.getCustomerID();

        HttpTask job = new HttpTask(10040, infAvatar, friendInfo);
        job.setShowPercent(false);

        String sPost = null;
        if (iId > 0) {
            sPost = GetServerLink(9, "?userid=" + iId);
        } else {
            sPost = GetServerLink(9, "?phone=" + friendInfo.getPhoneNumber());
        }

        if (bNetWorkOK == false) {
            // Reports the failure synchronously on the caller's thread, using the same callback a
            // finished job would use.
            infAvatar.download_finish(2, friendInfo, job);
            return false;
        } else {
            Common.LogEx("downLoadPersonInfo sUrl:" + sPost);
            job.JobPost(sPost);
            httpDeal.mitJob(job);
            return true;
        }

    }

    /**
     * Same request as downLoadPersonInfo but tagged 10051. An id <= 0 reports code 1 through the
     * callback.
     */
    public boolean downLoadPersonInfoLifestyle(FriendInfo friendInfo) {
        if (friendInfo == null || (friendInfo.getCustomerID() == -1 && friendInfo.getPhoneNumber() == null)) {
            return false;
        }
        int iId = friendInfo.getCustomerID();

        HttpTask httpTask = new HttpTask(10051,infAvatar,friendInfo);
        httpTask.setShowPercent(false);
        String returnLink =null;
        if (iId>0){
            returnLink = GetServerLink(9,"?userid=" + iId);
        }else infAvatar.download_finish(1,friendInfo,httpTask);

        if (bNetWorkOK  == false){
            infAvatar.download_finish(2,friendInfo,httpTask);
            return false;
        }else{
            Common.LogEx("downLoadPersonInfo sUrl:" + returnLink);
            httpTask.JobPost(returnLink);
            httpDeal.mitJob(httpTask);
            return true;
        }

    }

    /**
     * Sends the profile edit as a multipart post to server link 11. Returns true as soon as the
     * post is submitted, and the outcome arrives in the callback below.
     */
    public boolean postUpdateUserinfo(EditInfoActivity.UserInfoUpdate infoUpdate){
        HashMap<String,String> map = new HashMap<>();
        String returnString = null;
        if (infoUpdate==null)
            return false;
        returnString = GetServerLink(11,null);
        HttpMultipartPost mHttpMultipartPost = new HttpMultipartPost(returnString,infoUpdate,null,infoUpdate.getFormBodyParts());
        mHttpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int type, String msg, Object useObject) {
                String code = null;
                // 1 means failure and stays so when msg is null or the JSON cannot be parsed. Only
                // "code" == 1 turns it into 0, the success value.
                int aRow = 1;
                MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
                int blockType = MeChatApp.mInstance.getOnUiSocketPage();
                if (msg!=null){
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg"+msg);
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        if (jsonObject.getInt("code") == 1)
                            aRow = 0;
                        code = jsonObject.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Local fields are changed only after the server accepts the edit, and then
                    // they are saved.
                    if (aRow==0&&(null!=useObject)&&useObject instanceof EditInfoActivity.UserInfoUpdate){
                        EditInfoActivity.UserInfoUpdate update = (EditInfoActivity.UserInfoUpdate)useObject;
                        User user = MeChatApp.mInstance.getUser_2();
                        user.sNickname = update.sNickname;
                        user.sSign = update.sStatus;
                        if ( user.friendExtensionInfo!=null){
                            user.friendExtensionInfo.setAbout(update.sAboutMe);
                            user. friendExtensionInfo.setBirthday(update.sDob);
                            user.friendExtensionInfo.setHide(update.iHide);
                            user. friendExtensionInfo.setSex(update.iRelationship);
                            user.friendExtensionInfo.setRelationShip(update.iRelationship);
                        }
                        MeChatApp.mInstance.saveUser(user);
                        downLoadPersonInfo(PersonInfoActivity.getFriendFromUser(null));
                    }
                }
                // The tip is shown only while the UI reports page 71 and a listener is registered.
                // Otherwise the result is not shown anywhere.
                if (onUiSocketListen!=null&&blockType==71){
                    onUiSocketListen.showMessageTip(10045,aRow,code);
                }
            }
        });
        executeOnExecutor(mHttpMultipartPost);
        return true;
    }
}
