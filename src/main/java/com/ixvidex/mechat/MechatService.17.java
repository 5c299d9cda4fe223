package com.ixvidex.mechat;
import android.app.Service;
import android.net.Uri;
import android.os.Handler;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.contact.SynContact;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.gift.RingtonesDB;
import com.ixvidex.gift.RingtonesInfo;
import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.CheckApk;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;
import com.ixvidex.websocket.client.WebSocketClient;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {
	private int iLaunchPage;
	
    public static boolean bNetWorkOK = false;
    private static final Object objLockBlcok = new Object();

    private Handler handler;
    

    private HttpTask.DownLoadInterface infAvatar;
    private HttpTask.DownLoadInterface infEvent;

   HttpDeal httpDeal;
    
	

	/**
	 * Startup work run off the main thread. It syncs friends from contacts, sends message 12 to
	 * the handler, and then releases a websocket client waiting on WebSocketClient.lockObject.
	 */
	public static class LaunchThread extends Thread {
		private SynContact synContact;
    	private Handler mHandler;
    	public LaunchThread(SynContact contact, Handler handler){
    		synContact = contact;        		
    		mHandler = handler;
    	}
    	public void clear(){
    		synContact = null;
    	}

        @Override
        public void run(){
            // Holds objLockBlcok for the whole friend refresh and contact sync. The block-list
            // response takes the same lock, so it cannot rewrite block flags on a half-built
            // friend list.
            synchronized (objLockBlcok) {
                if(MeChatApp.mInstance.refreshFriendList()) {
                    // synContact must be non-null whenever refreshFriendList() returns true.
                    // clear() sets it to null.
                    synContact.startSynFriendFromContact();
                }
            }
            // Message 12 is sent whether or not the sync ran, and before bSyn is set.
            mHandler.sendEmptyMessage(12);
            // contacts are synced, wake up the waiting websocket client
            synchronized (WebSocketClient.lockObject) {
                WebSocketClient.bSyn = true;
                WebSocketClient.lockObject.notify();
            }
        }

    }
    
    
    
    /**
     * Reports a sticker hit with id, count and category in the query for GetServerLink(7). Job
     * 10034 carries no object.
     */
    public void downloadStickerHits(int iId, long iCataId, int iCount) {
    	HttpTask job = new HttpTask(10034,  this.infEvent, null);
        
    	job.setShowPercent(false);
        String sUrl = "/hits?id=" + String.valueOf(iId) + "&cnt="  + String.valueOf(iCount) + "&category="  +  String.valueOf(iCataId);
        sUrl = GetServerLink(7, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerList(StickerTypesDB stickerTypesDB) {
    	HttpTask job = new HttpTask(10025,  this.infEvent, stickerTypesDB);
        
    	job.setShowPercent(false);
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
        String sUrl = GetServerLink(7, "?lang=" + sLan);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
    
    /**
     * Pages a sticker category, using the number of items already held as startpos. Id -1 requests
     * top, -2 requests new, and any other id requests that category. For example, id 5 with 20
     * items gives "/5?startpos=20&lang=..." before GetServerLink(8). A null list pages from 0, and
     * a null category sends nothing.
     */
    public void downloadStickerList(StickerTypesDB.StickerTypesCata ringtonesCata) {  
    	if(ringtonesCata != null){
    		int iCount = 0;
    		if(ringtonesCata.lsRingtones != null){
    			iCount = ringtonesCata.lsRingtones.size();
    		}
    		
    		 String sLan = MeChatApp.mInstance.getCurrentLanguage();
    		String sUrl = null;
    		switch(ringtonesCata.iId){
    		case -1:
    			 sUrl = "/top?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		case -2:
    			 sUrl = "/new?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;    			
    			break;
    		default:
    			sUrl = "/"+ ringtonesCata.iId +"?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		}
    		
    		sUrl = GetServerLink(8, sUrl);
    		HttpTask job = new HttpTask(10026,  this.infEvent, ringtonesCata);
            
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
            
    	}        
    }
    

    
   
    
    public void downloadRingtonesList(RingtonesDB ringtonesDB) {
    	HttpTask job = new HttpTask(10013,  this.infEvent, ringtonesDB);        
    	job.setShowPercent(false);
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	
        String sUrl = GetServerLink(6, "?startpos=0&lang=" + sLan);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
    
    /**
     * Same paging as the sticker version, but through GetServerLink(6) with job 10012.
     */
    public void downloadRingtonesList(RingtonesDB.RingtonesCata ringtonesCata) {  
    	if(ringtonesCata != null){
    		int iCount = 0;
    		if(ringtonesCata.lsRingtones != null){
    			iCount = ringtonesCata.lsRingtones.size();
    		}
    		
    		 String sLan = MeChatApp.mInstance.getCurrentLanguage();
    		String sUrl = null;
    		switch(ringtonesCata.iId){
    		case -1:
    			 sUrl = "/top?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		case -2:
    			 sUrl = "/new?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;    			
    			break;
    		default:
    			sUrl = "/"+ ringtonesCata.iId +"?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		}
    		
    		sUrl = GetServerLink(6, sUrl);
    		HttpTask job = new HttpTask(10012,  this.infEvent, ringtonesCata);
            
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
            
    	}        
    }
    
    /**
     * Skips entries with no name or url, and requests only when nothing exists at getPath(). The
     * url is posted as given, not passed through GetServerLink. The file is saved in the ringtones
     * folder under sName.
     */
    public void downLoadRingtone(RingtonesInfo ringtonesInfo){
    	// 1. 获取路径, 并判断路径是否存在
    	String sName = ringtonesInfo.getRingtoneName();
    	String sUrl = ringtonesInfo.getUrl();
    	if(sName == null || sName.length() < 1 || sUrl == null || sUrl.length() < 1){
    		return;
    	}
    	String sPath = ringtonesInfo.getPath();
    	
    	
    	File file = new File(sPath);
    	if(!file.exists()){
    		HttpTask job = new HttpTask(10014,  this.infEvent, ringtonesInfo);            
    		job.setShowPercent(true);    		
            job.JobPost(sUrl);
            job.setDownLoadPath(RingtonesDB.getRingtonesFolder(), sName);
            this.httpDeal.mitJob(job);
    	}
    	
    }
    
    /**
     * Same as the sticker hit report, but through GetServerLink(5) with job 10015.
     */
    public void downloadRingtoneHits(int iId, long iCataId, int iCount) {
    	HttpTask job = new HttpTask(10015,  this.infEvent, null);
        
    	job.setShowPercent(false);
        String sUrl = "/hits?id=" + String.valueOf(iId) + "&cnt="  + String.valueOf(iCount) + "&category="  +  String.valueOf(iCataId);
        sUrl = GetServerLink(5, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    /**
     * Saved in the gather folder under sPicName plus ".tmp". sUrl is posted as given.
     */
    public void downloadRingtonesCataPic(String sUrl, String sPicName) {
    	HttpTask job = new HttpTask(10023,  this.infEvent, null);
        
    	job.setShowPercent(false);
        job.JobPost(sUrl);                
        job.setDownLoadPath(RingtonesDB.getGatherDir(), sPicName + ".tmp");
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerType(String iId) {
    	HttpTask job = new HttpTask(10028,  this.infEvent, null);
        
    	job.setShowPercent(false);
        
        String sLan = MeChatApp.mInstance.getCurrentLanguage();
        String sUrl = "/detail/" + iId + "?lang=" + sLan;
        sUrl = GetServerLink(7, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerTypeByUrl(String sUrl) {
    	HttpTask job = new HttpTask(10028,  this.infEvent, null);
        
    	job.setShowPercent(false);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    /**
     * Thumbnail archive, saved as sDownloadThUrl in the sticker folder. The job carries the
     * sticker id as a Long.
     */
    public void downloadIconThZip(StickerTypeInfo stickerTypeInfo) {
    	if(stickerTypeInfo != null){
    		Long lId = stickerTypeInfo.iId;
    		HttpTask job = new HttpTask(10029,  this.infEvent, lId);
            
        	job.setShowPercent(false);
            String sUrl = "/" + stickerTypeInfo.iId + "/" + stickerTypeInfo.sDownloadThUrl;
            
            sUrl = GetServerLink(102, sUrl);        
            job.JobPost(sUrl);
            job.setDownLoadPath(StickerTypeInfo.GetStickerPath(stickerTypeInfo.sFolder), stickerTypeInfo.sDownloadThUrl);
            this.httpDeal.mitJob(job);
            
    	}

	}
    
    /**
     * Full sticker archive, fetched with GET and with progress shown. The thumbnail archive is
     * instead posted and saved under its plain name.
     */
    public void downloadIconZip(StickerTypeInfo stickerTypeInfo) {
    	if(stickerTypeInfo != null){
    		Long lId = stickerTypeInfo.iId;
    		HttpTask job = new HttpTask(10030,  this.infEvent, lId);
            
        	job.setShowPercent(true);
            String sUrl = "/" + stickerTypeInfo.iId + "/" + stickerTypeInfo.sDownloadUrl;
            
            sUrl = GetServerLink(102, sUrl);
            String sDir = StickerTypeInfo.GetStickerPath(stickerTypeInfo.sFolder);
            // The archive is written under a ".tmp" name, and the length already on disk is the
            // resume offset. For example, a 4096-byte file makes JobGet start at 4096.
            String sName = stickerTypeInfo.sDownloadUrl + ".tmp";
            File file = new File(sDir, sName);
            // resume a partial download from the current file size
            if (file.exists()) {
            	long lSize = file.length();
            	job.JobGet(sUrl, lSize);
            }else {
            	job.JobGet(sUrl);

            }
            job.setDownLoadPath(sDir, sName);
            this.httpDeal.mitJob(job);
            
    	}

	}
    
    public void getGamestation(){
    	HttpTask job = new HttpTask(10053,  this.infEvent, null);
        // Without network no request is made. The job goes to infAvatar.download_finish with code
        // 2 and null data, so the caller still gets a completion. The methods below that check
        // bNetWorkOK follow the same pattern.
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLink(26, "?phone="+ MeChatApp.mInstance.getUser_2().sNumber + "&lang=" + sLan);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    /**
     * The job type is the caller's refreshType, so the response is routed by whatever code the
     * caller passes.
     */
    public void getCategory(int id, int position,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(105, "/imes/channels?cateId="+id+"&uid="+MeChatApp.mInstance.getUser_2().iId+"&startpos="+position);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void getComments(int id, int position,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(109, "/imes/comment/list?msgid="+id+"&startpos="+position);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void follow(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10072,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(106, "/imes/channel/join?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void unfollow(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10073,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(107, "/imes/channel/unjoin?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void governmentSearch(int id, String keyword){
    	HttpTask job = new HttpTask(10082,  this.infEvent, id);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            // Only the keyword is URL-encoded, because a space or '&' in it would otherwise split
            // the query. The ids are numbers.
            String sUrl = GetServerLinkImes(112, "/imes/channel/search?uid="+MeChatApp.mInstance.getUser_2().iId+"&cateId="+id+"&keyword="+Uri.encode(keyword));
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void getGovernmentWall(ChannelInfo channelInfo, int pos,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(108, "/imes/wall/timeline?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId+"&startpos="+pos);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    /**
     * url is used as the whole request link and is also carried on the job.
     */
    public void getGovernmentPush(String url){
    	HttpTask job = new HttpTask(10085,  this.infEvent, url);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            String sUrl = url;
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void getProfile(String id){
    	HttpTask job = new HttpTask(10084,  this.infEvent, id);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 User sUser = MeChatApp.mInstance.getUser_2();
            String sUrl = GetServerLinkImes(113, "/imes/channel/profile?epubId="+id+"&uid="+sUser.iId+"&phone="+sUser.sNumber);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void pressLike(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10083,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(108, "/imes/wall/like?msgid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void removeGovernmentWall(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10086,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            String sUrl = GetServerLinkImes(108, "/imes/wall/status/delete?msgid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    
    public void downloadGamestationSearch(String keyword) {
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	String url = "?keyword=" + Uri.encode(keyword) +"&lang=" + sLan;
        url = GetServerLink(32, url);
        
    	HttpTask job = new HttpTask(10066,  this.infEvent, keyword);
        
    	job.setShowPercent(false);
        job.JobPost(url);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadGamestationFreeSearch(String keyword) {
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	String url = "?keyword=" + Uri.encode(keyword) +"&lang=" + sLan;
        url = GetServerLink(33, url);
        	
    	HttpTask job = new HttpTask(10069,  this.infEvent, keyword);
        
    	job.setShowPercent(false);
        job.JobPost(url);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadFreeData(int id,int startpos){
    	HttpTask job = new HttpTask(10059,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLink(28, "/" + id + "?startpos=" + startpos +"&phone="+ MeChatApp.mInstance.getUser_2().sNumber + "&lang=" + sLan);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    /**
     * This sends without checking bNetWorkOK, unlike the channel and wall calls.
     */
    public void downLoadTransaction(int startPos){
    	HttpTask job = new HttpTask(10060,  this.infEvent, null);
        
        String sUrl = GetServerLink(30, "?userId="+ MeChatApp.mInstance.getUser_2().iId  + "&startpos=" + startPos);
        job.setShowPercent(false);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
   
    /**
     * Starts the launch thread only while no reference is held. For pages 1 and 2, bSyn is cleared
     * under the lock before the thread starts, so the flag cannot be reset after the thread has
     * already set it and notified.
     */
    public void startLaunch(int iPage){
              	
    	if(launchThread == null){
    		if ( iPage == 1 || iPage == 2) {
    			synchronized (WebSocketClient.lockObject) {
    			    WebSocketClient.bSyn = false;
    			}
    		} 
    		iLaunchPage = iPage;
    		launchThread = new LaunchThread(synContact, handler);            
    		launchThread.setPriority(Thread.MAX_PRIORITY);            
    		launchThread.start();
    	}
    	
    }
    
    /**
     * Only drops the reference. A running thread keeps going, and the next startLaunch may start
     * another one.
     */
    public void stopLaunch(){
    	launchThread = null;
    }
    
    public void startDownloadApk(){
    	checkApk.StartDownload();
    }
    
    private CheckApk checkApk;
    private LaunchThread launchThread;
    public void startCheckUpdate(){
    	if(checkApk != null){
    		checkApk.CheckApkUpdateRequest();
    	}        
    }
    
    
    
    private SynContact synContact;
    
    
    public void requestVerticationCode1(String sReceive){
    }
    

    
    /**
     * Without network this shows a toast and sends nothing, and no completion callback is raised.
     */
    public void requestBlockList(){
    	if(!bNetWorkOK){
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}else{
	    	FormBodyPart[] formBodyPart = new FormBodyPart[1];
	    	try{
		    	formBodyPart[0] = new FormBodyPart("userid", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
	    	}catch(Exception e){	    		
	    	}
	    	
			String sUrl = GetServerLink(21, "");
			
			HttpMultipartPost post = new HttpMultipartPost(sUrl, null, null, formBodyPart);
			
			post.setCallBack(new HttpMultipartPost.CallBack() {
				@Override
				public void update(int iType, Integer i, Object useObject) {
				}
			});
		
			post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
				@Override
				public void msg(int iType , String msg,
						Object useObject) {		
					
					// Shares objLockBlcok with LaunchThread, so block flags are not rebuilt while
					// the friend list is being synced.
					synchronized(objLockBlcok){
						
						// clear current block list
						MeChatApp.mInstance.SetAllUnblock();
						
						MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
						int iPage = MeChatApp.mInstance.getOnUiSocketPage();
						JSONObject jObject = null;
						ArrayList<FriendInfo> friendInfos = new ArrayList<FriendInfo>();
						if(msg != null){
							try {
								JSONArray jsonParent = new JSONArray(msg);
								// An empty array returns before the tip is shown, although
								// SetAllUnblock has already run. A null msg also skips the tip.
								if(jsonParent.length() < 1){
									// empty list: nothing to mark and no tip shown
									return;
								}else{
									
									for(int i = 0; i < jsonParent.length(); i++){
										jObject = (JSONObject) jsonParent.get(i);
										FriendInfo friendInfo = new FriendInfo();
										String strId = jObject.getString("rid");
										String strUserId = jObject.getString("userId");
										String strPhone = jObject.getString("phone");
										friendInfo.setID(Long.parseLong(strUserId));
										friendInfo.setPhoneNumber(strPhone);
										friendInfos.add(friendInfo);
										
										// Entries with an empty phone stay in friendInfos but are
										// not passed to SynBlockByPhoneNumber.
										if(strPhone != null && strPhone.length() > 0)
											MeChatApp.mInstance.SynBlockByPhoneNumber(strPhone);
										
									}

									// Every friend is unflagged first, so only phones in this
									// response end up blocked.
									if(MeChatApp.mInstance.getFriendList() != null)
										for(FriendInfo friendInfo : MeChatApp.mInstance.getFriendList()){
											friendInfo.setBlocked(false);
										}
									
									ArrayList<FriendInfo> blockList = new ArrayList<FriendInfo>();
									if(friendInfos != null)
									for(FriendInfo friendInfo : friendInfos){
										if(MeChatApp.mInstance.getFriendList() != null)
											for(FriendInfo friendInfo1 : MeChatApp.mInstance.getFriendList()){
												// Matching is by phone number. A friend is added
												// once per matching entry, so duplicate phones in
												// the response give duplicate blockList entries.
												if(friendInfo.getPhoneNumber().equals(friendInfo1.getPhoneNumber())){
													friendInfo1.setBlocked(true);
													blockList.add(friendInfo1);
												}

											}
									}
									MeChatApp.mInstance.setBlockedList(blockList);
		
								}
							
							} catch (JSONException e) {						
								// On a JSON error, blocks already applied for earlier entries are
								// kept, setBlockedList is skipped, and the tip below is still
								// shown.
								e.printStackTrace();						
							}
							
							// Tip 75 is shown only when a listener is set and the current page is
							// 4.
							if(listen != null && iPage == 4){
								listen.showMessageTip(75, 0);
							}
						}
							
					}
							
							
				}

			});
			
			this.executeOnExecutor(post);
    	}  
    	
	
    }
    
}
