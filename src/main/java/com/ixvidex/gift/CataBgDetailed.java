/*
 * Drives one page of a background grid, whose iPage value is also the action (0 for chat
 * backgrounds, 1 for wallpaper). setControl must run before refresh, since refresh and the crop
 * code use gvCata. Tapping an item stores the category on the application object under that page,
 * then opens BgPreviewActivity with the index and action. Pulling down asks the callback to fetch
 * more entries and marks the grid busy when it accepts. Applying an item builds a crop intent that
 * writes to a temporary file, and the static onActivityResult later moves that file into place as
 * the chat background or passes it to setWallpeter.
 */
package com.ixvidex.gift;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.ixvidex.costom.PullDownGriveView;
import com.ixvidex.costom.PullDownGriveView.OnPullDownListener;
import com.ixvidex.crop.CropImage;
import com.ixvidex.gift.CataBgMainAdpter.BackgroundInfo;
import com.ixvidex.gift.CataBgMainAdpter.BgCata;
import com.ixvidex.gift.CataBgMainAdpter.ChatBg;
import com.ixvidex.gift.CataBgMainAdpter.OnPicDownloadListen;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.ArrayList;

public class CataBgDetailed{

	private int iPage;
	private Context context;
	private PullDownGriveView gvCata;
	private CataBgMainAdpter cataAdpter;
	private BgCata bgCata;
	
	public CataBgDetailed(int iPage, Context context, BgCata bgCata) {
		this.iPage = iPage;
		this.context = context;
		this.bgCata = bgCata;
	}	

	public void setSingleCataBgCallback(OnSingleCataBgCallback onSingleCataBgCallback) {
		this.onSingleCataBgCallback = onSingleCataBgCallback;	
	}

	/**
	 * Attaches the footer view and wires item taps and pull-down to this page.
	 */
	public void setControl (PullDownGriveView gvChatBackground, ImageView imageMusicMoment){
		gvCata = gvChatBackground;
		gvCata.addFooter(imageMusicMoment);
		
		gvCata.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, BgPreviewActivity.class);
				intent.putExtra("index", position);
				intent.putExtra("action", iPage);
				// Stored before the activity starts so its onCreate finds the category through
				// getBgCataSelect with the same page.
				MeChatApp.mInstance.setBgCataSelect(iPage, bgCata);
				context.startActivity(intent);
			}
		});

		gvCata.setOnPullDownListener(new OnPullDownListener() {
			@Override
			public void PullDown() {
				int iState= gvCata.getState();
				// Only state 0 starts a fetch; setting 1 when the callback accepts blocks repeated
				// pulls until refresh resets the state.
				if(iState == 0
						&& onSingleCataBgCallback != null){
					if(onSingleCataBgCallback.onDownloadList(bgCata, iPage)){
						gvCata.setState(1);
					}
				}
			}
		});
		
	}
	
	/**
	 * The first call creates the adapter on this argument's list, so later entries must be added
	 * to that same list; later calls only notify the adapter and read bCanUpdate.
	 */
	public void refresh(BgCata bgCata){
		if(cataAdpter == null){
			// A missing list becomes empty and is marked as not updatable, which puts the grid in
			// state 2 below.
			if(bgCata.lsBg == null){
				bgCata.lsBg = new ArrayList<BackgroundInfo>();
				bgCata.bCanUpdate = false;
			}
			cataAdpter = new CataBgMainAdpter(context, bgCata.lsBg, iPage);
			gvCata.setAdapter(cataAdpter);
			cataAdpter.setOnPicDownloadListen(new OnPicDownloadListen() {				
				@Override
				public void onSetClick(BackgroundInfo bgInfo) {
					// A null item means nothing was selected.
					if(bgInfo == null){
						MeChatApp.mInstance.showToast(R.string.STR_SELECT_PIC);
					}else{
						String sIcon = Common.getNameFromeUrl(bgInfo.sUrl);
						if(sIcon == null){
							MeChatApp.mInstance.showToast(R.string.STR_APPLY_FAILTRUE);
						}else{
							Intent intent = getCropImageIntent(sIcon, iPage);
							if(intent == null){
								MeChatApp.mInstance.showToast(R.string.STR_APPLY_FAILTRUE);
							}else if(onSingleCataBgCallback != null){
								// The item goes with the intent so the caller can pass it to
								// onActivityResult once cropping returns.
								onSingleCataBgCallback.GotoActivity(intent, REQUESTCODE_CROP, bgInfo);
							}
						}
					}
				}
				
				@Override
				public void onDownload(String sUrl, String sName) {
					if(onSingleCataBgCallback != null){
						onSingleCataBgCallback.onDownloadPic(sUrl, sName, iPage);
					}
				}
			});
		}else{
			cataAdpter.notifyDataSetChanged();
		}
		
		if(bgCata.bCanUpdate){
			gvCata.setState(0);
		}else{
			gvCata.setState(2);
		}
	}
	
	public void refresh(){
		if(cataAdpter != null){
			cataAdpter.notifyDataSetChanged();
		}
	}

	/**
	 * Releases the bitmaps the adapter holds.
	 */
	public void remove(){
		if(cataAdpter != null){
			cataAdpter.removeAllBmp();
		}
	}

	
	/**
	 * Expects the crop output at the temporary path getCropImageIntent chose for the same page; if
	 * that file is missing, a failure toast is shown.
	 */
	public static void onActivityResult(int iSelectPage, BackgroundInfo bgInfo){
		if(bgInfo == null){
			MeChatApp.mInstance.showToast(R.string.STR_APPLY_FAILTRUE);
		}else{
			String sIcon = Common.getNameFromeUrl(bgInfo.sUrl);
			File file;
			if(iSelectPage == CataBgDetailed.ACTION_CHAT_BACKGROUND){
				file = ChatBg.getChatBgDesPath(sIcon + ".tmp");
			}else{
				file = ChatBg.getChatBgDesPath(CataBgDetailed.WALLPAPER_DEFAULT_NAME_TMP);
			}
			
			if(!file.exists()){
				MeChatApp.mInstance.showToast(R.string.STR_APPLY_FAILTRUE);
			}else{
				// For chat, the previous background file and any file already named like the
				// target are deleted, the temporary file is renamed to the icon name, and that
				// name is recorded.
				if(iSelectPage == CataBgDetailed.ACTION_CHAT_BACKGROUND){
					File fileDes;
					String sName = MeChatApp.mInstance.getChatBackground();
					if(sName != null && sName.length() > 0){
						fileDes = ChatBg.getChatBgDesPath(sName);
						if(fileDes.exists())
							fileDes.delete();
					}

					fileDes = ChatBg.getChatBgDesPath(sIcon);
					if(fileDes.exists())
						fileDes.delete();
					file.renameTo(fileDes);					
					MeChatApp.mInstance.setChatBackground(sIcon);
					MeChatApp.mInstance.showToast(R.string.STR_APPLY_SUCC);
				}else{
					// For wallpaper, the temporary file itself is handed over.
					MeChatApp.mInstance.setWallpeter(file);				
				}
			}
		}
	}
	
	
	private OnSingleCataBgCallback onSingleCataBgCallback;
	public static final int REQUESTCODE_CROP = 1;
	public static final int ACTION_CHAT_BACKGROUND = 0;
	public static final int ACTION_WALLPAPER = 1;
	public static final String WALLPAPER_DEFAULT_NAME = "zip_wallpaper.png";
	public static final String WALLPAPER_DEFAULT_NAME_TMP = "zip_wallpaper.tmp";
	
	/**
	 * Implemented by the host to start the crop activity, fetch more list entries (returning
	 * whether a fetch began), and download a picture.
	 */
	public interface OnSingleCataBgCallback{
		public void GotoActivity(Intent intent, int iRequestCode, BackgroundInfo bgInfo);
		public boolean onDownloadList(BgCata bgCata, int iPage);
		public void onDownloadPic(String sUrl, String sName, int iPage);
	}
	
	
	/**
	 * Returns null only when no large-image path exists; any stale temporary output is deleted
	 * first so onActivityResult sees only a fresh crop.
	 */
	public Intent getCropImageIntent(String sIcon, int iAction) {
		String sSrcPath = ChatBg.getChatBgBigPath(sIcon, iAction);
		if(sSrcPath == null){
			return null;
		}
		Intent intent = new Intent(context, CropImage.class);
		int outputX;
		int outputY;
		int x;
		int y;
		File file;
		if(iAction == ACTION_CHAT_BACKGROUND){
			file = ChatBg.getChatBgDesPath(sIcon + ".tmp");
			if(file.exists()){
				file.delete();
			}
			
			// Uses the grid's measured size, so it must be laid out. Example: width 720, height
			// 1184 and fDp 2 give outputY 1216 and aspectX 72000/1216 = 59 against aspectY 100,
			// with integer division truncating.
			outputY = (int)(gvCata.getHeight() + 16 * MeChatApp.mInstance.fDp);
			outputX = gvCata.getWidth();
			x = gvCata.getWidth() * 100 / outputY;
			y = 100;			
			intent.putExtra("crop_title", context.getString(R.string.STR_SET_CHAT_BACKGROUND));
		}else{
			file = ChatBg.getChatBgDesPath(CataBgDetailed.WALLPAPER_DEFAULT_NAME_TMP);
			if(file.exists()){
				file.delete();
			}
			//Get the width and height of the screen
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Example: a 1080 by 1920 screen gives aspectX 108000/1920 = 56 against 100.
			outputX = dm.widthPixels;
			outputY = dm.heightPixels;

			WallpaperManager manager = WallpaperManager.getInstance(context);
			manager.getDesiredMinimumWidth();
			manager.getDesiredMinimumHeight();

			if (outputX <= 0) outputX = dm.widthPixels;
			if (outputY <= 0) outputY = dm.heightPixels;
			
			x = outputX * 100 / outputY;
			y = 100;
			
			intent.putExtra("Wallpaper", "Wallpaper");
			intent.putExtra("crop_title", context.getString(R.string.STR_SET_WALLPAPER));
		}

		// Source path, output path, aspect ratio and output size are passed to CropImage as
		// extras.
		intent.putExtra("input", sSrcPath);
		intent.putExtra("outPut", file.toString());
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		

		return intent;
	}

}
