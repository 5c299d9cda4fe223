/*
 * Wraps a pull-to-refresh list of the sticker types in one category and sends item taps,
 * pull-from-end loads and picture download requests to one registered callback. refreshEntry binds
 * a category: the first call builds the adapter over that category's list, and later calls only
 * notify it. A pull from the end asks the callback to load more. If the callback reports that
 * nothing started, the spinner is closed after 100 ms through the shared handler and runnable;
 * otherwise the caller must call complete(). remove() frees the adapter's bitmaps and cancels that
 * pending close.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.stickers.StickerTypeInfo;

import java.util.ArrayList;

public class StickersListDetailed {
	private Context context;
	private PullToRefreshListView lvRingtones;
	private StickersListAdpter StickersListAdpter;
	private OnstickerTypesCataCallback onstickerTypesCataCallback;
	private StickerTypesDB.StickerTypesCata stickerTypesCata;

	public interface OnstickerTypesCataCallback {
		public boolean onDownloadList(StickerTypesDB.StickerTypesCata stickerTypesCata);
		public void onItemClick(StickerTypeInfo StickerTypeInfo);
		public void onDownloadPic(StickerTypeInfo StickerTypeInfo);
	}

	public StickersListDetailed(Context context, PullToRefreshListView lvtones) {
		this.context = context;
		this.lvRingtones = lvtones;

		this.lvRingtones.setScrollingWhileRefreshingEnabled(false);
		this.lvRingtones.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		this.lvRingtones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The click position is one ahead of the adapter index, so position 1 reads
				// adapter item 0.
				StickerTypeInfo StickerTypeInfo = StickersListAdpter.getItem(position - 1);
				if (StickerTypeInfo != null && onstickerTypesCataCallback != null){
					onstickerTypesCataCallback.onItemClick(StickerTypeInfo);
				}
			}
		});

		this.lvRingtones.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(StickersListDetailed.this.context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Pulling from the start loads nothing, so the spinner is closed at once.
				if (StickersListDetailed.this.lvRingtones.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					// 下拉获取，这里不增加效果
					StickersListDetailed.this.lvRingtones.onRefreshComplete();
				} else {
					if (stickerTypesCata != null && onstickerTypesCataCallback != null) {
						// A false return means no load was started, so the spinner is closed after
						// 100 ms. On true, the caller must end it later through complete().
						if (!onstickerTypesCataCallback.onDownloadList(stickerTypesCata)) {
							handler.postDelayed(runnable, 100);
						}
					}
				}
			}
		});

		this.lvRingtones.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
	}

	public void setstickerTypesCataCallback(OnstickerTypesCataCallback onstickerTypesCataCallback){
		this.onstickerTypesCataCallback = onstickerTypesCataCallback;
	}

	public void refreshEntry(StickerTypesDB.StickerTypesCata stickerTypesCata){
		this.stickerTypesCata = stickerTypesCata;
		if (this.stickerTypesCata != null){
			// The adapter is created only on the first call. Later calls only notify it, and it
			// keeps the list it was built with.
			if (StickersListAdpter == null){
				if (this.stickerTypesCata.lsRingtones == null){
					this.stickerTypesCata.lsRingtones = new ArrayList<StickerTypeInfo>();
					// A category with no list gets an empty one and is marked as not refreshable.
					this.stickerTypesCata.bCanUpdate = false;							// 不能用于刷新
				}
				StickersListAdpter = new StickersListAdpter(context, this.stickerTypesCata.lsRingtones);
				lvRingtones.setAdapter(StickersListAdpter);
				StickersListAdpter.setStickerPicDownloadListen(new StickersListAdpter.OnStickerPicDownloadListen() {
					@Override
					public void onDownload(StickerTypeInfo sTypeInfo) {
						onstickerTypesCataCallback.onDownloadPic(sTypeInfo);
					}
				});
			}else{
				StickersListAdpter.notifyDataSetChanged();
			}
		}
	}

	public void refresh(){
		if (StickersListAdpter != null){
			StickersListAdpter.notifyDataSetChanged();
		}
	}

	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			lvRingtones.onRefreshComplete();
		}
	};

	public void complete(){
		lvRingtones.onRefreshComplete();
	}

	public void remove(){
		if (StickersListAdpter != null){
			StickersListAdpter.removeAllBmp();
		}
		// Drops a pending delayed close so it cannot run on the list after teardown.
		handler.removeCallbacks(runnable);
	}

	public StickerTypesDB.StickerTypesCata getStickerTypesCata(){
		return stickerTypesCata;
	}
}
