/*
 * A screen listing the user's contacts who are not Zippi users, sorted with FriendComparator, from
 * which SMS invitations are sent. Each contact's selection is stored on its FriendInfo through
 * setSelected, so the row checkboxes, the select-all box and the send loop all read the same
 * flags. A search box narrows the list shown by the adapter, while lsInvite always keeps the full
 * list. The invite button opens a PopuDialog. Confirming queues one SMS per selected contact
 * through mService and shows a toast with the count. onCreate builds the list, and onResume
 * rebuilds it on every later resume.
 */
package com.ixvidex.mechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.more.interfaceCheckBox;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.SendMsgInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class InviteActivity extends BaseActivity implements MeChatApp.OnUiSocketListen {
	
	/**
	 * This action id is passed to popuTips, stored in the dialog, and compared again in the
	 * dialog's click callback.
	 */
	private final int POPU_ALL = 0;
	
    private EditText etFriend;
    private ListView lvFriend;
    private FriendAdapter adpFriend;
    
	/**
	 * lsInvite holds the full, sorted list of non-Zippi contacts. filterDateList holds the subset
	 * currently shown while a search is active.
	 */
	private ArrayList<FriendInfo> lsInvite = null;
    ArrayList<FriendInfo> filterDateList = null;
    
    /**
     * This stays true from onCreate until the first onResume, which then skips rebuilding the list
     * that onCreate just built.
     */
    private boolean bFirst;
    
	private PopuDialog popuTips;
	private TextView tvTitle;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	
	/**
	 * This is set while the select-all box is changed from code, so its listener does not run
	 * SelectAll as if the user had tapped it.
	 */
	private boolean setByCode = false;
	
	LinearLayout llSelecteALL;
	CheckBox checkBox;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_invite);
		
		mIconSearchDefault = getResources().getDrawable(
    			R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(
    			R.drawable.mechat_region_clear);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_INVITE_TITLE);
		
		llSelecteALL = (LinearLayout)findViewById(R.id.llSelecteALL);
		llSelecteALL.setVisibility(View.VISIBLE);
		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(v);
    			InviteActivity.this.finish();
			}
		});
		
		setFriendPage();
		
		Button btnComfirm = (Button)findViewById(R.id.btnComfirm);
		btnComfirm.setText(getString(R.string.STR_INVITE));
		btnComfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popuTips(POPU_ALL, null);
			}
		});
		
		checkBox = (CheckBox)findViewById(R.id.cbAll);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!setByCode) {
					SelectAll(isChecked);
				}
			}
		});
		
        bFirst = true;		
	}
	
	/* 设置“邀请”按钮 */
	private void setConfirmStatus(boolean isEnable) {
		Button btnComfirm = (Button)findViewById(R.id.btnComfirm);
		btnComfirm.setEnabled(isEnable);
	}
	
	/* 改变“全选”框状态 */
	private void setCheckboxStatus(boolean isSelected) {
		// The flag brackets setChecked so the listener, which runs synchronously, sees it as true
		// and ignores the change.
		setByCode = true;
		checkBox.setChecked(isSelected);
		setByCode = false;
	}
	
	/* 获取已选择的联系人 */
	private int getSelectedFriends() {
		int count = 0;
		// With no contacts the invite button is disabled and the count is 0.
		if (lsInvite == null || lsInvite.size() == 0) {
			setConfirmStatus(false);
		} else {
			for (FriendInfo f : lsInvite) {
				if (f.isSelected()) {
					count++;
				}
			}
		}
		return count;
	}
	
	/* 判断是否已全选 */
	private boolean isAllSeleted() {
		// This returns false for a null or empty list, and also at the first unselected contact.
		// For example, with 3 contacts and 2 selected it returns false.
		boolean result = false;
		if (lsInvite == null || lsInvite.size() == 0) {
		} else {
			for (FriendInfo f : lsInvite) {
				if (!f.isSelected()) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}
	
	/* 选择/取消全选 */
	private void SelectAll(boolean isSelected) {
		// Every contact's flag is set, the adapter gets the full list, and the invite button is
		// enabled exactly when selecting.
		if (lsInvite == null) {
			setConfirmStatus(false);
		} else {
			for (FriendInfo f : lsInvite) {
				f.setSelected(isSelected);
			}
			adpFriend.updateListView(lsInvite);
			
			setConfirmStatus(isSelected);
		}
	}
	
	private void setFriendPage()
	{
		etFriend = (EditText)findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(tbxSearch_TextChanged);
		etFriend.setOnTouchListener(txtSearch_OnTouch);
		etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MeChatApp.mInstance.HideKeyboard(etFriend);

					String str_search = v.getText().toString().trim();
					getFilterData(str_search);
					
					handled = true;
				}
				return handled;
			}
		});
		
		lvFriend = (ListView)findViewById(R.id.lvFriend);
		
		TextView tvDlgFriend = (TextView)findViewById(R.id.tvDlgFriend);

		lsInvite = new ArrayList<FriendInfo>();
		ArrayList<FriendInfo> lsContact = MeChatApp.mInstance.getContactList();
		if (lsContact != null)
		{
			for (FriendInfo fi : lsContact)
			{
				// Zippi users are skipped, since only non-users are offered an invitation.
				if (fi.isZippiUser())
					continue;
				lsInvite.add(fi);
			}
		}

		Collections.sort(lsInvite, new FriendComparator());
		
		adpFriend = new FriendAdapter(this, lsInvite,
				new interfaceCheckBox()
				{
					@Override
					public boolean onCheckedChanged(boolean isSelected)
					{
						// Selecting a contact enables the invite button. If that completes the
						// set, the select-all box is ticked through setCheckboxStatus, so
						// SelectAll is not run again. Deselecting keeps the button enabled only
						// while some contact is still selected, and unticks select-all.
						if (isSelected) {
							setConfirmStatus(true);
							if (isAllSeleted()) {
								setCheckboxStatus(true);
							}
						} else {
							setConfirmStatus(getSelectedFriends() > 0);
							setCheckboxStatus(false);
						}
						return isSelected;
					}

					@Override
					public void onAvatarClick(int iIndex)
					{
						
					}

					@Override
					public void onMenuClick(int iAction, RecentInfo recentInfo)
					{
						
					}
				}
		);
		
		ChatSideBar sbFriend = (ChatSideBar)findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// Touching a letter in the side bar jumps to the first contact under that letter.
				// A result of -1 means no contact has that letter, so the list does not move.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if(position != -1)
				{
					lvFriend.setSelection(position);
				}
			}
		});
		
		lvFriend.setAdapter(adpFriend);
		lvFriend.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            MeChatApp.mInstance.HideKeyboard(etFriend);
	            // Returning false lets the ListView still handle the touch for scrolling after the
	            // keyboard is hidden.
	            return false;
			}
		});
		
		// The screen starts with nothing selected, the invite button disabled and every contact's
		// flag cleared.
		SelectAll(false);
	}
	
	/** 相应文本框内容变化 */
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// This records whether the field was empty on the previous change. The icon swap and the
		// full-list restore then run only when the field goes from empty to filled or back.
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
				llSelecteALL.setVisibility(View.VISIBLE);
				if(!isnull) {
					adpFriend.updateListView(lsInvite);
	    			etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
					isnull = true;
				}
			} else {
				// Select-all is hidden while searching. If it was ticked, unticking it here fires
				// its listener without setByCode, so SelectAll(false) clears every selection
				// before the filtered list is shown.
				llSelecteALL.setVisibility(View.GONE);
				if(isnull) {
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
					isnull = false;	
				}
				checkBox.setChecked(false);
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};
	
	/** 处理 文本框触摸事件 */
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bResult = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int)event.getX();
				// An ACTION_UP within 48dp of the right edge, while the field has text, is treated
				// as a tap on the clear icon. For example, at density 2 that is the last 96 pixels
				// of the view's width.
				if ((curX > v.getWidth() - 48 * getResources().getDisplayMetrics().density) && !TextUtils.isEmpty(etFriend.getText())) {
					etFriend.setText("");
					
					// The touch is forwarded with input type 0 and the saved type is restored
					// afterwards, so the EditText handles the tap while its input type is none.
					int cacheInputType = etFriend.getInputType();
					etFriend.setInputType(0);
					etFriend.onTouchEvent(event);
					etFriend.setInputType(cacheInputType);
					bResult = true;
				}
			}
			return bResult;
		}
	};
    
    private void getFilterData(String sFilter)
    {
    	if(lsInvite == null)
    		return;
    	
    	filterDateList = new ArrayList<FriendInfo>();
		
		// An empty filter shows the full list object itself, not a copy.
		if (TextUtils.isEmpty(sFilter)) {
			filterDateList = lsInvite;
		} else {
			filterDateList.clear();
			
			// The name and sort letters are compared in lowercase under Locale.US, while the phone
			// number is matched as typed. For example, "an" matches "Anna", and "555" matches any
			// number containing 555.
			sFilter = sFilter.toLowerCase(Locale.US);
			
			for (FriendInfo stInfo : lsInvite) {
				String sName = stInfo.getName().toLowerCase(Locale.US);
				String sFirstChar = stInfo.getSortLetters().toLowerCase(Locale.US);
				String sPhone = stInfo.getPhoneNumber();
				if (sName.contains(sFilter) || sFirstChar.contains(sFilter)
						|| sPhone.contains(sFilter)) {
					filterDateList.add(stInfo);
				}
			}
		}
		adpFriend.updateListView(filterDateList);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (adpFriend != null)
		{
			if (!bFirst)
			{
				// The list is cleared in place and refilled from the current contact list. It is
				// sorted again and handed to the adapter, so changes made while the screen was
				// hidden appear.
				if (lsInvite != null)
					lsInvite.clear();
				else
					lsInvite = new ArrayList<FriendInfo>();
				
				ArrayList<FriendInfo> lsContact = MeChatApp.mInstance.getContactList();
				if (lsContact != null)
				{
					for (FriendInfo fi : lsContact)
					{
						if (fi.isZippiUser())
							continue;
						lsInvite.add(fi);
					}
				}
				Collections.sort(lsInvite, new FriendComparator());
				adpFriend.updateListView(lsInvite);
			}
		}
		bFirst = false;
	}
	
	@Override
	public boolean showMessageTip(int iType, Object msg)
	{
		// The progress dialog is hidden, lsInvite is replaced with the app's not-Zippi list, and
		// the adapter shows it. The method returns true in every case.
		MeChatApp.mInstance.HideProgressDialog();
		if (lsInvite != MeChatApp.mInstance.getNotZippiList())
		{
			lsInvite = null;
			lsInvite = MeChatApp.mInstance.getNotZippiList();
			adpFriend.updateListView(lsInvite);
		}
		else
		{
			lsInvite = null;
			lsInvite = MeChatApp.mInstance.getNotZippiList();
			adpFriend.updateListView(lsInvite);
		}
		return true;
	}
	
	@Override
	public boolean showPercent(int iId, int iPercent)
	{
		// Upload or download percentages are not handled here, so this returns false.
		return false;
	}

	private void popuTips(int iActionId, FriendInfo friendInfo)
	{
		// The dialog is built once and reused. Its callback reads the action id from the dialog at
		// click time, not from this call.
		if (popuTips == null)
		{
			popuTips = new PopuDialog(this);
			popuTips.setPopuIcon(0);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick()
			{
				@Override
				public void onClick(boolean bLeft)
				{
					// Only the left button acts. setPopuButton below gives it the OK label.
					if (bLeft)
					{
						int id = popuTips.getActionId();
						if (id == POPU_ALL) {
							int icount = 0;
							// Each selected contact gets one queued SMS with the invite text sent
							// to its phone number. The count is then formatted into the result
							// toast, so with 3 selected, three messages are queued and the toast
							// reports 3.
							for (FriendInfo fi : lsInvite) {
								if (fi.isSelected()) {
									icount++;
									
									SendMsgInfo sendMsgInfo = new SendMsgInfo(fi.getPhoneNumber(), getString(R.string.STR_INVITE_CONENT));
									mService.AddChatToSmsQueue(sendMsgInfo);
								}
							}
							MeChatApp.mInstance.showToast(
									String.format(getString(R.string.STR_INVITE_RESULT), icount)
									);
						}
					}
				}
			});
		}
		
		switch (iActionId)
		{
		case POPU_ALL:
			// No dialog is shown when there are no contacts to invite.
			if (lsInvite == null || lsInvite.size() < 1) break;
			popuTips.setPopuTitle(R.string.STR_INVITE_TIP_TITLE);
			popuTips.setPopuText(R.string.STR_INVITE_TIP);
			popuTips.setPopuIcon(0);
			popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			popuTips.setPopuIconType(0);
			popuTips.setTag(friendInfo);
			popuTips.setActionId(iActionId);
			popuTips.show();
			break;
			
		default:
			break;
		}
		
	}
}
