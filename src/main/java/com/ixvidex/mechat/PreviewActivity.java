/*
 * Shows the pictures of one chat full-screen, one at a time, with previous and next buttons that
 * wrap around and an on-demand download of the large image. The caller must fill the static
 * lsChatInfos and start the activity with a "rev" extra, plus an optional "id" extra naming the
 * picture to open first. onCreate copies the type-1 entries into lsFiles and then clears the
 * static list. Show draws the entry at iCurrShowIndex, onDownClick starts a download through
 * mService, and showPercent receives that download's progress and redraws when it completes.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.RoundProgressBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreviewActivity extends BaseActivity implements View.OnClickListener  {

	public static ArrayList<ChatInfo> lsChatInfos = null;
	
	private String sRev;
	private int iCurrShowIndex = 0;
	private ArrayList<ChatInfo> lsFiles;
	
	private GestureImageView gimPreview;
	
	private TextView tvPreviewTitle;
	private TextView tvPreviewTime;
	
	private Button btnPicDownload;
	private RoundProgressBar rpbPic;
	private LinearLayout lyPercent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_pic_preview); 
		setPage(94);
		
		if (lsChatInfos == null || lsChatInfos.size() < 1) {
    		finish();
    		return;
    	}
		
   	 	Intent intent = this.getIntent();
   	 	if ((intent == null) || (!intent.hasExtra("rev"))) {
   	 		finish();
   	 		return;
   	 	}
   	 
   	 	int iId = 0;
   	 	// A missing "id" extra falls back to 0. If no picture has that id, the first picture is
   	 	// shown.
   	 	if (!intent.hasExtra("id")) {
   	 		iId = 0;
   	 	} else {
   	 		iId =  intent.getIntExtra("id", -1);
   	 	}
   	 	sRev = intent.getStringExtra("rev");
	 	if (sRev.length() < 1) {
	 		finish();
	 		return;
	 	}
	 	
	 	iCurrShowIndex = 0;
	 	lsFiles = new ArrayList<ChatInfo>();
	 	// Keep only picture messages (type 1)
	 	for (ChatInfo sFile : lsChatInfos) {
	 		// When several pictures share the id, the last one wins. iCurrShowIndex is its
	 		// position in lsFiles, not in the original list.
	 		if (sFile.iType == 1) {
	 			if (sFile.iId == iId) {
	 				iCurrShowIndex = lsFiles.size();
	 			}
	 			lsFiles.add(sFile);
	 		}
	 	}
	 	
	 	// The static list is released here, so each new launch needs it set again.
	 	lsChatInfos = null;
	 	if (lsFiles.size() < 1) {
	 		finish();
	 		return;
	 	}
	 	
	 	Button btnPreviewBack = (Button)findViewById(R.id.btnPreviewBack);
	 	btnPreviewBack.setOnClickListener(this);
	 	Button btnPreviewDel = (Button)findViewById(R.id.btnPreviewDel);
	 	btnPreviewDel.setOnClickListener(this);
	 	Button btnPreviewShare = (Button)findViewById(R.id.btnPreviewShare);
	 	btnPreviewShare.setOnClickListener(this);
	 	Button btnPreviewPre = (Button)findViewById(R.id.btnPreviewPre);
	 	btnPreviewPre.setOnClickListener(this);
	 	Button btnPreviewNext = (Button)findViewById(R.id.btnPreviewNext);
	 	btnPreviewNext.setOnClickListener(this);
	 	btnPicDownload = (Button)findViewById(R.id.btnPicDownload);
	 	btnPicDownload.setOnClickListener(this);
	 	rpbPic = (RoundProgressBar)findViewById(R.id.rpbPicLeft);
	 	lyPercent = (LinearLayout)findViewById(R.id.lyPercent);
	 	btnPicDownload.setVisibility(View.GONE);
	 	rpbPic.setVisibility(View.GONE);
	 	
	 	tvPreviewTitle = (TextView)findViewById(R.id.tvPreviewTitle);
	 	tvPreviewTime = (TextView)findViewById(R.id.tvPreviewTime);
	 	
	 	gimPreview = (GestureImageView)findViewById(R.id.gimPreview);
	 	
		Show();
	}
	
	public void Show(){
		// Any out-of-range index resets to the first picture.
		if (iCurrShowIndex < 0 || iCurrShowIndex > lsFiles.size() - 1) {
			iCurrShowIndex = 0;
		}
		ChatInfo chatInfo = lsFiles.get(iCurrShowIndex);
		
		if (chatInfo != null) {
			
			String sBigPic = chatInfo.sBigPicPath;
			String sSmallPic = chatInfo.sContent;
			File file;
			// Download state: 1 = downloading, 2 = downloaded
			if (chatInfo.iFrom == 0){
				
				// For iFrom 0 the large picture is shown only once its download has finished.
				// Otherwise the small one is shown with either the progress ring or the download
				// button.
				if (chatInfo.iDownloadState == 1) {
					file = new File(sSmallPic);
					btnPicDownload.setVisibility(View.GONE);
					rpbPic.setVisibility(View.VISIBLE);
					rpbPic.setProgress(chatInfo.iDownPercent);
					lyPercent.setVisibility(View.VISIBLE);
				} else if (chatInfo.iDownloadState == 2) {
					file = new File(sBigPic);
					btnPicDownload.setVisibility(View.GONE);
					rpbPic.setVisibility(View.GONE);
					lyPercent.setVisibility(View.GONE);
				} else {
					file = new File(sSmallPic);
					btnPicDownload.setVisibility(View.VISIBLE);
					rpbPic.setVisibility(View.GONE);
					lyPercent.setVisibility(View.VISIBLE);
				}
			} else {
				// Other entries use the large picture when its file exists and fall back to the
				// small one.
				file = new File(sBigPic);
				if(!file.exists()){
					file = new File(sSmallPic);
				}
				btnPicDownload.setVisibility(View.GONE);
				rpbPic.setVisibility(View.GONE);
				lyPercent.setVisibility(View.GONE);
			}
			
			// The title counts from 1: index 2 of 7 pictures gives the string followed by " 3/7".
			String sTitle = this.getText(R.string.STR_PHOTOS_TITLE).toString() 
							+ " " + String.valueOf(iCurrShowIndex + 1) + "/" + String.valueOf(lsFiles.size());
			tvPreviewTitle.setText(sTitle);
			
			 // File.lastModified returns 0 for a missing file, and the time is formatted before
			 // the existence check below.
			 long iDate = file.lastModified();
			 DateTime dTime = MeChatApp.mInstance.getDateTime();
			 String sDate = dTime.parseDateTimePic(iDate);
			 tvPreviewTime.setText(sDate);

			if(!file.exists()){
				MeChatApp.mInstance.showToast(R.string.STR_IMAGE_NOT_EXIST);
				gimPreview.setVisibility(View.GONE);
				btnPicDownload.setVisibility(View.GONE);
				rpbPic.setVisibility(View.GONE);
			} else {
				try {
					// The loader is given 1080 by 1920 as its size bounds. A null result leaves
					// the previously shown image and its visibility as they were.
					Bitmap bitmap = Common.LoadBitmapSample(file, 1080, 1920);
					if(bitmap != null){
						gimPreview.setImageBitmap(bitmap);
						gimPreview.setVisibility(View.VISIBLE);
					}
				} catch (IOException e) {
						MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
						gimPreview.setVisibility(View.GONE);
						btnPicDownload.setVisibility(View.GONE);
				 	 	rpbPic.setVisibility(View.GONE);
					e.printStackTrace();
				} 
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPreviewBack: {
			finish();
			break;
		}
		case R.id.btnPreviewPre: {
			// Previous and next wrap around. Stepping back from 0 goes to the last picture, and
			// stepping forward from the last goes to 0.
			iCurrShowIndex--;
			if (iCurrShowIndex < 0) {
				iCurrShowIndex = lsFiles.size() - 1;
			}
			Show();
			break;
		}
		case R.id.btnPreviewNext: {
			iCurrShowIndex++;
			if (iCurrShowIndex > lsFiles.size() - 1) {
				iCurrShowIndex = 0;
			}
			Show();
			break;
		}
		case R.id.btnPicDownload: {
			ChatInfo chatInfo = lsFiles.get(iCurrShowIndex);
			if (chatInfo != null) {
				onDownClick(chatInfo);
			}
			break;
		}
		}
	}
	
	@Override
	public boolean showPercent(int iId, int iPercent,  Object msg){
		boolean bResult = false;
		
		// Progress counts only when msg is a String equal to sRev and iId is the shown picture's
		// id. Progress for any other picture is ignored and false is returned.
		if (msg != null && msg instanceof String && sRev.equals(msg.toString())) {
			if (iCurrShowIndex < 0 || iCurrShowIndex > lsFiles.size() - 1) {
				iCurrShowIndex = 0;
			}
			
			ChatInfo chatInfo = lsFiles.get(iCurrShowIndex);
			if (chatInfo != null && iId == chatInfo.iId) {
				
				chatInfo.iDownPercent = iPercent;
				// Worked example: 120 is stored as 100, and a downloading entry (state 1) becomes
				// downloaded (state 2). A call at 100 on an entry in state 0 only clamps the
				// percent and shows the download button.
				if (iPercent >= 100) {
					chatInfo.iDownPercent = 100;
					if (chatInfo.iDownloadState == 1) {
						chatInfo.iDownloadState = 2;
					} 
				}
				
				if (chatInfo.iDownloadState == 1) {
					btnPicDownload.setVisibility(View.GONE);
					rpbPic.setVisibility(View.VISIBLE);
					rpbPic.setProgress(chatInfo.iDownPercent);
				} else if (chatInfo.iDownloadState == 2) {
					btnPicDownload.setVisibility(View.GONE);
					rpbPic.setVisibility(View.GONE);
					// Show reloads the entry so the large picture replaces the small one.
					Show();
				} else {
					btnPicDownload.setVisibility(View.VISIBLE);
					rpbPic.setVisibility(View.GONE);
				}
				
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	public void onDownClick(ChatInfo chatInfo){
		
		// Nothing happens without a URL or without a user from getUser_2.
		if (chatInfo.sHttpUrl == null || chatInfo.sHttpUrl.length() < 1) {
			return;
		}
		
		User stUser = MeChatApp.mInstance.getUser_2();
    	if (stUser != null) {
    		
    		// State and percent are set before the request, so the showPercent call below draws
    		// the ring at 0.
    		chatInfo.iDownloadState = 1;
    		chatInfo.iDownPercent = 0;

    		RevFileInfo revFileInfo = new RevFileInfo();
    		
			// A new UUID is made for each request.
			revFileInfo.sId = Common.generateUUID();
			revFileInfo.iChatId = chatInfo.iId;
			revFileInfo.iType = chatInfo.iType;
			revFileInfo.sSend = stUser.sNumber;
			revFileInfo.sRev = sRev;
			revFileInfo.iDate = MeChatApp.mInstance.getDateTime().getNow();
			revFileInfo.sHttpUrl = chatInfo.sHttpUrl;
			revFileInfo.iBig = 1;
			revFileInfo.bShowPercent = true;
			
			mService.downLoadFile(revFileInfo);
			
			showPercent(chatInfo.iId, 0, sRev);
    	}
	}
}
