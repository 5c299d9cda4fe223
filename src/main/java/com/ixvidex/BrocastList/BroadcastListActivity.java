/*
 * Shows the saved broadcast lists in a searchable list grouped by letter, and routes taps to chat,
 * long presses to a delete prompt and the header button to creating a new broadcast. onCreate sets
 * up the title bar and then calls init, which loads the list from the app singleton, sorts it with
 * BroadcastComparator, stores it in the static BroadcastInfo.lsBroadcast and hands it to
 * BroadcastListAdpter. The search box, its keyboard search key and the letter side bar all work
 * from the lsBroadcast field. Filtering passes a new subset to the adapter's refersh, while
 * clearing the box or returning to the screen passes the full list back.
 */
package com.ixvidex.BrocastList;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.mechat.PopuDialog.OnPopuClick;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class BroadcastListActivity extends BaseActivity {

	/**
	 * Full sorted list; the same instance goes to the static BroadcastInfo.lsBroadcast, so a
	 * removal through either reference is seen through both.
	 */
	private ArrayList<BroadcastInfo> lsBroadcast;
	private EditText etBroadcast;
	private ListView lvBroadcast;
	private BroadcastListAdpter broadcastListAdpter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mechat_broadcast_list);

		setPage(112);

		TextView txtTitle = (TextView) findViewById(R.id.tvTitle);
		txtTitle.setText(R.string.STR_BROADCAST_LIST);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 添加广播按钮
		ImageView menu_btn = (ImageView) findViewById(R.id.imgvSingleRight);
		menu_btn.setImageResource(R.drawable.btn_addcontact);
		menu_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BroadcastListActivity.this,CreateBroadcastActivity.class));
			}
		});
		menu_btn.setVisibility(View.VISIBLE);

		// init must run after setContentView because it looks up the search box, list and side bar
		// in the inflated layout.
		init();
	}

	private void init() {
		// Both icons are loaded before the listeners are attached, since the text watcher swaps
		// between them on the first edit.
		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);

		etBroadcast = (EditText) findViewById(R.id.etBroadcast);
		etBroadcast.addTextChangedListener(tbxSearch_TextChanged);
		etBroadcast.setOnTouchListener(txtSearch_OnTouch);
		etBroadcast.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
		etBroadcast.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MeChatApp.mInstance.HideKeyboard(etBroadcast);
					// The keyboard's search key filters with the trimmed text straight away, the
					// same path the text watcher takes on each edit.
					getFilterData(v.getText().toString().trim());
					handled = true;
				}
				return handled;
			}
		});

		lvBroadcast = (ListView) findViewById(R.id.lvBroadcast);
		
		TextView tvDlgBroadcast = (TextView) findViewById(R.id.tvDlgBroadcast);
        
		ChatSideBar sbBroadcast = (ChatSideBar) findViewById(R.id.sbBroadcast);
		sbBroadcast.setTextView(tvDlgBroadcast);
		
		sbBroadcast.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// The adapter is created further down in init, but this callback only runs on a
				// touch after init has finished; getFirstPosition returns -1 when no entry starts
				// with the letter, and the list then stays where it is.
				int iPos = broadcastListAdpter.getFirstPosition(s.charAt(0));
				if (iPos != -1) {
					lvBroadcast.setSelection(iPos);
				}
			}
		});
		// 设置单击事件
		lvBroadcast.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				BroadcastInfo broadcastInfo=broadcastListAdpter.getItem(position);
				
				// Members are fetched on the first tap and cached on the item, so later taps reuse
				// the same list.
				if(broadcastInfo.lsFriend == null){
					broadcastInfo.lsFriend=MeChatApp.mInstance.getBroadcastMemberById(broadcastInfo.iId);
				}
				
				// The broadcast is packed into a FriendInfo and set as the app's current friend
				// before ChatActivity starts: the title goes in as both name and nickname, the
				// string id goes in the phone-number slot, and the numeric id and member list come
				// along.
				FriendInfo friendInfo = new FriendInfo();			
				friendInfo.setName(broadcastInfo.sTitle);
				friendInfo.setNickName(broadcastInfo.sTitle);
				friendInfo.setPhoneNumber(broadcastInfo.sId);
				friendInfo.setID(broadcastInfo.iId);
				friendInfo.setSortLetters(broadcastInfo.sLetter);
				friendInfo.lsBrMember=broadcastInfo.lsFriend;
								
				MeChatApp.mInstance.setCurrFriend(friendInfo);
				Intent intent=new Intent(BroadcastListActivity.this, ChatActivity.class);
				startActivity(intent);
			}
		});
		// 排序
		lsBroadcast=MeChatApp.mInstance.getBroadcatList();
		if(lsBroadcast == null)
		{
			// A null list from the app is replaced by an empty one, so the sort and the adapter
			// get a list instead of null.
			lsBroadcast=new ArrayList<BroadcastInfo>();
		}
		Collections.sort(lsBroadcast, new BroadcastComparator());

		// Stores this same sorted instance statically rather than a copy.
		BroadcastInfo.lsBroadcast= lsBroadcast; 
		
		broadcastListAdpter = new BroadcastListAdpter(this, lsBroadcast);
		lvBroadcast.setAdapter(broadcastListAdpter);
		
		// 长按弹出提示框
		lvBroadcast.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BroadcastInfo stBroadcastInfo = broadcastListAdpter.getItem(position);
				popuTips(stBroadcastInfo);
				// Returning true consumes the long press, so the item click listener does not also
				// fire and open the chat.
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Whenever the screen comes back to the front, the adapter is reset to the full list and
		// drops any filtered subset it was showing; the search text itself stays as it was.
		if(broadcastListAdpter != null)
			broadcastListAdpter.refersh(lsBroadcast);
	}
	
	private OnTouchListener txtSearch_OnTouch = new OnTouchListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				final int nBound = (int) event.getX();
				// A release within 48 dp of the right edge counts as a tap on the clear icon; at
				// density 2.0 on a 600 px wide field, that is any x above 504.
				if (nBound > (v.getWidth() - (48 * getResources().getDisplayMetrics().density))) {
					if (!TextUtils.isEmpty(etBroadcast.getText())) {
						etBroadcast.setText("");

						final int nOldType = etBroadcast.getInputType();
						// The touch is replayed while the input type is TYPE_NULL, so the field
						// handles it as non-editable text, which keeps the soft keyboard from
						// opening; the old type is then restored.
						etBroadcast.setInputType(InputType.TYPE_NULL);
						etBroadcast.onTouchEvent(event);
						etBroadcast.setInputType(nOldType);
						// The event is consumed only when text was actually cleared; otherwise the
						// field handles the touch normally.
						bRet = true;
					}
				}
				break;
			}
			return bRet;
		}
	};

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Remembers whether the box was empty at the last change, so icons are swapped only when
		// the box goes from empty to non-empty or back, not on every keystroke.
		boolean isnull = true;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@SuppressWarnings("deprecation")
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (isnull == false) {
					// Clearing the box shows the full list again without running the filter.
					broadcastListAdpter.refersh(lsBroadcast);
					etBroadcast.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
					isnull = true;
				}
			} else {
				if (isnull == true) {
					etBroadcast.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
					isnull = false;
				}
				// Non-empty text is filtered again on every change.
				getFilterData(etBroadcast.getText().toString().trim());
			}
		}

	};
	
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	
	
	/**
	 * 根据输入内容进行筛选数据并更新UI
	 * 
	 * @param sFilter
	 */
	private void getFilterData(String sFilter) {
		if (lsBroadcast != null) {
			// The test is a case-insensitive substring match on either the title or the pinyin
			// letters; for example, filter "AB" becomes "ab" and keeps a title "Lab Team", because
			// "lab team" contains "ab".
			ArrayList<BroadcastInfo> filterDateList = new ArrayList<BroadcastInfo>();

			if (TextUtils.isEmpty(sFilter)) {
				// An empty filter hands over the full list itself, not a copy.
				filterDateList = lsBroadcast;
			} else {
				String sNewFilter = sFilter.toLowerCase(Locale.US);
				filterDateList.clear();

				for (BroadcastInfo stInfo : lsBroadcast) {
					String sName = stInfo.sTitle.toLowerCase(Locale.US);
					String sSpell = stInfo.sLetter.toLowerCase(Locale.US);
					if (sName.contains(sNewFilter) || sSpell.contains(sNewFilter)) {
						filterDateList.add(stInfo);
					}
				}
			}
			// A non-empty filter gives the adapter a new list object, so filtering never shortens
			// lsBroadcast itself.
			if (broadcastListAdpter != null) {
				broadcastListAdpter.refersh(filterDateList);
			}
		}
	}
	
	private PopuDialog popuTips;
	private void popuTips(BroadcastInfo broadcastInfo) {
		// The dialog and its listener are built once and reused; each long press only resets the
		// texts, buttons and tag, so the listener reads the item to delete from the tag instead of
		// capturing it.
		if (popuTips == null) {
			popuTips = new PopuDialog(this);
			popuTips.setPopuIconType(3);
			popuTips.setOnPopuClickListen(new OnPopuClick() {
				@Override
				public void onClick(boolean bLeft) {
					// Only the left-button choice deletes anything.
					if (bLeft) {
						Object object = popuTips.getTag();
						if (object != null && object instanceof BroadcastInfo) {
							BroadcastInfo stData = (BroadcastInfo) object;

							// Members are deleted before the broadcast record, then the entry
							// leaves the in-memory list, the adapter is reset to the full list,
							// and the same item is passed to
							// BroadcastProfileActivity.removeFromChatList.
							MeChatApp.mInstance.deleteBroadcastAllMemberById(stData.iId);
							MeChatApp.mInstance.deleteBroadcastById(stData.iId);
							
							lsBroadcast.remove(stData);
							
							broadcastListAdpter.refersh(lsBroadcast);
							
							BroadcastProfileActivity.removeFromChatList(stData);
						}
					}
				}
			});
		}
		popuTips.setPopuTitle(R.string.STR_DELETE_BROADCAST_TIPS_TITLE);
		popuTips.setPopuText(R.string.STR_DELETE_BROADCAST_TIPS);
		popuTips.setPopuIconType(3);
		popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
		popuTips.setTag(broadcastInfo);
		popuTips.show();
	}

}
