package com.ixvidex.mechat;

import android.app.Service;
import android.os.Build;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendExtensionInfo.PhotoInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.user.User;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {

    public static boolean bNetWorkOK = false;
    private ExecutorService FULL_TASK_EXECUTOR;

    /*
     * Sends a photo edit request (0, 1 or 2) as a multipart post and updates
     * the local photo data and list from the server's reply.
     */
    public void uploadPhotoList(final PhotoInfo photo,int iType)
    {
    	// The reply handler reads the edit type and progress back from the photo object, so both
    	// are set here before any request starts.
    	photo.iEditType = iType;
    	photo.iPercent = 0;
    	
    	// When offline, no request is made and the callback is queued at once.
    	if(!bNetWorkOK)
    	{
    		
    		enQueueIconCallback(2,4,photo);
    		
    		return ;
    	}	
    	
    	HttpMultipartPost post = null;
    	String url = null;
    	FormBodyPart[] bodyParts = null;
    	
    	
    	switch (iType) {
    	case 2:
    		bodyParts = new FormBodyPart[1];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
	    		url = GetServerLink(12,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		
    		break;
    	case 0:
    		bodyParts = new FormBodyPart[2];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
				bodyParts[1] = new FormBodyPart("photoid", new StringBody(String.valueOf(photo.iPhotoId)));
	    		url = GetServerLink(13,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		break;
    	case 1:
    		bodyParts = new FormBodyPart[2];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
				bodyParts[1] = new FormBodyPart("photoid", new StringBody(String.valueOf(photo.iPhotoId)));
	    		url = GetServerLink(14,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		break;
    	default:
    		return;
    	
    	}
    	    
    	
    	// Type 1 sends only the form fields; types 0 and 2 also upload the file at sUploadPath as
    	// UTF-8.
    	if(iType == 1)
    	{
    		post = new HttpMultipartPost(url,photo, null, bodyParts);
    	}
    	else
    	post = new HttpMultipartPost(url, photo,new String[]{photo.sUploadPath}, "UTF-8", false, bodyParts);

    	   post.setCallBack(new HttpMultipartPost.CallBack() {
               public void update(int iSucc,Integer percent,Object useObject) {
            		 int percentvalue;
            	     percentvalue = percent.intValue(); 
            	     Common.LogEx("percent:"+percentvalue);
            		 
                     // Progress is capped at 95 so that 100 is only reported once the reply has
                     // been handled below.
                     if (percentvalue >= 95) {
                    	 percentvalue = 95;
                     }
                     
                     MeChatApp.OnUiSocketListen uiListen = null;
                     int iPage;

                 	uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                 	 iPage = MeChatApp.mInstance.getOnUiSocketPage();
                 	
                 	// Progress is forwarded only when a listener exists and the current page is
                 	// one of the two listed.
                 	if(uiListen != null &&
                 				(iPage == 70
        						||iPage == 92)
                 			)
               		{
                     
                     PhotoInfo photoinfo = (PhotoInfo) useObject;
                     
           			 photoinfo.iPercent = percentvalue;
           			 if(photoinfo != null)
           			 {
           				uiListen.showPercent(40,percentvalue,useObject);
           			 }
          			}
                     
               }
           });   
    	     
    	    post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {//save file
	
				@Override
				public void msg(int id,String result,Object useObject) {	
					
					User objUser = MeChatApp.mInstance.getUser_2();
					
					
										
					if(null == result)
					{
						enQueueIconCallback(2,1,useObject);
						return;
					}
					
					PhotoInfo photoinfo = (PhotoInfo) useObject;
					
					if(photoinfo==null)
					{
						enQueueIconCallback(2,1,useObject);
						return;
					}
		        	 
					JSONObject json = null;
		        	
					// remove the photo locally
					if(photoinfo.iEditType != 2 && photoinfo.iEditType != 0)
					{
						int iCode = 0;
						
						try {
							json = new JSONObject(result);
							iCode = Common.getJsonInt(json, "code", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
								
						// A parse failure leaves iCode at 0, so it is reported the same way as a
						// failed reply.
						if(iCode == 0)
						{
							enQueueIconCallback(2,1,useObject);
							return;
						}
						
						if(objUser != null)
						{
							String sDir = null;
				     		String sName =null;
				    		File fileNomoid = null;
				    	
				    	
				    		sDir = FriendInfo.getFriendIconDir();
				    	
				    		fileNomoid = new File(sDir, objUser.sNumber);
				    		
				    		sName = Common.getNameFromeUrl(photoinfo.sUrl);
				    		
				    		File file = new File(fileNomoid, sName);
				               // The file is deleted only if its canonical path stays inside the
				               // user's icon folder.
				               if (isInDirectory(fileNomoid, file) && file.exists()) 
				            	   file.delete();
						}
						
						MeChatApp.mInstance.deletePhotoByPhotoId(photoinfo,1);
					  
						if(objUser.friendExtensionInfo == null) {
							enQueueIconCallback(2,1,useObject);
							return;
						}
						
						ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
						if(listPhoto == null ) {
							enQueueIconCallback(2,1,useObject);
							return;
						}
					
						for(int i=0;i<listPhoto.size();i++) {
							if( listPhoto.get(i).iPhotoId == photoinfo.iPhotoId) {
								listPhoto.remove(i);
								break;
							}
						}	
					
						}
						else{
							 int iPhotoId = -1;
							 String sUrl = null;
							
							  
							File upfile = new File(photoinfo.sUploadPath);
							
					    	if(!upfile.exists())
					    	{
					    		enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
					    	try {
						    	json = new JSONObject(result);
								int iCode = Common.getJsonInt(json, "code", 0);
			        			if(iCode == 0)
			        			{
			        				enQueueIconCallback(2,1,useObject);
						    		return;
			        			}
					    	} catch (JSONException e) {
						     	e.printStackTrace();	
						     	enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
					    	
		        			if(json.has("photos"))
		        			{
		        				
								try {
									JSONArray array = json.getJSONArray("photos");
									if(array.length()>0)
									{
										json = array.getJSONObject(0);
									    iPhotoId = Common.getJsonInt(json,"id",-1);
									    sUrl = Common.getJsonString(json,"url");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
		        			}
		        			    		
					    	// The reply must carry both a photo id and a non-empty url, or the
					    	// edit is reported as failed.
					    	if(iPhotoId == -1 || sUrl == null || sUrl.length()<1)
					    	{
					    		enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
		     		
		     		
				    		String sName = null;
				    		String sPath = null;
				    		String sNewUrl = null;
				    		
				    		int k = photoinfo.sUploadPath.lastIndexOf("/");
		            
				    		if(k == -1)
				    		{
				    			enQueueIconCallback(2,1,useObject);
					    		return;
				    		}
		            
						 	// The slash is kept, so "/x/y/a.jpg" gives "/x/y/".
						 	sPath = photoinfo.sUploadPath.substring(0, k+1);
						 
						 	sNewUrl = sUrl;
						 	sName = Common.getNameFromeUrl(sNewUrl);
		    			
			    		 // The old id is kept so a list entry still holding it can be found after
			    		 // photoinfo takes the new id.
			    		 int iOldPhotoId = photoinfo.iPhotoId;
			    		 
			    		 File fileNew = new File(sPath,sName);
						
			    		 // The file name comes from the server url, so the target must resolve
			    		 // inside the upload folder.
			    		 if(!isInDirectory(new File(sPath), fileNew))
			    		 {
			    			 enQueueIconCallback(2,1,useObject);
			    			 return;
			    		 }
						
			    		 // What renameTo does with an existing target depends on the platform, so
			    		 // the target is removed first.
			    		 if(fileNew.exists())
			    			 fileNew.delete();
			    			 
			    		 upfile.renameTo(fileNew);
			    		
			    		// Type 2 adds a new photo. Type 0 replaces one, so its old row is deleted
			    		// by the old id before the id changes.
			    		if(photoinfo.iEditType == 2)
			    		{
			    		    photoinfo.sUrl = sNewUrl;
					    	photoinfo.iPhotoId = iPhotoId;
					    	
					    	MeChatApp.mInstance.insertPhoto(photoinfo,1);
					    	
					    	if(objUser != null)
					    	{
					    		if(objUser.friendExtensionInfo == null)
					    		{
					    			objUser.friendExtensionInfo = new FriendExtensionInfo();
					    			MeChatApp.mInstance.replaceExtensionInfo(objUser.iId, objUser.friendExtensionInfo, 1);
					    		}
					    		
					    		ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
					    		
					    		boolean bExist = false;
					    		
					    		PhotoInfo phototmp;
					    		
					    		if(listPhoto != null)
					    		{
					    		
					    		 for(int i = 0; i < listPhoto.size(); i ++)
					    		 {
					    			 phototmp = listPhoto.get(i);
					    			 
					    			 // Matching either id lets an entry that was already updated
					    			 // be reused instead of being added twice.
					    			 if(phototmp.iPhotoId == iOldPhotoId || phototmp.iPhotoId == iPhotoId)
					    			 {
					    				 phototmp.sUrl = photoinfo.sUrl;
					    				 phototmp.iPhotoId = photoinfo.iPhotoId;
					    				 bExist = true;
					    				 break;
					    			 }
					    		 }
					    		 
					    		 if(!bExist)
					    		 {
					    			 objUser.friendExtensionInfo.addToPhotoList(photoinfo);
					    		 }
					    		}
					    		else
					    		{
					    			objUser.friendExtensionInfo.addToPhotoList(photoinfo);
					    		}
					    	}	 
			    		}
			    		else
			    		{
					    	MeChatApp.mInstance.deletePhotoByPhotoId(photoinfo,1);
			    			photoinfo.sUrl = sNewUrl;
					    	photoinfo.iPhotoId = iPhotoId;
					    	MeChatApp.mInstance.insertPhoto(photoinfo,1);
					    	
					    	if(objUser.friendExtensionInfo == null)
			    			{
			    				enQueueIconCallback(2,1,useObject);
					    		return;
			    			}
			    			
			    			ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
			    			
			    			if(listPhoto == null)
			    			{
			    				enQueueIconCallback(2,1,useObject);
					    		return;
			    			}
			    				    			
			    			PhotoInfo phototmp;
			    			for(int i = 0; i < listPhoto.size(); i ++)
				    		{
				    			phototmp = listPhoto.get(i);
				    			 
				    			if(phototmp.iPhotoId == photoinfo.iPhotoId)
				    			{
				    				phototmp.sUrl = photoinfo.sUrl;
				    				phototmp.iPhotoId = photoinfo.iPhotoId;
				    				
				    				break;
				    			}
				    		}
					    	
					    	
			    		}
		        		
		        	}
		        	// Set only on full success. Every failure path returns earlier with its own
		        	// callback.
		        	photoinfo.iPercent = 100;
	                enQueueIconCallback(2,0,useObject);
					
	        	}
			});	
    	 
    
    	executeOnExecutor(post);
    }

    /**
     * Canonical paths resolve ".." and links before the check. The trailing separator keeps "/a/b"
     * from matching "/a/bc/x". If the path cannot be resolved, the file counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void executeOnExecutor(HttpMultipartPost post){
        // executeOnExecutor is used from API 11 on; older versions fall back to plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
        	post.executeOnExecutor(FULL_TASK_EXECUTOR,new HttpResponse[]{});
        } else {
        	post.execute(new HttpResponse[]{});
        }
    }
}
