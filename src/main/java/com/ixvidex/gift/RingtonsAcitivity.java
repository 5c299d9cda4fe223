/*
 * Runs a free-ringtones screen whose three-page ViewPager holds a top list, a new list (each
 * driven by a RingtonesListDetailed) and a pull-down grid of categories. The tab grid and the
 * pager stay in step: a tab click moves the pager, and each page selection refreshes that page,
 * marks its tab and shows or hides the player bar. The first ConnectionNotify starts the full list
 * download through mService, and the results come back through sendCallback and showPercent, which
 * refresh whichever views the object type concerns. A tapped list row is played through a Player
 * that is created on demand and dropped again in onStop and onDestroy.
 */
package com.ixvidex.gift;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.ad.AdView;
import com.ixvidex.costom.PullDownGriveView;
import com.ixvidex.gift.RingtonesDB.RingtonesCata;
import com.ixvidex.gift.RingtonesDB.RingtonesCataGather;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfacePlayCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import java.io.File;
import java.util.ArrayList;

public class RingtonsAcitivity extends BaseActivity implements OnClickListener {
	public static boolean isNeedGetNew = false;
	public static RecentInfo recentInfo = null;
	
	private ViewPager vpBg = null;
	private GridView gvBgTitle = null;
	private RingtonesListDetailed newDetailed;
	private RingtonesListDetailed topDetailed;
	
	private PullDownGriveView gvGater;
	private RingtonesGaterAdpter gaterAdpter;
	
	private ImageView imageMusicMoment;
	private Button btnAction;
	private TextView tvPlayTime, tvPlayArtist, tvPlaySong;
	private SeekBar sbMusicProgress;
	private RelativeLayout lyPlayer;
	private GifTabAdpter gifTabAdpter;
	private ImageView imgvAds;
	private AdView imgAdView;
	
	/**
	 * Created on demand in starPlayUrl and set back to null in onStop and onDestroy, so the next
	 * play after either builds a fresh Player.
	 */
	private Player player;
	/**
	 * Stays true from onCreate until the first ConnectionNotify, so the progress dialog and full
	 * list download happen only once per activity instance.
	 */
	private boolean bFirst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_gift_ringtones);
		setPage(21);
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_FREE_RINGTONES);
		tvPlayTime = (TextView)findViewById(R.id.tvPlayTime);
		tvPlayArtist = (TextView)findViewById(R.id.tvPlayArtist);
		tvPlaySong = (TextView)findViewById(R.id.tvPlaySong);
		
		sbMusicProgress = (SeekBar)findViewById(R.id.sbMusicProgress);
		sbMusicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		btnAction = (Button)findViewById(R.id.btnAction);
		btnAction.setOnClickListener(this);
		// 返回按钮
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		gvBgTitle = (GridView)findViewById(R.id.gvBgTitle);
		gifTabAdpter  = new GifTabAdpter(this);
		gvBgTitle.setAdapter(gifTabAdpter);
		gvBgTitle.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				if(vpBg != null)
				{
					// The tab is mapped by its string resource id, not its position: top goes to
					// page 0, new to page 1 and all to page 2, and any other resource leaves the
					// page unchanged.
					int iRes = gifTabAdpter.getItemRes(pos);
					switch(iRes)
					{
					case R.string.STR_GIF_TOP:
						vpBg.setCurrentItem(0);
						break;
					case R.string.STR_GIF_NEW:
						vpBg.setCurrentItem(1);
						break;
					case R.string.STR_GIF_ALL:
						vpBg.setCurrentItem(2);
						break;
					}
				}
			}
		});
		imageMusicMoment = (ImageView) findViewById(R.id.imageMusicMoment);
		// This view becomes the loading footer of the category grid in initPageALL, so it must be
		// looked up before initViewPager runs.
		imageMusicMoment.setImageResource(R.drawable.icon_loading_small);
		imageMusicMoment.setVisibility(View.GONE);
		
		imgvAds = (ImageView)findViewById(R.id.imgvAds);
		imgvAds.setVisibility(View.VISIBLE);
		imgvAds.setImageResource(R.drawable.zip);
		
		imgAdView = (AdView) findViewById(R.id.adViewGif2);
		imgAdView.setVisibility(View.GONE);
		lyPlayer = (RelativeLayout)findViewById(R.id.lyPlayer);
		lyPlayer.setVisibility(View.VISIBLE);
		// Set before the connection listener is registered, so the first notification triggers the
		// initial download.
		bFirst = true;
		
		// Must run after lyPlayer, imgvAds and imageMusicMoment are found, because the page
		// listener and initPageALL use them.
		initViewPager();
		
		setOnConnectionListion(connectionListion);
	}

	public void initViewPager()
	{
		vpBg = (ViewPager)findViewById(R.id.vpBg);
		
		ArrayList<View> listViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);
 
		// Pages one and two inflate the same list layout; the third page holds the category grid.
		View vPageOne = mInflater.inflate(R.layout.mechat_gift_ringtones_tab,vpBg,false);
		View vPageTwo = mInflater.inflate(R.layout.mechat_gift_ringtones_tab,vpBg,false);
		View vPageThrid = mInflater.inflate(R.layout.mechat_gift_bg_tab_all,vpBg,false);
 
		listViews.add(vPageOne);
		listViews.add(vPageTwo);		
		listViews.add(vPageThrid);
		vpBg.setAdapter(new ViewPageAdapter(listViews));
		vpBg.setCurrentItem(0);
		vpBg.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int postion) {
				if(gifTabAdpter != null)
				{
					update(postion);
					gifTabAdpter.setSelect(postion);
					//同时也要控制控件播放器控件显示不显示！
					if(postion == 2)
					{
						//如果是最后一个，则隐藏播放器
						lyPlayer.setVisibility(View.GONE);
						imgvAds.setVisibility(View.GONE);
					}else{
						lyPlayer.setVisibility(View.VISIBLE);
						imgvAds.setVisibility(View.VISIBLE);
						imgvAds.setImageResource(R.drawable.zip);
					}
				}
			}
			
		});
		// Index 0 is the top list and 1 the new list, matching update(), showPercent and the
		// ringtonesTopOrNew array.
		initPageTopOrNew(vPageOne,0);
		initPageTopOrNew(vPageTwo,1);
		initPageALL(vPageThrid);
	}
	
	private void initPageALL(View view) {
		gvGater = (PullDownGriveView)view.findViewById(R.id.gvGifAll);
		gvGater.addFooter(imageMusicMoment);
		gvGater.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				Intent intent = new Intent(RingtonsAcitivity.this,RingtonsSingle.class);
				// The chosen category is passed to RingtonsSingle through the MeChatApp singleton;
				// the intent itself carries no extras.
				MeChatApp.mInstance.setRingtonesCataSelect(gaterAdpter.getItem(pos));
				RingtonsAcitivity.this.startActivity(intent);
			}
		});
		
		gvGater.setOnPullDownListener(new PullDownGriveView.OnPullDownListener() {
			public void PullDown() {
				// Pull-down state 0 means idle with more to fetch, and 2 means nothing more (both
				// set in refreshRingtonesCataList). State 1 is set here once a request is sent, so
				// repeated pulls are ignored until the next RingtonesCataGather callback resets
				// it.
				int iState = gvGater.getState();
				if(iState == 0)
				{
					if (mService != null) {
						RingtonesCataGather ringtonesCataGather = MeChatApp.mInstance.getRingtonesDB().ringtonesCataGather; 
						mService.downLoadRingtinesGatherList(ringtonesCataGather);
						gvGater.setState(1);
					}
				}
			}
		});
	}

	private void initPageTopOrNew(View view,int iType)
	{
		PullToRefreshListView lvTmp = (PullToRefreshListView)view.findViewById(R.id.lvRingtones);
		RingtonesListDetailed detailedTmp = new RingtonesListDetailed(this,lvTmp);
		// iType 1 fills newDetailed; any other value fills topDetailed.
		if(iType == 1)
			newDetailed = detailedTmp;
		else
			topDetailed = detailedTmp;
		detailedTmp.setRingtonesCataCallback(new RingtonesListDetailed.OnRingtonesCataCallback() {
			@Override
			public void onItemClick(RingtonesInfo ringtonesInfo) {
				// The hit is counted before the URL check, so a tap is counted even when nothing
				// can be played.
				hitsong(ringtonesInfo);
				String sUrl = ringtonesInfo.getUrl();
				// A URL of four characters or fewer, such as "" or "http", counts as absent: the
				// current song and labels stay unchanged.
				if( sUrl!= null && sUrl.length()>4 )
				{
					tvPlaySong.setText(ringtonesInfo.getName());
					tvPlayArtist.setText(ringtonesInfo.getArtist());
					currRingtonesInfo = ringtonesInfo;
					playAnewSong();
				}
			}
			@Override
			public boolean onDownloadRingtones(RingtonesInfo ringtonesInfo) {
				boolean bResult = false;
				if(mService != null)
				{
					mService.downLoadRingtone(ringtonesInfo);
					hitsong(ringtonesInfo);
					bResult = true;
				}else
				{
					ringtonesInfo.isDownloading = false;
				}
				return bResult;
			}
			@Override
			public boolean onDownloadList(RingtonesCata ringtonesCata) {
				boolean bResult = true;
				if(mService != null)
				{
					if(ringtonesCata != null && ringtonesCata.bCanUpdate && ringtonesCata.lsRingtones!=null && 
							ringtonesCata.lsRingtones.size()>=1)
						mService.downloadRingtonesList(ringtonesCata);
					else
						bResult = false;
				}else
				{
					bResult = false;
				}
				return bResult;
			}
		});
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping and dropping the player here ends playback when the screen leaves view;
		// onResume then resets the controls via playerInit.
		if(player != null)
		{
			player.stop();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		if(player != null)
		{
			player.stop();
			player = null;
		}
		// Releases both list helpers and the category bitmaps before the base class tears down.
		if(newDetailed != null)
		{
			newDetailed.remove();
		}
		if(topDetailed != null)
		{
			topDetailed.remove();
		}
		if(gaterAdpter != null)
		{
			gaterAdpter.removeAllBmp();
		}
		super.onDestroy();
	}

	private void update(int pos)
	{
		// Positions follow the page order built in initViewPager; any other value does nothing.
		switch(pos)
		{
		case 0:
			if(topDetailed != null)
			{
				topDetailed.refresh();
			}
			break;
		case 1:
			if(newDetailed != null)
			{
				newDetailed.refresh();
			}
			break;
		case 2:
			if(gaterAdpter != null)
			{
				gaterAdpter.notifyDataSetChanged();
			}
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes whichever page is showing and puts the progress bar, time and button back to
		// their idle state, matching the player dropped in onStop.
		update(vpBg.getCurrentItem());
		playerInit();
	}

	// 点这首歌的人数累加计算
	public void hitsong(RingtonesInfo ringtonesInfo) {
		// bHits makes each RingtonesInfo report at most one hit, and the local count is raised at
		// once without waiting for a reply. With no service nothing changes and the flag stays
		// false, so a later tap can still count.
		if( !ringtonesInfo.bHits && mService != null)
		{
			mService.downloadRingtoneHits((int)ringtonesInfo.getId(),ringtonesInfo.getCataId(), 1);
			ringtonesInfo.setHits(ringtonesInfo.getHits() + 1);
			ringtonesInfo.bHits = true;
		}
	}
	
	/**
	 * Resets only the controls; the Player itself is left untouched.
	 */
	public void playerInit() {
		if(sbMusicProgress != null)
		{
			sbMusicProgress.setSecondaryProgress(0);
			sbMusicProgress.setProgress(0);
		}
		if(tvPlayTime != null)
			tvPlayTime.setText("00:00");
		if(btnAction != null)
			btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_play);
	}
	
	public void playAnewSong()
	{
		playerInit();
		starPlayUrl();
	}

	public void starPlayUrl() {
		// The callbacks switch the button between pause and play icons as playback starts and
		// pauses.
		if(player == null)
		{
			player = new Player(sbMusicProgress,new interfacePlayCb(){
				public void onStar() {
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_pause);
				}
				public void onPause() {
					btnAction.setBackgroundResource(R.drawable.mechat_ringtones_btn_play);
				}
				public void onDuration(int duration)
				{
					// Durations of 1000 ms or less leave the label as it is. For example, 185000
					// ms gives m=185, mm=3, i=5, shown as "03:05".
					if(duration>1000)
					{
						int m = duration/1000;
						int mm;
						if(m >= 60)
							mm = m/60;
						else
							mm = 0;
						int i = m%60;
						tvPlayTime.setText(String.format("%02d:%02d", mm,i));	
					}
				}
			});
		}
		if(currRingtonesInfo != null)
		{
			// A downloaded local file is preferred over streaming. With no current song, this
			// method only creates the player.
			if(currRingtonesInfo.isExist())
			{
				player.playUrl(currRingtonesInfo.getPath());
			}else
			{
				String sUrl = currRingtonesInfo.getUrl();
				if( sUrl!= null && sUrl.length()>4 )
				{
					player.playUrl(sUrl);
				}
			}
		}
	}
	
	/**
	 * Each bar change is converted to a target position in milliseconds, but the seek happens only
	 * when the touch is released, so dragging does not seek on every step. For example, position
	 * 50 of max 100 on a 200000 ms track gives 100000.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if( player!= null && player.mediaPlayer != null )
			{
				this.progress = progress* player.mediaPlayer.getDuration()/ seekBar.getMax();
			}
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if( player!= null && player.mediaPlayer != null)
			{
				player.mediaPlayer.seekTo(progress);
			}	
		}
	}

	private ConnectionListion connectionListion = new ConnectionListion() {
		public void ConnectionNotify() {
			// Only the first notification shows the dialog and requests the whole RingtonesDB; the
			// dialog is hidden when that object comes back in sendCallback.
			if(bFirst)
			{
				MeChatApp.mInstance.ShowProgressDialog(RingtonsAcitivity.this);
				mService.downloadRingtonesList(MeChatApp.mInstance.getRingtonesDB());
			}
			bFirst = false;
		}
	};

	private RingtonesInfo currRingtonesInfo = null;
	
	boolean bGetEnd = false;
	long GetHeaderTime = 0;
	private void refreshRingtonesCataList(RingtonesCataGather ringtonesCataGather)
	{
		// The first call creates the adapter over the gather's list, substituting an empty list
		// and disabling updates when it is null. Later calls only notify the existing adapter.
		if(gaterAdpter == null)
		{
			if(ringtonesCataGather.lsCatas == null)
			{
				ringtonesCataGather.lsCatas = new ArrayList<RingtonesCata>();
				ringtonesCataGather.bCanUpdate = false;
			}
			gaterAdpter = new RingtonesGaterAdpter(this,ringtonesCataGather.lsCatas);
			gvGater.setAdapter(gaterAdpter);
			gaterAdpter.setOnGatherDownloadListen(new RingtonesGaterAdpter.OnGatherDownloadListen() {
				public void onDownload(String sUrl,String sName) {
					if( mService != null)
					{
						mService.downloadRingtonesCataPic(sUrl, sName);
					}	
				}
			});
		}else
		{
			gaterAdpter.notifyDataSetChanged();
		}
		// The grid state follows bCanUpdate: 0 allows another pull-down, 2 stops further ones.
		if(ringtonesCataGather.bCanUpdate)
		{
			gvGater.setState(0);	
		}else
		{
			gvGater.setState(2);	
		}
	}
	
	private void parseCategory(RingtonesDB ringtonesDB)
	{
		// Needs both list helpers, which onCreate sets up through initPageTopOrNew before any
		// callback can arrive.
		topDetailed.refreshEntry(ringtonesDB.ringtonesTopOrNew[0]);
		newDetailed.refreshEntry(ringtonesDB.ringtonesTopOrNew[1]);
		
		refreshRingtonesCataList(ringtonesDB.ringtonesCataGather); 
	}
	
	@Override
	public void sendCallback(int iState,Object obj) {
		// Dispatches on the object's type: the full DB fills every page, a single category
		// refreshes its list, a gather refreshes the grid, and a ringtone refreshes the visible
		// list.
		if( obj instanceof RingtonesDB)
		{
			MeChatApp.mInstance.HideProgressDialog();
			RingtonesDB ringtonesDB = (RingtonesDB)obj;
			parseCategory(ringtonesDB);
		}else if(obj instanceof RingtonesCata)
		{
			RingtonesCata ringtonesCata = (RingtonesCata)obj;
			// State 0 records the current thread time in GetHeaderTime.
			if(iState == 0)
			{
				//获取当前的启动时间
				GetHeaderTime = SystemClock.currentThreadTimeMillis();
			}
			// Id -1 marks the top list and -2 the new list; refresh redraws rows and complete ends
			// the pull-to-refresh animation.
			switch(ringtonesCata.iId)
			{
			case -1:
				topDetailed.refresh();
				topDetailed.complete();
				break;
			case -2:
				newDetailed.refresh();
				newDetailed.complete();
				break;
			}
		}else if(obj instanceof RingtonesCataGather)
		{
			RingtonesCataGather ringtonesCataGather = (RingtonesCataGather)obj;
			refreshRingtonesCataList(ringtonesCataGather);
		}else if(obj instanceof RingtonesInfo)
		{
			if(vpBg.getCurrentItem() == 0)
				topDetailed.refresh();
			else if(vpBg.getCurrentItem() == 1)
				newDetailed.refresh();
		}else
		{
			if(vpBg.getCurrentItem() == 3)
				gaterAdpter.notifyDataSetChanged();
			else
			{
				if(gaterAdpter!=null)
					gaterAdpter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean showPercent(int iId,int iPercent) {
		boolean bResult = true;
		RingtonesCata ringtonesCata = null;
		RingtonesListDetailed ringtonesListDetailed = null;
		if(vpBg.getCurrentItem() == 0)
		{
			ringtonesCata = MeChatApp.mInstance.getRingtonesDB().ringtonesTopOrNew[0];
			ringtonesListDetailed = topDetailed;
		}else if(vpBg.getCurrentItem() == 1)
		{
			ringtonesCata = MeChatApp.mInstance.getRingtonesDB().ringtonesTopOrNew[1];
			ringtonesListDetailed = newDetailed;
		}
		if(ringtonesCata != null && ringtonesCata.lsRingtones!=null)
		{
			for(RingtonesInfo r:ringtonesCata.lsRingtones)
			{
				if(iId == r.getId())
				{
					r.iPercent = iPercent;
					if(ringtonesListDetailed != null)
					{
						ringtonesListDetailed.refresh();
					}
					break;
				}
			}
		}else
		{
			bResult = false;
		}
		return bResult;
	}
	
	public void setMyRingtone(RingtonesInfo ringtonesInfo)
    {
		String path = ringtonesInfo.getPath();
		File sdfile = new File(path);
		// 步骤1：添加该文件到media中
        // 将文件插入到系统媒体库
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        // Any existing media row for the same path is deleted first, so the file is not registered
        // twice before the new row is inserted.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()});
        
        Uri newUri = getContentResolver().insert(uri, values);

        //步骤2:设置文件为铃声，我们通过RingtoneManger来实现
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
        String sTipString = String.format(getString(R.string.STR_SET_RINGTONE_TIP), ringtonesInfo.getName());		
        MeChatApp.mInstance.showToast(sTipString);
	}

	// 按钮事件响应
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 播放/暂停按钮
		case R.id.btnAction:
			// With no player, pressing the button builds one and plays the current song; otherwise
			// it toggles between pause and play.
			if (player == null) {
				starPlayUrl();
			} else if (player.isPlaying()) {
				player.pause();
			} else {
				player.play();
			}
			break;
		// 顶部返回按钮
		case R.id.imgvBack:
			this.finish();
			break;
		}
	}
}
