/*
 * Turns each incoming message, given as a RecentInfo and ChatInfo pair, into a status-bar
 * notification, an in-window overlay popup, or both. show() chooses the path from the lock-screen
 * state and the package of the foreground task. It stages the pair in the delay* fields and posts
 * a delayed Handler message. When that message fires, the pair is promoted to the static popu*
 * fields and CreateChatNotity and/or turnOnScreen run. The two overlays are a message toast and a
 * request panel. They share one LayoutParams object, and currView and bShow track which one is
 * attached so closeScreen can remove it. Taps on the overlays or the notification go through
 * GotoChat, onClick or EntryChat, which launch the matching activity and reset the notification
 * count.
 */
package com.ixvidex.user;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.KeyBackLineLayout;
import com.ixvidex.costom.KeyBackLineLayout.WinQuit;
import com.ixvidex.costom.LifeStyleImageView;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.database.SystemDB;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.GovermentOutlineMomentActivity;
import com.ixvidex.mechat.GovernmentPushDealActivity;
import com.ixvidex.mechat.LifeStyleActivity;
import com.ixvidex.mechat.MainActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.mechat.MyRequestLogActivity;
import com.ixvidex.mechat.RequestFriendsActivity;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.more.XiaomiV6;
import com.ixvidex.more.phoneSystem;
import com.ixvidex.music.EventAcitivity;
import com.ixvidex.music.TipsAcitivity;
import com.ixvidex.talk1.R;
import com.ixvidex.tuitorial.TuitorialActivity;
import com.ixvidex.voicecall.CallScreenActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Registered as the click listener only for the two request-panel buttons in initRequest; the
 * toast uses its own anonymous listener.
 */
public class ChatNotify implements OnClickListener{

	/**
	 * Action set on the delete PendingIntent that CreateChatNotity sends to MechatService when the
	 * user dismisses the notification.
	 */
	public static final String NOTIFY_ACTION_DEL = "om.maxitech.mechat.del.notify";
	
	/**
	 * Every notify and cancel in this class uses this single id, so each new notification replaces
	 * the previous one instead of stacking.
	 */
	private final int nId = 100;
	/**
	 * Incremented by CreateChatNotity while a user is logged in. Once it passes 1, the
	 * notification and the toast switch to a summary such as "3 messages", and taps route to the
	 * main entry instead of one chat. recyleNotify, closeNotify and an unlocked turnOnScreen reset
	 * it to 0.
	 */
	private int iNotifyCount = 0;

	/**
	 * This is staged by show() and promoted to popu* only when the delayed message fires.
	 * EntryChat() still reads these fields for the wall types.
	 */
	private RecentInfo delayRecentInfo;
	private ChatInfo delayChatInfo;
	/**
	 * Set by showRequest to the message the panel is showing. onClick reads its iType to decide
	 * what a RecentInfo-tagged button opens.
	 */
	private ChatInfo requestChatInfo;
	/**
	 * Within this class the reference is assigned only when a handler message fires, so it always
	 * describes the item last displayed, not the one last received.
	 */
	public static RecentInfo popuRecentInfo;
	public static ChatInfo popuChatInfo;

	/**
	 * Toast overlay inflated in init; currView points at either this view or viewRequest.
	 */
	private KeyBackLineLayout view;
	/**
	 * SRC_IN keeps source pixels only where the destination is already painted, so
	 * GetRoundedCornerBitmap can clip a picture to an oval.
	 */
	public  static final Xfermode MASK_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private TextView tvNotifyName;
	private TextView tvNotifyContent;
	private TextView tvNotifyDate;
	private LinearLayout lyNotify;
	/**
	 * Oval bitmap created for the notification's large icon, kept so it can be recycled when the
	 * next notification replaces it or when the state is reset.
	 */
	private Bitmap bitmapLarge;
	private WindowManager windowManager; 
	/**
	 * Shared by both overlays. Every show path rewrites flags, gravity, width and height before
	 * calling addView or updateViewLayout.
	 */
	private WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
	private Context context;
	/**
	 * True only while currView is attached to the window manager; closeScreen checks it before
	 * removing the view.
	 */
	private boolean bShow;
	private View currView;

	private long iCurrClickTick = 0;
	private int iClickCount = 0;
	private int iClickViewID = 0;

	/**
	 * Reusable buffer for emoji replacement in CreateChatNotity; it is cleared with setLength(0)
	 * before each use.
	 */
	private StringBuilder sBuilder = new StringBuilder();
	
	/* request friend popu */
	private KeyBackLineLayout viewRequest;
	private TextView tvRequestTitle;
	private TextView tvRequestContext;
	private ImageView imgvRequestTopLog;
	private ImageView imgvRequestLeftLog;
	private LinearLayout lyRequestTitle;
	private recycleCbImageView imgvRequestAvatar;
	private TextView tvRequestName;
	private LinearLayout lyRequest;
	private Button btnRequestLeft;
	private Button btnRequestRight;
	private LifeStyleImageView imgvRequestBanner;

	/**
	 * The builder and both PendingIntents are created once and reused for every later
	 * notification.
	 */
	private Notification.Builder builder;
    private Notification notification;
    private NotificationManager nm;
    private PendingIntent piContent;
    private PendingIntent piDelete;
    /**
     * Default bitmaps decoded lazily on first use and never passed to RecycleBitmap here, so they
     * can be reused as large icons.
     */
    private Bitmap bmpZIppi = null;
	private Bitmap bmpDefaultPerson = null;
	private Bitmap bmpDefaultGroup = null;

	/**
	 * Created at the end of the constructor; all showing and sound work is deferred through it.
	 */
	private Handler handler;
	
	/**
	 * Message codes handled by the constructor's Callback. Before each code is posted, any pending
	 * message with the same code is removed, so a burst collapses into one.
	 */
	public final static int ACTION_SHOW_SOUND = 1;
	public final static int ACTION_CLOSE_POPU = 2;
	public final static int ACTION_SHOW_NOTIFY = 3;
	public final static int ACTION_SHOW_NOTIFY_AND_POPU = 4;
	public final static int ACTION_SHOW_POPU = 5;
	
	/**
	 * True when the toast was shown in lock-screen mode. It then stays until touched or quit.
	 * Otherwise it closes by itself after 4 seconds.
	 */
	private boolean bLockShow;
	/**
	 * The app's own package name, compared against the package of the top task to tell whether the
	 * app is in front.
	 */
	public String sSelfPageName;
	private ActivityManager mActivityManager;

	/**
	 * Plays the message tone for ACTION_SHOW_SOUND; the sound is loaded once in the constructor.
	 */
	private SoundPool soundPool;
	private int iSoundId;

	@Override
	public void onClick(View v) {		
		
		SystemDB.SearchFriendInfo searchFriendInfo = null;
		RecentInfo recentInfo = null;
		Object object = v.getTag();
		if( object != null ){
			if( object instanceof SystemDB.SearchFriendInfo ){
				searchFriendInfo = ((SystemDB.SearchFriendInfo) object);
			}
			else if( object instanceof RecentInfo ){
				recentInfo = ((RecentInfo) object);
			}
		}
		
		switch (v.getId()) {
		// Left button: type 31 opens the request list, type 32 opens a chat with that friend, and
		// a SearchFriendInfo of type 33 only closes the panel.
		case R.id.btnRequestLeft:
			closeScreen();
			if( searchFriendInfo != null ){
				if( searchFriendInfo.iFriendType == 31 ){
					startEntry(false);
					Intent intent=new Intent(context,RequestFriendsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("type", 1);
					context.startActivity(intent);
				}else if( searchFriendInfo.iFriendType == 32 ){
					startEntry(false);
					MeChatApp.mInstance.setCurrFriend(searchFriendInfo.searchfriendInfo);
					Intent intent = new Intent(context, ChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
			else if( recentInfo != null ){
				if( requestChatInfo.iType == 35 ){
					startEntry(false);
					Intent intent = new Intent(context, LifeStyleActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MeChatApp.mInstance.setCurrFriend(recentInfo.friendInfo);
					context.startActivity(intent);
				}
				else if( requestChatInfo.iType == 36 ){
					// The entry activity is launched first only when this page value is 0; the
					// value is also passed on as the "page" extra.
					int Page = MeChatApp.mInstance.getOnUiSocketPage();
					if(  Page == 0 ){
						startEntry(false);
					}
					Intent intent = new Intent(context, GovernmentPushDealActivity.class);
					intent.putExtra("url", recentInfo.sLink);
					intent.putExtra("page", Page);
					intent.putExtra("name", recentInfo.friendInfo.getName());
					intent.putExtra("icon", recentInfo.friendInfo.getIcon());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				else if( requestChatInfo.iType == 37 ){
					 int Page = MeChatApp.mInstance.getOnUiSocketPage();
					 if(  Page == 0 ){
							startEntry(false);
					 }
					 Intent intent = new Intent(context, MyChannelActivity.class);
					 // A wallId of 1 maps to flag 1; any other value maps to flag 0.
					 if(recentInfo.wallId == 1 ){
						 intent.putExtra("flag", 1);
					 }else {
						 intent.putExtra("flag", 0);
					 }
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 context.startActivity(intent);
				}
			}
			break;
		// Right button: type 31 only brings the app forward if it is not already in front, and
		// type 32 opens the person page with action 0. A RecentInfo tag only closes the panel.
		case R.id.btnRequestRight:
			closeScreen();
			if( searchFriendInfo != null ){
				if( searchFriendInfo.iFriendType == 31 ){
					startEntry(true);
				}else if( searchFriendInfo.iFriendType == 32 ){
				   startEntry(false);		
				   MeChatApp.mInstance.setRequestFriend(searchFriendInfo.searchfriendInfo);
				   Intent intent=new Intent(context,PersonInfoActivity.class);
				   intent.putExtra("action", 0);
				   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   context.startActivity(intent);
				}
			}
			break;
		}
		
	}
	
	/**
	 * Decoded once and then cached for the lifetime of this object.
	 */
	public Bitmap getzippiBitmap(){
		if( bmpZIppi == null ){
			bmpZIppi = BitmapFactory.decodeResource(context.getResources(), R.drawable.zipchat_icon_middle);
		}
		return bmpZIppi;
	}
	
	public Bitmap getGroupBitmap(){
		if( bmpDefaultGroup == null ){
			bmpDefaultGroup =  BitmapFactory.decodeResource(context.getResources(), R.drawable.default_group_48);
		}
		return bmpDefaultGroup;
	}
	
	public Bitmap getPersonBitmap(){
		if( bmpDefaultPerson == null ){
			bmpDefaultPerson =  BitmapFactory.decodeResource(context.getResources(), R.drawable.default_person_48);
		}
		return bmpDefaultPerson;
	}
	
	/**
	 * Routes a tap that arrives from outside the overlays, using the pair promoted by the last
	 * handler message. Unlike GotoChat, it ends with recyleNotify, which resets the count and icon
	 * but neither cancels the posted notification nor clears the badge.
	 */
	public void EntryChat(){
		
		if( popuRecentInfo == null || popuChatInfo == null )
			return;
		
		// The friend is resolved by number when missing, so setCurrFriend and the later branches
		// receive the stored friend if one exists.
		if( popuRecentInfo.friendInfo == null ){
			popuRecentInfo.friendInfo = MeChatApp.mInstance.FindFriendByNumber(popuRecentInfo.sNumber);
		}
		
		if( popuChatInfo.iType == 12 
			|| popuChatInfo.iType == 32 ){
			entryNewFriendPage(true);
		}
		else if( popuChatInfo.iType == 31 ){
			entryRequestFriendPage(true);
		}
		else if( popuChatInfo.iType == 33 ){
			Intent intent=new Intent(context,MyRequestLogActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else if( popuChatInfo.iType == 34 ){
			Intent intent=new Intent(context,MyRequestLogActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else if( iNotifyCount <= 1 )
		{
			startEntry(false);
			if(MeChatApp.mInstance.isEventNumber(popuRecentInfo.sNumber))
			{	
				Intent intent = new Intent(context, EventAcitivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if( context != null ){
					context.startActivity(intent);
				}
			}
			else if( MeChatApp.mInstance.isTipsNumber(popuRecentInfo.sNumber) )
			{	
				Intent intent = new Intent(context, TipsAcitivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if( context != null ){
					context.startActivity(intent);
				}
			} 
			else if( MeChatApp.mInstance.isLifeStyleNum(popuRecentInfo.sNumber) ){
				Intent intent = new Intent(context, LifeStyleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
				context.startActivity(intent);
			}
			else if( MeChatApp.mInstance.isWllMessNum(popuRecentInfo.sNumber) ){
				Intent intent = new Intent(context, GovermentOutlineMomentActivity.class);
				GovermentOutlineMomentActivity.photos = delayRecentInfo.photos;
				intent.putExtra("wallId",delayRecentInfo.wallId);
				intent.putExtra("eventId",delayRecentInfo.eventId);
				intent.putExtra("content",delayRecentInfo.sContent);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else if( MeChatApp.mInstance.isApplyResult(popuRecentInfo.sNumber) ){
				Intent intent = new Intent(context, MyChannelActivity.class);
				if( delayRecentInfo.wallId == 1 ){
					intent.putExtra("flag", 1);
				}else {
					intent.putExtra("flag", 0);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else {
				Intent intent = new Intent(context, ChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
				intent.setAction("com.maxitech.entry.notify");
				// For channel messages, the chat record is looked up from the channel number and
				// the sender. It is handed to the app only if it has not been opened yet.
				if(popuRecentInfo.friendInfoChannel != null) {
					ChatRecord stChatRecord = MechatService.getChatRecord(popuRecentInfo.friendInfoChannel.getPhoneNumber(), popuRecentInfo.sNumber,true);
					if (!stChatRecord.bHaveOpened) {
						MeChatApp.mInstance.setChatRecord(stChatRecord);
					}
					intent.putExtra("isChannel", true);
				} else {
					intent.putExtra("isChannel", false);
				}
				
				context.startActivity(intent);
			}
		}
		else {
			// With several pending messages, MainActivity is opened when no friend list is loaded;
			// otherwise the entry activity is opened.
			if( MeChatApp.mInstance.getFriendList() == null ){
				Intent intent = new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				setClearAllIntent( intent );				
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
			else{
				Intent intent = new Intent(context, MechatEntry.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				setClearAllIntent( intent );
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		}
		recyleNotify();
	}
	
	/**
	 * Resets the count and the large-icon bitmap and clears the service's pending friend infos,
	 * but leaves the posted notification and the badge in place.
	 */
	public void recyleNotify(){
		if( bitmapLarge != null )
			MeChatApp.mInstance.RecycleBitmap(bitmapLarge);
		bitmapLarge = null;
		iNotifyCount = 0;
		MechatService.newFriendrecentInfo = null;
		MechatService.friendRequestRecentInfo = null;
	}
	
	/**
	 * MIUI V6 keeps its badge on the notification itself through XiaomiV6, so ShortcutBadger is
	 * reset only on other systems.
	 */
	public void closeNotify(){
        if( !phoneSystem.isMiuiV6() ){
	        ShortcutBadger.with(context).count(0);
        }
		if( nm != null )
			nm.cancel(nId);
		if( bitmapLarge != null )
			MeChatApp.mInstance.RecycleBitmap(bitmapLarge);
		bitmapLarge = null;
		iNotifyCount = 0;
		MechatService.newFriendrecentInfo = null;
		MechatService.friendRequestRecentInfo = null;
	}
	
	/**
	 * The handler is created at the end of the constructor, so a call made before then schedules
	 * nothing.
	 */
	public void playTone(){
		if( handler != null )
			handler.sendEmptyMessageDelayed(ACTION_SHOW_SOUND, 800);
	}
	
	/**
	 * Returns false when either argument is null, or when a type-12 message arrives while the app
	 * is in front; otherwise it returns true. Each branch removes its pending message before
	 * posting, so bursts coalesce. For example, three background messages 200 ms apart produce one
	 * notification 800 ms after the third, showing the third.
	 */
	public boolean show(RecentInfo recentInfo, ChatInfo chatInfo){
		
		boolean bRet = false;
		
		if( recentInfo != null && chatInfo != null ){
			
			bRet = true;
			
			ComponentName   componentinfo;

			// Reads only the top task, so the branch depends on the package of the activity
			// currently in front. An empty list is treated as another app being in front.
			List<ActivityManager.RunningTaskInfo> list =  mActivityManager.getRunningTasks(1);
			componentinfo = list.isEmpty() ? new ComponentName("", "") : list.get(0).topActivity;

			String sName = componentinfo.getPackageName();	
			
			KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// Locked: both the notification and the lock-mode popup fire after 800 ms. Pending
			// tones are dropped because the notification itself carries the default sound.
			if( mKeyguardManager.inKeyguardRestrictedInputMode() ){
				delayRecentInfo = recentInfo;
				delayChatInfo = chatInfo;
				handler.removeMessages(ACTION_SHOW_SOUND);
				handler.removeMessages(ACTION_SHOW_NOTIFY_AND_POPU);
				handler.sendEmptyMessageDelayed(ACTION_SHOW_NOTIFY_AND_POPU, 800);
			}
			else if( sName.equals(sSelfPageName) ){
				// Class name of the foreground activity; a substring test decides whether a chat
				// page is showing.
				String sCalss = componentinfo.getClassName();
				if( chatInfo.iType == 12 )
					return false;
				
				handler.removeMessages(ACTION_SHOW_SOUND);
				// Inside the app there is no notification, so the tone is played here instead.
				handler.sendEmptyMessageDelayed(ACTION_SHOW_SOUND, 800);
				
				// inside the app: popup only for requests or when the chat page isn't on top
				if( chatInfo.iType == 31
					 || chatInfo.iType == 32
					 || chatInfo.iType == 33
					 || chatInfo.iType == 34
					 || !sCalss.contains("ChatActivity") ){
					delayRecentInfo = recentInfo;
					delayChatInfo = chatInfo;
					handler.removeMessages(ACTION_SHOW_POPU);
					handler.sendEmptyMessageDelayed(ACTION_SHOW_POPU, 500);
				}
				
				return true; 
			}
			else {
				// Another app is in front: only the status-bar notification is posted, with no
				// popup and no separate tone.
				delayRecentInfo = recentInfo;
				delayChatInfo = chatInfo;
				handler.removeMessages(ACTION_SHOW_NOTIFY);
				handler.sendEmptyMessageDelayed(ACTION_SHOW_NOTIFY, 800);
			}
		}
	
		return bRet;	
	}
	
	/**
	 * Sets up the toast's default window parameters and listeners, then the request panel. The
	 * constructor assigns the context field before calling this, and initRequest depends on that.
	 */
	public void init(Context context){		
		// Uses the application context, so the overlay is not tied to any activity's lifetime.
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
		// A system-level window type; together with FLAG_SHOW_WHEN_LOCKED it lets the overlay
		// appear above other apps and the lock screen.
		windowManagerParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;  
		windowManagerParams.format = 1;
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Pushes the top-aligned toast 5 pixels down from the top edge.
		windowManagerParams.y = 5;
		
		view = (KeyBackLineLayout) LayoutInflater.from(context).inflate(R.layout.mechat_msg_toast, null);	
		tvNotifyName = (TextView) view.findViewById(R.id.tvNotifyName);
		tvNotifyContent = (TextView) view.findViewById(R.id.tvNotifyContent);
		tvNotifyDate = (TextView) view.findViewById(R.id.tvNotifyDate);
		
		lyNotify = (LinearLayout) view.findViewById(R.id.lyNotify);
		// Tapping the toast body opens the target first and then removes the overlay.
		lyNotify.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				GotoChat();
				closeScreen();
			}
		});
		
		view.setOnWinQuitListen(new WinQuit() {			
			@Override
			public void quit() {
				// A quit from the toast closes it only in lock mode; an unlocked toast closes
				// through its 4-second timer.
				if( bLockShow ){
					closeScreen();
				}
			}
		});
		
		// Consumes every touch on the toast's background and closes it on release or cancel only
		// in lock mode. Unlocked toasts get FLAG_NOT_TOUCH_MODAL in turnOnScreen, so touches
		// outside them reach the apps beneath.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				Common.LogEx("onTouchEvent x:" + x + " y:" + y);

				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (bLockShow) {
						closeScreen();
					}
					break;
				}

				return true;
			}
		});
		initRequest();
	}
	
	/**
	 * Inflates with the context field rather than a parameter, so it must run after the
	 * constructor has assigned the field.
	 */
	private void initRequest(){
		viewRequest = (KeyBackLineLayout) LayoutInflater.from(context).inflate(R.layout.mechat_friend_request_popu, null);

		tvRequestTitle = (TextView) viewRequest.findViewById(R.id.tvRequestTitle);
		tvRequestContext = (TextView) viewRequest.findViewById(R.id.tvRequestContext);
		imgvRequestTopLog = (ImageView) viewRequest.findViewById(R.id.imgvRequestTopLog);
		imgvRequestLeftLog= (ImageView) viewRequest.findViewById(R.id.imgvRequestLeftLog);
		lyRequestTitle = (LinearLayout) viewRequest.findViewById(R.id.lyRequestTitle);
		
		imgvRequestAvatar = (recycleCbImageView)viewRequest.findViewById(R.id.imgvRequestAvatar);
		imgvRequestBanner = (LifeStyleImageView)viewRequest.findViewById(R.id.imgvRequestBanner);
		// When the avatar view reports that its bitmap was recycled, the avatar is redrawn from
		// the FriendInfo stored as the view's tag.
		imgvRequestAvatar.setRecycleCb( new InterfaceImageViewRecycleCb() {			
			@Override
			public void recycleCb(View view) {
				Object object = view.getTag();
				if( object instanceof FriendInfo ){
					UpdateAvater( ( FriendInfo )object );
				}
			}
		} );
		tvRequestName = (TextView) viewRequest.findViewById(R.id.tvRequestName);
		
		lyRequest = (LinearLayout) viewRequest.findViewById(R.id.lyRequest);
		
		btnRequestLeft = (Button) viewRequest.findViewById(R.id.btnRequestLeft);
		btnRequestLeft.setOnClickListener(this);
		btnRequestRight = (Button) viewRequest.findViewById(R.id.btnRequestRight);
		btnRequestRight.setOnClickListener(this);
		
		// Unlike the toast, the panel closes on any quit, locked or not.
		viewRequest.setOnWinQuitListen(new WinQuit() {			
			@Override
			public void quit() {
				closeScreen();
			}
		});

	}
	
	/**
	 * Fills the request panel for types 31, 32, 33, 35, 36 and 37 and shows it centred at full
	 * width. Any other type, or a missing friendInfo, returns false, and turnOnScreen then falls
	 * back to the toast.
	 */
	private boolean showRequest( RecentInfo recentInfo, ChatInfo chatInfo, boolean bFullScreen ){
		
		if( recentInfo == null || chatInfo == null || recentInfo.friendInfo == null ){
			return false;
		}
		
		boolean bRet = true;
		switch (chatInfo.iType) {
		case 31:
			dealInvite(recentInfo);
			break;
		case 32:
			dealAccpetAndDeny(recentInfo,true);
			break;
		case 33:
			dealAccpetAndDeny(recentInfo,false);
			break;
		case 35:
			dealLiveStyle(recentInfo);
			break;
		case 36:
		case 37:
			dealWall(recentInfo);
			break;
		default:
			return false;
		}
		
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int iWidht = (int)( dm.widthPixels - 40 * dm.density );
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowManagerParams.gravity = Gravity.CENTER;
		windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// If the panel is already attached, only its layout is updated. If the toast is attached,
		// it is removed first, because both cannot be shown at once.
		if( currView == viewRequest ){
			if( bShow )
				windowManager.updateViewLayout(viewRequest, windowManagerParams);
			else 
				windowManager.addView(viewRequest, windowManagerParams);
		}
		else{
			if( bShow )
				closeScreen();
			windowManager.addView(viewRequest,windowManagerParams);
		}

		currView = viewRequest;
		bShow = true;
		requestChatInfo = chatInfo;
		// A pending auto-close is cancelled, so the panel stays until a button or a quit closes
		// it.
		handler.removeMessages(ACTION_CLOSE_POPU);
		
		return bRet;
	}
	/**
	 * Tags both buttons with a SearchFriendInfo of type 32 when accepted or 33 when denied.
	 * onClick acts on type 32 for both buttons, while type 33 only closes the panel.
	 */
	private void dealAccpetAndDeny(RecentInfo recentInfo, boolean bAccpet ) {
		
		if( recentInfo == null )
			return;
		
		SystemDB.SearchFriendInfo searchFriendInfo = new SystemDB.SearchFriendInfo();
		// Without a stored friend, a placeholder is built whose name and numbers are all the
		// sender's number.
		if( recentInfo.friendInfo == null ){
			final FriendInfo frInfo = new FriendInfo();
			frInfo.setName(recentInfo.sNumber);
			frInfo.setPhoneNumber(recentInfo.sNumber);
			frInfo.setSrcNumber(recentInfo.sNumber, true);
			frInfo.setZippiUser(true);
			searchFriendInfo.searchfriendInfo = frInfo;
		}
		else
			searchFriendInfo.searchfriendInfo = recentInfo.friendInfo;
		if( bAccpet )
			searchFriendInfo.iFriendType = 32;
		else 
			searchFriendInfo.iFriendType = 33;
		
		if( bAccpet ){
			tvRequestTitle.setText(R.string.STR_CONGRATULATIONS);
			tvRequestContext.setText(R.string.STR_FRIEND_ACCPET_CONTENT);
		}
		else {
			tvRequestTitle.setText(R.string.STR_UNFORTUNATELY);
			tvRequestContext.setText(R.string.STR_FRIEND_DENY_CONTENT);
		}
		// The panel's views are shared by every layout, so each deal method resets the visibility
		// and gravity of the parts it changes.
		tvRequestTitle.setGravity(Gravity.CENTER);
		tvRequestContext.setVisibility(View.VISIBLE);
		
		imgvRequestAvatar.setVisibility(View.VISIBLE);
		tvRequestName.setVisibility(View.VISIBLE);
		imgvRequestBanner.setVisibility(View.GONE);
	
		imgvRequestTopLog.setVisibility(View.VISIBLE);
		imgvRequestLeftLog.setVisibility(View.GONE);
		lyRequest.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lyRequestTitle.getLayoutParams();
		params.gravity = Gravity.CENTER;
		lyRequestTitle.setLayoutParams(params);
		
		btnRequestLeft.setText(R.string.STR_CHAT);
		btnRequestLeft.setTag(searchFriendInfo);
		btnRequestLeft.setVisibility(View.VISIBLE);
		btnRequestRight.setText(R.string.STR_VIEW);
		btnRequestRight.setTag(searchFriendInfo);
		btnRequestRight.setVisibility(View.VISIBLE);
		UpdateAvater(searchFriendInfo.searchfriendInfo);
		
		// The display name falls back to the number when there is no friend or the friend has no
		// name.
		if( recentInfo.friendInfo != null ){
			String sNickName = recentInfo.friendInfo.getName();
			if( sNickName != null ){
				tvRequestName.setText( sNickName );
			}else{
				tvRequestName.setText( recentInfo.sNumber );
			}
		}
		else {
			tvRequestName.setText( recentInfo.sNumber );
		}

	}
	
	/**
	 * Type-31 layout: the title is left-aligned, the left logo is shown, and the avatar row and
	 * context text are hidden. Both buttons carry a SearchFriendInfo of type 31.
	 */
	private void dealInvite(RecentInfo recentInfo) {
		if( recentInfo == null )
			return;
		
		SystemDB.SearchFriendInfo searchFriendInfo = new SystemDB.SearchFriendInfo();
		searchFriendInfo.iFriendType = 31;
		searchFriendInfo.searchfriendInfo = recentInfo.friendInfo;
				
		imgvRequestLeftLog.setVisibility(View.VISIBLE);
		imgvRequestTopLog.setVisibility(View.GONE);
		imgvRequestBanner.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lyRequestTitle.getLayoutParams();
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lyRequestTitle.setLayoutParams(params);
		
		lyRequest.setVisibility(View.GONE);
		
		tvRequestTitle.setText(R.string.STR_REQUEST_FRIEND_TITLE_TIPS);
		tvRequestTitle.setGravity(Gravity.LEFT);
		tvRequestContext.setVisibility(View.GONE);
		
		btnRequestLeft.setTag(searchFriendInfo);
		btnRequestLeft.setText(R.string.STR_VIEW);
		btnRequestLeft.setVisibility(View.VISIBLE);
		btnRequestRight.setTag(searchFriendInfo);
		btnRequestRight.setText(R.string.STR_LATER);
		btnRequestRight.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Wall layout for types 36 and 37: the friend's nickname becomes the title, the message
	 * content fills the name line, and the avatar is hidden.
	 */
	private void dealWall( RecentInfo recentInfo ){
		if( recentInfo == null )
			return;
			
		imgvRequestLeftLog.setVisibility(View.VISIBLE);
		tvRequestName.setVisibility(View.VISIBLE);
		tvRequestName.setText( recentInfo.sContent );
		
		imgvRequestTopLog.setVisibility(View.GONE);
		tvRequestTitle.setVisibility(View.VISIBLE);
		tvRequestTitle.setText(recentInfo.friendInfo.getNickName());
		tvRequestTitle.setGravity(Gravity.LEFT);
		imgvRequestBanner.setVisibility(View.GONE);
		
		imgvRequestAvatar.setVisibility(View.GONE);
		tvRequestContext.setVisibility(View.GONE);
			
		btnRequestLeft.setText(R.string.STR_VIEW);
		// These buttons are tagged with the RecentInfo itself. onClick() then branches on
		// the type of the shown message rather than on the tag.
		btnRequestLeft.setTag(recentInfo);
		btnRequestLeft.setVisibility(View.VISIBLE);
		
		btnRequestRight.setText(R.string.STR_LATER);
		btnRequestRight.setTag(recentInfo);
		btnRequestRight.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Lifestyle layout: the banner comes from the memory cache, keyed by the banner name, or is
	 * loaded from the icon directory. If neither is available, the banner is hidden.
	 */
	private void dealLiveStyle( RecentInfo recentInfo ){
		if( recentInfo == null )
			return;
			
		imgvRequestLeftLog.setVisibility(View.VISIBLE);
		tvRequestName.setVisibility(View.GONE);
		
		imgvRequestTopLog.setVisibility(View.GONE);
		tvRequestTitle.setVisibility(View.VISIBLE);
		tvRequestTitle.setText(recentInfo.friendInfo.getNickName());
		tvRequestTitle.setGravity(Gravity.LEFT);
		imgvRequestBanner.setVisibility(View.VISIBLE);
		
		imgvRequestAvatar.setVisibility(View.GONE);
		tvRequestContext.setVisibility(View.GONE);
	
		String sName = recentInfo.friendInfo.getBannerOnlyName();
		String sPath = FriendInfo.getFriendIconDir();
		Bitmap big = MeChatApp.mInstance.getBitmapFromMemCache(recentInfo.friendInfo.getBannerOnlyName());
		if( big == null ){
			File f = new File(sPath, sName);
			if (f.exists()) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Target size is the screen width minus 40 dp, with height width / 1.7. For
				// example, 1080 px at density 3 gives 1080 − 120 = 960 by 564.
				int iWidht = dm.widthPixels - ( int )( 40 * dm.density + 0.5 );
				int iHeigh = (int) (iWidht / 1.7);
				try {
					big = Common.LoadBitmapSample(f, iWidht, iHeigh);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if( big != null ){
			// Every banner found is put back into the cache under the same key, including one that
			// was just read from it.
			MeChatApp.mInstance.addBitmapToMemoryCache( recentInfo.friendInfo.getBannerOnlyName(), big);
			imgvRequestBanner.setImageBitmap(big);
		}
		else {
			imgvRequestBanner.setVisibility(View.GONE);
		}
		
		btnRequestLeft.setText(R.string.STR_VIEW);
		btnRequestLeft.setTag(recentInfo);
		btnRequestLeft.setVisibility(View.VISIBLE);
		
		btnRequestRight.setText(R.string.STR_LATER);
		btnRequestRight.setTag(recentInfo);
		btnRequestRight.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Groups use their banner URL and others their icon URL; the file name taken from the URL
	 * becomes the cache key. With no URL the group or friend default is returned. If loading
	 * fails, the friend default is used even for a group.
	 */
	private Bitmap getBitamp( Context context, FriendInfo stFriendInfo ){
		
		String sUrl = null;
		String sIcoPath = null;
		if( stFriendInfo.isGroup() ){
			sUrl = stFriendInfo.getBanner();
			if( sUrl != null && sUrl.length() > 0 ){
				sIcoPath = Common.getNameFromeUrl(stFriendInfo.getBanner());
			}
		}
		else {
			sUrl = stFriendInfo.getIcon();
			if( sUrl != null && sUrl.length() > 0 ){
				sIcoPath = Common.getNameFromeUrl(stFriendInfo.getIcon());
			}
		}
		
		Bitmap bmpRet = null;

		if( sIcoPath == null ){
			if( stFriendInfo.isGroup() )
				bmpRet = MeChatApp.mInstance.getGroupDefaultBg();
			else
				bmpRet = MeChatApp.mInstance.getFriendDefaultBg();
		}
		else {
			bmpRet =  Common.getFriendBitmap(context, stFriendInfo, false );
			if( bmpRet == null ){
				bmpRet = MeChatApp.mInstance.getFriendDefaultBg();
			}
			else {
				MeChatApp.mInstance.addBitmapToMemoryCache( sIcoPath, bmpRet);
			}
		}
		
		return bmpRet;
	}
	
	/**
	 * A null friend shows the default friend picture; otherwise the bitmap is resolved using the
	 * toast view's context.
	 */
	private void UpdateAvater(FriendInfo stFriendInfo) {
		if (stFriendInfo == null) {
			imgvRequestAvatar.setImageBitmap(MeChatApp.mInstance.getFriendDefaultBg());
		} else {
			Bitmap bmpRet = getBitamp(view.getContext(), stFriendInfo);
			imgvRequestAvatar.setImageBitmap(bmpRet);
		}
	}
	
	/**
	 * CLEAR_TOP is added only when no call screen exists, so launching the entry activity does not
	 * clear an active call screen from the task.
	 */
	private void setClearAllIntent( Intent intent ){
		if( CallScreenActivity.callScreenActivity == null ){	
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}
	
	/**
	 * With bOpen true, the entry activity is launched only if the app is not already in front.
	 * With false, it is always launched and the tutorial is closed.
	 */
	private void startEntry( boolean bOpen ){

		if( bOpen ){
			ComponentName   componentinfo;
			List<ActivityManager.RunningTaskInfo> list =  mActivityManager.getRunningTasks(1);
			componentinfo = list.isEmpty() ? new ComponentName("", "") : list.get(0).topActivity;
			String sName = componentinfo.getPackageName();	
			if( !sName.equals(sSelfPageName) ){
				Intent intent = new Intent(context, MechatEntry.class);
				setClearAllIntent( intent );
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		else{
			Intent intent = new Intent(context, MechatEntry.class);
			setClearAllIntent( intent );
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			TuitorialActivity.closeTuitorial();
		}
	}
	
	/**
	 * With exactly one unread request, the requester's person page opens with action 3; otherwise
	 * the request list opens.
	 */
	private void entryRequestFriendPage( boolean bNotify ){
		
		if( popuRecentInfo == null || popuChatInfo == null ){		
			return;
		}
		
		startEntry(false);
		if (popuRecentInfo.iUnread == 1 ) {
			MeChatApp.mInstance.setRequestFriend(popuRecentInfo.friendInfo);
			Intent intent = new Intent(context,PersonInfoActivity.class);
			intent.putExtra("action", 3);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else {
			Intent intent=new Intent(context,RequestFriendsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("type", 1);
			context.startActivity(intent);
		}	
	}
	
	/**
	 * With exactly one unread item, a chat with that friend opens directly; otherwise only the
	 * entry activity opens.
	 */
	private void entryNewFriendPage( boolean bNotify ){
		
		if( popuRecentInfo.iUnread == 1  ) {
			startEntry(false);
			
			MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
			
			Intent intent = new Intent(context,ChatActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(popuRecentInfo.friendInfoChannel != null) {
				ChatRecord stChatRecord = MechatService.getChatRecord(popuRecentInfo.friendInfoChannel.getPhoneNumber(), popuRecentInfo.sNumber,true);
				if (!stChatRecord.bHaveOpened) {
					MeChatApp.mInstance.setChatRecord(stChatRecord);
				}		
				intent.putExtra("isChannel", true);
			} else {			
				intent.putExtra("isChannel", false);
			}
			
			intent.setAction("com.maxitech.entry.notify");			
			context.startActivity(intent);
		}
		else {
			Intent intent = new Intent(context, MechatEntry.class);
			setClearAllIntent( intent );
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
	}
	
	
	/**
	 * Handles a tap on the toast body, routing by the type of the promoted message. It ends with
	 * closeNotify, so the posted notification and the badge are cleared too.
	 */
	private void GotoChat(){

		if( popuRecentInfo == null )
			return;
		
		if( popuRecentInfo.friendInfo == null ){
			popuRecentInfo.friendInfo = MeChatApp.mInstance.FindFriendByNumber(popuRecentInfo.sNumber);
		}
	
		// Types 31, 33, 34 and 35 are matched before the chat logic; 12 and 32 go to
		// entryNewFriendPage.
		if( popuChatInfo.iType == 31 ){
			entryRequestFriendPage(false);
		}
		else if( popuChatInfo.iType == 33 ){
			startEntry(false);
			Intent intent=new Intent(context,MyRequestLogActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else if( popuChatInfo.iType == 34 ){
			startEntry(false);
			Intent intent=new Intent(context,MyRequestLogActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else if( popuChatInfo.iType == 35 ){
			startEntry(false);
			Intent intent = new Intent(context, LifeStyleActivity.class);
			MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else {
			
			if( popuChatInfo.iType == 12 
				|| popuChatInfo.iType == 32 )
				entryNewFriendPage(false);
			else {
				// One message opens its own screen, chosen by the sender's number category;
				// several messages open the main or entry activity.
				if( iNotifyCount <= 1 )
				{
					startEntry(false);
					if(MeChatApp.mInstance.isEventNumber(popuRecentInfo.sNumber))
					{	
						Intent intent = new Intent(context, EventAcitivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if( context != null ){
							context.startActivity(intent);
						}
					}
					else if( MeChatApp.mInstance.isTipsNumber(popuRecentInfo.sNumber) )
					{	
						Intent intent = new Intent(context, TipsAcitivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if( context != null ){
							context.startActivity(intent);
						}
					} 
					else if( MeChatApp.mInstance.isLifeStyleNum(popuRecentInfo.sNumber) ){
						Intent intent = new Intent(context, LifeStyleActivity.class);
						MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if( context != null ){
							context.startActivity(intent);
						}
					}
					else {
						MeChatApp.mInstance.setCurrFriend(popuRecentInfo.friendInfo);
						Intent intent = new Intent(context, ChatActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(popuRecentInfo.friendInfoChannel != null) {
							ChatRecord stChatRecord = MechatService.getChatRecord(popuRecentInfo.friendInfoChannel.getPhoneNumber(), popuRecentInfo.sNumber,true);
							if (!stChatRecord.bHaveOpened) {
								MeChatApp.mInstance.setChatRecord(stChatRecord);
							}
							intent.putExtra("isChannel", true);
						} else {
							intent.putExtra("isChannel", false);
						}
						
						if( context != null ){
							context.startActivity(intent);
						}
					}
				}
				else {
					if( MeChatApp.mInstance.getFriendList() == null ){
						Intent intent = new Intent(context, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						setClearAllIntent( intent );				
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					else{
						Intent intent = new Intent(context, MechatEntry.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						setClearAllIntent( intent );
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				}
			}
		}
		closeNotify();
	}
	
	/**
	 * Shows the request panel if showRequest accepts the type; otherwise it shows the message
	 * toast. With bLock true the toast is centred and persistent. With false it sits at the top,
	 * does not take focus and closes after 4 seconds.
	 */
	public void turnOnScreen(RecentInfo recentInfo, ChatInfo chatInfo, boolean bLock){

		if( recentInfo == null || chatInfo == null )
			return;
		
		if( !showRequest( recentInfo, chatInfo, bLock ) ){
			
			// Unlocked popups come only from the in-app path, which never increments the count, so
			// resetting it here keeps the toast showing single-message details.
			if( !bLock )
				iNotifyCount = 0;
			
			if( iNotifyCount <= 1  ) {
				// Type 12 always shows the app name as the title; other types show the friend's
				// name, the event or tips name, or the raw number.
				if( chatInfo.iType != 12) {	
					if( recentInfo.friendInfo == null )	{
						if( MeChatApp.mInstance.isEventNumber(recentInfo.sNumber) )
							tvNotifyName.setText(MeChatApp.mInstance.getEventName() );
						else if ( MeChatApp.mInstance.isTipsNumber(recentInfo.sNumber) ) 
							tvNotifyName.setText(MeChatApp.mInstance.getTipsName());
						else
							tvNotifyName.setText(recentInfo.sNumber);
					}
					else {
						tvNotifyName.setText(recentInfo.friendInfo.getName());
					}
				}
				else {
					tvNotifyName.setText(R.string.app_name);
				}
			}
			else{
				tvNotifyName.setText(R.string.app_name);
			}
			
			if( iNotifyCount <= 1 ){
				switch (chatInfo.iType) {
				case 8:{
					String sText = context.getText(R.string.STR_STICKER_MSG).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 4:{
					String sText = context.getText(R.string.STR_CONTACT_MSG).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 2:{
					String sText = context.getText(R.string.STR_AUDIO).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 1:{
					String sText = context.getText(R.string.STR_PIC).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 38:{
					String sText = context.getText(R.string.STR_FILE).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 12:
				case 31:
				case 32:
				case 33:
				case 34:
				case 36:
				case 37:
				case 35:{
					String sText = recentInfo.sContent;
					tvNotifyContent.setText( sText );
				}break;
				// Plain text is cleared first, then filled with emoji images by ReplaceEmoji; case
				// order does not matter in a Java switch.
				default:{
					String sText = chatInfo.sContent;
					tvNotifyContent.setText( "" );	
					EmojiAdpter.ReplaceEmoji( context, sText, tvNotifyContent, null);
				}break;
				case 39:{
					String sText = context.getText(R.string.STR_LOCATION_EX).toString();
					tvNotifyContent.setText( sText );
				}break;
				case 100:{
					String sText = recentInfo.sContent;
					tvNotifyContent.setText( sText );
				}break;
				}
			}else {
				// Summary text. For example, a count of 3 turns the "%s" in STR_MESSAGE into "3".
				String sText = context.getText(R.string.STR_MESSAGE).toString().replace("%s", String.valueOf(iNotifyCount));
				tvNotifyContent.setText( sText );
			}

			// When switching between lock and unlocked mode, the attached view is removed so it is
			// re-added with the new flags instead of being updated.
			if( bLockShow != bLock ){
				closeScreen();
			}
			
			bLockShow = bLock;
			if( bLock ){
			    DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Lock mode width is the screen width minus 40 dp; for example, 1080 − 40 × 3 =
				// 960 px at density 3.
				int iWidht = (int)( dm.widthPixels - 40 * dm.density );
				windowManagerParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				windowManagerParams.gravity = Gravity.CENTER;
				windowManagerParams.width = iWidht;
				windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				
				tvNotifyDate.setVisibility(View.VISIBLE);
				DateTime dTime = MeChatApp.mInstance.getDateTime();
				tvNotifyDate.setText(dTime.Time(chatInfo.iDate));
			}
			else{
				// NOT_TOUCH_MODAL and NOT_FOCUSABLE let the user keep using the app underneath
				// while the unlocked toast is visible.
				windowManagerParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL 
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
				windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
				tvNotifyDate.setVisibility(View.GONE);
			}
			
			if( currView == view ){
				if( bShow )
				  windowManager.updateViewLayout(view, windowManagerParams);
				else 
				  windowManager.addView(view, windowManagerParams);
			}
			else {
				if( bShow )
				  closeScreen();
				windowManager.addView(view, windowManagerParams);
			}
			
			currView = view;
			bShow = true;
			
			// Any earlier close timer is cancelled so a new toast gets a full 4 seconds. Lock-mode
			// toasts get no timer.
			handler.removeMessages(ACTION_CLOSE_POPU);
			if( !bLockShow )
			  handler.sendEmptyMessageDelayed(ACTION_CLOSE_POPU, 4000);
		}
		
	}

	/**
	 * Clearing the service's pending friend infos here means any close, by button, timer or quit,
	 * drops them.
	 */
	public void closeScreen(){
		if( bShow )
		   windowManager.removeView(currView);
		currView = null;
		bShow = false;
		MechatService.newFriendrecentInfo = null;
		MechatService.friendRequestRecentInfo = null;
	}
	
	
	/**
	 * Output width is min(width, height) and height is the original height. A black oval inset by
	 * 2 px is drawn, and the source is then scaled into a square of that width with SRC_IN. For
	 * example, 100×80 yields an 80×80 oval crop. On any exception the input is returned unchanged.
	 */
	public Bitmap GetRoundedCornerBitmap(Bitmap bitmap)
	{
		Bitmap output = bitmap;
		try {
			int iWidth = bitmap.getWidth();
			int iHeight = bitmap.getHeight();
			int iSrcWidth = iWidth;
			if( iWidth > iHeight )
				iSrcWidth = iHeight;
			
			output = Bitmap.createBitmap(iSrcWidth, bitmap.getHeight(), Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	        
	        final Paint paint = new Paint();  
	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);  
	        paint.setColor(Color.BLACK);
	        
	        RectF rectF = new RectF(2, 2, iSrcWidth - 2, iHeight - 2 );
	        canvas.drawOval(rectF, paint);
	       
	        Rect rect = new Rect(0, 0, iSrcWidth, iSrcWidth );
	        paint.setXfermode(MASK_XFERMODE);
	        Rect rectOriginal = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        canvas.drawBitmap(bitmap, rectOriginal, rect, paint); 
			
		} catch (Exception e) {
			output = bitmap;
		}
		
        return output;
    }

	/**
	 * Order matters: the context and package name are set before init, because initRequest
	 * inflates from the context field. Handler(Callback) binds to the calling thread's Looper, so
	 * the constructor must run on a thread that has one.
	 */
	public ChatNotify(Context context) {
		this.context = context;
		sSelfPageName = context.getPackageName();
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		init(context);
		if( soundPool == null ){
			soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);  
			// SoundPool loads asynchronously, so a tone requested before loading finishes may not
			// play.
			iSoundId = soundPool.load(context, R.raw.music_message, 1);
	    }
		handler = new Handler( new Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
					case ACTION_SHOW_SOUND:
						soundPool.play(iSoundId,1f, 1f, 0, 0, 1);
						break;
					case ACTION_CLOSE_POPU:
						closeScreen();
						break;
					case ACTION_SHOW_NOTIFY:
						// Each show action first promotes the staged pair to popu*, so later taps
						// refer to exactly what was displayed.
						popuRecentInfo = delayRecentInfo;
						popuChatInfo = delayChatInfo;
						CreateChatNotity(delayRecentInfo, delayChatInfo);
						break;
					case ACTION_SHOW_POPU:
						popuRecentInfo = delayRecentInfo;
						popuChatInfo = delayChatInfo;
						turnOnScreen( delayRecentInfo, delayChatInfo, false );
						break;
					case ACTION_SHOW_NOTIFY_AND_POPU:
						popuRecentInfo = delayRecentInfo;
						popuChatInfo = delayChatInfo;
						CreateChatNotity(delayRecentInfo, delayChatInfo);
						// The notification is posted before the popup, so the lock-mode toast
						// already sees the incremented count.
						turnOnScreen(delayRecentInfo, delayChatInfo, true);
						break;
				}
				return false;
			}
		} );
	}

	
	/**
	 * Builds and posts the single status-bar notification. It updates the count, chooses the
	 * content text, title and ticker by type, loads a 48 dp oval large icon for a single message,
	 * sets the badge, and then recycles the previous icon.
	 */
	@SuppressLint("NewApi") 
	private void CreateChatNotity( RecentInfo recentInfo, ChatInfo chatInfo ){
		
		if( chatInfo == null || recentInfo == null )
			return;
		
		if( nm == null ) {
		    nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// The count grows only while a user is logged in; otherwise it stays at 0, so the
		// notification always shows single-message details.
		if( MeChatApp.mInstance.getUser_2() != null && MeChatApp.mInstance.getUser_2().bLogin ){
			iNotifyCount++;
		}
		else{
			iNotifyCount = 0;
		}

		String sContent = "";
		switch (chatInfo.iType) {
		case 8:
			sContent = context.getText(R.string.STR_STICKER_MSG).toString();
			break;
		case 4:
			sContent = context.getText(R.string.STR_CONTACT_MSG).toString();
			break;
		case 2:
			sContent = context.getText(R.string.STR_AUDIO).toString();
			break;
		case 1:
			sContent = context.getText(R.string.STR_PIC).toString();
			break;
		case 38:
			sContent = context.getText(R.string.STR_FILE).toString();
			break;
		case 12:
		case 31:
		case 32:
		case 33:
		case 36:
		case 37:
		case 35:
			sContent = recentInfo.sContent;
			break;
		// Plain text goes through emoji replacement into the shared buffer instead of being used
		// raw.
		default:
			sBuilder.setLength(0);
			EmojiAdpter.ReplaceEmoji( context, chatInfo.sContent, sBuilder);
			sContent = sBuilder.toString();
			break;
		case 39:
			sContent = context.getText(R.string.STR_LOCATION_EX).toString();
			break;
		case 100:
			sContent = recentInfo.sContent;
			break;
		}
		
		String sName = null;
		String sTickerText = "";
		// Types 12, 31, 32 and 33 always show the app name with their own content, even when the
		// count is above 1.
		if( chatInfo.iType == 12
			|| chatInfo.iType == 31
			|| chatInfo.iType == 32
			|| chatInfo.iType == 33 ){
			
			sTickerText = sContent;
			sName = context.getText(R.string.app_name).toString();
		}
		else {
			if( recentInfo.friendInfo == null )	{
				if( MeChatApp.mInstance.isEventNumber(recentInfo.sNumber) )
					sTickerText = MeChatApp.mInstance.getEventName() + ":" + sContent; 
				else if ( MeChatApp.mInstance.isTipsNumber(recentInfo.sNumber) )
					sTickerText = MeChatApp.mInstance.getTipsName() + ":" + sContent;
				else
					sTickerText = recentInfo.sNumber + ":" + sContent;
			}
			else {
				sTickerText = recentInfo.friendInfo.getName() + ":" + sContent;
			}
		
			// Summary mode example: with a count of 4, the title becomes the app name and the
			// content becomes STR_MESSAGE with "%s" replaced by "4".
			if( iNotifyCount <= 1 ){	
				if( recentInfo.friendInfo == null )	{
					if( MeChatApp.mInstance.isEventNumber(recentInfo.sNumber) )
						sName  = MeChatApp.mInstance.getEventName();
					else if ( MeChatApp.mInstance.isTipsNumber(recentInfo.sNumber) )
						sName = MeChatApp.mInstance.getTipsName(); 
					else 
						sName  = recentInfo.sNumber;
				}
				else {
					sName = recentInfo.friendInfo.getName();
				}
			}
			else {
				sName  = context.getText(R.string.app_name).toString();
				sContent = context.getText(R.string.STR_MESSAGE).toString().replace("%s", String.valueOf(iNotifyCount));
			}

		}

		int currentapiVersion = Build.VERSION.SDK_INT;
		Intent intentContent;
		
		// Created once. FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent per action
		// that is reused.
		if( piContent == null ){
			intentContent = new Intent(context, MechatService.class);
		    intentContent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intentContent.setAction("com.maxitech.entry.notify");
			piContent = PendingIntent.getService(context, 0, intentContent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		if( builder == null ){
			builder = new Notification.Builder(context);
		}
		
		Bitmap bmpOld = null;
		if( bitmapLarge != null )
			bmpOld = bitmapLarge;
		
		Bitmap bmpNotify = null;
		// Type 12, and any summary with a count above 1, use the app icon; only single messages
		// try the sender's own picture.
		if( chatInfo.iType == 12 ){
			bmpNotify = getzippiBitmap();
		}
		else if( iNotifyCount <= 1 ){
			FriendInfo friendInfo = recentInfo.friendInfo;
			if( friendInfo == null ){
				// If the friend is not attached to the message, it is looked up in the friend list
				// by phone number.
				if( MeChatApp.mInstance.getFriendList() != null && MeChatApp.mInstance.getFriendList().size() > 0 )
			    for(FriendInfo child:MeChatApp.mInstance.getFriendList())
				{
					if(child.getPhoneNumber().equals(recentInfo.sNumber))
					{
						friendInfo = child;
						break;
					}
				}
			}
			if( friendInfo != null ){
				String sUrl = null;
				boolean bGroupHead = false;
				if( friendInfo.isGroup() ){
					sUrl = FriendInfo.getFriendBanner(friendInfo);
					bGroupHead = true;
				}else{
					sUrl = FriendInfo.getFriendIcon(friendInfo);
				}
				if (sUrl != null && sUrl.length() > 0) {
					File fIcon = new File(sUrl);
					if (fIcon.exists()) {
						try {
							// Icon size is 48 dp in pixels; for example, fDp 3 gives 144 × 144.
							int iWidth = (int) (48 * MeChatApp.mInstance.fDp);
							Bitmap bitNormal = Common.LoadBitmapSample(fIcon, iWidth, iWidth);
							if (bitNormal != null) {
								bmpNotify = CircleImageView.createOvalBitmap(context, bitNormal, iWidth, iWidth,bGroupHead);	
								bitNormal.recycle();
								bitmapLarge = bmpNotify;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// If no picture could be loaded, the default is the app icon when no friend was found,
			// or else the group or person default.
			if( bmpNotify == null ){
				if( friendInfo == null ){
					bmpNotify = getzippiBitmap();
				}
				else if(  friendInfo.isGroup() ){
					bmpNotify = getGroupBitmap();
				}
				else {
					bmpNotify = getPersonBitmap();
				}
			}
		}else {
			bmpNotify = getzippiBitmap();
		}
			
        builder.setContentIntent(piContent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setLargeIcon(bmpNotify);
        // Below API level 20 a different small-icon drawable is used.
        if( currentapiVersion < 20 ){
            builder.setSmallIcon(R.drawable.zipchat_icon_small);
        }
		else {
		    builder.setSmallIcon(R.drawable.zippi_icon_38_nobg);
        }

        if( piDelete == null ){
        	Intent intentDelete = new Intent(context, MechatService.class);
			intentDelete.setAction(NOTIFY_ACTION_DEL);
			piDelete = PendingIntent.getService(context, 0, intentDelete,PendingIntent.FLAG_UPDATE_CURRENT);
        }
		builder.setDeleteIntent(piDelete);
        builder.setContentText(sContent);

		if(recentInfo.friendInfo == null)
		{
			builder.setContentTitle(sName);
			builder.setTicker(sTickerText);
		}
		else
		{
			builder.setContentTitle(sName);
			builder.setTicker(sTickerText);
		}		
		notification = builder.build();
		// Default sound and auto-cancel are added to the built object, after build().
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// MIUI V6 cancels the previous notification first and stores the badge count on the new
		// one; other systems set the launcher badge through ShortcutBadger.
		if( phoneSystem.isMiuiV6() ){
			nm.cancel(nId);
			XiaomiV6.ShowBadge(notification, iNotifyCount);
		}
		else{
	        ShortcutBadger.with(context).count(iNotifyCount);
		}
	    nm.notify(nId, notification);
	    
		// The previous large icon is recycled only after the new notification has been posted.
		if( bmpOld != null )
			MeChatApp.mInstance.RecycleBitmap(bmpOld);
	}
}
