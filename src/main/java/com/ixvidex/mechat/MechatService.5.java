package com.ixvidex.mechat;

import android.app.Service;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.ftp.FtpTask;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {
	public void enQueueIcon(final String sPath, final int type, final boolean bDelOld) {
		
		// With no network only a toast is shown and no callback fires, unlike the null-user path
		// below.
		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			return;
		}
		
		final User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null) {
			enQueueIconCallback(type, 1, null);
			return;
		}
		
		FormBodyPart n[] = new FormBodyPart[3];

		try {
			n[0] = new FormBodyPart("phone", new StringBody(stUser.sNumber));
			String sType = null;
			if(type == 0) {
				sType = "avatar";
			} else if(type == 1) {
				sType = "homebanner";
			} else {
				// Any type other than 0 or 1 returns here without calling enQueueIconCallback.
				return;
			}
			n[1] = new FormBodyPart("targettype", new StringBody(sType));
			n[2] = new FormBodyPart("token", new StringBody(User.getToken()));

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String sUrl = GetServerLink(101, null);
		if(sUrl == null) {
			enQueueIconCallback(type, 1, null);
			return;
		}
		// type, path and del travel with the request so the callbacks read them back from
		// useObject instead of the enclosing parameters.
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("path", sPath);
		bundle.putBoolean("del", bDelOld);	
		
		HttpMultipartPost mUploadIcon = new HttpMultipartPost(sUrl, 
				bundle, new String[] { sPath }, "UTF-8", n);
		
		mUploadIcon.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				// The upload callback never reports more than 95, so the bar cannot show a
				// finished upload before the server reply has been handled in msg().
				if(percent >= 95) {
					percent = 95;
				}
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				// Progress goes only to page 70; the type from the bundle tells the listener which
				// image is uploading.
				if(listen != null && iPage == 70) {
					
					Bundle bundle = (Bundle) useObject;
					if(bundle != null) {
						int type = bundle.getInt("type");
						listen.showPercent(type, percent);
					}

				}//end if
			}//end method
		});
		
		mUploadIcon.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {

				Bundle bundle = (Bundle) useObject;
				if(bundle == null) return;
				int type = bundle.getInt("type");
				String path = bundle.getString("path");
				boolean bDel = bundle.getBoolean("del");
				User stUser = MeChatApp.mInstance.getUser_2();
				if (stUser == null) {
					enQueueIconCallback(type, 1, null);
					return;
				}
				
				// The upload flag is set as soon as any reply arrives, before the local file check
				// and the result parse.
				if(type == 0) {
					stUser.bUploadAvater = true;
				} else {
					stUser.bUploadBanner = true;
				} 
				
				File file = new File(path);
				if(!file.exists()) {
					enQueueIconCallback(type, 1, null);
					return;
				}
				
				// Counted for every reply whose local file still exists, whether or not the server
				// reports success.
				stUser.iUpdateCount++;
				if(msg != null) {	
					JSONObject j1;
					try {
						j1 = new JSONObject(msg);
						JSONObject json = j1.getJSONObject("upload");
						int nResult = json.getInt("result");
						if(nResult == 1) {
							String sOriginalName = json.getString("originalname");
							String nsFileName = json.getString("filename");
							String nsUrl = json.getString("url");
							
							if(type == 0) {
								// The old avatar file must be removed before sIcon is overwritten,
								// because its local name is derived from sIcon.
								if (stUser.sIcon != null && stUser.sIcon.length() > 0) {
									File fileOld = new File("" + User.getUserLogo(stUser.sIcon));
									if (fileOld.exists()) {
										fileOld.delete();
									}
								}
								stUser.sIcon = nsUrl;
								MeChatApp.mInstance.saveUser(stUser);

								// The avatar is copied and the source is removed only when bDel is
								// set; the banner below is moved with renameTo regardless of bDel.
								File fileNew = new File(
										User.getUserLogo(nsFileName + ""));
								try {
									Common.copyFile(file, fileNew);
									if(bDel) {
										file.delete();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Group entries in the recent list are flagged so their icons are
								// rebuilt with the new avatar.
								stUser.bUpdateGroundList = true;
								final ArrayList<RecentInfo> lsRecentList = MeChatApp.mInstance.getRecentList();
								if(lsRecentList != null) {
									for(RecentInfo sub : lsRecentList) {
										if(sub.friendInfo != null && sub.friendInfo.isGroup()) {
											sub.friendInfo.setIconUpdate(true);
										}
									}								
								}
								Common.getUserBitmap(MechatService.this, stUser.sIcon, true);
							} else {
								if (stUser.sBanner != null && stUser.sBanner.length() > 0) {
									File fileOld = new File(User.getUserLogo("" + Common.getNameFromeUrl(stUser.sBanner)));
									if (fileOld.exists()) {
										fileOld.delete();
									}
								}
								stUser.sBanner = nsUrl;
								MeChatApp.mInstance.saveUser(stUser);
								
								File fileNew = new File(User.getUserLogo(nsFileName + ""));
								file.renameTo(fileNew);
								Common.getUserBannerBitmap(MechatService.this, stUser.sBanner, true);
							}
						} else {
							enQueueIconCallback(type, 1, null);
							return;
						}
					} catch (JSONException e) {
						enQueueIconCallback(type, 1, null);
						e.printStackTrace();
					}
				} else {
					enQueueIconCallback(type, 1, null);
					return;
				}//end if(msg != null)

				// Reached only after a result of 1 was handled; code 0 means success and 1 means
				// failure.
				enQueueIconCallback(type, 0, null);
			}//end method
		});
		
		executeOnExecutor(mUploadIcon);
		
	}//end method
	
	public void enQueueFile(final ChatInfo chatInfo) {

		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
			DealSendError(chatInfo, true);
			return;
		}
		// Progress restarts at 0 for every new attempt, including retries of the same ChatInfo.
		chatInfo.iDownPercent = 0;
		
		String sTargetType = null;
		FormBodyPart n[] = new FormBodyPart[1];
		
		try {
			
			sTargetType = "file";
			n[0] = new FormBodyPart("targettype", new StringBody(sTargetType));
			
		} catch (Exception e1) {
		}
		
		String sUrl = GetServerLink(101, null);
		if(sUrl == null) {
			DealSendError(chatInfo, true);
			return;
		}
		
		String sPath = null;
		// Type 39 uploads the big picture path; every other type treats sContent as the local file
		// path.
		if (chatInfo.iType == 39) {
			sPath = chatInfo.sBigPicPath;
		} else {
			sPath = chatInfo.sContent;
		}
		
		HttpMultipartPost mUpLoadFile = new HttpMultipartPost(sUrl, 
				chatInfo, new String[] { sPath }, "UTF-8", true, n);
		
		mUpLoadFile.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				if(percent >= 95) {
					percent = 95;
				}

				ChatInfo chatInfo = (ChatInfo) useObject;	
				
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				// Progress is shown only on page 3 and only for chat type 1, keyed by the chat id.
				if(listen != null && iPage == 3 
						&& chatInfo.iType == 1) {
					listen.showPercent(chatInfo.iId, percent);
				}//end if
			}//end method
		});
		
		mUpLoadFile.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {
				if(msg == null) {
					ChatInfo chatInfo = (ChatInfo) useObject;	
					DealSendError(chatInfo, true);
					return;
				}

				
				Common.LogEx("current thread" + Thread.currentThread().getName());
				
				ChatRecord chatRecord = null;
				boolean bOpen = false;
				
				try {
					JSONObject j1 = new JSONObject(msg);
					JSONObject json = j1.getJSONObject("upload");

					int nResult = json.getInt("result");
					if(nResult == 1) {
						String sOriginalName = json.getString("originalname");
						String nsFileName = json.getString("filename");
						
						String nsUrl = "";
						// The url field is optional in the reply and defaults to an empty string.
						if(json.has("url")) {
							nsUrl = json.getString("url");
						}

						ChatInfo chatInfo = (ChatInfo) useObject;	
						if(chatInfo == null) return;

						chatInfo.sSocketUrl = nsFileName;
						chatInfo.sHttpUrl = nsUrl;
						
						if(chatInfo.ischannel && !TextUtils.isEmpty(chatInfo.sSender)) {
							chatRecord = getChatRecord(chatInfo.sSender, chatInfo.sRevNumber, true);
						} else {
							User user = MeChatApp.mInstance.getUser_2();
							if(user != null) {
								chatRecord = getChatRecord(user.sNumber, chatInfo.sRevNumber, false);	
							}							
							if(chatRecord == null) return;
						}

						bOpen = chatRecord.bHaveOpened;
						
						chatRecord.UpdateSocketUrl(nsFileName, nsUrl, chatInfo.iId, chatInfo.sRevNumber);
						
						// Closes early on success; the finally block repeats the same check for
						// the error paths.
						if(!bOpen) {
							chatRecord.Close();
						}
						
						// For type 39 the original text content is sent; for other types the chat
						// text becomes the server file name.
						if (chatInfo.iType == 39) {
							enQueueChatText(chatInfo, chatInfo.sContent, false);
						} else {
							enQueueChatText(chatInfo, nsFileName, false);
						}

					} else {
						ChatInfo chatInfo = (ChatInfo) useObject;	
						DealSendError(chatInfo, true);
					}
				} catch (JSONException e) {
					ChatInfo chatInfo = (ChatInfo) useObject;	
					DealSendError(chatInfo, true);
					e.printStackTrace();
				} finally {
					// Only a record this callback opened (bHaveOpened was false) is closed; a
					// record that was already open elsewhere is left open.
					if(!bOpen && chatRecord != null) {
						chatRecord.Close();
					}
				}
								
			}//end method
			
		});
		
		executeOnExecutor(mUpLoadFile);
		
	}//end method
	
	public void enQueueFtpFile(final ChatRecord chatRecord, final ChatInfo chatInfo) {
		
		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
			DealSendError(chatInfo, true);
			return;
		}
		
		final User user = MeChatApp.mInstance.getUser_2();
		if(user == null) {
			DealSendError(chatInfo, true);
			return;
		}
		
		FtpTask.CallBack stCallBack = new FtpTask.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object userObj) {
				Common.LogEx("percent:" + percent);
				if(percent >= 95) {
					percent = 95;
				}

				ChatInfo chatInfo = (ChatInfo) userObj;
				
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				if(listen != null && iPage == 3) {
					listen.showPercent(chatInfo.iId, percent);
				}
			}//end method
			
		};
		
		FtpTask.CallBackMsg stCallBackMsg = new FtpTask.CallBackMsg() {
			@Override
			public void msg(int iType, final FtpTask.FtpCallBackInfo info, Object userObj) {
				
				if(info == null) {
					ChatInfo chatInfo = (ChatInfo) userObj;
					DealSendError(chatInfo, true);
					return;
				}

				Common.LogEx("current thread" + Thread.currentThread().getName());
				
				ChatRecord chatRecord = null;
				boolean bOpen = false;
				try {
							
					// States 0 and 2 both count as a finished transfer; any other state is a send
					// error.
					if(info.iState == 0 || info.iState == 2) {
												
						String sTempFile = info.sName;
						String sTempUrl = info.sUrl;
						
						
						ChatInfo chatInfo = (ChatInfo) userObj;	
						if(chatInfo == null) return;
						
						chatInfo.sHttpUrl = sTempUrl;
						
						if(chatInfo.ischannel && !TextUtils.isEmpty(chatInfo.sSender)) {
							chatRecord = getChatRecord(chatInfo.sSender, chatInfo.sRevNumber, true);
						} else {
							User user = MeChatApp.mInstance.getUser_2();
							if(user != null) {
								chatRecord = getChatRecord(user.sNumber, chatInfo.sRevNumber, false);	
							}							
							if(chatRecord == null) return;
						}
						bOpen = chatRecord.bHaveOpened;
						
						// FTP uploads have no server file name, so the socket url is stored empty
						// and only the http url is kept.
						chatRecord.UpdateSocketUrl("", sTempUrl, chatInfo.iId, chatInfo.sRevNumber);

						if(!bOpen) {
							chatRecord.Close();
						}	
						
						enQueueChatText(chatInfo, sTempFile, false);
												
					} else {
						ChatInfo chatInfo = (ChatInfo) userObj;
						DealSendError(chatInfo, true);
						return;
					}
				} catch(Exception e) {
					
					ChatInfo chatInfo = (ChatInfo) userObj;
					DealSendError(chatInfo, true);
					e.printStackTrace();
				} finally {
					if(!bOpen && chatRecord != null) {
						chatRecord.Close();
					}
				}
			}//end method
			
		};
		
		FtpTask ftpTask = FtpTask.createFtpTask(chatInfo.sBigPicPath, user.iId + "" , 
				chatInfo, stCallBackMsg, stCallBack);

		chatInfo.iDownPercent = 0;
		// iTaskId is read from the static FtpTask.iFtpTask straight after createFtpTask, so it
		// takes whatever value that call left there.
		chatInfo.iTaskId = FtpTask.iFtpTask;
		
		// This is the chatRecord parameter, not the locals of the same name inside the callback; a
		// null record skips storing the task id.
		if(chatRecord != null) {
			chatRecord.UpdateTaskId(chatInfo.iId, chatInfo.sRevNumber, chatInfo.iTaskId);
		}
		
		if(ftpTask != null) {
			// executeOnExecutor exists only from API level 11; older devices fall back to plain
			// execute().
			if (Build.VERSION.SDK_INT >= 11) {
				ftpTask.executeOnExecutor(FULL_TASK_EXECUTOR, new String[] {});
			} else {
				ftpTask.execute(new String[] {});
			}
		}
		
	}//end method
	private ExecutorService FULL_TASK_EXECUTOR;
	public static boolean bNetWorkOK = false;
	
	public boolean uploadGroupBanner(final GroupMemberListActivity.GroupUpdateBanner info) {
		if(!bNetWorkOK || info == null || info.sUploadPath == null 
				|| info.friendInfo == null) return false;
		final User user = MeChatApp.mInstance.getUser_2();
		String targetType = null;
		String sFriendName = info.friendInfo.getPhoneNumber();
		if(sFriendName == null) return false;
		if(user == null) return false;
		// The group id is sent without its prefix, e.g. "grp_123" becomes "123".
		if(sFriendName.startsWith("grp_")) {
			sFriendName = sFriendName.substring("grp_".length());
		}
		String userid = null;
		FormBodyPart n[] = new FormBodyPart[2];

		try {
			targetType = "groupid";
			n[0] = new FormBodyPart(targetType, new StringBody(sFriendName));
			userid = "userid";
			n[1] = new FormBodyPart(userid, new StringBody(String.valueOf(user.iId)));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
	
		String sUrl = GetServerLink(15, null);
		
		HttpMultipartPost mUploadIcon = new HttpMultipartPost(sUrl, 
				info, new String[] { info.sUploadPath }, "UTF-8", false, n);
		
		mUploadIcon.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				if(percent >= 95) {
					percent = 95;
				}
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				if(listen != null && iPage == 11) {
					listen.showPercent(41, percent, useObject);
				}//end if
			}//end method
		});
		
		mUploadIcon.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {
				String message = null;
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();	
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();	
				// Starts as failure (1); only a reply with code 1 turns it into success (0).
				int result = 1;
				String url = null;
				
				if(!TextUtils.isEmpty(msg)) {
					Common.LogEx("current thread" + Thread.currentThread().getName());
					Common.LogEx("setCallBackMsg" + msg);
										
					try {
						JSONObject jh = new JSONObject(msg);
						int code = jh.getInt("code");
						if(code == 1) {
							result = 0;
						}
						message = jh.getString("status");
						if(jh.has("url") && !jh.isNull("url")) {
							url = jh.getString("url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The banner is stored only when the server returned success and a non-null
					// url.
					if(result == 0 && url != null && useObject != null 
							&& (useObject instanceof GroupMemberListActivity.GroupUpdateBanner)) {					
						
						GroupMemberListActivity.GroupUpdateBanner updateBanner = (GroupMemberListActivity.GroupUpdateBanner)useObject;						
						try {
							updateBanner.friendInfo.setBanner(url);
							MeChatApp.mInstance.replaceFriendRecord(updateBanner.friendInfo);
							// The upload source is copied, not moved, so sUploadPath stays on
							// disk.
							File bannerFile = new File(FriendInfo.getFriendBanner(updateBanner.friendInfo));
							File mannerSourceFile = new File(updateBanner.sUploadPath);
							Common.copyFile(mannerSourceFile, bannerFile);
						} catch(Exception e) {
						} 
					}//end if
				}//end if
								
				// The tip is shown even for an empty reply, then with result 1 and a null message.
				if(listen != null && iPage == 11) {
					listen.showMessageTip(10047, result, message);
				}//end if
								
			}//end method
		});
		
		executeOnExecutor(mUploadIcon);
	
		return true;
	}//end method
	
	
	
}
