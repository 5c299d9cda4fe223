/*
 * Renders BroadcastInfo rows with title, creation date and a letter header that shows only on the
 * first row of each letter group. getView fills in a missing sLetter from the title's first
 * pinyin, or "#" when the title is empty too, and writes it back to the item.
 * getPositionForSection and getFirstPosition then read that stored letter. The adapter is also the
 * click listener for each row's delete and avatar views and finds the row's item through the view
 * tag. BroadcastInfo is the row model, with static slots for the whole list and for the item
 * handed to the profile screen.
 */
package com.ixvidex.BrocastList;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class BroadcastListAdpter extends BaseAdapter implements OnClickListener {
	private ArrayList<BroadcastInfo> lsItem = null;
	private LayoutInflater layoutInflater;

	public BroadcastListAdpter(Context context, ArrayList<BroadcastInfo> list) {
		lsItem = list;
		layoutInflater = LayoutInflater.from(context);
	}

	public void refersh(ArrayList<BroadcastInfo> list) {
		// Keeps the reference instead of copying, so the adapter shows exactly the list passed in,
		// whether a filtered subset or the full list.
		lsItem = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lsItem.size();
	}

	@Override
	public BroadcastInfo getItem(int position) {
		return lsItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when rows before it are removed or
		// filtered out.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are refilled below, including texts, tags, listeners and header
			// visibility, so nothing carries over from the previous item.
			convertView = layoutInflater.inflate(R.layout.mechat_broadcast_list_item, null);
		}
		BroadcastInfo stInfo = lsItem.get(position);
		if (stInfo != null) {

			TextView tvBroadcastName = (TextView) convertView.findViewById(R.id.tvBroadcastName);
			tvBroadcastName.setText(stInfo.sTitle);
	
			// 日期
			TextView tvBroadcastDate = (TextView) convertView.findViewById(R.id.tvBroadcastDate);
			String sDate = Common.ParseLongToStrDate(stInfo.iCreateDate, "MM/dd/yyyy");
			tvBroadcastDate.setText(sDate);

			TextView tvBroadcastHeader = (TextView) convertView.findViewById(R.id.tvBroadcastHeader);
			String sLetter = stInfo.sLetter;
			if (TextUtils.isEmpty(sLetter) && (!TextUtils.isEmpty(stInfo.sTitle))) {
				sLetter = HanziToPinyin.getFirstPinYin(stInfo.sTitle);
				stInfo.sLetter = sLetter;
			}
			// 删除按钮
			ImageView imgvDelete = (ImageView) convertView.findViewById(R.id.imgvDelete);
			imgvDelete.setOnClickListener(this);
			imgvDelete.setTag(stInfo);
			// 头像
			ImageView imgvAvater = (ImageView) convertView.findViewById(R.id.imgvAvater);
			imgvAvater.setOnClickListener(this);
			imgvAvater.setTag(stInfo);

			if (!TextUtils.isEmpty(sLetter)) {
				// 只显示首字母
				if (sLetter.length() == 1) {
					tvBroadcastHeader.setText(sLetter);
				} else {
					// Only the first character is shown; for example, sLetter "ZH" shows "Z".
					tvBroadcastHeader.setText(sLetter.substring(0, 1));
				}
			} else {
				sLetter = "#";
				stInfo.sLetter = sLetter;
				tvBroadcastHeader.setText("#");
			}

			// 第一次出现的位置显示
			int section = sLetter.charAt(0);
			if (getPositionForSection(position, section)) {
				tvBroadcastHeader.setVisibility(View.VISIBLE);
			} else {
				tvBroadcastHeader.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 根据ASCII码值的第一个字符查找列表中的位置
	 * 
	 * @param section
	 *            字母的ASCII值
	 * @return 返回列表的显示位置
	 */
	public int getFirstPosition(int section) {
		int iCount = getCount();
		for (int i = 0; i < iCount; i++) {
			// Linear scan for the first row whose letter starts with the given char; for example,
			// section 'B' over letters A, A, B, C returns 2, and it returns -1 when nothing
			// matches.
			char firstChar = getItem(i).sLetter.charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 判断是否需要显示第一次排在当前section里面
	 * 
	 * @param position
	 *            当前的Item位置
	 * @param section
	 *            当前字母的Ascii值
	 * @return true: 需要显示在当前的section ; false, 不显示在当前的section
	 */
	public boolean getPositionForSection(int position, int section) {
		// Row 0 always starts a group.
		if (position != 0) {
			char prevLetter = getItem(position - 1).sLetter.charAt(0);
			if (prevLetter == section) {
				return false; // 与前一项同组，不显示
			}
		}

		return true; // 需要重新显示
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvDelete:
			Object objDelete = v.getTag();
			if (objDelete != null && objDelete instanceof BroadcastInfo) {
				BroadcastInfo stData = (BroadcastInfo) objDelete;

				// Members are deleted first, then the broadcast, then the row is removed from
				// whichever list the adapter currently holds.
				MeChatApp.mInstance.deleteBroadcastAllMemberById(stData.iId);
				MeChatApp.mInstance.deleteBroadcastById(stData.iId);
				
				this.lsItem.remove(stData);
				
				this.notifyDataSetChanged();
			}
			break;
		case R.id.imgvAvater:
			Object objAvater = v.getTag();
			if (objAvater != null && objAvater instanceof BroadcastInfo) {
				BroadcastInfo br=(BroadcastInfo)objAvater;
				// Members are loaded on first use and cached on the item, as on a row tap in the
				// activity.
				if(br.lsFriend == null){
					br.lsFriend=MeChatApp.mInstance.getBroadcastMemberById(br.iId);
				}				
				// The item is left in the static field, and no extras are put on the intent.
				BroadcastInfo.broadcastInfo=br;
				v.getContext().startActivity(new Intent(v.getContext(),BroadcastProfileActivity.class));
			}
			break;
		}
	}
	
	/**
	 * Row model with public fields; the two static fields are shared by all instances.
	 */
	public static class BroadcastInfo {
		public int iId;
		public String sId;
		public String sTitle;
		public String sDescript;

		public long iCreateDate;
		public String sIcon;
		public String sBanner;
		public String sLetter; // 拼音

		public ArrayList<FriendInfo> lsFriend;
		
		public static ArrayList<BroadcastInfo> lsBroadcast=null;
		public static BroadcastInfo broadcastInfo=null;
		
		private static final String BROADCAST_HEAD = "br_";

		/**
		 * Builds a string id from the "br_" prefix and a generated UUID, the same prefix
		 * isBroadcast checks for.
		 */
		public String genSId() {
			return BROADCAST_HEAD + Common.generateUUID();
		}

		public static boolean isBroadcast(String sId) {
			// Null or empty ids give false; otherwise the result depends only on the "br_" prefix.
			return !TextUtils.isEmpty(sId) && sId.startsWith(BROADCAST_HEAD);
		}
	}
}
