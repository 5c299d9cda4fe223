/*
 * Screen for picking chat backgrounds (action 0) or wallpapers (action 1) from three ViewPager
 * pages: top, new, and a category list. The top and new pages are each driven by a CataBgDetailed,
 * and the category page uses CataBgListAdpter. A tab grid switches pages. On the first connection
 * notification the screen shows a progress dialog and asks the service for the background data.
 * Results come back through sendCallback: a ChatBg refreshes all pages, a BgCataRank refreshes one
 * page, and an Integer reloads images on the visible page. Picking a background starts another
 * activity, and its OK result is passed to CataBgDetailed.onActivityResult together with the
 * remembered selection.
 */
package com.ixvidex.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.ad.AdView;
import com.ixvidex.costom.PullDownGriveView;
import com.ixvidex.gift.CataBgMainAdpter.BackgroundInfo;
import com.ixvidex.gift.CataBgMainAdpter.BgCata;
import com.ixvidex.gift.CataBgMainAdpter.BgCataGather;
import com.ixvidex.gift.CataBgMainAdpter.BgCataRank;
import com.ixvidex.gift.CataBgMainAdpter.ChatBg;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class CataBgMain extends BaseActivity implements View.OnClickListener {
	/**
	 * 0 for chat background, 1 for wallpaper; onCreate rejects any other value.
	 */
	private int iCurrAction;
	private ViewPager vpBg;
	private CataBgDetailed singleTop, singleNew;
	private PullDownGriveView gvCataList;
	private GridView gvBgTitle;
	private GifTabAdpter gifTabAdpter;
	private CataBgListAdpter cataListAdpter;
	private ImageView imageMusicMoment;
	/**
	 * Set true only after the intent is validated, so the initial download runs at most once per
	 * onCreate.
	 */
	private boolean bFirst;
	/**
	 * Background passed to GotoActivity, kept until onActivityResult hands it back to
	 * CataBgDetailed.
	 */
	private BackgroundInfo bgSelectInfo;
	private AdView imgApplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_chat_background);
		setPage(16);
		bFirst = false;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		iCurrAction = intent.getIntExtra("action", 0);
		// Any action outside 0..1 closes the screen before views are set up.
		if(iCurrAction > 1 || iCurrAction < 0) {
			finish();
			return;
		}
		System.gc();
		bFirst = true;
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if(iCurrAction == 0) tvTitle.setText(R.string.STR_CHAT_BACKGROUND);
		else tvTitle.setText(R.string.STR_WALLPATER);
		
		imageMusicMoment = (ImageView) findViewById(R.id.imageMusicMoment);
		imageMusicMoment.setImageResource(R.drawable.icon_loading_small);
		imageMusicMoment.setVisibility(View.GONE);
		
		gvBgTitle = (GridView) findViewById(R.id.gvBgTitle);
		gifTabAdpter = new GifTabAdpter(this);
		gvBgTitle.setAdapter(gifTabAdpter);
		gvBgTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (vpBg != null) {
					// The tab is matched by its string resource rather than its position; this
					// maps top to page 0, new to page 1 and all to page 2.
					int iRes = gifTabAdpter.getItemRes(position);
					switch (iRes) {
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
		
		imgApplay = (AdView) findViewById(R.id.adViewGif3);
		imgApplay.setVisibility(View.GONE);
		
		// initViewPager creates singleTop and singleNew, which onPageSelected, parseCategory and
		// onResume use without a null check.
		initViewPager();
		setOnConnectionListion(connectionListion);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void initViewPager() {
		vpBg = (ViewPager) findViewById(R.id.vpBg);
		ArrayList<View> listViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);
		View vPageOne = mInflater.inflate(R.layout.mechat_gift_bg_tab_new, vpBg, false);
		View vPageTwo = mInflater.inflate(R.layout.mechat_gift_bg_tab_new, vpBg, false);
		View vPageThrid = mInflater.inflate(R.layout.mechat_gift_bg_tab_all, vpBg, false);
		
		listViews.add(vPageOne);
		listViews.add(vPageTwo);
		listViews.add(vPageThrid);
		vpBg.setAdapter(new ViewPageAdapter(listViews));
		vpBg.setCurrentItem(0);
		vpBg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int postion) {
				if (gifTabAdpter != null) {
					// Both detail pages are refreshed on every page change, including a switch to
					// the category page.
					singleTop.refresh();
					singleNew.refresh();
					gifTabAdpter.setSelect(postion);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Must run after the adapter is set, because these calls fill singleTop, singleNew and the
		// category grid that the listeners above use.
		initPageTopOrNew(vPageOne, 0);
		initPageTopOrNew(vPageTwo, 1);
		initPageALL(vPageThrid);
	}

	/**
	 * iType 1 builds the new page from bgCataTopOrNew[1]; any other value builds the top page from
	 * index 0. Both pages receive the same loading indicator.
	 */
	private void initPageTopOrNew(View view, int iType) {
		PullDownGriveView gvTmp = null;
		CataBgDetailed singleCataBg = null;
		if (iType == 1) {
			gvTmp = (PullDownGriveView) view.findViewById(R.id.gvGif);
			singleCataBg = singleNew = new CataBgDetailed(iCurrAction, this,
					MeChatApp.mInstance.getChatBg(iCurrAction).bgCataTopOrNew[1]);
		} else {
			gvTmp = (PullDownGriveView) view.findViewById(R.id.gvGif);
			singleCataBg = singleTop = new CataBgDetailed(iCurrAction, this,
					MeChatApp.mInstance.getChatBg(iCurrAction).bgCataTopOrNew[0]);
		}
		singleCataBg.setControl(gvTmp, imageMusicMoment);
		singleCataBg.setSingleCataBgCallback(new CataBgDetailed.OnSingleCataBgCallback() {
			@Override
			public void GotoActivity(Intent intent, int requestCode, BackgroundInfo bgInfo) {
				bgSelectInfo = bgInfo;
				startActivityForResult(intent, requestCode);
			}
			
			@Override
			public void onDownloadPic(String sUrl, String sName, int iPage) {
				if (mService != null) {
					mService.downloadChatSmallBg(sUrl, sName, iPage);
				}
			}

			@Override
			public boolean onDownloadList(BgCata bgCata, int iPage) {
				boolean bDown = false;
				if (mService != null) {
					// A list download starts only when the service is bound, the category allows
					// updates and already holds at least one entry; the return value tells the
					// caller whether anything was requested.
					if (bgCata != null && bgCata.lsBg != null
							&& bgCata.bCanUpdate && bgCata.lsBg.size() >= 1) {
						bDown = true;
						mService.downLoadChatSmallBgList(bgCata, iPage);
					}
				}
				return bDown;
			}
		});
	}

	private void initPageALL(View view) {
		gvCataList = (PullDownGriveView) view.findViewById(R.id.gvGifAll);
		// The same indicator view is also the footer of the category grid.
		gvCataList.addFooter(imageMusicMoment);
		gvCataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CataBgMain.this, CataBgSingle.class);
				intent.putExtra("action", iCurrAction);
				// The chosen category is stored on the app object under the action; only the
				// action travels in the intent.
				MeChatApp.mInstance.setBgCataSelect(iCurrAction, cataListAdpter.getItem(position));
				CataBgMain.this.startActivity(intent);
			}
		});
		gvCataList.setOnPullDownListener(new PullDownGriveView.OnPullDownListener() {
			@Override
			public void PullDown() {
				// States used here: 0 when more can be loaded, 1 while loading, and 2 when nothing
				// more can be loaded. This keeps a second pull from starting a duplicate download.
				int iState = gvCataList.getState();
				if (iState == 0) {
					if (mService != null) {
						ChatBg bgInfo = MeChatApp.mInstance
								.getChatBg(iCurrAction);
						gvCataList.setState(1);
						mService.downLoadCataList(bgInfo.bgCataGather,
								iCurrAction);
					}
				}
			}
		});
	}

	/**
	 * The first call builds the adapter over the gather's list, first creating an empty list with
	 * updates disabled if none exists. Later calls only notify the existing adapter. Either way
	 * the grid state then follows bCanUpdate.
	 */
	private void refreshCataList(BgCataGather bgCataGather) {
		if (cataListAdpter == null) {
			if (bgCataGather.lsCatas == null) {
				bgCataGather.lsCatas = new ArrayList<BgCata>();
				bgCataGather.bCanUpdate = false;
			}
			cataListAdpter = new CataBgListAdpter(this, bgCataGather.lsCatas,iCurrAction);
			gvCataList.setAdapter(cataListAdpter);
			cataListAdpter.setOnCataPicDownloadListen(new CataBgListAdpter.OnCataPicDownloadListen() {
						@Override
						public void onDownload(String sUrl, String sName) {
							if (mService != null) {
								// The current action is passed as the page argument so the reply
								// can be matched to this screen.
								mService.downloadChatSmallBg(sUrl, sName, iCurrAction);
							}
						}
					});
		} else {
			cataListAdpter.notifyDataSetChanged();
		}
		if (bgCataGather.bCanUpdate) {
			gvCataList.setState(0);
		} else {
			gvCataList.setState(2);
		}
	}

	private void parseCategory(ChatBg chatBg) {
		singleTop.refresh(chatBg.bgCataTopOrNew[0]);
		singleNew.refresh(chatBg.bgCataTopOrNew[1]);
		refreshCataList(chatBg.bgCataGather);
	}

	private ConnectionListion connectionListion = new ConnectionListion() {
		@Override
		public void ConnectionNotify() {
			// Only the first notification after onCreate starts the load; bFirst is cleared after
			// every call.
			if (bFirst) {
				MeChatApp.mInstance.ShowProgressDialog(CataBgMain.this);
				mService.downLoadChatSmallBgList(MeChatApp.mInstance.getChatBg(iCurrAction),
						iCurrAction);
			}
			bFirst = false;
		}
	};

	@Override
	public void sendCallback(int iState, Object msg) {
		if (msg instanceof ChatBg) {
			ChatBg chatBg = (ChatBg) msg;
			MeChatApp.mInstance.HideProgressDialog();
			parseCategory(chatBg);
		} else if (msg instanceof BgCataRank) {
			BgCataRank bgCataRank = (BgCataRank) msg;
			// Ranks for the other action are ignored. An iId of -2 updates the new page, -1
			// updates the top page, and any other id is dropped.
			if (bgCataRank.iPage == iCurrAction) {
				Object object = bgCataRank.bgCata;
				if (object instanceof BgCata) {
					BgCata bgCata = (BgCata) object;
					switch(bgCata.iId) {
						case -2:
							singleNew.refresh(bgCata);
							break;
						case -1:
							singleTop.refresh(bgCata);
							break;
					}
				} else if (object instanceof BgCataGather) {
					BgCataGather bgCataGather = (BgCataGather) object;
					refreshCataList(bgCataGather);
				}
			}
		} else if(msg instanceof Integer) {
			// Refresh the images of the visible page
			switch (vpBg.getCurrentItem()) {
			case 0:
				if(singleTop != null) singleTop.refresh();
				break;
			case 1:
				if(singleNew != null) singleNew.refresh();
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the visible page is refreshed; for the category page this just redraws the grid.
		if (vpBg != null) {
			switch (vpBg.getCurrentItem()) {
			case 0:
				singleTop.refresh();
				break;
			case 1:
				singleNew.refresh();
				break;
			case 2:
				if(cataListAdpter != null) {
					cataListAdpter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases the detail pages' resources and removes the category thumbnails from the shared
		// cache.
		super.onDestroy();
		if (singleNew != null) {
			singleNew.remove();
		}
		if (singleTop != null) {
			singleTop.remove();
		}
		if (cataListAdpter != null) {
			cataListAdpter.removeAllBmp();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.imgvBack:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with an OK result is handled, and it uses the background remembered
		// in GotoActivity.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			CataBgDetailed.onActivityResult(iCurrAction, bgSelectInfo);
		}
	}
}
