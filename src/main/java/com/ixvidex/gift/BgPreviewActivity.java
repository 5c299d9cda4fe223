/*
 * Shows a full-screen preview of one background from a category list and lets the user page
 * backward and forward through that list with wraparound. onCreate reads the "action" and "index"
 * extras and fetches the category stored for that action on the application object. It then calls
 * Show, which displays the large image if it is on disk and otherwise the small one with a
 * download control. Download progress and results come back through showPercent and sendCallback,
 * which change the screen only when the reported item is the one now shown.
 */
package com.ixvidex.gift;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ixvidex.costom.GifProgressBar;
import com.ixvidex.gift.CataBgMainAdpter.BackgroundInfo;
import com.ixvidex.gift.CataBgMainAdpter.ChatBg;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.talk1.R;
import com.polites.android.GestureImageView;

import java.io.File;
import java.util.ArrayList;

public class BgPreviewActivity extends BaseActivity implements OnClickListener{
	
	private TextView tvPreviewTitle;
	private TextView tvPreviewTime;
	private GestureImageView gimPreview;
	private GifProgressBar rpbBgDownload;
	private int iCurrShowIndex = 0;
	private CataBgMainAdpter.BgCata bgCata;
	private int iAction;
	/**
	 * Bitmap now set on gimPreview; Show recycles the previous one only after a new one is set,
	 * and onDestroy recycles the last one.
	 */
	Bitmap currntBitmap = null;
	
	
	
	
	// Reports the hit once the service is bound, retrying every 100 ms until then
	private Handler handler = new Handler(new android.os.Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {			
			switch(msg.what){
			case 1:{
				if(mService != null){
					// Reads the item at the index current when the message runs, which may differ
					// from the one shown when it was posted if the user paged meanwhile; the bHits
					// flag keeps each item from being reported twice.
					BackgroundInfo bgInfoCurr = bgCata.lsBg.get(iCurrShowIndex);
					if(mService != null && !bgInfoCurr.bHits){
						bgInfoCurr.bHits = true;
						mService.downloadHits(bgInfoCurr.iId,
								bgInfoCurr.iCata, 1, iAction);
					}
				}else{
					handler.sendEmptyMessageDelayed(1, 100);
				}
				break;
			}
			default:{
				break;
			}
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_bg_show);
		setPage(17);
		
		Intent intent = getIntent();
		// Without an intent there is no action or index to look up, so the screen closes at once.
		if(intent == null){
			finish();
			return ;
		}
		
		iAction = intent.getIntExtra("action", 0);
		int iPos = intent.getIntExtra("index", 0);		
		bgCata = MeChatApp.mInstance.getBgCataSelect(iAction);
		if(bgCata == null || bgCata.lsBg == null){
			return ;
		}
		
		Button btnPreviewBack = (Button)findViewById(R.id.btnPreviewBack);
		btnPreviewBack.setOnClickListener(this);
		Button btnPreviewPre = (Button)findViewById(R.id.btnPreviewPre);
		btnPreviewPre.setOnClickListener(this);
		Button btnPreviewNext = (Button)findViewById(R.id.btnPreviewNext);
		btnPreviewNext.setOnClickListener(this);
		
		tvPreviewTitle = (TextView)findViewById(R.id.tvPreviewTitle);
		tvPreviewTime = (TextView)findViewById(R.id.tvPreviewTime);
		
		rpbBgDownload = (GifProgressBar)findViewById(R.id.rpbBgDownload);
		rpbBgDownload.setOnClickListener(this);
		
		gimPreview = (GestureImageView)findViewById(R.id.gimPreview);
		
		// Show ignores an index outside the list, leaving the views empty.
		iCurrShowIndex = iPos;
		Show();
	}
	
	
	@Override 	
	protected void onDestroy() {
		if(currntBitmap != null && !currntBitmap.isRecycled()){
			MeChatApp.mInstance.printMemory();
			currntBitmap.recycle();
			currntBitmap = null;
			MeChatApp.mInstance.printMemory();
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Loads the image for iCurrShowIndex, trying the large file first and then the small one, sets
	 * the download control's state, and reports a hit for the item once.
	 */
	public void Show(){
		ArrayList<BackgroundInfo> lsBg = bgCata.lsBg;
		int iCount = lsBg.size();
		if(iCurrShowIndex >= iCount || iCurrShowIndex < 0)
			return ;
		
		BackgroundInfo bgInfo = lsBg.get(iCurrShowIndex); 
		
		tvPreviewTitle.setText(bgInfo.sName);
		tvPreviewTime.setText(String.valueOf(bgInfo.iHits) + " hits");
		String sIcon = Common.getNameFromeUrl(bgInfo.sUrl);
		// With no file name derivable from the URL there is nothing to load, so the image view is
		// hidden.
		if(sIcon == null || sIcon.length() < 1){
			gimPreview.setVisibility(View.GONE);
			return ;
		}
		gimPreview.setVisibility(View.VISIBLE);
		
		File file = new File(ChatBg.getChatBgBigPath(sIcon, iAction));
		// Kept aside so it is recycled only after the view holds the new bitmap, never while still
		// displayed.
		Bitmap oldBitmap = currntBitmap;
		MeChatApp.mInstance.printMemory();
		// The large image exists and decodes, so no download is needed; clearing bLoading keeps
		// the control idle if the user returns to this item.
		if(file.exists()) {				
			currntBitmap = Common.loadBitmap(file);
			MeChatApp.mInstance.printMemory();
			if(currntBitmap != null){
				rpbBgDownload.setVisibility(View.GONE);
				bgInfo.bLoading = false;
				gimPreview.setImageBitmap(currntBitmap);
				if(oldBitmap!= null && !oldBitmap.isRecycled()){
					oldBitmap.recycle();
				}
				MeChatApp.mInstance.printMemory();
				return ;
			}
		}

		// Falls back to the small thumbnail and shows the download control with status 1 while a
		// download runs, 0 otherwise.
		file = new File(ChatBg.getChatBgSmallPath(sIcon, iAction));
		currntBitmap = Common.loadBitmap(file);
		if(currntBitmap != null){
			gimPreview.setImageBitmap(currntBitmap);
			if(oldBitmap!= null && !oldBitmap.isRecycled()){
				oldBitmap.recycle();
			}
		}else{
			gimPreview.setVisibility(View.GONE);
		}
		rpbBgDownload.setVisibility(View.VISIBLE);
		if(bgInfo.bLoading){
			rpbBgDownload.setStatus(1);
		}else{
			rpbBgDownload.setStatus(0);
		}
		
		// Hits are reported only on this path, i.e. when the large image is not yet on disk or
		// fails to load.
		if(!bgInfo.bHits){
			if(mService != null){
				bgInfo.bHits = true;
				mService.downloadHits(bgInfo.iId,
						bgInfo.iCata, 1, iAction);
			}else{
				handler.sendEmptyMessageDelayed(1, 100);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnPreviewBack:{
			finish();
			break;
		}
		case R.id.rpbBgDownload:{
			BackgroundInfo bgInfoCurr = bgCata.lsBg.get(iCurrShowIndex);
			// Taps are ignored while a download for this item runs; with no network a toast is
			// shown, and with no bound service nothing happens.
			if(!bgInfoCurr.bLoading){
				if(!MechatService.bNetWorkOK){
					MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
				}else if(mService != null){
					String sIcon = Common.getNameFromeUrl(bgInfoCurr.sUrl);
					if(sIcon != null){
						bgInfoCurr.bLoading = true;
						rpbBgDownload.setStatus(1);
						mService.downloadChatBigBg(bgInfoCurr, bgInfoCurr.sBigUrl, sIcon);
					}
				}
			}
		
			break;
		}
		case R.id.btnPreviewPre:{
			int iCount = bgCata.lsBg.size();
			if(iCount >= 1){
				// With 3 items, Previous from index 0 wraps to 2 and Next from index 2 wraps to 0.
				iCurrShowIndex --;
				if(iCurrShowIndex < 0){
					iCurrShowIndex = iCount -1;
				}
				Show();
			}
			break;
		}
		case R.id.btnPreviewNext:{
			int iCount = bgCata.lsBg.size();
			if(iCount >= 1){
				iCurrShowIndex ++;
				if(iCurrShowIndex > bgCata.lsBg.size() -1){
					iCurrShowIndex = 0;
				}
				Show();
			}
			break;
		}
		default:{
			break;
		}
		}
	}

	@Override
	public void sendCallback(int iState, Object msg) {
		BackgroundInfo bgInfo = (BackgroundInfo)msg;
		
		BackgroundInfo bgInfoCurr = bgCata.lsBg.get(iCurrShowIndex);
		// The reported item's flag is cleared even when the user has paged away, so a later tap
		// can restart it.
		bgInfo.bLoading = false;
		if(bgInfo.iId == bgInfoCurr.iId){			
			bgInfoCurr.bLoading = false;
			if(iState == 1){
				rpbBgDownload.setVisibility(View.GONE);
				MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_SUCC);
				// On success the large file is now on disk, so Show reloads it and hides the
				// control.
				Show();
			}else{
				rpbBgDownload.setVisibility(View.VISIBLE);
				rpbBgDownload.setStatus(0);
				MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_FAIL);
			}
		}
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		BackgroundInfo bgInfoCurr = bgCata.lsBg.get(iCurrShowIndex);
		// Returns false when the progress belongs to an item not on screen.
		if(iId != bgInfoCurr.iId) return false;
		rpbBgDownload.setProgress(iPercent);
		return true;
	}
		

}
