/*
 * Shows the sticker store as three swipeable pages (top, new and one category on the "all" page),
 * each driven by a StickersListDetailed that wraps a pull-to-refresh list. A tab grid and the
 * ViewPager stay in step: tapping a tab moves the pager, and each page change marks the tab and
 * refreshes that page's list. The first service connection shows a progress dialog and asks the
 * service for the whole sticker type database. The service answers through sendCallback: a
 * StickerTypesDB fills all three pages, a StickerTypesCata refreshes the page that matches its id,
 * and null refreshes the current top or new page. initViewPager must run before any callback,
 * because the callbacks use the three list fields it sets.
 */
package com.ixvidex.gift;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.gift.StickerTypesDB.StickerTypesCata;
import com.ixvidex.gift.StickerTypesDB.StickerTypesCataGather;
import com.ixvidex.gift.StickersListDetailed.OnstickerTypesCataCallback;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class StickerMainActivity extends BaseActivity implements OnClickListener
{
	private ViewPager vpBg;
	private GridView gvBgTitle;
	private GifTabAdpter gifTabAdpter;//布局标题
	
	private PullToRefreshListView lvGater;//下拉刷新上拉刷新
	private RingtonesGaterAdpter gaterAdpter;//钢铃适配器
	
	private StickersListDetailed topDetailed = null;
	private StickersListDetailed newDetailed = null;
	private StickersListDetailed moreDetailed = null;
	
	private boolean bFirst;//是否第一次打开
	
	/**
	 * Set from SystemClock.currentThreadTimeMillis when a category callback arrives with state 0;
	 * no other method here reads it.
	 */
	long GetHeaderTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_sticker_main);
		setPage(25);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_STICKERS);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		gvBgTitle = (GridView) findViewById(R.id.gvBgTitle);
		gifTabAdpter = new GifTabAdpter(this);
		gvBgTitle.setAdapter(gifTabAdpter);
		gvBgTitle.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(vpBg != null){
					// Tabs are matched by the string resource of their title rather than by
					// position, so the page index depends only on which title was tapped.
					int iRes = gifTabAdpter.getItemRes(position);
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
							// The "all" page loads its category only when it has no stickers yet.
							// For example, an empty or null lsRingtones shows the dialog and
							// starts a download, while a list of 10 stickers only switches the
							// page; the dialog is hidden when that category's callback arrives.
							if(moreDetailed != null &&moreDetailed.getStickerTypesCata() != null)
							{
								StickerTypesCata ringtonesCata = moreDetailed.getStickerTypesCata();
								if(mService != null && ringtonesCata != null){
									if(ringtonesCata.lsRingtones == null || ringtonesCata.lsRingtones.size() == 0 )
									{
										MeChatApp.mInstance.ShowProgressDialog(StickerMainActivity.this);
										downloadStickerList(ringtonesCata);
									}
								}
							}
							break;
						default:
							break;
					}
				}
			}
		});
		
		bFirst = true;
		initViewPager();
		
		// The first download waits for this listener, because mService is not used until the
		// service reports a connection.
		setOnConnectionListion(connectionListion);
	}
	
	public void initViewPager()
	{
		vpBg = (ViewPager) findViewById(R.id.vpBg);
		ArrayList<View> listViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);
		View vPageOne = mInflater.inflate(R.layout.mechat_gift_ringtones_tab, vpBg,false);
		View vPageTwo = mInflater.inflate(R.layout.mechat_gift_ringtones_tab, vpBg,false);
		View vPageThird = mInflater.inflate(R.layout.mechat_gift_ringtones_tab, vpBg,false);
		listViews.add(vPageOne);
		listViews.add(vPageTwo);
		listViews.add(vPageThird);
		// Page order matters: index 0 is top, 1 is new and 2 is the category page, matching
		// StickerTypesDB.RINGTONES_TYPE_TOP, RINGTONES_TYPE_NEW and RINGTONES_TYPE_ALL.
		vpBg.setAdapter(new ViewPageAdapter(listViews));
		vpBg.setCurrentItem(0);
		vpBg.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
			@Override
			public void onPageSelected(int postion)
			{
				if(gifTabAdpter != null){
					gifTabAdpter.setSelect(postion);
					if(postion == 0){
						if(topDetailed != null) topDetailed.refresh();
					}
					else if(postion == 1){
						if(newDetailed != null) newDetailed.refresh();
					}
					else{
						if(moreDetailed != null) moreDetailed.refresh();
					}
				}
			}
		});
		
		// All three pages inflate the same layout, so the index passed here is the only thing that
		// decides which field owns each list.
		initPageTopOrNew(vPageOne,0);
		initPageTopOrNew(vPageTwo,1);
		initPageTopOrNew(vPageThird,2);
	}
	
	/**
	 * Returns true only when the service is bound and the category allows updates; otherwise no
	 * request is sent and the caller gets false.
	 */
	private boolean downloadStickerList(StickerTypesCata ringtonesCata)
	{
		boolean bOk = false;
		if(mService != null && ringtonesCata != null)
		{
			if(ringtonesCata.bCanUpdate)
			{
				mService.downloadStickerList(ringtonesCata);
				bOk = true;
			}
		}
		return bOk;
	}
	
	private void initPageTopOrNew(View view,int iType)
	{
		//listview
		PullToRefreshListView lvTmp = (PullToRefreshListView) view.findViewById(R.id.lvRingtones);

		StickersListDetailed detailedTmp =  new StickersListDetailed(this,lvTmp);
		// 1 goes to newDetailed, 0 to topDetailed, and any other value to moreDetailed.
		if(iType == 1) 		newDetailed = detailedTmp;
		else if(iType == 0) topDetailed = detailedTmp;
		else moreDetailed = detailedTmp;
		
		//监听
		detailedTmp.setstickerTypesCataCallback(new OnstickerTypesCataCallback() {
			@Override
			public void onItemClick(StickerTypeInfo sTypeInfo) 
			{
				if(sTypeInfo != null)
				{
					Intent intent = new Intent(StickerMainActivity.this,StickerDetailsActivity.class);
					// The details screen receives the sticker type's folder as "id" and action 0.
					intent.putExtra("id", sTypeInfo.sFolder);
					intent.putExtra("action", 0);
					startActivity(intent);
				}
			}
			
			@Override
			public boolean onDownloadList(StickerTypesCata sStickerTypesCata)
			{
				return downloadStickerList(sStickerTypesCata);
			}

			@Override
			public void onDownloadPic(StickerTypeInfo sTypeInfo) {
				if(mService != null){
					mService.downloadStickerPic(sTypeInfo);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		// Each list is removed before super.onDestroy.
		if(newDetailed != null) newDetailed.remove();
		if(topDetailed != null) topDetailed.remove();
		if(moreDetailed != null) moreDetailed.remove();
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// On return to the screen, only the visible page is refreshed.
		switch(vpBg.getCurrentItem())
		{
			case 0:
				if(topDetailed != null) topDetailed.refresh();
				break;
			case 1:
				if(newDetailed != null) newDetailed.refresh();
				break;
			case 2:
				if(moreDetailed != null) moreDetailed.refresh();
				break;
		}
	}
	
	
	private void refreshRingtonesCataList(StickerTypesCataGather ringtonesCataGather)
	{
	}
	
	/**
	 * Top and new are taken by fixed index. The "all" page shows only the first category of the
	 * gathered list, and nothing changes when that list is null or empty.
	 */
	private void parseCategory(StickerTypesDB ringtonesDB)
	{
		topDetailed.refreshEntry(ringtonesDB.ringtonesTopOrNew[StickerTypesDB.RINGTONES_TYPE_TOP]);
		newDetailed.refreshEntry(ringtonesDB.ringtonesTopOrNew[StickerTypesDB.RINGTONES_TYPE_NEW]);
		if(ringtonesDB.StickerTypesCataGather.lsCatas != null && ringtonesDB.StickerTypesCataGather.lsCatas.size() > 0)
		{
			StickerTypesCata ringtonesCata = ringtonesDB.StickerTypesCataGather.lsCatas.get(0);
			moreDetailed.refreshEntry(ringtonesCata);
			// Marking the category as updatable lets a later tap on the "all" tab pass the
			// bCanUpdate check in downloadStickerList.
			ringtonesCata.bCanUpdate = true;//首次，设定为可更新。
		}
	}
	
	@Override
	public void sendCallback(int iState,Object msg) 
	{
		// The runtime type of msg selects the branch, so a StickerTypesDB and a single
		// StickerTypesCata are handled differently.
		if(msg instanceof StickerTypesDB)
		{
			MeChatApp.mInstance.HideProgressDialog();
			StickerTypesDB ringtonesDB = (StickerTypesDB) msg;
			parseCategory(ringtonesDB);
		}
		else if(msg instanceof StickerTypesCata){
			StickerTypesCata ringtonesCata = (StickerTypesCata) msg;
			if(iState == 0) GetHeaderTime = SystemClock.currentThreadTimeMillis();
			// Ids -1 and -2 are the fixed top and new categories; any other id is treated as the
			// category on the "all" page, and only that branch hides the dialog shown by the tab
			// click.
			switch(ringtonesCata.iId)
			{
				case StickerTypesDB.RINGTONES_CATA_TOP_ID:
					topDetailed.refresh();
					topDetailed.complete();
					break;
				case StickerTypesDB.RINGTONES_CATA_NEW_ID:
					newDetailed.refresh();
					newDetailed.complete();
					break;
				default:
					MeChatApp.mInstance.HideProgressDialog();
					moreDetailed.refresh();
					moreDetailed.complete();
					break;
			}
		}
		else if(msg == null){
			// A null message refreshes only the top or new page; page 2 is left unchanged.
			switch(vpBg.getCurrentItem())
			{
				case StickerTypesDB.RINGTONES_TYPE_TOP://最热
					topDetailed.refresh();
					break;
				case StickerTypesDB.RINGTONES_TYPE_NEW://最新
					newDetailed.refresh();
					break;
			}
		}
	}
	
	@Override
	public boolean showPercent(int iId,int iPercent) {
		// Always returns false.
		boolean bNeedDownload = false;
		return bNeedDownload;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.imgvBack:
				finish();
				break;
		}
	}
	
	private ConnectionListion connectionListion = new ConnectionListion(){
		@Override
		public void ConnectionNotify(){
			// Only the first connection starts the download; bFirst is cleared afterwards, so
			// reconnects do not fetch again.
			if(bFirst){
				MeChatApp.mInstance.ShowProgressDialog(StickerMainActivity.this);
				mService.downloadStickerList(MeChatApp.mInstance.getStickerTypeDb());
			}
			bFirst = false;
		}
	};
}
