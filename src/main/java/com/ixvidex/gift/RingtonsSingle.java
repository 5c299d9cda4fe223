/*
 * Shows one ringtone category that was selected earlier and stored on the app singleton, lists its
 * ringtones through a RingtonesListDetailed helper, and plays a chosen entry through a Player that
 * drives the seek bar, time label and play/pause button. On the first service connection it asks
 * the service for the category's list behind a progress dialog; sendCallback hides the dialog and
 * refreshes the list when the matching category arrives, and showPercent writes download progress
 * into the matching entry. Tapping an entry reports a hit once per entry, resets the controls and
 * plays the local file if it exists, otherwise the URL. onStop and onDestroy stop and drop the
 * player, and starPlayUrl rebuilds it when it is needed again.
 */
package com.ixvidex.gift;

import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfacePlayCb;
import com.ixvidex.talk1.R;

import java.io.File;

public class RingtonsSingle extends BaseActivity implements View.OnClickListener {
	RingtonesAdpter eventAdpter; 
	PullToRefreshListView lstvEvent;
	
	RingtonesDB ringtonesDB = new RingtonesDB();
	/**
	 * Holds SystemClock.currentThreadTimeMillis(), the calling thread's CPU time rather than
	 * wall-clock time, taken when the current category arrives with state 0.
	 */
	long GetHeaderTime = 0L;

	private RingtonesDB.RingtonesCata ringCurr;

	private TextView tvPlayTime;

	private Button btnAction;

	private TextView tvPlayArtist;

	private TextView tvPlaySong;

	private SeekBar sbMusicProgress;
	Thread trPlayThread = null;
	private Player player;
	RingtonesInfo currRingtonesInfo=null;
	private RingtonesListDetailed detailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_gift_ringtones_single);
		setPage(24);
		
		// With no selected category the activity finishes at once and every view field stays null,
		// which is why onResume and playerInit null-check what they touch.
		ringCurr = MeChatApp.mInstance.getRingtonesCataSelect();
		if (ringCurr == null) {
			finish();
		} else {
			bFirst = true;

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText(ringCurr.sName);

			tvPlayTime = (TextView) findViewById(R.id.tvPlayTime);
			tvPlayArtist = (TextView) findViewById(R.id.tvPlayArtist);
			tvPlaySong = (TextView) findViewById(R.id.tvPlaySong);
			sbMusicProgress = (SeekBar) findViewById(R.id.sbMusicProgress);
			// btnAction is assigned a few lines below; the anonymous callbacks read the field when
			// they run, not when they are created.
			player=new Player(sbMusicProgress, new interfacePlayCb() {
				
				@Override
				public void onStar() {
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_pause);
				}
				
				@Override
				public void onPause() {
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_play);
				}
				
				@Override
				public void onDuration(int iDuration) {
					// Example: 125000 ms gives iSec 125, iMin 2, then iSec 5, shown as "02:05"; a
					// duration of 1000 ms or less leaves the label unchanged.
					if (iDuration > 1000) {
						int iSec = iDuration / 1000;
						int iMin = 0;
						if (iSec >= 60) {
							iMin = iSec / 60;
						}
						iSec = iSec % 60;

						tvPlayTime.setText(String.format("%02d:%02d", iMin,
								iSec));
					}
				}
			});
			sbMusicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			btnAction = (Button) findViewById(R.id.btnAction);
			btnAction.setOnClickListener(this);

			ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
			imgvBack.setOnClickListener(this);

			initDetailed();

			// ConnectionNotify dereferences ringCurr, and it is registered only in the branch
			// where ringCurr is non-null.
			setOnConnectionListion(connectionListion);
		}
	}


	
	private void initDetailed() {
		PullToRefreshListView lvTmp = (PullToRefreshListView) findViewById(R.id.lvRingtones);
		detailed=new RingtonesListDetailed(this, lvTmp); 
		detailed.setRingtonesCataCallback(new RingtonesListDetailed.OnRingtonesCataCallback() {
			
			@Override
			public void onItemClick(RingtonesInfo ringtonesInfo) {
				// The hit is reported before the URL check, so an entry whose URL is null or 4
				// characters or shorter still counts a hit but never plays.
				hitsong(ringtonesInfo);
				String sUrl = ringtonesInfo.getUrl();
				if (sUrl == null || sUrl.length() <= 4) {
				} else {
					tvPlaySong.setText(ringtonesInfo.getName());
					tvPlayArtist.setText(ringtonesInfo.getArtist());
					
					currRingtonesInfo=ringtonesInfo;
					playAnewSong();
				}
			}
			
			@Override
			public boolean onDownloadRingtones(RingtonesInfo ringtonesInfo) {
				boolean bRet=false;
				// Without a bound service the entry's isDownloading flag is cleared and false is
				// returned to the helper.
				if (mService != null) {
					mService.downLoadRingtone(ringtonesInfo);
					hitsong(ringtonesInfo);	
					bRet=true;
				}else{
					ringtonesInfo.isDownloading=false;
				}
				return bRet;
			}
			
			@Override
			public boolean onDownloadList(RingtonesDB.RingtonesCata ringtonesCata) {
				boolean bRet=true;
				if (mService != null) {
						if (ringtonesCata != null
								&& ringtonesCata.bCanUpdate
								&& ringtonesCata.lsRingtones != null
								&& ringtonesCata.lsRingtones.size() >= 1) {
							mService.downloadRingtonesList(ringtonesCata);
						}else{
							bRet=false;
						}
				}else{
					bRet=false;
				}
				return bRet;
			}
		});
	}
	private ConnectionListion connectionListion = new ConnectionListion() {
		@Override
		public void ConnectionNotify() {
			// Only the first connection notice after onCreate loads the list; later notices just
			// keep the flag false.
			if (bFirst) {
				MeChatApp.mInstance.ShowProgressDialog(RingtonsSingle.this);
				mService.downloadRingtonesList(ringCurr);
			}
			bFirst = false;
		}
	};

	@Override
	public void sendCallback(int iState, Object msg) {
		// Category replies for any other id are ignored; a RingtonesInfo message only redraws the
		// list.
		if (msg instanceof RingtonesDB.RingtonesCata) {
			RingtonesDB.RingtonesCata ringtonesCata = (RingtonesDB.RingtonesCata) msg;
			if (ringtonesCata.iId == ringCurr.iId) {
				MeChatApp.mInstance.HideProgressDialog();
				if (iState == 0) {
					GetHeaderTime = SystemClock.currentThreadTimeMillis();
				}
				detailed.refreshEntry(ringtonesCata);
				detailed.complete();
			}
		} else if (msg instanceof RingtonesInfo) {
			detailed.refresh();
		}
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		boolean bRet=false;
		if (ringCurr == null) {
		} else if (ringCurr.lsRingtones == null) {
		} else {
			for (RingtonesInfo ringtonesInfo : ringCurr.lsRingtones) {
				if (iId != ringtonesInfo.getId()) {
					continue;
				}
				ringtonesInfo.iPercent = iPercent;
				if (detailed != null) {
					detailed.refresh();
				}
				break;
			}
			bRet=true;
		}
		return bRet;
	}

	boolean bFirst = true;

	@Override
	protected void onStop() {
		super.onStop();
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (trPlayThread != null) {
			trPlayThread.interrupt();
			trPlayThread = null;
		}
		if (player != null) {
			player.stop();
			player = null;
		}
		if(detailed!=null){
			detailed.remove();
		}
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		if(detailed!=null){
			detailed.refresh();
		}
		playerInit();
	}

	/**
	 * bHits limits each entry object to one hit report; without a service nothing is sent or
	 * marked, so a later call tries again.
	 */
	public void hitsong(RingtonesInfo ringtonesInfo) { 
		if (ringtonesInfo.bHits) {
		} else if (mService != null) {
			mService.downloadRingtoneHits((int) ringtonesInfo.getId(),
					ringtonesInfo.getCataId(), 1);
			ringtonesInfo.setHits(ringtonesInfo.getHits() + 1);
			ringtonesInfo.bHits = true;
		}
	}

	public void playAnewSong() {
		playerInit();
		starPlayUrl();
	}

	/**
	 * Resets only the seek bar, time label and button image; the player itself is left as it is.
	 */
	public void playerInit() {
		if (sbMusicProgress != null) {
			sbMusicProgress.setSecondaryProgress(0);
			sbMusicProgress.setProgress(0);
		}

		if (tvPlayTime != null) {
			tvPlayTime.setText("00:00");
		}

		if (btnAction != null) {
			btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_play);
		}
	}

	/**
	 * Unlike the player built in onCreate, this one's callbacks do nothing once player or its
	 * mediaPlayer is null. A downloaded file takes priority over the URL, and nothing plays while
	 * currRingtonesInfo is null.
	 */
	public void starPlayUrl() {
		if (player == null) {
			player = new Player(sbMusicProgress, new interfacePlayCb() {
				
				@Override
				public void onStar() {
					if (player == null || player.mediaPlayer == null){
						return;
					}
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_pause);
				}
				
				@Override
				public void onPause() {
					if (player == null || player.mediaPlayer == null){
						return;
					}
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_play);
				}
				
				@Override
				public void onDuration(int iDuration) {
					if (iDuration > 1000) {
						int iSec = iDuration / 1000;
						int iMin = 0;
						if (iSec >= 60) {
							iMin = iSec / 60;
						}
						iSec = iSec % 60;

						tvPlayTime.setText(String.format("%02d:%02d", iMin,
								iSec));
					}
				}
			});
		}
		if(currRingtonesInfo!=null){
			if(currRingtonesInfo.isExist()){
				player.playUrl(currRingtonesInfo.getPath());
			}else{
				String sUrl=currRingtonesInfo.getUrl();
				if (sUrl != null && sUrl.length() > 4) {
					player.playUrl(sUrl);
				}
			}
		}
		
	}
	
	/**
	 * Registers the downloaded file in the media store as a ringtone only and makes it the default
	 * ringtone. The content URI is chosen from the file's path, and any row with the same path is
	 * deleted before inserting, so repeated calls leave a single row.
	 */
	public void setMyRingtone(RingtonesInfo ringtonesInfo)
	{		
		String path=ringtonesInfo.getPath();
        File sdfile = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        
        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile .getAbsolutePath());
       this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { sdfile.getAbsolutePath() });
       Uri newUri = this.getContentResolver().insert(uri, values);
       RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

       String sTipString=String.format(getString(R.string.STR_SET_RINGTONE_TIP),ringtonesInfo.getName());
   	   MeChatApp.mInstance.showToast(sTipString);
	}

	/**
	 * progress holds the seek target in milliseconds: value × duration / max, e.g. 50 of 100 on a
	 * 30000 ms track gives 15000. The seek is applied only when the touch ends.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (player == null || player.mediaPlayer == null){
				return;
			}
			this.progress = progress
					* player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (player == null || player.mediaPlayer == null){
				return;
			}
			player.mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.btnAction:
			// After onStop has dropped the player, the button builds and starts a new one instead
			// of toggling.
			if (player == null) {
				starPlayUrl();
			} else if (player.isPlaying()) { 
				player.pause();
			} else {
				player.play();
			}
			break;
		case R.id.imgvBack:
			finish();
			break;
		default:
			break;
		}
	}
}
