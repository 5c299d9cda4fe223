/*
 * Shows a pull-to-refresh list of tips held in TipsDB, fetches newer or older tips through
 * mService, and opens a tapped tip's parameter as a web link. A pull from the top requests from 0;
 * a pull from the bottom requests from just before the last listed id. GetMoreTips asks TipsDB for
 * the next id, then either calls mService.downTips or posts a message that ends loading, and each
 * call re-arms a timeout. Replies arrive through showMessageTip codes 34 and 35, which feed JSON
 * into TipsDB, refresh the adapter and end loading. The static isNeedGetNew and recentInfo fields
 * are read and cleared here.
 */
package com.ixvidex.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceEventDisplayCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import java.util.List;

public class TipsAcitivity extends BaseActivity {

	PullToRefreshListView lstvTips;
	TipsAdpter tipsAdpter;
	TipsDB tipsDB = new TipsDB();
	boolean bGetEnd = false;
	long GetHeaderTime = 0;
	long startLoadingTime = 0;
	/**
	 * Delay in milliseconds before MSG_ID_CHECK_TIME_OUT ends loading if no reply has arrived.
	 */
	final long loadingTimeOut = 10000;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_event);

		setPage(29);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.STR_MUSIC_TIPS);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter starts with the list from TipsDB; when a row has no bitmap, its callback
		// asks the service to download that tip's image, and does nothing while mService is null.
		tipsAdpter = new TipsAdpter(this, tipsDB.getLsTips(), new interfaceEventDisplayCb() {
			@Override
			public void noneImage(Object evntInfo) {
				if (mService != null) {
					mService.downLoadTipsImage((TipsInfo) evntInfo);
				}
			}
		});
		lstvTips = (PullToRefreshListView) findViewById(R.id.lvEvent);
		lstvTips.setAdapter(tipsAdpter);
		lstvTips.setScrollingWhileRefreshingEnabled(false);
		// BOTH enables pulling at either end, and onRefresh tells the two apart by the current
		// mode.
		lstvTips.setMode(PullToRefreshBase.Mode.BOTH);

		lstvTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (tipsDB != null) {
					List<TipsInfo> tipsInfos = tipsDB.getLsTips();
					// id equals the position because the adapter's getItemId returns position, so
					// this guard keeps the index inside the list.
					if (tipsInfos != null && tipsInfos.size() > id) {
						String sUrl = tipsInfos.get((int) id).getParam();
						if (sUrl != null && sUrl.length() > 4) {
							final Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							if (sUrl != null && !sUrl.startsWith("http://") && !sUrl.startsWith("https://")) {
								sUrl = "http://" + sUrl;
							}
							final Uri content_url = Uri.parse(sUrl);
							intent.setData(content_url);
							startActivity(intent);
						}
					}
				}
			}
		});

		lstvTips.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (lstvTips.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					GetMoreTips(0);
				} else {
					// Example: if the last listed id is 57, 56 is requested; if it is 1 or less,
					// or the list is empty, -1 is passed instead.
					long iFrom = 0;
					List<TipsInfo> lsTipsInfos = tipsDB.getLsTips();
					if (lsTipsInfos != null && lsTipsInfos.size() > 0) {
						iFrom = lsTipsInfos.get(lsTipsInfos.size() - 1).getId();
					}
					if (iFrom > 1) {
						iFrom--;
					} else {
						iFrom = -1;
					}
					GetMoreTips(iFrom);
				}
			}
		});
		lstvTips.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
	}

	protected void onDestroy() {
		// Evicts each listed tip's image from the app-wide bitmap cache before the database is
		// closed.
		if (tipsAdpter != null) {
			tipsAdpter.removeAllBmp();
		}
		tipsDB.Close();
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		if (tipsDB != null) {
			List<TipsInfo> lsTipsInfos = tipsDB.getLsTips();
			// Loads the newest tips when the static flag asks for it or nothing is listed yet.
			if (TipsAcitivity.isNeedGetNew || lsTipsInfos == null || lsTipsInfos.size() == 0) {
				mHandler.sendEmptyMessage(MSG_ID_LOAD_NEW);
			}
		}
	}

	final private int MSG_ID_LOAD_NEW = 0;
	final private int MSG_ID_NOW_DATE_MORE = 1;
	final private int MSG_ID_CHECK_TIME_OUT = 2;

	/**
	 * 获取最新及历史记录(异步)
	 * @param iFrom 起始记录ID
	 * @return true：正常发送，false：无法获取服务器记录
	 */
	boolean GetMoreTips(long iFrom) {
		boolean bRet = false;
		startLoadingTime = SystemClock.currentThreadTimeMillis();

		// 等待时间过长时结束载入
		mHandler.removeMessages(MSG_ID_CHECK_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_TIME_OUT, loadingTimeOut);

		// 得到下一个开始ID
		long lowId = tipsDB.getLowId(iFrom);
		// A negative id means TipsDB has nothing further to request; loading is ended through the
		// handler and false is returned, as it also is when mService is null.
		if (lowId < 0) {
			mHandler.sendEmptyMessage(MSG_ID_NOW_DATE_MORE);
		} else if (mService != null) {
			mService.downTips(lowId);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Called from the timeout, the no-more case and every 34 or 35 reply, so it only completes the
	 * refresh when one is running.
	 */
	private void endLoading() {
		MeChatApp.mInstance.HideProgressDialog();
		mHandler.removeMessages(MSG_ID_CHECK_TIME_OUT);
		if (lstvTips != null && lstvTips.isRefreshing()) {
			lstvTips.onRefreshComplete();
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NOW_DATE_MORE:
			case MSG_ID_CHECK_TIME_OUT:
				endLoading();
				break;
			case MSG_ID_LOAD_NEW:
				// On false the message is posted again, retrying on a later pass of the loop; the
				// progress dialog is shown only once a request has gone out.
				if (!GetMoreTips(0)) {
					mHandler.sendEmptyMessage(MSG_ID_LOAD_NEW);
				} else {
					MeChatApp.mInstance.ShowProgressDialog(TipsAcitivity.this);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Static, so the flag and recent-chat entry outlive this activity; a successful newest-tips
	 * reply clears the flag.
	 */
	public static boolean isNeedGetNew = false;
	public static RecentInfo recentInfo = null;

	public boolean showMessageTip(int iMsg, Object msg) {
		boolean bRet = true;
		switch (iMsg) {
		case 34:
		case 35: {
			if (msg != null) {
				String sJson = (String) msg;
				// Code 35 carries the newest tips and 34 older ones, and TipsDB.add is told which
				// kind it receives.
				boolean isGetHeader = (iMsg == 35);
				int iResult = tipsDB.add(sJson, isGetHeader);
				if (isGetHeader) {
					// A result of 0 copies the first listed tip's text and date into recentInfo,
					// zeroes its unread count and pushes both to the app.
					if (iResult == 0) {
						isNeedGetNew = false;
						if (recentInfo != null) {
							// 更新最新消息
							List<TipsInfo> lsTipsInfos = tipsDB.getLsTips();
							if (lsTipsInfos != null && lsTipsInfos.size() > 0) {
								recentInfo.sContent = new String(lsTipsInfos.get(0).getContent());
								recentInfo.iDate = lsTipsInfos.get(0).getDate();
							}
							recentInfo.iUnread = 0;

							MeChatApp.mInstance.updateRecentUnread(recentInfo.sNumber, recentInfo.iUnread);
							MeChatApp.mInstance.updateRecentRecord(recentInfo.iDate, recentInfo.sNumber);
						}
						GetHeaderTime = SystemClock.currentThreadTimeMillis();
					}
				} else {
					// 获取历史记录的结果
					if (iResult == 1) {
						// 没有更多内容
						bGetEnd = true;
					}
				}
				MeChatApp.mInstance.HideProgressDialog();
				tipsAdpter.notifyDataSetChanged();
			}
			// Runs even when msg is null, so every 34 or 35 reloads the list and ends loading.
			tipsAdpter.updateView(tipsDB.getLsTips());
			endLoading();
		}
			break;

		case 36:
			// Redraws rows without reloading the list from TipsDB.
			tipsAdpter.notifyDataSetChanged();
			break;

		default:
			break;
		}
		return bRet;
	}
}
