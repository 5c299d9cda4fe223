/*
 * Binds one ringtone category to a pull-to-refresh list that loads more only from the bottom.
 * refreshEntry must be called first to build the adapter over the category's list; later calls
 * only redraw it. Item clicks and bottom pulls are passed to OnRingtonesCataCallback, which starts
 * list and ringtone downloads, and the host ends a pull through complete or refresh. setMyRingtone
 * registers a downloaded file with the media store and makes it the default ringtone. remove frees
 * adapter bitmaps and cancels the pending delayed close.
 */
package com.ixvidex.gift;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceItemDisplayCb;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.ArrayList;

public class RingtonesListDetailed {


	/**
	 * onDownloadList returns whether a page load began, and false makes this class close the pull
	 * indicator itself; onDownloadRingtones returning true marks the item as downloading.
	 */
	public interface OnRingtonesCataCallback {
		void onItemClick(RingtonesInfo rRingtonesInfo);
		boolean onDownloadList(RingtonesDB.RingtonesCata mRingtonesCata);
		boolean onDownloadRingtones(RingtonesInfo eInfo);
	}

	private OnRingtonesCataCallback onRingtonesCataCallback;
	private RingtonesDB.RingtonesCata rRingtonesCata;
	private RingtonesAdpter rRingtonesAdpter;
	private Context context;
	private PullToRefreshListView lvRingtones;
	private Handler handler = new Handler();
	/**
	 * Posted 100 ms after a pull that started no load, so the indicator closes after the refresh
	 * listener has returned.
	 */
	public Runnable runnable = new Runnable() {
		public void run() {
			lvRingtones.onRefreshComplete();
		}
	};
	public RingtonesListDetailed(Context context, PullToRefreshListView lvRingtones) {
		this.context = context;
		this.lvRingtones = lvRingtones;
		// Only pulling from the end is allowed, and scrolling is locked while a refresh is shown.
		this.lvRingtones.setScrollingWhileRefreshingEnabled(false);
		this.lvRingtones.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.lvRingtones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are one ahead of adapter indexes, so a click at position 1 maps
				// to adapter item 0.
				RingtonesInfo rInfo = rRingtonesAdpter.getItem(arg2 - 1);
				if (rInfo != null && onRingtonesCataCallback != null) {
					onRingtonesCataCallback.onItemClick(rInfo);
				}
			}
		});
		this.lvRingtones.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(RingtonesListDetailed.this.context.getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The mode is fixed to PULL_FROM_END, so a top pull just ends at once; a bottom
				// pull asks the callback for the next page of the current category, and it needs
				// both the category and the callback to be set.
				if (lvRingtones.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					lvRingtones.onRefreshComplete();
				} else if (rRingtonesCata != null && onRingtonesCataCallback != null) {
					// If no load begins, the indicator closes after 100 ms; otherwise it stays
					// open until complete is called.
					if(!onRingtonesCataCallback.onDownloadList(rRingtonesCata))
					{
						handler.postDelayed(runnable, 100);
					}
				}
				
			}
		});
		this.lvRingtones.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
			}
		});

	}
	
	public void setRingtonesCataCallback(OnRingtonesCataCallback cb) {
		onRingtonesCataCallback = cb;
	}
	
	public static void setMyRingtone(Context context,RingtonesInfo rInfo) {
		// getPath returns null for an unusable name, and new File(null) would throw; the click
		// path here calls this only after isExist returned true, which passes the same guards.
		String rPath = rInfo.getPath();
		File sdfile = new File(rPath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile
				.getAbsolutePath());
		// Any media-store row for the same path is deleted first, so the insert does not add a
		// second row for one file and newUri refers to the new row.
		context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
				new String[] { sdfile.getAbsolutePath() });
		Uri newUri = context.getContentResolver().insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE, newUri);
		// The toast names the ringtone by its display name, not its file name.
		String sTipString = String.format(context.getString(R.string.STR_SET_RINGTONE_TIP), rInfo.getName());
		MeChatApp.mInstance.showToast(sTipString);
	}
	
	public void refreshEntry(RingtonesDB.RingtonesCata rCata)
	{
		rRingtonesCata = rCata;
		// A null category keeps the adapter but clears the stored reference, which stops bottom
		// pulls from requesting pages.
		if (rRingtonesCata != null) {
			if (rRingtonesAdpter == null) {
				// A category with no list gets an empty one and bCanUpdate false before the
				// adapter is given that list object.
				if (rRingtonesCata.lsRingtones == null) {
					rRingtonesCata.lsRingtones = new ArrayList<RingtonesInfo>();
					rRingtonesCata.bCanUpdate = false;
				}
				rRingtonesAdpter = new RingtonesAdpter(context,
						rRingtonesCata.lsRingtones,new interfaceItemDisplayCb() {
						@Override
						public boolean onClick(RingtonesInfo rInfo) {
							boolean bSuc = false;
							// A click is ignored while a download is running. An existing file is
							// set as the ringtone at once and returns false. Otherwise a download
							// is requested, and only an accepted request marks the item and
							// returns true.
							if(rInfo.isDownloading)
								return false;
							
							if (rInfo.isExist()) {
								setMyRingtone(context, rInfo);
							} else if(onRingtonesCataCallback != null){
								bSuc = onRingtonesCataCallback.onDownloadRingtones(rInfo);
								if(bSuc)
								{
									rInfo.isDownloading = true;
									return true;
								}
							}
							return false;
						}
					});
				this.lvRingtones.setAdapter(rRingtonesAdpter);
			} else {
				// Once the adapter exists, a different category only triggers a redraw; the
				// adapter keeps the list it was built with.
				rRingtonesAdpter.notifyDataSetChanged();
			}
		}
	}

	public void refresh() {
		if(rRingtonesAdpter != null)
			rRingtonesAdpter.notifyDataSetChanged();
	}

	public void complete() {
		lvRingtones.onRefreshComplete();
	}
	
	
	public void remove() {
		if (rRingtonesAdpter != null) {
			rRingtonesAdpter.removeAllBmp();
		}
		// Cancels a delayed close still queued on the handler, so it does not run against the list
		// after removal.
		this.handler.removeCallbacks(runnable);
	}


}
