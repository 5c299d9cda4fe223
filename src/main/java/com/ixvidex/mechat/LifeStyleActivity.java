package com.ixvidex.mechat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LifeStyleActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Handler code that asks the service to download the current friend's avatar; updateAvatar
	 * posts it when no icon is cached or stored.
	 */
	public static final int DOWNLOAD_AVATAR = 0;
	/**
	 * Handler code for a profile request made while mService was still null.
	 */
	private static final int MSG_GET_PERSONINFO = 1;
	private WebView webview_lifestyle;
	private ImageView imgvBack;
	private CircleImageView imgvRight;
	/**
	 * Read once when the activity is constructed; onCreate finishes the activity if it is null.
	 */
	private User stUser = MeChatApp.mInstance.getUser_2();
	/**
	 * Stays null when the last record has no "link" key or its content is not JSON, and then
	 * nothing is loaded.
	 */
	private String urlString = null;
	private TextView center_title;
	private FriendInfo friendInfo;
	private ChatRecord chatRecord;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lifestyle);
		setPage(81);
		friendInfo = MeChatApp.mInstance.getCurrFriend();
		// Both the user and the current friend are needed to build the ChatRecord and the title,
		// so the activity closes without them.
		if(stUser == null || friendInfo == null)
		{
			finish();
			return;
		}
		chatRecord = new ChatRecord(stUser.sNumber,friendInfo.getPhoneNumber());
		// Published to the app so other code works on this conversation's record.
		MeChatApp.mInstance.setChatRecord(chatRecord);
		
		// Only the last element of this list is used below; an empty list leaves the WebView
		// unloaded.
		ArrayList<ChatInfo> lsChatInfos = chatRecord.getChatRecordDB(friendInfo.getPhoneNumber(), 0);
		// Resets the friend's recent-unread count to 0 as the conversation is opened.
		MeChatApp.mInstance.updateRecentUnread(friendInfo.getPhoneNumber(), 0);
		imgvRight = (CircleImageView) findViewById(R.id.imgvRight);
		imgvRight.setVisibility(View.VISIBLE);
		imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		center_title = (TextView) findViewById(R.id.center_title);
		center_title.setText(friendInfo.getNickName());
		// May post DOWNLOAD_AVATAR, which waits for mService through the handler.
		updateAvatar();
		webview_lifestyle = (WebView) findViewById(R.id.webview_lifestyle);
		if (lsChatInfos.size() >=1) 
		{
			// Takes the last element, e.g. index 2 when three records are returned.
			ChatInfo chatInfo = lsChatInfos.get(lsChatInfos.size()-1);
			try {
				urlString = new JSONObject(chatInfo.sContent).getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Links without an http or https scheme are not loaded, and no clients are attached to
			// the WebView.
			if (!TextUtils.isEmpty(urlString) && isWebUrl(urlString)) {
				webview_lifestyle.loadUrl(urlString);
				if (Build.VERSION.SDK_INT > 11) 
				{
					webview_lifestyle.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
				webview_lifestyle.getSettings().setJavaScriptEnabled(true);
				// With false only the in-memory cache is cleared; disk cache files stay.
				webview_lifestyle.clearCache(false);
				webview_lifestyle.setWebViewClient(new WebViewClient()
				{
	                @Override
	                public void onPageFinished(WebView view, String url)
	                {
	                    super.onPageFinished(view, url);
	                }

	                @Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url)
	                {
	                	int i = url.indexOf("?");
	                	String MySubString = i >= 0 ? url.substring(0, i) : url;
						if (MySubString.equals("zippi://avatar")) 
		  				{
							int index = url.indexOf("=");
							// Everything after the first "=" is used as the id, so "42&x=1" fails
							// parseInt and the link is swallowed.
							final String uidString = url.substring(index+1);
							FriendInfo friendInfo = new FriendInfo();
							try {
								friendInfo.setCustomerID(Integer.parseInt(uidString));
							} catch (NumberFormatException e) {
								return true;
							}
							// Without a service the request goes to the handler as
							// MSG_GET_PERSONINFO, which retries every 100 ms until mService is
							// set.
							if (mService != null)
			            	{
			            		mService.downLoadPersonInfoLifestyle(friendInfo);
			            	}
			            	else
			            	{
			            		Message msg = new Message();
			            		msg.obj = friendInfo;
			            		msg.what = MSG_GET_PERSONINFO;
			            		handler.sendMessageDelayed(msg, 100);
			            	}
						}
						else if (MySubString.equals("zipchat://share"))
		  				{
							String[] parts = url.split("&");
							if (parts.length < 2) {
								return true;
							}
							String allString = parts[1];
							int index2 = allString.indexOf("=");
							String myString = allString.substring(index2+1);
							int type;
							try {
								type = Integer.parseInt(myString);
							} catch (NumberFormatException e) {
								return true;
							}
							switch (type) {
							case 2:
								int dex = 0;
								Pattern slashPattern = Pattern.compile("=");
								Matcher slashMatcher = slashPattern.matcher(url);
								while(slashMatcher.find())
								{ 
									dex++;// 每找到一个 "="，dex 加 1
									if(dex==3)//当找到第三个"="时，跳出循环
									{
										break;
									}
								}
								// Fewer than three "=" signs means there is no share text, so
								// nothing is shared.
								if (dex < 3) {
									break;
								}
								final String urlString = url.substring(slashMatcher.start()+1);
								shareMsg("share to...", "what's title", urlString, "");
								break;

							default:
								break;
							}
		  				}
						else if (isWebUrl(url))
						{
							view.loadUrl(url);
						}
	                    // Returning true in every case stops the WebView from navigating on its
	                    // own, so every load goes through this method.
	                    return true;
	                }
	            });
				webview_lifestyle.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {

						// Progress 0 shows the app's progress dialog and 100 hides it; values in
						// between leave it as it is.
						if (newProgress == 0) {
							MeChatApp.mInstance.ShowProgressDialog(LifeStyleActivity.this);
						}

						if (newProgress == 100)
							MeChatApp.mInstance.HideProgressDialog();

					}
				});
			}
			Boolean isAccelerated = webview_lifestyle.isHardwareAccelerated();
		}
	}

    /**
     * The scheme test ignores case; a string without a scheme gives null and returns false.
     */
    private static boolean isWebUrl(String url)
    {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Builds an ACTION_SEND intent with msgTitle as subject and msgText as body, and opens it
     * through a chooser titled activityTitle.
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText,
                         String imgPath) 
    {
        Intent intent = 
        		new Intent(Intent.ACTION_SEND);
        String path="";
        if (path==null || path.equals("")) 
        {  
            intent.setType("text/plain");
        } 
        else 
        {  
            File f = new File(path);  
            if (f != null && f.exists() && f.isFile()) 
            {  
                intent.setType("image/jpg");  
                Uri u = Uri.fromFile(f);  
                intent.putExtra(Intent.EXTRA_STREAM, u);  
            }  
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK is set on the send intent before it is wrapped in the chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, activityTitle));
    }
	/**
	 * Retries both request kinds until mService exists: DOWNLOAD_AVATAR every 200 ms and
	 * MSG_GET_PERSONINFO every 100 ms. Once the service exists, the FriendInfo in msg.obj is
	 * passed to it.
	 */
	private Handler handler = new Handler(new Handler.Callback() 
	{

		@Override
		public boolean handleMessage(Message msg) 
		{
			switch (msg.what)
            {
                case DOWNLOAD_AVATAR:
                	if(mService == null)
                	{
                		// Message.obtain copies what and obj into a new message, because the
                		// handled one cannot be sent again.
                		Message msg0 = Message.obtain(msg);
                    	handler.sendMessageDelayed(msg0, 200);
                	}
                	else
                	{
                		FriendInfo friendInfo = (FriendInfo)msg.obj;
                		mService.downLoadAvatar(friendInfo);
                	}
                    break;
                case MSG_GET_PERSONINFO:
                	if(mService == null)
                	{
                		Message msg1 = Message.obtain(msg);
                    	handler.sendMessageDelayed(msg1, 100);
                	}
                	else
                	{
                		FriendInfo friendInfo = (FriendInfo)msg.obj;
                		mService.downLoadPersonInfoLifestyle(friendInfo);
                	}
                    break;
            }
			return true;
		}
	});

	/**
	 * Handles profile replies of type 10051. It flags the friend as blocked if its phone is in the
	 * block list. It then sets PersonInfoActivity's "action" extra: 1 for the user's own id, 0 for
	 * a contact (after copying its icon), 3 for a friend found by getFriendByID, and 4 otherwise.
	 */
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) 
	{
		if(iType == 10051)
		{
			if(msg == null)
			{
				return true;
			}
			FriendInfo friend = (FriendInfo)msg;
			// The list is null until the block list is read again (MeChatApp.refreshFriendList).
			if (MeChatApp.mInstance.getBlockedList() != null)
			for (FriendInfo stBlockFriend : MeChatApp.mInstance.getBlockedList()) 
			{
				if (friend.getPhoneNumber().equals(stBlockFriend.getPhoneNumber()))
				{
					friend.setBlocked(true);
				}
			}
			if(friend != null)
			{
				boolean bFound = false;
				ArrayList<FriendInfo> lsFriendInfos 
				  = MeChatApp.mInstance.getContactList();
				// Contacts with id -1 are matched by phone number, ignoring case; others by
				// customer id. The first match copies the contact's name onto the reply.
				for(int i = 0; i < lsFriendInfos.size(); i ++)
				{
					FriendInfo friendInfo = lsFriendInfos.get(i);
					int iId = friendInfo.getCustomerID();
					if(iId == -1)
					{
						String sPhone = friendInfo.getPhoneNumber();
						if(sPhone.equalsIgnoreCase(friend.getPhoneNumber()))
						{
							bFound = true;
							friend.setName(friendInfo.getName());
							break;
						}
					}
					else if(iId == friend.getCustomerID())
					{
						bFound = true;
						friend.setName(friendInfo.getName());
						break;
					}
				}
				//得到自个儿的信息
				final User stUser = MeChatApp.mInstance.getUser_2();
				if(stUser != null)
				{
					if(stUser.iId == friend.getCustomerID())
					{
						// Returns early, so the user's own profile never goes through
						// setRequestFriend.
						Intent intent= new Intent(this,PersonInfoActivity.class);
						intent.putExtra("action", 1);
						startActivity(intent);
						return true;
					}
				}
				
				Intent intent= new Intent(this,PersonInfoActivity.class);
				if(!bFound)
				{
					FriendInfo myfriend = 
							MeChatApp.mInstance.getFriendByID(2, friend.getCustomerID());
					if(myfriend != null)
					{
						//联系人
						intent.putExtra("action", 3);
					}
					else
					{
						myfriend = new FriendInfo();
						//非联系人
						intent.putExtra("action", 4);
					}
				}
				else
				{
					copyIcon(friend.getIcon());
					intent.putExtra("action", 0);
				}
				// Stored in the app before the activity starts, so the chosen friend is already in
				// place when PersonInfoActivity opens.
				MeChatApp.mInstance.setRequestFriend(friend);
				startActivity(intent);
				return true;
			}
		}
		return true;
	}
	/**
	 * Type 4 redraws the avatar only when it concerns the friend shown here; every type is still
	 * passed to the base class.
	 */
	@Override
    public boolean showMessageTip(int iType, Object msg)
    {
		if(iType == 4 && msg != null)
        {
            FriendInfo friend = (FriendInfo)msg;

            if(friend.getPhoneNumber().equals(friendInfo.getPhoneNumber()))
            {
            	updateAvatar();
            }
        }
        return super.showMessageTip(iType, msg);
    }
	/**
	 * Tries the memory cache first, then the icon file in the friend icon directory, which is
	 * decoded, made oval and cached. Otherwise it shows the default bitmap and posts a delayed
	 * download. The later type 4 tip calls this method again.
	 */
	public void updateAvatar()
    {
        Bitmap bitmap = getBitmapFromMemCache(friendInfo.getIconOnlyName());
        if (bitmap != null)
        {
            imgvRight.setCircleImage(bitmap);
        }
        else
        {
            File file = new File(FriendInfo.getFriendIconDir(), friendInfo.getIconOnlyName());
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                bitmap = CircleImageView.createOvalBitmap(
                                                                this, bitmap);
            }
            if (bitmap != null)
            {
                imgvRight.setCircleImage(bitmap);
                addBitmapToMemoryCache(friendInfo.getIconOnlyName(), bitmap);
            }
            else
            {
                bitmap = MeChatApp.mInstance.getFriendDefaultBg();
                imgvRight.setCircleImage(bitmap);
                Message msg = new Message();
                msg.what = DOWNLOAD_AVATAR;
                msg.obj = friendInfo;
                handler.sendMessageDelayed(msg, 200);
            }
           
        }
    }
	/**
	 * Copies the reply's icon from MatchFriendInfo.fileDirString to the friend icon path, keyed by
	 * the name taken from the URL. It returns early on an empty name, an existing destination or a
	 * missing source; copy errors are only logged.
	 */
	private void copyIcon(String sIcon)
    {
        String sName = Common.getNameFromeUrl(sIcon);
        if(sName == null || sName.length() < 1)
        {
            return;
        }
        String sDes = FriendInfo.getFriendIcon(sName);
        File fileDes = new File(sDes);
        if(fileDes.exists())
        {
            return;
        }
        File fileSrc = new File(MatchFriendInfo.fileDirString, sName);
        if(fileSrc.exists())
        {
            try
			{
				Common.copyFile(fileSrc, fileDes);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
        }
    }

	/**
	 * The back button steps back through WebView history first, and finishes the activity only
	 * when there is no history left.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.imgvBack:
			if (webview_lifestyle.canGoBack()) 
			{
				webview_lifestyle.goBack();
			}
			else
			{
				finish();
			}
			break;
		}
	}

}
