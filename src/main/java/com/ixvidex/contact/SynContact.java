/*
 * Keeps the app's friend list in step with the phone's address book. The constructor registers an
 * observer on the contacts provider, builds a handler on the constructing thread's looper, and
 * starts a first sync. Each sync runs in a contactThread: it reads the phone contacts, merges them
 * into the friend, contact and Zippi lists held by MeChatApp, saves the changed records, then
 * posts message 2 back to the handler. The handler clears synThread and notifies the UI and the
 * listener. startSynFriendFromContact runs the same merge on the caller's thread, without that
 * message.
 */
package com.ixvidex.contact;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvidex.friend.CostomContact;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Collections;

public class SynContact {
	private static final String TAG = "B4A";

	/**
	 * Stored as given; contactThread takes the application context from it.
	 */
	private Context context;
	/**
	 * Created in the constructor, so the observers must not fire before construction finishes.
	 * Message 1 asks for a sync and message 2 reports that a sync is done.
	 */
	private Handler mHandler = null;
	
	private static final int ELAPSE_TIME = 10 * 1000;
	
	/**
	 * Non-null while a sync is in flight. Message 1 starts a new thread only when this is null,
	 * and message 2 sets it back to null.
	 */
	private contactThread synThread;
	private OnListenSynContact onListenSynContact;
	
	private FriendComparator comparator = new FriendComparator();
	
	public static boolean bNotShowNewFriend = false;
	
	//联系人变化监听
	public ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		// Removing message 1 before posting it again collapses a burst of contact changes into one
		// pending sync request.
		public void onChange(boolean selfChange) {
			Common.LogEx("Catact");

		    mHandler.removeMessages(1);
		    mHandler.sendEmptyMessage(1);
		};
	};

	//通话记录变化监听
	private ContentObserver mCallLogObserver = new ContentObserver(new Handler()){
		public void onChange(boolean selfChange) {
		    Log.i(TAG, "CallLog");
			mHandler.removeMessages(1);
			// Clearing synThread lets the next message 1 start a sync even if a thread is still
			// running. The static objectLock still makes the two threads run one after the other.
			synThread = null;
		 };
	};

	//联系人中新检测到的智邦用户
	private static ArrayList<FriendInfo> lsNewFriends = new ArrayList<FriendInfo>();
	/**
	 * Returns the live shared list, not a copy, so readers should hold objectNewFriendLock while
	 * they iterate.
	 */
	public ArrayList<FriendInfo> getNewFriendsList(){
		return lsNewFriends;
	}
	
	public static final Object objectNewFriendLock = new Object();
	
	/**
	 * 从联系人中同步好友信息
	 * 
	 */
	public static class contactThread extends Thread {
		public static final Object objectLock = new Object();
		
		private Handler handler;
		private Context context;
		private FriendComparator comparator;
		
		public contactThread(Handler handler, Context context, FriendComparator comparator) {
			this.handler = handler;
			this.context = context.getApplicationContext();
			this.comparator = comparator;
		}
		
		/**
		 * Returns a new list filled by CostomContact; the merge loops below remove entries from
		 * it, so each caller gets its own list.
		 */
		public static ArrayList<FriendInfo> getContact(Context context){
			ArrayList<FriendInfo> lsFriendInfos = new ArrayList<>();
			
			CostomContact cc = new CostomContact(context);
			cc.getPhoneContacts(lsFriendInfos, false);	
			
			return lsFriendInfos;
		}
		
		public void run() {
			
			// The static lock means that overlapping threads from any instance run their merges
			// one at a time.
			synchronized (objectLock) {								
				User stUser = MeChatApp.mInstance.getUser_2();			

				ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
				ArrayList<FriendInfo> lsContact = getContact(context);
														
				// Three cases: no friends but some contacts imports all contacts; both present
				// merges them; friends but no contacts clears every contact flag. If both lists
				// are empty, only message 2 is sent.
				if ((lsFriendInfos != null && lsFriendInfos.size() >= 1) || (lsContact != null && lsContact.size() >= 1)) {
					if ((lsFriendInfos == null || lsFriendInfos.size() < 1) && lsContact != null) {
						// The same lsContact objects become both the contact list and new friend
						// entries, so they are shared between the two lists.
						MeChatApp.mInstance.replaceFriendRecord(lsContact);

						MeChatApp.mInstance.setContactList(lsContact);

						if (lsFriendInfos == null){
							lsFriendInfos = new ArrayList<>();
						}
														
						for (int i = 0; i < lsContact.size(); ++i) {
							lsFriendInfos.add(lsContact.get(i));
						}
						MeChatApp.mInstance.setFriendList(lsFriendInfos);
						handler.sendEmptyMessage(2);
					} else {
						ArrayList<FriendInfo> lsUpdate = new ArrayList<FriendInfo>();

						if (lsContact != null && lsContact.size() >= 1) {
							boolean bContinue = false;
							int iTotal = lsFriendInfos.size();

							ArrayList<FriendInfo> lsZippi = MeChatApp.mInstance.getZippiList();
							ArrayList<FriendInfo> lsContactSrc = MeChatApp.mInstance.getContactList();
							
							//刷新原有的联系人
							synchronized (objectNewFriendLock) {
								lsNewFriends.clear();
								// Walks the friends from the end and searches lsContact by phone
								// number. Example: friends [A(111), B(222)], contacts [111 Ann,
								// 333 Cy]. B finds no match and, if it was a contact, loses its
								// contact data. A takes the name Ann and 111 is removed from
								// lsContact, so only 333 is left to append as a new friend.
								for (int j = iTotal - 1; j >= 0; --j) {									
									bContinue = false;

									FriendInfo friendInfo = lsFriendInfos.get(j);

									for (int i = 0, iCount = lsContact.size();i < iCount; ++i) {
										FriendInfo info = lsContact.get(i);
										if (!info.getPhoneNumber().equals(
												friendInfo.getPhoneNumber())) {
											continue;
										}

										// The ID is copied only when the name or photo ID changed;
										// srcNumber, the contact flag and the sort letters are
										// copied on every match.
										if ((!info.getName().equals(friendInfo.getName())) 
												|| (info.getPhotoID() != friendInfo.getPhotoID())) {								
											friendInfo.setName(info.getName());
											friendInfo.setPhotoID(info.getPhotoID());
											friendInfo.setID(info.getID());	
										}
										
										friendInfo.setSrcNumber(info.getSrcNumber());
										friendInfo.setContact(true);
										friendInfo.setSortLetters(info.getSortLetters());
										
										// Removing the match at once is safe because the loop
										// breaks right after. Whatever stays in lsContact has no
										// friend yet.
										lsContact.remove(i);

										//根据通讯号码判断是否智邦用户
										if (friendInfo.isZippiUser()
												&& (lsZippi == null || (lsZippi != null && lsZippi
														.contains(friendInfo) == false))) {
											MeChatApp.mInstance.addToZippiList(friendInfo);									
											//判断是否在黑名单
											if (!friendInfo.isBlocked()){												
												lsNewFriends.add(friendInfo);
											}
										}										

										//本人号码不作为联系人
										if ((stUser != null)
												&& (stUser.sNumber.equals(info
														.getPhoneNumber()))) {
											stUser.sName = info.getName();
											bContinue = false;
										} else {
											lsUpdate.add(friendInfo);
											bContinue = true;
										}
										break;
									}

									if (bContinue) {
										friendInfo.setContact(true);
										int k;
										// Linear search by phone number, so a matched friend is
										// added to the contact list at most once.
										for (k = 0; k < lsContactSrc.size(); ++k) {
											FriendInfo info2 = lsContactSrc.get(k);
											if (info2.getPhoneNumber()
													.equals(friendInfo
															.getPhoneNumber())) {
												break;
											}
										}
										if (k == lsContactSrc.size()) {
											lsContactSrc.add(friendInfo);
										}
									} else {
										//判断原联系人中没有则删除
										if (friendInfo.isContact()) {
											friendInfo.setContact(false);
											friendInfo.setName(null);										
											friendInfo.setID(-1);
											lsUpdate.add(friendInfo);
																																	
											for (int k = 0, count = lsContactSrc.size(); k < count; ++k) {
												FriendInfo info2 = lsContactSrc
														.get(k);
												if (info2.getPhoneNumber()
														.equals(friendInfo
																.getPhoneNumber())) {
													lsContactSrc.remove(k);
													break;
												}
											}											
										}

										//判断已从智邦用户中删除
										if (lsZippi != null
												&& friendInfo.isZippiUser()) {
											lsZippi.remove(friendInfo);											
										}
									}
								}
							}
							
							//追加新的联系人
							FriendInfo info = null;
							// Appends the contacts left after matching, skipping the user's own
							// number; each one is added to the friend, contact and update lists
							// and to the non-Zippi list.
							for (int i = 0, count = lsContact.size(); i < count; ++i) {
								info = lsContact.get(i);
								if ((stUser != null)
										&& (stUser.sNumber.equals(info
												.getPhoneNumber()))) {
									continue;
								}

								lsFriendInfos.add(info);
								info.setContact(true);
								MeChatApp.mInstance.addToNotZippiList(info);
								lsContactSrc.add(info);
								lsUpdate.add(info);
								
							}
														
							// The contact list is sorted with FriendComparator before it is
							// stored, so it stays ordered even after the appends.
							Collections.sort(lsContactSrc, comparator);
							MeChatApp.mInstance.setContactList(lsContactSrc);
							MeChatApp.mInstance.replaceFriendRecord(lsUpdate);
							handler.sendEmptyMessage(2);
						} else {							
							// With no phone contacts, each friend marked as a contact is reset to
							// a name of null, ID -1 and the contact flag off, and is saved one
							// record at a time.
							for (int i = 0, count = lsFriendInfos.size(); i < count; ++i) {
								FriendInfo info2 = lsFriendInfos
										.get(i);

								if (info2.isContact()) {
									info2.setName(null);
									info2.setContact(false);
									info2.setID(-1);								
									MeChatApp.mInstance.replaceFriendRecord(info2);								
								}
							}
							MeChatApp.mInstance.getContactList().clear();
							
							handler.sendEmptyMessage(2);
						}
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			}
			
		}
		
	}	
	
	/**
	 * The handler callback runs on the looper of the thread that calls this constructor, so that
	 * thread must have a looper.
	 */
	public SynContact(Context context){
		this.context = context;
		
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
			
		mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				boolean bRet = true;
				switch (msg.what) {
				case 1: {
					// A pending sync keeps this request from starting a second thread; the contact
					// change is picked up only if it happens after that thread reads the contacts.
					if (synThread == null) {
						synFriendListFromContact();
					}
				}
					break;
					
				case 2:{
					synThread = null;
										
					MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();							
					int iPage = MeChatApp.mInstance.getOnUiSocketPage();
					
					// The message tip is shown only while the UI socket page is 4.
					if ((onUiSocketListen != null) && (iPage == 4)) {
						onUiSocketListen.showMessageTip(1, null);
					}
					
					if (onListenSynContact != null) {
						onListenSynContact.finish();
					}
										
				}
					break;

				default:
					bRet = false;
					break;
				}				

				return bRet;
			}
		});
		
		//启动同步
		synFriendListFromContact();
	}
	
	/**
	 * Starts a sync only when a user is logged in and MechatService.bSynLaunch is set; otherwise
	 * synThread stays null and nothing is posted.
	 */
	public void synFriendListFromContact(){
		if ((MeChatApp.mInstance.getUser_2() != null)
				&& (MechatService.bSynLaunch == true)) {
			//同步线程
			synThread = new contactThread(mHandler, context, comparator);
			synThread.start();
		}
	}
	
	public void updataContact(){
		Log.i(TAG, "updataContact");
		
	}	
	
	/**
	 * Runs the merge from contactThread.run on the calling thread. It takes neither objectLock nor
	 * objectNewFriendLock, leaves lsNewFriends unchanged and sends no message, so no listener is
	 * told when it ends.
	 */
	public void startSynFriendFromContact(){
		User stUser = MeChatApp.mInstance.getUser_2();		
		ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
		ArrayList<FriendInfo> lsContact = contactThread.getContact(context);
						
		if ((lsFriendInfos != null && lsFriendInfos.size() >= 1) || (lsContact != null && lsContact.size() >= 1)) {
			//本地无好友，查询联系人
			if ((lsFriendInfos == null || lsFriendInfos.size() < 1) && lsContact != null) {
				MeChatApp.mInstance.replaceFriendRecord(lsContact);

				MeChatApp.mInstance.setContactList(lsContact);

				if (lsFriendInfos == null){
					lsFriendInfos = new ArrayList<>();
				}
												
				for (int i = 0; i < lsContact.size(); ++i) {
					lsFriendInfos.add(lsContact.get(i));
				}
				MeChatApp.mInstance.setFriendList(lsFriendInfos);				
			} else {//本地有好友
				ArrayList<FriendInfo> lsUpdate = new ArrayList<FriendInfo>();

				if (lsContact != null && lsContact.size() >= 1) {
					boolean bContinue = false;
					int iTotal = lsFriendInfos.size();

					ArrayList<FriendInfo> lsZippi = MeChatApp.mInstance.getZippiList();
					ArrayList<FriendInfo> lsContactSrc = MeChatApp.mInstance.getContactList();
					
					//更新联系人
					for (int j = iTotal - 1; j >= 0; --j) {									
						bContinue = false;

						FriendInfo friendInfo = lsFriendInfos.get(j);

						for (int i = 0, iCount = lsContact.size();i < iCount; ++i) {
							FriendInfo info = lsContact.get(i);
							if (!info.getPhoneNumber().equals(
									friendInfo.getPhoneNumber())) {
								continue;
							}

							//联系人信息有变更？
							if ((!info.getName().equals(friendInfo.getName())) 
									|| (info.getPhotoID() != friendInfo.getPhotoID())) {								
								friendInfo.setName(info.getName());
								friendInfo.setPhotoID(info.getPhotoID());
								friendInfo.setID(info.getID());	
							}
							
							friendInfo.setSrcNumber(info.getSrcNumber());
							friendInfo.setContact(true);
							friendInfo.setSortLetters(info.getSortLetters());
							
							lsContact.remove(i);

							//根据通讯号码判断是否智邦用户
							if (friendInfo.isZippiUser()
									&& (lsZippi == null || (lsZippi != null && lsZippi
											.contains(friendInfo) == false))) {
								MeChatApp.mInstance.addToZippiList(friendInfo);									
							}										

							//本人号码不作为联系人
							if ((stUser != null)
									&& (stUser.sNumber.equals(info
											.getPhoneNumber()))) {
								stUser.sName = info.getName();
								bContinue = false;
							}else{
								lsUpdate.add(friendInfo);
								bContinue = true;
							}
							break;
						}

						if (bContinue) {
							friendInfo.setContact(true);
							int k;
							for (k = 0; k < lsContactSrc.size(); ++k) {
								FriendInfo info2 = lsContactSrc.get(k);
								if (info2.getPhoneNumber()
										.equals(friendInfo
												.getPhoneNumber())) {
									break;
								}
							}
							if (k == lsContactSrc.size()) {
								lsContactSrc.add(friendInfo);
							}
						} else {
							//判断原联系人中没有则删除
							if (friendInfo.isContact()) {
								friendInfo.setContact(false);
								friendInfo.setName(null);										
								friendInfo.setID(-1);
								lsUpdate.add(friendInfo);
																																						
								for (int k = 0, count = lsContactSrc.size(); k < count; ++k) {
									FriendInfo info2 = lsContactSrc.get(k);
									if (info2.getPhoneNumber()
											.equals(friendInfo
													.getPhoneNumber())) {
										lsContactSrc.remove(k);
										break;
									}
								}											
							}

							//判断已从智邦用户中删除
							if (lsZippi != null
									&& friendInfo.isZippiUser()) {
								lsZippi.remove(friendInfo);											
							}
						}
					}
					
					//追加新的联系人
					FriendInfo info = null;
					for (int i = 0, count = lsContact.size(); i < count; ++i) {
						info = lsContact.get(i);
						if ((stUser != null)
								&& (stUser.sNumber.equals(info
										.getPhoneNumber()))) {
							continue;
						}

						lsFriendInfos.add(info);
						lsContactSrc.add(info);
						lsUpdate.add(info);
						info.setContact(true);
						MeChatApp.mInstance.addToNotZippiList(info);
						
					}
												
					// Sorting before setContactList matches the threaded path, so both leave the
					// stored contact list in the same order.
					Collections.sort(lsContactSrc, comparator);
					MeChatApp.mInstance.setContactList(lsContactSrc);
					MeChatApp.mInstance.replaceFriendRecord(lsUpdate);
				} else {//本地无联系人
					for (int i = 0, count = lsFriendInfos.size(); i < count; ++i) {
						FriendInfo info2 = lsFriendInfos
								.get(i);

						if (info2.isContact()) {
							info2.setContact(false);
							info2.setID(-1);								
							info2.setName(null);								
							MeChatApp.mInstance.replaceFriendRecord(info2);								
						}
					}
					MeChatApp.mInstance.getContactList().clear();
				}
			}
		}		
	}	
	
	/**
	 * finish is called on the handler's thread each time message 2 is handled, that is, after
	 * every threaded sync.
	 */
	public interface OnListenSynContact {
		public void finish();
	}
	
	/**
	 * Only one listener is kept; setting a new one replaces the old, and null turns the callback
	 * off.
	 */
	public void setOnListenSynContact(OnListenSynContact listenSynContact){
		this.onListenSynContact = listenSynContact;
	}
}
