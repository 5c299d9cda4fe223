/*
 * Activity that shows the recent conversations in the app's current chat record for one channel,
 * and lets the user filter them by name or phone number. From a row the user can open a chat, and
 * from a friend's avatar a profile page. onCreate closes the screen when there is no chat record;
 * otherwise it sets the title and the search box. update(), run from onResume and
 * receivedCallback, builds the adapter on its first call and reloads it on later calls. Text edits
 * and the keyboard search action both go through getFilterData, which hands a filtered list to the
 * adapter; an emptied search box restores the full lsRecent.
 */
package com.ixvidex.channel;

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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;

import java.util.ArrayList;
import java.util.Locale;

public class ChannelChaList extends BaseActivity implements View.OnClickListener {

	/**
	 * Given a sync icon but hidden in onCreate; onClick has no case for its id.
	 */
	private ImageView imgvSingleRight;
	private ChannelChatListAdpter chatListAdpter;
	private ListView lvChannelChat;
	/**
	 * Full, unfiltered recent list taken from chatRecord; getFilterData filters from it and update
	 * replaces it.
	 */
	private ArrayList<RecentInfo> lsRecent;
	/**
	 * Fetched once in onCreate; when it is null the activity finishes instead of building its
	 * views.
	 */
	private ChatRecord chatRecord;
	private EditText etChannelChat;
	/**
	 * The search icon always sits on the left; the clear icon sits on the right only while the
	 * search text is non-empty.
	 */
	private Drawable mIconSearchDefault, mIconSearchClear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_channel_chat_list);
		setPage(1005);
		
		chatRecord = MeChatApp.mInstance.getChatRecord();
		if (chatRecord == null) {
			finish();
		} else {
			ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
			imgvBack.setOnClickListener(this);
			imgvBack.setVisibility(View.VISIBLE);
	
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			Intent intent = getIntent();
			// STR_CHAT_CHANNEL is used as a format string; its argument is the "title" extra if
			// present, else the channel string id, else STR_UNKNOW.
			String sTitle = getText(R.string.STR_CHAT_CHANNEL).toString();
			if (intent != null && intent.hasExtra("title")) {
				sTitle = String.format(sTitle, intent.getStringExtra("title"));
				tvTitle.setText(sTitle);
			} else {
				String sTmp = chatRecord.getChannelStrId();
				if (sTmp != null) {
					sTitle = String.format(sTitle, sTmp);
					tvTitle.setText(sTitle);
				} else {
					sTitle = String.format(sTitle, getText(R.string.STR_UNKNOW)
							.toString());
					tvTitle.setText(sTitle);
				}
			}
	
			imgvSingleRight = (ImageView) findViewById(R.id.imgvSingleRight);
			imgvSingleRight.setOnClickListener(this);
			imgvSingleRight.setVisibility(View.GONE);
			imgvSingleRight.setImageResource(R.drawable.btn_sync);
			
			mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
			mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
			etChannelChat = (EditText) findViewById(R.id.etChannelChat);
			etChannelChat.addTextChangedListener(tbxSearch_TextChanged);
			etChannelChat.setOnTouchListener(txtSearch_OnTouch);
			// Starts with only the left icon, which matches the watcher's initial isnull = true
			// state.
			etChannelChat.setCompoundDrawablesWithIntrinsicBounds(
					mIconSearchDefault, null, null, null);
			etChannelChat
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only the search action is consumed; other actions return false so
							// the editor's default handling still runs.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								MeChatApp.mInstance
										.HideKeyboard(etChannelChat);
								getFilterData(v.getText().toString().trim());
								return true;
							}
							return false;
						}
					});
			
			// No adapter is attached here; update(), reached through onResume, attaches it.
			lvChannelChat = (ListView) findViewById(R.id.lvChannelChat);
		}
	}

    /**
     * 搜索框内容为空时恢复完整列表并隐藏搜索框右侧清除按钮
     */
    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        // Records whether the field was empty at the last change, so icon swaps and the full-list
        // restore happen only on empty/non-empty transitions, not on every keystroke.
        private boolean isnull = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!isnull) {
                	chatListAdpter.UpdateView(lsRecent);
                	etChannelChat.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,
                            null, null);
                    isnull = true;
                }
            } else {
                if (isnull) {
                	etChannelChat.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,
                            mIconSearchClear, null);
                    isnull = false;
                }
                // Every non-empty edit re-runs the filter on the trimmed text.
                getFilterData(etChannelChat.getText().toString().trim());
            }
        }
    };
    /**
     * 搜索框右侧"X"清除按钮的触摸监听器
     */
    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            	// The clear zone is the rightmost 48dp of the view; with density 2.0 and a
            	// 600px-wide field, an ACTION_UP at x > 504 counts.
            	int curX = (int) event.getX();
                if (curX > v.getWidth()
                        - 48
                        * getResources().getDisplayMetrics().density) {
                    if (!TextUtils.isEmpty(etChannelChat.getText())) {
                    	// Setting empty text fires the TextWatcher, which restores the full list
                    	// and removes the clear icon.
                    	etChannelChat.setText("");
                        int cacheInputType = etChannelChat.getInputType();
                        // The touch is passed on while the input type is TYPE_NULL, which keeps
                        // the soft keyboard from showing; the saved type is restored right after.
                        etChannelChat.setInputType(InputType.TYPE_NULL);
                        etChannelChat.onTouchEvent(event);
                        etChannelChat.setInputType(cacheInputType);
                        handled = true;
                    }
                }
                break;

            default:
                break;
            }
            // True only when the clear zone was tapped on a non-empty field; any other touch stays
            // unhandled, so the EditText processes it normally.
            return handled;
        }
    };
	
	/**
	 * Builds the adapter and list listeners on the first call; later calls only reload recents
	 * into the existing adapter. A null recent list becomes an empty one in both paths.
	 */
	private void update(){
		if (chatListAdpter == null) {
			lsRecent = chatRecord.getRecents();
			if (lsRecent == null)
				lsRecent = new ArrayList<RecentInfo>();
			
			chatListAdpter = new ChannelChatListAdpter(this, lsRecent,
					new interfaceAvatarClick() {

						@Override
						public void onAvatarClick(int iIndex) {
							// Opens the profile only for a confirmed friend; first stamps the
							// channel id onto friendInfo and registers it with the app as the
							// requested friend.
							RecentInfo recentInfo = chatListAdpter.getItem(iIndex);
							if (chatRecord != null && recentInfo.friendInfo != null
									&& recentInfo.friendInfo.isFriend()) {
								recentInfo.friendInfo.iChannelId = chatRecord.getChannelId();
								MeChatApp.mInstance.setRequestFriend(recentInfo.friendInfo);
								Intent intent = new Intent(ChannelChaList.this,
										PersonInfoActivity.class);
								intent.putExtra("action", 0);
								startActivity(intent);
							}
						}

						@Override
						public void onMenuClick(int iAction, RecentInfo recentInfo) {
						}
					});
			
			lvChannelChat.setAdapter(chatListAdpter);
			lvChannelChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Looks the row up through the adapter rather than lsRecent, because the shown
					// list may be a filtered subset after getFilterData.
					RecentInfo recentInfo = chatListAdpter.getItem(position);
					if (chatRecord != null && recentInfo.friendInfo != null) {
						// Any row with friendInfo opens a chat, not only friends; the channel id
						// and the channel entry action go with it.
						recentInfo.friendInfo.iChannelId = chatRecord.getChannelId();
						MeChatApp.mInstance.setCurrFriend(recentInfo.friendInfo);
						Intent intentChat = new Intent(ChannelChaList.this,
								ChatActivity.class);
						intentChat.setAction("com.maxitech.entry.channel");
						startActivity(intentChat);
					}
				}
			});
		} else {
			if (chatRecord != null) {
				// Re-reads recents on every resume or callback, so changes in the chat record
				// reach the list.
				lsRecent = chatRecord.getRecents();
				if (lsRecent == null)
					lsRecent = new ArrayList<RecentInfo>();
				if (chatListAdpter != null)
					chatListAdpter.UpdateView(lsRecent);
			}
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        update();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			finish();
			break;
		}
	}

	@Override
	public void receivedCallback(Object msg) {
		update();
	}
	
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		// iState 2 hides the progress dialog, shows the no-network toast and returns false; every
		// other state returns true, and iType 10040 only redraws rows without reloading recents.
		boolean retvalue = true;
		if (iState == 2) {
			MeChatApp.mInstance.HideProgressDialog();
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			retvalue = false;
		} else {
			switch (iType) {
			case 10040:
				if (chatListAdpter != null)
					chatListAdpter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		return retvalue;
	}
	
	/**
	 * Case-insensitive substring match on name or phone number, both lowercased with Locale.US;
	 * entries without friendInfo are skipped. For example, query "012" keeps a contact whose
	 * number is "5550123". An empty query passes lsRecent itself.
	 */
	private void getFilterData(String str) {
		if (lsRecent == null)
			return;
		ArrayList<RecentInfo> filterDateList = new ArrayList<RecentInfo>();

		if (TextUtils.isEmpty(str)) {
			filterDateList = lsRecent;
		} else {
			String sLStr = str.toLowerCase(Locale.US);
			filterDateList.clear();
			for (RecentInfo stInfo : lsRecent) {
				if (stInfo.friendInfo == null)
					continue;
				String nameString = stInfo.friendInfo.getName().toLowerCase(Locale.US);
				String letterString = stInfo.friendInfo.getPhoneNumber().toLowerCase(
						Locale.US);
				if (nameString.contains(sLStr) || letterString.contains(sLStr)) {
					filterDateList.add(stInfo);
				}
			}
		}

		// Before update() has created the adapter, the filtered result is dropped.
		if (chatListAdpter != null)
			chatListAdpter.UpdateView(filterDateList);
	}
}
