package com.ixvidex.mechat;

import android.app.Service;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.gift.RingtonesDB;
import com.ixvidex.gift.RingtonesInfo;
import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.music.EventDB;
import com.ixvidex.music.EventInfo;
import com.ixvidex.music.TipsDB;
import com.ixvidex.music.TipsInfo;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpTask;
import com.ixvidex.stickers.StickerItemInfo;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds server requests for friends, groups, events, tips, ringtones, stickers and discovery
 * pages, and parses ringtone and sticker JSON into the gather and category objects.
 */
public class MechatService extends Service {
	
	/**
	 * All downloads are submitted through this and infEvent. Both must be set before any download
	 * method runs.
	 */
	HttpDeal httpDeal;

	private HttpTask.DownLoadInterface infEvent;
	
	public void SynGroupFromServer(FriendInfo inUser)
	{
		// The update time is set before the request is queued.
		DateTime localDay=MeChatApp.mInstance.getDateTime();
		long iNow=localDay.getNow();
		inUser.setUpdateTime(iNow);
		
		// The phone number is sent as the group id, in a one-element list.
		String sField="{\"grouplist\":{\"groupids\":[\""+inUser.getPhoneNumber()+"\"]}}";
		enQueueMsgByEventDel(sField,MessageInfo.getMessageId(),101,inUser);
	}
	
	/**
	 * Queues friend and group lookups in batches of 50. Returns false with no user, too soon, or a
	 * null list, and true only if a request went out at the end (see below).
	 */
	public boolean SynFriendFromServer(boolean isForce)
	{
		User stUser=MeChatApp.mInstance.getUser_2();
		if(stUser==null)
		{
			return false;
		}
		DateTime localDay=MeChatApp.mInstance.getDateTime();
		long iNow=localDay.getNow();
		long iChat=0;
		// Absolute difference, so a clock set backwards still counts toward the one-day gap of
		// 86,400,000 ms.
		if(iNow>stUser.iFirendUpdateTime)
			iChat=iNow-stUser.iFirendUpdateTime;
		else
			iChat=stUser.iFirendUpdateTime-iNow;
		
		// at most once a day unless forced
		if(!isForce && iChat<24*60*60*1000)
		{
			return false;
		}
		ArrayList<FriendInfo> lsContact=MeChatApp.mInstance.getNotZippiList();
		if(lsContact==null)
			return false;
		
		// The time is saved before any request is queued, so the next unforced call waits a full
		// day whatever happens to these requests.
		stUser.iFirendUpdateTime=iNow;
		MeChatApp.mInstance.UpdateFriendlistTime(stUser);
		
		int iCount=lsContact.size();
		boolean isSymble=false;
		StringBuilder stringBuilder=new StringBuilder();
		boolean isNeedFriend=false;
		StringBuilder sGroupBuilder=new StringBuilder();
		boolean isNeedGroud=false;
		// requests are sent in batches of 50 contacts
		for(int i=0;i<iCount;i++)
		{
			isSymble=false;
			// Index 0, 50, 100, ... opens a batch. For 120 contacts the batches are 0-49 and
			// 50-99, sent inside the loop, and 100-119, sent after it.
			if((i)%50==0)
			{
				stringBuilder.setLength(0);
				stringBuilder.append("{\"userlist\":{\"phones\":[");
				sGroupBuilder.setLength(0);
				sGroupBuilder.append("{\"grouplist\":{\"groupids\":[");
			}
			
			FriendInfo friendInfo=lsContact.get(i);
			
			if(friendInfo.isFriend())
			{
				if(isNeedFriend)
					stringBuilder.append(",");
				stringBuilder.append("\"");
				stringBuilder.append(friendInfo.getPhoneNumber());
				stringBuilder.append("\"");
				isNeedFriend=true;
			}
			else if(friendInfo.isGroup())
			{
				if(isNeedGroud)
					sGroupBuilder.append(",");
				sGroupBuilder.append("\"");
				sGroupBuilder.append(friendInfo.getPhoneNumber());
				sGroupBuilder.append("\"");
				isNeedGroud=true;
			}
			
			// When i+1 is a multiple of 50 the batch closes: each of the two builders sends one
			// request only if that batch had an entry of its kind. Contacts that are neither
			// friend nor group add nothing.
			if((i+1)%50==0)
			{
				isSymble=true;
				if(isNeedFriend)
				{
					isNeedFriend=false;
					stringBuilder.append("]}}");
					enQueueMsgByEventDel(stringBuilder.toString(),MessageInfo.getMessageId(),12,null);
				}
				if(isNeedGroud)
				{
					isNeedGroud=false;
					sGroupBuilder.append("]}}");
					enQueueMsgByEventDel(sGroupBuilder.toString(),MessageInfo.getMessageId(),12,null);
				}
			}
		}
		
		// isSymble is still true here only when the last index closed a batch, so nothing is left
		// over. Thus a non-zero multiple of 50 contacts returns true even if the last batch sent
		// nothing.
		if(isSymble)
		{}
		else
		{
			if(isNeedFriend)
			{
				isSymble=true;
				stringBuilder.append("]}}");
				enQueueMsgByEventDel(stringBuilder.toString(),MessageInfo.getMessageId(),12,null);
			}
			if(isNeedGroud)
			{
				isSymble=true;
				sGroupBuilder.append("]}}");
				enQueueMsgByEventDel(sGroupBuilder.toString(),MessageInfo.getMessageId(),12,null);
			}
		}
		return isSymble;
	}

	public void parseRingtonesAll(JSONArray jsonArray,RingtonesDB.RingtonesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather.lsCatas==null)
			ringtonesCataGather.lsCatas=new ArrayList<RingtonesDB.RingtonesCata>();
		
		int iCount=jsonArray.length();
		
		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				RingtonesDB.RingtonesCata ringtonesCata=new RingtonesDB.RingtonesCata();
				ringtonesCata.sName=jsonObject.getString("title");
				ringtonesCata.iId=jsonObject.getInt("id");
				ringtonesCata.sIconUrl=jsonObject.getString("icon");
				ringtonesCata.iHits=jsonObject.getInt("hits");
				ringtonesCata.bHits=false;
				ringtonesCata.bCanUpdate=true;
				ringtonesCataGather.lsCatas.add(ringtonesCata);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Stops at the first bad item; items already added stay.
				break;
			}
		}
		
		// Items are appended to the existing list for paging. A page shorter than 20 marks the
		// last one. The count is the raw array length, so items skipped after a parse error still
		// count.
		if(iCount<20)
			ringtonesCataGather.bCanUpdate=false;
		else
			ringtonesCataGather.bCanUpdate=true;
	}
	
	public void parseRingtonesCata(JSONArray jsonArray,RingtonesDB.RingtonesCata ringtonesCata)
	{
		if(ringtonesCata.lsRingtones==null)
			ringtonesCata.lsRingtones=new ArrayList<RingtonesInfo>();
		
		int iCount=jsonArray.length();
		
		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				long id=jsonObject.getLong("id");
				String sUrl=jsonObject.getString("url");
				String sTitle=jsonObject.getString("title");
				String sArtist=jsonObject.getString("artist");
				long iHits=jsonObject.getLong("hits");
				long iFileSize=jsonObject.getLong("length");
				long iDownloadTimes=jsonObject.getLong("download");
				boolean isNew=jsonObject.getBoolean("isNew");
				long iCataId=0l;
				if(jsonObject.has("category"))
					iCataId=jsonObject.getLong("category");
			  
				RingtonesInfo ringtonesInfo=new RingtonesInfo();
				ringtonesInfo.setId(id);
				ringtonesInfo.setUrl(sUrl);
				ringtonesInfo.setName(sTitle);
				ringtonesInfo.setHits(iHits);
				ringtonesInfo.setArtist(sArtist);
				ringtonesInfo.setlength(iFileSize);
				ringtonesInfo.setDownloadTimes(iDownloadTimes);
				ringtonesInfo.setNew(isNew);
				ringtonesInfo.setCataId(iCataId);
				ringtonesCata.lsRingtones.add(ringtonesInfo);
				
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		
		if(iCount<20)
			ringtonesCata.bCanUpdate=false;
		else
			ringtonesCata.bCanUpdate=true;
	}

	public StickerTypeInfo parseStickerTypeDetails(JSONObject inObject) {
		return parseStickerTypeDetails(inObject,null);
	}

	/**
	 * Returns null when the string is not valid JSON or a required key is missing.
	 */
	public static StickerTypeInfo parseStickerTypeDetails(String jsonString,StickerTypeInfo sticketTypeUp)
	{
		StickerTypeInfo stickerTypeInfo = null;
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			stickerTypeInfo=parseStickerTypeDetails(jsonObject,sticketTypeUp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return stickerTypeInfo;
	}

	/**
	 * Fills the given instance, or a new one if null. Every required key must be present. If
	 * "pics" or "author" then fails, the passed instance is already overwritten but null is
	 * returned.
	 */
	public static StickerTypeInfo parseStickerTypeDetails(JSONObject jsonObject,StickerTypeInfo stickerTypeInfo)
	{
		StickerTypeInfo stickerTypeInfo2 = null;
		try {

			long id=jsonObject.getLong("id");
			String sIcon=jsonObject.getString("icon");
			String sTitle=jsonObject.getString("title");
			String sArtist=jsonObject.getString("artist");
			long iHits=jsonObject.getLong("hits");
			long iFileSize=jsonObject.getLong("filesize");
			long iDownloadTimes=jsonObject.getLong("download");
			boolean isNew=jsonObject.getBoolean("isNew");
			String sZip=jsonObject.getString("filebig");
			String sZipth=jsonObject.getString("fileth");
			String sDetail=jsonObject.getString("description");
			long iCataId=0l;
			if(jsonObject.has("category"))
				iCataId=jsonObject.getLong("category");

			if(stickerTypeInfo==null) {
				stickerTypeInfo = new StickerTypeInfo();
			}

			stickerTypeInfo2=stickerTypeInfo;

			stickerTypeInfo2.sJsonString=jsonObject.toString();
			stickerTypeInfo2.iId=id;
			// The local folder name is the id as text.
			stickerTypeInfo2.sFolder=String.valueOf(id);
			stickerTypeInfo2.sIcon=sIcon;
			stickerTypeInfo2.sName=sTitle;
			stickerTypeInfo2.ihits=iHits;
			stickerTypeInfo2.sArtistName=sArtist;
			stickerTypeInfo2.ifilesize=iFileSize;
			stickerTypeInfo2.iDownloadCount=iDownloadTimes;
			stickerTypeInfo2.bNew=isNew;
			stickerTypeInfo2.sDownloadUrl=sZip;
			stickerTypeInfo2.sDownloadThUrl=sZipth;
			stickerTypeInfo2.sDetail=sDetail;
			stickerTypeInfo2.iCataId=iCataId;

			if(jsonObject.has("pics")&&!jsonObject.isNull("pics"))
			{
				JSONArray jsonArray=jsonObject.getJSONArray("pics");
				if(jsonArray!=null) {
					stickerTypeInfo2.lsIcons=new ArrayList<>();
					for(int i=0;i<jsonArray.length();i++){
						StickerItemInfo stickerItemInfo=new StickerItemInfo();
						stickerItemInfo.sIcon=jsonArray.getString(i);
						stickerTypeInfo2.lsIcons.add(stickerItemInfo);
					}
				}
			}
			if(jsonObject.has("author")&&!jsonObject.isNull("author"))
			{
				JSONObject jAuthor=jsonObject.getJSONObject("author");
				if(jAuthor!=null) {
					// Author fields replace the top-level artist value when present.
					stickerTypeInfo2.sArtistName=jAuthor.getString("name");
					stickerTypeInfo2.sArtistProduct=jAuthor.getString("copyright");
					stickerTypeInfo2.sArtistLink=jAuthor.getString("link");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			stickerTypeInfo2=null;
		}

		return stickerTypeInfo2;
	}

	public void parseStickerTypesCata(JSONArray jsonArray,StickerTypesDB.StickerTypesCata stickerTypesCata)
	{
		if(stickerTypesCata.lsRingtones==null)
			stickerTypesCata.lsRingtones=new ArrayList<StickerTypeInfo>();

		int iCount=jsonArray.length();

		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);

				StickerTypeInfo stickerTypeInfo = parseStickerTypeDetails(jsonObject);
				if(stickerTypeInfo!=null) {
					stickerTypesCata.lsRingtones.add(stickerTypeInfo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}

		// Sticker pages use 10 as the last-page threshold, not 20.
		if(iCount<10)
			stickerTypesCata.bCanUpdate=false;
		else
			stickerTypesCata.bCanUpdate=true;
	}

	public void parseStickerTypesAll(JSONArray jsonArray,StickerTypesDB.StickerTypesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather.lsCatas==null)
			ringtonesCataGather.lsCatas=new ArrayList<StickerTypesDB.StickerTypesCata>();

		int iCount=jsonArray.length();

		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);

				StickerTypesDB.StickerTypesCata ringtonesCata=new StickerTypesDB.StickerTypesCata();
				ringtonesCata.sName=jsonObject.getString("title");
				ringtonesCata.iId=jsonObject.getInt("id");
				ringtonesCata.sIconUrl=jsonObject.getString("icon");
				ringtonesCata.iHits=jsonObject.getInt("hits");
				ringtonesCata.bHits=false;
				ringtonesCata.bCanUpdate=true;
				ringtonesCataGather.lsCatas.add(ringtonesCata);

			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}

		// Same paging rule as the ringtone categories: fewer than 20 ends paging.
		if(iCount<20)
			ringtonesCataGather.bCanUpdate=false;
		else
			ringtonesCataGather.bCanUpdate=true;
	}
	
	public void downEvent(long iFrom)
	{
		String sName="data.json";
		if(sName==null || sName.length()<1)
			return;
		String sPath=EventDB.getEventImageFolder();
		if(sPath==null)
			return;
		sPath+="/"+sName;
		File file=new File(sPath);
		// The old data.json is removed first, so a stale list is never read in place of the new
		// one. This happens even when the user check below returns.
		if(file.exists())
			file.delete();

		int iType=10007;
		// A maxid of 0 uses task type 10008, any other value 10007.
		if(iFrom==0)
		{
			iType=10008;
		}
		
		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		HttpTask job = new HttpTask(iType, infEvent, iFrom);
		job.setShowPercent(false);
		String sUrl = "/list/?maxid="+iFrom+"&phone="+user.sNumber;
		sUrl = GetServerLink(103,sUrl);
		job.JobPost(sUrl);
		job.setDownLoadPath(EventDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}
	
	public void downLoadEventImage(EventInfo eventInfo)
	{
		if(eventInfo==null)
			return;
		String sName=eventInfo.getImageOnlyName();
		String sUrl=eventInfo.getImage();
		
		if(sName==null||sName.length()<1)
			return;
		if(sUrl==null||sUrl.length()<1)
			return;
		
		String sPath=EventDB.getEventImageFolder();
		if(sPath==null)
			return;
		
		sPath+="/"+sName;
		File file=new File(sPath);
		// An image already on disk is never fetched again.
		if(!file.exists())
		{
			file.delete();
		}
		else{
			return;
		}
		HttpTask job = new HttpTask(10009, infEvent, sName);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(EventDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}

	public void downMatchFriends()
	{
		File file=new File(MatchFriendInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String sUrl="/hotusers?userid="+user.iId+"&"+"phone="+user.sNumber;
		sUrl=GetServerLink(20,sUrl);
		HttpTask httpTask=new HttpTask(10042,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(MatchFriendInfo.fileDirString,MatchFriendInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	public void downLoadMatchAvatar(String sName,String sUrl,MatchFriendInfo matchFriendInfo)
	{
		File file0=new File(MatchFriendInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		// The avatar downloads under a .tmp name, and any earlier temp file is deleted so a
		// partial file cannot be appended to.
		String sNameTmp=sName+".tmp";
		File file=new File(file0,sNameTmp);
		if(file.exists())
			file.delete();

		HttpTask job = new HttpTask(10043, infEvent, matchFriendInfo);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(MatchFriendInfo.fileDirString, sNameTmp);
		httpDeal.mitJob(job);
	}

	//获取发现页
	public void downDiscovery()
	{
		File file=new File(DiscoveryPagerInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String lang=MeChatApp.mInstance.getCurrentLanguage();

		String sUrl="?phone="+user.sNumber+"&imsi="+User.getToken()+"&lang="+lang;
		sUrl=GetServerLink(25,sUrl);
		HttpTask httpTask=new HttpTask(10048,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(DiscoveryPagerInfo.fileDirString,DiscoveryPagerInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	//获取画面发现页
	public void getDiscovery()
	{
		File file=new File(DiscoveryPagerInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String lang=MeChatApp.mInstance.getCurrentLanguage();

		String sUrl="/imes/discovery";
		sUrl=GetServerLinkImes(25,sUrl);
		// Same task type and target file as downDiscovery, so whichever finishes last leaves its
		// JSON in place.
		HttpTask httpTask=new HttpTask(10048,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(DiscoveryPagerInfo.fileDirString,DiscoveryPagerInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	public void downloadDiscoveryBanner(DiscoveryPagerInfo discoveryPagerInfo)
	{
		File file0=new File(DiscoveryPagerInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		HttpTask job = new HttpTask(10049, infEvent, discoveryPagerInfo.imgName);
		job.setShowPercent(false);
		job.JobPost(discoveryPagerInfo.imgUrl);
		job.setDownLoadPath(DiscoveryPagerInfo.fileDirString, discoveryPagerInfo.imgName);
		httpDeal.mitJob(job);
	}

	public void downloadDiscoveryMiddle(DiscoveryPagerInfo discoveryPagerInfo)
	{
		File file0=new File(DiscoveryPagerInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		HttpTask job = new HttpTask(10050, infEvent, discoveryPagerInfo.imgName);
		job.setShowPercent(false);
		job.JobPost(discoveryPagerInfo.imgUrl);
		job.setDownLoadPath(DiscoveryPagerInfo.fileDirString, discoveryPagerInfo.imgName);
		httpDeal.mitJob(job);
	}

	public void downTips(long iFrom)
	{
		String sName="data.json";
		if(sName==null || sName.length()<1)
			return;
		String sPath=TipsDB.getEventImageFolder()+"/"+sName;
		File file=new File(sPath);
		if(file.exists())
			file.delete();

		int iType=10036;
		if(iFrom==0)
		{
			iType=10037;
		}

		HttpTask job = new HttpTask(iType, infEvent, iFrom);
		job.setShowPercent(false);

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;
		String sUrl = "/books/?maxid="+iFrom+"&phone="+user.sNumber;
		sUrl = GetServerLink(104,sUrl);
		job.JobPost(sUrl);
		job.setDownLoadPath(TipsDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);

	}

	/**
	 * eventInfo must not be null; it is used without a check.
	 */
	public void downLoadTipsImage(TipsInfo eventInfo)
	{
		String sName=eventInfo.getImageOnlyName();
		String sUrl=eventInfo.getImage();

		if(sName==null||sName.length()<1)
			return;
		if(sUrl==null||sUrl.length()<1)
			return;

		String sPath=TipsDB.getEventImageFolder()+"/"+sName;
		File file=new File(sPath);
		// Existing files are kept as a cache and the request is skipped.
		if(!file.exists())
		{
		}
		else{
			return;
		}
		HttpTask job = new HttpTask(10038, infEvent, sName);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(TipsDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}

	public void downLoadRingtinesGatherList(RingtonesDB.RingtonesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather==null)
			return;
		if(ringtonesCataGather.lsCatas==null)
			return;
		// No request once a short page has set bCanUpdate false, or while the list is empty.
		if(!ringtonesCataGather.bCanUpdate)
			return;
		if(ringtonesCataGather.lsCatas.size()<1)
			return;

		String sLan = MeChatApp.mInstance.getCurrentLanguage();

		int iCount=ringtonesCataGather.lsCatas.size();
		// startpos is the number of categories already held. With 20 loaded the next request asks
		// from position 20.
		String sUrl = "/all?startpos="+String.valueOf(iCount)+"&lang="+sLan;
		sUrl=GetServerLink(6,sUrl);
		HttpTask job = new HttpTask(10024, infEvent, ringtonesCataGather);
		job.JobPost(sUrl);
		httpDeal.mitJob(job);
	}

	public void downloadStickerPic(StickerTypeInfo sTypeInfo){
		String sUrl = "/"+sTypeInfo.iId+"/"+sTypeInfo.sIcon;
		sUrl=GetServerLink(102,sUrl);

		String sFileName= StickerTypesDB.getSaveName(sTypeInfo);

		HttpTask job = new HttpTask(10027, infEvent, null);
		job.JobPost(sUrl);
		// Saved with a .tmp suffix beside the final save name.
		job.setDownLoadPath(StickerTypesDB.getGatherDir(), sFileName+".tmp");
		httpDeal.mitJob(job);
	}
}
