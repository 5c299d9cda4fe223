/*
 * Lists the request log entries from MeChatApp in MyRequestLogAdpter and lets the user open a
 * profile from an entry. A tapped number is first looked up in the friend list. Entries with a
 * customer ID go straight to showPerson. Any other entry is remembered in currFriendInfo while
 * mService downloads its details, and showMessageTip finishes the flow when the matching result
 * arrives. The refresh button reloads the log.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;

import java.util.ArrayList;

public class MyRequestLogActivity extends BaseActivity implements View.OnClickListener {
	
	private ListView lvLog;
	private MyRequestLogAdpter adpter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setPage(93);
		setContentView(R.layout.mechat_request_log);
		
		lvLog = (ListView)findViewById(R.id.lvLog);
		lvLog.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only entries with a non-empty number react. Matching against the friend list is
				// by exact phone number.
				MyRequestLogAdpter.RequestLogInfo info = adpter.getItem(position);
				if (!TextUtils.isEmpty(info.sNumber)) {					
					
					// find the matched one
					String sNumber = info.sNumber;
					String strName = info.sName;
					if(TextUtils.isEmpty(strName)){
						strName = info.sNumber;
					}
					FriendInfo fi = null;
					ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
					if (lsFriendInfos != null) {
						for (FriendInfo tmpFriendInfo : lsFriendInfos) {					
							if (tmpFriendInfo.getPhoneNumber().equals(sNumber)) {
								fi = tmpFriendInfo;
								break;
							}
						}
					}
					
					// An unknown number with customer ID > 0 opens the profile in match-choose
					// mode, and a known friend with ID > 0 opens it normally. Any entry without a
					// positive ID falls through to the download below.
					if(fi == null){						
						fi = new FriendInfo();
						fi.setPhoneNumber(sNumber);
						fi.setName(info.sName);
						fi.setCustomerID(info.iCustomerID);
						if ((info.iCustomerID) > 0) {
							// 显示用户信息后等待用户选择
							showPerson(fi, true);
							return;
						}
					} else if (info.iCustomerID > 0) {
						showPerson(fi, false);
						return;
					}
					
					currFriendInfo = fi;
					MeChatApp.mInstance.ShowProgressDialog(MyRequestLogActivity.this);
					fi.iDBType = -1;
					mService.downLoadPersonInfo(fi);
				}				
			}});
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_MY_ACTIVITY_LOG);
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(this);
		ImageView refresh = (ImageView)findViewById(R.id.refresh);
		refresh.setOnClickListener(this);
		refresh.setVisibility(View.VISIBLE);
		
		refresh(true);
	}
	/**
	 * Holds the friend whose download is pending. It is cleared once a 10040 result arrives for
	 * the same phone number.
	 */
	private FriendInfo currFriendInfo;
	
	@Override
	public boolean showMessageTip(int iType, int iState, Object pObject) {
		
		switch (iType) {
		case 10040:
			if ((currFriendInfo != null) && (pObject != null) && (pObject instanceof FriendInfo)) {
				FriendInfo fi = (FriendInfo)pObject;
				if(currFriendInfo.getPhoneNumber().equals(fi.getPhoneNumber())){
					MeChatApp.mInstance.HideProgressDialog();
					currFriendInfo = null;
					if (iState == 0) {
						showPerson(fi, true);
					} else{												
						MeChatApp.mInstance.showToast(R.string.STR_GET_PERSON_INFO_FAIL);
					}											
				}
			}	
			break;		

		default:
			break;
		}
		
		return false;
		
	}
	
	/**
	 * A friend qualifies with a positive customer ID, or with ID 0 when isZippiUser is true. With
	 * no hit from either lookup, action is 4 or 0 depending on boolMatchChoose. A hit only from
	 * the lookup with argument 3 gives action 2, and any hit from the lookup with argument 2 gives
	 * 3.
	 */
	public void showPerson(final FriendInfo friendInfo, boolean boolMatchChoose) {

		if ((friendInfo.getCustomerID() > 0) || (friendInfo.isZippiUser() && (friendInfo.getCustomerID() == 0))) {
			FriendInfo recFriendInfo = MeChatApp.mInstance.getFriendByID(2, friendInfo.getCustomerID());
			FriendInfo recFriendInfoBlocked = MeChatApp.mInstance.getFriendByID(3, friendInfo.getCustomerID());

			Intent intent = new Intent(this, PersonInfoActivity.class);
			if (recFriendInfo == null && recFriendInfoBlocked == null) {
				if (boolMatchChoose == true) {
			    			MeChatApp.mInstance.setRequestFriend(friendInfo);
					intent.putExtra("action", 4);
				} else {
					MeChatApp.mInstance.setRequestFriend(friendInfo);
					intent.putExtra("action", 0);
				}
			} else if (recFriendInfo == null && recFriendInfoBlocked != null) {
				MeChatApp.mInstance.setRequestFriend(recFriendInfoBlocked);
				intent.putExtra("action", 2);
			} else {
				MeChatApp.mInstance.setRequestFriend(recFriendInfo);
				intent.putExtra("action", 3);
			}
			startActivity(intent);
		} else {
			MeChatApp.mInstance.showToast(R.string.STR_NOT_ZIPPI_USER);
		}
	}

	/**
	 * The log is re-read when boolNew is set or no adapter exists yet, and a null log becomes an
	 * empty list. Later calls either hand the adapter the new list or just notify it.
	 */
	private void refresh(boolean boolNew) {
		
		ArrayList<MyRequestLogAdpter.RequestLogInfo> lsLog = null;
		if (boolNew || adpter == null) {
			lsLog = MeChatApp.mInstance.getRequestLog();
			if (lsLog == null) {
				lsLog = new ArrayList<MyRequestLogAdpter.RequestLogInfo>();
			}
		} 
		if (adpter == null) {
			adpter = new MyRequestLogAdpter(this, lsLog);
			lvLog.setAdapter(adpter);	
		} else {
			if (boolNew) {
				adpter.refresh(lsLog);
			} else {
				adpter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Back closes the activity. Refresh reloads the log and confirms it with a toast.
		switch (v.getId()) {
		case R.id.imgvBack:
			this.finish();
			break;
		case R.id.refresh:
			refresh(true);
			MeChatApp.mInstance.showToast(R.string.STR_LOG_REFRESH);
			break;
		default:
			break;
		}
	}
	
}
