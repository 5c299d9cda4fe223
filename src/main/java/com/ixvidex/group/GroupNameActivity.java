/*
 * Screen where the user types a name for a new group before picking its members. The Confirm
 * button is switched on and off by a text watcher as the field goes between empty and non-empty,
 * and the Done key only hides the keyboard. Confirm copies the field into the static groupName,
 * starts GroupAddActivity and closes this screen; Back closes it without storing anything.
 */
package com.ixvidex.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.talk1.R;

public class GroupNameActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so the confirmed name is still set after this activity has finished and
	 * GroupAddActivity is running.
	 */
	public static String groupName;
	/**
	 * Built on the first PopuError call and reused on later ones.
	 */
	PopuDialog popuInvalid;
	private Button btnConfirm;
	private EditText edtGroupNam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_group_create);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_CREATE_GROUP_TITLE);

		edtGroupNam = (EditText) findViewById(R.id.edtGroupName);
		edtGroupNam.addTextChangedListener(etVeri_TextChanged);
		edtGroupNam.setImeOptions(EditorInfo.IME_ACTION_DONE);

		edtGroupNam.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean bHandled = false;

				switch (actionId) {
				// Done hides the keyboard and consumes the action without submitting, so the user
				// still has to press Confirm.
				case EditorInfo.IME_ACTION_DONE:
					MeChatApp.mInstance.HideKeyboard(v);
					bHandled = true;
					break;
				}
				return bHandled;
			}
		});

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
	}

	// Confirm is only enabled while a name has been entered
	private TextWatcher etVeri_TextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field rather than s and does not trim, so a name of only spaces still
			// enables Confirm.
			if (edtGroupNam.getText().length() < 1)
				btnConfirm.setEnabled(false);
			else
				btnConfirm.setEnabled(true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the invalid-name dialog, setting its title, icon, single OK button and text only when
	 * the dialog is first created.
	 */
	private void PopuError() {
		if (popuInvalid == null) {
			popuInvalid = new PopuDialog(this);
			popuInvalid.setPopuTitle(R.string.STR_INVALID_CODE_TITLE);
			popuInvalid.setPopuIconType(1);
			popuInvalid.setPopuButton(R.string.STR_OK, -1);
			popuInvalid.setPopuText(R.string.STR_CREATE_INVALID_NAME);
		}

		popuInvalid.show();
	}

	private boolean isGroupNameValid() {

		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imgvBack: {
			// Hides the keyboard before finishing so it is not left open over the previous screen.
			MeChatApp.mInstance.HideKeyboard(v);
			finish();
			break;
		}
		case R.id.btnConfirm: {

			if (isGroupNameValid()) {

				// Stored untrimmed, exactly as typed.
				groupName = edtGroupNam.getText().toString();

				Intent intent = new Intent();
				intent.setClass(GroupNameActivity.this, GroupAddActivity.class);
				startActivity(intent);
				// Finishing here means Back from the member screen does not return to the name
				// entry.
				finish();
			} else {
				PopuError();
				break;
			}
		}
		}

	}

}
