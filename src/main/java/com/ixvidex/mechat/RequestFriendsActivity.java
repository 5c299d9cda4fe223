/*
 * Shows a searchable list of pending friend requests, sorted by letter: either requests received
 * (accept mode) or requests this user sent (invite mode), chosen by an int extra passed at launch.
 * onCreate loads the matching list from the app singleton, sorts it and hands it to
 * RequestFriendsAdapter. The adapter's row buttons call back here to open one shared PopuDialog,
 * whose Yes choice goes to the service and removes the row from lsFriend. The search box and the
 * service notifications in showMessageTip both work on lsFriend and push it, or a filtered copy,
 * back to the adapter. onResume reloads the list on every return after the first.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RequestFriendsActivity extends BaseActivity {

	public static final String		TYPE_PARAM	= "type";
	private static final int		POPU_ACTION_REPORT	= 0;
	private static final int		POPU_ACTION_ACCEPT	= 1;
	private static final int		POPU_ACTION_DENY	= 2;
	private static final int		POPU_ACTION_CANCEL	= 3;
	private EditText				etFriend;
	private ListView				lvFriend;
	private Drawable				mIconSearchDefault;
	private Drawable				mIconSearchClear;
	private RequestFriendsAdapter	adpFriend;
	/**
	 * The full sorted list for the current mode. The adapter may be showing a filtered subset from
	 * getFilterData, so edits are made here and then the current filter is run again.
	 */
	private ArrayList<FriendInfo>	lsFriend		= null;
	private FriendComparator		comparator;
	private int						iType;
	private PopuDialog 				popuTips;
	private TextView				tvTitle;
	/**
	 * Lets onResume skip a reload right after onCreate has already loaded and sorted the list.
	 */
	private boolean					bFirst 			= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_forward);
		setPage(91);
		bFirst = true;
		Intent intent = getIntent();
		// Without the type extra there is nothing to show, so the screen closes before any view is
		// bound.
		if (intent == null || !intent.hasExtra(TYPE_PARAM)) {
			finish();
			return;
		}
		int iType = intent.getIntExtra(TYPE_PARAM, -1);
		// Only 1 (ACTION_ACCPET) or 0 (ACTION_INVITE) is accepted; the -1 default for a bad extra
		// also ends here.
		if (iType != RequestFriendsAdapter.ACTION_ACCPET && iType != RequestFriendsAdapter.ACTION_INVITE){
			finish();
			return;
		}
		this.iType = iType;
		comparator = new FriendComparator();
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (iType == RequestFriendsAdapter.ACTION_ACCPET){
			// Opening received requests resets the new-invite counter to zero and shows the type-2
			// list; the else branch shows the type-3 list.
			MeChatApp.mInstance.setInviteNewNum(0);
			lsFriend = MeChatApp.mInstance.getFriendsByType(2);
			tvTitle.setText(R.string.STR_FRIENDS_REQUEST);
		}
		else{
			lsFriend = MeChatApp.mInstance.getFriendsByType(3);	
			tvTitle.setText(R.string.STR_MY_SEND_REQUESTS);
		}
		if (lsFriend == null){
			lsFriend = new ArrayList<FriendInfo>();
		}
		// Sorting is required for the adapter's headers. getPositionForSection compares each row
		// with the row before it, so a header is correct only when rows with the same letter sit
		// next to each other.
		Collections.sort(lsFriend, comparator);
		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// setFriendPage uses iType, lsFriend and both drawables, so it must run after they are set
		// above.
		setFriendPage();
	}
	
	private void setFriendPage(){
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		// The box starts with only the search icon. The text watcher adds the clear icon once text
		// appears.
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bRet = false; 
				// Only the search key is consumed. Other IME actions return false, so the default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					MeChatApp.mInstance.HideKeyboard(etFriend);
					getFilterData(v.getText().toString().trim());
					bRet = true;
				}
				return bRet;
			}
		});
		lvFriend = (ListView) findViewById(R.id.lvFriend);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> paAdapter, View paView,
					int iIndex, long paLong) {
				FriendInfo stFriendInfo = adpFriend.getItem(iIndex);
				// The clicked request is stored on the app singleton, not in the intent. The
				// intent carries action 3 for received requests and 2 for sent ones.
				MeChatApp.mInstance.setRequestFriend(stFriendInfo);
				if (iType == RequestFriendsAdapter.ACTION_ACCPET){
					Intent intent = new Intent(RequestFriendsActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 3);
					RequestFriendsActivity.this.startActivity(intent);
				}
				else{
					Intent intent = new Intent(RequestFriendsActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 2);
					RequestFriendsActivity.this.startActivity(intent);
				}
			}
		});
		TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
		ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The side bar's letter is matched against the first character of each row's sort
				// letters. -1 means no row starts with that letter, and the list is left where it
				// is.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if (position != -1) {
					lvFriend.setSelection(position);
				}
			}
		});
		// The adapter holds the same lsFriend reference until updateListView swaps it.
		adpFriend = new RequestFriendsAdapter(RequestFriendsActivity.this, iType, lsFriend, new RequestFriendsAdapter.OnFriendIconDownloadListen() {
			
			@Override
			public void onReport(FriendInfo friendInfo) {
				showPopuTips(POPU_ACTION_REPORT, friendInfo);
			}
			
			@Override
			public void onDownload(FriendInfo friendInfo) {
				if (friendInfo != null){
					if (mService != null) {
						mService.downLoadAvatar(friendInfo);
					}
				}
			}
			
			@Override
			public void onDeny(FriendInfo friendInfo) {
				// Accept and deny first look up the request again in the type-2 list. If it is no
				// longer there, a toast is shown and no dialog opens. Cancel has no such check.
				FriendInfo existFriendInfo = MeChatApp.mInstance.getFriendByID(2,friendInfo.getCustomerID());
				if (existFriendInfo == null){
					MeChatApp.mInstance.showToast(R.string.STR_VALID_REQUEST_TIPS);
					return;
				}
				showPopuTips(POPU_ACTION_DENY, friendInfo);
			}
			
			@Override
			public void onAccpet(FriendInfo friendInfo) {
				FriendInfo existFriendInfo = MeChatApp.mInstance.getFriendByID(2,friendInfo.getCustomerID());
				if (existFriendInfo == null){
					MeChatApp.mInstance.showToast(R.string.STR_VALID_REQUEST_TIPS);
					return;
				}
				showPopuTips(POPU_ACTION_ACCEPT, friendInfo);
			}

			@Override
			public void onCancel(FriendInfo friendInfo) {
				showPopuTips(POPU_ACTION_CANCEL, friendInfo);
			}
		});
		lvFriend.setAdapter(adpFriend);
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Records whether the box was empty at the last change, so the drawables are swapped only
		// when it goes from empty to non-empty or back, not on every keystroke.
		private boolean	isnull	= true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					// Clearing the text restores the full list directly instead of filtering with
					// an empty string.
					adpFriend.updateListView(lsFriend);
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,null, null);
					isnull = true;
				}
			} else {
				if (isnull) {
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,mIconSearchClear, null);
					isnull = false;
				}
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};

	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// With a density of 2.0 and a 600 px wide field, an ACTION_UP with x above 504
				// counts as a tap on the clear icon.
				int paddingX = (int) event.getX();
				// a tap on the clear icon at the right edge empties the search box
				if (paddingX > v.getWidth() - 48 * getResources().getDisplayMetrics().density) {
					if (!TextUtils.isEmpty(etFriend.getText())) {
						etFriend.setText("");
						// The input type is saved and restored around the forwarded event, so the
						// field keeps its keyboard type afterwards.
						int cacheInputType = etFriend.getInputType();
						etFriend.setInputType(0x00000000);
						etFriend.onTouchEvent(event);
						etFriend.setInputType(cacheInputType);
						// The event is consumed only when there was text to clear. A tap at that
						// edge of an empty box falls through to normal handling.
						bRet =  true;
					}
				}
				break;
			default:
				break;
			}
			return bRet;
		}
	};
	
	/**
	 * Matches case-insensitively on the name or the sort letters, and on the phone number as
	 * typed. For example, "an" keeps both "Ann" and "Dan". An empty filter passes lsFriend itself
	 * rather than a copy, so the adapter then shares the master list.
	 */
	private void getFilterData(String sFilter) {
		if (lsFriend != null) {
			ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();
			if (TextUtils.isEmpty(sFilter)) {
				filterDateList = lsFriend;
			} else {
				sFilter = sFilter.toLowerCase(Locale.US);
				filterDateList.clear();
				for (FriendInfo stInfo : lsFriend) {
					String sLowerCaseName = stInfo.getName().toLowerCase(Locale.US);
					String sLetter = stInfo.getSortLetters().toLowerCase(Locale.US);
					if (sLowerCaseName.contains(sFilter)
							|| sLetter.contains(sFilter) || stInfo.getPhoneNumber().contains(sFilter)) {
						filterDateList.add(stInfo);
					}
				}
			}
			adpFriend.updateListView(filterDateList);
		}
	}
	
	/**
	 * One dialog is created lazily and then reused. Each call sets the dialog's action id and tags
	 * it with the friend, and the shared listener reads both back, so it acts on whichever request
	 * was shown last. An unknown action returns before anything is shown.
	 */
	private void showPopuTips(int iAction, FriendInfo friendInfo){
		if (popuTips == null){
			popuTips = new PopuDialog(this);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
				
				@Override
				public void onClick(boolean bLeft) {
					int iActionId = popuTips.getActionId();
					FriendInfo friendInfo = (FriendInfo)popuTips.getTag();
					if (friendInfo == null){
						return;
					}
					switch(iActionId){
					case POPU_ACTION_REPORT:
						// Only the left (Yes) button acts; the right button leads to no action in
						// this listener.
						if (bLeft){
							if (mService!= null){
								mService.downLoadReport(friendInfo);
							}
						}
						break;
					case POPU_ACTION_ACCEPT:
						if (bLeft){
							if (mService!= null){
								// Accept removes the row locally only when the service is
								// present. Deny removes it only when the service exists. Cancel
								// removes it only when friendRequest returns true.
								mService.friendRequest(32, friendInfo, true);
								lsFriend.remove(friendInfo);
								// Running the current search text again refreshes the adapter
								// without the user losing the filter.
								if (adpFriend != null){
									getFilterData(etFriend.getText().toString().trim());
								}
							}
						}
						break;
					case POPU_ACTION_DENY:
						if (bLeft){
							if (mService!= null){
								mService.friendRequest(33, friendInfo, true);
								lsFriend.remove(friendInfo);
								if (adpFriend != null){
									getFilterData(etFriend.getText().toString().trim());
								}
							}
						}
						break;
					case POPU_ACTION_CANCEL:
						if (bLeft){
							if (mService!= null && mService.friendRequest(34, friendInfo, true)){
								lsFriend.remove(friendInfo);
								if (adpFriend != null){
									getFilterData(etFriend.getText().toString().trim());
								}
							}
						}
						break;
					}
				}
			});
		}
		int iTitle, iTips;
		switch (iAction) {
		case POPU_ACTION_REPORT:
			iTitle = R.string.STR_REPORT;
			iTips = R.string.STR_REPORT_TIPS;
			popuTips.setPopuIconType(4);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_CANCEL);
			break;
		case POPU_ACTION_ACCEPT:
			iTitle = R.string.STR_CONFIRMATION;
			iTips = R.string.STR_ACCEPT_TIPS;
			popuTips.setPopuIconType(0);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			break;
		case POPU_ACTION_DENY:
			iTitle = R.string.STR_DENY_REQUEST;
			iTips = R.string.STR_DENY_TIPS;
			popuTips.setPopuIconType(1);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			break;
		case POPU_ACTION_CANCEL:
			iTitle = R.string.STR_CANCEL;
			iTips = R.string.STR_CANCEL_REQUEST_TIPS;
			popuTips.setPopuIconType(3);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			break;
		default:
			return;
		}
		// The action id and tag are set just before show(), so the shared listener sees this
		// request and not an earlier one.
		popuTips.setActionId(iAction);
		popuTips.setPopuTitle(iTitle);
		popuTips.setPopuText(iTips);
		popuTips.setTag(friendInfo);
		popuTips.show();
	}
	
	@Override
	public boolean showMessageTip(int iType, Object msg) {
		// Message type 4 only redraws the current rows. The list itself is not changed.
		switch (iType) {
		case 4:
			if (adpFriend != null){
				adpFriend.notifyDataSetChanged();
			}
			break;
		}
		return true;
	}
	
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		switch (iType) {
		// Type 80 carries a FriendInfo, and its state selects the change: 31 inserts it in accept
		// mode, 32 or 33 remove it in invite mode, and 34 removes it in accept mode. Any other
		// state is ignored but still returns true.
		case 80:			
			if (msg == null || !(msg instanceof FriendInfo)) {
				return false;
			}
			FriendInfo friendInfo = (FriendInfo)msg;
			switch(iState){
			case 31:
				if (lsFriend == null) {
					lsFriend = new ArrayList<FriendInfo>();
				}
				if (this.iType == RequestFriendsAdapter.ACTION_ACCPET){
					// The walk stops at the first entry with the same customer ID, which is
					// treated as already present and not added. It also stops at the first entry
					// the new friend sorts before, inserting there to keep the order. Example:
					// with [A, C] and a new B, compare(B, A) is not negative, then compare(B, C)
					// is negative, so B goes in at index 1. If neither case occurs, the friend is
					// appended.
					boolean bFound = false;
					for (int i = 0; i < lsFriend.size(); i++){
						FriendInfo friend = lsFriend.get(i);
						if (friend.getCustomerID() == friendInfo.getCustomerID()){
							bFound = true;
							break;
						}
						if (comparator.compare(friendInfo, friend) < 0){
							lsFriend.add(i, friendInfo);
							bFound = true;
							break;
						}
					}
					if (!bFound){
						lsFriend.add(friendInfo);
					}
					if (adpFriend != null) {
						// Pushing lsFriend itself shows the full list, even if a search filter was
						// active.
						adpFriend.updateListView(lsFriend);
					}
				}
				return true;
			case 32:
			case 33:
				if (lsFriend == null) {
					return false;
				}
				if (this.iType == RequestFriendsAdapter.ACTION_INVITE){
					int iSize = lsFriend.size();
					// Only the first entry with a matching customer ID is removed. The break also
					// stops the loop from running on with the old size.
					for (int j = 0; j < iSize; j++) {
						FriendInfo info = lsFriend.get(j);
						if (info.getCustomerID() == friendInfo.getCustomerID()) {
							lsFriend.remove(j);
							break;
						}
					}
					if (adpFriend != null) {
						adpFriend.updateListView(lsFriend);
					}
				}
				return true;
			case 34:
				if (lsFriend == null) {
					return false;
				}
				if (this.iType == RequestFriendsAdapter.ACTION_ACCPET){
					int iSize = lsFriend.size();
					for (int j = 0; j < iSize; j++) {
						FriendInfo info = lsFriend.get(j);
						if (info.getCustomerID() == friendInfo.getCustomerID()) {
							lsFriend.remove(j);
							break;
						}
					}
					if (adpFriend != null) {
						adpFriend.updateListView(lsFriend);
					}
				}
				return true;
			default:
				return true;
			}
		case 10039:
			// For type 10039, a non-zero state is ignored; state 0 redraws the rows.
			if (iState != 0){
				return true;
			}
			if (adpFriend != null){
				adpFriend.notifyDataSetChanged();
			}
			break;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After the first resume, the list is reloaded from the singleton because it may have
		// changed while another screen was in front. A null result is passed as-is, and the
		// adapter then counts it as empty.
		if (!bFirst && adpFriend != null){
			if (iType == RequestFriendsAdapter.ACTION_ACCPET){
				lsFriend = MeChatApp.mInstance.getFriendsByType(2);
			}
			else{
				lsFriend = MeChatApp.mInstance.getFriendsByType(3);
			}
			if (lsFriend != null){
				Collections.sort(lsFriend, comparator);
			}
			adpFriend.updateListView(lsFriend);	
		}
		bFirst = false;
	}
}
