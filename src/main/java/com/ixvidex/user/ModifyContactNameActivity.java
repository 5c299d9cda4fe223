/*
 * Screen for setting the name of one friend, taken from MeChatApp's getRequestFriend; with no such
 * friend it closes at once. An optional "action" intent extra picks edit mode or add-to-contacts
 * mode, which changes the title and when the confirm button is enabled. Confirming writes the
 * trimmed name to the device contacts while holding SynContact.contactThread.objectLock. On
 * success the name is stored on the friend and passed to replaceFriendRecord; the screen stays
 * open either way.
 */
package com.ixvidex.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.contact.SynContact;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;

public class ModifyContactNameActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Maximum name length in chars, enforced on etModify by an InputFilter.LengthFilter.
	 */
	public static int LIMIT_NICKNAME_LEN = 25;
	private Button btnUpdate;
	private EditText etModify;
	private FriendInfo friendInfo = null;
	private int iLimitLen = 0;

	public static final int ACTION_EDIT_NICKNAME = 0;
	public static final int ACTION_ADD_TO_CONTACT = 1;
	/**
	 * Stays edit mode unless the intent carries an "action" extra.
	 */
	private int iCurrAction = ACTION_EDIT_NICKNAME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_modify_contact);
		friendInfo = MeChatApp.mInstance.getRequestFriend();
		if (friendInfo == null) {
			finish();
		} else {
			btnUpdate = (Button) findViewById(R.id.btnConfirm);
			btnUpdate.setOnClickListener(this);
			etModify = (EditText) findViewById(R.id.etModify);
			iLimitLen = LIMIT_NICKNAME_LEN;
			etModify.setSingleLine();
			etModify.setCompoundDrawables(null, null, null, null);
			etModify.setHint(R.string.STR_ENTER_NICK_NAME);
			etModify.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etModify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						MeChatApp.mInstance.HideKeyboard(v);
						return true;
					}

					return false;
				}
			});
			// The watcher is attached before setText, so the initial name already passes through
			// it; the setEnabled calls further down run later and set the starting button state.
			etModify.addTextChangedListener(etModify_TextChanged);
			// A LengthFilter also applies to setText, so a stored name longer than the limit is
			// cut to its first 25 chars.
			etModify.setFilters(new InputFilter[] { new InputFilter.LengthFilter(iLimitLen) });
			etModify.setText(friendInfo.getName());
			etModify.setSelection(etModify.getText().length());
			TextView tvLeft = (TextView) findViewById(R.id.tvLeft);
			tvLeft.setText(String.valueOf(iLimitLen));
			tvLeft.setVisibility(View.GONE);
			TextView tvNumber = (TextView) findViewById(R.id.tvNumber);
			tvNumber.setText(R.string.STR_NICKNAME);
			tvNumber.setGravity(Gravity.LEFT);
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

			Intent intent = this.getIntent();
			if (intent.hasExtra("action")) {
				iCurrAction = intent.getIntExtra("action", ACTION_EDIT_NICKNAME);
			}

			if (iCurrAction == ACTION_EDIT_NICKNAME) {
				tvTitle.setText(R.string.STR_EDIT_NICKNAME);
				// Edit mode starts disabled; the watcher enables the button once the text differs
				// from the stored name.
				btnUpdate.setEnabled(false);
			} else {
				tvTitle.setText(R.string.STR_ADD_TO_CONTACTS);
				// Add mode starts enabled even when the name is empty; onClick rejects a blank
				// name.
				btnUpdate.setEnabled(true);
			}

			ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
			imgvBack.setOnClickListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MeChatApp.mInstance.HideKeyboard(etModify);
	}

	private TextWatcher etModify_TextChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The comparison uses the untrimmed text, so adding only spaces enables the button
			// even though onClick trims them away.
			int iLen = s.length();
			if (iLen <= 0) {
				btnUpdate.setEnabled(false);
			} else if (iCurrAction == ACTION_EDIT_NICKNAME) {
				// editing: only enable when the name actually changed
				if (s.toString().equals(friendInfo.getName())) {
					btnUpdate.setEnabled(false);
				} else {
					btnUpdate.setEnabled(true);
				}
			} else {
				btnUpdate.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnConfirm:
				String sName = etModify.getText().toString().trim();
				if (sName.length() < 1) {
					MeChatApp.mInstance.showToast(R.string.STR_INPUT_NICKNAME);
				} else {
					// The lock is held across the contact lookup and the write, together with the
					// friend updates around them.
					synchronized (SynContact.contactThread.objectLock) {
						String sortString = HanziToPinyin.getFirstPinYin(sName);

						// These fields are set before the write, so they remain changed even when
						// the write fails.
						friendInfo.setZippiUser(true);
						friendInfo.setSortLetters(sortString);

						String sSrc = friendInfo.getSrcNumber();

						// Without a stored source number, one is built from "+" and the phone
						// number and kept on the friend for the lookup below.
						if (sSrc == null || sSrc.length() < 1) {
							sSrc = "+" + friendInfo.getPhoneNumber();
							friendInfo.setSrcNumber(sSrc);
						}

						boolean bRet;
						long id = FriendView.getContactId(this, sSrc);
						// A negative id means no contact matches sSrc, so a new contact is added;
						// otherwise the existing one is renamed.
						if (id < 0) {
							bRet = FriendView.testAddContact(this, sName, sSrc);
						} else {
							bRet = FriendView.testUpdate(this, sName, id);
						}

						if (bRet) {
							friendInfo.setName(sName);
							MeChatApp.mInstance.showToast(R.string.STR_EDIT_CONTACT_NAME_SUCC);
							// Runs only after a successful write, so the friend record never holds
							// a name that the contacts lack.
							MeChatApp.mInstance.replaceFriendRecord(friendInfo);
						} else {
							MeChatApp.mInstance.showToast(R.string.STR_EDIT_CONTACT_NAME_FAIL);
						}
					}
				}
				break;
			case R.id.imgvBack:
				MeChatApp.mInstance.HideKeyboard(v);
				finish();
				break;
			default:
				break;
		}
	}

}
