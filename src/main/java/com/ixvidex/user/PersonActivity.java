/*
 * Shows the current user's profile (icon, banner, name and sign) and lets the user replace the
 * icon or banner with a picked, cropped image that is then queued for upload. A click on an image
 * button stores the target in iCurrAction and opens a content picker. The picked Uri goes to
 * startCrop, which opens CropImage writing into that target's upload file. The crop result loads
 * that file, shows it and hands it to mService, or to the handler retry. Upload progress arrives
 * through showPercent and completion through showMessageTip. iCurrAction is saved in the instance
 * state so the target survives recreation while the picker or cropper is open.
 */
package com.ixvidex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.RoundProgressBar;
import com.ixvidex.crop.CropImage;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;

public class PersonActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Target codes: LOGO_ID and BANNAER_ID choose the upload file, crop shape and progress widget,
	 * and are passed as the upload id. LOGO_NONE means no pick is pending.
	 */
	public static int		LOGO_NONE		= -1;
	public static int		LOGO_ID			= 0;
	public static int		BANNAER_ID		= 1;
	
	/**
	 * Request code for the image picker; both targets use it, and only iCurrAction tells them
	 * apart.
	 */
	private final int		REQUESTCODE_FILE		= 1;

	/**
	 * Request code for the CropImage screen started by startCrop.
	 */
	private final int		REQUESTCODE_CROP_FILE	= 2;

	private CircleImageView	imgvUser;

	private TextView		tvUserName;

	private TextView		tvUserSign;
	
	/**
	 * Banner upload widgets, shown and reset by showPercent and showMessageTip type 8.
	 */
	private TextView		tvBannerPercent;
	
	private ProgressBar		pbBanner;
	
	private LinearLayout	lyBannerLoading;
	
	private FrameLayout		lyPersonBananer;
	
	/**
	 * Round progress bar over the icon, driven by showPercent for LOGO_ID and hidden by
	 * showMessageTip type 6.
	 */
	private RoundProgressBar	cpbUserLoading;
	
	/**
	 * Static, so it is shared by every instance and outlives the activity. It records whether the
	 * pending pick and crop is for the icon (LOGO_ID) or the banner (BANNAER_ID). It is read when
	 * the results come back.
	 */
	private static int		iCurrAction		= LOGO_NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_person);
		setPage(9);

		// The key is present only when a pick was pending at save time, so a crop result arriving
		// after recreation still goes to the right image.
		if (savedInstanceState != null && savedInstanceState.containsKey("action"))
		{
			Common.LogEx("personactivity onCreate bundle:" + savedInstanceState.toString());
			iCurrAction = savedInstanceState.getInt("action");
		}

		// Without a current user there is nothing to show, so the activity finishes before any
		// view is looked up and all view fields stay null.
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null)
		{
			finish();
			return;
		}

		// 设置标题
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_MY_PROFILE);
		
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		
		imgvBack.setOnClickListener(this);
		
		Button btnProfileImage = (Button) findViewById(R.id.btnProfileImage);
		btnProfileImage.setOnClickListener(this);
		
		Button btnProfileBanner = (Button) findViewById(R.id.btnProfileBanner);
		btnProfileBanner.setOnClickListener(this);
		
		Button btnChangeNickname = (Button) findViewById(R.id.btnChangeNickname);
		btnChangeNickname.setOnClickListener(this);
		
		Button btnUpdateState = (Button) findViewById(R.id.btnUpdateState);
		btnUpdateState.setOnClickListener(this);
		
		imgvUser = (CircleImageView) findViewById(R.id.imgvUser);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvUserSign = (TextView) findViewById(R.id.tvUserSign);
		// The stored icon is looked up by the file name taken from the user's icon URL, with the
		// app's default friend image when nothing is found.
		String sKeyIcon = Common.getNameFromeUrl(stUser.sIcon);
		Bitmap bitmap = Common.getUserBitmapNoCache(this, sKeyIcon);
		if (bitmap == null)
		{
			bitmap = MeChatApp.mInstance.getFriendDefaultBg();
		}
		imgvUser.setCircleImage(bitmap);
		imgvUser.setOnClickListener(this);
		imgvUser.setIsReclye(true);
		
		
		updateText(stUser);
		
		// 背景设置
		tvBannerPercent = (TextView) findViewById(R.id.tvBannerPercent);
		pbBanner = (ProgressBar) findViewById(R.id.pbBanner);
		lyBannerLoading = (LinearLayout) findViewById(R.id.lyBannerLoading);
		lyPersonBananer = (FrameLayout) findViewById(R.id.lyPersonBananer);
		// No stored banner leaves a plain black background. Otherwise the bitmap is wrapped in a
		// drawable, which onActivityResult and onDestroy later recycle.
		String sIcon = Common.getNameFromeUrl(stUser.sBanner);
		bitmap = Common.getBannerBitmapNoCache(this, sIcon);
		if (bitmap == null)
		{
			lyPersonBananer.setBackgroundResource(R.color.COLOR_BLACK);
		}
		else
		{
			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			Common.setBackground(lyPersonBananer, drawable);
		}
		
		cpbUserLoading = (RoundProgressBar) findViewById(R.id.cpbUserLoading);
	}
	
	@Override
	public void onClick(View v)
	{
		// Every click clears the target first, so only the icon and banner buttons leave one set
		// for the picker result.
		iCurrAction = LOGO_NONE;
		switch (v.getId())
		{
			case R.id.btnChangeNickname:
			{
				Intent intent = new Intent(this, ModifyPersonActivity.class);

				intent.putExtra("action", ModifyPersonActivity.ACTION_CHANGE_NICKNAME);
				startActivity(intent);
				break;
			}
			case R.id.btnProfileImage:
			{
				iCurrAction = LOGO_ID;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
				intent.setType("image/*");
				startActivityForResult(intent, REQUESTCODE_FILE);
				break;
			}
			case R.id.btnProfileBanner:
			{
				iCurrAction = BANNAER_ID;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
				intent.setType("image/*");
				startActivityForResult(intent, REQUESTCODE_FILE);
				break;
			}
			case R.id.btnUpdateState:
			{
				Intent intent = new Intent(this, ModifyPersonActivity.class);

				intent.putExtra("action", ModifyPersonActivity.ACTION_UPDATE_STATUS);
				startActivity(intent);
				break;
			}
			case R.id.imgvBack:
				finish();
			default:
				break;
		}
	}
	
	/**
	 * Waits for mService and then queues the cropped file for upload. It reposts itself every 100
	 * ms with no limit until mService is non-null. The file is chosen by the target in arg1, taken
	 * from iCurrAction when the crop came back.
	 */
	private Handler	handler	= new Handler(new Handler.Callback()
							{
								@Override
								public boolean handleMessage(Message msg)
								{
									boolean bRet = true;
									switch (msg.what)
									{
										case 0x01:
											if (mService != null)
											{
												File file;
												if (msg.arg1 == LOGO_ID)
												{
													file = User.getUserUploadIcon();
												}
												else
												{
													file = User.getBannerUploadIcon();
												}
												// The target comes from arg1 rather than
												// iCurrAction, so a retried message keeps its target
												// even if another click has changed the field.
												mService.enQueueIcon(file.toString(), msg.arg1, true);
											}
											else
											{
												// service not bound yet, retry shortly
												handler.sendMessageDelayed(handler.obtainMessage(0x01, msg.arg1, 0), 100);
											}
											break;
										default:
											// Any other message code returns false so it is not
											// claimed as handled.
											bRet = false;
											break;
									}
									return bRet;
								}
							});
	
	/**
	 * Returns a file Uri for the target's upload file, deleting any existing file first, or null
	 * when User gives no file. Every iAction other than LOGO_ID, LOGO_NONE included, maps to the
	 * banner file.
	 */
	public Uri GetBgUri(int iAction)
	{
		Uri uri;
		File file;
		if (iAction == LOGO_ID)
		{
			file = User.getUserUploadIcon();
		}
		else
		{
			file = User.getBannerUploadIcon();
		}
		if (file == null)
		{
			uri = null;
		}
		else
		{
			// 删除老的
			if (file.exists())
			{
				file.delete();
			}
			uri = Uri.fromFile(file);
		}
		return uri;
	}
	
	/**
	 * Builds a picker intent whose extras ask the picking app to crop and write into the upload
	 * file through EXTRA_OUTPUT: 1:1 at 128x128 for the icon, 2:1 at 640x320 for the banner.
	 * Calling GetBgUri deletes the old upload file as a side effect, and a missing file gives
	 * null.
	 */
	public Intent getCropImageIntent(int iAction)
	{
		Intent intent;
		Uri uri = GetBgUri(iAction);
		if (uri == null)
		{
			intent = null;
		}
		else
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			if (iAction == LOGO_ID)
			{
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 128);
				intent.putExtra("outputY", 128);
			}
			else
			{
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 640);
				intent.putExtra("outputY", 320);
			}
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		return intent;
	}

	/**
	 * Builds the intent for the in-app cropper, with source and destination paths in the "input"
	 * and "outPut" extras. The icon is cropped 1:1 at 300x300. The banner is cropped 2:1 at
	 * 640x320 (640/320 = 2, matching aspectX 2 to aspectY 1). Either path being null gives null.
	 */
	public Intent getCropIntent(String sSrcPath, String sDesPath, int iAction)
	{
		
		Intent intent;
		if (sSrcPath == null || sDesPath == null)
		{
			intent = null;
		}
		else
		{
			intent = new Intent(PersonActivity.this, CropImage.class);
			intent.putExtra("input", sSrcPath);
			intent.putExtra("outPut", sDesPath);
			if (iAction == LOGO_ID)
			{
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				
			}
			else
			{
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 640);
				intent.putExtra("outputY", 320);
			}
			intent.putExtra("return-data", false);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
		}
		return intent;
	}
	
	/**
	 * The picked content Uri must resolve to a file path. If it does not, nothing is started and
	 * no message is shown. iCurrAction chooses the crop shape.
	 */
	public void startCrop(Uri uriSrc, File fileDes)
	{
		String sFile = ChatActivity.getAbsoluteImagePath(this, uriSrc);
		if (sFile != null)
		{
			Intent intent = getCropIntent(sFile, fileDes.toString(), iCurrAction);
			if (intent != null)
			{
				startActivityForResult(intent, REQUESTCODE_CROP_FILE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The cropper has written into the target's upload file, so that file is read back, shown
		// and queued. A missing or undecodable file shows an error toast and queues nothing.
		if (requestCode == REQUESTCODE_CROP_FILE)
		{
			if (resultCode == RESULT_OK)
			{
				System.gc();
				File file;
				if (iCurrAction == LOGO_ID)
				{
					file = User.getUserUploadIcon();
					if (file != null && file.exists())
					{
						Bitmap bmp = Common.loadBitmap(file);
						if (bmp == null)
						{
							MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
							return;
						}
						// If the oval version is built, the square source is recycled and
						// replaced; otherwise the square bitmap is shown as is.
						Bitmap bmpOval = CircleImageView.createOvalBitmap(this, bmp);
						if (bmpOval != null)
						{
							bmp.recycle();
							bmp = bmpOval;
						}
						imgvUser.setCircleImage(bmp);
					}
					else
					{
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
						return;
					}
				}
				else
				{
					file = User.getBannerUploadIcon();
					if (file != null && file.exists())
					{
						Bitmap bmp = Common.loadBitmap(file);
						if (bmp == null)
						{
							MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
							return;
						}
						
						// The old background is recycled only after the new drawable is set, so
						// the layout never draws a recycled bitmap.
						Drawable drawableOld = lyPersonBananer.getBackground();
						Drawable drawable = new BitmapDrawable(getResources(), bmp);
						Common.setBackground(lyPersonBananer, drawable);
						Common.recycleDraw(drawableOld);
					}
					else
					{
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
						return;
					}
				}
				
				// The target doubles as the upload id, so later progress and result callbacks can
				// tell icon from banner. When mService is null, the handler retries every 100 ms
				// with the target in arg1.
				if (mService != null)
				{
					mService.enQueueIcon(file.toString(), iCurrAction, true);
				}
				else
				{
					handler.sendMessageDelayed(handler.obtainMessage(0x01, iCurrAction, 0), 100);
				}
			}
		}
		else if (requestCode == REQUESTCODE_FILE)
		{
			// A cancelled pick or missing data does nothing. Otherwise the picked image is cropped
			// into the target's upload file.
			if (resultCode == RESULT_OK && data != null)
			{
				File file;
				if (iCurrAction == LOGO_ID)
				{
					file = User.getUserUploadIcon();
				}
				else
				{
					file = User.getBannerUploadIcon();
				}
				if (file != null)
				{
					startCrop(data.getData(), file);
				}
			}
		}
	}
	
	/**
	 * Routes progress by id: LOGO_ID drives the round bar over the icon, and any other id drives
	 * the banner bar and text. 100 counts as done and resets and hides the widget. For example, 45
	 * on the banner shows the bar at 45 and the text "45%". Always returns true.
	 */
	@Override
	public boolean showPercent(int iId, int iPercent)
	{
		if (iId == LOGO_ID)
		{
			if (iPercent != 100)
			{
				cpbUserLoading.setVisibility(View.VISIBLE);
				cpbUserLoading.setProgress(iPercent);
			}
			else
			{
				cpbUserLoading.setProgress(0);
				cpbUserLoading.setVisibility(View.GONE);
			}
		}
		else
		{
			if (iPercent != 100)
			{
				lyBannerLoading.setVisibility(View.VISIBLE);
				pbBanner.setProgress(iPercent);
				tvBannerPercent.setText(iPercent+"%");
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
	
	public void updateText(User stUser)
	{
		tvUserName.setText(stUser.getName());
		// A null or empty sign shows a default string instead.
		if (stUser.sSign == null || stUser.sSign.length() < 1)
		{
			tvUserSign.setText(R.string.STR_LETS_ZIP_NOW);
		}
		else
		{
			tvUserSign.setText(stUser.sSign);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes name and sign on every return to the screen, such as after
		// ModifyPersonActivity has changed them.
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser != null)
		{
			updateText(stUser);
		}
	}
	
	@Override
	public boolean showMessageTip(int iType, Object msg)
	{
		// Types 9 and 10 refresh the text; 6 ends an icon upload and 8 a banner upload, with msg
		// an Integer where 1 means failure. Only 9 and 10 return true. Nothing is done when there
		// is no current user.
		boolean bRet = false;
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null)
		{
			return bRet;
		}
		if (iType == 9)
		{
			updateText(stUser);
			bRet = true;
		}
		else if (iType  == 10)
		{
			updateText(stUser);
			bRet = true;
		}
		else if (iType == 6)
		{
			Integer integer = (Integer) msg;
			if (integer.intValue() == 1)
			{
				MeChatApp.mInstance.showToast(R.string.STR_UPDATE_ERROR);
				// On failure the last stored icon, or the default, replaces the cropped preview
				// set in onActivityResult.
				String sKeyIcon = Common.getNameFromeUrl(stUser.sIcon);
				Bitmap bitmap = Common.getUserBitmapNoCache(this, sKeyIcon);
				if (bitmap != null)
				{
					imgvUser.setCircleImage(bitmap);
				}
				else
				{
					imgvUser.setCircleImage(MeChatApp.mInstance.getFriendDefaultBg());
				}
			}
			else
			{
				MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
			}
			
			cpbUserLoading.setProgress(0);
			cpbUserLoading.setVisibility(View.GONE);
		}
		else if (iType == 8)
		{
			Integer integer = (Integer) msg;
			if (integer != null)
			{
				if (integer.intValue() == 1)
				{
					MeChatApp.mInstance.showToast(R.string.STR_UPDATE_ERROR);
				}
				else
				{
					MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
				}
			}
			
			pbBanner.setProgress(0);
			tvBannerPercent.setText("0%");
			lyBannerLoading.setVisibility(View.GONE);
		}
		
		return bRet;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The null check covers an activity that finished in onCreate before the layout was looked
		// up.
		if (lyPersonBananer != null && lyPersonBananer.getBackground() != null)
		{
			Common.recycleDraw(lyPersonBananer.getBackground());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a pending target is saved, so onCreate finds the key only while a pick or crop is
		// in progress.
		if (iCurrAction != LOGO_NONE)
		{
			outState.putInt("action", iCurrAction);
			Common.LogEx("personactivity onSaveInstanceState bundle:" + outState.toString());
		}
	}
}
