/*
 * Collects an image from the camera or gallery, or any file through a chooser. For images it
 * either hands the source to CropImage or saves a downsampled, rotated JPEG to fileSavePath, then
 * reports through CollectionPhotoResult. Callers set the save path and crop or size options first,
 * start a picker from an Activity, and forward that Activity's onActivityResult here. To survive
 * the Activity being recreated, saveInstanceState and the parseSaveInstanceState overloads carry
 * the pending action and path. gotoMain and reStartActivity relaunch MainActivity and replay the
 * result.
 */
package com.ixvidex.mechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixvidex.crop.CropImage;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class  CollectionPhoto
{
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CAMERA=1;
	public static final int ACTION_FILE=2;
	
	public static final String PARAM_SAVE_ACTION="photo_action";
	public static final String PARAM_SAVE_PATH="save_path";
	public static final String PARAM_SAVE_PAGE="page";
	public static final String PARAM_SAVE_PHONE="phone";
	public static final String PARAM_SRC_PATH="src_path";
	
	public static final int REQUESTCODE_NONE = 0;
	public static final int REQUESTCODE_CAMERA = 1; 
	public static final int REQUESTCODE_FILE = 2;
	public static final int REQUESTCODE_CROP_FILE = 3;
	public static final int REQUESTCODE_FILE_SELECT = 4;
	public static final int REQUESTCODE_MAX = 5;
	
	public static final String ENTRY_ACTION_PREVIEW="com.maxitech.entry.preview";
	
	/**
	 * Holds ACTION_CAMERA, ACTION_FILE or, after startFile, REQUESTCODE_FILE_SELECT (4).
	 * saveInstanceState only saves state for these three values.
	 */
	private int iAction;
	private int iCutWidth = 0;
	private int iCutHeight = 0;
	private int iAspectX = 0;
	private int iAspectY = 0;
	private String sTitle = null;
	/**
	 * Size limits passed to Common.LoadBitmapSample when saving without cropping. The crop output
	 * size is iCutWidth and iCutHeight instead.
	 */
	private int iSaveBitmapMaxWidht = 0;
	private int iSaveBitmapMaxHeight = 0;
	private boolean bCut = false;
	/**
	 * Single destination for the camera's full-size photo, the crop output and the saved JPEG.
	 */
	private File fileSavePath = null;
	
	private int iPage = 0;
	private String sPhone = null;
	
	/**
	 * Bundle given to MainActivity on relaunch. While it is null, gotoMain does nothing and
	 * onActivityResult skips its restart branch for gallery picks.
	 */
	private Bundle bundleSave = null;
	private String sSrcPath = null;
	private boolean bScan = false;
	
	public static interface CollectionPhotoResult
	{
		public void onResult(int iRequestCode, boolean bResult, File fileSave);
	}
	
	private CollectionPhotoResult collectionPhotoResult;
	public CollectionPhoto()
	{
		
	}

	/**
	 * setSavePath must come first, because the camera writes its photo directly to fileSavePath
	 * and the camera branch of onActivityResult reads it from there.
	 */
	public void startCamera(Activity activity)
	{
		iAction = ACTION_CAMERA;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(fileSavePath));
		activity.startActivityForResult(intent,REQUESTCODE_CAMERA);
	}
	
	public void startGallery(Activity activity)
	{
		iAction = ACTION_FILE;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUESTCODE_FILE);
	}
	
	public void startFile(Activity activity)
	{
		iAction = REQUESTCODE_FILE_SELECT;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try 
		{
			activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.STR_SELECET_FILE)), REQUESTCODE_FILE_SELECT);
		} 
		catch (ActivityNotFoundException ex) 
		{
			MeChatApp.mInstance.showToast(R.string.STR_INSTALL_FILE_MANAGE);
		}
	}
	
	public void setScan(boolean bSacn)
	{
		bScan = bSacn;
	}
	
	public void setAction(int iAction)
	{
		this.iAction = iAction;
	}
	
	public void clearAction()
	{
		iAction = ACTION_NONE;
	}
	
	public int getAction()
	{
		return iAction;
	}
	
	public void setCanCut(boolean bCut)
	{
		this.bCut = bCut;
	}
	
	public void setCutSize(int iWidth,int iHeight)
	{
		this.iCutHeight = iHeight;
		this.iCutWidth = iWidth;
	}
	
	public void setCutAspect(int iAspectX, int iAspectY)
	{
		this.iAspectX = iAspectX;
		this.iAspectY = iAspectY;
	}
	
	public void setSavePath(File fileSave)
	{
		this.fileSavePath = fileSave;
	}
	
	public File getSavePath()
	{
		return this.fileSavePath;
	}
	
	public void setSaveBitmapMaxSize(int iWidht, int iHeight)
	{
		iSaveBitmapMaxHeight = iHeight;
		iSaveBitmapMaxWidht = iWidht;
	}
	
	public void setOnCollectionPhotoResult(CollectionPhotoResult collectionPhotoResult) 
	{
	    this.collectionPhotoResult = collectionPhotoResult;
	}
	
	/**
	 * Returns null when either path is null. The title extra is added only when non-empty.
	 */
	public Intent getCropIntent(Context context, String sSrcPath, String sDesPath)
	{
		Intent intent = null;
		if(sSrcPath != null && sDesPath != null)
		{
			intent = new Intent(context, CropImage.class); 
			intent.putExtra("input", sSrcPath);  
			intent.putExtra("outPut", sDesPath);  
			intent.putExtra("aspectX", iAspectX);  
			intent.putExtra("aspectY", iAspectY);  
			intent.putExtra("outputX", iCutWidth);  
			intent.putExtra("outputY", iCutHeight);  
			intent.putExtra("return-data", false);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			if(!TextUtils.isEmpty(sTitle))
				intent.putExtra("crop_title", sTitle);
		}
        return intent;
	}

	public void setTitle(String sTitle)
	{
		this.sTitle = sTitle;
	}
	
	/**
	 * A file Uri gives its path directly; other schemes go through
	 * ChatActivity.getAbsoluteImagePath. If no path results, no crop starts and no result callback
	 * fires. A finished crop returns REQUESTCODE_CROP_FILE.
	 */
	public void startCrop(Activity activity, Uri uriSrc)
	{
		String scheme = uriSrc.getScheme();
		String sPath = null;
		if ("file".equals(scheme))
		{
			sPath = uriSrc.getPath();
		}
		else
		{
			sPath = ChatActivity.getAbsoluteImagePath(activity, uriSrc);
		}
		
		if(sPath != null)
		{
			Intent intent = getCropIntent(activity, sPath, fileSavePath.toString());
			if(intent != null)
				activity.startActivityForResult(intent,REQUESTCODE_CROP_FILE);
		}
	}
	
	/**
	 * Only file and content Uris are handled; other schemes, or a content Uri with no path, return
	 * false without a toast. After a camera shot, source and fileSave are the same file. That is
	 * why the size and modification time are read before that file is deleted and rewritten;
	 * DeleteDICMFile receives those earlier values.
	 */
	private boolean  saveBitmapToFile(Activity activity, Uri uriSrc, File fileSave, boolean bScan)
	{
		boolean bResult = false;
		Bitmap bitmap = null, bitmapResize=null;
		FileOutputStream fileoutputStream = null;
		if(uriSrc != null && fileSave != null)
		{
			try 
			{
				File fileSave1 = null;
				String scheme = uriSrc.getScheme();
				if ("file".equals(scheme))
				{
					String sPath = uriSrc.getPath();
					fileSave1 = new File(sPath);
				}
				else if ("content".equals(scheme))
				{
					String sPath = ChatActivity.getAbsoluteImagePath(activity, uriSrc);
					if(!TextUtils.isEmpty(sPath))
					{
						fileSave1 = new File(sPath);
					}
					else
						return bResult;
				}
				else
					return bResult;
				
				long iLastMofiDate = fileSave1.lastModified();
				long iFileSize = fileSave1.length();
				Matrix matrix = new Matrix(); 
				// The bitmap is rotated by the angle Common.readPictureDegree reports for the
				// source before being written as JPEG at quality 100.
				matrix.postRotate(Common.readPictureDegree(fileSave1.toString()));
				bitmap = Common.LoadBitmapSample(fileSave1, iSaveBitmapMaxWidht, iSaveBitmapMaxHeight);
				if(bitmap != null)
				{
					bitmapResize = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					if(fileSave.exists())
						fileSave.delete();
					
					fileoutputStream = new FileOutputStream(fileSave); 
					bitmapResize.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputStream);     
					fileoutputStream.close();
					// Nulling the stream stops the finally block from closing it a second time.
					// The finally block also releases both bitmaps when an exception interrupts
					// the save.
					fileoutputStream = null;
					
					MeChatApp.mInstance.RecycleBitmapIm(bitmap);
					MeChatApp.mInstance.RecycleBitmapIm(bitmapResize);
					// Remove the camera's original copy and register the saved file with the media store
					if(bScan)
					{
						ChatActivity.DeleteDICMFile(activity, iFileSize, iLastMofiDate);
						MediaScanner.scannerFile(activity, fileSave.toString());
					}
					
					bResult = true;
				}
				else
				{
					MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
				}
			}
			catch (IOException e) 
			{
				MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
				e.printStackTrace();
			}
			catch(Exception e)
			{
				MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
				e.printStackTrace();
			}
			finally
			{
				MeChatApp.mInstance.RecycleBitmapIm(bitmap);
				MeChatApp.mInstance.RecycleBitmapIm(bitmapResize);
				
				if(fileoutputStream != null)
				{
					try 
					{
						fileoutputStream.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Replays a result after a relaunch, using sSrcPath taken from the intent, with bRestart false
	 * so the normal crop-or-save path runs. For example, with iAction ACTION_CAMERA (1) the
	 * request code becomes 1. The camera branch then uses fileSavePath and ignores the built Uri.
	 * Any other action leaves the code at 0 and nothing happens.
	 */
	public void reStartActivity(Activity activity)
	{
		if(sSrcPath != null)
		{
			int iRequestCode = 0;
			if(iAction == ACTION_CAMERA)
			{
				iRequestCode = REQUESTCODE_CAMERA;
			}
			else if(iAction == ACTION_FILE)
			{
				iRequestCode = REQUESTCODE_FILE;
			}
			
			if(iRequestCode != 0)
			{
				File fileSave1 = new File(sSrcPath);
				Uri uriSrc = Uri.fromFile(fileSave1);
				onActivityResult(activity, iRequestCode, Activity.RESULT_OK, uriSrc, false);
			}
		}
	}
	
	
	/**
	 * Results other than RESULT_OK are ignored without a callback. A crop result is reported as
	 * successful with fileSavePath, and the file is not checked.
	 */
	public void onActivityResult(Activity activity, int iRequestCode, int iResultCode, Uri uriSrc, boolean bRestart)
	{
		if(iResultCode == Activity.RESULT_OK)
		{
			Common.LogEx("collectionphoto onActivityResult in bRestart:"+bRestart);
			if(iRequestCode == REQUESTCODE_CROP_FILE)
			{
				boolean bTmp = true;
				if(collectionPhotoResult != null)
					collectionPhotoResult.onResult(iRequestCode, bTmp, fileSavePath);
			}
			else if(iRequestCode == REQUESTCODE_FILE)
			{
				if(uriSrc != null)
				{							
					// During a restart with a saved bundle, the picked image's path is passed to
					// MainActivity instead of being cropped or saved here.
					if(bRestart && bundleSave != null)
					{
						String scheme = uriSrc.getScheme();
						String sFile;
						if ("file".equals(scheme))
						{
							sFile = uriSrc.getPath();
						}
						else
						{
							sFile = ChatActivity.getAbsoluteImagePath(activity,uriSrc);
						}
						gotoMain(activity, sFile);
					}
					else if (bCut)
					{
						startCrop(activity, uriSrc);
					}
					else
					{
						boolean bResult = saveBitmapToFile(activity, uriSrc, fileSavePath, bScan);
						if(collectionPhotoResult != null)
							collectionPhotoResult.onResult(iRequestCode, bResult, fileSavePath);
					}
				}
			}
			else if(iRequestCode == REQUESTCODE_CAMERA)
			{
				// On restart, gotoMain gets null, so fileSavePath becomes the source path. With no
				// saved bundle, gotoMain does nothing.
				if(bRestart)
					gotoMain(activity, null);
				else 
				{
					if(fileSavePath != null)
					{
						Uri uriUpload = Uri.fromFile(fileSavePath);
						if(bCut)
						{
							startCrop(activity, uriUpload);
						}
						else
						{
							boolean bResult = saveBitmapToFile(activity, uriUpload, fileSavePath, bScan);
							if(collectionPhotoResult != null)
								collectionPhotoResult.onResult(iRequestCode, bResult, fileSavePath);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The saved page and phone are the arguments, not the fields of the same name. Returns false
	 * and writes nothing when no pick is pending.
	 */
	public boolean saveInstanceState(Bundle outState, int iPage, String sPhone)
	{
		boolean bResult = false;
		if(iAction == ACTION_CAMERA || iAction == ACTION_FILE || iAction == REQUESTCODE_FILE_SELECT)
		{
			outState.putInt(PARAM_SAVE_ACTION, iAction);
			outState.putInt(PARAM_SAVE_PAGE, iPage);
			outState.putString(PARAM_SAVE_PHONE, sPhone);
			if(fileSavePath != null)
				outState.putString(PARAM_SAVE_PATH,fileSavePath.toString());
			
			bResult = true;
			Common.LogEx("collectionphoto saveInstanceState outState:"+outState.toString());
		}
		return bResult;
	}
	
	public boolean parseSaveInstanceState(Bundle bundle)
	{
		boolean bResult = false;
		if (bundle != null && bundle.containsKey(PARAM_SAVE_ACTION))
		{
			iAction = bundle.getInt(PARAM_SAVE_ACTION);
			if(bundle.containsKey(PARAM_SAVE_PATH))
				fileSavePath = new File(bundle.getString(PARAM_SAVE_PATH));
			
			iPage = bundle.getInt(PARAM_SAVE_PAGE);
			sPhone = bundle.getString(PARAM_SAVE_PHONE);
			
			bResult = true;
			Common.LogEx("collectionphoto parseSaveInstanceState bundle:"+bundle.toString());
		}
		return bResult;
	}
	
	/**
	 * Like the Bundle version, but missing page and action fall back to 0 and ACTION_NONE. It also
	 * picks up PARAM_SRC_PATH, which gotoMain adds and reStartActivity later replays.
	 */
	public boolean parseSaveInstanceState(Intent intent)
	{
		boolean bResult = false;
		if(intent != null && intent.hasExtra(PARAM_SAVE_ACTION))
		{
			iAction = intent.getIntExtra(PARAM_SAVE_ACTION,ACTION_NONE);
			if(intent.hasExtra(PARAM_SAVE_PATH))
				fileSavePath = new File(intent.getStringExtra(PARAM_SAVE_PATH));
			
			iPage = intent.getIntExtra(PARAM_SAVE_PAGE,0);
			sPhone = intent.getStringExtra(PARAM_SAVE_PHONE);
			
			if(intent.hasExtra(PARAM_SRC_PATH))
				sSrcPath = intent.getStringExtra(PARAM_SRC_PATH);
			
			bResult = true;
			Common.LogEx("collectionphoto parseSaveInstanceState intent:"+intent.toString());
		}
		return bResult;
	}
	
	public String getSrcPath()
	{
		return sSrcPath;
	}
	
	/**
	 * Writes the source path into the same bundleSave object the caller handed to saveBundle. It
	 * then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes activities above an
	 * existing MainActivity instance in the task.
	 */
	public void gotoMain(Context context, String sPath)
	{
		Common.LogEx("collectionphoto gotoMain");
		if(bundleSave != null)
		{
			if(sPath != null)
				bundleSave.putString(CollectionPhoto.PARAM_SRC_PATH,sPath);
			else
				bundleSave.putString(CollectionPhoto.PARAM_SRC_PATH,fileSavePath.toString());
			
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundleSave);
			context.startActivity(intent);
		}
	}
	
	public void saveBundle(Bundle bundle)
	{
		Common.LogEx("collectionphoto saveBundle");
		this.bundleSave = bundle;
	}
}
