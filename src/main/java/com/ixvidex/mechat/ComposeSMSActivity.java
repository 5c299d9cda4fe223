/*
 * Screen where the user types or picks a phone number and opens a chat with it. A text watcher
 * enables the confirm button only while the field holds text. The contacts button starts
 * FriendsActivity for a result, and on return the static FriendsActivity.selectedFriendInfo fills
 * the field. Confirming strips spaces, rejects numbers that contain a forbidden character,
 * resolves a FriendInfo through the app singleton, makes it the current friend and replaces this
 * screen with ChatActivity.
 */
package com.ixvidex.mechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendsActivity;
import com.ixvidex.talk1.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeSMSActivity extends BaseActivity implements View.OnClickListener {
	private EditText etFriend;
	/**
	 * Request code passed to startActivityForResult and checked again in onActivityResult, so both
	 * places must use this same value.
	 */
	private int requestCode_select = 0;
	private Button btnConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_compose_sms);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_COMPOSE_SMS);
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(etVeri_TextChanged);
		// The Done key only hides the keyboard and does not submit; returning true consumes the
		// action.
		etFriend.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        switch(actionId)
		        {
		        case EditorInfo.IME_ACTION_DONE:
		        	MeChatApp.mInstance.HideKeyboard(v);
		            return true;
		        }

		        return false;
		    }
		});
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		Button btnSelectFromContacts = (Button) findViewById(R.id.btnSelectFromContacts);
		btnSelectFromContacts.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_select && resultCode == Activity.RESULT_OK) {
			if (FriendsActivity.selectedFriendInfo != null) {
				etFriend.setText(FriendsActivity.selectedFriendInfo.getSrcNumber());
				// Puts the cursor after the filled-in number so that further typing appends to it.
				Selection.setSelection(etFriend.getText(), etFriend.getText().length());
			}
		}
	}
	
	private TextWatcher etVeri_TextChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Checks the field's whole text rather than the change counts, so deleting the last
			// character disables confirm and typing one character enables it.
			if (etFriend.getText().length() < 1)
				btnConfirm.setEnabled(false);
			else
				btnConfirm.setEnabled(true);
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		public void afterTextChanged(Editable s) {}
	};
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.imgvBack:
			MeChatApp.mInstance.HideKeyboard(v);
			finish();
			break;
		case R.id.btnSelectFromContacts:
			intent = new Intent(this, FriendsActivity.class);
			intent.putExtra("from", 2);
			startActivityForResult(intent, requestCode_select);
			break;
		case R.id.btnConfirm:
			// Matches only strings that contain none of / ? * < > ' : | and the double quote, so
			// "1380013" passes and "138/0013" is rejected.
			String sPattern = "^[^\\/?*<>':|\"]*$";
			Pattern p = Pattern.compile(sPattern);
			String sNumber = etFriend.getText().toString().trim();
			// The number is trimmed before this check, so input made only of spaces counts as
			// empty.
			if (sNumber.length() < 1) {
				MeChatApp.mInstance.showToast(R.string.STR_INPUT_A_PHONENUMBER);
				break;
			}
			// Inner spaces are removed only after the emptiness check, so " 138 0013 " becomes
			// "1380013" before matching.
			sNumber = sNumber.replace(" ", "");
			Matcher m = p.matcher(sNumber);
			if (!m.matches()) {
				// The rejection toast shows the raw pattern text in quotes after the message.
				String sText = getText(R.string.STR_NUMBER_NOT_ALLOW).toString() + " '" + sPattern + "'";
				MeChatApp.mInstance.showToast(sText);
				break;
			}
			
			// The number returned by GetWholeNumber is the lookup key, and the number as entered
			// fills the other two arguments.
			String ckNumber = MeChatApp.mInstance.GetWholeNumber(sNumber);
			FriendInfo friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(ckNumber, sNumber, sNumber, true);
			MeChatApp.mInstance.setCurrFriend(friendInfo);
			
			startActivity(new Intent(this, ChatActivity.class));
			// Finishing here removes this screen from the back stack, so Back from the chat does
			// not return to it.
			finish();
			break;
		}
	}
	
	

}
