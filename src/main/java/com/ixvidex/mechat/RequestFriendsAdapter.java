/*
 * Renders each friend request as a row with an avatar, a name, a letter header and a signature,
 * using one of two layouts and button sets depending on the mode. Row buttons carry their
 * FriendInfo in the view tag and route through this adapter's onClick to the
 * OnFriendIconDownloadListen callbacks, which the activity implements. Avatars come first from the
 * app's memory cache, then from Common.getFriendBitmap. If both miss, onDownload fires and the
 * default image is shown until a later redraw. Section headers assume the list is sorted by sort
 * letters, because each row compares its first letter with the previous row's.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class RequestFriendsAdapter extends BaseAdapter implements View.OnClickListener{
	
	private int								iType;
	private LayoutInflater 					inflater;
	private ArrayList<FriendInfo> 			list = null;
	private OnFriendIconDownloadListen		onFriendIconDownloadListen;
	/**
	 * Mode 0 shows sent requests with a cancel button; mode 1 shows received requests with accept,
	 * deny and report buttons.
	 */
	public static final int					ACTION_INVITE 	= 0;
	public static final int					ACTION_ACCPET 	= 1;
	public Bitmap		 					bmpDefault;
	public RequestFriendsAdapter(Context mContext, int iType, ArrayList<FriendInfo> list, OnFriendIconDownloadListen onFriendIconDownloadListen){
		this.list = list;
		this.inflater = LayoutInflater.from(mContext);
		this.onFriendIconDownloadListen = onFriendIconDownloadListen;
		this.iType = iType;
	}
	
	public ArrayList<FriendInfo> getFriendList(){
		return list;
	}
	
	public void refresh(){
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only the reference is replaced. Later changes to the passed list appear at the next notify.
	 */
	public void updateListView(ArrayList<FriendInfo> list){
		this.list = list;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public FriendInfo getItem(int iPosition) {
		// Returns null when there is no list. An out-of-range position throws from ArrayList.get.
		return list == null ? null : list.get(iPosition);
	}

	@Override
	public long getItemId(int iPosition) {
		return iPosition;
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	public void removeBmp(String url){
		MeChatApp.mInstance.removeBitmap(url);
	}
	
	public void removeAllBmp(){
		MeChatApp.mInstance.clearAllBtimap();
	}

	@Override
	public View getView(int iPosition, View paContentView, ViewGroup paGroup) {

		View view;
		// The layout depends only on iType, which is fixed for the adapter's lifetime, so a
		// recycled view always has the widgets this mode expects.
		if (paContentView == null) {
			if (iType == ACTION_ACCPET){
				view = inflater.inflate(R.layout.mechat_accept_item, paGroup, false);
			}
			else{
				view = inflater.inflate(R.layout.mechat_request_friend_item, paGroup, false);
			}
		} else {
			view = paContentView;
		}
		FriendInfo stFriendInfo = null;
		if (list != null){
			stFriendInfo = list.get(iPosition);
		}
		if (stFriendInfo != null) {
			
			CircleImageView imgvFriend = (CircleImageView) view.findViewById(R.id.imgvFriend);
			String sName = Common.getNameFromeUrl(stFriendInfo.getIcon());
			Bitmap bmp = null;
			// When no file name can be taken from the icon URL, the default image is used and no
			// download is requested.
			if (sName == null || sName.length() < 1) {
				bmp = MeChatApp.mInstance.getFriendDefaultBg();
			}
			else{
				bmp = getBitmapFromMemCache(sName);
				if (bmp == null){
					bmp = getBitamp(view.getContext(), stFriendInfo, sName);
				} else if (bmp.isRecycled()) {
					removeBmp(sName);
					bmp = getBitamp(view.getContext(), stFriendInfo, sName);
				}
			}
			imgvFriend.setImageKeepOld(bmp);
			
			String sFriendName = stFriendInfo.getName();
			TextView tvRegionText = (TextView)view.findViewById(R.id.tvFriend);
			tvRegionText.setText(sFriendName);

			TextView tvRegionHeader = (TextView)view.findViewById(R.id.tvFriendHeader);
	        String sLetter = stFriendInfo.getSortLetters();
	        // Missing sort letters are built from the name's first pinyin and written back to the
	        // FriendInfo, so getFirstPosition and later redraws can use them. An empty value with
	        // an empty name falls through to "#" below.
	        if (sLetter == null || ((sLetter.length() < 1) && (sFriendName != null && sFriendName.length() > 0))){
	        	sLetter = HanziToPinyin.getFirstPinYin(sFriendName);
				stFriendInfo.setSortLetters(sLetter);
	        }
			if (sLetter != null && sLetter.length() > 0){
				// The header shows only the first character; for example, sort letters "ZH" give
				// the header "Z".
				if (sLetter.length() == 1){
					tvRegionHeader.setText(sLetter);	
				}
				else{
					tvRegionHeader.setText(sLetter.substring(0, 1));
				}
			}
			else{
				stFriendInfo.setSortLetters("#");
				tvRegionHeader.setText("#");
			}
			int section = stFriendInfo.getSortLetters().charAt(0);
			// For example, with rows sorted A, A, B, the headers show on rows 0 and 2 and are
			// hidden on row 1.
			if (getPositionForSection(iPosition, section)) {
				tvRegionHeader.setVisibility(View.VISIBLE);
			} else {
				tvRegionHeader.setVisibility(View.GONE);
			}

			TextView tvFriendIndo = (TextView)view.findViewById(R.id.tvFriendIndo);
			tvFriendIndo.setVisibility(View.VISIBLE);
			String sStatus = stFriendInfo.getSignature();
			if (sStatus == null || sStatus.length() <= 0){
				tvFriendIndo.setText(R.string.STR_LETS_ZIP_NOW);
			}
			else{
				tvFriendIndo.setText(stFriendInfo.getSignature());
			}
			if (iType == ACTION_ACCPET){
				Button btnAccpet = (Button)view.findViewById(R.id.btnAccpet);
				btnAccpet.setOnClickListener(this);
				btnAccpet.setTag(stFriendInfo);
				Button btnDeny = (Button)view.findViewById(R.id.btnDeny);
				btnDeny.setOnClickListener(this);
				btnDeny.setTag(stFriendInfo);
				Button btnReport = (Button)view.findViewById(R.id.btnReport);
				btnReport.setOnClickListener(this);
				btnReport.setTag(stFriendInfo);
			}
			else{
				Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(this);
				btnCancel.setTag(stFriendInfo);
			}
		}
		return view;
	}
	
	/**
	 * The loaded bitmap is cached under the file name. On a miss, a download is requested and the
	 * default image is returned without caching it.
	 */
	private Bitmap getBitamp(Context context, FriendInfo stFriendInfo, String sName){
		Bitmap bmp = Common.getFriendBitmap(context, stFriendInfo, false);
		if (bmp == null){
			if (onFriendIconDownloadListen != null){
				onFriendIconDownloadListen.onDownload(stFriendInfo);
			}
			bmp = MeChatApp.mInstance.getFriendDefaultBg();
		}
		else{
			addBitmapToMemoryCache(sName, bmp);
		}
		return bmp;
	}

	/**
	 * Scans linearly and returns the first row whose sort letters start with the given character,
	 * or -1. The side bar's char arrives widened to an int.
	 */
	public int getFirstPosition(int section) {
		int iCount = getCount();
		for (int i = 0; i < iCount; i++) {
			char firstChar = getItem(i).getSortLetters().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true when this row starts a new section: either it is row 0, or the previous row's
	 * first letter differs. The previous row's letter is derived as in getView, falling back to
	 * pinyin and then "#", but it is not stored.
	 */
	public boolean getPositionForSection(int position, int section) {
		boolean bRet = true;
		if (position != 0) {
			String sortStr = getItem(position - 1).getSortLetters();
			if (sortStr == null || sortStr.length() < 1) {
				String sName = getItem(position - 1).getName();
				sortStr = (sName == null || sName.length() < 1) ? null : HanziToPinyin.getFirstPinYin(sName);
			}
			if (sortStr == null || sortStr.length() < 1) {
				sortStr = "#";
			}
			char firstChar = sortStr.charAt(0);
			if (firstChar == section) {
				bRet = false;
			}
		}
		return bRet;
	}
	
	@Override
	public void onClick(View view) {	
		Object object = view.getTag();
		// Clicks on views without a FriendInfo tag are ignored.
		if (object instanceof FriendInfo == false) {
			return;
		}
		FriendInfo stFriendInfo = (FriendInfo)object;
		switch (view.getId()) {
		case R.id.btnAccpet:
			if (onFriendIconDownloadListen != null){
				onFriendIconDownloadListen.onAccpet(stFriendInfo);
			}
			break;
		case R.id.btnDeny:
			if (onFriendIconDownloadListen != null){
				onFriendIconDownloadListen.onDeny(stFriendInfo);
			}
			break;
		case R.id.btnReport:
			if (onFriendIconDownloadListen != null){
				onFriendIconDownloadListen.onReport(stFriendInfo);
			}
			break;
		case R.id.btnCancel:
			if (onFriendIconDownloadListen != null){
				onFriendIconDownloadListen.onCancel(stFriendInfo);
			}
			break;
		default:
			return;
		}
	}
	
	/**
	 * onDownload asks for a missing avatar to be fetched; the other four methods fire from the row
	 * buttons.
	 */
	public  interface OnFriendIconDownloadListen{
		public void onDownload(FriendInfo friendInfo);
		public void onReport(FriendInfo friendInfo);
		public void onDeny(FriendInfo friendInfo);
		public void onAccpet(FriendInfo friendInfo);	
		public void onCancel(FriendInfo friendInfo);
	}
}
