/*
 * Lists the user's groups with a search box and a letter side bar, opens a group's chat on tap or
 * its member list on an avatar tap, and blocks or unblocks a group from a long-press menu. The
 * list comes from the app's group list, is sorted with FriendComparator, and is fetched again on
 * the first service connection, from the sync button, and whenever showMessageTip receives type
 * 29. Blocking goes from the menu through a confirm dialog to block(), which calls the service or
 * retries through the handler; unblocking skips the dialog. Results arrive as types 72 and 73 in
 * the three-argument showMessageTip, which sets the blocked flag on matching phone numbers in the
 * app friend list and in this screen's rows.
 */
package com.ixvidex.group;

import android.content.Intent;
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
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.popuwin.ActionItem;
import com.ixvidex.popuwin.QuickAction3D;
import com.ixvidex.popuwin.QuickActionBase;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GroupsActivity extends BaseActivity {

	/**
	 * Single menu action id, used for both block and unblock; only the label changes with the
	 * group's blocked state.
	 */
	private final int MENU_ACTION_FORBID = 0;

	/**
	 * Action ids for popuBlock: BLOCK and BLOCK_FRIED show the block confirmation, BLOCKED shows
	 * the one-button notice after a block succeeds.
	 */
	public final int ACTION_ID_BLOCK_FRIED = 3;
	public final int ACTION_ID_BLOCK = 0;
	public final int ACTION_ID_BLOCKED = 1;

	private ListView lvFriend;
	private EditText etFriend;
	private FriendAdapter adpFriend;
	/**
	 * Full unsorted-by-search list; the adapter may be showing a filtered copy of it, and an empty
	 * search puts this list back.
	 */
	private ArrayList<FriendInfo> lsFriend = null;

	private TextView tvTitle;
	private QuickAction3D quickFriend;
	private PopuDialog popuTips;

	/**
	 * Group the pending block or unblock request is for; replaced each time the user picks the
	 * action, and starts as an empty record rather than null.
	 */
	private FriendInfo curfriFriendInfo = new FriendInfo();
	/**
	 * Static, so it is reset in onCreate; set when a row or avatar is opened and flagged for an
	 * icon refresh in onResume.
	 */
	public static FriendInfo selectedFriendInfo = null;

	/**
	 * Makes the connection listener fetch the group list only once per activity.
	 */
	private boolean bFirst = true;

	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_forward);

		setResult(RESULT_CANCELED);

		setPage(27);

		// Clears a group left over from an earlier instance, because the static outlives it.
		selectedFriendInfo = null;

		mIconSearchDefault = getResources().getDrawable(
				R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(
				R.drawable.mechat_region_clear);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_GROUP_LIST);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (null != etFriend) {
					MeChatApp.mInstance.HideKeyboard(etFriend);
				}

				GroupsActivity.this.finish();
			}
		});

		lsFriend = MeChatApp.mInstance.getGroupTmpList();

		if (lsFriend != null) {
			// Sorted before setGroupPage builds the adapter around this list.
			Collections.sort(lsFriend, new FriendComparator());
		}

		setGroupPage();

		/**
		 * sync button reloads the group list
		 */
		ImageView imgvRight = (ImageView) findViewById(R.id.imageMusicMoment);

		imgvRight.setVisibility(View.VISIBLE);
		imgvRight.setImageResource(R.drawable.btn_sync);
		imgvRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With no service bound the tap does nothing and no progress dialog appears; the
				// dialog is hidden again when type 29 reaches showMessageTip.
				if (mService != null) {
					mService.GetMyGroupList();

					MeChatApp.mInstance.ShowProgressDialog(GroupsActivity.this);
				}
			}
		});

		setOnConnectionListion(connectionListion);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adpFriend != null) {

			if (null != selectedFriendInfo) {
				// The group opened last has its icon redrawn on return from the chat or member
				// screen.
				selectedFriendInfo.setIconUpdate(true);
			}

			adpFriend.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		// A blocked notice still waiting for its delay is not shown on a closed screen.
		handler.removeCallbacks(runnablePopuDelay);
		super.onDestroy();
	}

	private void setGroupPage() {
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault,
				null, null, null);

		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean bHandled = false;

				switch (actionId) {
				// Search filters the trimmed text; the text watcher also filters on every change,
				// so this mostly closes the keyboard.
				case EditorInfo.IME_ACTION_SEARCH:

					MeChatApp.mInstance.HideKeyboard(etFriend);
					getFilterData(v.getText().toString().trim());

					bHandled = true;
					break;
				}
				return bHandled;
			}
		});

		lvFriend = (ListView) findViewById(R.id.lvFriend);

		TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
		ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched letter is used; -1 means no row starts
				// with it and the list stays where it is.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if (position != -1) {
					lvFriend.setSelection(position);
				}
			}
		});

		adpFriend = new FriendAdapter(GroupsActivity.this, lsFriend,
				new interfaceAvatarClick() {

					@Override
					public void onAvatarClick(int iIndex) {

						FriendInfo friendInfo = adpFriend.getItem(iIndex);

						selectedFriendInfo = friendInfo;

						// Swaps in the app's full record for this group before it becomes the
						// current friend.
						friendInfo = getTheGroupInfo(friendInfo);

						MeChatApp.mInstance.setCurrFriend(friendInfo);

						Intent intent = new Intent(GroupsActivity.this,
								GroupMemberListActivity.class);
						startActivityForResult(intent, 0);
					}

					@Override
					public void onMenuClick(int iAction, RecentInfo info) {
					}
				});

		lvFriend.setAdapter(adpFriend);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				FriendInfo friendInfo = adpFriend.getItem(arg2);

				// Blocked groups only show a toast and never open the chat.
				if (friendInfo.isBlocked()) {
					MeChatApp.mInstance.showToast(R.string.STR_BLOCKED_TIPS);
				} else {
					selectedFriendInfo = friendInfo;

					friendInfo = getTheGroupInfo(friendInfo);

					MeChatApp.mInstance.setCurrChannelInfo(null);
					MeChatApp.mInstance.setCurrFriend(friendInfo);

					Intent intent = new Intent(GroupsActivity.this,
							ChatActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		});

		lvFriend.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press so the row's click handler does not also
				// open the chat.
				showFriendPopu(view, adpFriend.getItem(position));
				return true;
			}
		});

		lvFriend.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Any touch on the list closes the keyboard; returning false lets scrolling
					// and clicks continue.
					MeChatApp.mInstance.HideKeyboard(etFriend);
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}

				return false;
			}
		});

	}

	/**
	 * Handler codes for retrying block and unblock; code 1 on the same handler hides the progress
	 * dialog.
	 */
	private final int MESSAGE_FRIEND_NOTIFY_BLOCK = 2;
	private final int MESSAGE_FRIEND_NOTIFY_UNBLOCK = 3;

	// Retried through the handler until the service is available
	public void block() {
		// The retry message is sent with no delay and calls block() again, which sends it again
		// for as long as mService is null.
		if (mService != null) {
			mService.requestBlock(curfriFriendInfo);
		} else {
			handler.sendEmptyMessage(MESSAGE_FRIEND_NOTIFY_BLOCK);
		}
	}

	/**
	 * Same retry scheme as block(), for the unblock request.
	 */
	public void unblock() {
		if (mService != null) {
			mService.requestUnblock(curfriFriendInfo);
		} else {
			handler.sendEmptyMessage(MESSAGE_FRIEND_NOTIFY_UNBLOCK);
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FRIEND_NOTIFY_BLOCK:
				GroupsActivity.this.block();
				break;
			case MESSAGE_FRIEND_NOTIFY_UNBLOCK:
				GroupsActivity.this.unblock();
				break;
			case 1:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			default:
				break;
			}
			// Returning true for every code stops the message from reaching Handler.handleMessage.
			return true;
		}
	});

	private void showFriendPopu(View view, FriendInfo friendInfo) {
		// A new menu is built on every long press, with one item whose label depends on the
		// group's current blocked state.
		quickFriend = new QuickAction3D(this, 0);

		String sText;
		ActionItem actionItem;

		if (friendInfo.isBlocked()) {
			sText = getText(R.string.STR_FORUNBID).toString();
			actionItem = new ActionItem(MENU_ACTION_FORBID, sText, null);
			quickFriend.AddActionItem(actionItem);
		} else {
			sText = getText(R.string.STR_FORBID).toString();
			actionItem = new ActionItem(MENU_ACTION_FORBID, sText, null);
			quickFriend.AddActionItem(actionItem);
		}

		quickFriend
				.setOnActionItemClickListener(new QuickActionBase.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickActionBase paramQuickActionBase,
							int paramInt, int iActionId) {

						// The group comes back from the tag set just before Show, not from the row
						// position.
						Object object = quickFriend.getTag();
						if (object instanceof FriendInfo) {
							FriendInfo friendInfo = (FriendInfo) object;

							switch (iActionId) {
							case MENU_ACTION_FORBID: {
								boolean flag = friendInfo.isBlocked();
								// An unblock is sent at once, while a block first goes through the
								// confirmation dialog.
								if (flag) {
									curfriFriendInfo = friendInfo;
									MeChatApp.mInstance
											.ShowProgressDialog(GroupsActivity.this);
									unblock();
								} else
									popuBlock(ACTION_ID_BLOCK_FRIED, friendInfo);
							}
								break;
							default:
								break;
							}
						}
					}
				});

		quickFriend.setTag(friendInfo);
		quickFriend.Show(view);
	}

	private void popuBlock(int iActionId, Object object) {

		// Built once; its listener reads the action id and tag from the dialog at click time, so
		// it serves every later show with whatever was set last.
		if (popuTips == null) {
			popuTips = new PopuDialog(this);
			popuTips.setPopuIcon(0);

			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {

				@Override
				public void onClick(boolean bLeft) {

					// Only the left button acts, and only for BLOCK_FRIED; the BLOCKED notice has
					// a single OK button that closes it without action.
					if (bLeft) {
						int iAction = popuTips.getActionId();

						switch (iAction) {
						case ACTION_ID_BLOCK_FRIED: {

							FriendInfo friendInfo = (FriendInfo) popuTips
									.getTag();
							if (null != friendInfo) {
								curfriFriendInfo = friendInfo;

								MeChatApp.mInstance
										.ShowProgressDialog(GroupsActivity.this);
								block();
							}

						}
							break;
						}
					}
				}
			});
		}

		int iTitle, iTips;

		// An unknown id returns before anything is changed or shown.
		switch (iActionId) {
		case ACTION_ID_BLOCK:
		case ACTION_ID_BLOCK_FRIED:
			iTitle = R.string.STR_BLOCK;
			iTips = R.string.STR_BLOCK_TIPS;
			popuTips.setPopuIconType(4);
			popuTips.setPopuButton(R.string.STR_BLOCK, R.string.STR_CANCEL);
			break;
		case ACTION_ID_BLOCKED:
			iTitle = R.string.STR_BLOCKED;
			iTips = R.string.STR_BLOCKED_TIPS;
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_OK, -1);
			break;
		default:
			return;
		}

		popuTips.setPopuTitle(iTitle);
		popuTips.setTag(object);
		popuTips.setActionId(iActionId);
		popuTips.setPopuText(iTips);
		popuTips.show();

	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// True while the field is empty, so icons swap and the full list returns only when the
		// text crosses between empty and non-empty.
		private boolean isnull = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void afterTextChanged(Editable s) {

			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					adpFriend.updateListView(lsFriend);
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

				// Every non-empty change refilters from the full list, not from the previous
				// result.
				getFilterData(etFriend.getText().toString().trim());
			}

		}
	};

	// Tapping the clear icon at the right edge empties the search field
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bHandle;

			bHandle = false;

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				int curX = (int) event.getX();

				// 48 dp converted to pixels; at density 2 that is 96, so on a 1080 px wide field
				// only touches with x above 984 count as the clear icon.
				float fValue = 48 * getResources().getDisplayMetrics().density;

				if (curX > (v.getWidth() - fValue)) {
					// With the field already empty, the touch is left to the default handling.
					if (!TextUtils.isEmpty(etFriend.getText())) {
						// This fires the text watcher, which restores the full list and the plain
						// search icon.
						etFriend.setText("");
						// backup the input type
						int cacheInputType = etFriend.getInputType();
						// disable soft input
						etFriend.setInputType(InputType.TYPE_NULL);
						// call native handler
						etFriend.onTouchEvent(event);
						// restore input type
						etFriend.setInputType(cacheInputType);
						bHandle = true;
					}
				}

				break;
			}
			return bHandle;
		}
	};

	/**
	 * Case-insensitive substring match on the name or the sort letters, both lowered with
	 * Locale.US; for example "fa" keeps a group named "Family". An empty filter shows the whole
	 * list, and a null list leaves the adapter as it is.
	 */
	private void getFilterData(String sFilter) {

		if (lsFriend != null) {
			// A new list each time, so filtering never removes rows from lsFriend.
			ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();

			if (TextUtils.isEmpty(sFilter)) {
				filterDateList = lsFriend;
			} else {
				filterDateList.clear();

				sFilter = sFilter.toLowerCase(Locale.US);

				for (FriendInfo stInfo : lsFriend) {
					String name = stInfo.getName().toLowerCase(Locale.US);
					String letter = stInfo.getSortLetters().toLowerCase(
							Locale.US);

					if (name.contains(sFilter) || letter.contains(sFilter)) {
						filterDateList.add(stInfo);
					}
				}
			}

			adpFriend.updateListView(filterDateList);
		}
	}

	private Runnable runnablePopuDelay = new Runnable() {

		@Override
		public void run() {
			// Shows the blocked notice; posted 500 ms after a successful block and removed in
			// onDestroy.
			popuBlock(ACTION_ID_BLOCKED, null);
		}
	};

	/**
	 * loads the group list on the first connection
	 */
	private ConnectionListion connectionListion = new ConnectionListion() {

		@Override
		public void ConnectionNotify() {

			// bFirst is cleared on every call, so later reconnections do not fetch again; only the
			// sync button does.
			if (bFirst) {
				MeChatApp.mInstance.ShowProgressDialog(GroupsActivity.this);
				mService.GetMyGroupList();
			}

			bFirst = false;
		}
	};

	@Override
	public boolean showMessageTip(int type, Object object) {

		switch (type) {
		// Replaces lsFriend with the app's latest group list, marks each group blocked when its
		// phone number equals one in the blocked list, then sorts and shows it.
		case 29:
			MeChatApp.mInstance.HideProgressDialog();
			lsFriend = MeChatApp.mInstance.getGroupTmpList();

			if (lsFriend != null) {
				List<FriendInfo> blocklist = MeChatApp.mInstance
						.getBlockedList();

				if (blocklist != null) {
					for (int i = 0; i < lsFriend.size(); i++) {
						for (int j = 0; j < blocklist.size(); j++) {
							if (lsFriend
									.get(i)
									.getPhoneNumber()
									.equals(blocklist.get(j).getPhoneNumber()))
								lsFriend.get(i).setBlocked(true);
						}

					}
				}

				Collections.sort(lsFriend, new FriendComparator());
			}
			adpFriend.updateListView(lsFriend);
			break;
		default:
			break;
		}

		// Setting the text to itself fires the watcher, so a search still in the box is applied
		// again to the new list; this runs for every type.
		etFriend.setText(etFriend.getText().toString());

		return true;
	}

	@Override
	public boolean showMessageTip(int type, int state, Object object) {
		boolean bHandled = false;

		// Nothing is done for a null object, and any non-null object returns true even when its
		// type is not 72 or 73.
		if (object != null) {
			switch (type) {
			// Block result; only state 1 changes anything, and the progress dialog is hidden
			// whatever the state.
			case 72: {

				MeChatApp.mInstance.HideProgressDialog();

				FriendInfo info = (FriendInfo) object;

				if (state == 1) {

					if (curfriFriendInfo != null
							&& info.getPhoneNumber().equals(
									curfriFriendInfo.getPhoneNumber())) {
						curfriFriendInfo.setBlocked(true);
					}

					boolean bFound = false;

					ArrayList<FriendInfo> lsFriends = MeChatApp.mInstance
							.getFriendList();

					// Every friend with the same phone number is marked, not just the first.
					for (int i = 0; i < lsFriends.size(); i++) {

						FriendInfo f = lsFriends.get(i);

						if (f.getPhoneNumber().equals(info.getPhoneNumber())) {
							f.setBlocked(true);
							bFound = true;
						}

					}

					// A group missing from the friend list is added to it and saved with
					// replaceFriendRecord; this screen's rows are updated only when it was already
					// there.
					if (!bFound) {
						lsFriends.add(info);

						MeChatApp.mInstance.replaceFriendRecord(info);
					} else {
						for (FriendInfo f : lsFriend) {
							if (f.getPhoneNumber().equals(
									info.getPhoneNumber())) {
								f.setBlocked(true);
							}
						}
					}

					adpFriend.notifyDataSetChanged();

					// The notice waits 500 ms after the list has been redrawn.
					handler.postDelayed(runnablePopuDelay, 500);
				}
			}
				break;
			// Unblock result; unlike a block, no notice is posted.
			case 73: {
				MeChatApp.mInstance.HideProgressDialog();

				FriendInfo info = (FriendInfo) object;

				if (state == 1) {

					if (curfriFriendInfo != null
							&& info.getPhoneNumber().equals(
									curfriFriendInfo.getPhoneNumber())) {
						curfriFriendInfo.setBlocked(false);
					}

					// The unblock is mirrored into the app friend list and this screen's rows, as
					// the block was.
					for (FriendInfo f : MeChatApp.mInstance.getFriendList()) {
						if (f.getPhoneNumber().equals(info.getPhoneNumber())) {
							f.setBlocked(false);
						}
					}
					for (FriendInfo f : lsFriend) {
						if (f.getPhoneNumber().equals(info.getPhoneNumber())) {
							f.setBlocked(false);
						}
					}

					adpFriend.notifyDataSetChanged();

				}
			}
				break;
			}

			bHandled = true;
		}

		return bHandled;
	}

	/**
	 * Looks up the group with the same phone number in the app's group list, copies that entry's
	 * memberDB onto the passed row, and returns the app's entry instead. The first match wins;
	 * with no match or a null list the argument comes back unchanged.
	 */
	FriendInfo getTheGroupInfo(FriendInfo friendInfo)
	{
		List<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getGroupList();
		
		if (null != lsFriendInfos)
		{
			for (FriendInfo info:lsFriendInfos)
			{
				if (friendInfo.getPhoneNumber().equals(info.getPhoneNumber()))
				{
					friendInfo.memberDB = info.memberDB;
					friendInfo = info;
					break;
				}
			}
		}
		
		return friendInfo;
	}
}
