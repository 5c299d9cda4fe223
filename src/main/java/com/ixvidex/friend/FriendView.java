/*
 * Shows one friend's profile screen, built from the app's current-preview FriendInfo, with
 * add/edit-contact, dial and message actions, plus static helpers that write to the Android
 * contacts provider. onCreate fills the views, then updateIcon and updateBanner try local bitmaps
 * and, when one is missing, post handler messages that keep retrying until the bound service can
 * start a download. The showMessageTip and showPercent overrides then refresh the avatar, the
 * banner and its progress. A message tap may first sync the friend from the server, and the chat
 * opens only when type 3 arrives while bUpdateZippi is set. Contact edits come back through
 * onActivityResult, which writes the system contact under the contact-sync lock and refreshes the
 * name.
 */
package com.ixvidex.friend;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvidex.contact.SynContact;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;
import com.ixvidex.user.SendMsgInfo;

import java.util.ArrayList;

public class FriendView extends BaseActivity implements View.OnClickListener{
	public static final String ISFROMCHAT_STRING = "fromChat";
	/**
	 * Ids passed to showPercent; only a non-LOGO_ID id drives the banner progress views.
	 */
	public static int LOGO_ID = 0;
	public static int BANNAER_ID = 1;
	FriendInfo cuFriendInfo = null;
	/**
	 * Request code for FriendToContactActivity, checked again in onActivityResult.
	 */
	private int request_code_edit_name = 0;
    private boolean bFromChat = false;
    
	Button btnAddContact;
	Button btnEditContact;
	Button btnMakeCall;
	/**
	 * Set only by the presence of an "isContact" intent extra; its value is ignored. Together with
	 * the friend's flags, it decides whether a message tap must sync first.
	 */
	private boolean bContact;
	/**
	 * True only while a server sync started by a message tap is pending, so that type 3 in
	 * showMessageTip opens the chat only for that request.
	 */
	private boolean bUpdateZippi;
	private FrameLayout lyPersonBananer;
	private TextView tvBannerPercent;
	private ProgressBar pbBanner;
	private LinearLayout lyBannerLoading;
	
	private PopuDialog popuTips;
	private PopuDialog popuInviteTips;

	/**
	 * Message codes for mHandler; updateIcon and updateBanner post them when no local bitmap
	 * exists.
	 */
	final int MSG_UPDATE_ICON =0;
	final int MSG_UPDATE_BANNBER = 1;
	// Retries the download every second until the service is bound
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			
			switch (msg.what) {
			case MSG_UPDATE_ICON:
			{
				if(mService != null)
				{
					// The download itself is asynchronous; the refreshed image is shown later when
					// showMessageTip receives type 4 or 8.
					mService.downLoadAvatar(cuFriendInfo);
				}
				else
				{
					sendEmptyMessageDelayed(MSG_UPDATE_ICON, 1000);
				}
			}
				break;
			case MSG_UPDATE_BANNBER:
			{
				
				if(mService != null)
				{
					mService.downLoadBannerIcon(cuFriendInfo);
				}
				else
				{
					sendEmptyMessageDelayed(MSG_UPDATE_BANNBER, 1000);
				}
				
			}
				break;
			default:
				break;
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_friend_view);
		// Defaults to cancelled so the caller sees RESULT_OK only after showMessageTip type 4 has
		// refreshed the avatar.
		this.setResult(RESULT_CANCELED);
		bContact = false;
		bUpdateZippi = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			if(intent.hasExtra("isContact"))
			{
				bContact = true;
			}
		}
		
		if(intent != null)
		{
			if(intent.hasExtra(ISFROMCHAT_STRING))
			{
				bFromChat = true;
				
			}
		}
		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		
		lyPersonBananer = (FrameLayout)findViewById(R.id.lyPersonBananer);
		
		// Everything below dereferences cuFriendInfo, so the screen closes at once when no friend
		// was set for preview.
		cuFriendInfo = MeChatApp.mInstance.getCurrPreview();
		if(cuFriendInfo == null)
		{
			finish();
			return;
		}
		
		setPage(40);
		
		TextView tvFriendNumer = (TextView)findViewById(R.id.tvFriendNumer);
		tvFriendNumer.setText(cuFriendInfo.getSrcNumber());
		
		TextView tvFriendSign = (TextView)findViewById(R.id.tvFriendSign);
		String sSign = cuFriendInfo.getSignature();
		
		// A null or empty signature falls back to a fixed prompt string.
		if(sSign == null || sSign.length() == 0)
		{
			sSign = getString(R.string.STR_LETS_ZIP_NOW);
		}
		
		tvFriendSign.setText(sSign);
		tvBannerPercent = (TextView)findViewById(R.id.tvBannerPercent);
		pbBanner = (ProgressBar)findViewById(R.id.pbBanner);
		lyBannerLoading = (LinearLayout)findViewById(R.id.lyBannerLoading);
		
		// Both calls need lyPersonBananer and the banner progress views, so they must stay after
		// the findViewById calls above.
		updateIcon();
		updateBanner();
		btnAddContact = (Button)findViewById(R.id.btnAddContact);
		btnAddContact.setOnClickListener(this);
		
		
		btnEditContact = (Button)findViewById(R.id.btnEditContact);
		btnEditContact.setOnClickListener(this);
		
		btnMakeCall = (Button)findViewById(R.id.btnMakeCall);
		btnMakeCall.setOnClickListener(this);
		
		Button btnMessage = (Button)findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(this);
		
		// Runs last because it toggles btnAddContact, btnEditContact and btnMakeCall, which are
		// only bound just above.
		updateName();
	}
	
	void updateName()
	{
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		TextView tvFriendName = (TextView)findViewById(R.id.tvFriendName);
		tvTitle.setText(R.string.STR_FRIEND_INFO);
		
		String sName = cuFriendInfo.getName(); 
		// A null or empty name both leave the field blank; the title is always the fixed
		// friend-info string.
		if(sName != null)
		{
			if(sName.length() != 0)
			{
				tvFriendName.setText(sName);
			}
			else
			{
				tvFriendName.setText("");
			}
		}
		else
		{
			tvFriendName.setText("");
		}
		
		
		if(cuFriendInfo.isContact())
		{
			btnAddContact.setVisibility(View.GONE);
			btnEditContact.setVisibility(View.VISIBLE);
		}
		else
		{
			btnAddContact.setVisibility(View.VISIBLE);
			btnEditContact.setVisibility(View.GONE);
		}
		// For a system number, all three contact and call buttons are hidden, overriding the
		// contact/non-contact choice above.
		if (MeChatApp.mInstance.isSystemNumber(cuFriendInfo.getPhoneNumber())) {
			btnEditContact.setVisibility(View.GONE);
			btnAddContact.setVisibility(View.GONE);
			btnMakeCall.setVisibility(View.GONE);
		}
	}
	void updateIcon()
	{
		// Lookup order is memory cache, then Common.getFriendBitmap, then the default image. The
		// cache is keyed by phone number, and only a real friend bitmap is cached, so a later call
		// still retries the real image.
		Bitmap bmp = getBitmapFromMemCache(cuFriendInfo.getPhoneNumber());
		if(bmp == null)
		{
			bmp = Common.getFriendBitmap(this, cuFriendInfo);
		}
	    
		if(bmp == null)
		{
			bmp = MeChatApp.mInstance.getFriendDefaultBg();
			// Showing the default starts the retry loop in mHandler, which asks the service for
			// the avatar once it is bound.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ICON, 1000);
		}
		else
		{
			addBitmapToMemoryCache(cuFriendInfo.getPhoneNumber(), bmp);
		}
		
		CircleImageView imgvFrined = (CircleImageView)findViewById(R.id.imgvFrined);
		imgvFrined.setUseDefaultStyle(true);
		imgvFrined.setImageBitmap(bmp);
	}
	
	void updateBanner()
	{
		// The old background is kept so it can be recycled only after the new one has replaced it;
		// recycling it first would leave the layout drawing a recycled bitmap.
		Drawable drawableOld = lyPersonBananer.getBackground();
		
		Bitmap bitmap = Common.getBannerBitmap(this,cuFriendInfo);
		
		if(bitmap == null)
		{
			lyPersonBananer.setBackgroundResource(R.color.COLOR_BLACK);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BANNBER, 1000);
		}
		else
		{
			// A bitmap already on hand counts as complete, so the loading overlay is reset and
			// hidden.
			showPercent(BANNAER_ID, 100);
			Drawable drawable = new BitmapDrawable(this.getResources(),bitmap);
			Common.setBackground(lyPersonBananer, drawable);
		}	
		
		Common.recycleDraw(drawableOld);
	}
	@Override
	public boolean showMessageTip(int iType, Object msg) 
	{
		// Type 4 reloads the avatar, type 8 reloads the banner, and type 3 opens the chat only
		// when a sync from a message tap is pending. Every type returns true.
		if(iType == 4)
		{
			setResult(RESULT_OK);
			updateIcon();
		}
		else if(iType == 8)
		{
			updateBanner();
		}
		else if(iType == 3)
		{
			if(bUpdateZippi)
			{
				MeChatApp.mInstance.HideProgressDialog();
				startChat();
				bUpdateZippi = false;
			}
		}
		return true; 
	}
	
	@Override
	public boolean showPercent(int iId,int iPercent) 
	{
		// Logo progress is ignored. For the banner, 45 shows the bar at 45 with "45%", while 100
		// resets the bar to 0 and hides the overlay.
		if(iId != LOGO_ID)
		{
			if (iPercent != 100) 
			{
				lyBannerLoading.setVisibility(View.VISIBLE);
				pbBanner.setProgress(iPercent);
				tvBannerPercent.setText(iPercent + "%"); 
			}
			else
			{
				pbBanner.setProgress(0);
				tvBannerPercent.setText("0%");
				lyBannerLoading.setVisibility(View.GONE);
			}  
		}

		return true;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Add and edit share one path. The editor is prefilled with the name, or with the number
		// when the name is null or empty, and its result is handled in onActivityResult.
		case R.id.btnAddContact:
		case R.id.btnEditContact:
		{
			Intent intent = new Intent(this,FriendToContactActivity.class);
			String sName = cuFriendInfo.getName();
			String sNumber = cuFriendInfo.getSrcNumber();
			if(sName == null||sName.length() == 0)
				sName = sNumber;
			intent.putExtra(FriendToContactActivity.ACTION_DEFAULT_NAME, sName);
			intent.putExtra(FriendToContactActivity.ACTION_DEFAULT_NUMBER, sNumber);
			
			startActivityForResult(intent, request_code_edit_name);
		}
			break;
		case R.id.btnMakeCall:
		{
			 Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + cuFriendInfo.getSrcNumber()));
	     	 startActivity(intent);
		}
			break;
		case R.id.btnMessage:
		{
			bUpdateZippi = false;
			// A friend reached as a contact who is neither a zippi user nor a stored contact is
			// first put in the non-zippi list if absent, then synced from the server. The chat is
			// deferred until showMessageTip type 3. If no service is bound, the tap does nothing
			// further.
			if(bContact && !cuFriendInfo.isZippiUser() && !cuFriendInfo.isContact())
			{
				if (!MeChatApp.mInstance.isInNonZippiList(cuFriendInfo.getPhoneNumber())) 
				{
					MeChatApp.mInstance.addToNotZippiList(cuFriendInfo);
				}
		        
				if(mService != null)
				{
					bUpdateZippi = true;
					MeChatApp.mInstance.ShowProgressDialog(this);
					mService.SynFriendFromServer(cuFriendInfo);
				}
			}
			else
			{
				startChat();
			}
		}
			break;
		case R.id.imgvBack:
		{
			finish();
		}
			break;
		}	
	}
	
	private void startChat() 
	{
		// Blocked friends get the blocked dialog and non-zippi users get the invite dialog; only
		// zippi users reach the chat.
		if(cuFriendInfo != null && cuFriendInfo.isBlocked())
		{
			popuBlock();
		}
		else
		{
			if(!cuFriendInfo.isZippiUser())
			{
				popuInviteTips(cuFriendInfo);
			}
			else
			{
		         // When opened from a chat, finishing is enough to return to it. Otherwise any
		         // existing ChatActivity and GroupMemberListActivity are removed before a fresh
		         // chat is started for this friend.
		         if(!bFromChat)
		         {
		        	removeAcitivity(ChatActivity.class.getSimpleName());
		        	removeAcitivity(GroupMemberListActivity.class.getSimpleName());
		 			MeChatApp.mInstance.setCurrFriend(cuFriendInfo);
		 			if (!cuFriendInfo.isZippiUser()) 
		 			{
		 				MeChatApp.mInstance.addToNotZippiList(cuFriendInfo);
		 			}
					Intent intent = new Intent(this,ChatActivity.class);
					startActivity(intent);
		         }
				 finish(); 
			}
					
		}
			
	}
	
	    /**
	     * Inserts one raw contact and three data rows in a single batch. Back reference 0 fills
	     * raw_contact_id with the id produced by the first insert, so the order of operations
	     * matters. The name goes to data2 (given name), the number gets type 2 (mobile), and the
	     * email is empty. Any exception yields false.
	     */
	    public static boolean testAddContact(Context context, String sName,String sNumber) {
	        boolean bRet = false;
	        Uri  uri = Uri.parse("content://com.android.contacts/raw_contacts") ;
			ContentResolver resolver = context.getContentResolver();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			ContentProviderOperation op1 = ContentProviderOperation.newInsert(uri)
					.withValue("account_name", null)		//添加操作
					.build(); operations.add(op1); 
			 
			uri = Uri.parse("content://com.android.contacts/data") ;

			ContentProviderOperation op2 = ContentProviderOperation.newInsert(uri)		//添加名字
					.withValueBackReference("raw_contact_id", 0)
					.withValue("mimetype", "vnd.android.cursor.item/name")
					.withValue("data2", sName)
					.build(); operations.add(op2); 
			 
			ContentProviderOperation op3 = ContentProviderOperation.newInsert(uri)		//添加号码
					.withValueBackReference("raw_contact_id", 0)
					.withValue("mimetype", "vnd.android.cursor.item/phone_v2")
					.withValue("data1", sNumber)
					.withValue("data2", "2") //手机
					.build(); operations.add(op3); 
			    
			ContentProviderOperation op4 = ContentProviderOperation.newInsert(uri)		//添加email
					.withValueBackReference("raw_contact_id", 0)
					.withValue("mimetype", "vnd.android.cursor.item/email_v2")
					.withValue("data1", "")
					.withValue("data2", "2")
					.build(); operations.add(op4); 
			 
			try { 
				resolver.applyBatch("com.android.contacts", operations); 
				bRet = true;
			} catch (Exception e) {
				
			} 
	        
			return bRet;
		}
	    
	    public static long getContactId(Context context,String sNumber)
	    {
	    	long lContactId = -1;
	    	Cursor cursorCantacts = null;
	    	// The phone filter URI matches the number against stored phones. The first matching
	    	// row's contact id is returned, or -1 when nothing matches or the query fails.
	    	Uri uriNumber2Contacts = Uri.parse("content://com.android.contacts/data/phones/filter/" + sNumber);  
	        try  
	        {  
	            cursorCantacts = context.getContentResolver().query(uriNumber2Contacts, null,  
	                    null, null, null);  
	            
	            if(cursorCantacts.getCount() > 0)
	            {
	            	cursorCantacts.moveToFirst();
	            	lContactId = cursorCantacts.getLong(cursorCantacts.getColumnIndex(ContactsContract.Data.CONTACT_ID));
	            }
	        } catch (Exception e)  
	        {  
	        	e.printStackTrace();
	        } 
	        finally
	        {
	        	if(cursorCantacts != null) cursorCantacts.close();
	        }
	        return lContactId;
	    }
	    /**
	     * Updates every structured-name data row of the contact. It clears DATA3 (the family name)
	     * and sets both the given and the display name to sName, so the whole name becomes sName.
	     * It returns false on any exception.
	     */
	    public static boolean updateContact(Context context, long contactId, String sName) 
	    {  
	           try 
	           {  
	               ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();  

	               ops.add(ContentProviderOperation  
	                       .newUpdate(ContactsContract.Data.CONTENT_URI)  
	                       .withSelection(  
	                               ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID  
	                                       + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",  
	                               new String[]{  
	                                   String.valueOf(contactId),  
	                                   ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})  
	                       .withValue(ContactsContract.Data.DATA3, "")  
	                       .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, sName)  
	                       .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, sName)
	                       .build());
	               
	               context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	               
	           } catch (Exception e) 
	           {  
	        	   e.printStackTrace();
	               return false;  
	           }  
	           return true;  
	    }  
	    
	    public static boolean testUpdate(Context context,String sName,long contactId) 
	    {  
	           boolean bRet = false;
	           // API 11 and later go through updateContact. Older versions write data1 directly on
	           // name rows selected by mimetype and raw_contact_id, using the id passed in.
	           if (Build.VERSION.SDK_INT >= 11)  //android3.0以后
	           { 
	        	   bRet = updateContact(context,contactId, sName);
	           }
	           else
	           {
	        	   try  
	               {  
	                   Uri uri = Uri.parse("content://com.android.contacts/data");  
	                   ContentResolver resolver = context.getContentResolver();   

	                   ContentValues values = new ContentValues();  
	                   values.put("data1", sName);  
	                   resolver.update(uri, values, "mimetype=? and raw_contact_id=?", new String[]{"vnd.android.cursor.item/name",contactId + ""});  
	                   bRet = true;
	                   
	               } catch (Exception e) 
	               {  
	                   bRet = false;  
	               } 
	           }
	           
	           return bRet;  
	    }  
	    
	    public static boolean testUpdate(Context context,String sName,String sNumber) 
	    {  
	           boolean bRet = false;
	           // A -1 from getContactId means no contact has this number, so nothing is written
	           // and false is returned.
	           long contactId = getContactId(context,sNumber);

	           if(contactId >= 0)
	           {
	        	   if (Build.VERSION.SDK_INT >= 11)  //android3.0以后
		           { 
		        	   bRet = updateContact(context,contactId, sName);
		           }
		           else
		           {
		        	   try  
		               {  
		                   Uri uri = Uri.parse("content://com.android.contacts/data");  
		                   ContentResolver resolver = context.getContentResolver();   

		                   ContentValues values = new ContentValues();  
		                   values.put("data1", sName);  
		                   resolver.update(uri, values, "mimetype=? and raw_contact_id=?", new String[]{"vnd.android.cursor.item/name",contactId + ""});  
		                   bRet = true;
		                   
		               } catch (Exception e) 
		               {  
		                   bRet = false;  
		               } 
		           }
	           }
	           
	           return bRet;  
	    }  
	    
	    /**
	     * Adds the contact when the number is unknown and updates the name only when bUpdate is
	     * set. An existing contact with bUpdate false returns false.
	     */
	    public static boolean updateSystemContact(Context context,String sName,String sNumber,boolean bUpdate)
	    {
	    	boolean bRet = false;
	    	long lid = getContactId(context,sNumber);
    		if(lid < 0)
    		{
    			bRet = testAddContact(context, sName, sNumber);
    		}
    		else
    		{
    			if(bUpdate)
    			{
    				bRet = testUpdate(context, sName, lid);
    			}
    		}
    		com.ixvidex.mechat.Common.LogEx("updateSystemContact bret=" + bRet);
	    	return bRet;
	    }
	    
	    
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == request_code_edit_name)
		{
			if(resultCode == RESULT_OK)
			{
				// The new name is read from a static field of FriendToContactActivity, not from
				// the result intent; a null or empty name skips everything.
				final String currentName = FriendToContactActivity.currentName;
				if(currentName != null && currentName.length() > 0)
				{
					// The contact writes run under the contact-sync thread's lock so they do not
					// interleave with SynContact's own work on the contacts provider.
					synchronized (SynContact.contactThread.objectLock) {
						
						
						final String sName = currentName;
						final String sNumber = cuFriendInfo.getSrcNumber();
						
						final int iResId; 
						if(cuFriendInfo.isContact()){
							if(testUpdate(this, sName, sNumber)) iResId = R.string.STR_UPDATE_CONTACT_SUCCEE;
							else iResId = R.string.STR_UPDATE_CONTACT_FAILED;
							
						}
						else
						{
							if(testAddContact(this, sName, sNumber)) iResId = R.string.STR_UPDATE_CONTACT_SUCCEE;
							else iResId = R.string.STR_UPDATE_CONTACT_FAILED;
							
							// Only a successful insert marks the friend as a contact and adds it
							// to the app's contact list.
							if(iResId == R.string.STR_UPDATE_CONTACT_SUCCEE)
							{
								cuFriendInfo.setContact(true);
								MeChatApp.mInstance.AddToContactList(cuFriendInfo);
							}
						}

						// The sort letters, the name and the toast are applied whether the write
						// succeeded or failed.
						String sortString = HanziToPinyin.getFirstPinYin(sName);
						cuFriendInfo.setSortLetters(sortString);
						cuFriendInfo.setName(sName);
						updateName();
						MeChatApp.mInstance.showToast(iResId);
					}

				}
			}
		}
	}
	
	private void popuBlock() 
	{
		// The dialog is built once and reused, and its click listener does nothing, so tapping OK
		// only dismisses it.
		if(popuTips == null)
		{
			popuTips = new PopuDialog(this);
			popuTips.setPopuIconType(2);
			popuTips.setOnPopuClickListen(new com.ixvidex.mechat.PopuDialog.OnPopuClick() {
				
				@Override
				public void onClick(boolean bLeft) {
					
				}
			});
		}
		
		int iTitle = R.string.STR_BLOCKED;
		int iTips = R.string.STR_BLOCKED_TIPS;

		popuTips.setPopuButton(R.string.STR_OK,-1);
		popuTips.setPopuTitle(iTitle);
		popuTips.setPopuText(iTips);
		popuTips.show();
    }
	
	//弹出提示，邀请好友
	private void popuInviteTips(FriendInfo friendInfo) 
	{
		// Built once; the click listener reads the friend from the dialog tag, which is reset
		// before each show, so it always acts on the latest friend rather than the one captured at
		// creation.
		if(popuInviteTips == null)
		{
			popuInviteTips = new PopuDialog(this);
			popuInviteTips.setPopuTitle(R.string.STR_INVITE_TIP_TITLE);
			popuInviteTips.setPopuText(R.string.STR_INVITE_TIP);
			popuInviteTips.setPopuIconType(0);
			popuInviteTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			
			popuInviteTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
				
				@Override
				public void onClick(boolean bLeft) {
					// Only the left (OK) button queues the invite SMS, and only when the service
					// is bound.
					if(bLeft)
					{
						FriendInfo friendInfo = (FriendInfo) popuInviteTips.getTag();
						SendMsgInfo sendMsgInfo = new SendMsgInfo(friendInfo.getPhoneNumber(),getString(R.string.STR_INVITE_CONENT));
						if(mService != null) mService.AddChatToSmsQueue(sendMsgInfo);
					}
				}
			});
		}
		
		popuInviteTips.setTag(friendInfo);
		popuInviteTips.show();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending retry messages are dropped so the handler no longer asks the service for
		// downloads for a destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
		Drawable drawableOld = lyPersonBananer.getBackground();
		// The background is detached before the old drawable is recycled, so the view never holds
		// a recycled bitmap.
		Common.setBackground(lyPersonBananer, null);
		Common.recycleDraw(drawableOld);
	}
}
