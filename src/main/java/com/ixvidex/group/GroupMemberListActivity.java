package com.ixvidex.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.BannerView;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.EditDialog;
import com.ixvidex.costom.ListViewInScrollView;
import com.ixvidex.costom.ObservableScrollView;
import com.ixvidex.costom.ObservableScrollView.ScrollViewListener;
import com.ixvidex.costom.PersonAvaterImageView;
import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.AlbumsPreviewActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.CollectionPhoto;
import com.ixvidex.mechat.CollectionPhoto.CollectionPhotoResult;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.GovernmentAdapter;
import com.ixvidex.mechat.GroupExitAdminAdapter;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MeChatApp.OnUiSocketListen;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.more.interfaceGroupMemberCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ModifyPersonActivity;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;
import com.nineoldandroids.view.ViewHelper;
import com.polites.android.GestureImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnUiSocketListen is how service events reach this screen, through receivedCallback,
 * both showMessageTip overloads and showPercent. Implementing OnClickListener lets a single
 * onClick switch on view ids handle the edit icons, the popup buttons and the photo chooser.
 */
public class GroupMemberListActivity extends BaseActivity implements OnUiSocketListen, OnClickListener{
	public static final int CHANNEL_UPDATE_ICON = 0;
	public static final int CHANNEL_UPDATE_BANNER = 1;
	public static final int CHANNEL_UPDATE_DESCRIPTION = 2;
	public static final int CHANNEL_UPDATE_WELCOME = 3;
	public static final int CHANNEL_UDPATE_URL = 4;
	/**
	 * These values say which image the photo picker is editing. They are kept in iPhotoPopuType,
	 * written to saved state under "type", and read again by updateCollectionConfig and
	 * updateCollectionPhoto; PHOTO_POPU_NONE means neither of those methods configures anything.
	 */
	public static  final int PHOTO_POPU_NONE = -1;
	public static  final int PHOTO_POPU_AVATER = 0;
	public static  final int PHOTO_POPU_BANNAER = 1;
	/**
	 * These two action ids share the PopuDialog action-id space with POPU_EXIT (0), POPU_DELETE
	 * (1) and POPU_CLEAN_HISTORY (2), because popuTips dispatches on all five in one switch. Any
	 * new id must stay distinct from all of them.
	 */
	public static final int POPU_GROUP_TYPE_REMOVE_ADMIN = 3;
	public static final int POPU_GROUP_TYPE_ADD_ADMIN = 4;

	private TextView tvGroupMembers, tvGroupAdmins;
	private ListView lvMembers, lvAdmin, lvSelectGroup;
	private FriendAdapter adpMembers, adpAdmins;
	private Button btnComfirm;
	private Button btnGroupSelectOk, btnGroupSelectCancel;
	private Button btnGroupRemove, btnGroupRemoveAdmin;
	private Button btnGroupSetAdmin;
	private TextView tvTitle;
	private TextView tvGroupName;
	private TextView tvDiscription;
	private TextView tvMessage;
	private TextView tvUrl;
	private FrameLayout llTitle1;
	private FrameLayout llTitle2;
	private ImageView back_up;
	private ImageView img_back;
	private ImageView imageEdit;
	private ImageView imageEditName;
	private ImageView imageEditDiscription;
	private ImageView imageMessage;
	private ImageView imageUrl;
	private PersonAvaterImageView imgvGroupIcon;
	private ImageView imgvEditGroupIcon;
	private BannerView bannerView;
	private LinearLayout lyChannelDescript;
	private LinearLayout lyName;
	private LinearLayout lyChannelMessage;
	private LinearLayout lyChannelUrl;
	private FrameLayout flChannelIcon;
	private PopupWindow popupExit;
	private GroupExitAdminAdapter groupExitAdminAdapter;
	/**
	 * Set to true at the end of onCreate so that the first onResume skips a reload that onCreate
	 * has just done; onResume then clears it, so every later resume reloads the lists.
	 */
	private boolean bFirst;
	private int iPhotoPopuType = PHOTO_POPU_NONE;	
	private LinearLayout lyPersonParent;
	private PopuDialog popuTips;
	private PopupWindow popupChange;
	private CircleImageView imgvGroupMember;
	private TextView tvTitle_up;
	private TextView tvGroupMemberName;
	private FriendInfo friendInfoPopu;
	private TextView tvPopuTitle;
	private GestureImageView imgvPopu;
	private EditDialog dialog;
	/**
	 * The scroll distance over which the title bar fades in, equal to the measured banner height
	 * minus the measured title bar height. For example, a 400 px banner and a 100 px bar give 300.
	 */
	private int moveHeight;
	private int startY;
	/**
	 * After any call to reGetList these are never null, since empty lists stand in for missing
	 * data. That is why reUpdateListView and the exit button can call size() with no null check.
	 */
	private ArrayList<FriendInfo> lsMember = null;
	private ArrayList<FriendInfo> lsAdmins = null;
	private boolean setByCode = false;
	/**
	 * Recomputed by updateMaster from memberDB.isMaster for the logged-in user. It gates the
	 * long-click member menu and is reported to the list adapters through
	 * interfaceGroupMemberCb.isAdmin().
	 */
	private boolean isMaster = false;
	private FriendInfo groupInfo = null;
	/**
	 * The member whose removal was last requested. The exit path sets it back to null, and
	 * dealGroupCallBack uses null versus non-null to tell a removal reply from an exit reply, both
	 * of which arrive as type 1002.
	 */
	private FriendInfo deleteFriendInfo = null;
	private ObservableScrollView scrollView1;
	
	private View viewPopu;
	private TextView tvAddMoreMembers = null;
	
	final boolean isSimpleMode = true;
	private CircleTransform circleTransform;
	/**
	 * Picasso keeps only a weak reference to a Target, so the preview Target is stored here to
	 * keep it alive until its bitmap arrives.
	 */
	private Target popuTarget;
	
	private final int MENU_ACTION_DELETE = 0;
	/**
	 * These request codes are checked in onActivityResult before anything else, and every other
	 * code is passed to collectionPhoto. The photo result callback acts on request code 3, so
	 * these values must not overlap the codes CollectionPhoto uses.
	 */
	private final int REQUEST_TO_SET_NICKNAME = 5;
	private final int REQUEST_TO_ADD_MEMEBERS = 6;
	private final int REQUEST_TO_DISCRIPT = 7;
	private final int REQUEST_TO_WELCOME = 8;
	private final int REQUEST_TO_URL = 9;	
	/**
	 * Set to true by setButtonName when the current user's number appears in either list, and set
	 * to false by a type 1004 reply. When true, the bottom button exits the group; when false, it
	 * only offers to clear the chat history.
	 */
	private Boolean isGroupMem=false;
	private LinearLayout ll_height;
	private final int POPU_EXIT = 0;
	private final int POPU_DELETE = 1;
	private final int POPU_CLEAN_HISTORY = 2;
	private RelativeLayout rlPhotoTop;
	private PopupWindow popupPic;
	private CollectionPhoto collectionPhoto = null;
	private FrameLayout flRemoveGroup, flGroupRemoveAdmin, flUpgradAdmin;
	/**
	 * Set when the activity is recreated with pending photo state but the app no longer holds a
	 * current group. In that case onCreate returns before building any views, onResume does not
	 * finish the activity, and onActivityResult hands the result to collectionPhoto and then
	 * finishes.
	 */
	private boolean bRestart = false;
	private ChannelInfo channelInfo = null;
	
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_group_info);
		Intent intent = getIntent();
		// This call must come first because it creates collectionPhoto, which the restart branch,
		// reStartActivity and onSaveInstanceState all use. It returns true only when the saved
		// bundle held a pending photo action.
		boolean bSave = initColloctionPhoto(savedInstanceState);
		if(bSave)
		{
			groupInfo = MeChatApp.mInstance.getCurrGroupInfo(); 
			// The activity was restored in the middle of a photo capture, but the current group is
			// gone. The pending photo state is written back into the bundle and the view setup is
			// skipped entirely, so none of the view fields are set on this path.
			if(groupInfo==null)
			{
				bRestart = true;
				collectionPhoto.saveBundle(savedInstanceState);
				return;
			}
		}
		channelInfo = MeChatApp.mInstance.getCurrChannelInfo(); 
		if(intent!=null)
		{
			String sAction = intent.getAction();
			if(sAction!=null)
			{
				// A launch with the preview entry action can carry channel fields as extras, under
				// the same keys that onSaveInstanceState writes. A ChannelInfo is rebuilt from
				// them only when the singleton has none.
				if(sAction.equals("com.maxitech.entry.preview"))
				{
					if(channelInfo==null&&intent.hasExtra("channel_id"))
					{
						channelInfo = new ChannelInfo();
						channelInfo.iId = intent.getIntExtra("channel_id",0);

						channelInfo.sIcon = intent.getStringExtra("channel_icon");
						channelInfo.sBanner = intent.getStringExtra("channel_banner");
						channelInfo.sArca = intent.getStringExtra("channel_arca");
						channelInfo.sIC1 = intent.getStringExtra("channel_IC1");
						channelInfo.sIC2 = intent.getStringExtra("channel_IC2");
						
						channelInfo.sGroupId = intent.getStringExtra("channel_groupid");
						channelInfo.iCategroy = intent.getIntExtra("channel_cate", 0);
						channelInfo.iOwnId = intent.getIntExtra("channel_owner", 0);
					}
				}
			}
		}
		
		
		circleTransform = new CircleTransform(); 
		setPage(11);
		iPhotoPopuType = PHOTO_POPU_NONE;
		
		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
		lyPersonParent=(LinearLayout)findViewById(R.id.lyPersonParent);
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(v);
				GroupMemberListActivity.this.finish();
			}
		});
		
		// The group is read again here because the restore branch above read it only when saved
		// state existed.
		groupInfo = MeChatApp.mInstance.getCurrGroupInfo(); 
		MeChatApp.mInstance.getUser_2();
		if(channelInfo!=null)
		{
			// The group's phone number serves as its id. A channel whose sGroupId names a
			// different group is dropped, so a channel left over from an earlier screen is not
			// shown over this group.
			if(channelInfo.sGroupId!=null&&groupInfo!=null&&!channelInfo.sGroupId.equals(groupInfo.getPhoneNumber()))
				channelInfo = null;
		}
		// finish() does not stop onCreate, but the else branch is skipped, so no views are wired
		// for a missing group.
		if(groupInfo==null)
		{
			finish();
		}else
		{
			boolean bUpdate = false;
			// The group is linked to a channel (iGroupChannelId > 0), but no ChannelInfo is
			// available. A minimal one is built from the group's own fields and published to the
			// app, and a full channel profile request is queued. bUpdate stops the empty-list
			// check below from queuing a second request.
			if(groupInfo.iGroupChannelId>0&&channelInfo==null)
			{
				channelInfo = new ChannelInfo();
				channelInfo.iId = groupInfo.iGroupChannelId;
				channelInfo.sGroupId = groupInfo.getPhoneNumber();
				channelInfo.sTitle = groupInfo.getName();
				channelInfo.sIcon = groupInfo.getIcon();
				channelInfo.sBanner = groupInfo.getBanner();
				channelInfo.sDescript = groupInfo.getSignature();
				channelInfo.iOwnId = groupInfo.iOwnId;
				MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
				mhHandler.sendEmptyMessageDelayed(ACTION_SYN_CHANNEL, 100);
				bUpdate = true;
			}
			// memberDB must be initialised before reGetList reads the normal members and admins
			// from it.
			groupInfo.initGroupDb();		
			reGetList();
			// At most one sync is chosen. A dissolved group only gets a delayed notice. A plain
			// group gets a progress dialog and a full group sync. A channel whose lists are both
			// empty gets a profile request, unless one was already queued above.
			if(groupInfo.isDisolved())
			{
				mhHandler.sendEmptyMessageDelayed(ACTION_SYN_GROUP_IS_DISOLVED, 200);
			}else if(channelInfo==null)
			{
				MeChatApp.mInstance.ShowProgressDialog(this);
				mhHandler.sendEmptyMessageDelayed(ACTION_SYN_GROUP_INFO, 200);			
			}else if(lsMember.size()<1&&lsAdmins.size()<1&&!bUpdate)
			{
				mhHandler.sendEmptyMessageDelayed(ACTION_SYN_CHANNEL, 100);
			}
			tvGroupMembers= (TextView)findViewById(R.id.tvGroupMembers);
			tvGroupAdmins = (TextView)findViewById(R.id.tvGroupAdmins);
			tvGroupName = (TextView)findViewById(R.id.tvName);
			imageEdit = (ImageView)findViewById(R.id.imageEdit);
			imageEditName = (ImageView)findViewById(R.id.imageEditName);
			bannerView = (BannerView)findViewById(R.id.bnvGroup);
			imgvGroupIcon = (PersonAvaterImageView)findViewById(R.id.imgvGroupIcon);
			imgvGroupIcon.setOnClickListener(this);
			imgvEditGroupIcon = (ImageView)findViewById(R.id.imgvEditGroupIcon);
			imgvEditGroupIcon.setOnClickListener(this);
			flChannelIcon = (FrameLayout)findViewById(R.id.flChannelIcon);
			tvDiscription = (TextView)findViewById(R.id.tvDiscription);
			tvDiscription.setOnClickListener(this);
			imageEditDiscription = (ImageView)findViewById(R.id.imageEditDiscription);
			imageEditDiscription.setOnClickListener(this);
			lyChannelDescript = (LinearLayout)findViewById(R.id.lyChannelDescript);
			lyName = (LinearLayout)findViewById(R.id.lyName);
			tvMessage = (TextView)findViewById(R.id.tvMessage);
			imageMessage = (ImageView)findViewById(R.id.imageMessage);
			lyChannelMessage = (LinearLayout)findViewById(R.id.lyChannelMessage);
			tvUrl = (TextView)findViewById(R.id.tvUrl);
			imageUrl = (ImageView)findViewById(R.id.imageUrl);
			lyChannelUrl = (LinearLayout)findViewById(R.id.lyChannelUrl);
			// A plain group shows only the editable name row. A channel hides that row and shows
			// the icon, description, welcome message and URL rows, each filled in from channelInfo
			// right away.
			if(channelInfo==null)
			{
				flChannelIcon.setVisibility(View.GONE);
				lyChannelDescript.setVisibility(View.GONE);
				lyName.setVisibility(View.VISIBLE);
				lyChannelMessage.setVisibility(View.GONE);
				lyChannelUrl.setVisibility(View.GONE);
			}else
			{
				flChannelIcon.setVisibility(View.VISIBLE);
				lyChannelDescript.setVisibility(View.VISIBLE);
				lyName.setVisibility(View.GONE);
				updateIcon(channelInfo.sIcon);
				updateChannelBanner(channelInfo.sBanner);
				updateDescript();
				lyChannelMessage.setVisibility(View.VISIBLE);
				updateMessage();
				lyChannelUrl.setVisibility(View.VISIBLE);
				updateUrl();
			}
			
			// The layout includes the title bar twice: down_title fades in over the banner and
			// up_title appears once the banner has scrolled away. Both contain a view with id
			// llTitle1, so each lookup goes through its own parent.
			llTitle1 = (FrameLayout)findViewById(R.id.down_title).findViewById(R.id.llTitle1);
			llTitle2 = (FrameLayout)findViewById(R.id.up_title).findViewById(R.id.llTitle1);
			llTitle2.setClickable(true);
			tvTitle = (TextView)llTitle1.findViewById(R.id.tvTitle);
			tvTitle_up = (TextView)llTitle2.findViewById(R.id.tvTitle);
			img_back = (ImageView)findViewById(R.id.img_back);
			img_back.setOnClickListener(this);
			back_up= (ImageView)llTitle2.findViewById(R.id.imgvBack);
			back_up.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MeChatApp.mInstance.HideKeyboard(v);
					GroupMemberListActivity.this.finish();
				}
			});
			scrollView1 = (ObservableScrollView)findViewById(R.id.scrollView1);
			ll_height = (LinearLayout)findViewById(R.id.ll_height);
			// setFriendPage needs a non-null groupInfo. It must run after tvGroupMembers and
			// tvGroupAdmins are found, because its final reUpdateListView writes the member counts
			// into them.
			setFriendPage();
			
			// The views have not been laid out yet in onCreate, so they are measured by hand to
			// get heights that can be used now.
			measureView(llTitle1);
			measureView(bannerView);
			moveHeight = bannerView.getMeasuredHeight()-llTitle1.getMeasuredHeight();
			ViewHelper.setAlpha(llTitle1,0);
			llTitle2.setVisibility(View.INVISIBLE);
			
			
			// The button starts disabled. Below it is enabled only for a channel member who is not
			// the owner; for a plain group it stays disabled until showMessageTip handles the
			// group-info reply.
			btnComfirm = (Button)findViewById(R.id.btnExitGroup);
			btnComfirm.setEnabled(false);
			btnComfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For a member there are three cases. If either list is empty, a plain exit
					// confirmation is shown. If the user is the master and the only admin,
					// showPopuExit asks them to pick a successor from the normal members first.
					// Any other member gets the plain confirmation.
					if(isGroupMem){
						if(lsAdmins==null||lsAdmins.size()<1||lsMember==null||lsMember.size()<1){
							popuTips(POPU_EXIT, null);
						}else{
							User stUser = MeChatApp.mInstance.getUser_2();
							boolean bMaster = groupInfo.memberDB.isMaster(stUser.sNumber);
							if(lsAdmins.size()==1&&bMaster){
								showPopuExit();
							}else{
								popuTips(POPU_EXIT, null);
							}							
						}
					}else{
						popuTips(POPU_CLEAN_HISTORY, null);
					}
				}
			});
			if(channelInfo!=null)
			{
				User stUser = MeChatApp.mInstance.getUser_2();
				if(stUser!=null)
				{
					// The channel owner cannot leave their own channel, and an owner id of 0 is
					// treated the same way, so the button stays disabled for both.
					if(stUser.iId==channelInfo.iOwnId||channelInfo.iOwnId==0)
					{
						btnComfirm.setEnabled(false);
					}else
					{
						if(groupInfo.memberDB.isMember(stUser.sNumber))
							btnComfirm.setEnabled(true);
					}
				}
			}
	
			tvAddMoreMembers = (TextView)findViewById(R.id.tvAddMoreMembers);

			// The minimum content height is the screen height plus moveHeight minus the button
			// height, so the scroll view can always scroll far enough to pass the banner. For
			// example, 1920 + 300 - 120 = 2100 px.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			measureView(btnComfirm);
			ll_height.setMinimumHeight((dm.heightPixels)+moveHeight-btnComfirm.getMeasuredHeight());
			updateMaster(false);
			bFirst = true;
			setButtonName();			
			// The down title alpha is 0 up to moveHeight/2 and rises linearly to 1 at moveHeight.
			// With moveHeight 300 and y 225, (225 - 150) * 2 / 300 = 0.5. The up title becomes
			// visible once y reaches moveHeight.
			ScrollViewListener scrollViewListener = new ScrollViewListener(){
				@Override
				public void onScrollChanged(ObservableScrollView scrollView,int x, int y, int oldx, int oldy) {
					startY = y;
					if((moveHeight/2)<=y&&(moveHeight/2)!=y)
					{						
						if((moveHeight/2)<y&&y<moveHeight){
							// The subtraction and the doubling use ints, and the division is done
							// in double only after multiplying by 1.0, so a fractional alpha is
							// not lost to integer division.
							ViewHelper.setAlpha(llTitle1,(float)(((y-moveHeight/2)*2*1.0)/moveHeight));
						}else{
							ViewHelper.setAlpha(llTitle1,(float)1);
						}
					}else{
						ViewHelper.setAlpha(llTitle1,(float)0);
					}
					if(y<=moveHeight&&y!=moveHeight)
					{
						llTitle2.setVisibility(View.INVISIBLE);
					}
					else
					{
						llTitle2.setVisibility(View.VISIBLE);
					}
					
				}
			};
			scrollView1.setScrollViewListener(scrollViewListener);
			// This resumes a photo edit that was in progress when the activity was relaunched with
			// the preview entry action.
			reStartActivity(intent);			
		}		
	}
	
	/**
	 * Applies the crop settings for the selected image type and lets collectionPhoto resume its
	 * pending action. Avatars use a 1:1 crop at 300x300 and banners a 2:1 crop at 640x320, the
	 * same values updateCollectionPhoto uses. Any other type does nothing.
	 */
	private void updateCollectionConfig(int iType)
	{
		switch(iType)
		{
			case PHOTO_POPU_AVATER:
				collectionPhoto.setCanCut(true);
				collectionPhoto.setCutAspect(1,1);
				collectionPhoto.setTitle(getText(R.string.STR_MY_PROFILE).toString());
				collectionPhoto.setCutSize(300, 300);	
				collectionPhoto.reStartActivity(this);
				break;
			case PHOTO_POPU_BANNAER:
				collectionPhoto.setCanCut(true);
				collectionPhoto.setCutAspect(2,1);
				collectionPhoto.setTitle(getText(R.string.STR_PROFILE_BANNER_TITLE).toString());
				collectionPhoto.setCutSize(640, 320);	
				collectionPhoto.reStartActivity(this);
				break;
		}
	}
	
	public void reStartActivity(Intent mIntent)
	{
		if(mIntent!=null)
		{
			String sAction = mIntent.getAction();
			if(sAction!=null&&sAction.equals("com.maxitech.entry.preview"))
			{
				// The photo state is read from the intent's extras. When no "type" extra is
				// present, the type falls back to PHOTO_POPU_NONE and updateCollectionConfig does
				// nothing.
				collectionPhoto.parseSaveInstanceState(mIntent);	
				iPhotoPopuType = mIntent.getIntExtra("type", PHOTO_POPU_NONE);
				updateCollectionConfig(iPhotoPopuType);
			}
		}		
	}
	
	/**
	 * The label ends as delete-history unless the current user's number appears in the member list
	 * or the admin list. In that case it becomes exit-group, or exit-channel in channel mode, and
	 * isGroupMem is set. The user from getUser_2 is dereferenced without a check, so a user must
	 * be logged in.
	 */
	public void setButtonName(){
		FriendInfo friendInfo = MeChatApp.mInstance.getCurrGroupInfo(); 
		User user = MeChatApp.mInstance.getUser_2();
		for(RecentInfo recentInfo:MeChatApp.mInstance.getRecentList()){
			if(recentInfo.sNumber.equals(friendInfo)){
				btnComfirm.setText(R.string.STR_DELETE_HISTORY);
			}
		}
		btnComfirm.setText(R.string.STR_DELETE_HISTORY);
		if(lsMember!=null){		
			for(FriendInfo friendInfo1:lsMember){
				if(friendInfo1.getPhoneNumber().equals(user.sNumber)){
					if(channelInfo==null)
						btnComfirm.setText(R.string.STR_EIXT_GROUP);
					else
						btnComfirm.setText(R.string.STR_EIXT_CHANNEL);
					isGroupMem =true;
				}
			}	
		}
		if(lsAdmins!=null){
			for(FriendInfo friendInfo1:lsAdmins){
				if(friendInfo1.getPhoneNumber().equals(user.sNumber)){
					if(channelInfo==null)
						btnComfirm.setText(R.string.STR_EIXT_GROUP);
					else
						btnComfirm.setText(R.string.STR_EIXT_CHANNEL);
					isGroupMem =true;
				}
			}
		}
	}
	@Override
	protected void onStop() {
		// mService may not be bound yet, so the service's create-group queue is cleared only when
		// the service exists.
		if(mService!=null)
		{
			mService.cleanCreateGroupQuequ();
		}
		super.onStop();
	}		
	/**
	 * Both lists are rebuilt from memberDB, normal members and admins separately. A missing
	 * memberDB or a null result becomes an empty list. Callers run groupInfo.initGroupDb() before
	 * calling this.
	 */
	private void reGetList()
	{
		lsMember = null;
		lsAdmins = null;
		if(groupInfo!=null&&groupInfo.memberDB!=null)
		{
			lsMember = groupInfo.memberDB.getNormalMembers();
			lsAdmins = groupInfo.memberDB.getAdmins();
		}
		if(lsMember==null)
			lsMember = new ArrayList<FriendInfo>();
		if(lsAdmins==null)
			lsAdmins = new ArrayList<FriendInfo>();		
	}
	/**
	 * The adapters created in setFriendPage must exist. Each ListView sits inside the scroll view,
	 * so its height is set from its children to show every row. Each header shows the list size
	 * through a format string, with group or channel wording.
	 */
	private void reUpdateListView()
	{
		String s="";
		adpMembers.updateListView(lsMember);
		ListViewInScrollView.setListViewHeightBasedOnChildren(lvMembers);
		if(channelInfo==null)
			s = String.format(getString(R.string.STR_GROUP_MEMBERS_EX), lsMember.size());
		else
			s = String.format(getString(R.string.STR_CHANNEL_MEMBERS_EX), lsMember.size());
		tvGroupMembers.setText(s);		
		adpAdmins.updateListView(lsAdmins);
		ListViewInScrollView.setListViewHeightBasedOnChildren(lvAdmin);
		if(channelInfo==null)
			s = String.format(getString(R.string.STR_GROUP_ADMINS_EX), lsAdmins.size());
		else
			s = String.format(getString(R.string.STR_CHANNEL_ADMINS_EX), lsAdmins.size());
		tvGroupAdmins.setText(s);	
	}
	/**
	 * The channel title is used first, then the group name. Both title bars get the same text so
	 * they match while one fades into the other.
	 */
	private void updateTitle()
	{
		if(channelInfo!=null)
		{
			tvGroupName.setText(channelInfo.sTitle);
			tvTitle.setText(channelInfo.sTitle + " " + getString(R.string.STR_INFO));
			tvTitle_up.setText(channelInfo.sTitle + " " + getString(R.string.STR_INFO));
		}else if(groupInfo!=null)
		{
			tvGroupName.setText(groupInfo.getName());
			tvTitle.setText(groupInfo.getName()+" "+getResources().getString(R.string.STR_GROUP_INFO));
			tvTitle_up.setText(groupInfo.getName()+" "+getResources().getString(R.string.STR_GROUP_INFO));
			
		}
	}
	
	private void updateDescript()
	{
		if(channelInfo!=null)
		{
			tvDiscription.setText(channelInfo.sDescript);
		}
	}
	private void updateMessage()
	{
		// A null welcome message or URL leaves the previous text in place, while a null
		// description is written through as is.
		if(channelInfo!=null&&channelInfo.sMessage!=null)
		{
			tvMessage.setText(channelInfo.sMessage);
		}
	}
	private void updateUrl()
	{
		if(channelInfo!=null&&channelInfo.sUrl!=null)
		{
			tvUrl.setText(channelInfo.sUrl);
		}
	}
	/**
	 * Only channel mode has an icon. An empty or null source shows the category default. Otherwise
	 * Picasso loads it center-cropped to 300x300 and circle-transformed, with the default shown
	 * while loading and on error. After a new pick the source can be a local file path.
	 */
	private void updateIcon(String sUrl)
	{
		if(channelInfo!=null)
		{
			int iDefaultRes = GovernmentAdapter.getDefaultIcon(channelInfo.iCategroy);
			if(TextUtils.isEmpty(sUrl))
			{
				imgvGroupIcon.setImageResource(iDefaultRes);
			}else
			{
				RequestCreator mCreator = Common.getRequestCreator(this, sUrl);	
				mCreator.centerCrop().resize(300, 300)
				.placeholder(iDefaultRes).error(iDefaultRes)
				.transform(circleTransform).into(imgvGroupIcon);				
			}
		}
	}
	
	/**
	 * Same flow as updateIcon, but for the banner: 640x320, no circle transform, and the
	 * category's default banner.
	 */
	private void updateChannelBanner(String sUrl)
	{
		if(channelInfo!=null)
		{
			int iDefaultRes = GovernmentAdapter.getDefaultBanner(channelInfo.iCategroy);
			if(TextUtils.isEmpty(sUrl))
			{
				bannerView.setImageResource(iDefaultRes);
			}else
			{
				RequestCreator mCreator = Common.getRequestCreator(this, sUrl);	
				mCreator.centerCrop().resize(640, 320)
				.placeholder(iDefaultRes).error(iDefaultRes).into(bannerView);				
			}
		}	
	}
	/**
	 * Only plain groups use this. The cache key is "banner_" plus the file name taken from the
	 * banner URL. It tries the memory cache first, then Common.getBannerBitmap, and caches the
	 * result if found. If neither has the bitmap, a download is queued and the default banner is
	 * shown until a later type 8 or 10047 callback runs this again.
	 */
	private void updateBanner()
	{
		  if (channelInfo== null) {
				if(groupInfo!=null&&groupInfo.getBanner()!=null)
				{
					String sBanner = groupInfo.getBanner();
					sBanner = Common.getNameFromeUrl(sBanner);
					// An empty file name returns at once and leaves whatever image the banner
					// already shows.
					if(sBanner.length()<1)
						return;
					sBanner = "banner_"+sBanner;
					Bitmap bitmap = getBitmapFromMemCache(sBanner);
					if (bitmap == null) {
						bitmap = Common.getBannerBitmap(this, groupInfo);
						if(bitmap!=null)
						{
							addBitmapToMemoryCache(sBanner,bitmap);
						}
					}
					if(bitmap!=null)
					{
						bannerView.setImageBitmap(bitmap);
						return;
					}
					mhHandler.sendEmptyMessageDelayed(ACTION_SYN_BANNER_DOWNLOAD, 100);
				}		 		  								  	
				bannerView.setImageResource(R.drawable.default_group_profilebanner);
			} 
	}
  /**
   * Measures a view before layout. A parent spec of 0 is UNSPECIFIED with size 0, so a fixed
   * layout width stays exact while MATCH_PARENT and WRAP_CONTENT become unbounded. A positive
   * layout height is exact and anything else is unbounded. The caller reads the result with
   * getMeasuredHeight.
   */
  private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
  	/**
  	 * Refreshes the title and banner, reloads the lists only when bUpdate is true, then recomputes
  	 * isMaster. The master gets the edit icons and click handlers, and the early return keeps them
  	 * from being cleared below. Everyone else, or a missing group, has every icon hidden and every
  	 * handler removed, including the group icon tap that onCreate wired.
  	 */
  	private void updateMaster(boolean bUpdate)
	{
		User user = MeChatApp.mInstance.getUser_2();
		if(groupInfo!=null)
		{
			updateTitle();
			updateBanner();
			groupInfo.initGroupDb();
			if(bUpdate)
				reGetList();
			if(groupInfo!=null&&user!=null&&groupInfo.memberDB!=null&&groupInfo.memberDB.isMaster(user.sNumber))
				isMaster = true;
			else
				isMaster = false;
			if(isMaster)
			{
				tvAddMoreMembers.setVisibility(View.VISIBLE);
				tvAddMoreMembers.setOnClickListener(this);
				tvGroupName.setOnClickListener(this);
				imageEditName.setVisibility(View.VISIBLE);
				imageEditName.setOnClickListener(this);
				imageEdit.setVisibility(View.VISIBLE);
				imageEdit.setOnClickListener(this);
				imgvEditGroupIcon.setVisibility(View.VISIBLE);
				imgvGroupIcon.setOnClickListener(this);
				imageEditDiscription.setVisibility(View.VISIBLE);
				tvDiscription.setOnClickListener(this);
				imageMessage.setVisibility(View.VISIBLE);
				imageMessage.setOnClickListener(this);
				tvMessage.setOnClickListener(this);
				imageUrl.setVisibility(View.VISIBLE);
				imageUrl.setOnClickListener(this);
				tvUrl.setOnClickListener(this);
				return;
			}
		}	
		imgvEditGroupIcon.setVisibility(View.GONE);
		imgvGroupIcon.setOnClickListener(null);
		imageEditDiscription.setVisibility(View.GONE);
		tvDiscription.setOnClickListener(null);
		tvGroupName.setOnClickListener(null);
		imageEdit.setVisibility(View.GONE);
		imageEditName.setVisibility(View.GONE);
		tvAddMoreMembers.setVisibility(View.GONE);
		imageMessage.setVisibility(View.GONE);
		imageMessage.setOnClickListener(null);
		tvMessage.setOnClickListener(null);
		imageUrl.setVisibility(View.GONE);
		imageUrl.setOnClickListener(null);
		tvUrl.setOnClickListener(null);
	}
	private void setFriendPage()
	{
		AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
				// The long press is consumed only for the master. For others it returns false so
				// the list treats the press normally. position indexes lsMember directly, which
				// relies on the adapter showing that list in the same order; reUpdateListView
				// passes the current list after every reGetList.
				boolean bConsume = true;
				if(parent==lvMembers)
					Common.LogEx("1");
				if(isMaster)
				{
					FriendInfo friendInfo = lsMember.get(position);
					User user = MeChatApp.mInstance.getUser_2();
					// Masters cannot act on themselves; the toast wording depends on whether this
					// is a group or a channel.
					if(friendInfo.getPhoneNumber().equals(user.sNumber))
					{
						if(channelInfo==null)
						MeChatApp.mInstance.showToast(R.string.STR_CANNOT_REMOVE_YOUSELF);
						else
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_CANNOT_REMOVE_YOUSELF);
					}else
					{
						showPopuChange(friendInfo);
					}
				}else
				{
					bConsume = false;
				}
				return bConsume;
			}					
		};
		
		AdapterView.OnItemLongClickListener onItemLongClickListenerAdmin = new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
				boolean bConsume = true;
				if(parent==lvMembers)
					Common.LogEx("1");
				if(isMaster)
				{
					// Same rules as the member list, but position indexes lsAdmins, the list this
					// adapter was given.
					FriendInfo friendInfo = lsAdmins.get(position);
					User user = MeChatApp.mInstance.getUser_2();
					if(friendInfo.getPhoneNumber().equals(user.sNumber))
					{
						if(channelInfo==null)
						MeChatApp.mInstance.showToast(R.string.STR_CANNOT_REMOVE_YOUSELF);
						else
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_CANNOT_REMOVE_YOUSELF);
					}else
					{
						showPopuChange(friendInfo);
					}
				}else
				{
					bConsume = false;
				}
				return bConsume;
			}					
		};		
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping your own row opens your profile with action 1. A blocked contact only
				// gets the blocked notice. Anyone else becomes the current friend, and this page
				// is closed as the chat screen opens.
				FriendInfo cuFriendInfo = adpMembers.getItem(position);
				User user = MeChatApp.mInstance.getUser_2();
				if(user!=null&&user.sNumber.equals(cuFriendInfo.getPhoneNumber()))
				{
					Intent intent = new Intent(GroupMemberListActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 1);
					startActivity(intent);
				}else
				{
					if(cuFriendInfo.isBlocked())
					{
						popuBlock(0,null);
					}else
					{
						cuFriendInfo.setZippiUser(true);
						finish();
						MeChatApp.mInstance.setCurrFriend(cuFriendInfo);
						startActivity(new Intent(GroupMemberListActivity.this, ChatActivity.class));
					}
				}
			}					
		};	
		AdapterView.OnItemClickListener onItemClickListenerAdmin = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendInfo cuFriendInfo = adpAdmins.getItem(position);
				User user = MeChatApp.mInstance.getUser_2();
				if(user!=null&&user.sNumber.equals(cuFriendInfo.getPhoneNumber()))
				{
					Intent intent = new Intent(GroupMemberListActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 1);
					startActivity(intent);
				}else
				{
					if(cuFriendInfo.isBlocked())
					{
						popuBlock(0,null);
					}else
					{
						cuFriendInfo.setZippiUser(true);
						finish();
						MeChatApp.mInstance.setCurrFriend(cuFriendInfo);
						startActivity(new Intent(GroupMemberListActivity.this, ChatActivity.class));
					}
				}
			}					
		};			
		interfaceGroupMemberCb interfaceGroupMemberCb = new interfaceGroupMemberCb(){
			@Override
			public boolean isNeedDelete() {
				return false;
			}

			@Override
			public void DeleteClick(FriendInfo friendInfo) {
				popuTips(POPU_DELETE, friendInfo);
			}

			@Override
			public boolean isAdmin(FriendInfo friendInfo) {
				boolean bRet = false;
				if(friendInfo==null)
					return bRet;
				if(groupInfo!=null&&groupInfo.memberDB!=null)
					bRet = groupInfo.memberDB.isMaster(friendInfo.getPhoneNumber());
				return bRet;
			}

			@Override
			public boolean isAdmin() {
				return isMaster;
			}

			@Override
			public void onAvatarClick(FriendInfo stFriend) {
				User user = MeChatApp.mInstance.getUser_2();
				if(stFriend.getPhoneNumber().equals(user.sNumber))
				{
					Intent intent = new Intent(GroupMemberListActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 1);
					startActivity(intent);
				}else
				{
					MeChatApp.mInstance.setCurrPreview(stFriend);
					MeChatApp.mInstance.setRequestFriend(stFriend);
					Intent intent = new Intent(GroupMemberListActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 0);
					startActivity(intent);
				}
			}

			@Override
			public void NoneIcon(FriendInfo stFriend) {
				if(mService!=null)
					mService.downLoadAvatar(stFriend);
				
			}						
		};
		// The lists are reloaded here so each adapter starts from current memberDB data and is
		// bound to the same list instance that the long-click handlers index.
		groupInfo.initGroupDb();
		reGetList();
		lvMembers = (ListView)findViewById(R.id.lvMembers);
		lvMembers.setVisibility(View.VISIBLE);
		lvMembers.setOnItemLongClickListener(onItemLongClickListener);
		lvMembers.setOnItemClickListener(onItemClickListener);
		adpMembers = new FriendAdapter(this, lsMember, interfaceGroupMemberCb, 2);
		lvMembers.setAdapter(adpMembers);

		lvAdmin = (ListView)findViewById(R.id.lvAdmin);
		lvAdmin.setVisibility(View.VISIBLE);
		lvAdmin.setOnItemLongClickListener(onItemLongClickListenerAdmin);
		lvAdmin.setOnItemClickListener(onItemClickListenerAdmin);
		adpAdmins = new FriendAdapter(this, lsAdmins, interfaceGroupMemberCb, 2);
		lvAdmin.setAdapter(adpAdmins);
		reUpdateListView();	
	}
	/**
	 * The dialog is stored in the same popuTips field that popuTips() uses. Only the method that
	 * creates it first installs its click listener, and later calls from either method reuse that
	 * dialog and listener.
	 */
	private void popuBlock(int iActionId,Object object)
	{
		if(popuTips==null)
		{
			popuTips = new PopuDialog(this);
			popuTips.setPopuIcon(0);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick(){
				@Override
				public void onClick(boolean bLeft) {
					if(bLeft)
					{
						int iAction = popuTips.getActionId();
						switch(iAction)
						{
						case 0:
							popuTips.dismiss();
							break;
						}				
					}
				}					
			});				
		}
		// Action 0 is the only case. It shows a blocked notice with a single OK button and -1 as
		// the second button.
		switch(iActionId)
		{
		case 0:
			{
				int iTitle = R.string.STR_BLOCKED;
				int iTips = R.string.STR_BLOCKED_TIPS;						
				popuTips.setPopuButton(R.string.STR_OK,-1);
				popuTips.setPopuIconType(2);
				popuTips.setPopuTitle(iTitle);
				popuTips.setTag(object);
				popuTips.setActionId(iActionId);
				popuTips.setPopuText(iTips);
				popuTips.show();
			}
			break;
		}		
	}  	
	@Override
	public void onResume() {
		setPage(11);
		super.onResume();
		// Without a group, the screen closes unless a photo result is still expected (bRestart).
		if(groupInfo==null)
		{
			if(!bRestart)
				finish();
		}
		else 
		{
			// On later resumes another screen may have replaced the app's current group object, so
			// the object with the same id is adopted before the lists are reloaded.
			if(adpMembers != null&&!bFirst && groupInfo!=null)
			{
				FriendInfo friendInfo = MeChatApp.mInstance.getCurrGroupInfo();
				if(friendInfo!=null&&groupInfo.getPhoneNumber().equals(friendInfo.getPhoneNumber()))
					groupInfo = MeChatApp.mInstance.getCurrGroupInfo();
				groupInfo.initGroupDb();
				reGetList();
				reUpdateListView();
			}
			bFirst = false;
		}
	}
	/**
	 * The result code 1 goes back to the caller, then the recent-chat record and the group's
	 * friend entry are deleted, a success toast is shown, and the screen closes.
	 */
	private void removeFromChatList()
	{
		setResult(1);
		MeChatApp.mInstance.DeleteRecentRecord(groupInfo.getPhoneNumber());
		MeChatApp.mInstance.deletefriend(groupInfo);
		if(channelInfo==null)
			MeChatApp.mInstance.show_define_Toast(getResources().getString(R.string.STR_DELETE_HISTORY_SUCC));
		else
			MeChatApp.mInstance.show_define_Toast(getResources().getString(R.string.STR_CHANNEL_DELETE_HISTORY_SUCC));
		
		finish();
	}
	/**
	 * Runs after a confirmed exit, or right away for a dissolved group. It removes the group from
	 * the app's temporary group list and offers to clear the history. The loop breaks right after
	 * removing, so the for-each never advances over a modified list.
	 */
	private void doRealExit()
	{
		if(channelInfo==null)
			MeChatApp.mInstance.showToast(R.string.STR_EIXT_GROUP_SUCC);
		else
			MeChatApp.mInstance.showToast(R.string.STR_EIXT_CHANNEL_SUCC);
		
		List<FriendInfo>lsTmpGroups = MeChatApp.mInstance.getGroupTmpList(); 
		if(lsTmpGroups!=null)
		{
			for (FriendInfo friendInfo : lsTmpGroups) {
				if(friendInfo.getPhoneNumber().equals(groupInfo.getPhoneNumber()))
				{
					lsTmpGroups.remove(friendInfo);
					break;
				}
			}
		}
		popuTips(POPU_CLEAN_HISTORY, null);
		setButtonName();
	}
	/**
	 * Handles replies to membership operations. State 0 is treated as success, 1 as failure, and 4
	 * as no network. Replies for any other group are ignored. Every success replaces memberDB and
	 * refreshes the lists, and updateMaster(bUpdate) at the end reloads them again.
	 */
	public void dealGroupCallBack(int iState,FriendInfo groupFriendInfo,int iType)
	{
		if(groupFriendInfo==null)
			return;
		boolean bUpdate = false;
		if(iState==0)
		{
			boolean isDelete = false;
			if(!groupFriendInfo.getPhoneNumber().equals(groupInfo.getPhoneNumber()))
				return;
			List<FriendInfo>lsFriendInfos = groupFriendInfo.memberDB.getMembers();
			boolean isExit = false;
			// For 1002 the reply list decides what happened. An empty list means we left.
			// Otherwise we left if neither our number nor our source number appears. A removal
			// succeeded if deleteFriendInfo is set and no longer listed. Example: list [A, B] with
			// us not in it and deleteFriendInfo null gives exit. List [us, A] with target C gives
			// a removal toast.
			if(iType == 1002)
			{
				if(lsFriendInfos==null||lsFriendInfos.size()==0)
				{
					isExit = true;
				}else
				{
					User user = MeChatApp.mInstance.getUser_2();
					isExit = true;
					isDelete = true;
					if(deleteFriendInfo==null)
						isDelete = false;
					for (FriendInfo friendInfo : lsFriendInfos) {
						if(friendInfo.getPhoneNumber().equals(user.sNumber)||friendInfo.getSrcNumber().equals(user.sNumber))
							isExit = false;
						if(deleteFriendInfo!=null)
						{
							if(friendInfo.getPhoneNumber().equals(deleteFriendInfo.getPhoneNumber()))
								isDelete = false;
						}
					}
				}
			}else if(iType == 1004)
			{
				isExit = true;
				isGroupMem=false;
			}
			if(groupInfo!=null){
				groupInfo.memberDB = groupFriendInfo.memberDB;
				groupInfo.initGroupDb();
				reGetList();
				reUpdateListView();
				groupInfo.setIconUpdate(true);
				bUpdate = true;
			}
			if(isExit)
			{
				doRealExit();
			}
			else if(isDelete)
			{
				if(channelInfo==null)
					MeChatApp.mInstance.showToast(R.string.STR_GROUP_DELETE_MEMBER_SUCC);
				else
					MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_DELETE_MEMBER_SUCC);
			}
		}else if(iState==1)
		{
			// On failure, deleteFriendInfo tells a failed removal from a failed exit. Only a
			// failed removal refreshes the lists, which redraws rows that may have changed.
			if(iType == 1002)
			{
				if(deleteFriendInfo!=null)
				{
					reUpdateListView();
					MeChatApp.mInstance.showToast(R.string.STR_GROUP_DELETE_MEMBER_FAILURE);
				}
				else
					MeChatApp.mInstance.showToast(R.string.STR_EIXT_GROUP_FAILURE);
			}
		}else if(iState==4)
		{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
        updateMaster(bUpdate);
	}	
	/**
	 * These are mhHandler message ids. ACTION_SYN_GROUP_INFO and ACTION_SYN_BANNER_UPLOAD are also
	 * posted elsewhere as the literals 0 and 4, so changing these values would break those posts.
	 */
	final int ACTION_SYN_GROUP_INFO = 0;
	final int ACTION_SYN_UPDATE_VIEW = 1;
	final int ACTION_SYN_GROUP_IS_DISOLVED = 2;
	final int ACTION_SYN_GROUP_FOKE_EXIT = 3;
	final int ACTION_SYN_BANNER_UPLOAD = 4;
	final int ACTION_SYN_BANNER_DOWNLOAD = 5;
	final int ACTION_SYN_CHANNEL = 6;
	final int ACTION_SYN_CHANNEL_ICON = 7;
	final int ACTION_SYN_CHANNEL_BANNER = 8;
	final int HANDLER_EDIT_MESSAGE = 9;
	/**
	 * The Handler is created during field initialisation, on the thread that builds the activity,
	 * so its callback runs on that thread. Each case that needs mService re-posts itself until the
	 * service is bound, after 100 ms in most cases, 200 ms for group sync, and 1 s for banner
	 * download.
	 */
	@SuppressLint("HandlerLeak")
	Handler mhHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			boolean bHandled = true;
			switch(msg.what)
			{
			case ACTION_SYN_CHANNEL:
				{
					if(mService!=null)
					{
						if(channelInfo!=null)
						{
							// The progress dialog is shown only if the service accepted the
							// request, so a rejected request does not leave a spinner with no
							// reply to clear it.
							if(mService.requestChannelProfile(channelInfo))
							{
								MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
							}
						}
					}else
					{
						mhHandler.sendEmptyMessageDelayed(ACTION_SYN_CHANNEL, 100);	
					}
				}
				break;
			case ACTION_SYN_CHANNEL_ICON:
				{
					if(mService!=null)
					{
						if(channelInfo!=null)
						{
							// msg.obj carries the local file path from the photo callback; 0 marks
							// the icon and 1 the banner in the profile update request. The retry
							// re-posts a copy made with Message.obtain, because the looper
							// recycles the original after dispatch.
							if(mService.requestUpdateChannelProfile(channelInfo,msg.obj.toString(),0))
							{
								MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
							}
						}
					}else
					{
						Message newMsg = Message.obtain(msg);
						mhHandler.sendMessageDelayed(newMsg, 100);	
					}
				}
				break;
			case ACTION_SYN_CHANNEL_BANNER:
				{
					if(mService!=null)
					{
						if(channelInfo!=null)
						{
							if(mService.requestUpdateChannelProfile(channelInfo,msg.obj.toString(),1))
							{
								MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
							}
						}
					}else
					{
						Message newMsg = Message.obtain(msg);
						mhHandler.sendMessageDelayed(newMsg, 100);	
					}
				}
				break;
			case ACTION_SYN_BANNER_UPLOAD:
				{
					if(mService!=null)
					{
						// The upload path comes from the CollectionPhoto save path. Without one,
						// the message is reported as not handled.
						if(collectionPhoto!=null&&collectionPhoto.getSavePath()!=null)
						{
							GroupUpdateBanner groupUpdateBanner = new GroupUpdateBanner();
							groupUpdateBanner.friendInfo = groupInfo;
							groupUpdateBanner.sUploadPath = collectionPhoto.getSavePath().toString();
							mService.uploadGroupBanner(groupUpdateBanner);													
						}else
							bHandled = false;
					}else
					{
						Message newMsg = Message.obtain(msg);
						mhHandler.sendMessageDelayed(newMsg, 100);						
					}
				}
				break;			
			case ACTION_SYN_GROUP_INFO:
				{
					if(mService!=null&&groupInfo!=null)
					{
						// A group sync runs only for a logged-in user when getAvailaleSize() is at
						// least 1. Otherwise the progress dialog is closed and a low-storage toast
						// is shown.
						if(MeChatApp.mInstance.getUser_2().bLogin&&MeChatApp.mInstance.getAvailaleSize()>=1)
							mService.SynGroupFromServer(groupInfo);
						else
						{
							MeChatApp.mInstance.HideProgressDialog();
							MeChatApp.mInstance.showToast(R.string.STR_MEMORY_STORAGE_LOW);
						}
					}else
						mhHandler.sendEmptyMessageDelayed(0, 200);
				}break;
			case ACTION_SYN_BANNER_DOWNLOAD:
			{
				if(mService!=null)
				{
					mService.downLoadBannerIcon(groupInfo);
				}else
					mhHandler.sendEmptyMessageDelayed(ACTION_SYN_BANNER_DOWNLOAD, 1000);						
			}
			break;
			// showMessageTip type 4 debounces this message by removing it and posting it 3 s
			// later, so a burst of avatar updates ends in one refresh of both lists 3 s after the
			// last update.
			case ACTION_SYN_UPDATE_VIEW:
				{
					if(adpMembers!=null)
						adpMembers.notifyDataSetChanged();
					if(adpAdmins!=null)
						adpAdmins.notifyDataSetChanged();
				}
				break;
			case ACTION_SYN_GROUP_IS_DISOLVED:
				{
					if(channelInfo==null)
						MeChatApp.mInstance.showToast(R.string.STR_GROUP_DISOLVED);
					else
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_DISOLVED);
				}
				break;
			// Used when leaving a dissolved group. The exit is applied locally 1.5 s after
			// confirmation, without a server request.
			case ACTION_SYN_GROUP_FOKE_EXIT:
				{
				doRealExit();
				}break;
			case HANDLER_EDIT_MESSAGE:
				// When the service is not bound, a copy is re-posted immediately; when it is
				// bound, this case does nothing.
				if(mService == null)
				{
					Message ms = Message.obtain(msg);
					mhHandler.sendMessage(ms);						
				}
				break;
			default:
				bHandled = false;
				break;
			}
			return bHandled;
		}			
	});	
	@Override
	public void receivedCallback(Object msg) {
		
	}
	@Override
	public boolean showMessageTip(int iType, Object msg) {
		// Type 8 redraws the banner. Type 4 refreshes the members at once and both lists 3 s
		// later, and updates the member popup if it is showing the changed person. Any other type
		// is treated as a group-info reply. The method returns false only when there is no current
		// group or the reply is for another group; otherwise it returns true.
		boolean bConsume = false;
		if(iType==8)
		{
			updateBanner();
		}else if(iType==4)
		{
			if(adpMembers!=null)
			{
				adpMembers.notifyDataSetChanged();
			}			
			mhHandler.removeMessages(ACTION_SYN_UPDATE_VIEW);
			mhHandler.sendEmptyMessageDelayed(ACTION_SYN_UPDATE_VIEW, 3000);
			if(popupChange!=null&&popupChange.isShowing())
			{
				if(msg instanceof FriendInfo&&friendInfoPopu!=null)
				{
					FriendInfo friendInfo = (FriendInfo)msg;
					if(friendInfo.getPhoneNumber().equals(friendInfoPopu.getPhoneNumber())){
						updatePopuFriendIcon(friendInfo);
					}
				}
			}
		}else
		{
			FriendInfo friendInfo = MeChatApp.mInstance.getCurrGroupInfo();
			if(friendInfo == null)
			{
				return bConsume;				
			}else if(msg!=null&&msg instanceof FriendInfo)
			{
				friendInfo = (FriendInfo)msg;
				// A reply for a different group is ignored. For ours, the server's memberDB is
				// adopted and the whole page is redrawn.
				if(!friendInfo.getPhoneNumber().equals(groupInfo.getPhoneNumber()))
					return bConsume;
				MeChatApp.mInstance.HideProgressDialog();
				groupInfo.memberDB =friendInfo.memberDB;
				groupInfo.initGroupDb();
				if(friendInfo.isDisolved())
				{
					if(channelInfo==null)
						MeChatApp.mInstance.showToast(R.string.STR_GROUP_DISOLVED);
					else
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_DISOLVED);
				}
				updateTitle();
				updateBanner();
				reGetList();
				reUpdateListView();
				updateMaster(false);
				setButtonName();
				User stUser = MeChatApp.mInstance.getUser_2();
				// For a channel, the owner or an ownerless channel (owner id 0) keeps the button
				// disabled; every other case, including plain groups, enables it.
				if(stUser!=null&&channelInfo!=null&&(channelInfo.iOwnId==0||channelInfo.iOwnId==stUser.iId))
				{
					btnComfirm.setEnabled(false);
				}else
					btnComfirm.setEnabled(true);
			}
		}
		return true;
	}
	@Override
	public boolean showMessageTip(int iType, int iCallBack, Object msg) {
		// A callback value of 2 means a network failure for any request type. It closes the
		// progress dialog and shows the no-network toast. Every path of this method returns false.
		if(iCallBack==2)
		{
			MeChatApp.mInstance.HideProgressDialog();
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}else
		{
			switch(iType)
			{
			// These five types are membership operations. They go to dealGroupCallBack with the
			// callback value as the state, and the button label is recomputed afterwards.
			case 1000:
			case 1001:
			case 1002:
			case 1003:				
			case 1004:
				if(msg!=null&&msg instanceof FriendInfo)
				{
					dealGroupCallBack(iCallBack,(FriendInfo)msg,iType);
					setButtonName();
				}
				break;
			// For this type msg is a String, and only "success" produces the success toast. The
			// banner is redrawn either way.
			case 10047:
				if(((String)msg).equals("success"))
					MeChatApp.mInstance.showToast(R.string.STR_UPDATE_GROUPBANNER_SUCC);
				updateBanner();
				break;
			case 10106:
				{
					// A non-zero callback only closes the progress dialog. A zero callback whose
					// reply matches both this group's number and this channel's id copies every
					// profile field into channelInfo and groupInfo, then redraws the whole page.
					if(iCallBack!=0)
						MeChatApp.mInstance.HideProgressDialog();
					else
					{
						if(msg!=null)
						{
							FriendInfo info = (FriendInfo)msg;
							if(groupInfo!=null&&info.getPhoneNumber().equals(groupInfo.getPhoneNumber())&&info.iGroupChannelId==channelInfo.iId)
							{
								MeChatApp.mInstance.HideProgressDialog();
								channelInfo.sGroupId = info.getPhoneNumber();
								channelInfo.sIcon = info.getIcon();
								channelInfo.sBanner = info.getBanner();
								channelInfo.sTitle = info.getName();
								channelInfo.sDescript = info.getSignature();								
								channelInfo.iCategroy = info.iCategroy;
								channelInfo.iOwnId = info.iOwnId;
								channelInfo.sMessage = info.getsWelcome();
								channelInfo.sUrl = info.getsUrl();
								
								groupInfo.setName(info.getName());
								groupInfo.setNickName(info.getName());
								groupInfo.setNameEx(info.getName());
								groupInfo.setIcon(info.getIcon());
								groupInfo.setBanner(info.getBanner());
								groupInfo.memberDB = info.memberDB;
								groupInfo.initGroupDb();
								if(info.isDisolved())
								{
									if(channelInfo==null)
										MeChatApp.mInstance.showToast(R.string.STR_GROUP_DISOLVED);
									else
										MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_DISOLVED);
								}
								updateIcon(channelInfo.sIcon);
								updateChannelBanner(channelInfo.sBanner);
								updateDescript();
								updateMessage();
								updateUrl();	
								updateTitle();
								updateBanner();
								reGetList();
								reUpdateListView();
								updateMaster(false);
								setButtonName();
								User stUser = MeChatApp.mInstance.getUser_2();
								if(stUser!=null&&channelInfo!=null&&(channelInfo.iOwnId==0||channelInfo.iOwnId==stUser.iId))
									btnComfirm.setEnabled(false);
								else
									btnComfirm.setEnabled(true);
							}
						}						
					}
				}
				break;	
			case 10110:
				if(channelInfo!=null)
				{
					ChannelInfo info = (ChannelInfo)msg;
					if(info.iId==channelInfo.iId)
					{
						// Both update results redraw from the current channelInfo fields rather
						// than from the reply object. The callback value picks the success or
						// failure toast.
						updateIcon(channelInfo.sIcon);	
						if(iCallBack==0)
							MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_ICON_SUCC);
						else
							MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_ICON_FAIL);							
					}
				}
				break;	
			case 10111:
				if(channelInfo!=null)
				{
					ChannelInfo info = (ChannelInfo)msg;
					if(info.iId==channelInfo.iId)
					{
						updateChannelBanner(channelInfo.sBanner);	
						if(iCallBack==0)
							MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_BANNER_SUCC);
						else
							MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_BANNER_FAIL);							
					}
				}
				break;					
			}		
		}
		return false;
	}
	@Override
	public boolean showPercent(int iId, int iPercent) {
		boolean b = false;
		switch(iId)
		{
		}
		return b;		
	}
	private final int POPU_TWO_BUTTON_LARGE = 3;
	/**
	 * One dialog is created and its listener is installed on first use. Each call sets the title,
	 * text and buttons for its action, stores the action id and the target FriendInfo on the
	 * dialog, and shows it. The listener reads both back when the left (confirm) button is
	 * pressed. An unknown action id returns without showing anything.
	 */
	private void popuTips(int iActionId,FriendInfo friendInfo)
	{
		if(popuTips==null)
		{
			popuTips = new PopuDialog(this);
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick(){
				@Override
				public void onClick(boolean bLeft) {
					if(bLeft)
					{
						int id = popuTips.getActionId(); 
						switch(id)
						{
						case POPU_EXIT:
							if(groupInfo!=null)
							{
								// A dissolved group is left locally after a delay. Otherwise the
								// app's current group is set to this exact object, compared by
								// reference, before the exit request is sent. deleteFriendInfo is
								// cleared so the 1002 reply is read as an exit.
								if(groupInfo.isDisolved())
								{
									MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
									mhHandler.sendEmptyMessageDelayed(ACTION_SYN_GROUP_FOKE_EXIT, 1500);
								}
								else
								{
									MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
									User user = MeChatApp.mInstance.getUser_2();
									FriendInfo grouFriendInfo = MeChatApp.mInstance.getCurrGroupInfo();
									if(grouFriendInfo!=groupInfo)
										MeChatApp.mInstance.setCurrGroupInfo(groupInfo);									
									mService.sendExitGroup(groupInfo.getPhoneNumber(), user.sNumber);
									deleteFriendInfo = null;
								}								
							}							
							break;
						case POPU_DELETE:
							{
								// The target is stored in deleteFriendInfo before the request goes
								// out, so dealGroupCallBack can check whether that member is gone
								// from the reply.
								Object object = popuTips.getTag();
								if(object!=null&&object instanceof FriendInfo&&groupInfo!=null)
								{								
									deleteFriendInfo = (FriendInfo) object;
									MeChatApp.mInstance.ShowProgressDialog(GroupMemberListActivity.this);
									FriendInfo grouFriendInfo = MeChatApp.mInstance.getCurrGroupInfo();
									if(grouFriendInfo!=groupInfo)
										MeChatApp.mInstance.setCurrGroupInfo(groupInfo);
									if(mService!=null)
										mService.sendDeleteMemeber(groupInfo.getPhoneNumber(),deleteFriendInfo.getPhoneNumber());								
								}
							}
							break;
						case POPU_CLEAN_HISTORY:
							{
								removeFromChatList();
							}
							break;
						case POPU_GROUP_TYPE_REMOVE_ADMIN:
						case POPU_GROUP_TYPE_ADD_ADMIN:
							{
								if(mService!=null)
								{
									Object object = popuTips.getTag();
									if(object!=null&&object instanceof FriendInfo)
									{
										FriendInfo info = (FriendInfo)object;
										// The admin requests take a list of numbers; here it holds
										// just the chosen member.
										ArrayList<String>lsFriendInfos = new ArrayList<String>();
										lsFriendInfos.add(info.getPhoneNumber());
										if(id==POPU_GROUP_TYPE_ADD_ADMIN)
											mService.sendGroupSetAdmin(groupInfo.getPhoneNumber(), lsFriendInfos);
										else
											mService.sendGroupRemoveAdmin(groupInfo.getPhoneNumber(), lsFriendInfos);
									}
								}
							}
							break;
						}
					}
				}					
			});				
		}
		switch(iActionId)
		{
		case POPU_EXIT:
			if(channelInfo==null)
			{
				popuTips.setPopuTitle(R.string.STR_EIXT_GROUP);
				popuTips.setPopuText(R.string.STR_GROUP_EXIT_TIP);
			}else
			{
				popuTips.setPopuTitle(R.string.STR_EIXT_CHANNEL);
				popuTips.setPopuText(R.string.STR_CHANNEL_EXIT_TIP);
			}
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);							
			break;
		case POPU_DELETE:
			popuTips.setPopuText(R.string.STR_ASK_MEMBER);
			if(channelInfo==null)
				popuTips.setPopuTitle(R.string.STR_REMOVE_MEMBER);
			else
				popuTips.setPopuTitle(R.string.STR_CHANNEL_REMOVE_MEMBER);
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);	
			break;
		case POPU_CLEAN_HISTORY:
			if(channelInfo==null)
			{
				popuTips.setPopuTitle(R.string.STR_DELETE_GROUP_CHAT_ASK_TITLE);
				popuTips.setPopuText(R.string.STR_DELETE_GROUP_HISTORY_TIPS);
			}
			else
			{
				popuTips.setPopuTitle(R.string.STR_DELETE_CHANNEL_CHAT_ASK_TITLE);
				popuTips.setPopuText(R.string.STR_DELETE_CHANNEL_HISTORY_TIPS);
			}
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			break;
		case POPU_GROUP_TYPE_REMOVE_ADMIN:
			if(channelInfo==null)
			{
				popuTips.setPopuTitle(R.string.STR_REMOVE_GROUP_ADMIN);
				popuTips.setPopuText(R.string.STR_REMOVE_GROUP_ADMIN_TIPS);
			}
			else
			{
				popuTips.setPopuTitle(R.string.STR_REMOVE_CHANNEL_ADMIN);
				popuTips.setPopuText(R.string.STR_REMOVE_CHANNEL_ADMIN_TIPS);
			}
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			break;
		case POPU_GROUP_TYPE_ADD_ADMIN:
			if(channelInfo==null)
			{
				popuTips.setPopuTitle(R.string.STR_ADD_AS_GROUP_ADMIN);
				popuTips.setPopuText(R.string.STR_SET_GROUP_ADMIN_TIPS);
			}
			else
			{
				popuTips.setPopuTitle(R.string.STR_ADD_AS_CHANNEL_ADMIN);
				popuTips.setPopuText(R.string.STR_SET_CHANNEL_ADMIN_TIPS);
			}
			popuTips.setPopuIconType(POPU_TWO_BUTTON_LARGE);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			break;
		default:
			return;
		}			
		// The exit and clean-history prompts pass null, so the tag is cleared and the stale target
		// from an earlier delete or admin prompt is not kept.
		popuTips.setTag(friendInfo);
		popuTips.setActionId(iActionId);
		popuTips.show();
	}

	private static String PHOTO_HEARD = "photo_";
	/**
	 * The popup is built once. Its preview views and dismiss listener are wired only if a channel
	 * is set when it is built. A plain group only shows the bottom chooser. A channel shows the
	 * current icon or banner full screen, placed with showAsDropDown at minus the parent's height
	 * so it starts at the parent's top. The down title is hidden until the popup closes.
	 */
	private void showPopuPhoto(int iType)
	{
		if(popupPic==null)
		{
			viewPopu = LayoutInflater.from(this).inflate(R.layout.mechat_person_photo_edit, null);
	 		popupPic = new PopupWindow(viewPopu,
	 				 LayoutParams.MATCH_PARENT,
	 				 LayoutParams.MATCH_PARENT);
	        popupPic.setOutsideTouchable(true);
	        Drawable drawable = getResources().getDrawable(android.R.color.transparent);
	        popupPic.setBackgroundDrawable(drawable);
	        popupPic.setOutsideTouchable(true);
	        popupPic.setFocusable(true);

	        if(channelInfo!=null)
	        {
		        tvPopuTitle = (TextView)viewPopu.findViewById(R.id.tvPopuTitle);
		        imgvPopu = (GestureImageView)viewPopu.findViewById(R.id.imgvPopu);
		        imgvPopu.setOnClickListener(this);
		        imgvPopu.setRecycle(false);
		        rlPhotoTop = (RelativeLayout)viewPopu.findViewById(R.id.rlPhotoTop);
		        popupPic.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss() {
						tvTitle.setVisibility(View.VISIBLE);
					}					
				});		        
	        }
	        Button btnFromCamera = (Button)viewPopu.findViewById(R.id.btnFromCamera);
	        btnFromCamera.setOnClickListener(this);
	        Button btnFromAlbums = (Button)viewPopu.findViewById(R.id.btnFromAlbums);
	        btnFromAlbums.setOnClickListener(this);
	        Button btnFromCancel = (Button)viewPopu.findViewById(R.id.btnFromCancel);
	        btnFromCancel.setOnClickListener(this);	 	      
	        ImageView back=(ImageView)viewPopu.findViewById(R.id.photo_deit_back);
	        back.setOnClickListener(this);
		}
        
        if(channelInfo==null)
       	 popupPic.showAtLocation(lyPersonParent, Gravity.BOTTOM, 0, 0);
        else
	        switch(iType)
	        {
		        case PHOTO_POPU_AVATER:	
		        	viewPopu.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
			        rlPhotoTop.setVisibility(View.VISIBLE);
					tvPopuTitle.setVisibility(View.VISIBLE);
					tvPopuTitle.setText(R.string.STR_PROFILE_IMAGE_TITLE);
					imgvPopu.setVisibility(View.VISIBLE);
					// Each Picasso callback hands its bitmap or drawable to the GestureImageView,
					// so the placeholder, the error image and the loaded image are all shown the
					// same way.
					Target mTarget = new Target()
					{
						@Override
						public void onBitmapLoaded(Bitmap bitmap,Picasso.LoadedFrom from) {
							imgvPopu.reload(bitmap);
						}				
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							imgvPopu.reload(errorDrawable);
						}
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							imgvPopu.reload(placeHolderDrawable);
						}	            	
					};
					popuTarget = mTarget;
					int iDefaultRes = GovernmentAdapter.getDefaultIcon(channelInfo.iCategroy);
					if(TextUtils.isEmpty(channelInfo.sIcon))
					{
						imgvPopu.setImageResource(iDefaultRes);
					}else
					{
						Common.getRequestCreator(this, channelInfo.sIcon).centerCrop().resize(300, 300)
						.transform(circleTransform).placeholder(iDefaultRes).error(iDefaultRes).into(mTarget);							
					}
					int fTop = lyPersonParent.getHeight();	
					popupPic.showAsDropDown(lyPersonParent,0,-fTop);
					tvTitle.setVisibility(View.GONE);
		        	break;
		        case PHOTO_POPU_BANNAER:
		        	viewPopu.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
			        rlPhotoTop.setVisibility(View.VISIBLE);
					tvPopuTitle.setVisibility(View.VISIBLE);
					tvPopuTitle.setText(R.string.STR_PROFILE_BANNER_TITLE);
					imgvPopu.setVisibility(View.VISIBLE);
					Target mTarget1 = new Target()
					{
						@Override
						public void onBitmapLoaded(Bitmap bitmap,Picasso.LoadedFrom from) {
							imgvPopu.reload(bitmap);
						}				
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							imgvPopu.reload(errorDrawable);
						}
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							imgvPopu.reload(placeHolderDrawable);
						}	            	
					};
					popuTarget = mTarget1;
					int iDefaultRes1 = GovernmentAdapter.getDefaultBanner(channelInfo.iCategroy);
					if(TextUtils.isEmpty(channelInfo.sBanner))
					{
						imgvPopu.setImageResource(iDefaultRes1);
					}else
					{
						Common.getRequestCreator(this, channelInfo.sBanner).centerCrop().resize(640, 320)
						.placeholder(iDefaultRes1).error(iDefaultRes1).into(mTarget1);							
					}
					int fTop1 = lyPersonParent.getHeight();	
					popupPic.showAsDropDown(lyPersonParent,0,-fTop1);
					tvTitle.setVisibility(View.GONE);
		        	break;
		        default:
		        	break;
	        }
	}	       
	
	/**
	 * Chooses a new save file named "photo_" plus a generated UUID plus ".jpg" in the friend icon
	 * directory, and applies the crop settings for the current image type. With no type selected
	 * it returns false and leaves the save path unchanged. It must run before the camera or
	 * gallery starts so the result lands in the new file.
	 */
	public boolean updateCollectionPhoto()
	{
		boolean bOk = true;
		File fileUoload = null;
		String sName = PHOTO_HEARD + Common.generateUUID()+".jpg";
		switch(iPhotoPopuType)
		{
			case PHOTO_POPU_AVATER:
				fileUoload = new File(FriendInfo.getFriendIconDir(),sName);
				collectionPhoto.setCanCut(true);
				collectionPhoto.setCutAspect(1,1);
				collectionPhoto.setTitle(getText(R.string.STR_MY_PROFILE).toString());
				collectionPhoto.setCutSize(300, 300);
				break;
			case PHOTO_POPU_BANNAER:
				fileUoload = new File(FriendInfo.getFriendIconDir(),sName);
				collectionPhoto.setCanCut(true);
				collectionPhoto.setCutAspect(2,1);
				collectionPhoto.setTitle(getText(R.string.STR_PROFILE_BANNER_TITLE).toString());
				collectionPhoto.setCutSize(640, 320);
				break;
			default:
				return false;
		}
		collectionPhoto.setSavePath(fileUoload);
		return bOk;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tvAddMoreMembers:
			// getMembers counts the whole group, so a group with 100 or more members gets the
			// limit toast instead of the add screen.
			List<FriendInfo> lsInfos = groupInfo.memberDB.getMembers();
			if(lsInfos.size()>=100)
			{
				MeChatApp.mInstance.showToast(R.string.STR_ENTER_GROUP_TIPS2);
				return;
			}
			MeChatApp.mInstance.setCurrGroupInfo(groupInfo);
			Intent intent = new Intent(this, GroupAddActivity.class);
			if(channelInfo!=null)
				intent.putExtra("isChannel", true);
			startActivityForResult(intent, REQUEST_TO_ADD_MEMEBERS);
			break;
		case R.id.tvName:
		case R.id.imageEditName:
			{
				Intent mIntent = new Intent(this, ModifyPersonActivity.class);
				// A plain group edits the group nickname, while a channel publishes channelInfo to
				// the app so the edit screen can read it and then edits the channel name.
				if(channelInfo==null)
					mIntent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_GROUP_NICKNAME);
				else
				{
					MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
					mIntent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_CHANNEL_NAME);
				}
				startActivityForResult(mIntent, REQUEST_TO_SET_NICKNAME);
			}
			break;
		case R.id.btnGroupSelectOk			:
			// The chooser is dismissed before the selection is read, so a missing selection shows
			// a toast and the user has to start the exit again. The chosen member's number is sent
			// as the new admin.
			popupExit.dismiss();
			if(groupExitAdminAdapter!=null)
			{
				FriendInfo friendInfo = groupExitAdminAdapter.getSelectItem();
				if(friendInfo==null)
				{
					if(channelInfo==null)
						MeChatApp.mInstance.showToast(R.string.STR_SELECT_NEW_ADMIN);
					else
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_SELECT_NEW_ADMIN);
					return;
				}
				if(mService!=null)	
				{
					ArrayList<String> lsFriendInfos = new ArrayList<String>();
					lsFriendInfos.add(friendInfo.getPhoneNumber());
					mService.sendGroupDelAdminSetNew(groupInfo.getPhoneNumber(),lsFriendInfos);
				}
			}			
			break;
		case R.id.btnGroupSelectCancel		:
			popupExit.dismiss();
			break;
		case R.id.imageEdit:
			iPhotoPopuType = PHOTO_POPU_BANNAER;
			showPopuPhoto(iPhotoPopuType);
			break;
		case R.id.imgvGroupIcon:
		case R.id.imgvEditGroupIcon:
			iPhotoPopuType = PHOTO_POPU_AVATER;
			showPopuPhoto(iPhotoPopuType);
			break;		
		case R.id.img_back:
			finish();
			break;
		case R.id.tvDiscription:
		case R.id.imageEditDiscription:
			{
				// Each channel text edit publishes channelInfo first, then opens the edit screen
				// with its own request code. onActivityResult redraws that one field when the
				// screen returns RESULT_OK.
				MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
				Intent mIntent = new Intent(this, ModifyPersonActivity.class);
				mIntent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_CHANNEL_DISCRIPT);
				startActivityForResult(mIntent, REQUEST_TO_DISCRIPT);
			}
			break;
		case R.id.tvUrl:
		case R.id.imageUrl:
			{
				MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
				Intent mIntent = new Intent(this, ModifyPersonActivity.class);
				mIntent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_CHANNEL_URL);
				startActivityForResult(mIntent, REQUEST_TO_URL);
			}
			break;
		case R.id.tvMessage:
		case R.id.imageMessage:
			{
				MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
				Intent mIntent = new Intent(this, ModifyPersonActivity.class);
				mIntent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_CHANNEL_WELCOME);
				startActivityForResult(mIntent, REQUEST_TO_WELCOME);
			}
			break;
		// Each member-menu button closes the menu and opens the matching confirmation for
		// friendInfoPopu, the member the menu was opened for.
		case R.id.btnGroupRemove			:
			popupChange.dismiss();
			popuTips(POPU_DELETE, friendInfoPopu);
			break;
		case R.id.btnGroupRemoveAdmin			:
			popupChange.dismiss();
			popuTips(POPU_GROUP_TYPE_REMOVE_ADMIN, friendInfoPopu);
			break;
		case R.id.btnGroupSetAdmin		:
			popupChange.dismiss();
			popuTips(POPU_GROUP_TYPE_ADD_ADMIN, friendInfoPopu);
			break;
		case R.id.btnGroupCancel			:
			popupChange.dismiss();
			break;
		case R.id.photo_deit_back:
			collectionPhoto.clearAction();
			popupPic.dismiss();
			break;
		case R.id.imgvPopu:
			if(channelInfo!=null)
			{
				// The view's tag holds the local path of a newly picked image; when there is none,
				// the channel's stored URL is used. Action 1 previews the icon and action 2 the
				// banner.
				Intent intentPreview = new Intent(this, AlbumsPreviewActivity.class);
				Object object = null;
				if(iPhotoPopuType == PHOTO_POPU_AVATER)
				{
					object = imgvGroupIcon.getTag();
					if(object!=null)
						intentPreview.putExtra("path", object.toString());
					else
						intentPreview.putExtra("path", channelInfo.sIcon);
					intentPreview.putExtra("action", 1);
					intentPreview.putExtra("channelCate", channelInfo.iCategroy);
				}else
				{
					object = bannerView.getTag();
					if(object!=null)
						intentPreview.putExtra("path", object.toString());
					else
						intentPreview.putExtra("path", channelInfo.sBanner);
					intentPreview.putExtra("action", 2);
					intentPreview.putExtra("channelCate", channelInfo.iCategroy);
				}
				intentPreview.putExtra("isUrl", true);
				startActivity(intentPreview);
			}
			break;
		// The save path and crop settings must be set before the camera or gallery starts, so
		// updateCollectionPhoto runs first.
		case R.id.btnFromCamera:
			popupPic.dismiss();
			updateCollectionPhoto();
			collectionPhoto.startCamera(this);
			break;
		case R.id.btnFromAlbums:
			popupPic.dismiss();
			updateCollectionPhoto();
			collectionPhoto.startGallery(this);
			break;
		case R.id.btnFromCancel:
			collectionPhoto.clearAction();
			popupPic.dismiss();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_TO_URL)
		{
			if(resultCode==Activity.RESULT_OK)
				updateUrl();
		}else if(requestCode == REQUEST_TO_WELCOME)
		{
			if(resultCode==Activity.RESULT_OK)
				updateMessage();
		}else if(requestCode == REQUEST_TO_SET_NICKNAME)
		{
			if(resultCode==Activity.RESULT_OK)
				updateTitle();
		}else if(requestCode == REQUEST_TO_ADD_MEMEBERS)
		{
			// the add-members result is left unhandled
		}else if(requestCode == REQUEST_TO_DISCRIPT)
		{
			if(resultCode==Activity.RESULT_OK)
				updateDescript();
		}else
		{
			// Any request code not handled above is a photo result. When the activity was
			// recreated only to receive it (bRestart), no views were built, so the screen closes
			// after collectionPhoto has handled the result.
			Uri uriSrc = null;
			if(data!=null)
			{
				uriSrc = data.getData();
			}
			collectionPhoto.onActivityResult(this,requestCode,resultCode,uriSrc,bRestart);
			if(bRestart)
				finish();
			bRestart = false;	
		}
	}
	/**
	 * The popup is built once and friendInfoPopu is updated on each call. A target who is master
	 * gets the remove-admin row. In channel mode, a target who is not master gets the upgrade row.
	 * The channel owner, or any member of an ownerless channel, gets no action rows, only Cancel.
	 */
	private void showPopuChange(FriendInfo friendInfo)
	{
		if(friendInfo!=null)
		{
			if(popupChange==null)
			{
		        View view = LayoutInflater.from(this).inflate(R.layout.mechat_group_popu_set, null);
			 	popupChange = new PopupWindow(view,
			 			LayoutParams.MATCH_PARENT,
			 			LayoutParams.MATCH_PARENT);
			 	popupChange.setOutsideTouchable(true);
			    Drawable drawable = getResources().getDrawable(android.R.color.transparent);
			    popupChange.setBackgroundDrawable(drawable);
			    popupChange.setOutsideTouchable(true);
			    popupChange.setFocusable(true);
			    btnGroupRemove = (Button) view.findViewById(R.id.btnGroupRemove);
			    btnGroupRemove.setOnClickListener(this);
			    
			    btnGroupRemoveAdmin = (Button) view.findViewById(R.id.btnGroupRemoveAdmin);
			    btnGroupRemoveAdmin.setOnClickListener(this);
			    flGroupRemoveAdmin = (FrameLayout) view.findViewById(R.id.flGroupRemoveAdmin);
			    flRemoveGroup = (FrameLayout) view.findViewById(R.id.flRemoveGroup);
			    flUpgradAdmin = (FrameLayout) view.findViewById(R.id.flUpgradAdmin);
			    
			    btnGroupSetAdmin = (Button) view.findViewById(R.id.btnGroupSetAdmin);
			    btnGroupSetAdmin.setOnClickListener(this);
			    
			    Button btnGroupCancel = (Button) view.findViewById(R.id.btnGroupCancel);
			    btnGroupCancel.setOnClickListener(this);
			    tvGroupMemberName = (TextView) view.findViewById(R.id.tvGroupMemberName);
			    imgvGroupMember = (CircleImageView) view.findViewById(R.id.imgvGroupMember);
			}
			friendInfoPopu = friendInfo;
			if(groupInfo!=null&&groupInfo.memberDB!=null)
			{
				boolean bMaster = groupInfo.memberDB.isMaster(friendInfoPopu.getPhoneNumber());
				if(bMaster)
				{
					flGroupRemoveAdmin.setVisibility(View.VISIBLE);
					if(channelInfo!=null)
						flUpgradAdmin.setVisibility(View.GONE);
				}
				else
				{
					flGroupRemoveAdmin.setVisibility(View.GONE);
					if(channelInfo!=null)
						flUpgradAdmin.setVisibility(View.VISIBLE);
				}
			}else
			{
				flGroupRemoveAdmin.setVisibility(View.GONE);
				if(channelInfo!=null)
					flUpgradAdmin.setVisibility(View.VISIBLE);
			}
			flRemoveGroup.setVisibility(View.VISIBLE);
			if(channelInfo==null)
			{
			    btnGroupRemove.setText(R.string.STR_REMOVE_FROM_GROUP_POPU);
			    btnGroupRemoveAdmin.setText(R.string.STR_REMOVE_GROUP_ADMIN);
			    btnGroupSetAdmin.setText(R.string.STR_ADD_AS_GROUP_ADMIN);	
				
			}else
			{
			    btnGroupRemove.setText(R.string.STR_REMOVE_FROM_CHANNEL_POPU);
			    btnGroupRemoveAdmin.setText(R.string.STR_REMOVE_CHANNEL_ADMIN);
			    btnGroupSetAdmin.setText(R.string.STR_ADD_AS_CHANNEL_ADMIN);
			    if(friendInfo.getCustomerID()==channelInfo.iOwnId||channelInfo.iOwnId==0)
			    {
			    	flGroupRemoveAdmin.setVisibility(View.GONE);
			    	flRemoveGroup.setVisibility(View.GONE);
			    	flUpgradAdmin.setVisibility(View.GONE);
			    }
			}	    
			updatePopuFriendIcon(friendInfo);
			tvGroupMemberName.setText(friendInfo.getName());
			popupChange.showAtLocation(lyPersonParent, Gravity.BOTTOM, 0, 0);
		}

	}
	/**
	 * The memory cache key is the icon's file name. A recycled cached bitmap is dropped and the
	 * bitmap is loaded again. Only a bitmap that actually loaded is cached, never the friend
	 * default fallback. An empty icon name shows the user default instead.
	 */
	private void updatePopuFriendIcon(FriendInfo friendInfo)
	{
		
		 String sName = Common.getNameFromeUrl(friendInfo.getIcon());
		 if(sName==null||sName.length()<1)
		 {
			 imgvGroupMember.setImageBitmap(MeChatApp.mInstance.getUserDefaultBg());
		 }else
		 {
			 Bitmap bmp = getBitmapFromMemCache(sName);
			 if(bmp!=null&&bmp.isRecycled())
			 {
				 removeBitmap(sName);
				 bmp = null;
			 }
			 if(bmp==null)
			 {
				bmp = Common.getFriendBitmap(this, friendInfo);
			 }
			 if(bmp==null)
			 {
				bmp = MeChatApp.mInstance.getFriendDefaultBg();
			 }else
			 {
				addBitmapToMemoryCache(sName,bmp);
			 }
			 imgvGroupMember.setImageBitmap(bmp);
		 }
	}	
  	/**
  	 * Shown when the master is the only admin and wants to leave. It lists the normal members so
  	 * one can be chosen as the new admin. The adapter is created once and then given the current
  	 * lsMember on each call.
  	 */
  	private void showPopuExit()
	{
		if(popupExit==null)
		{
			View view = LayoutInflater.from(this).inflate(R.layout.mechat_group_exit_and_admin, null);
			popupExit = new PopupWindow(view,
					 LayoutParams.MATCH_PARENT,
					 LayoutParams.MATCH_PARENT);
			popupExit.setOutsideTouchable(true);
		    Drawable drawable = getResources().getDrawable(R.color.COLOR_EXIT_GTOUP_POPU_BG);
		    popupExit.setBackgroundDrawable(drawable);
		    popupExit.setOutsideTouchable(true);
		    popupExit.setFocusable(true);
		    lvSelectGroup = (ListView)view.findViewById(R.id.lvSelectGroup);
		    btnGroupSelectOk = (Button)view.findViewById(R.id.btnGroupSelectOk);
		    btnGroupSelectOk.setOnClickListener(this);
		    btnGroupSelectCancel = (Button)view.findViewById(R.id.btnGroupSelectCancel);
		    btnGroupSelectCancel.setOnClickListener(this);
		}
		if(groupExitAdminAdapter==null)
		{
			groupExitAdminAdapter = new GroupExitAdminAdapter(this,lsMember);
			lvSelectGroup.setAdapter(groupExitAdminAdapter);
		}else
		{
			groupExitAdminAdapter.updateListView(lsMember);
		}	
		popupExit.showAtLocation(lyPersonParent, Gravity.BOTTOM, 0, 0);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is written only when collectionPhoto reports a pending photo action. The image
		// type and the channel fields are then saved under the keys that the preview branch of
		// onCreate reads back.
		if(collectionPhoto.saveInstanceState(outState,11,groupInfo.getPhoneNumber()))
		{
			outState.putInt("type", iPhotoPopuType);
			if(channelInfo!=null)
			{
				outState.putInt("channel_id",channelInfo.iId);
				outState.putString("channel_icon", channelInfo.sIcon);	
				outState.putString("channel_banner", channelInfo.sBanner);
				outState.putString("channel_arca", channelInfo.sArca);
				outState.putString("channel_IC1", channelInfo.sIC1);
				outState.putString("channel_IC2", channelInfo.sIC2);
				
				outState.putString("channel_groupid", channelInfo.sGroupId);
				outState.putInt("channel_cate", channelInfo.iCategroy);
				outState.putInt("channel_owner", channelInfo.iOwnId);
			}
		}
		super.onSaveInstanceState(outState);
	}	
	/**
	 * Creates collectionPhoto with cropping off and a 960x960 maximum save size, and installs the
	 * result callback. When the bundle holds a pending action, the image type is restored, the
	 * crop settings for it are applied again, and the method returns true.
	 */
	public boolean initColloctionPhoto(Bundle bundle)
	{
		boolean bLoaded = false;
		collectionPhoto = new CollectionPhoto();
		collectionPhoto.setCanCut(false);
		collectionPhoto.setSaveBitmapMaxSize(960, 960);
		collectionPhoto.setOnCollectionPhotoResult(new CollectionPhotoResult(){
			@Override
			public void onResult(int requestCode,boolean bResult, File fileDes) {
				if(bResult&&fileDes!=null)
				{
					if(!fileDes.exists())
					{
						Common.LogEx("initColloctionPhoto fileDes not exist");
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
					}else
					{
						// Only request code 3 results are acted on. Avatar and channel banner
						// picks are drawn from the local file at once, tagged with the file path
						// for the preview, and sent to the service 100 ms later through mhHandler.
						if(requestCode==3)
						{
							if(iPhotoPopuType==PHOTO_POPU_AVATER)
							{
								String sUrl = fileDes.toString();
								imgvGroupIcon.setTag(sUrl);
								updateIcon(sUrl);
								Message newMsg = new Message();
								newMsg.what = ACTION_SYN_CHANNEL_ICON;
								newMsg.obj = sUrl;
								mhHandler.sendMessageDelayed(newMsg, 100);								
							}else
							{
								if(channelInfo!=null)
								{
									String sUrl = fileDes.toString();
									bannerView.setTag(sUrl);
									updateChannelBanner(sUrl);
									Message newMsg = new Message();
									newMsg.what = ACTION_SYN_CHANNEL_BANNER;
									newMsg.obj = sUrl;
									mhHandler.sendMessageDelayed(newMsg, 100);
								}
								else
								{
									// A plain group's banner is decoded as a 640x320 sample and
									// cached under "banner_" plus its file name, the same key
									// updateBanner looks up. It is then stored on the group as a
									// local path and uploaded now, or queued as message 4
									// (ACTION_SYN_BANNER_UPLOAD) when the service is not bound.
									Bitmap bmp = null;
									try {
										bmp = Common.LoadBitmapSample(fileDes, 640, 320);
									} catch (IOException e) {
										e.printStackTrace();
									}
									if(bmp==null)
									{
										Common.LogEx("initColloctionPhoto bmp==null");
										MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
									}else
									{
										bannerView.setImageBitmap(bmp);
										String sBanner = Common.getNameFromeUrl(fileDes.toString());
										sBanner = "banner_"+sBanner;
										addBitmapToMemoryCache(sBanner,bmp);
										groupInfo.setBanner(fileDes.toString());
										if(mService!=null)
										{
											GroupUpdateBanner groupUpdateBanner = new GroupUpdateBanner();
											groupUpdateBanner.friendInfo = groupInfo;
											groupUpdateBanner.sUploadPath = fileDes.toString();
											mService.uploadGroupBanner(groupUpdateBanner);													
										}else
											mhHandler.sendEmptyMessageDelayed(4, 100);										
									}
								}
							}	
						}						
					}
				}							
			}					
		});		
		if(collectionPhoto.parseSaveInstanceState(bundle))
		{
			iPhotoPopuType = bundle.getInt("type");	
			updateCollectionConfig(iPhotoPopuType);
			bLoaded = true;
		}			
		return bLoaded;
	}
	/**
	 * Holds the request data for the service's uploadGroupBanner call: the group to update and the
	 * local path of the image to upload.
	 */
	public static class GroupUpdateBanner
	{
		public FriendInfo friendInfo;
		public String sUploadPath;
	}	
}
