/*
 * Runs a screen for editing one contact's display name and hands the result back to the caller.
 * The caller must supply both a default name and a number as intent extras, or the screen closes
 * at once. The text field is limited to LIMIT_NICKNAME_LEN characters, and a watcher keeps a
 * remaining-characters counter and the confirm button's enabled state up to date. On confirm, the
 * edited text is stored in the static currentName and the result is set to RESULT_OK, so the
 * caller reads the name from that field rather than from the intent.
 */
package com.ixvidex.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class FriendToContactActivity extends BaseActivity implements
		View.OnClickListener {

	public static String ACTION_DEFAULT_NAME = "defaultName";
	public static String ACTION_DEFAULT_NUMBER = "defaultNumber";
	public static int LIMIT_SIGN_LEN = 50;
	public static int LIMIT_NICKNAME_LEN = 25;
	Button btnUpdate;
	/**
	 * Static, so the caller can read the confirmed name after this activity finishes.
	 */
	public static String currentName = null;

	private EditText etModify;
	private int iLimitLen = 0;
	private TextView tvLeft;
	private String currentNumber = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_modify_contact);

		// Makes back or any other exit report a cancel unless confirm is pressed.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		if (!intent.hasExtra(ACTION_DEFAULT_NAME)
				|| !intent.hasExtra(ACTION_DEFAULT_NUMBER)) {
			finish();
			return;
		}

		etModify = (EditText) findViewById(R.id.etModify);
		iLimitLen = LIMIT_NICKNAME_LEN;
		etModify.setSingleLine();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvNumber = (TextView) findViewById(R.id.tvNumber);

		currentName = intent.getStringExtra(ACTION_DEFAULT_NAME);
		currentNumber = intent.getStringExtra(ACTION_DEFAULT_NUMBER);

		// With no name, the number is used as the title and the field starts empty.
		if (currentName == null || currentName.length() <= 0) {
			tvTitle.setText(currentNumber);
		} else {
			etModify.setText(currentName);
			tvTitle.setText(currentName);
		}
		// Puts the cursor after the prefilled text.
		Selection.setSelection(etModify.getText(), etModify.getText().length());
		tvNumber.setText(currentNumber);

		etModify.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etModify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					MeChatApp.mInstance.HideKeyboard(v);
					ret = true;
				}
				return ret;
			}
		});

		// The watcher is attached after the initial setText, so it does not fire for the starting
		// text. That is why the counter is computed by hand below.
		etModify.addTextChangedListener(etModify_TextChanged);
		etModify.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				iLimitLen) });

		tvLeft = (TextView) findViewById(R.id.tvLeft);
		// Shows how many characters are left, never below zero. For example, a 10-character name
		// shows 15.
		tvLeft.setText(String.valueOf(Math.max(iLimitLen - etModify.getText().length(), 0)));

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);

		btnUpdate = (Button) findViewById(R.id.btnConfirm);
		btnUpdate.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MeChatApp.mInstance.HideKeyboard(etModify);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			// Publishes the edited text through the static field before finishing with RESULT_OK.
			currentName = etModify.getText().toString();
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.imgvBack:
			MeChatApp.mInstance.HideKeyboard(v);
			finish();
			break;

		default:
			break;
		}
	}

	private TextWatcher etModify_TextChanged = new TextWatcher() {

		// Disables confirm while the field is empty and shows the remaining length, clamped at
		// zero.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int iLen = s.length();
			if (iLen <= 0) {
				btnUpdate.setEnabled(false);
			} else {
				btnUpdate.setEnabled(true);
			}
			iLen = iLimitLen - iLen;
			if (iLen < 0) {
				iLen = 0;
			}
			tvLeft.setText(String.valueOf(iLen));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};
}
