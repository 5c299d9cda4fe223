/*
 * Lets the user pick contacts who are app users and either create a new group or add them to the
 * app's current group. The candidate list is built from the app contact list, sorted, and stripped
 * of the user's own number and of existing members. A search box filters it by name, sort letters
 * or phone number, and a letter side bar jumps within it. Each check goes through the adapter's
 * checkbox callback, which enforces iMaximumMember. Confirm sends the chosen numbers through
 * mService. Results come back through sendCallback (creation) and showMessageTip (member added, or
 * a list refresh).
 */
package com.ixvidex.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.more.interfaceCheckBox;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GroupAddActivity extends BaseActivity implements MeChatApp.OnUiSocketListen {
	/**
	 * The cap counts the group's existing members, or 1 for the user when creating, plus the
	 * friends selected.
	 */
	public static final int iMaximumMember = 100;			// 最多
	private TextView tvTitle;
	private PopuDialog popuTips;
	private final int POPU_ALL = 0;
	/**
	 * The full candidate list. Filtered views hold these same FriendInfo objects, so selection
	 * flags set in a filtered view land here.
	 */
	private ArrayList<FriendInfo> lsZippiFriends = null;
	private EditText etFriend;
	private ListView lvFriend;
	private FriendAdapter adpFriend;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;

	/**
	 * Null means a new group is being created; otherwise members are added to this group.
	 */
	private FriendInfo currGroupInfo = null;

	/**
	 * Set at the end of onCreate so the first onResume skips reloading the list it just built.
	 */
	private boolean bFirst;
	/**
	 * True while code sets the select-all box, so its listener does not run SelectAll.
	 */
	private boolean setByCode = false;

	private Handler handler = new Handler();
	private boolean bChannel = false;			// true 表示为频道，否则为群

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_invite);

		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Intent intent = getIntent();
		if (intent != null){
			if (intent.hasExtra("isChannel"))
				bChannel = intent.getBooleanExtra("isChannel", false);
		}

		if (bChannel){
			tvTitle.setText(R.string.STR_ADD_FRINED_TO_CHANNEL);
		}else{
			tvTitle.setText(R.string.STR_ADD_FRINED_TO_GROUP);
		}
		// Read once here. It decides the mode for the whole screen: title, button text, request
		// sent and result handling.
		currGroupInfo = MeChatApp.mInstance.getCurrGroupInfo();
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);			// 返回
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(v);
				finish();
			}
		});

		setFriendPage();

		//创建分组或增加群成员
		Button btnComfirm = (Button) findViewById(R.id.btnComfirm);
		if (currGroupInfo == null){
			btnComfirm.setText(getString(R.string.STR_CREATE_GROUP));
		}
		btnComfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<String> lsPhoneNumber = new ArrayList<String>();

				// Reads the full list, not the filtered view, so selected friends hidden by the
				// current search are still sent.
				for (FriendInfo friend : lsZippiFriends) {
					if (friend.isSelected()) {
						lsPhoneNumber.add(friend.getPhoneNumber());
					}
				}
				MeChatApp.mInstance.ShowProgressDialog(GroupAddActivity.this);
				if (currGroupInfo != null){						// Add member
					mService.sendGroupAddMember(currGroupInfo.getPhoneNumber(), lsPhoneNumber);
				}else{												// Create group
					// The new group's name is taken from the static GroupNameActivity.groupName.
					mService.sendCreateGroup(GroupNameActivity.groupName, lsPhoneNumber);
				}
			}
		});

		// 全选
		CheckBox checkBox = (CheckBox) findViewById(R.id.cbAll);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean bSelected) {
				// Ignores changes made by setCheckboxStatus.
				if (setByCode == false){
					SelectAll(bSelected);
				}
			}
		});

		// sync
		ImageView imgvRight = (ImageView)findViewById(R.id.imageMusicMoment);
		setPage(30);
		imgvRight.setVisibility(View.VISIBLE);
		imgvRight.setImageResource(R.drawable.btn_sync);
		imgvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mService == null) return;
				MeChatApp.mInstance.ShowProgressDialog(GroupAddActivity.this);
				// If the sync starts, the progress dialog is left for a later callback to hide. If
				// it does not start, the dialog is hidden after one second.
				if (mService.SynFriendFromServer(true)) {
				}else{
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MeChatApp.mInstance.HideProgressDialog();

						}
					}, 1000);
				}
			}
		});
		bFirst = true;
	}

	@Override
	protected void onStop() {
		if (mService != null){
			// Clears mService's create-group queue whenever the screen stops.
			mService.cleanCreateGroupQuequ();
		}
		super.onStop();
	}

	//Confirm menu status
	private void setConfirmStatus(boolean bEnable){
		Button btnComfirm = (Button) findViewById(R.id.btnComfirm);
		btnComfirm.setEnabled(bEnable);
	}

	//Checkbox Status
	private void setCheckboxStatus(boolean bEnable){
		// Raises the flag around setChecked so the box's listener skips SelectAll.
		setByCode = true;
		CheckBox checkBox = (CheckBox) findViewById(R.id.cbAll);
		checkBox.setChecked(bEnable);
		setByCode = false;
	}

	//Get the number of selected friends
	private int getSelectedFriends(){
		int iCnt = 0;
		// An empty or missing list also disables the confirm button.
		if (lsZippiFriends == null || lsZippiFriends.size() == 0){
			setConfirmStatus(false);
			return iCnt;
		}

		for (FriendInfo friend : lsZippiFriends) {
			if (friend.isSelected())
				iCnt++;
		}
		return iCnt;
	}

	//Judge whether all selected
	private boolean isAllSeleted(){
		if (lsZippiFriends == null || lsZippiFriends.size() == 0){
			return false;
		}

		for (FriendInfo friend : lsZippiFriends) {
			if (friend.isSelected() == false)
				return false;
		}
		return true;
	}

	//Whether the selection exceeds the member limit
	private boolean isSupperMaximumSeleted(){
		if (lsZippiFriends == null || lsZippiFriends.size() == 0){
			return false;
		}

		// Example with a group of 95 members: this returns true once 6 friends are selected (6 +
		// 95 = 101 > 100). isMaximumSeleted already returns true at 5 (100 >= 100).
		int iCurrent = 1;//only own
		if (currGroupInfo != null){
			List<FriendInfo> lsFriendInfos = currGroupInfo.memberDB.getMembers();
			iCurrent = lsFriendInfos.size();
		}

		int iCnt = 0;
		for (FriendInfo friend : lsZippiFriends) {
			if (friend.isSelected())
				iCnt++;

			// Checked inside the loop, so it returns as soon as the running count passes the cap.
			if (iCnt + iCurrent > iMaximumMember){
				return true;
			}
		}
		return false;
	}

	//Whether the selection reaches the member limit
	private boolean isMaximumSeleted(){
		if (lsZippiFriends == null || lsZippiFriends.size() == 0){
			return false;
		}

		int iCurrent = 1;//only own
		if (currGroupInfo != null){
			List<FriendInfo> lsFriendInfos = currGroupInfo.memberDB.getMembers();
			iCurrent = lsFriendInfos.size();
		}

		int iCnt = 0;
		for (FriendInfo friend : lsZippiFriends) {
			if (friend.isSelected())
				iCnt++;

			// Uses >=, so the limit counts as reached when the total equals iMaximumMember.
			if (iCnt + iCurrent >= iMaximumMember){
				return true;
			}
		}
		return false;
	}

	//to select all
	private void SelectAll(boolean bSelected){
		if (lsZippiFriends == null){
			setConfirmStatus(false);
			return;
		}
		for (FriendInfo friend : lsZippiFriends){
			// Before each friend is selected, checks whether the cap is already reached, and stops
			// with a toast when it is. The remaining friends keep their previous state. When
			// creating, at most 99 friends get selected, since 99 + 1 = 100. Deselecting is never
			// capped.
			if (bSelected && isMaximumSeleted()){
				MeChatApp.mInstance.showToast(R.string.STR_ENTER_GROUP_TIPS2);
				break;
			}
			friend.setSelected(bSelected);
		}

		adpFriend.updateListView(lsZippiFriends);
		// Confirm follows the requested state, not the number of friends actually selected.
		if (bSelected){
			setConfirmStatus(true);
		}else{
			setConfirmStatus(false);
		}
	}

	private void initFriendList(){
		// Refills the existing list instead of replacing it, so the instance handed to the adapter
		// is the one that changes.
		if (lsZippiFriends != null)
			lsZippiFriends.clear();
		else
			lsZippiFriends = new ArrayList<FriendInfo>();

		ArrayList<FriendInfo> lsContact = MeChatApp.mInstance.getContactList();
		if (lsContact != null) {
			for (FriendInfo friend : lsContact) {
				if (friend.isZippiUser()){				// Zippi
					lsZippiFriends.add(friend);
				}
			}
		}

		User user = MeChatApp.mInstance.getUser_2();
		if (lsZippiFriends != null){
			Collections.sort(lsZippiFriends, new FriendComparator());		// sort
		}

		// Walks backwards so that removals do not shift entries that have not been visited yet.
		for (int iIndex = lsZippiFriends.size() - 1; iIndex >= 0; iIndex --){
			FriendInfo friend = lsZippiFriends.get(iIndex);
			// Drops the user's own number. When creating there are no members to filter, so the
			// scan stops there. When adding, it goes on removing friends who are already members.
			if (friend.getPhoneNumber().equals(user.sNumber)) {
				lsZippiFriends.remove(friend);
				if (currGroupInfo == null) {
					break;
				}
			}else{
				if (currGroupInfo != null){				// add member
					ArrayList<FriendInfo> lsMember = currGroupInfo.memberDB.getMembers();
					for (FriendInfo member : lsMember){
						if (friend.getPhoneNumber().equals(member.getPhoneNumber())){
							lsZippiFriends.remove(friend);
							break;
						}
					}
				}
			}
		}
	}

	private void setFriendPage(){
		etFriend = (EditText)findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					MeChatApp.mInstance.HideKeyboard(etFriend);
					getFilterData(v.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		lvFriend = (ListView) findViewById(R.id.lvFriend);
		TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
		ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Scrolls to the first friend whose sort letter matches the touched letter. -1
				// means there is none.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if (position != -1) {
					lvFriend.setSelection(position);
				}
			}
		});

		initFriendList();

		adpFriend = new FriendAdapter(this, lsZippiFriends, new interfaceCheckBox(){
			@Override
			public boolean onCheckedChanged(boolean bSelected) {
				// The returned value is the state the adapter keeps. Going over the cap shows a
				// toast and returns false, which rejects the check.
				if (bSelected){
					if (isSupperMaximumSeleted()){
						MeChatApp.mInstance.showToast(R.string.STR_ENTER_GROUP_TIPS2);
						bSelected = false;
					}else{
						setConfirmStatus(true);
					}
				}else{
					// After an uncheck, confirm stays enabled only while at least one friend is
					// still selected.
					if(getSelectedFriends() < 1){
						setConfirmStatus(false);
					}else{
						setConfirmStatus(true);
					}
				}
				return bSelected;
			}

			@Override
			public void onAvatarClick(int iIndex) {
				// Out-of-range indexes are ignored.
				if (lsZippiFriends == null || iIndex < 0 || iIndex >= lsZippiFriends.size()) return;
				FriendInfo friend = lsZippiFriends.get(iIndex);
				User user = MeChatApp.mInstance.getUser_2();
				// The user's own entry opens their own profile with action 1. Any other friend is
				// stored through setRequestFriend first and opened with action 0.
				if (friend.getPhoneNumber().equals(user.sNumber)) {				// sam is myself
					Intent intent = new Intent(GroupAddActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 1);
					startActivity(intent);
				}else{
					MeChatApp.mInstance.setRequestFriend(friend);				//Request to buddy friend	把friend对象临时存储到变量里
					Intent intent = new Intent(GroupAddActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 0);
					startActivity(intent);
				}
			}

			@Override
			public void onMenuClick(int iAction, RecentInfo recentInfo) {
			}
		});

		lvFriend.setAdapter(adpFriend);
		lvFriend.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MeChatApp.mInstance.HideKeyboard(etFriend);
				return false;
			}
		});

		// Starts with no one selected and the confirm button disabled.
		SelectAll(false);				// 初始化
	}

	// Filters the friend list by name, sort letters or phone number
	private void getFilterData(String sFilter) {
		if (lsZippiFriends != null) {
			ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();

			if (TextUtils.isEmpty(sFilter)) {
				// An empty filter shows the full list object itself.
				filterDateList = lsZippiFriends;
			} else {
				filterDateList.clear();
				// Name and sort letters are lowercased with Locale.US for case-insensitive
				// matching. The phone number is matched as it is.
				sFilter = sFilter.toLowerCase(Locale.US);
				for (FriendInfo stInfo : lsZippiFriends) {
					String sName = stInfo.getName().toLowerCase(Locale.US);
					String sSortName = stInfo.getSortLetters().toLowerCase(Locale.US);
					if (sName.contains(sFilter) == true || sSortName.contains(sFilter) == true || stInfo.getPhoneNumber().contains(sFilter) == true) {
						filterDateList.add(stInfo);
					}
				}
			}

			adpFriend.updateListView(filterDateList);
		}
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Records whether the field was empty on the last change, so the icons are swapped only on
		// empty/non-empty transitions.
		private boolean isnull = true;
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if(TextUtils.isEmpty(s)){
				if(!isnull){
					// Clearing the text restores the full list and removes the clear icon.
					adpFriend.updateListView(lsZippiFriends);
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
					isnull = true;
				}
			}else {
				if(isnull){
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
					isnull = false;
				}
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};

	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int curX = (int) event.getX();
					// 如不加这个条件判断事件将不会向下传递,导致无法获取焦点,
					// 弹出软键盘
					if (curX > v.getWidth() - 48 * getResources().getDisplayMetrics().density
							&& !TextUtils.isEmpty(etFriend.getText())) {
						etFriend.setText("");
						int inputType = etFriend.getInputType();
						// The field's input type is set to none while the touch is passed on, then
						// restored, and the event is consumed.
						etFriend.setInputType(InputType.TYPE_NULL);
						etFriend.onTouchEvent(event);
						etFriend.setInputType(inputType);

						return true;
					}
					break;
			}
			return false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// 在App.getContactList()不为空且不在第一次加载时才刷新(bFirst = false，
		//因为onCreate 和 onResume会先后执行)
		if (adpFriend != null && bFirst == false && MeChatApp.mInstance.getContactList() != null){
			initFriendList();
			adpFriend.updateListView(lsZippiFriends);
		}
		bFirst = false;
	}

	@Override
	public void sendCallback(int iState, Object msg) {
		// iState 0 with a FriendInfo means the group was created. Its name is set from the entered
		// name, it is added to the group list and the recent records, and its chat is opened. Any
		// other payload with 0 counts as a failure, and 4 means no network.
		MeChatApp.mInstance.HideProgressDialog();
		if (iState == 0){
			if (msg != null && msg instanceof FriendInfo){
				MeChatApp.mInstance.showToast(R.string.STR_CREEATE_GROUP_SUCC);
				FriendInfo groupInfo = (FriendInfo) msg;
				if (GroupNameActivity.groupName != null) groupInfo.setName(GroupNameActivity.groupName);
				MeChatApp.mInstance.addToGroupList(groupInfo);

				//Write to recent records
				RecentInfo recentInfo = new RecentInfo();
				recentInfo.sContent = null;
				recentInfo.sNumber = groupInfo.getPhoneNumber();
				recentInfo.iDate = MeChatApp.mInstance.getDateTime().getNow();
				MeChatApp.mInstance.replaceRecentRecord(recentInfo, groupInfo.getName(), null, false, true, 0);

				if (groupInfo != null){
					MeChatApp.mInstance.setCurrFriend(groupInfo);
					Intent intent = new Intent(GroupAddActivity.this, ChatActivity.class);
					startActivity(intent);
					finish();
				}
			}else{
				if (currGroupInfo != null){
					//Add member失败
					if (bChannel)
						MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_ADD_MEMBER_FAILURE);
					else
						MeChatApp.mInstance.showToast(R.string.STR_GROUP_ADD_MEMBER_FAILURE);
				}else{
					MeChatApp.mInstance.showToast(R.string.STR_CREEATE_GROUP_FAILURE);
				}
			}
		}else if (iState == 4){
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
	}

	@Override
	public void receivedCallback(Object msg) {
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		switch (iType){
			// Acts only in add-member mode. It marks the group's icon for update, shows a success
			// toast and closes the screen.
			case 1000:				// Join or invite group
				if (msg != null && iState == 0){
					if (currGroupInfo != null){
						currGroupInfo.setIconUpdate(true);
						if (bChannel)
							MeChatApp.mInstance.showToast(R.string.STR_CHANNEL_ADD_MEMBER_SUCC);
						else
							MeChatApp.mInstance.showToast(R.string.STR_GROUP_ADD_MEMBER_SUCC);
						finish();
					}
				}
				break;
		}
		return false;
	}

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		// Rebuilds the candidate list. Setting the same text again makes the text watcher run
		// again, which reapplies the current search filter to the new list.
		MeChatApp.mInstance.HideProgressDialog();
		initFriendList();
		if (lsZippiFriends != null){
			adpFriend.updateListView(lsZippiFriends);
			etFriend.setText(etFriend.getText().toString());
		}
		return true;
	}

	@Override
	public boolean showPercent(int iId, int iKB) {
		return false;
	}
}
