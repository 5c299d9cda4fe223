/*
 * Shows the user's blocked friends as a sorted, searchable list and lets them unblock one friend
 * or all of them after a confirmation dialog. onCreate builds the views and loads the list from
 * MeChatApp through setFriendPage. The search box filters the list through getFilterData, and the
 * side bar jumps to a letter. Confirming a dialog calls unBlock or unBlockAll, which show a
 * progress dialog and send the request through mService. Results arrive in showMessageTip, which
 * re-reads the blocked list and refreshes the adapter; lsBlock is shared by the adapter, the
 * filter and the dialogs.
 */
package com.ixvidex.mechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class UnblockActivity extends BaseActivity {
	
	private ListView lvFriend = null;
	private FriendAdapter adpFriend = null;
	private EditText etFriend = null;
	private FriendComparator friendComparator = null;
	private TextView tvTitle = null;
	private Drawable mIconSearchDefault, mIconSearchClear;
	private PopuDialog popuTips = null;
	/**
	 * Action ids stored on the shared dialog, so its single click listener can tell an unblock-all
	 * confirmation from a single-friend one.
	 */
	final private int POPU_ALL = 0;
	final private int POPU_SINGLE = 1;
	private ArrayList<FriendInfo> lsBlock = null;
	/**
	 * Friend picked in the single-unblock dialog; unBlock sends it, and a matching type 73 result
	 * clears its blocked flag.
	 */
	private FriendInfo curfFriendInfo = null;
	/**
	 * True from onCreate until the first onResume, so that resume does not reload the list
	 * onCreate has just built.
	 */
	private boolean bFirst;
	
	/**
	 * Messages 1 and 2 re-run unBlock and unBlockAll, which post them again while mService is
	 * null, so the request repeats until the service is set.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1:
				unBlock();
				break;
				
			case 2:
				unBlockAll();
				break;
				
			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_unblock);
		setPage(8);

		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_BLOCKED_FRIENDS);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(v);
				finish();
			}
		});
		
		setFriendPage();
		
		Button btnUnBlockAll = (Button) findViewById(R.id.btnUnBlockAll);
		btnUnBlockAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popuTips(POPU_ALL, null);
			}
		});
		bFirst = true;
	}
	
	private void setFriendPage() {
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		// Only the search icon at first; the text watcher adds the clear icon on the right once
		// text is typed.
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key hides the keyboard, filters with the trimmed text and consumes
				// the action; other actions are left to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MeChatApp.mInstance.HideKeyboard(etFriend);
					getFilterData(v.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		
		lvFriend = (ListView) findViewById(R.id.lvFriend);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendInfo friendInfo = adpFriend.getItem(position);
				popuTips(POPU_SINGLE, friendInfo);				
			}
		});
		
		TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
		ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getFirstPosition gives -1 when no friend starts with the touched letter, and
				// then the list does not scroll.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if(position != -1) {
					lvFriend.setSelection(position);
				}
			}
		});
		
		lsBlock = MeChatApp.mInstance.getBlockedList();
		// A null list from the app becomes empty, so the adapter, filter and dialogs can use
		// lsBlock without null checks.
		if (lsBlock == null) {
			lsBlock = new ArrayList<FriendInfo>();
		}
		friendComparator = new FriendComparator();
		if (lsBlock.size() > 1) {
			Collections.sort(lsBlock, friendComparator);
		}
		adpFriend = new FriendAdapter(this, lsBlock);
		lvFriend.setAdapter(adpFriend);
	}

	private void getFilterData(String sFilter) {
		if (lsBlock != null) {
			ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();
			if (TextUtils.isEmpty(sFilter)) {
				// An empty filter shows lsBlock itself, which restores the full list.
				filterDateList = lsBlock;
			} else {
				filterDateList.clear();
				// Matching is a case-insensitive substring test on name and sort letters; the
				// phone number is compared with the lowercased filter. For example, "Al" becomes
				// "al" and matches a friend named "Alice".
				String s = sFilter.toLowerCase(Locale.US);
				for (FriendInfo stInfo : lsBlock) {
					String name = stInfo.getName().toLowerCase(Locale.US);
					String letter = stInfo.getSortLetters().toLowerCase(Locale.US);
					if (name.contains(s) || letter.contains(s)
							|| stInfo.getPhoneNumber().contains(s)) {
						filterDateList.add(stInfo);
					}
				}
			}
			adpFriend.updateListView(filterDateList);
		}
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Tracks whether the box was empty on the last change, so the icons are swapped only when
		// it goes from empty to non-empty or back.
		private boolean isnull = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if(!isnull) {					
					// Becoming empty restores the full list and drops the clear icon.
					adpFriend.updateListView(lsBlock);
					etFriend.setCompoundDrawablesWithIntrinsicBounds(
							mIconSearchDefault, null, null, null);
					isnull = true;
				}
			} else {
				if (isnull) {
					etFriend.setCompoundDrawablesWithIntrinsicBounds(
							mIconSearchDefault, null, mIconSearchClear, null);
					isnull = false;
				}
				// Every non-empty change filters again, using the trimmed text.
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};

	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				// Taps in the right 48 dp count as hitting the clear icon. For example, at density
				// 2.0 the offset is 96 px, so in a 600 px wide box any release with x above 504
				// clears the text.
				float off = 48.0F * getResources().getDisplayMetrics().density;
				if (curX > (v.getWidth() - off)) {
					if (!TextUtils.isEmpty(etFriend.getText())) {
						etFriend.setText("");
						ret = true;
						// The touch is passed to the EditText while its input type is TYPE_NULL,
						// and the saved type is restored afterwards.
						int cacheInputType = etFriend.getInputType();
						etFriend.setInputType(InputType.TYPE_NULL); 
						etFriend.onTouchEvent(event); 
						etFriend.setInputType(cacheInputType);						
					}
				}
				break;
			}
			return ret;
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Later resumes re-read the blocked list, because it may have changed while this screen
		// was hidden.
		if (adpFriend != null && !bFirst) {
			if (MeChatApp.mInstance.getBlockedList() != null) {
				lsBlock = null;
				lsBlock = MeChatApp.mInstance.getBlockedList();
				adpFriend.updateListView(lsBlock);
			}			
		}
		bFirst = false;
	}
	
	//收到数据回调
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		// Every result first hides the progress dialog and re-reads the blocked list, with null
		// turned into an empty list, before the type is checked.
		boolean ret = false;
		MeChatApp.mInstance.HideProgressDialog();
		lsBlock = MeChatApp.mInstance.getBlockedList();
		if (lsBlock == null) {
			lsBlock = new ArrayList<FriendInfo>();
		}
		if (iType == 72) {			
			// Type 72 re-sorts the list and refreshes the adapter.
			Collections.sort(lsBlock, friendComparator);			
			if (adpFriend != null) {
				adpFriend.updateListView(lsBlock);
			}
		} else if (iType == 73) {
			// A null msg returns false with no refresh; every other path returns true.
			if (msg == null) {
				return ret;
			}
			if (iState == 1) {
				FriendInfo friendInfo = (FriendInfo) msg;
				if (curfFriendInfo != null) {
					// Friends are matched by phone number, and only a matching curfFriendInfo
					// loses its blocked flag; the list is refreshed after any success.
					if (friendInfo.getPhoneNumber().equals(curfFriendInfo.getPhoneNumber())) {
						curfFriendInfo.setBlocked(false);
					}					
				}
				if (adpFriend != null) {
					adpFriend.updateListView(lsBlock);
				}
				MeChatApp.mInstance.HideProgressDialog();
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_UNBLOCK_FAILED);
			}
		} else if (iType == 74) {
			// Type 74 counts as success only when iState is 1 and the adapter exists; otherwise
			// the failure toast is shown.
			if (iState == 1 && adpFriend != null) {				
				adpFriend.updateListView(lsBlock);
				MeChatApp.mInstance.HideProgressDialog();
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_UNBLOCK_FAILED);
			}
		}
		ret = true;
		return ret;
	}
	
	//解锁联系人
	public void unBlock() {
		// With no service yet, the request is re-posted to the handler instead of being dropped.
		if (mService != null) {
			MeChatApp.mInstance.ShowProgressDialog(this);
			mService.requestUnblock(curfFriendInfo);
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	//一键解锁
	public void unBlockAll() {
		if (mService != null) {
			MeChatApp.mInstance.ShowProgressDialog(this);
			mService.requestUnblockAll();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	private void popuTips(int iActionId, FriendInfo friendInfo) {
		// One dialog is created lazily and reused; its listener reads the action id and tag set on
		// each show.
		if (popuTips == null) {
			popuTips = new PopuDialog(this);
			popuTips.setPopuIcon(0);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
				@Override
				public void onClick(boolean bLeft) {
					// Only the left button, the first one passed to setPopuButton, starts an
					// unblock.
					if (bLeft) {
						int id = popuTips.getActionId();
						if (id == POPU_ALL) {
							unBlockAll();
						} else {							
							Object object = popuTips.getTag();
							// For a single unblock, the tag must hold a FriendInfo, which becomes
							// curfFriendInfo before unBlock sends it.
							if (object instanceof FriendInfo) {
								curfFriendInfo = (FriendInfo) object;
								unBlock();
							}							
						}
					}
				}
			});
		}

		switch (iActionId) {
		case POPU_ALL:
			// The unblock-all dialog is not shown when there is nothing to unblock.
			if (lsBlock == null || lsBlock.size() < 1) {
				return;
			}
			popuTips.setPopuTitle(R.string.STR_UNLOCK_ALL);
			popuTips.setPopuText(-1);
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			break;

		case POPU_SINGLE:
			popuTips.setPopuTitle(R.string.STR_UNBLOCK_FRIEND);
			// The friend's name replaces "%s" in the tip text.
			String sText = getText(R.string.STR_UNBLOCK_FRIEND_Tips).toString()
					.replace("%s", friendInfo.getName());
			popuTips.setPopuText(sText);
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);								
			break;

		default:
			return;
		}
		// For POPU_ALL the tag is set to null.
		popuTips.setTag(friendInfo);
		popuTips.setActionId(iActionId);
		popuTips.show();
	}
}
