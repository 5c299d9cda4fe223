/*
 * Screen for choosing friends for a broadcast list, in two modes. With a "name" extra it creates a
 * new broadcast with that name. Otherwise it adds members to the static
 * BroadcastInfo.broadcastInfo. The list holds the contacts flagged as Zippi users, sorted, minus
 * the broadcast's existing members. It can be filtered from the search box and selected in bulk.
 * The select-all box and the row check boxes keep each other in step through bClickSelect. Confirm
 * writes through mInstance. Creating a broadcast also inserts it into the static lsBroadcast and
 * opens ChatActivity. A server sync reloads the list via showMessageTip type 3.
 */
package com.ixvidex.BrocastList;

import static com.ixvidex.mechat.MeChatApp.mInstance;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;
import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp.OnUiSocketListen;
import com.ixvidex.more.interfaceCheckBox;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.sortlistview.ChatSideBar.OnTouchingLetterChangedListener;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AddBroadcastMemerActivity extends BaseActivity implements OnUiSocketListen {
	public static final int iMaximumMember = 100;
	private TextView tvTitle;
	private EditText etFriend;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	private ListView lvFriend;
	private ArrayList<FriendInfo> lsZippiFriends = null;
	private FriendAdapter adpFriend;
	private BroadcastInfo currBroadcast = null;
	private Handler handler = new Handler();
	private CheckBox checkAll;
	private boolean bFirst;
	private String sBroadcastName = null;
	/**
	 * True while a change to checkAll comes from the user. It is cleared just before code calls
	 * setChecked, so the listener skips SelectAll once.
	 */
	private boolean bClickSelect = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_invite);      
        setPage(113);
        
        Intent intent = getIntent();
        if(intent == null){
        	 finish();
        }else{
        	// A non-empty "name" means create mode, so currBroadcast stays null until the
        	// broadcast is stored. An empty name closes the screen.
        	if(intent.hasExtra("name")){
        		sBroadcastName = intent.getStringExtra("name");
        		if (TextUtils.isEmpty(sBroadcastName)){
					finish();
					return;
				}
        		currBroadcast = null;
        	}else{
        		if(BroadcastInfo.broadcastInfo == null){
            		finish();
            		return;
            	}
            	currBroadcast = BroadcastInfo.broadcastInfo;
            	sBroadcastName = null;
        	}

        	bClickSelect = true;
        	mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
    	 	mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
    		
        	tvTitle = (TextView) findViewById(R.id.tvTitle);
    		tvTitle.setText(R.string.STR_ADD_FRINED_TO_BROADCAST);
    		
    		ImageView imgvBack =(ImageView) findViewById(R.id.imgvBack);
			imgvBack.setVisibility(View.VISIBLE);
			imgvBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mInstance.HideKeyboard(v);
					finish();
				}
			});
			
    		initFriend();
    		
    		Button btnComfirm = (Button) findViewById(R.id.btnComfirm);
    		
    		// In create mode the button is relabelled. In add mode it keeps its layout text.
    		if(currBroadcast == null) btnComfirm.setText(getString(R.string.STR_CREATE_BROADCAST));
    		
    		btnComfirm.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// In add mode, each selected friend is also appended to the in-memory
    				// currBroadcast.lsFriend, creating that list if needed, before the checks
    				// below.
    				ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
    				 for(FriendInfo stFriend : lsZippiFriends){
    					 if(stFriend.isSelected()){
    						 if(currBroadcast != null){
    							 if(currBroadcast.lsFriend == null) currBroadcast.lsFriend = new ArrayList<FriendInfo>();
    							 currBroadcast.lsFriend.add(stFriend);
    						 }
    						 friends.add(stFriend);
    					 }
    				 }
    				 if(friends.size() < 1){
    					 mInstance.showToast(R.string.STR_CREATE_BROADCAST_SELECT);
    					 return;
    				 }
    				 //创建广播
    				 if(currBroadcast == null){
    					 // Creating needs at least two members, while adding to an existing
    					 // broadcast needs one.
    					 if(friends.size() < 2){
    						 mInstance.showToast(R.string.STR_BROADCAST_ADD_MEMBER_TIPS);
        					 return;
    					 }
    					 BroadcastInfo broadcast = new BroadcastInfo();
    					 broadcast.sTitle = sBroadcastName;
    					 broadcast.sLetter = HanziToPinyin.getFirstPinYin(sBroadcastName);
    					 broadcast.iCreateDate = mInstance.getDateTime().getNow();
    					 broadcast.sId = broadcast.genSId();
    					 long iId = mInstance.insertBroadcast(broadcast);
    					 // A result of -1 from insertBroadcast counts as failure. The screen then
    					 // stays open with the selection intact.
    					 if(iId == -1){
    						 mInstance.showToast(R.string.STR_CREATE_BROADCAST_FAIL);
    					 }else{
    						 currBroadcast = broadcast;
    						 currBroadcast.lsFriend = friends;
    						 mInstance.insertBroadcastMemberById(currBroadcast.iId, friends);
    						 if(BroadcastInfo.lsBroadcast != null){
    							 // Inserts before the first entry whose sLetter is greater under
    							 // case-sensitive compareTo, so entries with equal letters stay
    							 // ahead of the new one. Example: letters A, C, # and new B give
    							 // -1 for A and a positive value for C, so B goes in at index 1.
    							 if(!currBroadcast.sLetter.equals("#")){ //如果!sLetter.equals("#")) 则按字母顺序插入
    								 boolean bAdd = false;
    								 int iCount = BroadcastInfo.lsBroadcast.size();
    								 for (int i = 0; i < iCount; i++) {
    									 int index = BroadcastInfo.lsBroadcast.get(i).sLetter.compareTo(currBroadcast.sLetter);
										if(index >= 1){
											BroadcastInfo.lsBroadcast.add(i, currBroadcast);
											bAdd = true;
											break;
										}
									}
    								 
    								 if(!bAdd) BroadcastInfo.lsBroadcast.add(currBroadcast);
    							 }else{ // sLetter.equals("#") 追加到列表末尾
    								 BroadcastInfo.lsBroadcast.add(currBroadcast);
    							 }
    						 }
    						 // Wraps the broadcast as a FriendInfo, with sId as its phone number
    						 // and the members in lsBrMember, so ChatActivity opens it as the
    						 // current chat partner.
    						 FriendInfo friendInfo = new FriendInfo();
    						 friendInfo.setName(currBroadcast.sTitle);
    						 friendInfo.setNickName(currBroadcast.sTitle);
    						 friendInfo.setPhoneNumber(currBroadcast.sId);
    						 friendInfo.setSortLetters(currBroadcast.sLetter);
    						 friendInfo.setID(currBroadcast.iId);
    						 friendInfo.setZippiUser(true);
    						 friendInfo.lsBrMember = currBroadcast.lsFriend;
    						 
    						 mInstance.setCurrFriend(friendInfo);
    						 
    						 Intent intent = new Intent(AddBroadcastMemerActivity.this, ChatActivity.class);
    						 startActivity(intent);
    						 finish();
    					 }
    				 }else{
    					 mInstance.insertBroadcastMemberById(currBroadcast.iId, friends);
    					 finish();
    				 }  
    			}
    		});
    		
    		LinearLayout llSelecteALL = (LinearLayout) findViewById(R.id.llSelecteALL);
    		llSelecteALL.setVisibility(View.VISIBLE);
    		checkAll = (CheckBox) findViewById(R.id.cbAll);
    		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                	// Applies select-all only for user clicks, then re-arms the flag for the next
                	// change.
                	if(bClickSelect) SelectAll(isChecked);
                	bClickSelect = true;
                }
            });
    		
    		ImageView imgvRight = (ImageView) findViewById(R.id.imageMusicMoment);
    		imgvRight.setVisibility(View.VISIBLE);
    		imgvRight.setImageResource(R.drawable.btn_sync);
    		imgvRight.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The progress dialog is shown only when the sync request was accepted. It is
    				// hidden in showMessageTip type 3.
    				if(mService != null && mService.SynFriendFromServer(true)){
						mInstance.ShowProgressDialog(AddBroadcastMemerActivity.this);
					}
    			}
    		});
    		
    		bFirst = true;
        }
    }
    
    @Override
	protected void onStop() {
		if(mService != null)
			mService.cleanCreateGroupQuequ();
		
		super.onStop();
	}

    //设置确认按钮是否可用
	private void setConfirmStatus(boolean isEnable) {
		Button btnComfirm = (Button) findViewById(R.id.btnComfirm);
		btnComfirm.setEnabled(isEnable);
	}
	
	//获取所有选中好友数量
	private int getSelectedFriends() {
		// Also disables confirm when there are no friends to count.
		int count = 0;
		if(lsZippiFriends == null || lsZippiFriends.size() == 0){
			setConfirmStatus(false);
			return 0;
		}
		
		for(FriendInfo friendInfo :lsZippiFriends){
			if(friendInfo.isSelected()){
				count++;
			}
		}

		return count;
	}
	
	//全选或全取消选择
	private void SelectAll(boolean isSelected) {
		if(lsZippiFriends == null){
			setConfirmStatus(false);
			return;
		}

		// Changes the flag on every friend, including any hidden by an active filter. The adapter
		// is then given the full list.
		for(FriendInfo friendInfo :lsZippiFriends){
			friendInfo.setSelected(isSelected);
		}

		adpFriend.updateListView(lsZippiFriends);
		setConfirmStatus(isSelected);
	}
	
	//初始化好友列表
	private void initFriendList() {
		// Clears in place rather than replacing, so lsZippiFriends stays the same object that
		// adpFriend was constructed with.
		if (lsZippiFriends != null) {
			lsZippiFriends.clear();
		} else {
			lsZippiFriends = new ArrayList<FriendInfo>();
		}
		
		final ArrayList<FriendInfo> lsContact = mInstance.getContactList();
		if(lsContact != null) {
			int iCount = lsContact.size();
			for(int i = 0; i < iCount; i++){
				FriendInfo friendInfo = lsContact.get(i);
				//只添加即时通信好友
				if(friendInfo.isZippiUser()){
					// The FriendInfo objects are those returned by getContactList, so selection
					// flags set here are stored on those shared objects.
					lsZippiFriends.add(friendInfo);
				}
			}
		}
		
		User user = mInstance.getUser_2();
        // With no current user the screen closes. The list may already have been filled by then.
        if (user == null) {
        	finish();
        	return;
        }
		
		if(lsZippiFriends == null) return;
		int iCount = lsZippiFriends.size();
		
		//排序
		Collections.sort(lsZippiFriends,new FriendComparator());
		
		// Nothing to exclude when adding to an empty broadcast or when creating one.
		if(currBroadcast == null || currBroadcast.lsFriend == null || currBroadcast.lsFriend.size() < 1) return;
		//移除当前广播成员
		for(int i = iCount -1; i >= 0; i--){
			FriendInfo stFriend = lsZippiFriends.get(i);
			int iId = stFriend.getCustomerID();
			String sNumber = stFriend.getPhoneNumber();
			for(FriendInfo stMember: currBroadcast.lsFriend){
				int iTmp = stMember.getCustomerID();
				// Matches by customer id when both ids are set (not -1). Otherwise it falls back
				// to an equal phone number. Example: a friend with id -1 and number "123" is
				// removed if any member has number "123".
				if(iTmp != -1 && iId != -1 && iId == iTmp){
					lsZippiFriends.remove(i);
					break;
				}
				
				if(stMember.getPhoneNumber().equals(sNumber)){
					lsZippiFriends.remove(i);
					break;
				}
			}
		}
	}
	
	//初始化好友UI
	private void initFriend() {
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,
				null, null);
		
		etFriend.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					mInstance.HideKeyboard(etFriend);
					getFilterData(v.getText().toString().trim());
					return true;
				}
				return false;
			}			
		});
		
		lvFriend = (ListView) findViewById(R.id.lvFriend);
		
		final TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);

		final ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getFirstPosition returns -1 when no entry starts with the touched letter, and
				// the list position is then left alone.
				int position = adpFriend.getFirstPosition(s.charAt(0));
			     if(position != -1)
			    	 lvFriend.setSelection(position);
			}
		} );
		
		// Must run before the adapter is built, because the adapter takes lsZippiFriends.
		initFriendList();
		adpFriend = new FriendAdapter(this, lsZippiFriends,new interfaceCheckBox() {
			//选中状态发生改变时调用
			@Override
			public boolean onCheckedChanged(boolean isSelected) {
				int iCount = getSelectedFriends();
				// Confirm is disabled only when a deselection leaves no friend selected.
				if(!isSelected && iCount< 1){
					setConfirmStatus(false);
				}else{
					setConfirmStatus(true);
				}
				
				// Clearing bClickSelect before setChecked stops the checkAll listener from pushing
				// the change back to every row.
				if(!isSelected){ //如果选中状态为未选中, 则取消全选
					if(checkAll.isChecked()) {
						bClickSelect = false;
						checkAll.setChecked(false);
					}
				}else{
					//全部选中自动选中全选
					if(iCount == lsZippiFriends.size()){
						if(!checkAll.isChecked()) {
							bClickSelect = false;
							checkAll.setChecked(true);
						}
					}
				}
				// Returns the new state unchanged.
				return isSelected;
			}
			
			@Override
			public void onMenuClick(int iAction, RecentInfo recentInfo) {
				;
			}
			
			@Override
			public void onAvatarClick(int iIndex) {
				if(lsZippiFriends == null || iIndex < 0 || iIndex >= lsZippiFriends.size()) return;
				FriendInfo friend = lsZippiFriends.get(iIndex);
				User user = mInstance.getUser_2();
                // Tapping one's own avatar opens the profile with action 1. Any other friend is
                // first stored with setRequestFriend and opened with action 0.
                if (friend.getPhoneNumber().equals(user.sNumber)) {
                    Intent intent = new Intent(AddBroadcastMemerActivity.this, PersonInfoActivity.class);
                    intent.putExtra("action", 1);
                    startActivity(intent);
                } else {
                	mInstance.setRequestFriend(friend);
                    Intent intent = new Intent(AddBroadcastMemerActivity.this, PersonInfoActivity.class);
                    intent.putExtra("action", 0);
                    startActivity(intent);
                }
			}
		});
		lvFriend.setAdapter(adpFriend);
		
		lvFriend.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mInstance.HideKeyboard(etFriend);
				// Returning false lets the list still scroll and handle taps after the keyboard is
				// hidden.
				return false;
			}
		});
		
		// Clears selection flags left on the shared contact objects from an earlier use and
		// disables confirm.
		SelectAll(false);
	}
	
	//输入框改变时
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Tracks whether the box was empty at the last change, so the icons are only swapped when
		// the text switches between empty and non-empty.
		private boolean isnull = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Emptying the box restores the full list and removes the clear icon. Non-empty text
			// refilters on every edit.
			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					adpFriend.updateListView(lsZippiFriends);
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
					isnull = true;
				}
			} else {
				if (isnull) {
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
					isnull = false;
				}
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};
	
	//输入框点击时
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumeEvent = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				// A tap counts as "clear" when it lands within 48dp of the right edge, where the
				// clear icon sits. Example: at density 2.0 and width 600px, taps beyond x=504
				// clear the text.
				if (curX > v.getWidth() - 48 * getResources().getDisplayMetrics().density) {
					if (!TextUtils.isEmpty(etFriend.getText())) {
						etFriend.setText("");
						int cacheInputType = etFriend.getInputType();
						// The input type is set to TYPE_NULL while the touch is forwarded, then
						// restored, so the tap does not open the soft keyboard.
						etFriend.setInputType(InputType.TYPE_NULL);
						etFriend.onTouchEvent(event);
						etFriend.setInputType(cacheInputType);
						// The event is consumed only when there was text to clear.
						consumeEvent = true;
					}
				}
				break;
			default:
				break;
			}

			return consumeEvent;
		}
	};
	
	//根据输入文字筛选
	private void getFilterData(String sFilter) {
		if(lsZippiFriends == null ) return;
		
		ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();
		
		// An empty filter shows lsZippiFriends itself, not a copy.
		if (TextUtils.isEmpty(sFilter)) {
			filterDateList = lsZippiFriends;
		} else {
			filterDateList.clear();
			// Matching is case-insensitive on name and sort letters. Phone numbers are matched as
			// typed.
			String s =  sFilter.toLowerCase(Locale.US);
			for(FriendInfo stInfo : lsZippiFriends) {
				String name = stInfo.getName().toLowerCase(Locale.US);
				String letter = stInfo.getSortLetters().toLowerCase(Locale.US);
				if (name.contains(s) || letter.contains(s) || stInfo.getPhoneNumber().contains(s)) {
					filterDateList.add(stInfo);
				}
			}
		}

		adpFriend.updateListView(filterDateList);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// bFirst skips the reload on the first resume, since onCreate has just built the list.
		// Later resumes rebuild it from the contacts.
		if(adpFriend != null && !bFirst && mInstance.getContactList() != null){
			initFriendList();
			adpFriend.updateListView(lsZippiFriends);
		}

		bFirst = false;
	}
	@Override
	public boolean showMessageTip(int iType, Object msg) {
		switch(iType){
		// Type 3 arrives after a friend sync. Clearing the search text makes the watcher show the
		// full reloaded list.
		case 3:
			mInstance.HideProgressDialog();
			initFriendList();
			if(lsZippiFriends != null){
				adpFriend.updateListView(lsZippiFriends);
				etFriend.setText("");
			}
			return true;
		}
		
		// Other message types are left unhandled and report false.
		return false;
	}
}
