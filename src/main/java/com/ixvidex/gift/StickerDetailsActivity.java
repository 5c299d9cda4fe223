/*
 * Shows the details of one sticker pack and lets the user download it. The pack comes from the
 * static stickerTypeInfo when set before launch; otherwise the "id" extra is fetched through the
 * service either by id or by URL, as the "action" extra says. A Handler retries the detail request
 * and the hit report every 100 ms until they can be sent. sendCallback fills the view once the
 * matching pack arrives, handles map messages that redraw previews or record a finished download,
 * and resets the download control on failure, while showPercent mirrors progress onto two widgets.
 */
package com.ixvidex.gift;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvidex.costom.GifProgressBar;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceStickerPreview;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.HashMap;

public class StickerDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	public static final int ACTION_UPLOAD_ID = 0;
	public static final int ACTION_UPLOAD_URL = 1;
	ScrollView scrContent;

	private String iId = null;
	private int iCurrAction = ACTION_UPLOAD_ID;
	/**
	 * Static and shared by every instance: when set before the activity starts the intent is not
	 * read, and onDestroy resets it to null.
	 */
	public static StickerTypeInfo stickerTypeInfo= null;

	StickerPreviewAdpter stickerPreviewAdpter=null;
	GifProgressBar gifProgressBar;
	SeekBar skbDownload;
	TextView tvDownloadState;
	GridView gridTh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_sticker_details);
		setPage(26);
 
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_STICKERS_DETAILS);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);

		gridTh=(GridView) findViewById(R.id.gridTh);
		if (stickerTypeInfo == null) {
			Intent intent = getIntent();
			if (intent == null || !intent.hasExtra("id")
					|| !intent.hasExtra("action")) {
				finish();
				return;
			}
			iCurrAction = intent.getIntExtra("action", ACTION_UPLOAD_ID);
			iId = intent.getStringExtra("id");
			// An id that is empty or ends in "null" is rejected the same way as a missing one.
			if (iId == null || iId.endsWith("null") || iId.length() < 1) {
				finish();
				return;
			} else {
				MeChatApp.mInstance.ShowProgressDialog(this);
				handler.sendEmptyMessage(MSG_DOWNLOAD_DETAILS);
			}
		}
		scrContent = (ScrollView) findViewById(R.id.scrContent);
		initView();

		// Queued in both branches; the handler keeps retrying until both the service and
		// stickerTypeInfo are present.
		handler.sendEmptyMessage(MSG_UPDATE_HITS);
	}
	
	/**
	 * 0 shows the not-downloaded state (status 0, progress cleared, label hidden), 1 sets status 1
	 * with the unzipping label, 2 shows the finished state at 100; other values change nothing.
	 * onClick starts a download only from status 0.
	 */
	void updateDownloadState(int iState){
		switch (iState) {
		case 0:
			tvDownloadState.setVisibility(View.GONE);
			gifProgressBar.setStatus(0);
			skbDownload.setProgress(0);
			break;
		case 1:
			gifProgressBar.setStatus(1);
			tvDownloadState.setText(R.string.STR_UNZIPPING);
			skbDownload.setProgress(0);
			tvDownloadState.setVisibility(View.VISIBLE);
			break;
		case 2:
			gifProgressBar.setStatus(1);
			tvDownloadState.setText(R.string.STR_DOWNLLOADED);
			skbDownload.setProgress(100);
			gifProgressBar.setProgress(100);
			
			tvDownloadState.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	void initView() {
		// Without pack info the content stays hidden; sendCallback calls initView again once
		// details arrive, repeating the view lookups.
		if (stickerTypeInfo == null) {
			scrContent.setVisibility(View.GONE);
		} else { 
			tvDownloadState= (TextView) findViewById(R.id.tvDownloadState);
			gifProgressBar = (GifProgressBar) findViewById(R.id.gifProgressBar);
			skbDownload = (SeekBar) findViewById(R.id.skbDownload);
			
			gifProgressBar.setOnClickListener(this);
			if(MeChatApp.mInstance.isDownloadedSticker(stickerTypeInfo.iId)){
				updateDownloadState(2);
			}else{
				updateDownloadState(0);
			}

			scrContent.setVisibility(View.VISIBLE);
			TextView tvName = (TextView) findViewById(R.id.tvName);
			tvName.setText(stickerTypeInfo.sName);

			TextView tvDetail = (TextView) findViewById(R.id.tvDetail);
			tvDetail.setText(stickerTypeInfo.sDetail);

			TextView tvArtistName = (TextView) findViewById(R.id.tvArtistName);
			tvArtistName.setText(stickerTypeInfo.sArtistName);

			TextView tvProduct = (TextView) findViewById(R.id.tvProduct);
			tvProduct.setText(stickerTypeInfo.sArtistProduct);
 
			TextView tvUrl = (TextView) findViewById(R.id.tvUrl);
			tvUrl.setText(stickerTypeInfo.sArtistLink);
			tvUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			// The underline is set even when the link is null, but the click handler only when it
			// is not; failures to open the link, such as no app handling the URI, are caught and
			// printed.
			if(stickerTypeInfo.sArtistLink!=null){
				tvUrl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (stickerTypeInfo != null) {
							try { 
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(stickerTypeInfo.sArtistLink);
								intent.setData(content_url);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			
			stickerPreviewAdpter=new StickerPreviewAdpter(this, stickerTypeInfo, new interfaceStickerPreview() {
				
				@Override
				public void noneIcon(int iIndex) {
					// Only one thumbnail zip request is sent per activity, from whichever preview
					// first reports a missing icon; the flag is never reset in this class.
					if(!bDownloadingIconTh&&mService!=null){
						bDownloadingIconTh=true;
						mService.downloadIconThZip(stickerTypeInfo);
					}
				}
			});
			gridTh.setAdapter(stickerPreviewAdpter);
			
		}
	}

	final int MSG_DOWNLOAD_DETAILS=0,MSG_UPDATE_HITS=1;
	
	private Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_DETAILS:
				// Without a bound service the same message is posted again after 100 ms; onDestroy
				// removes any pending ones.
				if (mService != null) {
					if (iCurrAction == ACTION_UPLOAD_ID) {
						mService.downloadStickerType(iId);
					} else {
						mService.downloadStickerTypeByUrl(iId);
					}
				} else {
					handler.sendEmptyMessageDelayed(msg.what, 100);
				}
				break;
			case MSG_UPDATE_HITS:
				// This condition holds exactly when the service and stickerTypeInfo are both
				// non-null.
				if (mService != null
						&& ((iId != null && iId.length() != 0) || stickerTypeInfo != null)
						&& stickerTypeInfo != null) {
					mService.downloadStickerHits((int) stickerTypeInfo.iId,
							stickerTypeInfo.iCataId, 1);
				} else {
					handler.sendEmptyMessageDelayed(msg.what, 100);
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler also pass the message to its own handleMessage.
			return false;
		}
	}); 
	 
	@Override
	public void sendCallback(int iState, Object msg) {
		// The progress dialog is hidden for every callback, whether or not it concerns this pack.
		MeChatApp.mInstance.HideProgressDialog();
		if (iState == 0) {
			if (msg instanceof StickerTypeInfo) {
				StickerTypeInfo sTmp = (StickerTypeInfo) msg;
				if (iCurrAction == ACTION_UPLOAD_ID) {
					// Replies to a by-id request are matched on the pack's folder name; replies to
					// a by-URL request on sSrcUrl equal to the requested URL.
					if (isCurrentSticker(sTmp.sFolder)) {
						stickerTypeInfo = sTmp;
						initView();
					}
				} else {
					if (sTmp.sSrcUrl == null || !sTmp.sSrcUrl.equals(iId)) {
					} else {
						stickerTypeInfo = sTmp;
						initView();
					}
				}
			} else if (msg instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<Integer, Integer> mHashMap = (HashMap<Integer, Integer>) msg;
				// Key 10029 is checked before 10030 and the value is compared as the pack id; maps
				// with neither key are ignored, and ids for other packs do nothing.
				Integer iType = 0;
				Integer iId = 0;
				if (mHashMap.containsKey(10029)) {
					iType = 10029;
				}else if (mHashMap.containsKey(10030)) {
					iType = 10030;
				}else{
					return ;
				}
				
				iId=mHashMap.get(iType);
				if(!isCurrentSticker(iId)){
					
				}else if(iType==10029){
					stickerPreviewAdpter.notifyDataSetChanged();
				}else if(iType==10030){
					//存储
					updateDownloadState(2);
					MeChatApp.mInstance.addStickerTypeInfo(stickerTypeInfo);
					stickerTypeInfo.setConfigString(stickerTypeInfo.sJsonString);
					
					MeChatApp.mInstance.showToast(R.string.STR_DOWNLOAD_STICKER_DONE);
				}
			}
		} else {
			// On failure the control drops back to state 0 only if status is 1 and the pack is not
			// yet recorded as downloaded, which lets the user tap again; the failure toast always
			// shows.
			if (gifProgressBar != null && gifProgressBar.getStatus() == 1
					&& stickerTypeInfo != null
					&& !MeChatApp.mInstance.isDownloadedSticker(stickerTypeInfo.iId)) {
				updateDownloadState(0);
			}
			MeChatApp.mInstance.showToast(R.string.STR_DOWNLOAD_FAILD);
		}
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		boolean bRet = true;
		// Returns false for ids of other packs; for this pack the percent goes to both the GIF bar
		// and the seek bar.
		if (!isCurrentSticker(iId)) {
			bRet = false;
		} else {
			if (gifProgressBar != null) {
				gifProgressBar.setProgress(iPercent);
			}
			if (skbDownload != null) {
				skbDownload.setProgress(iPercent);
			}
		}
		return bRet;
	}

	/**
	 * Matches a numeric id against the intent's string id or the loaded pack's id.
	 */
	private boolean isCurrentSticker(long iId) {
		return (this.iId != null && this.iId.equals(String.valueOf(iId)))
				|| (stickerTypeInfo != null && stickerTypeInfo.iId == iId);
	}

	/**
	 * Matches a string against the intent's id or the loaded pack's folder name.
	 */
	private boolean isCurrentSticker(String sId) {
		return (iId != null && iId.equals(sId))
				|| (stickerTypeInfo != null && stickerTypeInfo.sFolder
						.equals(sId));
	}
	private boolean bDownloadingIconTh=false;
	@Override
	protected void onDestroy() {
		// Pending retries are removed so none run after destroy, and the static pack is cleared
		// afterwards.
		if (handler != null) {
			handler.removeMessages(MSG_UPDATE_HITS);
			handler.removeMessages(MSG_DOWNLOAD_DETAILS);
		}
		super.onDestroy(); 
		stickerTypeInfo = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			finish();
			break; 
		case R.id.gifProgressBar:
			// Setting state 1 first means a second tap does nothing until a failure resets it; the
			// gathered preview picture is requested only when its file is missing.
			if (gifProgressBar.getStatus() == 0 && mService != null) {
				updateDownloadState(1);
				mService.downloadIconZip(stickerTypeInfo);
				String sName = StickerTypesDB.getSaveName(stickerTypeInfo);
				String sPath = StickerTypesDB.getGatherPicPath(sName);
	            File file = new File(sPath);
	            if(!file.exists()){
	            	mService.downloadStickerPic(stickerTypeInfo);
	            }
			}
			break;
		default:
			break;
		}
	}
	
}
