/*
 * Activity screen for creating or editing a channel: it collects a name, description, welcome
 * text, URL, category and five images, then sends them to the service as one ApplayChannelInfo.
 * When the static channelInfo is set, its values fill the form and its id is sent, so the request
 * edits that channel; otherwise every image must be picked before submitting. Images are picked
 * through a popup that hands off to CollectionPhoto for camera or gallery. The result callback
 * shows the bitmap and stores the File in the view's tag, which submit and onSaveInstanceState
 * read back. Form state round-trips through onSaveInstanceState and onCreate, and an intent with
 * the preview action is restored the same way from its extras.
 */
package com.ixvidex.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.costom.PickerDialog;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.CollectionPhoto;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateChannelActivity extends BaseActivity implements android.view.View.OnClickListener{

	/**
	 * Slot codes for the image the photo popup is filling. They are stored in iPhotoPopuType and
	 * matched in updateCollectionPhoto, updateCollectionConfig and the pick callback.
	 * PHOTO_POPU_NONE means no slot, which makes updateCollectionPhoto return false.
	 */
	public static final int PHOTO_POPU_ICON = 0;
	public static final int PHOTO_POPU_BANNAER = 1;
	public static final int PHOTO_POPU_IC1 = 2;
	public static final int PHOTO_POPU_IC2 = 3;
	public static final int PHOTO_POPU_IC3 = 4;
	public static final int PHOTO_POPU_NONE = -1;
	/**
	 * Slot the current camera or gallery pick belongs to. It is set before the popup opens and
	 * saved under "type", so a result that arrives after a restore still reaches the right view.
	 */
	private int iPhotoPopuType = PHOTO_POPU_NONE;
	/**
	 * Prefix of generated image file names; a name is this prefix, then a UUID, then .jpg.
	 */
	private static String PHOTO_HEARD = "channel_";
	private CollectionPhoto collectionPhoto = null;
	
	private LinearLayout lyCreateChannel;
	private Drawable defaultDrawable;
	private EditText etOrganizationName;
	private EditText etOrganizationDescription;
	private EditText etOrganizationWelcome;
	private EditText etOrganizationUrl;
	private recycleCbImageView imgvOrganizationIcon;
	private recycleCbImageView imgvOrganizationBanner;
	private Button btnType;
	private Button btnSubmit;
	private recycleCbImageView imgvIC1;
	private recycleCbImageView imgvIC2;
	private recycleCbImageView imgvIC3;
	/**
	 * Set when saved state is restored but no user is logged in. onCreate then skips all view
	 * setup, and onActivityResult finishes the activity after passing the result on.
	 */
	private boolean bRestart = false;
	
	private PopupWindow popupPic;
	/**
	 * True only between fresh setup and the first connection notification, so categories are
	 * requested once.
	 */
	private boolean bFirst = false;
	
	/**
	 * Channel to edit, read into currInfo once in onCreate; null means a new channel is being
	 * created.
	 */
	public static ChannelInfo channelInfo = null;
	private ChannelInfo currInfo = null;
	
	/**
	 * Request payload passed to requestApplayChannel. iID is 0 for a new channel, and the five
	 * image fields hold the string form of each image view's tag.
	 */
	public static class ApplayChannelInfo{
		public int iID;
		public int iCateId;
		public String sTitle;
		public String sDescription;
		public String sWelcome;
		public String sIcon;
		public String sBanner;
		public String sArca;
		public String sIc1;
		public String sIc2;
		public String sUrl;
		public int iUserId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_create_channel);
		setPage(1002);
		// Copied into an instance field, so reassigning the static field later doesn't change
		// which channel this screen edits.
		currInfo = channelInfo;
		// The parse result decides whether this is a restore. With state present but no user, the
		// collector keeps the bundle and onCreate returns before any view is bound.
		boolean bSave = initColloctionPhoto(savedInstanceState);
		if(bSave){
			User user = MeChatApp.mInstance.getUser_2();
			if(user == null){
				Common.LogEx("onCreate bRestart savedInstanceState:"+savedInstanceState);
				bRestart = true;
				collectionPhoto.saveBundle(savedInstanceState);
				return;
			}	
		}
		// Restores the slot so that a pick result delivered after recreation is routed to the
		// right view.
		if(bSave) iPhotoPopuType = savedInstanceState.getInt("type", PHOTO_POPU_NONE);
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_CREATE_CHANNEL);
		lyCreateChannel = (LinearLayout)findViewById(R.id.lyCreateChannel);
		LinearLayout lySupport = (LinearLayout)findViewById(R.id.lySupport);
		// Tapping the background layout dismisses the soft keyboard of every text field.
		lySupport.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideEdit();
				
			}
		});
		etOrganizationName = (EditText)findViewById(R.id.etOrganizationName);
		etOrganizationDescription = (EditText)findViewById(R.id.etOrganizationDescription);
		etOrganizationWelcome = (EditText)findViewById(R.id.etOrganizationWelcome);
		etOrganizationUrl = (EditText)findViewById(R.id.etOrganizationUrl);
		// The same drawable is the empty state of all five image views and also the placeholder
		// and error image for remote loads.
		defaultDrawable = getResources().getDrawable(R.drawable.mechat_btn_support_add);
		imgvOrganizationIcon = (recycleCbImageView)findViewById(R.id.imgvOrganizationIcon);
		imgvOrganizationIcon.setOnClickListener(this);
		imgvOrganizationIcon.setDefaultDraw(defaultDrawable);
		imgvOrganizationBanner = (recycleCbImageView)findViewById(R.id.imgvOrganizationBanner);
		imgvOrganizationBanner.setOnClickListener(this);
		imgvOrganizationBanner.setDefaultDraw(defaultDrawable);
		imgvIC1 = (recycleCbImageView)findViewById(R.id.imgvIC1);
		imgvIC1.setOnClickListener(this);
		imgvIC1.setDefaultDraw(defaultDrawable);
		imgvIC2 = (recycleCbImageView)findViewById(R.id.imgvIC2);
		imgvIC2.setOnClickListener(this);
		imgvIC2.setDefaultDraw(defaultDrawable);
		imgvIC3 = (recycleCbImageView)findViewById(R.id.imgvIC3);
		imgvIC3.setOnClickListener(this);
		imgvIC3.setDefaultDraw(defaultDrawable);
		btnType = (Button)findViewById(R.id.btnType);
		btnType.setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		Intent intent = getIntent();
		Bundle preBundle;
		if(intent != null){//预览从这里跳转过来
			String sAction = intent.getAction();
			// A preview intent is treated exactly like saved state: its extras replace
			// savedInstanceState for the restore branch below.
			if(sAction != null && sAction.equals("com.maxitech.entry.preview")){
				bSave = true;
				preBundle = intent.getExtras();
				savedInstanceState = preBundle;
			}
		}
		if(bSave){
			Common.LogEx("onCreate savedInstanceState:"+savedInstanceState);
			// Restore runs whether or not a channel was passed in statically.
			{
				ChannelInfo info;
				// These keys are written by onSaveInstanceState only when an existing channel was
				// being edited, so their presence rebuilds that channel when none was passed in.
				if(currInfo == null && savedInstanceState.containsKey("channel_id")){
					info = new ChannelInfo();
					currInfo = info;
					if(info != null){
						info.iId = savedInstanceState.getInt("channel_id", 0);
						info.sIcon = savedInstanceState.getString("channel_icon");
						info.sBanner = savedInstanceState.getString("channel_banner");
						info.sArca = savedInstanceState.getString("channel_arca");
						info.sIC1 = savedInstanceState.getString("channel_IC1");
						info.sIC2 = savedInstanceState.getString("channel_IC2");
						info.sMessage = savedInstanceState.getString("channel_sMessage");
					}
				}
				// A key here means a picture was picked locally, and its path string is restored
				// as the tag so submit still sends it. Without the key, the existing channel's
				// remote image is shown and the tag stays null.
				if(savedInstanceState.containsKey("icon")){
					String sIcon = savedInstanceState.getString("icon");
					reloadImage(sIcon, imgvOrganizationIcon);
					imgvOrganizationIcon.setTag(sIcon);
				}else if(currInfo != null){
					if(currInfo != null)reloadImage(currInfo.sIcon, imgvOrganizationIcon);
				}
				if(savedInstanceState.containsKey("banner")){
					String sIcon = savedInstanceState.getString("banner");
					reloadImage(sIcon, imgvOrganizationBanner);
					imgvOrganizationBanner.setTag(sIcon);
				}else if(currInfo != null){
				if(currInfo != null)reloadImage(currInfo.sBanner, imgvOrganizationBanner);
				}
				if(savedInstanceState.containsKey("ic1")){
					String sIcon = savedInstanceState.getString("ic1");
					reloadImage(sIcon, imgvIC1);
					imgvIC1.setTag(sIcon);
				}else if(currInfo != null){
					// The slots are shifted by one field name: the first IC view shows sArca, the
					// second sIC1 and the third sIC2, which matches how submit fills sArca, sIc1
					// and sIc2.
					if(currInfo != null)reloadImage(currInfo.sArca, imgvIC1);
				}
				if(savedInstanceState.containsKey("ic2")){
					String sIcon = savedInstanceState.getString("ic2");
					reloadImage(sIcon, imgvIC2);
					imgvIC2.setTag(sIcon);
				}else if(currInfo != null){
				if(currInfo != null)reloadImage(currInfo.sIC1, imgvIC2);
				}
				if(savedInstanceState.containsKey("ic3")){
					String sIcon = savedInstanceState.getString("ic3");
					reloadImage(sIcon, imgvIC3);
					imgvIC3.setTag(sIcon);
				}
				else if(currInfo != null){
				if(currInfo != null)reloadImage(currInfo.sIC2, imgvIC3);
				}
				String sTitle = savedInstanceState.getString("title");
				etOrganizationName.setText(sTitle);
				String sDes = savedInstanceState.getString("text");
				etOrganizationDescription.setText(sDes);
				String sWelcome = savedInstanceState.getString("welcome");
				etOrganizationWelcome.setText(sWelcome);
				String sUrl = savedInstanceState.getString("url");
				etOrganizationUrl.setText(sUrl);
				// Category 0 is what onSaveInstanceState writes when none was chosen. If no
				// category has the saved id, the first entry is selected; for example, a saved 0
				// with category ids 3 and 5 shows the category with id 3.
				int iCate = savedInstanceState.getInt("category", 0);
				lsCate = MeChatApp.mInstance.getChannelCategroy();
				boolean bFound = false;
				if(lsCate != null){
					for(ChannelCategoryInfo  categoryInfo : lsCate){
						if(categoryInfo.iID == iCate){
							btnType.setText(categoryInfo.sTitle);
							btnType.setTag(categoryInfo);
							bFound = true;
							break;
						}
					}
				}
				if(bFound == false && lsCate != null && lsCate.size()>0){
					ChannelCategoryInfo  categoryInfo = lsCate.get(0);
					btnType.setText(categoryInfo.sTitle);
					btnType.setTag(categoryInfo);
				}
		}
		}else{
			// On the first connection after a fresh start, the category list is requested; the
			// result arrives in showMessageTip.
			setOnConnectionListion(new ConnectionListion(){
				public void ConnectionNotify(){
					if(CreateChannelActivity.this.bFirst  && mService != null){
						mService.requestChannelCategroy();
					}
					CreateChannelActivity.this.bFirst = false;
				}
			});
			lsCate = MeChatApp.mInstance.getChannelCategroy();
			boolean bFound = false;
			// Editing: the text fields take the channel's values, and its category is matched by
			// id, falling back to the first category below.
			if(currInfo != null){
				etOrganizationName.setText(currInfo.sTitle);
				etOrganizationDescription.setText(currInfo.sDescript);
				etOrganizationWelcome.setText(currInfo.sMessage);
				etOrganizationUrl.setText(currInfo.sUrl);
				if(lsCate != null){
					for(ChannelCategoryInfo  categoryInfo : lsCate){
						if(categoryInfo.iID == currInfo.iCategroy){
							btnType.setText(categoryInfo.sTitle);
							btnType.setTag(categoryInfo);
							bFound = true;
							break;
						}
					}
				}
			}
			if(bFound == false && lsCate != null && lsCate.size()>0){
				ChannelCategoryInfo  categoryInfo = lsCate.get(0);
				btnType.setText(categoryInfo.sTitle);
				btnType.setTag(categoryInfo);
			}
			// Only non-null channel image URLs are loaded; views whose URL is null keep the
			// default drawable.
			loadImage();
			this.bFirst = true;
		}
		// Runs after the views exist, because it may reconfigure cropping for a preview intent.
		reStartActivity(intent);
	}

	/**
	 * Loads a URL or path string into a view at 300 by 300, showing the default drawable while
	 * loading and on failure.
	 */
	private void reloadImage(String sIcon, ImageView imageView){
		Common.getRequestCreator(this, sIcon).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imageView);
	}
	
	private void loadImage(){
		if(currInfo != null){
			if(currInfo.sIcon != null){
				Common.getRequestCreator(this, currInfo.sIcon).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imgvOrganizationIcon);
			}
			if(currInfo.sBanner != null){
				Common.getRequestCreator(this, currInfo.sBanner).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imgvOrganizationBanner);
			}
			if(currInfo.sArca != null){
				Common.getRequestCreator(this, currInfo.sArca).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imgvIC1);
			}
			if(currInfo.sIC1 != null){
				Common.getRequestCreator(this, currInfo.sIC1).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imgvIC2);
			}
			if(currInfo.sIC2 != null){
				Common.getRequestCreator(this, currInfo.sIC2).resize(300, 300).placeholder(defaultDrawable).error(defaultDrawable).into(imgvIC3);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks run in order and stop at the first failure with a toast. The trimmed name,
	 * description and welcome text must be non-empty, so input of only spaces is rejected. A new
	 * channel also needs all five images picked, while an edit may send null for untouched images.
	 * The URL may be empty.
	 */
	private void submit(){
		if(mService != null){
			String sName = etOrganizationName.getText().toString().trim();
			if(sName.length()<1) MeChatApp.mInstance.showToast(R.string.STR_INPUT_NAME);
			else {
				String sDes = etOrganizationDescription.getText().toString().trim();
				if(sDes.length()<1) MeChatApp.mInstance.showToast(R.string.STR_INPUT_DESCRIPTION);
				else {
					String sWel = etOrganizationWelcome.getText().toString().trim();
					if(sWel.length()<1) MeChatApp.mInstance.showToast(R.string.STR_EDIT_MESSAGE);
					else {
						String sUrl = etOrganizationUrl.getText().toString().trim();
						if(currInfo == null){
							if(imgvOrganizationIcon.getTag() == null){
								MeChatApp.mInstance.showToast(R.string.STR_UPLOAD_ICON);
								return;
							}
							if(imgvOrganizationBanner.getTag() == null){
								MeChatApp.mInstance.showToast(R.string.STR_UPLOAD_BANNER);
								return;
							}
							if(imgvIC1.getTag() == null || imgvIC2.getTag() == null || imgvIC3.getTag() == null){
								MeChatApp.mInstance.showToast(R.string.STR_UPLOAD_ARCA_IC);
								return;
							}
						}
						// The category comes from the button's tag, which is set by the picker or
						// by onCreate's fallback to the first category.
						Object object = btnType.getTag();
						if(object == null){
							MeChatApp.mInstance.showToast(R.string.STR_SELECT_CATEGROY);
						}else {
							User stUser = MeChatApp.mInstance.getUser_2();
							if(stUser != null){
								ApplayChannelInfo applayChannelInfo = new ApplayChannelInfo();
								if(currInfo != null){
									applayChannelInfo.iID = currInfo.iId;
								}else{
									applayChannelInfo.iID = 0;
								}
								applayChannelInfo.sTitle = sName;
								applayChannelInfo.sDescription = sDes;
								applayChannelInfo.sWelcome = sWel;
								applayChannelInfo.sUrl = sUrl;
								applayChannelInfo.iCateId = ((ChannelCategoryInfo)object).iID;
								applayChannelInfo.iUserId = stUser.iId;								
								// Tags are File objects after a fresh pick and path strings after
								// a restore; toString gives the path in both cases.
								object = imgvOrganizationIcon.getTag();
								if(object != null) applayChannelInfo.sIcon = object.toString();
								else applayChannelInfo.sIcon = null;
								object = imgvOrganizationBanner.getTag();
								if(object != null) applayChannelInfo.sBanner = object.toString();
								else applayChannelInfo.sBanner = null;
								object = imgvIC1.getTag();
								if(object != null) applayChannelInfo.sArca = object.toString();
								else applayChannelInfo.sArca = null;
								object = imgvIC2.getTag();
								if(object != null) applayChannelInfo.sIc1 = object.toString();
								else applayChannelInfo.sIc1 = null;
								object = imgvIC3.getTag();
								if(object != null) applayChannelInfo.sIc2 = object.toString();
								else applayChannelInfo.sIc2 = null;
								// The progress dialog appears only if the service accepted the
								// request; showMessageTip hides it when the result arrives.
								if(mService.requestApplayChannel(applayChannelInfo)){
									MeChatApp.mInstance.ShowProgressDialog(this);
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	private void hideEdit(){
		MeChatApp.mInstance.HideKeyboard(etOrganizationDescription);
		MeChatApp.mInstance.HideKeyboard(etOrganizationName);
		MeChatApp.mInstance.HideKeyboard(etOrganizationWelcome);
		MeChatApp.mInstance.HideKeyboard(etOrganizationUrl);
	}
	
	public void onClick(View v){
		// The first IC view's current size is captured on every click. DealICResult later uses it
		// as the decode target for all three IC images.
		iImageWidth = imgvIC1.getWidth();
		iImageHeight = imgvIC1.getHeight();
		switch(v.getId()){
		case R.id.btnType:
			Object object = btnType.getTag();
			if(object != null && object instanceof ChannelCategoryInfo)  popRelationshipPickerDialog((ChannelCategoryInfo) object);
			else{
				popRelationshipPickerDialog(null);
			}
			break;
		case R.id.btnSubmit:
			submit();
			break;
		case R.id.imgvOrganizationIcon:
			hideEdit();
			showPopuPhoto(PHOTO_POPU_ICON);
			break;
		case R.id.imgvOrganizationBanner:	
			hideEdit();
			showPopuPhoto(PHOTO_POPU_BANNAER);
			break;
		case R.id.imgvIC1:
			hideEdit();
			showPopuPhoto(PHOTO_POPU_IC1);
			break;
		case R.id.imgvIC2:
			hideEdit();
			showPopuPhoto(PHOTO_POPU_IC2);
			break;
		case R.id.imgvIC3:
			hideEdit();
			showPopuPhoto(PHOTO_POPU_IC3);
			break;
		// The save file is set up before launching, so the picked image is written to a fresh file
		// configured for the current slot.
		case R.id.btnFromCamera:
			popupPic.dismiss();
			this.updateCollectionPhoto();
			collectionPhoto.startCamera(this);
			break;
		case R.id.btnFromAlbums:
			popupPic.dismiss();
			this.updateCollectionPhoto();
			collectionPhoto.startGallery(this);
			break;
		case R.id.btnFromCancel:
			// Cancel clears the collector's pending action as well as closing the popup.
			collectionPhoto.clearAction();
			popupPic.dismiss();
			break;
		case R.id.imgvBack:finish();
			break;
		}
	}
	
	/**
	 * Applies the same crop settings as updateCollectionPhoto but sets no save path, then calls
	 * reStartActivity on the collector; it runs when resuming from a preview intent.
	 */
	private void updateCollectionConfig(int iType){
		switch(iType){
		case PHOTO_POPU_ICON:
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(1, 1);
			collectionPhoto.setCutSize(300, 300);
			collectionPhoto.reStartActivity(this);
			break;
		case PHOTO_POPU_BANNAER:
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(2, 1);
			collectionPhoto.setCutSize(640, 320);
			collectionPhoto.reStartActivity(this);
			break;	
		case PHOTO_POPU_IC1:
		case PHOTO_POPU_IC2:
		case PHOTO_POPU_IC3:
			collectionPhoto.setCanCut(false);
			collectionPhoto.setSaveBitmapMaxSize(960, 960);
			collectionPhoto.reStartActivity(this);
			break;
		}
	}
	/**
	 * Chooses crop rules per slot and points the collector at a new, uniquely named jpg in the
	 * channel build directory. The icon is cropped square to 300 by 300, the banner 2:1 to 640 by
	 * 320, and IC images are not cropped but capped at 960 by 960. With no slot set it returns
	 * false before any setting changes.
	 */
	public boolean updateCollectionPhoto(){
		File fileUoload;
		String sName = PHOTO_HEARD + Common.generateUUID()+".jpg";
		switch(iPhotoPopuType){
		case PHOTO_POPU_ICON:
			fileUoload = new File(ChannelInfo.getBuildDir(), sName);
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(1, 1);
			collectionPhoto.setCutSize(300, 300);
			break;
		case PHOTO_POPU_BANNAER:
			fileUoload = new File(ChannelInfo.getBuildDir(), sName);
			collectionPhoto.setCanCut(true);
			collectionPhoto.setCutAspect(2, 1);
			collectionPhoto.setCutSize(640, 320);
			break;	
		case PHOTO_POPU_IC1:
		case PHOTO_POPU_IC2:
		case PHOTO_POPU_IC3:
			fileUoload = new File(ChannelInfo.getBuildDir(), sName);
			collectionPhoto.setCanCut(false);
			collectionPhoto.setSaveBitmapMaxSize(960, 960);
			break;
			default:
				return false;
		}
		collectionPhoto.setSavePath(fileUoload);
		return true;
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		if(iState == 2){
			MeChatApp.mInstance.HideProgressDialog();
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			return false;
		}
		switch(iType){
		// These two types end the request from submit. The progress dialog is hidden; state 0 sets
		// RESULT_OK and closes the screen, while any other state shows the failure toast.
		case 10102:
		case 10112:
			MeChatApp.mInstance.HideProgressDialog();
			if(iState == 0){
				MeChatApp.mInstance.showToast(R.string.STR_APPLAY_SUCC);
				this.setResult(Activity.RESULT_OK, null);
				finish();
			}
			else MeChatApp.mInstance.showToast(R.string.STR_APPLAY_FAIL);
			break;
		// Refreshes the dropdown adapter from the app's category list if that dropdown was ever
		// built.
		case 10103:
			if(categroyAdpter != null){
				categroyAdpter.updataList(MeChatApp.mInstance.getChannelCategroy());
			}
			break;
		}
		return true;
	}
	
	/**
	 * The slot is recorded before showing, so the pick callback knows which view to fill. The
	 * popup is built once, full screen with a transparent background and focusable, then reused;
	 * its buttons route back to onClick.
	 */
	private void showPopuPhoto(int iAction){
		iPhotoPopuType = iAction;
		if(popupPic == null){
			View view = LayoutInflater.from(this).inflate(R.layout.mechat_person_photo_edit, null);
	        popupPic = new PopupWindow(view,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
	        popupPic.setOutsideTouchable(true);
	        Drawable drawable =getResources().getDrawable(android.R.color.transparent);  
	        popupPic.setBackgroundDrawable(drawable);
	        popupPic.setOutsideTouchable(true);   
	        popupPic.setFocusable(true); 
	        Button btnFromCamera = (Button)view.findViewById(R.id.btnFromCamera);
	        btnFromCamera.setOnClickListener(this);
	        Button btnFromAlbums = (Button)view.findViewById(R.id.btnFromAlbums);
	        btnFromAlbums.setOnClickListener(this);
	        Button btnFromCancel = (Button)view.findViewById(R.id.btnFromCancel);
	        btnFromCancel.setOnClickListener(this);
		}
		popupPic.showAtLocation(lyCreateChannel, Gravity.BOTTOM, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uriSrc = null;
		if(data != null) uriSrc = data.getData();
		collectionPhoto.onActivityResult(this, requestCode, resultCode, uriSrc, bRestart);
		if(bRestart){
			finish();
		}
		bRestart = false;
	}
	
	/**
	 * Saves the form only while a user exists. It writes the edited channel's id and image URLs,
	 * picked image paths, the four texts, the category id or 0, and the current slot. It also
	 * saves the collector's state, keyed by page 1002 and the user's number. onCreate reads the
	 * same keys back.
	 */
	protected void onSaveInstanceState(Bundle outState){
		User user = MeChatApp.mInstance.getUser_2();
		if(user != null){
			Object object;
			if(currInfo != null){
				outState.putInt("channel_id", currInfo.iId);
				outState.putString("channel_icon", currInfo.sIcon);
				outState.putString("channel_banner", currInfo.sBanner);
				outState.putString("channel_arca", currInfo.sArca);
				outState.putString("channel_IC1", currInfo.sIC1);
				outState.putString("channel_IC2", currInfo.sIC2);
			}
			object = imgvOrganizationIcon.getTag();
			if(object != null) outState.putString("icon", object.toString());
			object = imgvOrganizationBanner.getTag();
			if(imgvOrganizationBanner.getTag() != null) outState.putString("banner", object.toString());
			object = imgvIC1.getTag();
			if(imgvIC1.getTag() != null) outState.putString("ic1", object.toString());
			object = imgvIC2.getTag();
			if(imgvIC2.getTag() != null) outState.putString("ic2", object.toString());
			object = imgvIC3.getTag();
			if(imgvIC3.getTag() != null) outState.putString("ic3", object.toString());
			outState.putString("title", etOrganizationName.getText().toString());
			outState.putString("text", etOrganizationDescription.getText().toString());
			outState.putString("welcome", etOrganizationWelcome.getText().toString());
			outState.putString("url", etOrganizationUrl.getText().toString());
			if(btnType.getTag() != null){
				int iCate = ((ChannelCategoryInfo)btnType.getTag()).iID;
				outState.putInt("category", iCate);
			}else outState.putInt("category", 0);
			outState.putInt("type", iPhotoPopuType);
			collectionPhoto.saveInstanceState(outState, 1002, user.sNumber);
			super.onSaveInstanceState(outState);
		}
		Common.LogEx("onSaveInstanceState outState:"+outState.toString());
	}
	
	/**
	 * Handles only the preview action. It restores the collector from the intent, takes the slot
	 * from the type extra (-1 means none) and reapplies that slot's crop settings.
	 */
	public void reStartActivity(Intent intent){
		if(intent != null){//预览从这里跳转过来
			String sAction = intent.getAction();
			if(sAction != null && sAction.equals("com.maxitech.entry.preview")){
				collectionPhoto.parseSaveInstanceState(intent);
				iPhotoPopuType = intent.getIntExtra("type", -1);
				updateCollectionConfig(iPhotoPopuType);
			}
		}
	}
	
	/**
	 * Creates the collector with no cropping and a 960 by 960 cap, then registers the result
	 * callback. It returns whether the bundle held saved collector state, and onCreate uses that
	 * as its restore flag.
	 */
	public boolean initColloctionPhoto(Bundle bundle){
		collectionPhoto = new CollectionPhoto();
		collectionPhoto.setCanCut(false);
		collectionPhoto.setSaveBitmapMaxSize(960, 960);
		collectionPhoto.setOnCollectionPhotoResult(new CollectionPhoto.CollectionPhotoResult() {
			
			@Override
			public void onResult(int requestCode, boolean bResult, File fileDes) {
				// Successful results with an existing file are routed by request code. Code 3
				// fills the icon or banner with the full bitmap, and codes 1 and 2 fill an IC slot
				// through DealICResult. A result whose code doesn't match the current slot is
				// ignored.
				if(bResult && fileDes != null){
					if(fileDes.exists() == false){
						Common.LogEx("initColloctionPhoto fileDes not exist");
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
					}else
					if(requestCode == 3){
						Bitmap bmp = Common.loadBitmap(fileDes);
						if(bmp == null) MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
						else if(iPhotoPopuType == PHOTO_POPU_ICON){
							// If this slot still shows the channel's remote image, that URL is
							// dropped from Picasso's cache before the local bitmap replaces it.
							if(imgvOrganizationIcon.getTag() == null && currInfo != null){
								Picasso.with(CreateChannelActivity.this).invalidate(currInfo.sIcon);
							}
							imgvOrganizationIcon.setBitmap(bmp);
							imgvOrganizationIcon.setTag(fileDes);
						}else if(iPhotoPopuType == PHOTO_POPU_BANNAER){
							if(imgvOrganizationBanner.getTag() == null && currInfo != null){
								Picasso.with(CreateChannelActivity.this).invalidate(currInfo.sBanner);
							}
							imgvOrganizationBanner.setBitmap(bmp);
							imgvOrganizationBanner.setTag(fileDes);
						}
					}else if(requestCode == 2){
						if(iPhotoPopuType == PHOTO_POPU_IC1 
								|| iPhotoPopuType == PHOTO_POPU_IC2 
								|| iPhotoPopuType == PHOTO_POPU_IC3){
							DealICResult(fileDes, iPhotoPopuType);
						}
					}
					else if(requestCode == 1){
						if(iPhotoPopuType == PHOTO_POPU_IC1 
								|| iPhotoPopuType == PHOTO_POPU_IC2 
								|| iPhotoPopuType == PHOTO_POPU_IC3){
							DealICResult(fileDes, iPhotoPopuType);
						}
					}
				}
			}
		});
		return collectionPhoto.parseSaveInstanceState(bundle);
	}
	/**
	 * Static target size for decoding IC images, updated in onClick; it is 0 until the first
	 * click.
	 */
	public static int iImageWidth = 0;
	public static int iImageHeight = 0;
	/**
	 * Maps the slot to its view and to the existing channel URL for it, then decodes the file
	 * sampled to the captured size. On a decode error or a null bitmap, a toast is shown and the
	 * view and its tag stay unchanged. On success, the File becomes the tag that submit sends.
	 */
	private void DealICResult(File fileDes, int iType){
		Bitmap bitmap;
		recycleCbImageView imgTmp;
		String sIcon = null;
		switch(iType){
		case PHOTO_POPU_IC1:
			imgTmp = imgvIC1;
			if(currInfo != null) sIcon = currInfo.sArca;
			break;
		case PHOTO_POPU_IC2:
			imgTmp = imgvIC2;
			if(currInfo != null) sIcon = currInfo.sIC1;
			break;
		case PHOTO_POPU_IC3:
			imgTmp = imgvIC3;
			if(currInfo != null) sIcon = currInfo.sIC2;
			break;
		default:
			return;
		}
		if( imgTmp.getTag() == null && !TextUtils.isEmpty(sIcon)){
			Picasso.with(this).invalidate(sIcon);
		}
		bitmap = null;
		try {
			bitmap = Common.LoadBitmapSample(fileDes, iImageWidth, iImageHeight);
		} catch (IOException e) {
			bitmap = null;
			e.printStackTrace();
		}
		if(bitmap == null) MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
		else {
			imgTmp.setBitmap(bitmap);
			imgTmp.setTag(fileDes);
		}
	}
	
	/**
	 * Category entry; selection and restore match entries by iID only.
	 */
	public static class ChannelCategoryInfo{
		 public int iID;
		 public String sTitle;
		 public String sIcon;
		 public int iHits;
	}
	/**
	 * Category list from the app, loaded in onCreate and shared by the dropdown and the picker
	 * dialog.
	 */
	private ArrayList<ChannelCategoryInfo> lsCate;
	
	private PopupWindow popupCategroy;
	private CategroyAdpter categroyAdpter;
	/**
	 * Builds the category dropdown once at the width of btnType. Afterwards it only refreshes the
	 * adapter from lsCate before showing the dropdown under the given view.
	 */
	private void showPopu(View viewParent){
		if(popupCategroy == null){
			View view = LayoutInflater.from(this).inflate(R.layout.mechat_categroy, null);
			popupCategroy = new PopupWindow(view,  btnType.getWidth(), LayoutParams.WRAP_CONTENT);  
	        Drawable drawable =getResources().getDrawable(R.drawable.mechat_support_menu_bg);  
	        popupCategroy.setBackgroundDrawable(drawable);  
	        popupCategroy.setOutsideTouchable(true);   
	        popupCategroy.setFocusable(true); 
	        final ListView lvCategroy = (ListView)view.findViewById(R.id.lvCategroy);
	        lvCategroy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ChannelCategoryInfo channelCategoryInfo = categroyAdpter.getItem(position);
					btnType.setText(channelCategoryInfo.sTitle);
					btnType.setTag(channelCategoryInfo);
					popupCategroy.dismiss();
				}
			});
	        categroyAdpter = new CategroyAdpter(this, lsCate);
	        lvCategroy.setAdapter(categroyAdpter);
		}else{
			categroyAdpter.updataList(lsCate);
		}
		popupCategroy.showAsDropDown(viewParent);
	}

	PickerDialog pickerDialog;
	/**
	 * The dialog is created once, with labels copied from lsCate at that time. A confirmed index
	 * is mapped back into lsCate after a bounds check.
	 */
	private void popRelationshipPickerDialog(ChannelCategoryInfo info) {
		if (pickerDialog == null) {
			pickerDialog = new PickerDialog(this);
			List<String> lsRelationship = new ArrayList<String>();
			for(ChannelCategoryInfo channelCategoryInfo : lsCate){
				lsRelationship.add(channelCategoryInfo.sTitle);
			}
			pickerDialog.setData(lsRelationship);
			pickerDialog.setPickerTextColor(
					getResources().getColor(R.color.COLOR_BOD_TEXT_MAX),
					getResources().getColor(R.color.COLOR_BOD_TEXT_MID),
					getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));
			pickerDialog.setButtonText(R.string.STR_SELECT);
			pickerDialog.setTitle(R.string.STR_CATEGORY);
			pickerDialog.setOnComfirm(new PickerDialog.OnComfirm() {

				@Override
				public void newIndex(int index) {
					if(lsCate != null && index < lsCate.size() && index >= 0){
						ChannelCategoryInfo channelCategoryInfo = lsCate.get(index);
						btnType.setText(channelCategoryInfo.sTitle);
						btnType.setTag(channelCategoryInfo);
					}
				}
			});
		}
		// Preselects the row whose id matches the current category, or row 0 when there is no
		// current category or no match.
		boolean bFound = false;
		if(info != null){
			for(int i =0; i<lsCate.size(); i++){
				ChannelCategoryInfo info1 = lsCate.get(i);
				if(info1.iID == info.iID){
					pickerDialog.setSelected(i);
					bFound = true;
					break;
				}
			}
		}
		if(!bFound){
			pickerDialog.setSelected(0);
		}
		pickerDialog.show();
	}
}
