/*
 * Shows one person's profile, either the signed-in user's own or another person reached as a
 * friend, a match, an invite or an incoming request, with the mode chosen by the "action" intent
 * extra or restored from saved state. onCreate resolves a FriendInfo from the app singleton and
 * wires the title buttons, banner, round avatar, a 3x2 detail grid and a horizontal photo strip;
 * onResume and refresh fill them. In self mode the user can pick or crop an avatar, banner or
 * gallery photo through CollectionPhoto. The result is shown locally at once and queued for upload
 * on mService, and mHandler retries every 100 ms while the service is not yet bound. Service
 * callbacks arrive through showMessageTip and showPercent, which update progress views, buttons
 * and toasts. iCurrAction, iPhotoPopuType and friendInfo are shared by all of these paths, and
 * iPhotoPopuType must be set before a capture starts because the upload reads it and then resets
 * it.
 */
package com.ixvidex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.costom.PersonAvaterImageView;
import com.ixvidex.costom.RoundProgressBar;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendExtensionInfo.PhotoInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.mechat.AlbumsPreviewActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.CollectionPhoto;
import com.ixvidex.mechat.CollectionPhoto.CollectionPhotoResult;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.mechat.PersonPhotoPreviewActivity;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.mechat.PopuDialog.OnPopuClick;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonPhotosAdpter.OnPhotoDownloadListen;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class PersonInfoActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Cap on the saved size of uncropped gallery photos, handed to
	 * collectionPhoto.setSaveBitmapMaxSize both at setup and whenever the gallery type is
	 * configured.
	 */
	public static final int MAX_GALLERY_PIC_WIDTH = 960;
	public static final int MAX_GALLERY_PIC_HEIGHT = 960;

	/**
	 * Target of the photo popup and of the next capture, kept in iPhotoPopuType; the value is
	 * saved under "type", drives crop settings and save location, and is passed to enQueueIcon as
	 * the upload kind.
	 */
	public static final int PHOTO_POPU_NONE = -1;
	public static final int PHOTO_POPU_AVATER = 0;
	public static final int PHOTO_POPU_BANNAER = 1;
	public static final int PHOTO_POPU_GALLERY = 2;

	/**
	 * Values for PhotoInfo.iEditType; addPhotoTolist tags new entries with USER_PHOTO_ADD, and the
	 * type-40 callbacks branch on these to pick a toast or progress label.
	 */
	public static final int USER_PHOTO_NONE = -1;
	public static final int USER_PHOTO_EDIT = 0;
	public static final int USER_PHOTO_DEL = 1;
	public static final int USER_PHOTO_ADD = 2;

	/**
	 * Prefix for generated capture file names, giving names of the form photo_ followed by a UUID
	 * and .jpg.
	 */
	public static String PHOTO_HEARD = "photo_";

	/**
	 * Reset to PHOTO_POPU_NONE once an upload is queued, so a later collection result with no
	 * popup chosen neither crops nor saves a file.
	 */
	private int iPhotoPopuType = PHOTO_POPU_NONE;
	/**
	 * Read from the intent or forced to ACTION_SELF_INFO on restore; it can also change at
	 * runtime, since an accepted friend request turns an invite or match screen into
	 * ACTION_FRIEND_INFO.
	 */
	private int iCurrAction = 0;

	/**
	 * The intent must carry this extra or onCreate finishes; ACTION_MATCH has no database type
	 * mapping, so its iType stays -1.
	 */
	public final static String ACTION_PARAM = "action";
	public final static int ACTION_FRIEND_INFO = 0;
	public final static int ACTION_SELF_INFO = 1;
	public final static int ACTION_INVITE = 2;
	public final static int ACTION_ACCEPT = 3;
	public final static int ACTION_MATCH = 4;

	private LinearLayout lyTitle;
	private TextView tvTitle;
	private Button btnAction1;
	private Button btnAction2;
	private ImageView imgvEditIcon;
	private ImageView imgvReport;
	private LinearLayout lyPersonParent;

	private ProgressBar pbBanner;
	private LinearLayout lyBannerLoading;
	private TextView tvBannerPercent;
	private recycleCbImageView imgvBannerBg;
	private RoundProgressBar cpbUserLoading;
	private PersonAvaterImageView imgvFrined;
	private TextView tvFriendName;
	private TextView tvFriendSign;

	private PopuDialog popuTips;

	private HorizontalListView hlsPhotos;

	private PopupWindow popupPic;

	private TextView tvPopuTitle;
	private GestureImageView imgvPopu;
	private RelativeLayout rlPhotoTop;

	private FriendInfo friendInfo;

	private String sPhotoPath;

	private PersonPhotosAdpter adapterPhotos;

	private View view;

	private PopupWindow popupChange;

	private Button btnListSet;
	private Button btnListChange;

	/**
	 * Width of one photo cell plus the spacing on both sides, used as the scroll stride by
	 * setNextPhoto and setPrePhoto.
	 */
	private int iSingleItemWidth = 0;
	private View[] viewBasic;
	/**
	 * Elapsed-realtime stamp of the last connection notification; 0 lets the first notification
	 * download person info unless the device booted less than five minutes ago, and a restore sets
	 * it to now so no download follows at once.
	 */
	private long iLastUpdateTime = 0;
	/**
	 * Set by addPhotoTolist so the next onResume keeps the adapter's current list, including the
	 * pending upload, instead of rebuilding it; onResume clears it, so only one resume is skipped.
	 */
	private boolean bUpdateGallery;
	/**
	 * Set by showMorePopu from the contacts lookup and read by the btnListSet click to choose the
	 * "action" extra for ModifyContactNameActivity.
	 */
	private boolean bContact;

	private CircleTransform circleTransform;

	/**
	 * Static one-shot flag: onCreate disables btnAction1 when it is set and clears it, so it
	 * affects only the next instance created.
	 */
	public static boolean isBlock = false;
	/**
	 * Text colors for detail values that are missing or hidden versus known, loaded from resources
	 * in onCreate and applied by setContentColor.
	 */
	private int iUnknowColor = 0;
	private int iKnowColor = 0;

	/**
	 * Message codes for mHandler; each handler case re-posts itself after 100 ms while mService is
	 * still null.
	 */
	private static final int MSG_UPDATE_ICON = 1;
	private static final int MSG_UPDATE_BANNBER = 2;
	private static final int MSG_AVATER_BANNER_UPLOAD = 3;
	private static final int MSG_PHOTO_UPLOAD = 4;

	/**
	 * Ids stored on popuTips with setActionId; the single click listener switches on getActionId
	 * to know which confirmation was answered.
	 */
	private static final int POPU_ACTION_BLOCKED = 0;
	private static final int POPU_ACTION_REPORT = 1;
	private static final int POPU_ACTION_ACCEPT = 2;
	private static final int POPU_ACTION_DENY = 3;
	private static final int POPU_ACTION_DECIDE = 4;
	private static final int POPU_ACTION_BLOCK = 5;
	private static final int POPU_ACTION_UNBLOCK = 6;
	/**
	 * Memory-cache key under which getDefaultBanner keeps the decoded default banner bitmap.
	 */
	private static final String DEFAULT_BANNNER_NAME = "bg_default_banner";

	/**
	 * Compared against differences of SystemClock.elapsedRealtime, so it is in milliseconds: 1000
	 * * 60 * 5 = 300000.
	 */
	private static final int MAX_UPDATE_TIME = 1000 * 60 * 5; // 5分钟更新一次

	/**
	 * Replaced with a fresh instance at the start of every onCreate by initColloctionPhoto, before
	 * any code reads it.
	 */
	private CollectionPhoto collectionPhoto = null;

	/**
	 * True when saved state holds a pending capture but no user is signed in; onCreate then stops
	 * early, onResume skips finishing, and onActivityResult delivers the result and then finishes.
	 */
	private boolean bRestart = false;

	/**
	 * The own-profile strip appends the add slot only while it holds fewer than this many entries,
	 * and addPhotoTolist overwrites the last entry instead of inserting once the list is this
	 * long.
	 */
	private final static int MAX_PHOTO_COUNT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_person_view);
		setPage(70);
		
		// One transform instance is reused for every avatar request made by updateIcon.
		circleTransform = new CircleTransform();
		// Closed by the type 10040 callback in showMessageTip, which then refreshes the whole
		// screen.
		MeChatApp.mInstance.ShowProgressDialog(this);
		iPhotoPopuType = PHOTO_POPU_NONE;
		bUpdateGallery = false;

		bContact = false;
		boolean bSave = false;

		// Must run before the intent is read: when the bundle holds a pending capture it builds
		// collectionPhoto, forces iCurrAction to self mode and restores iPhotoPopuType, and its
		// true result makes the intent path below be skipped.
		bSave = initColloctionPhoto(savedInstanceState);
		if (bSave) {
			// No person info download starts on this path, so no completion message will close
			// the progress dialog.
			MeChatApp.mInstance.HideProgressDialog();
			User user = MeChatApp.mInstance.getUser_2();
			if (user == null) {
				bRestart = true;
				// Returning here leaves every view field unset; only onActivityResult is expected
				// to run next, and bRestart keeps onResume from finishing or touching views.
				collectionPhoto.saveBundle(savedInstanceState);
				return;
			}
		}

		Intent intent = null;
		if (!bSave) {
			// Zero makes the first connection notification fetch fresh person info.
			iLastUpdateTime = 0;
			intent = getIntent();
			if (!intent.hasExtra(ACTION_PARAM)) {
				finish();
				return;
			} else {
				iCurrAction = intent.getIntExtra(ACTION_PARAM, 0);
			}
		}

		// Database type passed to getExtensionInfo and getPhotoList and stored in iDBType: self
		// gives 1, friend 0, invite 3, accept 2, and match stays -1.
		int iType = -1;
		if (iCurrAction == ACTION_SELF_INFO) {
			// refreshUser copies the signed-in user into friendInfo, so self mode needs no request
			// friend.
			if (!refreshUser()) {
				finish();
				return;
			} else {
				iType = 1;
			}
		} else {
			// Other modes take the person handed over through the app singleton; without one there
			// is nothing to show.
			friendInfo = MeChatApp.mInstance.getRequestFriend();
			if (friendInfo == null) {
				finish();
				return;
			}
			if (iCurrAction == ACTION_FRIEND_INFO) {
				iType = 0;
			} else if (iCurrAction == ACTION_INVITE) {
				iType = 3;
			} else if (iCurrAction == ACTION_ACCEPT) {
				iType = 2;
			}
		}

		iUnknowColor = getResources().getColor(R.color.COLOR_PERSON_INFO_UNKNOW);
		iKnowColor = getResources().getColor(R.color.COLOR_PERSON_INFO);

		// stUser may be null outside self mode; it is only dereferenced in the self branch, where
		// refreshUser has just found a user.
		User stUser = MeChatApp.mInstance.getUser_2();
		// Extension info is fetched from storage only when the FriendInfo arrived without it.
		if (this.friendInfo.friendExtensionInfo == null) {
			this.friendInfo.friendExtensionInfo = MeChatApp.mInstance
					.getExtensionInfo(this.friendInfo.getCustomerID(),
							iType);
		}

		// The photo list is loaded only when extension info exists and still has no list.
		if (this.friendInfo.friendExtensionInfo != null
				&& this.friendInfo.friendExtensionInfo.getPhotoList() == null) {
			ArrayList<PhotoInfo> lsPhotoInfos = MeChatApp.mInstance
					.getPhotoList(this.friendInfo.getCustomerID(),
							iType);
			this.friendInfo.friendExtensionInfo.setPhotoList(lsPhotoInfos);
		}

		if (iCurrAction == ACTION_SELF_INFO) {
			// In self mode the user and friendInfo share one extension object, so photos later
			// added to the user's list through addToPhotoList appear in friendInfo's too.
			stUser.friendExtensionInfo = this.friendInfo.friendExtensionInfo;
			if (stUser.friendExtensionInfo != null) {
				stUser.friendExtensionInfo
						.setPhotoList(this.friendInfo.friendExtensionInfo
								.getPhotoList());
			}
		}

		this.friendInfo.iDBType = iType;

		// Directory for this person's photo files, used by the adapter, by downloads and as the
		// save location for gallery captures.
		sPhotoPath = FriendExtensionInfo.getPhotosDir(this.friendInfo);

		float fSpace = getResources().getDimension(
				R.dimen.PERSON_VIEW_PHOTO_SPACE);

		// For example, a spacing of 5 px and a photo size of 80 px give a stride of 2 * 5 + 80 =
		// 90 px.
		iSingleItemWidth = (int) (2 * fSpace + getResources().getDimension(
				R.dimen.PERSON_VIEW_PHOTO_SIZE));

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);

		lyTitle = (LinearLayout) findViewById(R.id.lyTitle);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_FRIEND_INFO);

		btnAction1 = (Button) findViewById(R.id.btnAction1);
		btnAction1.setOnClickListener(this);

		// Consumes the static flag so the disabled state applies only to this instance.
		if (isBlock) {
			btnAction1.setEnabled(false);
			isBlock = false;
		}

		btnAction2 = (Button) findViewById(R.id.btnAction2);
		btnAction2.setOnClickListener(this);

		// The same button reports others but, in self mode, gets an edit icon and opens the banner
		// picker (see onClick).
		imgvReport = (ImageButton) findViewById(R.id.imgvReport);
		imgvReport.setOnClickListener(this);
		imgvReport.setVisibility(View.VISIBLE);

		imgvEditIcon = (ImageView) findViewById(R.id.imgvEditIcon);
		imgvEditIcon.setOnClickListener(this);
		imgvEditIcon.setVisibility(View.GONE);

		lyPersonParent = (LinearLayout) findViewById(R.id.lyPersonParent);

		// Sets title and buttons for the mode; the btnAction1 and btnAction2 branches of onClick
		// must follow the same cases.
		switch (iCurrAction) {
		case ACTION_SELF_INFO:
			tvTitle.setText(R.string.STR_MY_PROFILE);
			btnAction1.setText(R.string.STR_EDIT);
			btnAction1.setVisibility(View.VISIBLE);
			btnAction2.setVisibility(View.GONE);
			Common.setBackground(imgvReport, getResources().getDrawable(R.drawable.icon_profile_photo_edit));
			imgvEditIcon.setVisibility(View.VISIBLE);
			break;
		case ACTION_MATCH:
		case ACTION_INVITE:
			// Invite mode always shows the request as sent; match mode disables the button only
			// when a friend entry of type 3 already exists for this customer id.
			if (iCurrAction == ACTION_INVITE) {
				btnAction1.setEnabled(false);
				btnAction1.setText(R.string.STR_FRIEND_REQUEST_SEND);
			} else {
				if (MeChatApp.mInstance.getFriendByID(3,
						friendInfo.getCustomerID()) != null) {
                    btnAction1.setEnabled(false);
                    btnAction1.setText(R.string.STR_FRIEND_REQUEST_SEND);
				}else{
                    btnAction1.setEnabled(true);
				    btnAction1.setText(R.string.STR_ADD_AS_FRIEND);
				}
			}
			tvTitle.setText(R.string.STR_TODAYS_MATCHIE);
			// Only an enabled button ends up with the add-as-friend text, so a disabled one keeps
			// the request-sent label set above.
			if (btnAction1.isEnabled()) {
                btnAction1.setText(R.string.STR_ADD_AS_FRIEND);
            }
			btnAction1.setVisibility(View.VISIBLE);
			btnAction1.setBackgroundResource(R.drawable.mechat_btn_add_friend_bg);
			btnAction2.setVisibility(View.GONE);
			Common.setBackground(imgvReport, getResources().getDrawable(R.drawable.mechat_report));

			break;
		// Accept and deny each go through a confirmation popup in onClick before any request is
		// sent.
		case ACTION_ACCEPT:
			tvTitle.setText(R.string.STR_TODAYS_MATCHIE);
			btnAction1.setText(R.string.STR_ACCEPT);
			btnAction1.setVisibility(View.VISIBLE);
			btnAction1.setBackgroundResource(R.drawable.mechat_btn_add_friend_bg);
			btnAction2.setText(R.string.STR_DENY);
			btnAction2.setVisibility(View.VISIBLE);
			Common.setBackground(imgvReport, getResources().getDrawable(R.drawable.mechat_report));
			break;
		// Friend mode offers chat on btnAction1 and a phone call on btnAction2.
		default:
			tvTitle.setText(R.string.STR_FRIEND_INFO);
			btnAction1.setVisibility(View.VISIBLE);
			btnAction1.setText(R.string.STR_ZIPPI_MESSAGE);
			btnAction2.setVisibility(View.VISIBLE);
			btnAction2.setText(R.string.STR_CALL);
			Common.setBackground(imgvReport, getResources().getDrawable(R.drawable.mechat_report));
			break;
		}

		this.tvFriendName = (TextView) findViewById(R.id.tvFriendName);
		this.tvFriendSign = (TextView) findViewById(R.id.tvFriendSign);

		this.tvBannerPercent = (TextView) findViewById(R.id.tvBannerPercent);
		this.pbBanner = (ProgressBar) findViewById(R.id.pbBanner);
		this.lyBannerLoading = (LinearLayout) findViewById(R.id.lyBannerLoading);
		this.imgvBannerBg = (recycleCbImageView) findViewById(R.id.imgvBannerBg);
		// Registered as the view's recycle callback; it reloads the banner through updateBanner so
		// the view gets an image again.
		this.imgvBannerBg.setRecycleCb(new InterfaceImageViewRecycleCb() {

			@Override
			public void recycleCb(View view) {
				updateBanner();
			}
		});

		this.imgvBannerBg.setOnClickListener(this);

		this.cpbUserLoading = (RoundProgressBar) findViewById(R.id.cpbFriendLoading);
		this.imgvFrined = (PersonAvaterImageView) findViewById(R.id.imgvFrined);
		this.imgvFrined.setOnClickListener(this);
		// Same arrangement for the avatar: the recycle callback reloads it through updateIcon.
		this.imgvFrined.setRecycleCb(new InterfaceImageViewRecycleCb() {

			@Override
			public void recycleCb(View view) {
				updateIcon();
			}
		});

		// Only self mode loads banner and avatar here; other modes load them in onResume through
		// refresh.
		if (iCurrAction == ACTION_SELF_INFO) {
			updateBanner();
			updateIcon();
		}else if(iCurrAction == ACTION_FRIEND_INFO){
		    ImageView imageMusicMoment = (ImageView)findViewById(R.id.imageMusicMoment);
		    imageMusicMoment.setOnClickListener(this);
		    imageMusicMoment.setVisibility(View.VISIBLE);
		    imageMusicMoment.setImageResource(R.drawable.btn_moreoption);
		}

		// Builds the six detail cells that showExtern later fills, so it must run before the first
		// onResume.
		initExtern();

		ImageView imgvLeftSlider = (ImageView) findViewById(R.id.imgvLeftSlider);
		imgvLeftSlider.setOnClickListener(this);

		ImageView imgvRightSlider = (ImageView) findViewById(R.id.imgvRightSlider);
		imgvRightSlider.setOnClickListener(this);

		this.hlsPhotos = (HorizontalListView) findViewById(R.id.hlsPhotos);

		// Called on service connection; person info is downloaded only when more than
		// MAX_UPDATE_TIME has passed since the previous notification.
		setOnConnectionListion(new ConnectionListion() {

			@Override
			public void ConnectionNotify() {
				boolean bShow = false;
				long iNow = SystemClock.elapsedRealtime();
				if (iNow - iLastUpdateTime > MAX_UPDATE_TIME) {
					if (mService != null) {
						bShow = mService.downLoadPersonInfo(friendInfo);
					}
				}
				// Stamped on every notification, even when no download ran, so the five-minute
				// window counts from the latest notification rather than the latest download.
				iLastUpdateTime = SystemClock.elapsedRealtime();
				if (iCurrAction == ACTION_SELF_INFO && bShow) {
				}
			}
		});
		
		// Sets the banner height to half the screen width, a 2:1 frame matching the 640x320 banner
		// crop; a 1080 px wide screen gives 540 px.
		FrameLayout lyPersonBananer = (FrameLayout)findViewById(R.id.lyPersonBananer);
		ViewGroup.LayoutParams params = lyPersonBananer.getLayoutParams();
		params.height = getResources().getDisplayMetrics().widthPixels / 2;
		lyPersonBananer.setLayoutParams(params);

		// The intent is null on the restore path, where reStartActivity does nothing.
		reStartActivity(intent);
	}

	/**
	 * 按照片类型设置裁剪参数并恢复采集流程
	 */
	private void updateCollectionConfig(int iType) {
		// These settings repeat those in updateCollectionPhoto, so the two must change together;
		// any other type, including PHOTO_POPU_NONE, resumes nothing.
		switch (iType) {
		// Avatar: square crop saved at 300x300, matching the 300x300 size updateIcon requests.
		case PHOTO_POPU_AVATER:
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(1, 1);
			collectionPhoto.setTitle(getText(R.string.STR_MY_PROFILE).toString());
			collectionPhoto.setCutSize(300, 300);
			collectionPhoto.reStartActivity(this);
			break;
		// Banner: 2:1 crop saved at 640x320, matching the banner frame set in onCreate.
		case PHOTO_POPU_BANNAER:
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(2, 1);
			collectionPhoto.setTitle(getText(R.string.STR_PROFILE_BANNER_TITLE).toString());
			collectionPhoto.setCutSize(640, 320);
			collectionPhoto.reStartActivity(this);
			break;
		// Gallery photos are not cropped, only capped at 960x960.
		case PHOTO_POPU_GALLERY:
			collectionPhoto.setCanCut(false);
			collectionPhoto.setSaveBitmapMaxSize(MAX_GALLERY_PIC_WIDTH,
					MAX_GALLERY_PIC_HEIGHT);
			collectionPhoto.reStartActivity(this);
			break;
		default:
			break;
		}
	}

	private void reStartActivity(Intent intent) {

		// Null on the saved-state path of onCreate.
		if (intent == null) {
			return;
		}

		String sAction = intent.getAction();

		if (sAction == null) {
			return;
		}

		// Re-entry from the preview screen carries the capture state and the "type" extra in the
		// intent; a missing type gives -1, which updateCollectionConfig ignores.
		if (sAction.equals("com.maxitech.entry.preview")) {
			this.collectionPhoto.parseSaveInstanceState(intent);
			this.iPhotoPopuType = intent.getIntExtra("type", -1);
			updateCollectionConfig(this.iPhotoPopuType);
			// Stamping the time here holds off the throttled person-info download on the next
			// connection notification.
			iLastUpdateTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * 由当前用户信息生成好友信息
	 */
	public static FriendInfo getFriendFromUser(FriendInfo friendInfo) {
		// Without a signed-in user the argument is returned unchanged, which may be null;
		// refreshUser checks for a user first.
		User user = MeChatApp.mInstance.getUser_2();
		if (user != null) {
			// An existing object is filled in place, so references already held to friendInfo see
			// the new values.
			if (friendInfo == null) {
				friendInfo = new FriendInfo();
			}
			friendInfo.setCustomerID(user.iId);
			// The extension info is shared by reference, not copied, so edits through either
			// object are visible in both.
			friendInfo.friendExtensionInfo = user.friendExtensionInfo;
			friendInfo.setPhoneNumber(user.sNumber);
			friendInfo.setNickName(user.sNickname);
			friendInfo.setName(user.sName);
			friendInfo.setBanner(user.sBanner);
			friendInfo.setIcon(user.sIcon);
			friendInfo.setCustomerID(user.iId);
			friendInfo.setSignature(user.sSign);
			friendInfo.friendExtensionInfo = user.friendExtensionInfo;
		}
		return friendInfo;
	}

	/**
	 * 刷新当前用户信息
	 */
	public boolean refreshUser() {
		boolean z;
		// Returns false and leaves friendInfo untouched when no user is signed in.
		User user = MeChatApp.mInstance.getUser_2();
		if (user == null) {
			z = false;
		} else {
			z = true;
			friendInfo = getFriendFromUser(friendInfo);
		}
		return z;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Other people's profiles are fully redrawn on every resume.
		if (iCurrAction != ACTION_SELF_INFO) {
			refresh();
		} else {
			User user = MeChatApp.mInstance.getUser_2();
			if (user == null) {
				// With bRestart set, onCreate returned before building views and a capture result
				// is still due, so the screen must stay open.
				if (!bRestart) {
					finish();
				}
			} else {
				// Upload flags on the user are consumed once here, and the matching view is
				// redrawn from the user's stored icon or banner.
				if (user.bUploadAvater == true) {
					user.bUploadAvater = false;
					this.friendInfo.setIcon(user.sIcon);
					updateIcon();
				}
				if (user.bUploadBanner == true) {
					user.bUploadBanner = false;
					this.friendInfo.setBanner(user.sBanner);
					updateBanner();
				}
				this.friendInfo.setNickName(user.sNickname);
				this.friendInfo.setName(user.sName);
				this.friendInfo.setCustomerID(user.iId);
				this.friendInfo.setSignature(user.sSign);
				// Re-links the user's extension object, which may have been replaced while another
				// screen was on top.
				this.friendInfo.friendExtensionInfo = user.friendExtensionInfo;
				// Skips one rebuild right after addPhotoTolist so the pending entry stays in the
				// adapter.
				if (!bUpdateGallery) {
					showPhotosList(true);
				}
				bUpdateGallery = false;
				showBasic();
				showExtern();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 显示好友基本信息
	 */
	private void showBasic() {
		String sName;
		// Self mode reads the name from the user object and falls back to a generic label when no
		// user is signed in; others use friendInfo.
		if (iCurrAction == ACTION_SELF_INFO) {
			User stUser = MeChatApp.mInstance.getUser_2();
			if (stUser != null) {
				sName = stUser.getName();
				this.tvFriendName.setText(sName);
			} else {
				this.tvFriendName.setText(MeChatApp.mInstance
						.getString(R.string.STR_YOU));
			}
		} else {
			sName = this.friendInfo.getName();
			this.tvFriendName.setText(sName);
		}

		String sSign = this.friendInfo.getSignature();
		// A null or empty signature is replaced by a default prompt string.
		if (sSign == null || sSign.length() == 0) {
			sSign = getString(R.string.STR_LETS_ZIP_NOW);
		}

		this.tvFriendSign.setText(sSign);
	}

	/**
	 * 初始化扩展信息空间
	 */
	private void initExtern() {
		LinearLayout lyPersonInfo = (LinearLayout) findViewById(R.id.lyPersonInfo);

		// Three horizontal rows, each holding two cells of width 0 and weight 1, give a 3x2 grid
		// of equal halves.
		LinearLayout lyParentLayout[] = new LinearLayout[3];
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		for (int i = 0; i < 3; i++) {
			lyParentLayout[i] = new LinearLayout(this);
			lyPersonInfo.addView(lyParentLayout[i], lp);
		}

		LayoutInflater la = LayoutInflater.from(this);
		this.viewBasic = new View[6];

		for (int i = 0; i < 6; i++) {
			// Inflated without a parent, so the weighted layout parameters come from the addView
			// calls below.
			viewBasic[i] = la.inflate(R.layout.mechat_person_view_item, null);
		}

		LayoutParams lpLeft = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpLeft.weight = 1;
		LayoutParams lpRight = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpRight.weight = 1;

		// Cell index is row * 2 + column, so row 1, column 1 holds viewBasic[3], the horoscope
		// cell in showExtern.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				if (j == 0) {
					lyParentLayout[i].addView(viewBasic[i * 2 + j], lpLeft);
				} else {
					lyParentLayout[i].addView(viewBasic[i * 2 + j], lpRight);
				}
			}
		}
	}

	/**
	 * 是否为已知信息
	 */
	private void setContentColor(TextView tvContent, boolean bUnknow) {
		// Missing or hidden values use the muted color, known values the normal one.
		if (bUnknow) {
			tvContent.setTextColor(this.iUnknowColor);
		} else {
			tvContent.setTextColor(this.iKnowColor);
		}
	}

	/**
	 * 显示扩展信息
	 */
	private void showExtern() {
		// Each cell's role is fixed by its index: 0 age, 1 gender, 2 relationship, 3 horoscope, 4
		// about, 5 hidden.
		for (int i = 0; i < 6; i++) {
			ImageView imgvLog = (ImageView) viewBasic[i]
					.findViewById(R.id.imgvFriendIdentify);
			TextView tvTitle = (TextView) viewBasic[i]
					.findViewById(R.id.tvFriendTitle);
			TextView tvContent = (TextView) viewBasic[i]
					.findViewById(R.id.tvFriendContent);
			LinearLayout lyHorTop = (LinearLayout) viewBasic[i]
					.findViewById(R.id.lyHorTop);
			LinearLayout lyVer = (LinearLayout) viewBasic[i]
					.findViewById(R.id.lyVer);

			switch (i) {
			case 0:
				tvTitle.setText(R.string.STR_AGE);
				imgvLog.setImageResource(R.drawable.icon_birthday);
				if (this.friendInfo != null
						&& this.friendInfo.friendExtensionInfo != null) {
					// A hidden birthday and a birthday of 0 both show the ask-me prompt instead of
					// an age.
					if (this.friendInfo.friendExtensionInfo.isHide()) {
						setContentColor(tvContent, true);
						tvContent.setText(R.string.STR_PLEASE_ASK_ME);
					} else {
						if (this.friendInfo.friendExtensionInfo.getBirthday() == 0) {
							setContentColor(tvContent, true);
							tvContent.setText(R.string.STR_PLEASE_ASK_ME);
						} else {
							setContentColor(tvContent, false);
							tvContent.setText(String
									.valueOf(this.friendInfo.friendExtensionInfo
											.getAge()));
						}
					}
				} else {
					setContentColor(tvContent, true);
					tvContent.setText(R.string.STR_PLEASE_ASK_ME);
				}
				break;
			case 1:
				lyVer.setVisibility(View.GONE);
				tvTitle.setText(R.string.STR_GENDER);
				if (this.friendInfo != null
						&& this.friendInfo.friendExtensionInfo != null) {
					int iRes;
					// Sex 1 maps to female and 2 to male, each with its own icon; any other value
					// counts as unknown.
					switch (this.friendInfo.friendExtensionInfo.getSex()) {
					case 1:
						iRes = R.string.STR_FEMALE;
						setContentColor(tvContent, false);
						imgvLog.setImageResource(R.drawable.icon_female);
						break;
					case 2:
						iRes = R.string.STR_MALE;
						setContentColor(tvContent, false);
						imgvLog.setImageResource(R.drawable.icon_male);
						break;
					default:
						iRes = R.string.STR_PLEASE_ASK_ME;
						setContentColor(tvContent, true);
						imgvLog.setImageResource(R.drawable.icon_gender);
						break;
					}
					tvContent.setText(iRes);
				} else {
					setContentColor(tvContent, true);
					tvContent.setText(R.string.STR_PLEASE_ASK_ME);
					imgvLog.setImageResource(R.drawable.icon_gender);
				}
				break;
			case 2:
				lyHorTop.setVisibility(View.GONE);
				tvTitle.setText(R.string.STR_RELATIONSHIP);
				imgvLog.setImageResource(R.drawable.icon_relationship);
				if (this.friendInfo != null
						&& this.friendInfo.friendExtensionInfo != null) {
					setContentColor(tvContent, false);
					String sRelate = FriendExtensionInfo
							.getRelationShipString(
									this.friendInfo.friendExtensionInfo
											.getRelationShip(), this);
					// A null relationship string falls back to the ask-me prompt.
					if(sRelate == null){
					    tvContent.setText(R.string.STR_PLEASE_ASK_ME);
					}else{
					    tvContent.setText(sRelate);
					}
				} else {
					setContentColor(tvContent, true);
					tvContent.setText(R.string.STR_PLEASE_ASK_ME);
				}
				break;
			case 3:
				lyVer.setVisibility(View.GONE);
				lyHorTop.setVisibility(View.GONE);
				tvTitle.setText(R.string.STR_HOROSCOPE);
				// The horoscope needs a nonzero birthday; it does not consult the hide flag that
				// masks the age cell.
				if (this.friendInfo == null
						|| this.friendInfo.friendExtensionInfo == null
						|| this.friendInfo.friendExtensionInfo.getBirthday() == 0) {
					setContentColor(tvContent, true);
					tvContent.setText(R.string.STR_PLEASE_ASK_ME);
					imgvLog.setImageResource(R.drawable.icon_horoscope);
				} else {
					setContentColor(tvContent, false);
					int iResId = FriendExtensionInfo
							.getHoroscopeRes(this.friendInfo.friendExtensionInfo
									.getBirthday());
					tvContent
							.setText(FriendExtensionInfo
									.getHoroscope(this.friendInfo.friendExtensionInfo
											.getBirthday()));
					int iHoroId = R.drawable.icon_horoscope;
					// Maps the string resource chosen for the birthday to its icon; an unmatched
					// id keeps the generic horoscope icon.
					switch (iResId) {
					case R.string.STR_AQUARIUS:
						iHoroId = R.drawable.icon_aquarius;
						break;
					case R.string.STR_ARIES:
						iHoroId = R.drawable.icon_aries;
						break;
					case R.string.STR_CANCER:
						iHoroId = R.drawable.icon_cancer;
						break;
					case R.string.STR_CAPRICORN:
						iHoroId = R.drawable.icon_capricorn;
						break;
					case R.string.STR_GEMINI:
						iHoroId = R.drawable.icon_gemini;
						break;
					case R.string.STR_LEO:
						iHoroId = R.drawable.icon_leo;
						break;
					case R.string.STR_LIBRA:
						iHoroId = R.drawable.icon_libra;
						break;
					case R.string.STR_PISCES:
						iHoroId = R.drawable.icon_pisces;
						break;
					case R.string.STR_SAGITTARIUS:
						iHoroId = R.drawable.icon_sagittarius;
						break;
					case R.string.STR_SCORPIO:
						iHoroId = R.drawable.icon_scorpion;
						break;
					case R.string.STR_TAURUS:
						iHoroId = R.drawable.icon_taurus;
						break;
					case R.string.STR_VIRGO:
						iHoroId = R.drawable.icon_virgo;
						break;
					default:
						break;
					}
					imgvLog.setImageResource(iHoroId);
				}
				break;
			case 4:
				lyHorTop.setVisibility(View.GONE);
				lyVer.setVisibility(View.GONE);
				tvTitle.setText(R.string.STR_ABOUT_ME);
				imgvLog.setImageResource(R.drawable.icon_about);
				// A very large line limit with single-line mode turned off lets the about text
				// wrap to its full length.
				tvContent.setMaxLines(0xFFFFFF);
				tvContent.setSingleLine(false);
				if (this.friendInfo != null
						&& this.friendInfo.friendExtensionInfo != null) {
					String sAbout = this.friendInfo.friendExtensionInfo
							.getAbout();
					if (sAbout == null || sAbout.length() < 1) {
						setContentColor(tvContent, true);
						tvContent.setText(R.string.STR_ABOUT_ME_DEFAULT);
					} else {
						setContentColor(tvContent, false);
						tvContent.setText(sAbout);
					}
				} else {
					setContentColor(tvContent, true);
					tvContent.setText(R.string.STR_PLEASE_ASK_ME);
				}
				break;
			// Hiding the sixth cell lets the about cell, the only visible child of the last row,
			// take the whole row width.
			case 5:
				lyHorTop.setVisibility(View.GONE);
				viewBasic[i].setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取圆形头像
	 */
	private Bitmap getInviteFriendBitmap(FriendInfo friendInfo) {

		// The icon URL is reduced to a file name; with no name there is nothing to look up on
		// disk.
		String sName = Common.getNameFromeUrl(friendInfo.getIcon());
		
		if(sName == null || sName.length() < 1){
			return null;
		}
		Bitmap bitmap = null;
		// Looks in the match-friend download directory, decodes a sample of about 320x320, makes
		// an oval copy and recycles the source.
		File file = new File(MatchFriendInfo.fileDirString, sName);
		if (file.exists()) {
			try {
				Bitmap bmp = Common.LoadBitmapSample(file, 320, 320);
				if (bmp != null) {
					bitmap = CircleImageView.createOvalBitmap(this,
							bmp);
					bmp.recycle();
				}
			} catch (IOException e) {
				// A file that fails to decode is deleted, and null is returned.
				file.delete();
				bitmap = null;
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	private void updateIcon() {
		String sName = this.friendInfo.getIcon();
		// An empty icon shows the user or friend default bitmap according to the mode, without any
		// request.
		if (TextUtils.isEmpty(sName)) {
			Bitmap bmp = null;
			if (iCurrAction == ACTION_SELF_INFO) {
				bmp = MeChatApp.mInstance.getUserDefaultBg();
			} else {
				bmp = MeChatApp.mInstance.getFriendDefaultBg();
			}
			this.imgvFrined.setImageBitmap(bmp);
		} else {
			// Requests the icon center-cropped to 300x300 and made round by circleTransform, with
			// the default person image while loading and on error.
			Common.getRequestCreator(this, sName).centerCrop()
					.resize(300, 300).placeholder(R.drawable.default_person)
					.error(R.drawable.default_person)
					.transform(circleTransform).into(imgvFrined);
		}
	}

	/**
	 * Decodes the default banner resource once and keeps it in the memory cache, so later calls
	 * and popups reuse the same bitmap.
	 */
	private Bitmap getDefaultBanner() {
		Bitmap bmp = getBitmapFromMemCache(DEFAULT_BANNNER_NAME);
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_profile_banner);
			addBitmapToMemoryCache(DEFAULT_BANNNER_NAME, bmp);
		}
		return bmp;
	}

	private void updateBanner() {
		String sName = this.friendInfo.getBanner();
		if (TextUtils.isEmpty(sName)) {
			this.imgvBannerBg.setImageBitmap(getDefaultBanner());
		} else {
			// Loads the banner at 640x320, the same 2:1 size the banner crop produces.
			Common.getRequestCreator(this, sName).resize(640, 320)
					.placeholder(R.drawable.default_profile_banner)
					.error(R.drawable.default_profile_banner)
					.into(imgvBannerBg);
		}
	}

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		// Returns false only for type 6 outside self mode and for type 71 about someone else;
		// every other type, including unknown ones, returns true.
		switch (iType) {
        // Type 3 redraws avatar, banner and name together.
        case 3:
            updateIcon();
            updateBanner();
            showBasic();
            break;
		// Type 4: in self mode a pending avatar flag on the user is consumed and its icon copied
		// before the avatar reloads.
		case 4:
			if (iCurrAction == ACTION_SELF_INFO) {
				User stUser = MeChatApp.mInstance.getUser_2();
				if (stUser.bUploadAvater == true) {
					stUser.bUploadAvater = false;
					this.friendInfo.setIcon(stUser.sIcon);
				}
			}
			updateIcon();
			break;
		case 8:
			if (iCurrAction == ACTION_SELF_INFO) {
				User stUser = MeChatApp.mInstance.getUser_2();
				if (stUser.bUploadBanner == true) {
					stUser.bUploadBanner = false;
					this.friendInfo.setBanner(stUser.sBanner);
				}
			}
			updateBanner();
			break;
		// Type 39 carries an Integer; 1, or a missing user, reloads the banner and shows an error
		// toast, another value shows success, and null shows no toast; the banner progress is
		// always reset.
		case 39:
			if (iCurrAction == ACTION_SELF_INFO) {
				Integer integer = (Integer) msg;
				User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null) {
                    this.friendInfo.setBanner(stUser.sBanner);
                }else{
                    integer = 1;
                }
				if (integer != null) {
					if (integer == 1) {
						updateBanner();
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_ERROR);
					} else {
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
					}
				}
				this.pbBanner.setProgress(0);
				this.tvBannerPercent.setText("0%");
				this.lyBannerLoading.setVisibility(View.GONE);
			}
			break;
		// Type 6 follows the same pattern for the avatar and hides the round progress view.
		case 6:
			if (iCurrAction == ACTION_SELF_INFO) {
				Integer integer = (Integer) msg;
				User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null) {
                    this.friendInfo.setIcon(stUser.sIcon);
                }else{
                    integer = 1;
                }
				if (integer == 1) {
					updateIcon();
					MeChatApp.mInstance.showToast(R.string.STR_UPDATE_ERROR);
				} else {
					MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
				}

				this.cpbUserLoading.setProgress(0);
				this.cpbUserLoading.setVisibility(View.GONE);
			} else {
				return false;
			}
			break;
		case 71:
			// Type 71 carries a MatchFriendInfo and only reloads the avatar when its phone number
			// equals this person's.
			MatchFriendInfo info = (MatchFriendInfo) msg;
			if (info == null || info.getPhone() == null
					|| !info.getPhone().equals(friendInfo.getPhoneNumber())) {
				return false;
			}
			updateIcon();
			break;
		default:
		    break;
		}

		return true;
	}

	public boolean updateCollectionPhoto() {

		// A fresh UUID per capture keeps earlier files from being overwritten.
		String sName = PHOTO_HEARD + Common.generateUUID() + ".jpg";

		File fileUoload = null;

		// Avatar and banner files go to the friend icon directory and gallery files to this
		// person's photo directory; with no target type it returns false without setting a save
		// path.
		switch (iPhotoPopuType) {
		case PHOTO_POPU_AVATER:
			fileUoload = new File(FriendInfo.getFriendIconDir(), sName);
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(1, 1);
			collectionPhoto.setTitle(getText(R.string.STR_MY_PROFILE).toString());
			collectionPhoto.setCutSize(300, 300);
			break;
		case PHOTO_POPU_BANNAER:
			fileUoload = new File(FriendInfo.getFriendIconDir(), sName);
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(2, 1);
			collectionPhoto.setTitle(getText(R.string.STR_PROFILE_BANNER_TITLE).toString());
			collectionPhoto.setCutSize(640, 320);
			break;
		case PHOTO_POPU_GALLERY:
			fileUoload = new File(this.sPhotoPath, sName);
			collectionPhoto.setCanCut(false);
			collectionPhoto.setSaveBitmapMaxSize(MAX_GALLERY_PIC_WIDTH,
					MAX_GALLERY_PIC_HEIGHT);
			break;
		default:
			return false;
		}
		collectionPhoto.setSavePath(fileUoload);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the banner opens the banner picker only on one's own profile.
		case R.id.imgvBannerBg:
			if (iCurrAction == ACTION_SELF_INFO) {
				iPhotoPopuType = PHOTO_POPU_BANNAER;
				showPopuPhoto(iPhotoPopuType);
			}
			break;
		case R.id.imgvFrined:
		case R.id.imgvEditIcon:
			if (iCurrAction == ACTION_SELF_INFO) {
				iPhotoPopuType = PHOTO_POPU_AVATER;
				showPopuPhoto(iPhotoPopuType);
			}
			break;
		// Back and cancel in the photo popup both clear the pending collection action before
		// dismissing.
		case R.id.photo_deit_back:
			collectionPhoto.clearAction();
			popupPic.dismiss();
			break;
		// Opens a full preview of the current avatar (action 1) or, for any other popup type, the
		// banner (action 2), passing its local path.
		case R.id.imgvPopu:
			Intent intentPreview = new Intent(this,
					AlbumsPreviewActivity.class);
			if (iPhotoPopuType == PHOTO_POPU_AVATER) {
				intentPreview.putExtra("path",
						FriendInfo.getFriendIcon(this.friendInfo));
				intentPreview.putExtra("action", 1);
			} else {
				intentPreview.putExtra("path",
						FriendInfo.getFriendBanner(this.friendInfo));
				intentPreview.putExtra("action", 2);
			}
			startActivity(intentPreview);
			break;
		// The save path and crop settings must be configured by updateCollectionPhoto before the
		// camera or album is started, so the result lands in the right file.
		case R.id.btnFromCamera:
			this.popupPic.dismiss();
			updateCollectionPhoto();
			collectionPhoto.startCamera(this);
			break;
		case R.id.btnFromAlbums:
			this.popupPic.dismiss();
			updateCollectionPhoto();
			collectionPhoto.startGallery(this);
			break;
		case R.id.btnFromCancel:
			collectionPhoto.clearAction();
			this.popupPic.dismiss();
			break;
		// The report button reports other people but, in self mode, opens the banner picker.
		case R.id.imgvReport:
			if (this.iCurrAction != ACTION_SELF_INFO) {
				this.showPopuTips(POPU_ACTION_REPORT);
			} else {
				iPhotoPopuType = PHOTO_POPU_BANNAER;
				showPopuPhoto(iPhotoPopuType);
			}
			break;
		// The left slider calls setNextPhoto and the right one setPrePhoto.
		case R.id.imgvLeftSlider:
			setNextPhoto();
			break;
		case R.id.imgvRightSlider:
			setPrePhoto();
			break;
		case R.id.btnAction1:
			switch (this.iCurrAction) {
			case ACTION_SELF_INFO:
				startActivity(new Intent(PersonInfoActivity.this,
						EditInfoActivity.class));
				break;
			case ACTION_MATCH:
			case ACTION_INVITE:
				// Scans the contact list: entries with customer id -1 are matched by phone number,
				// ignoring case, others by customer id.
				boolean bFound = false;
				ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance
						.getContactList();
				for (int i = 0; i < lsFriendInfos.size(); i++) {
					FriendInfo friendInfoNew = lsFriendInfos.get(i);
					int iId = friendInfoNew.getCustomerID();
					if (iId == -1) {
						if (friendInfoNew.getPhoneNumber().equalsIgnoreCase(
								this.friendInfo.getPhoneNumber())) {
							bFound = true;
							break;
						}
					} else {
						if (iId == this.friendInfo.getCustomerID()) {
							bFound = true;
							break;
						}
					}
				}
				if (bFound) {
					MeChatApp.mInstance
							.showToast(R.string.STR_HAS_IN_FRIENDLIST);
				} else {
					// Without a bound service the request counts as failed and only the failure
					// toast is shown.
					boolean bRet = false;
					if (mService != null) {
						bRet = this.mService.friendRequest(
								31,
								this.friendInfo, true);
					}

					// On success the button is disabled and relabelled, matching the state
					// onCreate sets up for invite mode.
					if (bRet) {
						String sTip = String
								.format(this
										.getString(R.string.STR_INVITE_FRIENDS_TIPS),
										this.friendInfo.getNickName());
						MeChatApp.mInstance.showToast(sTip);
						this.btnAction1.setEnabled(false);
						this.btnAction1
								.setText(R.string.STR_FRIEND_REQUEST_SEND);
					} else {
						MeChatApp.mInstance
								.showToast(R.string.STR_INVITE_FRIENDS_TIPS_FAIL);
					}
				}
				break;
			case ACTION_ACCEPT:
				this.showPopuTips(POPU_ACTION_ACCEPT);
				break;
			default:
				this.startChat();
				break;
			}
			break;
		case R.id.btnAction2:
			switch (this.iCurrAction) {
			case ACTION_SELF_INFO:
				break;
			case ACTION_MATCH:
			case ACTION_INVITE:
				break;
			case ACTION_ACCEPT:
				this.showPopuTips(POPU_ACTION_DENY);
				break;
			default:
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Intent intent = new Intent("android.intent.action.DIAL",
						Uri.parse("tel:" + this.friendInfo.getSrcNumber()));
				startActivity(intent);
				break;
			}

			break;
		case R.id.btnListSet:
			this.popupChange.dismiss();
			// The person is handed over through the app singleton; "action" is 0 when showMorePopu
			// found an existing contact and 1 otherwise.
			MeChatApp.mInstance.setRequestFriend(this.friendInfo);
			Intent intent = new Intent(this, ModifyContactNameActivity.class);
			if (bContact) {
				intent.putExtra("action", 0);
			} else {
				intent.putExtra("action", 1);
			}
			startActivity(intent);
			bContact = false;
			break;
		case R.id.btnListChange:
			this.popupChange.dismiss();
			// The same button unblocks a blocked person and blocks anyone else, each after a
			// confirmation.
			if (friendInfo.isBlocked()) {
				showPopuTips(POPU_ACTION_UNBLOCK);
			} else {
				this.showPopuTips(POPU_ACTION_BLOCK);
			}
			break;
		case R.id.btnListCancel:
			this.popupChange.dismiss();
			break;
		case R.id.imgvBack:
			// goBack consumes the press only in accept mode; every other mode simply finishes.
			if (!goBack()) {
				finish();
			}
			break;
		case R.id.imageMusicMoment:
		    showMorePopu();
		    break;
		default:
			break;
		}
	}

	private void startChat() {
		// A blocked person gets the blocked notice instead of a chat.
		if (this.friendInfo != null && this.friendInfo.isBlocked()) {
			this.showPopuTips(POPU_ACTION_BLOCKED);
		} else {
			// This screen finishes before the chat starts, so backing out of the chat does not
			// return here.
			finish();
			Intent intent = new Intent(this, ChatActivity.class);
			// For a person with a positive channel id, the channel's chat record is set as current
			// unless it was already opened, and the intent is marked with the channel action.
			if (this.friendInfo.iChannelId > 0) {
				ChatRecord chatRecord = MechatService.getChatRecord(
						"epub_"
								+ this.friendInfo.iChannelId,
						this.friendInfo.getPhoneNumber(), true);
				if (!chatRecord.bHaveOpened) {
					MeChatApp.mInstance.setChatRecord(chatRecord);
				}
				intent.setAction("com.maxitech.entry.channel");
			}
			MeChatApp.mInstance.setCurrFriend(this.friendInfo);
			startActivity(intent);
		}
	}

	private void showPopuTips(int iAction) {
		// One dialog and one listener serve every confirmation; because the listener dispatches on
		// getActionId, setActionId must run before each show.
		if (this.popuTips == null) {
			this.popuTips = new PopuDialog(this);
			popuTips.setOnPopuClickListen(new OnPopuClick() {

				@Override
				public void onClick(boolean bLeft) {
					switch (popuTips.getActionId()) {
					// Block shows the progress dialog after sending; the type 72 callback hides it
					// and reports the result.
					case POPU_ACTION_BLOCK:
						if (bLeft && mService != null) {
							mService.requestBlock(friendInfo);
							MeChatApp.mInstance
									.ShowProgressDialog(PersonInfoActivity.this);
						}
						break;
					// Unblock shows the dialog first, then sends; the type 73 callback hides it.
					case POPU_ACTION_UNBLOCK:
						if (bLeft && mService != null) {
							MeChatApp.mInstance
									.ShowProgressDialog(PersonInfoActivity.this);
							mService.requestUnblock(friendInfo);
						}
						break;
					case POPU_ACTION_REPORT:
						if (bLeft && mService != null) {
							// The success toast needs both an accepted report request and a
							// network flag that is up; anything else shows the no-network toast.
							if (mService.downLoadReport(friendInfo)) {
								if (MechatService.bNetWorkOK) {
									MeChatApp.mInstance
											.showToast(R.string.STR_REPORT_OK_TIPS);
								} else {
									MeChatApp.mInstance
											.showToast(R.string.STR_NO_NETWORK);
								}
							} else {
								MeChatApp.mInstance
										.showToast(R.string.STR_NO_NETWORK);
							}
						}
						break;
					// Accept and deny bump the invite counter and close the screen only when the
					// service accepts the request.
					case POPU_ACTION_ACCEPT:
						if (bLeft && mService != null) {
							boolean bRet = mService
									.friendRequest(
											32,
											friendInfo, true);
							if (bRet) {
								MeChatApp.mInstance.incInviteNewNum();
								finish();
							}
						}
						break;
					case POPU_ACTION_DENY:
						if (bLeft && mService != null) {
							if (mService.friendRequest(
									33,
									friendInfo, true)) {
								MeChatApp.mInstance.incInviteNewNum();
								finish();
							}
						}
						break;
					// Decide-later closes the screen whichever button is pressed.
					case POPU_ACTION_DECIDE:
						finish();
						break;
					default:
						break;
					}
				}
			});
		}

		int iTitle;
		int iTips;
		switch (iAction) {
		// A second button of -1 leaves a single OK button.
		case POPU_ACTION_BLOCKED:
			iTitle = R.string.STR_BLOCKED;
			iTips = R.string.STR_BLOCKED_TIPS;
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_OK, -1);
			break;
		case POPU_ACTION_REPORT:
			iTitle = R.string.STR_REPORT;
			iTips = R.string.STR_REPORT_TIPS;
			popuTips.setPopuIconType(4);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_CANCEL);
			break;
		case POPU_ACTION_ACCEPT:
			iTitle = R.string.STR_CONFIRMATION;
			iTips = R.string.STR_ACCEPT_TIPS;
			popuTips.setPopuIconType(0);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			break;
		case POPU_ACTION_DENY:
			iTitle = R.string.STR_DENY_REQUEST;
			iTips = R.string.STR_DENY_TIPS;
			popuTips.setPopuIconType(1);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			break;
		case POPU_ACTION_DECIDE:
			iTitle = R.string.STR_DECIDE_LATER;
			iTips = R.string.STR_DECIDE_ACCPET_TIPS;
			popuTips.setPopuIconType(1);
			popuTips.setPopuButton(R.string.STR_OK, -1);
			break;
		case POPU_ACTION_BLOCK:
			iTitle = R.string.STR_BLOCK;
			iTips = R.string.STR_BLOCK_TIPS;
			popuTips.setPopuIconType(4);
			popuTips.setPopuButton(R.string.STR_BLOCK, R.string.STR_CANCEL);
			break;
		// The unblock text is built by replacing %s with the person's name, so this case sets and
		// shows the dialog itself and returns early.
		case POPU_ACTION_UNBLOCK: {
			popuTips.setPopuTitle(R.string.STR_UNBLOCK_FRIEND);
			String sText = getText(R.string.STR_UNBLOCK_FRIEND_Tips)
					.toString().replace("%s", friendInfo.getName());
			popuTips.setPopuText(sText);
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			popuTips.setActionId(iAction);
			popuTips.show();
			return;
		}
		// An unknown action shows nothing.
		default:
			return;
		}
		popuTips.setActionId(iAction);
		popuTips.setPopuTitle(iTitle);
		popuTips.setPopuText(iTips);
		popuTips.show();
	}

	/**
	 * 向后查找一张照片
	 */
	public void setNextPhoto() {
		// Snaps to the next multiple of the stride: with a stride of 90, x = 180 moves to 270 and
		// x = 200 moves to (2 + 1) * 90 = 270.
		int iX = this.hlsPhotos.getCurrX();
		if (iX % iSingleItemWidth == 0) {
			iX = iX + iSingleItemWidth;
		} else {
			iX = (iX / iSingleItemWidth + 1) * iSingleItemWidth;
		}
		hlsPhotos.scrollTo(iX);
	}

	/**
	 * 向前查找一张照片
	 */
	public void setPrePhoto() {
		// Snaps back to the previous multiple: with a stride of 90, x = 180 moves to 90 and x =
		// 200 moves to 180.
		int iX = this.hlsPhotos.getCurrX();
		if (iX % iSingleItemWidth == 0) {
			iX = iX - iSingleItemWidth;
		} else {
			iX = (iX / iSingleItemWidth) * iSingleItemWidth;
		}

		hlsPhotos.scrollTo(iX);
	}

	/**
	 * 获取照片列表
	 */
	private ArrayList<PhotoInfo> getPhotoList() {
		// A new list, so adding placeholder or add slots never changes the profile's own list; the
		// PhotoInfo objects themselves are shared.
		ArrayList<PhotoInfo> lsNew = new ArrayList<PhotoInfo>();

		if (this.friendInfo.friendExtensionInfo != null) {
			ArrayList<PhotoInfo> lsPhotoInfos = this.friendInfo.friendExtensionInfo
					.getPhotoList();
			if (lsPhotoInfos != null) {
				lsNew.addAll(lsPhotoInfos);
			}
		}
		// Another person with no photos gets one placeholder entry with a fixed negative photo id
		// and an empty URL, so the strip is not blank.
		if (this.iCurrAction != ACTION_SELF_INFO) {
			if (lsNew.size() < 1) {
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.iId = this.friendInfo.getCustomerID();
				photoInfo.iPhotoId = -16777215;
				photoInfo.sUrl = "";
				lsNew.add(photoInfo);
			}
		} else {
			// One's own strip ends with the default add entry while it has fewer than
			// MAX_PHOTO_COUNT photos; a full list of 10 has no add slot.
			if (lsNew.size() < MAX_PHOTO_COUNT) {
				lsNew.add(FriendExtensionInfo
						.getDefaultPhoto(this.friendInfo.getCustomerID()));
			}
		}
		return lsNew;
	}

	/**
	 * 显示照片列表
	 */
	public void showPhotosList(boolean bNew) {

		// The first call builds the adapter and both listeners; later calls either rebuild from
		// the profile and scroll to the start, or just redraw the current list.
		if (this.adapterPhotos == null) {
			ArrayList<PhotoInfo> lsNew = getPhotoList();
			this.adapterPhotos = new PersonPhotosAdpter(
					PersonInfoActivity.this, lsNew, this.sPhotoPath,
					new OnPhotoDownloadListen() {

						@Override
						public void onDownload(PhotoInfo photoInfo) {
							// Downloads need a bound service; the finished flag cleared here is
							// set again by the completion callback in showMessageTip, which
							// matches by photo id.
							if (mService != null) {
								PhotoDownloadInfo photoDownloadInfo = new PhotoDownloadInfo();
								photoDownloadInfo.friendInfo = friendInfo;
								photoDownloadInfo.sPath = sPhotoPath;
								photoDownloadInfo.photoInfo = photoInfo;
								photoInfo.bFinish = false;
								mService.downLoadPersonPhotos(photoDownloadInfo);
							}
						}
					});

			hlsPhotos.setAdapter(adapterPhotos);

			hlsPhotos.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					PhotoInfo photoInfo = adapterPhotos.getItem(position);
					// An item with photo id -1 is the add slot, which opens the gallery picker in
					// self mode; the count check includes the add slot, so 9 photos plus the slot
					// still pass.
					if (photoInfo.iPhotoId == -1) {
						if (iCurrAction == ACTION_SELF_INFO
								&& adapterPhotos.getCount() <= MAX_PHOTO_COUNT) {
							iPhotoPopuType = PHOTO_POPU_GALLERY;
							showPopuPhoto(iPhotoPopuType);
						}
					} else {
						if (iCurrAction == ACTION_SELF_INFO) {
							// Self mode previews the profile list, which lacks the trailing add
							// slot; because that slot is always last, positions still line up.
							// Others preview the adapter list. The list is handed over through a
							// static field.
							PersonPhotoPreviewActivity.lsPhotoInfos = friendInfo.friendExtensionInfo
									.getPhotoList();
						} else {
							PersonPhotoPreviewActivity.lsPhotoInfos = adapterPhotos
									.getList();
						}
						Intent intent = new Intent(PersonInfoActivity.this,
								PersonPhotoPreviewActivity.class);
						intent.putExtra("select",
								position);
						intent.putExtra("path",
								sPhotoPath);
						if (iCurrAction != ACTION_SELF_INFO) {
							intent.putExtra(
									"user", false);
						} else {
							intent.putExtra(
									"user", true);
						}
						startActivity(intent);
					}
				}
			});
		} else {
			if (bNew) {
				ArrayList<PhotoInfo> lsNew = getPhotoList();
				this.adapterPhotos.refresh(lsNew);
				this.hlsPhotos.scrollTo(0);
			} else {
				this.adapterPhotos.notifyDataSetChanged();
			}
		}
	}

	private void refresh() {
		// Text and grid first, then the photo strip, then banner and avatar images.
		showBasic();
		showExtern();
		showPhotosList(true);
		updateBanner();
		updateIcon();
	}

	/**
	 * 设置更换头像或者背景的窗口
	 */
	private void showPopuPhoto(int iAction) {
		// Built once, with the height lyPersonParent has at that moment, and every button reports
		// to onClick.
		if (this.popupPic == null) {
			this.view = LayoutInflater.from(this).inflate(
					R.layout.mechat_person_photo_edit, null);
			this.popupPic = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					this.lyPersonParent.getHeight());

			Drawable drawable = getResources().getDrawable(
					android.R.color.transparent);
			this.popupPic.setBackgroundDrawable(drawable);
			this.popupPic.setOutsideTouchable(true);
			this.popupPic.setFocusable(true);

			Button btnFromCamera = (Button) view
					.findViewById(R.id.btnFromCamera);
			btnFromCamera.setOnClickListener(this);

			Button btnFromAlbums = (Button) view
					.findViewById(R.id.btnFromAlbums);
			btnFromAlbums.setOnClickListener(this);

			Button btnFromCancel = (Button) view
					.findViewById(R.id.btnFromCancel);
			btnFromCancel.setOnClickListener(this);

			ImageView back = (ImageView) view.findViewById(R.id.photo_deit_back);
			back.setOnClickListener(this);

			this.tvPopuTitle = (TextView) view.findViewById(R.id.tvPopuTitle);

			this.imgvPopu = (GestureImageView) view.findViewById(R.id.imgvPopu);
			this.imgvPopu.setOnClickListener(this);

			this.rlPhotoTop = (RelativeLayout) view.findViewById(R.id.rlPhotoTop);

			// The avatar and banner cases hide the screen title while the popup shows, so
			// dismissal restores it.
			this.popupPic.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					tvTitle.setVisibility(View.VISIBLE);
				}
			});
		}

		switch (iAction) {
		case PHOTO_POPU_AVATER:
			view.setBackgroundColor(getResources().getColor(
					R.color.COLOR_PHOTO_EDIT));
			this.rlPhotoTop.setVisibility(View.VISIBLE);
			this.tvPopuTitle.setVisibility(View.VISIBLE);
			this.tvPopuTitle.setText(R.string.STR_PROFILE_IMAGE_TITLE);
			this.imgvPopu.setVisibility(View.VISIBLE);

			// Without an icon name the user default shows; otherwise the local icon file is
			// sampled to about 300x300, falling back to the friend default when it is missing or
			// unreadable.
			String sName = Common
					.getNameFromeUrl(this.friendInfo.getIcon());
			
			if (sName == null || sName.length() < 1) {
				imgvPopu.reload(MeChatApp.mInstance.getUserDefaultBg());
			}else{
                String sPath = FriendInfo.getFriendIcon(this.friendInfo);
                File file = new File(sPath);
                Bitmap bmp = null;
                if (file.exists()) {
                    try {
                        bmp = Common.LoadBitmapSample(file, 300, 300);
                    } catch (IOException e) {
                        bmp = null;
                        e.printStackTrace();
                    }
                }
                if (bmp == null) {
                    bmp = MeChatApp.mInstance.getFriendDefaultBg();
                }
                imgvPopu.reload(bmp);
			}

			// A negative offset of one title height puts the popup over the title bar instead of
			// below it.
			float fTop = -getResources().getDimension(R.dimen.TITLE_HEIGHT);
			this.popupPic.showAsDropDown(lyTitle, 0, (int) fTop);
			tvTitle.setVisibility(View.GONE);
			break;
		case PHOTO_POPU_BANNAER:
			view.setBackgroundColor(getResources().getColor(
					R.color.COLOR_PHOTO_EDIT));
			this.rlPhotoTop.setVisibility(View.VISIBLE);
			this.tvPopuTitle.setVisibility(View.VISIBLE);
			this.tvPopuTitle.setText(R.string.STR_PROFILE_BANNER_TITLE);
			this.imgvPopu.setVisibility(View.VISIBLE);

			sName = Common.getNameFromeUrl(this.friendInfo
					.getBanner());
			// Without a banner name the cached default banner shows; a failed banner load also
			// falls back to it.
			if (sName == null || sName.length() < 1) {
				imgvPopu.reload(getDefaultBanner());
			} else {
				Bitmap bmp = Common.getBannerBitmap(this, this.friendInfo);
				if (bmp == null) {
					bmp = getDefaultBanner();
				}
				imgvPopu.reload(bmp);
			}

			fTop = -getResources().getDimension(R.dimen.TITLE_HEIGHT);
			this.popupPic.showAsDropDown(lyTitle, 0, (int) fTop);
			tvTitle.setVisibility(View.GONE);
			break;
		// The gallery picker shows only the camera, album and cancel buttons, anchored at the
		// bottom.
		case PHOTO_POPU_GALLERY:
		default:
			view.setBackgroundColor(getResources().getColor(
					R.color.COLOR_PHOTO_ADD));
			this.rlPhotoTop.setVisibility(View.GONE);
			this.tvPopuTitle.setVisibility(View.GONE);
			this.imgvPopu.setVisibility(View.GONE);
			this.popupPic
					.showAtLocation(lyPersonParent, Gravity.BOTTOM, 0, 0);
			break;
		}

	}

	/**
	 * 返回按键事件
	 */
	private boolean goBack() {
		boolean z;
		// Accept mode asks the user to decide later and consumes back; confirming that popup
		// closes the screen.
		if (iCurrAction == ACTION_ACCEPT) {
			showPopuTips(POPU_ACTION_DECIDE);
			z = true;
		} else {
			z = false;
		}
		return z;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up, so goBack can take the press before the default handling
		// finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Passed to downLoadPersonPhotos and returned as the message object of the completion
	 * callback, which uses photoInfo to mark the entry finished.
	 */
	public static class PhotoDownloadInfo {
		public FriendInfo friendInfo;
		public PhotoInfo photoInfo;
		public String sPath;
	}

	@SuppressLint("NewApi")
    @Override
	public boolean showPercent(int iType, int iPercent, Object msg) {
	    // Only own-profile uploads of added photos update a label; other cases return false.
	    switch (iType) {
        case 40:
            if (iCurrAction == ACTION_SELF_INFO &&
                    msg instanceof PhotoInfo) {
                PhotoInfo photoInfo = (PhotoInfo) msg;
                if (photoInfo.iEditType == USER_PHOTO_ADD) {
                    // Only child views currently shown are scanned, matching each row's PhotoInfo
                    // tag by photo id; a row off screen gets no live label.
                    for (int i = 0; i < this.hlsPhotos.getChildCount(); i++) {
                        View view = this.hlsPhotos.getChildAt(i);
                        Object object = view.getTag();
                        if (object != null && object instanceof PhotoInfo) {
                            PhotoInfo photoInfo2 = (PhotoInfo) object;
                            if (photoInfo2.iPhotoId == photoInfo.iPhotoId) {
                                TextView tvPhotoPercent = (TextView) view
                                        .findViewById(R.id.tvPhotoPercent);
                                // A completed upload (100) hides the label; anything lower shows
                                // the percentage.
                                if (photoInfo.iPercent == 100) {
                                    tvPhotoPercent.setVisibility(View.GONE);
                                } else {
                                    tvPhotoPercent.setVisibility(View.VISIBLE);
                                    tvPhotoPercent.setText(String
                                            .valueOf(iPercent) + "%");
                                }
                                break;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            break;
        default:
            break;
        }
		
		return true;
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		// Id 0 drives the round avatar progress and id 1 the banner bar; 100 resets each to zero
		// and hides it.
		switch (iId) {
		case 0:
			if (iPercent != 100) {
				this.cpbUserLoading.setVisibility(View.VISIBLE);
				this.cpbUserLoading.setProgress(iPercent);
			} else {
				this.cpbUserLoading.setProgress(0);
				this.cpbUserLoading.setVisibility(View.GONE);
			}
			break;
		case 1:
			if (iPercent != 100) {
				this.lyBannerLoading.setVisibility(View.VISIBLE);
				this.pbBanner.setProgress(iPercent);
				this.tvBannerPercent.setText(iPercent + "%");
			} else {
				this.pbBanner.setProgress(0);
				this.tvBannerPercent.setText("0%");
				this.lyBannerLoading.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		switch (iType) {
		// Photo edit results in self mode rebuild the strip and then toast: state 1 is the failure
		// message, 4 no network, any other state success; every path returns false.
		case 40:
			if (iCurrAction == ACTION_SELF_INFO) {
				if (msg == null || !(msg instanceof PhotoInfo)) {
					return false;
				}
				PhotoInfo photoInfo = (PhotoInfo) msg;
				switch (photoInfo.iEditType) {
				case USER_PHOTO_EDIT:
					this.showPhotosList(true);
					if (iState == 1) {
						MeChatApp.mInstance
								.showToast(R.string.STR_EDIT_PHOTO_FAIL);
						return false;
					}else if(iState == 4){
					    MeChatApp.mInstance
                        .showToast(R.string.STR_NO_NETWORK);
					    return false;
					}
					MeChatApp.mInstance
							.showToast(R.string.STR_EDIT_PHOTO_SUCC);
					return false;
				case USER_PHOTO_DEL:
					this.showPhotosList(true);
					if (iState == 1) {
						MeChatApp.mInstance
								.showToast(R.string.STR_DEL_PHOTO_FAIL);
						return false;
					}else if(iState == 4){
                        MeChatApp.mInstance
                        .showToast(R.string.STR_NO_NETWORK);
                        return false;
                    }
					MeChatApp.mInstance
							.showToast(R.string.STR_DEL_PHOTO_SUCC);
					return false;
				case USER_PHOTO_ADD:
					this.showPhotosList(true);
					if (iState == 1) {
						MeChatApp.mInstance
								.showToast(R.string.STR_ADD_PHOTO_FAIL);
						return false;
					}else if(iState == 4){
                        MeChatApp.mInstance
                        .showToast(R.string.STR_NO_NETWORK);
                        return false;
                    }
					MeChatApp.mInstance
							.showToast(R.string.STR_ADD_PHOTO_SUCC);
					return false;
				default:
					return false;
				}
			}else{
                return false;
            }
		// Type 10039 falls through to the download-completion block after the switch.
		case 10039:
			break;
		// Ends the loading started in onCreate and redraws everything with the downloaded data.
		case 10040:
			MeChatApp.mInstance.HideProgressDialog();
			refresh();
			return false;
		// Type 80 results apply only when they concern the person shown, compared by customer id.
		case 80:
			if (msg == null || !(msg instanceof FriendInfo)) {
				return false;
			}
			FriendInfo friendInfoCurr = (FriendInfo) msg;
			switch (iState) {
			case 32:
			case 33:
				if ((iCurrAction != ACTION_INVITE && iCurrAction != ACTION_MATCH)
						|| friendInfo.getCustomerID() != friendInfoCurr
								.getCustomerID()) {
					return false;
				}

				// State 32 turns an invite or match screen into a friend screen in place, with
				// chat and call buttons; 33 re-enables the add button.
				if (iState == 32) {
					iCurrAction = ACTION_FRIEND_INFO;
					tvTitle.setText(R.string.STR_FRIEND_INFO);
					btnAction1.setVisibility(View.VISIBLE);
					btnAction1.setText(R.string.STR_ZIPPI_MESSAGE);
					btnAction1.setEnabled(true);
					btnAction1.setBackgroundResource(R.drawable.mechat_btn_popu_photo);
					btnAction2.setVisibility(View.VISIBLE);
					btnAction2.setText(R.string.STR_CALL);
				} else {
					this.btnAction1.setText(R.string.STR_ADD_AS_FRIEND);
					this.btnAction1.setEnabled(true);
				}
				break;
			// State 34 in accept mode disables both buttons so the request cannot be answered
			// twice.
			case 34:
				if (iCurrAction != ACTION_ACCEPT
						|| friendInfo.getCustomerID() != friendInfoCurr
								.getCustomerID()) {
					return false;
				}
				btnAction1.setEnabled(false);
				btnAction2.setEnabled(false);
				break;
			default:
				break;
			}
			break;
		case 72: // 设置黑名单回调
			if (msg == null || !(msg instanceof FriendInfo)) {
				return false;
			}
			FriendInfo info = (FriendInfo) msg;
			// Block results are matched by phone number; state 1 shows the blocked notice,
			// anything else a failure toast.
			if (info.getPhoneNumber().equals(this.friendInfo.getPhoneNumber())) {
				MeChatApp.mInstance.HideProgressDialog();
				if (iState == 1) {
					showPopuTips(POPU_ACTION_BLOCKED);
				} else {
					MeChatApp.mInstance.showToast(R.string.STR_BLOCK_FAILED);
				}
			}
			return false;
		case 73: // 解除黑名单回调
			if (msg == null || !(msg instanceof FriendInfo)) {
				return false;
			}
			info = (FriendInfo) msg;
			// Unblock results are matched the same way; state 1 formats a success toast with the
			// person's name.
			if (info.getPhoneNumber().equals(this.friendInfo.getPhoneNumber())) {
				MeChatApp.mInstance.HideProgressDialog();
				if (iState == 1) {
					String sText = getText(R.string.STR_UNBLOCK_SUCC).toString();
					sText = String.format(sText, friendInfo.getName());
					MeChatApp.mInstance.showToast(sText);
				} else {
					MeChatApp.mInstance.showToast(R.string.STR_UNBLOCK_FAILED);
				}
			}
			return false;
		default:
			return false;
		}

		// 照片下载完成后标记并刷新列表
		if (iState == 0 && this.adapterPhotos != null) {
			// Only type 10039 and type 80 reach this block; a type 80 message is a FriendInfo, so
			// for it only the list redraw runs when the state is 0.
			if(msg instanceof PhotoDownloadInfo){
				PhotoDownloadInfo photoDownloadInfo = (PhotoDownloadInfo)msg;
				if(photoDownloadInfo.photoInfo != null){
					int iCount = this.adapterPhotos.getList().size();
					for (int i = 0; i < iCount; i++) {
						PhotoInfo photoInfo = this.adapterPhotos.getList().get(i);
						// iId holds the owner's customer id (see addPhotoTolist), so entries are
						// matched by photo id instead.
						if(photoDownloadInfo.photoInfo.iPhotoId == photoInfo.iPhotoId){
							photoInfo.bFinish = true;
						}
					}
				}
			}
			this.adapterPhotos.notifyDataSetChanged();
		}
		return false;
	}

	/**
	 * 选择头像回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the returned URI and the restart flag to collectionPhoto, whose onResult
		// callback set in initColloctionPhoto handles the file.
		super.onActivityResult(requestCode, resultCode, data);
		Uri uriSrc = null;
		if (data != null) {
			uriSrc = data.getData();
		}
		this.collectionPhoto.onActivityResult(this, requestCode, resultCode,
				uriSrc, bRestart);
		// A restart-only instance has no views, so it closes once the result has been delivered.
		if (bRestart) {
			this.finish();
		}
		bRestart = false;
	}

	private void addPhotoTolist(File fileDes) {

		// Creates the adapter on demand so the insertion below has a list to work on.
		if (adapterPhotos == null) {
			this.showPhotosList(true);
			Common.LogEx("addPhotoTolist adapterPhotos==null");
		}

		ArrayList<PhotoInfo> lsPhotoInfos = adapterPhotos.getList();
		PhotoInfo photoInfo = new PhotoInfo();
		photoInfo.iId = this.friendInfo.getCustomerID();
		// Temporary negative id from the list size: 3 photos plus the add slot give -5. In self
		// mode the list holds at least the add slot, so the id is at most -2 and never -1.
		photoInfo.iPhotoId = -lsPhotoInfos.size() - 1;
		photoInfo.sUrl = fileDes.toString();
		photoInfo.sUploadPath = photoInfo.sUrl;
		photoInfo.bFinish = false;
		photoInfo.iEditType = USER_PHOTO_ADD;
		int iCount = lsPhotoInfos.size();
		// At 10 entries the last one, the add slot, is overwritten in place and the list stays at
		// 10 without an add slot; otherwise the photo is inserted just before the last entry.
		if (iCount >= MAX_PHOTO_COUNT) {
			PhotoInfo photoInfoNew = lsPhotoInfos.get(iCount - 1);
			photoInfoNew.iId = photoInfo.iId;
			photoInfoNew.iPhotoId = photoInfo.iPhotoId;
			photoInfoNew.sUrl = photoInfo.sUrl;
			photoInfoNew.sUploadPath = photoInfo.sUploadPath;
			photoInfoNew.bFinish = photoInfo.bFinish;
			photoInfoNew.iEditType = photoInfo.iEditType;
			photoInfo = photoInfoNew;
		} else {
			lsPhotoInfos.add(iCount - 1, photoInfo);
		}
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser != null) {
			if (stUser.friendExtensionInfo == null) {
				stUser.friendExtensionInfo = new FriendExtensionInfo();
			}
			// Also recorded in the user's profile list, so later rebuilds from the profile include
			// it.
			stUser.friendExtensionInfo.addToPhotoList(photoInfo);
		}
		adapterPhotos.notifyDataSetChanged();
		bUpdateGallery = true;
		// Uploads at once when the service is bound, otherwise through MSG_PHOTO_UPLOAD, which
		// retries every 100 ms.
		if (mService != null) {
			mService.uploadPhotoList(photoInfo, USER_PHOTO_ADD);
			iPhotoPopuType = PHOTO_POPU_NONE;
		} else {
			Message msg = new Message();
			msg.what = MSG_PHOTO_UPLOAD;
			msg.obj = photoInfo;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Created with the activity, so its callbacks run on the thread that built the activity.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			// Uses collectionPhoto's save path; without one the upload is dropped.
			case MSG_AVATER_BANNER_UPLOAD:
				if (mService != null) {
					if(collectionPhoto == null || collectionPhoto.getSavePath() == null){
						return false;
					}
					mService.enQueueIcon(collectionPhoto.getSavePath().toString(),
							iPhotoPopuType, true);
					iPhotoPopuType = PHOTO_POPU_NONE;
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_AVATER_BANNER_UPLOAD,
							100);
				}
				break;
			case MSG_PHOTO_UPLOAD:
				Object obj = msg.obj;
				if (mService != null) {
					PhotoInfo photoInfo = (PhotoInfo) obj;
					mService.uploadPhotoList(photoInfo,
							USER_PHOTO_ADD);
					iPhotoPopuType = PHOTO_POPU_NONE;
				} else {
					// A Message cannot be re-sent while it is being dispatched, so a copy is
					// posted for the retry.
					mHandler.sendMessageDelayed(Message.obtain(msg), 100);
				}

				break;
			// In match mode the avatar is fetched by its file name, and an empty name stops
			// without retrying; other modes download by person.
			case MSG_UPDATE_ICON:
				if (mService != null) {
				    if(iCurrAction == ACTION_MATCH){
				        String sName = Common.getNameFromeUrl(friendInfo.getIcon());
	                    if (sName == null || sName.length() < 1) {
	                        return true;
	                    }
				        mService.downLoadMatchAvatar(sName,friendInfo.getIcon(), null);
				    }else{
				        mService.downLoadAvatar(friendInfo);
				    }
					
				}else{
				    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ICON, 100);
				}
				break;
			case MSG_UPDATE_BANNBER:
                // Match mode uses the banner download overload with an extra true flag; others use
                // the plain one.
                if (mService != null) {
                    if (iCurrAction == ACTION_MATCH) {
                        mService.downLoadBannerIcon(
                                friendInfo, true);
                    } else {
                        mService.downLoadBannerIcon(friendInfo);
                    }

                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BANNBER,
                            100);
                }
				break;
			default:
				break;
			}

			return false;
		}
	});

    private void showMorePopu() {
        if (this.popupPic == null) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.mechat_photo_list_edit, null);
            this.popupChange = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            popupChange.setOutsideTouchable(true);

            Drawable drawable = getResources().getDrawable(
                    android.R.color.transparent);
            this.popupChange.setBackgroundDrawable(drawable);
            this.popupChange.setOutsideTouchable(true);
            this.popupChange.setFocusable(true);

            btnListSet = (Button) view.findViewById(R.id.btnListSet);
            btnListSet.setOnClickListener(this);

            this.btnListChange = (Button) view.findViewById(R.id.btnListChange);
            btnListChange.setOnClickListener(this);

            Button btnListCancel = (Button) view.findViewById(R.id.btnListCancel);
            btnListCancel.setOnClickListener(this);
        } 

        // Falls back to the stored phone number with a leading plus when no source number is set,
        // then asks the contacts provider whether the number is known.
        String sNumber = friendInfo.getSrcNumber();
        if (sNumber == null || sNumber.length() < 1) {
            sNumber = "+" + friendInfo.getPhoneNumber();
        }
        if (FriendView.getContactId(this, sNumber) == -1L) {// 联系人不存在
            btnListSet.setText(R.string.STR_ADD_TO_CONTACTS);
            bContact = false;
        } else {
            btnListSet.setText(R.string.STR_EDIT_NICKNAME);
            bContact = true;
        }
        
        // The second button reads unblock or block according to the current blocked state,
        // matching the btnListChange click.
        if (friendInfo.isBlocked()) {
            btnListChange.setText(R.string.STR_FORUNBID);
        } else {
            btnListChange.setText(R.string.STR_BLOCK);
        }

        this.popupChange.showAtLocation(lyPersonParent, Gravity.BOTTOM, 0, 0);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only own-profile screens with a pending capture save anything; type and self flag are
		// read back by initColloctionPhoto.
		if (iCurrAction == ACTION_SELF_INFO) {
			if (this.collectionPhoto.saveInstanceState(outState, 70,
					"")) {
				outState.putInt("type", iPhotoPopuType);
				outState.putBoolean("self", true);
			}
		}
		super.onSaveInstanceState(outState);
	}
	
    public boolean initColloctionPhoto(Bundle bundle) {
        // Starts with gallery defaults, no cropping and a 960x960 cap; updateCollectionConfig or
        // updateCollectionPhoto replace them before each capture.
        collectionPhoto = new CollectionPhoto();
        collectionPhoto.setCanCut(false);
        collectionPhoto.setSaveBitmapMaxSize(
                MAX_GALLERY_PIC_WIDTH, MAX_GALLERY_PIC_HEIGHT);
        collectionPhoto
                .setOnCollectionPhotoResult(new CollectionPhotoResult() {

                    @Override
                    public void onResult(int requestCode, boolean bResult,
                            File fileDes) {
                        // Failed or file-less results are ignored; a result whose file is missing
                        // only shows a load error.
                        if (bResult && fileDes != null) {
                            if (!fileDes.exists()) {// 文件不存在
                                MeChatApp.mInstance
                                        .showToast(R.string.STR_LOAD_BITMAP_ERROR);
                            } else if (requestCode == 3) {
                                Bitmap bmp = Common.loadBitmap(fileDes);
                                if (bmp == null) {
                                    MeChatApp.mInstance
                                            .showToast(R.string.STR_LOAD_BITMAP_ERROR);
                                } else {
                                    if (iPhotoPopuType == PHOTO_POPU_AVATER) {
                                        friendInfo.setIcon(fileDes.toString());
                                        updateIcon();
                                    } else {
                                        friendInfo
                                                .setBanner(fileDes.toString());
                                        updateBanner();
                                    }
                                    // Uploads immediately if bound, otherwise
                                    // MSG_AVATER_BANNER_UPLOAD retries with collectionPhoto's save
                                    // path every 100 ms.
                                    if (mService != null) {
                                        mService.enQueueIcon(fileDes.toString(),
                                                iPhotoPopuType, true);
                                        iPhotoPopuType = PHOTO_POPU_NONE;
                                    } else {
                                        mHandler.sendEmptyMessageDelayed(
                                                MSG_AVATER_BANNER_UPLOAD, 100);
                                    }
                                }

                            } else if (requestCode == 2) {
                                if (iPhotoPopuType == PHOTO_POPU_GALLERY) {
                                    addPhotoTolist(fileDes);
                                }
                            } else if (requestCode == 1) {
                                if (iPhotoPopuType == PHOTO_POPU_GALLERY) {
                                    addPhotoTolist(fileDes);
                                }
                            }
                        }
                    }
                });
        // Saved capture state forces self mode and restores the photo target; stamping the time
        // holds off the throttled person-info download, and the capture settings are rebuilt for
        // that target.
        if (collectionPhoto.parseSaveInstanceState(bundle)) {
            iPhotoPopuType = bundle.getInt("type");
            iCurrAction = ACTION_SELF_INFO;
            iLastUpdateTime = SystemClock.elapsedRealtime();
            updateCollectionConfig(iPhotoPopuType);
            return true;
        }
        return false;
    }
}
