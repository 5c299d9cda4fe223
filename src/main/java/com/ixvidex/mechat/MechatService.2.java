package com.ixvidex.mechat;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import com.ixvidex.ad.AdMain;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.gift.RingtonesDB;
import com.ixvidex.gift.RingtonesInfo;
import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.more.Zip;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that owns the chat socket, the send queues and the download callbacks.
 * Results go to the current UI listener only when its page number matches the page expected for
 * each task type.
 */
public class MechatService
  extends Service
{
  /**
   * Binder for in-process clients. It hands back the running service instance.
   */
  public class MechatBinder
    extends Binder
  {
    public MechatService getService()
    {
      return MechatService.this;
    }
  }

  /**
   * Host names for the API, IM and web API servers. Each defaults to an empty string.
   */
  public static class ServerConfig
  {
    public String sApiServer = "";
    public String sImServer = "";
    public String sWebapiServer = "";
  }

  /**
   * Set to true when a launch completes (handler code 12).
   */
  public static boolean bSynLaunch = false;

  private final String ACTION_NETWOEK = "android.net.conn.CONNECTIVITY_CHANGE";

  private HttpTask.DownLoadInterface ADEvent = new HttpTask.DownLoadInterface() {
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
    }

    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      HttpTask httpTask = (HttpTask)oOutParam;
      int banneriId = httpTask.iType;
      String sOldName = httpTask.sName;
      File fileOld = new File(httpTask.sDir, sOldName);
      File file = null;
      // A missing file also reports length 0, so it is handled here as well. Anything under 10
      // bytes is treated as a failed download and is never parsed.
      if (fileOld.length() < 10L)
      {
        fileOld.delete();
        return;
      }
      if (fileOld.exists())
      {
        String sNameFile = httpTask.sName;
        // Strip the temporary ".tmp" suffix.
        int tmpLen = ".tmp".length();
        // Drops the ".tmp" suffix. For example, "a.png.tmp" (9 chars) becomes "a.png". The name
        // must end in ".tmp", and a name shorter than 4 chars throws.
        String sName = sNameFile.substring(0, -tmpLen + sNameFile.length());
        file = new File(httpTask.sDir, sName);
        // sDir must start with the ad directory. The remainder is the sub-folder that the parsers
        // receive.
        String dirName = httpTask.sDir.substring(AdMain.getAdDir().length());
        // Any previous copy is removed first, so the new download takes the final name.
        if (file.exists())
        {
          file.delete();
        }
        fileOld.renameTo(file);
        // The task type picks the parser. Files of any other type are renamed but not parsed.
        if (banneriId == 10032)
        {
          adMain.ParseAd(file,dirName);
          return;
        }
        if (banneriId == 10031)
        {
          adMain.parseConfig(file);
          return;
        }
        if (banneriId == 10033)
        {
          adMain.parsePic(dirName);
          return;
        }
      }
    }
  };


  private HttpTask.DownLoadInterface inf = new HttpTask.DownLoadInterface() {
    public void download_percent(int curr, Object rev, Object other)
    {
      RevFileInfo info = (RevFileInfo)rev;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      if (onUiSocketListen == null)
      {
        return;
      }
      // Page 3 receives the whole RevFileInfo, page 94 only its sRev. Other pages get no progress.
      if (iPage == 3)
      {
        onUiSocketListen.showPercent(info.iChatId, curr, info);
      }
      else if(iPage == 94)
      {
        onUiSocketListen.showPercent(info.iChatId, curr, info.sRev);
      }
    }

    public void download_finish(int type, Object input, Object output)
    {
      RevFileInfo revFileInfo = (RevFileInfo)input;
      HttpTask task = (HttpTask)output;
      String sDir = task.sDir;
      String sName = task.sName;
      File file1 = new File(sDir, sName);
      File file2 = new File(sDir, sName.substring(0, -".tmp".length() + sName.length()));
      // bHaveRename makes the rename happen once per task even if finish is reported again. If the
      // temp file is gone, a success is downgraded to failure type 1.
      if ((type == 0) && (!task.bHaveRename))
      {
        if (file1.exists())
        {
          file1.renameTo(file2);
          task.bHaveRename = true;
        }
        else
        {
         type = 1;
        }
      }
      // The final name without ".tmp" is passed whatever the outcome.
      parseDownloadPic(revFileInfo, type, sDir, sName.substring(0, -".tmp".length() + sName.length()));
    }
  };

  private HttpTask.DownLoadInterface infAvatar = new HttpTask.DownLoadInterface() {

    public void download_percent(int curr, Object rev, Object other)
    {
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      HttpTask httpTask = (HttpTask)other;
      // Background downloads (10006/10018) report progress by background id on page 17. Banner
      // downloads (10011) report on page 40 under FriendView.BANNAER_ID.
      if ((httpTask.iType != 10006) && (httpTask.iType != 10018))
      {
        if (httpTask.iType == 10011 && onUiSocketListen != null && iPage == 40)
        {
          onUiSocketListen.showPercent(FriendView.BANNAER_ID, curr);
        }
      }
      else
      {
        CataBgMainAdpter.BackgroundInfo backgroundInfo = (CataBgMainAdpter.BackgroundInfo)rev;
        if (onUiSocketListen != null && iPage == 17)
        {
          onUiSocketListen.showPercent(backgroundInfo.iId, curr);
        }
      }
    }

    public void download_finish(int type, Object input, Object output)
    {

      MeChatApp.OnUiSocketListen onUiSocketListen= MeChatApp.mInstance.getOnUiSocketListen();
      int iPage=MeChatApp.mInstance.getOnUiSocketPage();

      HttpTask httpTask = (HttpTask)output;
      if(httpTask.iType==10081)
      {
        String sKey = input.toString();
        if (type == 0)
        {
          renameJob(httpTask, Common.getNameFromeUrl(sKey), 10);
          if(onUiSocketListen!=null&&iPage==106){
            onUiSocketListen.showMessageTip(90,sKey);
          }
        }
      }
      else if (httpTask.iType == 10003)
      {
        User user = (User)input;
        if (type == 0)
        {
          // The cached bitmap is refreshed and iUpdateCount bumped only when the rename succeeded,
          // so views redraw only for a file that exists.
          if (renameJob(httpTask, "" + Common.getNameFromeUrl(user.sIcon), 10))
          {
            Common.getUserBitmap(MechatService.this, user.sIcon, true);
            user.iUpdateCount++;
          }
          if(onUiSocketListen!=null&&iPage==4){
            onUiSocketListen.showMessageTip(6,null);
          }
        }
      }
      else if (httpTask.iType == 10011)
      {
        User user = null;
        FriendInfo info=null;
        String sBannerName=null;
        // The input may be a User or a FriendInfo. Any other input leaves sBannerName null.
        if (input instanceof User)
        {
          user = (User)input;
        }
        else if (input instanceof FriendInfo)
        {
          info = (FriendInfo)input;
        }
        if (type == 0)
        {
          if (user != null)
          {
            sBannerName="" + Common.getNameFromeUrl(user.sBanner);
          }
          else if(info!=null)
          {
              sBannerName=info.getBannerOnlyName();
          }
          if (renameJob(httpTask, sBannerName, 10))
          {
            if (user != null)
            {
              user.iUpdateCount++;
              Common.getUserBannerBitmap(MechatService.this, user.sBanner, true);
            }

          }


          if(onUiSocketListen!=null&&(iPage==4||iPage==9||iPage==40||iPage==70||iPage==11)){
              onUiSocketListen.showMessageTip(8,null);
          }
        }
      }
      else if (httpTask.iType == 10002)
      {
        FriendInfo friendInfo = (FriendInfo)input;
        if (type == 0)
        {
          renameJob(httpTask, friendInfo.getIconOnlyName(), 10);
          // The icon is flagged as updated whatever renameJob returned.
          friendInfo.setIconUpdate(true);
          if(onUiSocketListen!=null) {
              // On the chat page, only the friend of the open conversation is notified.
              if (iPage == 3) {
                ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
                if (chatRecord != null) {
                  String sChatPhoneNum = chatRecord.getChatNumber();
                  if (sChatPhoneNum != null && sChatPhoneNum.equals(friendInfo.getPhoneNumber()) && onUiSocketListen != null) {
                    onUiSocketListen.showMessageTip(4, friendInfo);
                  }
                }
              } else if (iPage == 4 || iPage == 40 || iPage == 11
                      || iPage == 70 || iPage == 91 || iPage == 81) {
                  onUiSocketListen.showMessageTip(4, friendInfo);
              }
          }
        }
      }
      else if ((httpTask.iType == 10004) || (httpTask.iType == 10016))
      {
        CataBgMainAdpter.ChatBg chatBg = (CataBgMainAdpter.ChatBg)input;
        // The page index is 0 for 10004 and 1 for 10016, and is passed to the parsers.
        int page = 0;
        if (httpTask.iType == 10004)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, input);
          }
        }
        else
        {
          // The response body of a request task is stored in the temp folder, named by the task
          // id.
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, input);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            JSONArray jsonArray;
            if (sData != null)
            {
              try {
                JSONObject jPar = new JSONObject(sData);
                // Top, New and All are each optional. A section that is present is cleared first,
                // so it holds only this response's entries.
                if (jPar.has("Top"))
                {
                  jsonArray = jPar.getJSONArray("Top");
                  chatBg.bgCataTopOrNew[0].lsBg = null;
                  parseGifImage(jsonArray, chatBg.bgCataTopOrNew[0], page);
                }
                if (jPar.has("New"))
                {
                  jsonArray = jPar.getJSONArray("New");
                  chatBg.bgCataTopOrNew[1].lsBg = null;
                  parseGifImage(jsonArray, chatBg.bgCataTopOrNew[1], page);
                }

                if (jPar.has("All"))
                {
                  jsonArray = jPar.getJSONArray("All");
                  chatBg.bgCataGather.lsCatas = null;
                  parseGifAll(jsonArray, chatBg.bgCataGather, page);
                }

                if(onUiSocketListen!=null&&iPage==16){
                  onUiSocketListen.sendCallback(0, chatBg);
                }

                // Success returns here. A null body or a JSON error falls through to the failure
                // callback below.
                return;
              }
              catch (JSONException e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, input);
            }
          }
        }
      }
      else if ((httpTask.iType == 10019) || (httpTask.iType == 10020))
      {
        CataBgMainAdpter.BgCata bgCata = (CataBgMainAdpter.BgCata)input;
        int page;
        if (httpTask.iType == 10019)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        CataBgMainAdpter.BgCataRank bgCataRank = new CataBgMainAdpter.BgCataRank();
        bgCataRank.bgCata = bgCata;
        bgCataRank.iPage = page;
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, bgCataRank);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                JSONArray jsonArray = new JSONArray(sData);
                parseGifImage(jsonArray, bgCata, page);
                // Success is reported on page 16 or 23, but failure only on page 16.
                if(onUiSocketListen!=null&&(iPage==16||iPage==23)){
                  onUiSocketListen.sendCallback(0, bgCataRank);
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
        }
      }
      else if ((httpTask.iType == 10021) || (httpTask.iType == 10022))
      {
        CataBgMainAdpter.BgCataGather bgCataGather = (CataBgMainAdpter.BgCataGather)input;
        int page;
        if (httpTask.iType == 10004)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        CataBgMainAdpter.BgCataRank bgCataRank = new CataBgMainAdpter.BgCataRank();
        bgCataRank.bgCata = bgCataGather;
        bgCataRank.iPage = page;
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, bgCataRank);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                JSONArray jsonArray = new JSONArray(sData);
                parseGifAll(jsonArray, bgCataGather, page);
                if(onUiSocketListen!=null&&iPage==16){
                  onUiSocketListen.sendCallback(0, bgCataRank);
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
        }
      }
      else if ((httpTask.iType == 10005) || (httpTask.iType == 10017))
      {
        // The rename must succeed before either page is told. A failure sends nothing.
        if (type == 0 && renameJob(httpTask, -1))
        {
          int page;
          if (httpTask.iType == 10005)
          {
            page = 0;
          }
          else
          {
            page = 1;
          }
          if(onUiSocketListen!=null&&(iPage==16||iPage==23)){
            onUiSocketListen.sendCallback(0, page);
          }
        }
      }
      else if ((httpTask.iType == 10006) || (httpTask.iType == 10018))
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==17){
            onUiSocketListen.sendCallback(2, input);
          }
        }
        else if (!renameJob(httpTask, -1))
        {
          if(onUiSocketListen!=null&&iPage==17){
            onUiSocketListen.sendCallback(2, input);
          }
        }
        else
        {
          CataBgMainAdpter.BackgroundInfo backgroundInfo = (CataBgMainAdpter.BackgroundInfo)input;
          // bLoading is cleared only after a successful rename. The media scanner is then given
          // the final path without ".tmp".
          backgroundInfo.bLoading = false;
          if(onUiSocketListen!=null&&iPage==17)
            onUiSocketListen.sendCallback(1, input);
          int iNameNoPointIndex = ".tmp".length();
          String sName = httpTask.sName.substring(0, -iNameNoPointIndex + httpTask.sName.length());
          File file2 = new File(httpTask.sDir, sName);
          MediaScanner.scannerFile(MechatService.this, file2.toString());
        }
      }
      else if (httpTask.iType == 10039)
      {
        Common.LogEx("download person gallery iReson:"+type+" sName:"+httpTask.sName);
        // bFinish is set before the result is checked, so it marks the end of the attempt, not
        // success.
        if (input != null)
        {
          if(input instanceof PersonInfoActivity.PhotoDownloadInfo)
          {
            PersonInfoActivity.PhotoDownloadInfo photoDownloadInfo=( PersonInfoActivity.PhotoDownloadInfo)input;
            if(photoDownloadInfo.photoInfo!=null){
              photoDownloadInfo.photoInfo.bFinish=true;
            }
          }
        }

        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==70||iPage==92)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          if (!renameJob(httpTask,-1))
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==92)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==91||iPage==92)){
              onUiSocketListen.showMessageTip(httpTask.iType, type, input);
            }
          }
        }
      }
      else if (httpTask.iType == 10040)
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==70||iPage==3||iPage==93)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==3||iPage==93)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            FriendInfo friendInfo;
            String sData = null;
            sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                Common.LogEx("DOWNLOAD_ID_PERSON_INFO sData:"+sData);
                friendInfo=(FriendInfo)input;
                // An empty body or the literal "null" marks the friend as not a registered user.
                // That is still reported as result 0. A body that fails to parse falls through to
                // result 1.
                if(sData!=null&&sData.length()>=1&&!sData.equalsIgnoreCase("null")){
                  if(parsePersonInfo(sData,friendInfo))
                  {
                    friendInfo.setZippiUser(true);
                    if (onUiSocketListen != null && (iPage == 70 || iPage == 71 || iPage == 3 || iPage == 93 || iPage == 4 || iPage == 1005)) {
                      onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                    }
                    return;
                  }

                }
                else
                {
                  friendInfo.setZippiUser(false);
                  if(onUiSocketListen!=null&&(iPage==3||iPage==93||iPage==4)){
                    onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                  }
                  return;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&(iPage==70||iPage==3)){
              onUiSocketListen.showMessageTip(httpTask.iType,1,input);
            }
          }
        }
      }
      else if(httpTask.iType==10051)
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            FriendInfo friendInfo;
            String sData = null;
            sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                Common.LogEx("DOWNLOAD_ID_PERSON_INFO sData:"+sData);
                friendInfo=(FriendInfo)input;
                // Same rule as the person-info download: an empty or "null" body clears the user
                // flag and reports 0.
                if(sData.length()>=1&&!sData.equalsIgnoreCase("null")){
                  if(parsePersonInfo(sData,friendInfo))
                  {
                    friendInfo.setZippiUser(true);
                    if (onUiSocketListen != null && (iPage == 4 || iPage == 81)) {
                      onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                    }
                    return;
                  }

                }
                else
                {
                  friendInfo.setZippiUser(false);
                  if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
                    onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                  }
                  return;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
              onUiSocketListen.showMessageTip(httpTask.iType,1,input);
            }
          }
        }
      }

    }
  };

  /**
   * Runs on the thread that created the service. Codes: 1 sends queued data, 2 connects, 3 shows a
   * tip on page 4, 4 handles incoming data, 5 logs in again, 6 and 7 handle connect failure and
   * close, 8 to 10 send the pending login, register and password messages, 12 finishes launch, 13
   * shows a tip on page 95.
   */
  private Handler handler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      boolean bRet = true;
      switch (msg.what)
      {
        case 1:
          deQueue();
          break;
        case 2:
          webSocktContect();
          break;
        case 3:
        {
          MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          if (listen != null && iPage == 4) {
            listen.showMessageTip(1, null);
          }
          break;
        }
        case 4:
        {
          String sData = String.valueOf(msg.obj);
          // A null result from jni_parse_cookiess, or a payload that is not JSON, drops the
          // message without parsing.
          if (MeChatApp.mInstance.bUseCookiess) {
            // The payload arrives as {"p0": key, "p1": encoded data}.
            try {
              JSONObject jsonObject = new JSONObject(sData);
              String sKey = Common.getJsonString(jsonObject, "p0");
              String sNewData = Common.getJsonString(jsonObject, "p1");
              sNewData = MeChatApp.mInstance.jni_parse_cookiess(sKey, sNewData);
              if (sNewData != null) {
                Common.LogEx("onMessage s=" + sNewData);
                parseData(sNewData);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            break;
          }
          Common.LogEx("onMessage s=" + sData);
          parseData(sData);
          break;
        }
        case 5:
          reLogin();
          break;
        case 6:
        {
          // A close made to switch servers skips the retry and the failure toast.
          if (isCloseForChangeServer) {
            bRet = true;
            break;
          }
          User stUser = MeChatApp.mInstance.getUser_2();
          if (stUser != null) {
            stUser.bLogin = false;
            // Earlier connect requests are removed first, so only one reconnect is pending. It
            // fires after 20 s.
            MechatService.this.handler.removeMessages(2);
            MechatService.this.handler.sendEmptyMessageDelayed(2, 20000L);
          }
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          MeChatApp.mInstance.HideProgressDialog();
          if (iPage == 1) {
            MeChatApp.mInstance.showToast(R.string.STR_LOGIN_FAIL);
          } else if (iPage == 2) {
            MeChatApp.mInstance.showToast(R.string.STR_REGEDIT_FAILTURE);
          }
          break;
        }
        case 7:
        {
          bConnecting = false;
          // Both queues and the pending registration are dropped before the server-switch check. A
          // close always resets the session state, and only the UI reporting is skipped.
          lsSendingQueue.clear();
          lsSendQueue.clear();
          regeditMessageInfo = null;
          User stUser = MeChatApp.mInstance.getUser_2();
          if (stUser != null) {
            stUser.bLogin = false;
            MechatService.this.handler.removeMessages(2);
            MechatService.this.handler.sendEmptyMessageDelayed(2, 20000L);
          }
          MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
          if (isCloseForChangeServer) {
            // The flag is consumed here, so only one close is treated as a server switch.
            isCloseForChangeServer = false;
            bRet = true;
            break;
          }
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          MeChatApp.mInstance.HideProgressDialog();
          if (iPage == 1) {
            MeChatApp.mInstance.showToast(R.string.STR_LOGIN_FAIL);
          } else if (iPage == 2 || iPage == 5 || iPage == 14 || iPage == 13) {
            if (onUiSocketListen != null) {
              onUiSocketListen.sendCallback(1, null);
            }
          }
          break;
        }
        case 8:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            // bSend makes each MessageInfo go out once, even if several code-8 messages were
            // queued.
            if (loginMessageInfo != null && !loginMessageInfo.bSend) {
              loginMessageInfo.bSend = true;
              Common.LogDebug("send:" + loginMessageInfo.sData);
              WebSocketClientSend(webSocketClient, loginMessageInfo.sData, false);
            }
            break;
          }
          // Until the socket is open, the check repeats every 300 ms.
          MechatService.this.handler.sendEmptyMessageDelayed(8, 300L);
          break;
        }
        case 9:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            if (regeditMessageInfo != null && !regeditMessageInfo.bSend) {
              regeditMessageInfo.bSend = true;
              Common.LogDebug("send:" + regeditMessageInfo.sData);
              WebSocketClientSend(webSocketClient, regeditMessageInfo.sData, false);
            }
            break;
          }
          MechatService.this.handler.sendEmptyMessageDelayed(9, 300L);
          break;
        }
        case 10:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            if (passwordMessageInfo != null && !passwordMessageInfo.bSend) {
              passwordMessageInfo.bSend = true;
              Common.LogDebug("send:" + passwordMessageInfo.sData);
              WebSocketClientSend(webSocketClient, passwordMessageInfo.sData, false);
            }
            break;
          }
          MechatService.this.handler.sendEmptyMessageDelayed(10, 300L);
          break;
        }
        case 12:
        {
          regeditMessageInfo = null;
          bSynLaunch = true;
          stopLaunch();
          MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          // Launch pages 1 and 7 sync friends with false. Page 2 syncs with true and also adds the
          // system account. Other pages do neither.
          switch (iLaunchPage) {
            case 1:
            case 7:
              addCacheToQueue();
              startHttpToQueue();
              SynFriendFromServer(false);
              break;
            case 2:
              addCacheToQueue();
              startHttpToQueue();
              SynFriendFromServer(true);
              AccountAuthenticatorService.addAndSyncAccount(MechatService.this,
                      MechatService.this.getString(R.string.app_name), "", null);
              break;
            default:
              break;
          }
          // The avatar and banner are fetched after every completed launch, whatever the launch
          // page.
          downLoadUserIcon(MeChatApp.mInstance.getUser_2());
          downLoadBannerIcon(MeChatApp.mInstance.getUser_2());
          if (listen == null) {
            bRet = true;
            break;
          }
          switch (iPage) {
            case 1:
              listen.sendCallback(0, loginMessageInfo);
              break;
            case 2:
              listen.sendCallback(0, null);
              break;
            case 7:
            case 19:
              listen.showMessageTip(5, null);
              break;
            default:
              break;
          }
          break;
        }
        case 13:
          if (MeChatApp.mInstance.getOnUiSocketListen() != null
                  && MeChatApp.mInstance.getOnUiSocketPage() == 95) {
            MeChatApp.mInstance.getOnUiSocketListen().showMessageTip(84, null);
          }
          break;
        default:
          bRet = false;
          break;
      }
      return bRet;
    }
  });
  /**
   * Chooses the post-login work in handler code 12: 1 and 7 log in, 2 also adds the account.
   */
  private int iLaunchPage;

  private Runnable errCheckRunnable = new Runnable()
  {
    public void run()
    {
      // While the keyguard blocks input, the check repeats every second. Once unlocked,
      // RegeditActivity is started with the logged-in-elsewhere extra.
      KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService("keyguard");
      // Requires getRunningTasks to return at least one task, otherwise get(0) throws.
      ComponentName topActivity = ((ActivityManager.RunningTaskInfo)MechatService.this.mActivityManager.getRunningTasks(1).get(0)).topActivity;
      topActivity.getPackageName();
      if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
        handler.postDelayed(MechatService.this.errCheckRunnable, 1000L);

      }
      else
      {
        Intent intent = new Intent(MechatService.this, RegeditActivity.class);
        intent.setFlags(872415232);
        intent.putExtra(RegeditActivity.INTENT_IS_LOGING_OTHER_PLACE, "");
        MechatService.this.startActivity(intent);

      }
      
    }
  };

  /**
   * Requests the logged-in user's channels from index 0. It does nothing when no user is set.
   */
  private OnDownloadMyChannel onDownloadMyChannel=new OnDownloadMyChannel() {
    @Override
    public void onDownloadMyChannel()
    {
        User user=MeChatApp.mInstance.getUser_2();
        if(user!=null){
          requestMyChannel(user.iId,user.sNumber,0);
        }

    }
  };

  Map<String, Integer> map = new HashMap<>();

  private HttpTask.DownLoadInterface infEvent = new HttpTask.DownLoadInterface() {
    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      String jsonString = null;
      int iCbType = 0;
      int iCallBackPage = 0;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      // Leaving this block tells the page iCallBackPage about iCbType and jsonString.
      notifyPage:
      {
        int iType;
        if (iReason == 0)
        {
          try
          {
            HttpTask job = (HttpTask) oOutParam;
            iType = job.iType;
            switch (iType)
            {
              case 10007:
                break;
              case 10008:
                iCbType = 21;
                break;
              case 10009:
                iCallBackPage = 18;
                iCbType = 22;
                break notifyPage;
              case 10013:
                iCbType = 24;
                // falls through
              case 10012:
              case 10024:
              {
                iCallBackPage = 21;
                // 10013 falls through with 24 already set, so only 10012 and 10024 take 23 here.
                // The page, 21, is shared by all three.
                if (iCbType == 0)
                {
                  iCbType = 23;
                }
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    if (iType == 10013)
                    {
                      RingtonesDB ringtonesDB = (RingtonesDB) oInputParam;
                      String sData = new String(buffer);
                      JSONObject jsonParent = new JSONObject(sData);
                      JSONArray jsonArray;
                      if (jsonParent.has("Top"))
                      {
                        jsonArray = jsonParent.getJSONArray("Top");
                        ringtonesDB.ringtonesTopOrNew[0].lsRingtones = null;
                        parseRingtonesCata(jsonArray, ringtonesDB.ringtonesTopOrNew[0]);
                      }
                      if (jsonParent.has("New"))
                      {
                        jsonArray = jsonParent.getJSONArray("New");
                        ringtonesDB.ringtonesTopOrNew[1].lsRingtones = null;
                        parseRingtonesCata(jsonArray, ringtonesDB.ringtonesTopOrNew[1]);
                      }
                      if (jsonParent.has("All"))
                      {
                        jsonArray = jsonParent.getJSONArray("All");
                        ringtonesDB.ringtonesCataGather.lsCatas = null;
                        parseRingtonesAll(jsonArray, ringtonesDB.ringtonesCataGather);
                      }
                      if (onUiSocketListen != null && iPage == 21)
                      {
                        onUiSocketListen.sendCallback(0, ringtonesDB);
                      }
                      return;
                    }
                    if (iType == 10012)
                    {
                      String sData = new String(buffer);
                      JSONArray jsonArray = new JSONArray(sData);
                      RingtonesDB.RingtonesCata ringtonesCata = (RingtonesDB.RingtonesCata) oInputParam;
                      parseRingtonesCata(jsonArray, ringtonesCata);
                      if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                      {
                        onUiSocketListen.sendCallback(0, ringtonesCata);
                      }
                      return;
                    }
                    RingtonesDB.RingtonesCataGather ringtonesCataGather = (RingtonesDB.RingtonesCataGather) oInputParam;
                    String sData = new String(buffer);
                    JSONArray jsonArray = new JSONArray(sData);
                    parseRingtonesAll(jsonArray, ringtonesCataGather);
                    if (onUiSocketListen != null && iPage == 16)
                    {
                      onUiSocketListen.sendCallback(0, ringtonesCataGather);
                    }
                    return;
                  }
                  catch (Exception e)
                  {
                    if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                    {
                      onUiSocketListen.sendCallback(1, oInputParam);
                    }
                    return;
                  }
                }
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10014:
              {
                RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
                ringtonesInfo.isDownloading = false;
                ringtonesInfo.iPercent = 100;
                iCallBackPage = 21;
                iCbType = 25;
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(0, ringtonesInfo);
                }
                return;
              }
              case 10023:
              {
                File fileOld = new File(job.sDir, job.sName);
                // A body under 10 bytes, or a missing file, is deleted and no page is told.
                if (fileOld.length() < 10L)
                {
                  fileOld.delete();
                  return;
                }
                if (fileOld.exists())
                {
                  int iLen = ".tmp".length();
                  String sName = job.sName.substring(0, job.sName.length() - iLen);
                  File fileDes = new File(job.sDir, sName);
                  if (fileDes.exists())
                  {
                    fileDes.delete();
                  }
                  fileOld.renameTo(fileDes);
                  if (onUiSocketListen != null && iPage == 21)
                  {
                    onUiSocketListen.sendCallback(0, null);
                    return;
                  }
                }
                return;
              }
              case 10025:
                iCbType = 24;
                // falls through
              case 10026:
              {
                iCallBackPage = 25;
                // 10025 falls through with 24 already set, so only 10026 takes 30 here.
                if (iCbType == 0)
                {
                  iCbType = 30;
                }
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    if (iType == 10025)
                    {
                      StickerTypesDB stickerTypesDB = (StickerTypesDB) oInputParam;
                      String sData = new String(buffer);
                      JSONObject jsonParent = new JSONObject(sData);
                      JSONArray jsonArray;
                      if (jsonParent.has("Top"))
                      {
                        jsonArray = jsonParent.getJSONArray("Top");
                        stickerTypesDB.ringtonesTopOrNew[0].lsRingtones = null;
                        parseStickerTypesCata(jsonArray, stickerTypesDB.ringtonesTopOrNew[0]);
                        // bCanUpdate is cleared on each Top/New section that was refreshed.
                        stickerTypesDB.ringtonesTopOrNew[0].bCanUpdate = false;
                      }
                      if (jsonParent.has("New"))
                      {
                        jsonArray = jsonParent.getJSONArray("New");
                        stickerTypesDB.ringtonesTopOrNew[1].lsRingtones = null;
                        parseStickerTypesCata(jsonArray, stickerTypesDB.ringtonesTopOrNew[1]);
                        stickerTypesDB.ringtonesTopOrNew[1].bCanUpdate = false;
                      }
                      if (jsonParent.has("All"))
                      {
                        jsonArray = jsonParent.getJSONArray("All");
                        stickerTypesDB.StickerTypesCataGather.lsCatas = null;
                        parseStickerTypesAll(jsonArray, stickerTypesDB.StickerTypesCataGather);
                      }
                      if (onUiSocketListen != null && iPage == 25)
                      {
                        onUiSocketListen.sendCallback(0, stickerTypesDB);
                      }
                      return;
                    }
                    String sData = new String(buffer);
                    JSONArray jsonArray = new JSONArray(sData);
                    StickerTypesDB.StickerTypesCata ringtonesCata = (StickerTypesDB.StickerTypesCata) oInputParam;
                    parseStickerTypesCata(jsonArray, ringtonesCata);
                    if (onUiSocketListen != null && iPage == 25)
                    {
                      onUiSocketListen.sendCallback(0, ringtonesCata);
                    }
                    return;
                  }
                  catch (Exception e)
                  {
                    if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                    {
                      onUiSocketListen.sendCallback(1, oInputParam);
                    }
                    return;
                  }
                }
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10027:
              {
                File fileOld = new File(job.sDir, job.sName);
                if (fileOld.exists())
                {
                  int iLen = ".tmp".length();
                  String sName = job.sName.substring(0, job.sName.length() - iLen);
                  File fileDes = new File(job.sDir, sName);
                  if (fileDes.exists())
                  {
                    fileDes.delete();
                  }
                  fileOld.renameTo(fileDes);
                  if (onUiSocketListen != null)
                  {
                    if (iPage == 25)
                    {
                      onUiSocketListen.sendCallback(0, null);
                      return;
                    }
                    if (iPage == 3)
                    {
                      onUiSocketListen.showMessageTip(38, null);
                    }
                    return;
                  }
                }
                return;
              }
              case 10028:
              {
                iCallBackPage = 26;
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                StickerTypeInfo stickerTypeInfo = null;
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String sData = new String(buffer);
                    JSONObject jsonParent = new JSONObject(sData);
                    // Any read or parse error leaves stickerTypeInfo null, which the page receives
                    // as result 1.
                    stickerTypeInfo = parseStickerTypeDetails(jsonParent);
                    // Keeps the link the details were fetched from.
                    stickerTypeInfo.sSrcUrl = job.sLink;
                  }
                  catch (Exception e)
                  {
                  }
                }
                if (onUiSocketListen != null && iPage == 26)
                {
                  if (stickerTypeInfo != null)
                  {
                    onUiSocketListen.sendCallback(0, stickerTypeInfo);
                  }
                  else
                  {
                    onUiSocketListen.sendCallback(1, null);
                  }
                }
                break notifyPage;
              }
              case 10029:
              {
                String sFolder = job.sDir;
                String sFileName = job.sName;
                // 10029 unzips the downloaded file under its name as given. 10030 renames it first
                // and unzips the name without ".tmp".
                String zipFileString = sFolder + "/" + sFileName;
                String ZipFileFolder = sFolder + "/" + StickerTypeInfo.sThFolder;
                Zip.UnZipFolder(zipFileString, ZipFileFolder);
                if (onUiSocketListen != null && iPage == 26)
                {
                  Long lId = (Long) oInputParam;
                  HashMap<Integer, Integer> mHashMap = new HashMap<>();
                  // The map is keyed by task type, with the Long id narrowed to int.
                  mHashMap.put(10029, lId.intValue());
                  onUiSocketListen.sendCallback(0, mHashMap);
                }
                break notifyPage;
              }
              case 10030:
              {
                renameJob(job, -1);
                int iLen = ".tmp".length();
                String sName = job.sName.substring(0, job.sName.length() - iLen);
                String sFolder = job.sDir;
                String sFileName = sName;
                String zipFileString = sFolder + "/" + sFileName;
                String ZipFileFolder = sFolder + "/" + StickerTypeInfo.sBigFolder;
                Zip.UnZipFolder(zipFileString, ZipFileFolder);
                if (onUiSocketListen != null && iPage == 26)
                {
                  Long lId = (Long) oInputParam;
                  HashMap<Integer, Integer> mHashMap = new HashMap<>();
                  mHashMap.put(10030, lId.intValue());
                  onUiSocketListen.sendCallback(0, mHashMap);
                }
                break notifyPage;
              }
              case 10037:
                iCbType = 35;
                // falls through
              case 10036:
              {
                iCallBackPage = 29;
                // 10037 falls through with 35 already set, so only 10036 takes 34 here.
                if (iCbType == 0)
                {
                  iCbType = 34;
                }
                File file = new File(job.sDir, job.sName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                if (jsonString != null)
                {
                  // Inserts the "start" field right after the opening brace. For example, a body
                  // {"a":1} with start 5 becomes {"start":5,"a":1}. This assumes the body is a
                  // JSON object whose first character is '{'.
                  jsonString = "{\"start\":" + (Long) oInputParam + "," + jsonString.substring(1);
                }
                break notifyPage;
              }
              case 10038:
                iCallBackPage = 29;
                iCbType = 36;
                break notifyPage;
              case 10042:
              {
                iCallBackPage = 80;
                // 10042 reads a fixed file from MatchFriendInfo, not the task's temp file.
                File file = new File(MatchFriendInfo.fileDirString, MatchFriendInfo.jsonFileName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                iCbType = 70;
                break notifyPage;
              }
              case 10043:
                // If the rename fails, the avatar is cleared so the entry no longer points at a
                // missing file. Either way, downloading ends.
                if (job.iReson == 0)
                {
                  if (renameJob(job, 10))
                  {
                    if (oInputParam != null)
                    {
                      MatchFriendInfo matchFriendInfo = (MatchFriendInfo) oInputParam;
                      matchFriendInfo.setDownloading(false);
                    }
                  }
                  else if (oInputParam != null)
                  {
                    MatchFriendInfo matchFriendInfo = (MatchFriendInfo) oInputParam;
                    matchFriendInfo.setDownloading(false);
                    matchFriendInfo.setAvatar("");
                  }
                }
                iCbType = 71;
                if (onUiSocketListen != null && (iPage == 80 || iPage == 70))
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10048:
              {
                iCallBackPage = 4;
                // 10048 reads a fixed file from DiscoveryPagerInfo, not the task's temp file.
                File file = new File(DiscoveryPagerInfo.fileDirString, DiscoveryPagerInfo.jsonFileName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                iCbType = 83;
                break notifyPage;
              }
              case 10049:
                iCbType = 81;
                if (onUiSocketListen != null && iPage == 4)
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10050:
                iCbType = 82;
                if (onUiSocketListen != null && iPage == 4)
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10060:
                if (onUiSocketListen != null && iPage == 99)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    // Unlike the cases below, this call passes the page first and the task type
                    // second.
                    onUiSocketListen.showMessageTip(iPage, iType, jsonString);
                  }
                }
                break notifyPage;
              case 10071:
              case 10078:
              case 10082:
                if (onUiSocketListen != null && iPage == 101)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10072:
              {
                if (onUiSocketListen != null && iPage == 101)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String jsonString1 = new String(buffer);
                    try
                    {
                      JSONObject jsonObject = new JSONObject(jsonString1);
                      if (jsonObject.has("welcome_msg"))
                      {
                        ChannelInfo channelInfo = (ChannelInfo) oInputParam;
                        channelInfo.sMessage = jsonObject.getString("welcome_msg");
                      }
                    }
                    catch (JSONException e)
                    {
                      e.printStackTrace();
                    }
                  }
                  // The page is told even when the body is missing or lacks "welcome_msg". In that
                  // case sMessage is left unchanged.
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                // After a follow change, the user's follow list is requested again whatever page
                // is showing.
                User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null)
                {
                  requestMyFollow(stUser.iId, 0);
                }
                break notifyPage;
              }
              case 10073:
              {
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null)
                {
                  requestMyFollow(stUser.iId, 0);
                }
                break notifyPage;
              }
              case 10074:
              case 10079:
                if (onUiSocketListen != null && iPage == 102)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10075:
              case 10080:
                if (onUiSocketListen != null && (iPage == 103 || iPage == 107 || iPage == 108))
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10083:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10084:
                if (onUiSocketListen != null && iPage == 103)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10085:
                if (onUiSocketListen != null && iPage == 109)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10086:
                if (onUiSocketListen != null && iPage == 102)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String jsonString1 = new String(buffer);
                    try
                    {
                      JSONObject jsonObject = new JSONObject(jsonString1);
                      if (jsonObject.has("code"))
                      {
                        int code = jsonObject.getInt("code");
                        // Only "code" equal to 1 is reported as success (0). A missing code,
                        // another value or a parse error is reported as 1.
                        if (code == 1)
                        {
                          onUiSocketListen.showMessageTip(iType, 0, oInputParam);
                          return;
                        }
                      }
                    }
                    catch (JSONException e)
                    {
                      e.printStackTrace();
                    }
                  }
                  onUiSocketListen.showMessageTip(iType, 1, oInputParam);
                }
                break notifyPage;
              default:
                return;
            }
            // Only 10007 and 10008 get here. Their body is read from sDir/sName, not from the temp
            // folder, and both report to page 18. 10008 keeps type 21, and 10007 takes the default
            // 20.
            iCallBackPage = 18;
            if (iCbType == 0)
            {
              iCbType = 20;
            }
            File file = new File(job.sDir, job.sName);
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[(int) (file.length() + 1L)];
            fileInputStream.read(buffer, 0, buffer.length);
            fileInputStream.close();
            jsonString = new String(buffer);
            if (jsonString != null)
            {
              jsonString = "{\"start\":" + (Long) oInputParam + "," + jsonString.substring(1);
            }
          }
          catch (Exception e)
          {
            // Any read or parse error still reaches the page notification, but with a null
            // payload.
            jsonString = null;
          }
        }
        else if (iReason == 1)
        {
          try
          {
            HttpTask job = (HttpTask) oOutParam;
            iType = job.iType;
            switch (iType)
            {
              case 10007:
                break;
              case 10008:
                iCbType = 21;
                break;
              case 10009:
                iCallBackPage = 18;
                iCbType = 22;
                break notifyPage;
              case 10012:
              case 10013:
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              case 10014:
              {
                RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
                ringtonesInfo.isDownloading = false;
                ringtonesInfo.iPercent = 0;
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10028:
                break notifyPage;
              case 10030:
                if (onUiSocketListen != null && iPage == 26)
                {
                  onUiSocketListen.sendCallback(1, null);
                }
                break notifyPage;
              case 10042:
                if (onUiSocketListen != null && iPage == 80)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10053:
              case 10066:
                if (onUiSocketListen != null && iPage == 96)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10057:
                if (onUiSocketListen != null && iPage == 97)
                {
                  // The page number comes first and the task type is boxed as the payload.
                  onUiSocketListen.showMessageTip(iPage, Integer.valueOf(iType));
                }
                break notifyPage;
              case 10059:
              case 10069:
                if (onUiSocketListen != null && iPage == 98)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10061:
                if (onUiSocketListen != null && iPage == 95)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10064:
                if (onUiSocketListen != null && iPage == 97)
                {
                  onUiSocketListen.showMessageTip(iPage, Integer.valueOf(iType));
                }
                break notifyPage;
              case 10071:
              case 10078:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10072:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10073:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10074:
              case 10079:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10075:
              case 10080:
                if (onUiSocketListen != null && (iPage == 103 || iPage == 107 || iPage == 108))
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10077:
                if (onUiSocketListen != null && iPage == 105)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10082:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10083:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10086:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              default:
                return;
            }
            // On failure only 10007 and 10008 get here, and they report to page 18 with no
            // payload.
            iCallBackPage = 18;
            if (iCbType == 0)
            {
              iCbType = 20;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      if (onUiSocketListen != null && iPage == iCallBackPage)
      {
        onUiSocketListen.showMessageTip(iCbType, jsonString);
      }
    }

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      int iId;
      // 10029 and 10030 carry a Long id. Every other type carries a RingtonesInfo. Either id is
      // narrowed to int.
      if (job.iType != 10030 && job.iType != 10029)
      {
        RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
        iId = (int) ringtonesInfo.getId();
      }
      else
      {
        Long lId = (Long) oInputParam;
        iId = lId.intValue();
      }
      // Progress is shown only on pages 21, 24 and 26.
      if (listen != null && (iPage == 21 || iPage == 24 || iPage == 26))
      {
        listen.showPercent(iId, iPercent);
      }
    }
  };

  /**
   * Verification-code requests ignore both progress and result.
   */
  private HttpTask.DownLoadInterface infVerticationCode = new HttpTask.DownLoadInterface() {
    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
    }

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
    }
  };


  private final MechatBinder msgBinder = new MechatBinder();

  /**
   * Each server kind owns a block of 100 ids: API 0-99, file 100-199, web API from 200, keep from
   * 300, verification from 400. For example, GET_VERTICATION_CODE is 401 and
   * CHECK_VERTICATION_CODE is 402.
   */
  final int SERVER_TYPE_API_START = 0;
  final int SERVER_TYPE_API_FEEDBACK = SERVER_TYPE_API_START + 0;
  final int SERVER_TYPE_API_CHAT_BACKGROUND = SERVER_TYPE_API_START + 1;
  final int SERVER_TYPE_API_CHAT_BACKGROUND2 = SERVER_TYPE_API_START + 2;
  final int SERVER_TYPE_API_WALLPAPER = SERVER_TYPE_API_START + 3;
  final int SERVER_TYPE_API_WALLPAPER2 = SERVER_TYPE_API_START + 4;
  final int SERVER_TYPE_API_RINGTONE = SERVER_TYPE_API_START + 5;
  final int SERVER_TYPE_API_RINGTONE2 = SERVER_TYPE_API_START + 6;
  final int SERVER_TYPE_API_EMOTIONS = SERVER_TYPE_API_START + 7;
  final int SERVER_TYPE_API_EMOTIONS_CATEGORY = SERVER_TYPE_API_START + 8;
  final int SERVER_TYPE_API_PERSONINFO = SERVER_TYPE_API_START + 9;
  final int SERVER_TYPE_API_REPORT = SERVER_TYPE_API_START + 10;
  final int SERVER_TYPE_API_UPDATE_USER_INFO = SERVER_TYPE_API_START + 11;
  final int SERVER_TYPE_API_PHOTO_LIST_ADD = SERVER_TYPE_API_START + 12;
  final int SERVER_TYPE_API_PHOTO_LIST_EDIT = SERVER_TYPE_API_START + 13;
  final int SERVER_TYPE_API_PHOTO_LIST_DEL = SERVER_TYPE_API_START + 14;
  final int SERVER_TYPE_API_UPDATE_GROUP_INFO = SERVER_TYPE_API_START + 15;

  final int SERVER_TYPE_MATCH_FRIEND = SERVER_TYPE_API_START + 20;
  final int SERVER_TYPE_BLOCK_LIST = SERVER_TYPE_API_START + 21;
  final int SERVER_TYPE_SET_BLOCK = SERVER_TYPE_API_START + 22;
  final int SERVER_TYPE_SET_UNBLOCK = SERVER_TYPE_API_START + 23;
  final int SERVER_TYPE_SET_ALL_UNBLOCK = SERVER_TYPE_API_START + 24;

  final int SERVER_TYPE_DISCOVERY = SERVER_TYPE_API_START + 25;

  final int SERVER_TYPE_GAMESTATION= SERVER_TYPE_API_START + 26;
  final int SERVER_TYPE_GAMESTATION_INFO= SERVER_TYPE_API_START + 27;
  final int SERVER_TYPE_GAMESTATION_FREE= SERVER_TYPE_API_START + 28;
  final int SERVER_TYPE_GAMESTATION_DOWNLOAD_STATUS= SERVER_TYPE_API_START + 29;

  final int SERVER_TYPE_TRANSACTION= SERVER_TYPE_API_START + 30;
  final int SERVER_TYPE_LIKE= SERVER_TYPE_API_START + 31;
  final int SERVER_TYPE_MAIN_SEARCH= SERVER_TYPE_API_START + 32;
  final int SERVER_TYPE_FREE_SEARCH= SERVER_TYPE_API_START + 33;




  final int SERVER_TYPE_FILE_START = SERVER_TYPE_API_START + 100;
  final int SERVER_TYPE_FILE_API_FILE = SERVER_TYPE_FILE_START + 1;
  final int SERVER_TYPE_FILE_EMOTIONS = SERVER_TYPE_FILE_START + 2;
  final int SERVER_TYPE_FILE_EVENT = SERVER_TYPE_FILE_START + 3;
  final int SERVER_TYPE_FILE_TIPS = SERVER_TYPE_FILE_START + 4;
  final int SERVER_TYPE_GET_CATEGORY = SERVER_TYPE_FILE_START + 5;
  final int SERVER_TYPE_FOLLOW = SERVER_TYPE_FILE_START + 6;
  final int SERVER_TYPE_UNFOLLOW = SERVER_TYPE_FILE_START + 7;
  final int SERVER_TYPE_WALL = SERVER_TYPE_FILE_START + 8;
  final int SERVER_TYPE_GET_COMMENTS = SERVER_TYPE_FILE_START + 9;
  final int SERVER_TYPE_POST_COMMENTS = SERVER_TYPE_FILE_START + 10;
  final int SERVER_TYPE_POST_WALL = SERVER_TYPE_FILE_START + 11;
  final int SERVER_TYPE_SEARCH= SERVER_TYPE_FILE_START+12;
  final int SERVER_TYPE_PROFILE_MESS= SERVER_TYPE_FILE_START+13;

  final int SERVER_TYPE_WEBAPI_START = SERVER_TYPE_FILE_START + 100;

  final int SERVER_TYPE_KEEP_START = SERVER_TYPE_WEBAPI_START + 100;

  final int SERVER_TYPE_VERITY_START = SERVER_TYPE_KEEP_START + 100;
  final int SERVER_TYPE_GET_VERTICATION_CODE = SERVER_TYPE_VERITY_START + 1;
  final int SERVER_TYPE_CHECK_VERTICATION_CODE = SERVER_TYPE_VERITY_START + 2;

  /**
   * 20000 ms, the same 20 s delay the handler uses before reconnecting.
   */
  private final int CONNECT_RETRY_TIME = 1000 * 20;
  private final int CONNECT_TIME = 800;
  /**
   * Cleared when the socket closes (handler code 7).
   */
  private boolean bConnecting = false;
  private int retryIndex = 0;

  private CustomWebSocketClient webSocketClient;
  /**
   * Runs at most five tasks at once. Further tasks wait in the pool's queue.
   */
  private ExecutorService FULL_TASK_EXECUTOR = Executors.newFixedThreadPool(5);


  private ArrayList<MessageInfo> lsSendQueue;
  private ArrayList<MessageInfo> lsSendingQueue;
  private MessageInfo loginMessageInfo, regeditMessageInfo, passwordMessageInfo;
  /**
   * Read on the connect-failure and close paths to suppress the retry and the failure UI. The
   * close path resets it.
   */
  private boolean isCloseForChangeServer = false;

  private ActivityManager mActivityManager;
  private AdMain adMain;
  private HttpTask.DownLoadInterface infServer = new HttpTask.DownLoadInterface() {

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam) {

    }

    // On success, the returned hosts replace the current ones, then the service registers or
    // connects. On any failure it falls back to getUrlRequest. Only when that returns false is
    // page 2 told of failure (1).
    @Override
    public void download_finish(int type, Object input, Object output) {
      HttpTask task = (HttpTask) output;
      User user = (User) input;
      boolean bUseOldServer = false;
      MeChatApp.OnUiSocketListen onUiSocketListen=MeChatApp.mInstance.getOnUiSocketListen();
      int iPage=MeChatApp.mInstance.getOnUiSocketPage();
      if (type == 0) {
        File file = new File(HttpDeal.sTempFolder,
                String.valueOf(task.iTaskId));
        if (file.exists()) {
          String sData = Common.ReadString(file);
          try {
            JSONObject jPar = new JSONObject(sData);
            // A missing or non-boolean "result" throws and is handled as a fallback.
            boolean bIsSuccess = jPar.getBoolean("result");
            if (bIsSuccess) {
              JSONObject jServerPar = jPar.getJSONObject("serverhost");
              ServerConfig serverConfig = parseServerConfig(jServerPar);
              // A null config means the hosts could not be parsed, so the old servers stay in use.
              if (serverConfig == null) {
                bUseOldServer = true;
              }
              else {
                MeChatApp.mInstance.replaceServer(serverConfig);
              }
            } else {
              bUseOldServer = true;
            }

          } catch (JSONException e) {
            e.printStackTrace();

            bUseOldServer = true;
          }

        } else {
          bUseOldServer = true;
        }
        if (bUseOldServer) {
          // The flag is reused: after this line it is true only when getUrlRequest returned false.
          bUseOldServer = false;
         if (!getUrlRequest(user)) {
            retryIndex = 0;
            bUseOldServer = true;
          }
          if (bUseOldServer) {
              if(onUiSocketListen!=null&&iPage==2){
                  onUiSocketListen.sendCallback(1,null);
              }

          }
        } else {
          retryIndex = 0;
          if (user.bRegedit)
            sendRegedit(user);
          else {
            handler.removeMessages(2);
            // Earlier connect requests are removed, so exactly one immediate connect runs.
            handler.sendEmptyMessage(2);
          }
        }

      } else if (type == 2) {

        // Type 2 is reported to page 2 as result 4, with no fallback request.
        if(onUiSocketListen!=null&&iPage==2){
            onUiSocketListen.sendCallback(4,null);
        }


      } else {
        bUseOldServer = false;
          if (!getUrlRequest(user)) {
            retryIndex = 0;
            bUseOldServer = true;
          }

       if(bUseOldServer){
           if(onUiSocketListen!=null&&iPage==2){
               onUiSocketListen.sendCallback(1,null);
           }
       }

      }

    }
  };

  /**
   * Routes multipart post results by request type. Unknown types with a response are ignored.
   */
  HttpMultipartPost.CallBackMsg mCallBackMsg = new HttpMultipartPost.CallBackMsg() {
    public void msg(int page, String s, Object o) {
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      // A null response means the post failed. The page is then told with result 3 and the
      // original object.
      if(s!=null) {

        Common.LogEx("setCallBackMsg iType= "+page+"\nmsg="+s);
        switch (page) {
          case 10102:
          case 10112:
            parseApplyChannel(s,onUiSocketListen,iPage,page);
            break;
          case 10105:
          case 10110:
          case 10111:
          case 10118:
          case 10119:
            parseUpdateChannelProfile(s,onUiSocketListen,iPage,page,o);
            break;
          default:
            break;
        }
      }
      else if (onUiSocketListen != null) {
        onUiSocketListen.showMessageTip(page,3,o);
      }
    }
  };

  /**
   * Channel and location requests. Failures report the reason to any page. Successes go to the
   * type's parser.
   */
  private HttpTask.DownLoadInterface mRequestNewCallback = new HttpTask.DownLoadInterface() {
    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      switch (job.iType)
      {
        case 10113:
        {
          // Progress for 10113 also updates ChannelSettingAdpter, whatever page is showing.
          ChannelSettingAdpter.updateSoProgress(iPercent);
          MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
          MeChatApp.mInstance.getOnUiSocketPage();
          if (onUiSocketListen != null)
          {
            onUiSocketListen.showPercent(job.iType, iPercent, null);
          }
          break;
        }
        default:
          break;
      }
    }

    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      if (iReason != 0)
      {
        switch (job.iType)
        {
          case 10113:
            // The 10113 task state is reset on both failure and success.
            ChannelSettingAdpter.initSoTask();
            break;
          default:
            break;
        }
        if (onUiSocketListen != null)
        {
          onUiSocketListen.showMessageTip(job.iType, iReason, null);
        }
      }
      else
      {
        boolean bGetData = true;
        switch (job.iType)
        {
          case 10113:
            ChannelSettingAdpter.initSoTask();
            // 10113 and 10115 pass false to getRequestData. All other types pass true.
            bGetData = false;
            break;
          case 10115:
            bGetData = false;
            break;
          default:
            break;
        }
        String sData = getRequestData(job, bGetData);
        // A null body is reported as result 3, the same code the multipart callback uses for no
        // response.
        if (sData == null)
        {
          if (onUiSocketListen != null)
          {
            onUiSocketListen.showMessageTip(job.iType, 3, null);
          }
        }
        else
        {
          switch (job.iType)
          {
            case 10100:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10101:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10103:
              parseChannelCategroy(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10106:
              parseChannelProfile(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10107:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10108:
              parseCancelChannel(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10109:
              parseDeleteChannel(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10113:
              parseDownloadSo(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10115:
              parseRequestLocCell(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10116:
              parseLocationName(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10117:
              parseLocationName(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10120:
              parseRequestLocCellNew(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            default:
              break;
          }
        }
      }
    }
  };

}
