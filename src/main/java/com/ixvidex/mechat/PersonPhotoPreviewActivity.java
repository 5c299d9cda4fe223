/*
 * Shows a list of photo entries full screen, one at a time, loading each image from a folder on
 * disk; the user moves between them with buttons or a horizontal swipe. The entries come from the
 * static lsPhotoInfos list, which the caller fills before starting. The intent gives the start
 * index, the folder and a flag that turns on delete and share. For the user's own photos it can
 * replace a photo from the camera or gallery, crop one into an avatar, or delete one; the work
 * goes to mService, or through mHandler while mService is still null. Service callbacks update
 * progress, reload the list and redraw, and CollectionPhoto state is saved and restored across
 * re-creation.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.friend.FriendExtensionInfo.PhotoInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
 * 
 * PersonPhotoPreview 个人图片浏览类
 * 需要传入的参数： select--------初始时显示第几张图片
 *                path ---------传入图片存储的路径
 *                user -------- 是否是用户个人的
 * 注意传入的参数默认放到lsPhotoInfos 中，此类的图片 均从lsPhotoInfos 获取
 */
public class PersonPhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled by the caller before the activity starts; onCreate reads it once into lsCurr and
	 * finishes at once if it is null or empty, unless saved state is being restored.
	 */
	public static ArrayList<PhotoInfo> lsPhotoInfos;// 当前显示的图片列表
	/**
	 * Starts as the same reference as lsPhotoInfos, but updateuserPhotoList later points it at the
	 * user's own photo list while lsPhotoInfos is left unchanged.
	 */
	private ArrayList<PhotoInfo> lsCurr;// 当前显示的图片列表
	private FrameLayout flTop;// 顶部
	private LinearLayout lyBottom;// 底部

	private TextView tvPreviewTitle;// 标题
	private TextView tvPreviewTime;

	private GestureImageView gimPreview;// 预览图片
	private FrameLayout flPreview;// PopuPhoto 定位层

	/**
	 * Index into lsCurr; Show resets any value past the end to 0, and next/pre wrap around in both
	 * directions.
	 */
	private int iCurrShowIndex = 0;// 当前显示的图片索引
	/**
	 * Folder holding the image files; each file name comes from the entry's sUrl through
	 * Common.getNameFromeUrl.
	 */
	private String sCurrPath;// 当前存储路径
	private boolean isUser;
	private PopuDialog popuTips;// 删除提示
	/**
	 * Set only when an avatar crop is started from btnListSet; showMessageTip type 6 shows its
	 * toast only while this is true, then clears it.
	 */
	private boolean bSet = false;// 是否设为头像

	private int iScreenWidth = 0;// 屏幕的宽度
	private CollectionPhoto collectionPhoto = null;
	/**
	 * True when saved state was found but the static list is gone; in that state the activity only
	 * passes the pending result to CollectionPhoto and then finishes.
	 */
	private boolean bRestart = false;// 是否重启重建
	private LoadingDialog loadingDialog;// 加载框
	private static final int MSG_PHOTO_EDIT = 1;// 上传图片 编辑
	private static final int MSG_PHOTO_DEL = 2;// 删除图片
	private static final int MSG_PHOTO_SET = 3;// 设为头像

	/**
	 * Retry path for actions that need mService; each case runs the action if the service is
	 * present and otherwise posts itself again.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_PHOTO_EDIT:
				Object obj = msg.obj;
				// Message.obtain(msg) posts a copy, because the Looper recycles the original
				// message once this callback returns.
				if (mService != null) {
					loadingDialog = MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
					loadingDialog.showPercent(true);
					loadingDialog.setPercent(0);
					PhotoInfo photoInfo = (PhotoInfo) obj;
					// In this class the second argument is 0 for an edit or upload and 1 for a
					// delete; showMessageTip later branches on the entry's iEditType with the same
					// values.
					mService.uploadPhotoList(photoInfo, 0);
				} else
					mHandler.sendMessageDelayed(Message.obtain(msg), 100);

				break;
			// 删除图片
			case MSG_PHOTO_DEL:
				Object objDel = msg.obj;
				if (mService != null) {
					// Unlike the edit case, the dialog is not kept in loadingDialog, so no upload
					// percent is shown for deletes.
					MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
					PhotoInfo photoInfo = (PhotoInfo) objDel;
					mService.uploadPhotoList(photoInfo, 1);
				} else
					mHandler.sendMessageDelayed(Message.obtain(msg), 100);

				break;

			// 设为头像
			case MSG_PHOTO_SET:
				if (mService != null) {
					// 将已保存的头像文件交给 Service 上传
					if (collectionPhoto != null && collectionPhoto.getSavePath() != null) {
						MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
						mService.enQueueIcon(collectionPhoto.getSavePath().toString(), 0, true);
					}
				} else
					mHandler.sendEmptyMessage(MSG_PHOTO_SET);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_pic_preview);
		setPage(92);
		// Returns true only when CollectionPhoto found its own saved state, and in that case it
		// has already restored the index, folder and user flag from the bundle.
		boolean bSave = initColloctionPhoto(savedInstanceState);
		bRestart = false;
		// After the process is re-created the static list can be null; the state is handed back to
		// collectionPhoto so onActivityResult can still deliver the camera or crop result.
		if (bSave && lsPhotoInfos == null)// 防止读取内存出错数据为null
		{
			bRestart = true;
			collectionPhoto.saveBundle(savedInstanceState);
			return;
		}
		lsCurr = lsPhotoInfos;

		if (lsCurr == null || lsCurr.size() < 1) {
			finish();
			return;
		} else {
			Intent intent = null;
			// On a normal launch all three extras are required; if any is missing the activity
			// closes instead of guessing.
			if (!bSave) {// 原值的来自于外部传进来的参数，或者从放回点返回的
				intent = getIntent();
				if (intent == null || !intent.hasExtra("select") || !intent.hasExtra("path") || !intent.hasExtra("user")) {
					finish();
					return;
				} else {
					iCurrShowIndex = intent.getIntExtra("select", 0);
					sCurrPath = intent.getStringExtra("path");
					isUser = intent.getBooleanExtra("user", false);
				}
			}

			// Used only for the swipe threshold in the touch listener below.
			iScreenWidth = getResources().getDisplayMetrics().widthPixels;

			Button btnPreviewBack = (Button) findViewById(R.id.btnPreviewBack);
			btnPreviewBack.setOnClickListener(this);
			flPreview = (FrameLayout) findViewById(R.id.flPreview);

			Button btnPreviewShare = (Button) findViewById(R.id.btnPreviewShare);
			btnPreviewShare.setOnClickListener(this);
			btnPreviewShare.setBackgroundResource(R.drawable.icon_compose_sms);

			Button btnPreviewDel = (Button) findViewById(R.id.btnPreviewDel);
			btnPreviewDel.setOnClickListener(this);

			// Delete and share are offered only for the user's own photos; share opens the same
			// set/change menu as tapping the preview.
			if (isUser) {
				btnPreviewDel.setVisibility(View.VISIBLE);
				btnPreviewShare.setVisibility(View.VISIBLE);
			} else {
				btnPreviewDel.setVisibility(View.GONE);
				btnPreviewShare.setVisibility(View.GONE);
			}

			Button btnPreviewPre = (Button) findViewById(R.id.btnPreviewPre);
			btnPreviewPre.setOnClickListener(this);

			Button btnPreviewNext = (Button) findViewById(R.id.btnPreviewNext);
			btnPreviewNext.setOnClickListener(this);

			flTop = (FrameLayout) findViewById(R.id.flTop);
			lyBottom = (LinearLayout) findViewById(R.id.lyBottom);
			// Both bars start hidden; tapping the image toggles them in onClick.
			flTop.setVisibility(View.GONE);//图片预览去掉头布局
			lyBottom.setVisibility(View.GONE);
			tvPreviewTitle = (TextView) findViewById(R.id.tvPreviewTitle);
			tvPreviewTime = (TextView) findViewById(R.id.tvPreviewTime);
			gimPreview = (GestureImageView) findViewById(R.id.gimPreview);
			gimPreview.setRecycle(true);
			gimPreview.setOnClickListener(this);
			gimPreview.setOnTouchListener(new View.OnTouchListener() {
				float xStart;
				float yStart;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						xStart = event.getX();
						yStart = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						// A horizontal move longer than 30% of the screen width flips the photo.
						// For example, on a 1080-pixel screen the threshold is 324, so a 400-pixel
						// drag to the right shows the previous photo. Every branch returns false,
						// so the gesture view and the click listener still get the event.
						if (event.getX() - xStart > (iScreenWidth * 30 / 100)) {
							pre();
						} else if (xStart - event.getX() > (iScreenWidth * 30 / 100)) {
							next();
						} else if (Math.abs(xStart - event.getX()) < 10 && Math.abs(yStart - event.getY()) < 10) {
						} else {
							return false;
						}
						break;
					}
					return false;
				}
			});
			Show();
			// On a restored launch intent is null, so this does nothing.
			reStartActivity(intent);
		}

	}

	/**
	 * Resumes a CollectionPhoto action carried in an intent whose action matches the string below;
	 * any other intent is ignored.
	 */
	public void reStartActivity(Intent intent) {
		if (intent != null) {
			String sAction = intent.getAction();
			if (sAction != null && sAction.equals("com.maxitech.entry.preview")) {
				collectionPhoto.parseSaveInstanceState(intent);
				collectionPhoto.reStartActivity(this);
			}
		}

	}
	
	/* 
	 * init the Collectionphoto 
	 */
	public boolean initColloctionPhoto(Bundle bundle) {
		boolean bSave = false;
		collectionPhoto = new CollectionPhoto();
		collectionPhoto.setCanCut(false);
		collectionPhoto.setSaveBitmapMaxSize(960, 960);
		collectionPhoto.setCutSize(300, 300);
		collectionPhoto.setCutAspect(1, 1);
		collectionPhoto.setOnCollectionPhotoResult(new CollectionPhoto.CollectionPhotoResult() {

			@Override
			public void onResult(int requestCode, boolean bResult, File fileDes) {
				if (bResult && fileDes != null) {
					// The result file must exist on disk before it is uploaded; a missing file
					// only shows a toast.
					if (!fileDes.exists()) {
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
						return;
					}
					// Request codes 1 and 2 both replace the current photo, and code 3 is the
					// avatar crop.
					if (requestCode == 2) {// 编辑图片
						EditPhoto(fileDes);
					} else if (requestCode == 1) {// 编辑图片
						EditPhoto(fileDes);
					} else if (requestCode == 3) {// 设为头像
						if (mService != null) {
							MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
							mService.enQueueIcon(fileDes.toString(), 0, true);
						} else
							mHandler.sendEmptyMessage(MSG_PHOTO_SET);

					}
				}
			}
		});
		// The keys read here are the same ones onSaveInstanceState writes.
		if (collectionPhoto.parseSaveInstanceState(bundle)) {
			bSave = true;
			iCurrShowIndex = bundle.getInt("select", 0);
			sCurrPath = bundle.getString("path");
			isUser = bundle.getBoolean("user", false);
		}
		return bSave;
	}

	/* 
	* 根据索引去相应图片
	*/
	public void Show() {
		if (lsCurr != null && lsCurr.size() >= 1) {
			if (iCurrShowIndex > lsCurr.size() - 1) {
				iCurrShowIndex = 0;
			}
			PhotoInfo photoInfo = lsCurr.get(iCurrShowIndex);

			String sTitle = getText(R.string.STR_PHOTOS_TITLE) + " "
					+ String.valueOf(iCurrShowIndex + 1) + "/" + String.valueOf(lsCurr.size());
			tvPreviewTitle.setText(sTitle);

			// 图片名称
			String sName = Common.getNameFromeUrl(photoInfo.sUrl);
			File file = new File(sCurrPath, sName);
			// File.lastModified returns 0 for a missing file, so a date is still formatted before
			// the existence check below.
			long iDate = file.lastModified();
			DateTime dTime = MeChatApp.mInstance.getDateTime();
			String sDate = dTime.parseDateTimePic(iDate);
			tvPreviewTime.setText(sDate);
			try {
				if (file.exists() && sName.length() > 0) {
					Bitmap bitmap = Common.LoadBitmapSample(file, 960, 960);
					if (bitmap != null) {
						gimPreview.setImageBitmap(bitmap);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_gallery_photo);
						gimPreview.setImageBitmap(bitmap);
					}
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_gallery_photo);
					gimPreview.setImageBitmap(bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_gallery_photo);
				gimPreview.setImageBitmap(bitmap);
			}
		} else {
			finish();
			return;
		}
	}

	@Override
	public boolean showPercent(int iType, int iPercent, final Object msg) {
		switch (iType) {
		case 40:// 上传图片
			if (isUser && msg instanceof PhotoInfo) {
				PhotoInfo photoInfo = (PhotoInfo) msg;
				if ((photoInfo.iEditType == 2 || photoInfo.iEditType == 0)
						&& lsCurr != null
						&& (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {// 根据 iPhotoId 判断 当前的图片是否受影响
					PhotoInfo photoInfoCurr = lsCurr.get(iCurrShowIndex);
					if (photoInfo.iPhotoId == photoInfoCurr.iPhotoId) {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.setPercent(iPercent);
						break;
					}
				}
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Takes the list from the logged-in user's extension info, so after an edit, delete or add the
	 * preview shows the server-side list; without extension info lsCurr is kept.
	 */
	public void updateuserPhotoList() {
		User stUer = MeChatApp.mInstance.getUser_2();
		if (stUer.friendExtensionInfo != null)
			lsCurr = stUer.friendExtensionInfo.getPhotoList();
	}

	@Override
	public boolean showMessageTip(int iType, final Object msg) {
		switch (iType) {
		case 6:// 设置头像
			if (isUser) {
				MeChatApp.mInstance.HideProgressDialog();
				if (bSet) {
					bSet = false;
					Integer iState = (Integer) msg;
					if (iState.intValue() == 1)
						MeChatApp.mInstance.showToast(R.string.STR_SET_FAIL);
					else
						MeChatApp.mInstance.showToast(R.string.STR_SET_SUCC);
					break;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean showMessageTip(int iType, int iState, final Object msg) {
		switch (iType) {
		case 40: {
			if (isUser && msg instanceof PhotoInfo) {
				MeChatApp.mInstance.HideProgressDialog();
				PhotoInfo photoInfo = (PhotoInfo) msg;
				switch (photoInfo.iEditType) {
				case 0:// 提交修改
					updateuserPhotoList();
					if (lsCurr != null && iCurrShowIndex > lsCurr.size() - 1) {

						iCurrShowIndex = 0;
					}
					Show();
					if (iState == 1)
						MeChatApp.mInstance.showToast(R.string.STR_EDIT_PHOTO_FAIL);
					else if (iState == 4)
						MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
					else
						MeChatApp.mInstance.showToast(R.string.STR_EDIT_PHOTO_SUCC);
					break;
				case 1:// 删除图片
					if (iState == 1)
						MeChatApp.mInstance.showToast(R.string.STR_DEL_PHOTO_FAIL);
					else if (iState == 4)
						MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
					else
						MeChatApp.mInstance.showToast(R.string.STR_DEL_PHOTO_SUCC);
					updateuserPhotoList();
					if (lsCurr != null && iCurrShowIndex > lsCurr.size() - 1) {
						iCurrShowIndex = 0;
					}
					Show();
					break;
				case 2:// 添加图片
					updateuserPhotoList();
					if (iState == 1)
						MeChatApp.mInstance.showToast(R.string.STR_ADD_PHOTO_FAIL);
					else if (iState == 4)
						MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
					else
						MeChatApp.mInstance.showToast(R.string.STR_ADD_PHOTO_SUCC);
					if (lsCurr != null && iCurrShowIndex > lsCurr.size() - 1) {
						iCurrShowIndex = 0;
					}
					Show();
					// A successful add shows a second toast after the add-success one.
					if (iState != 1 && iState != 4)
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
					break;
				}
			}

		}
			break;

		case 10039: {
			if (iState == 0 && msg instanceof PersonInfoActivity.PhotoDownloadInfo) {
				if (lsCurr != null && (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {
					PhotoInfo photoCurr = lsCurr.get(iCurrShowIndex);
					PersonInfoActivity.PhotoDownloadInfo photoInfo = (PersonInfoActivity.PhotoDownloadInfo) msg;
					if (photoInfo.photoInfo != null && photoInfo.photoInfo.iId == photoCurr.iId) {// 根据生成的ID 判断 是否是大图完成
						Show();
					}
				}
			}
			break;
		}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gimPreview:// 图片
			if (flTop.getVisibility() == View.VISIBLE) {
				flTop.setVisibility(View.GONE);
				lyBottom.setVisibility(View.GONE);
			} else {
				flTop.setVisibility(View.VISIBLE);
				lyBottom.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnPreviewBack:
			finish();
			break;
		case R.id.btnPreviewPre:// 上一张
			pre();
			break;
		case R.id.btnPreviewNext:// 下一张
			next();
			break;
		case R.id.btnFromCamera:
			popupChange.dismiss();
			// The new file goes into sCurrPath under a unique name and is set as the save path
			// before the camera starts, so the result lands where EditPhoto will upload it from.
			String sName = PersonInfoActivity.PHOTO_HEARD + Common.generateUUID() + ".jpg";
			File fileUoload = new File(sCurrPath, sName);
			collectionPhoto.setSavePath(fileUoload);
			collectionPhoto.startCamera(this);

			break;
		case R.id.btnFromAlbums:
			popupChange.dismiss();
			sName = PersonInfoActivity.PHOTO_HEARD + Common.generateUUID() + ".jpg";
			fileUoload = new File(sCurrPath, sName);
			collectionPhoto.setSavePath(fileUoload);
			collectionPhoto.startGallery(this);
			break;
		case R.id.btnListSet:
			popupPic.dismiss();// set
			if (lsCurr != null && (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {
				bSet = true;
				PhotoInfo photoInfo = lsCurr.get(iCurrShowIndex);
				sName = Common.getNameFromeUrl(photoInfo.sUrl);
				File file = new File(sCurrPath, sName);
				if(file.exists()){
					// The crop is written into the friend icon folder under a new name, so the
					// original photo file is not overwritten.
					String sPath = FriendInfo.getFriendIconDir();
					sName =  Common.generateUUID() + ".jpg";
					fileUoload = new File(sPath, sName);
					Uri uri = Uri.fromFile(file);
					collectionPhoto.setSavePath(fileUoload);
					collectionPhoto.startCrop(this, uri);
				}else{
					MeChatApp.mInstance.showToast(R.string.STR_SET_PROFILE_TIPS);
				}
				
			}

			break;
		case R.id.btnListChange:// change
			if (lsCurr != null && (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {
				PhotoInfo photoCurr = lsCurr.get(iCurrShowIndex);
				// A negative iPhotoId marks an entry that is still uploading; changing or deleting
				// it is refused with a toast.
				if(photoCurr.iPhotoId < 0){
					MeChatApp.mInstance.showToast(R.string.STR_GALLERY_UPLOADING);
					popupPic.dismiss();
					break;
				}
				popupPic.dismiss();
				showPopuChangePhoto();
			}
			break;
		case R.id.btnListCancel:// cancel
			popupPic.dismiss();
			break;
		case R.id.flPreview: // popuWindow
			showPopuSetting();
			break;
		case R.id.btnPreviewDel:// 删除
			if (lsCurr != null && (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {
				PhotoInfo photoInfo = lsCurr.get(iCurrShowIndex);
				if(photoInfo.iPhotoId < 0){
					MeChatApp.mInstance.showToast(R.string.STR_GALLERY_UPLOADING);
					break;
				}
				showPopuTips(lsCurr.get(iCurrShowIndex));
			}

			break;
		case R.id.btnPreviewShare:
			showPopuSetting();
			break;
		// clearAction drops the pending save path so a later result is not mistaken for this
		// cancelled one.
		case R.id.btnFromCancel:
			popupChange.dismiss();
			collectionPhoto.clearAction();
			break;
		}

	}

	/* 
	* 下一张 
	*/
	private void next() {
		iCurrShowIndex++;
		if (iCurrShowIndex > lsCurr.size() - 1)
			iCurrShowIndex = 0;
		Show();
	}

	/* 
	* 上一张 
	*/
	private void pre() {
		iCurrShowIndex--;
		if (iCurrShowIndex < 0)
			iCurrShowIndex = lsCurr.size() - 1;
		Show();
	}

	/* 
	* popWindow 
	*/
	private PopupWindow popupPic;

	/**
	 * The popup is inflated once and reused. The transparent background plus focusable and
	 * outside-touchable settings let a tap outside close it. It is anchored to the bottom of
	 * flPreview.
	 */
	private void showPopuSetting() {
		if (popupPic == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.mechat_photo_list_edit, null);
			popupPic = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupPic.setOutsideTouchable(true);
			Drawable drawable = getResources().getDrawable(android.R.color.transparent);
			popupPic.setBackgroundDrawable(drawable);
			popupPic.setOutsideTouchable(true);
			popupPic.setFocusable(true);
			Button btnListSet = (Button) view.findViewById(R.id.btnListSet);
			btnListSet.setOnClickListener(this);
			Button btnListChange = (Button) view.findViewById(R.id.btnListChange);
			btnListChange.setOnClickListener(this);
			Button btnListCancel = (Button) view.findViewById(R.id.btnListCancel);
			btnListCancel.setOnClickListener(this);
		}
		popupPic.showAtLocation(flPreview, Gravity.BOTTOM, 0, 0);

	}

	private PopupWindow popupChange;

	/**
	 * Built once like the settings popup; its three buttons send their clicks back to onClick.
	 */
	private void showPopuChangePhoto() {
		if (popupChange == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.mechat_person_photo_edit, null);
			popupChange = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupChange.setOutsideTouchable(true);
			Drawable drawable = getResources().getDrawable(android.R.color.transparent);
			popupChange.setBackgroundDrawable(drawable);
			popupChange.setOutsideTouchable(true);
			popupChange.setFocusable(true);
			Button btnFromCamera = (Button) view.findViewById(R.id.btnFromCamera);
			btnFromCamera.setOnClickListener(this);
			Button btnFromAlbums = (Button) view.findViewById(R.id.btnFromAlbums);
			btnFromAlbums.setOnClickListener(this);
			Button btnFromCancel = (Button) view.findViewById(R.id.btnFromCancel);
			btnFromCancel.setOnClickListener(this);
		}
		popupChange.showAtLocation(flPreview, Gravity.BOTTOM, 0, 0);

	}

	// 提交图片
	private void EditPhoto(File fileDes) {
		if (lsCurr != null && (iCurrShowIndex > -1 && iCurrShowIndex <= lsCurr.size() - 1)) {
			PhotoInfo photoInfo = lsCurr.get(iCurrShowIndex);
			photoInfo.sUploadPath = fileDes.toString();
			if (mService != null) {
				loadingDialog = MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
				loadingDialog.showPercent(true);
				loadingDialog.setPercent(0);
				mService.uploadPhotoList(photoInfo, 0);
			} else {
				Message msg = new Message();
				msg.what = MSG_PHOTO_EDIT;
				msg.obj = photoInfo;
				mHandler.sendMessageDelayed(msg, 100);
			}
			collectionPhoto.clearAction();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uriSrc = null;
		if (data != null)
			uriSrc = data.getData();
		collectionPhoto.onActivityResult(this, requestCode, resultCode, uriSrc, bRestart);
		if (bRestart) {
			finish();
			bRestart = false;
		}
	}

	/* 
	 * 删除提示 
	 */
	private void showPopuTips(final PhotoInfo photoInfo) {
		if (popuTips == null) {
			popuTips = new PopuDialog(this);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {

				@Override
				public void onClick(boolean bLeft) {
					// The left button is STR_YES; confirming deletes now or queues MSG_PHOTO_DEL
					// for 100 ms later while mService is null.
					if (bLeft) {
						Object obj = popuTips.getTag();
						if (obj != null) {
							PhotoInfo photoInfo = (PhotoInfo) obj;
							if (mService != null) {
								MeChatApp.mInstance.ShowProgressDialog(PersonPhotoPreviewActivity.this);
								mService.uploadPhotoList(photoInfo, 1);
							} else {
								Message msg = new Message();
								msg.what = MSG_PHOTO_DEL;
								msg.obj = photoInfo;
								mHandler.sendMessageDelayed(msg, 100);
							}

						}
					}
				}
			});
		}
		int iTitle = R.string.STR_DELETE_PHOTO;
		int iTips = R.string.STR_DELETE_PHOTO_TIPS;
		popuTips.setPopuIconType(3);

		popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
		popuTips.setPopuTitle(iTitle);
		popuTips.setPopuText(iTips);
		popuTips.setTag(photoInfo);
		popuTips.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (collectionPhoto.saveInstanceState(outState, 92, "")) {
			outState.putInt("select", iCurrShowIndex);
			outState.putString("path", sCurrPath);
			outState.putBoolean("user", isUser);
		}
		super.onSaveInstanceState(outState);
	}

}
