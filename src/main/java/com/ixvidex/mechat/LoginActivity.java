/*
 * Runs the login screen. The country code comes from the SIM subscriber id and can be replaced
 * through RegionActivity (request code 1). The login button checks the phone and password, hashes
 * the password with MD5, and sends a User through mService while a progress dialog shows. The
 * reply comes back in sendCallback, which opens MechatEntry on success or shows a toast. onResume
 * goes straight to MechatEntry when MechatService.bSynLaunch is set.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.sortlistview.RegionActivity;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private EditText etPhone;
	private EditText etPassword;
	private TextView tvMcc;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_login);
		setPage(1);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_LOGIN);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.GONE);

		etPhone = (EditText) findViewById(R.id.etLoginPhone);
		etPassword = (EditText) findViewById(R.id.etLoginPassword);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		Button btnRegedit = (Button) findViewById(R.id.btnRegedit);
		btnRegedit.setOnClickListener(this);
		TextView tvForget = (TextView) findViewById(R.id.tvForget);
		tvForget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvForget.setTextColor(Color.BLUE);
		tvForget.setOnClickListener(this);

		// The subscriber id is turned into a country code by the app's lookup, shown in tvMcc.
		String sImsi = Common.GetSubscriberId(getApplicationContext());
		String sCode = MeChatApp.mInstance.GetCountryCode(sImsi);
		tvMcc = (TextView) findViewById(R.id.tvLoginMcc);
		tvMcc.setText(sCode);
		tvMcc.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 1:
		{
			if(resultCode == RESULT_OK)
			{
				if(data != null)
				{
					// RegionActivity returns the chosen code in the "id" extra; a cancel or a
					// missing extra keeps the current code.
					if(data.hasExtra("id"))
					{
						String sNumber = data.getStringExtra("id");
						tvMcc.setText(sNumber);
					}
				}
			}
		}
			break;
		}
	}

	private void CheckLogin()
	{
		String sPhone = etPhone.getText().toString().trim();
		int iLen = sPhone.length();
		if (iLen < 1)
		{
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_PHONENUMBER);
			return;
		}
		String sMcc = tvMcc.getText().toString();
		// A leading "+" is dropped before the code is joined; e.g. "+86" and "1380000" give number
		// "861380000" and code "86".
		if(sMcc.startsWith("+"))
		{
			sMcc = sMcc.substring(1);
		}
		sPhone = sMcc + sPhone;
		String sPassword = etPassword.getText().toString().trim();
		if (!CheckPassword(sPassword))
		{
			return;
		}
		// Hashing comes after validation, so length and character checks apply to the plain text.
		sPassword = Common.EncryptMd5(sPassword);
		MeChatApp.mInstance.HideKeyboard(etPhone);
		MeChatApp.mInstance.HideKeyboard(etPassword);

		final User stUser = new User();
		stUser.sPassword = sPassword;
		stUser.sNumber = sPhone;
		stUser.sCode = sMcc;
		// Sending needs both a bound service and the network flag; otherwise only the no-network
		// toast appears.
		if (mService != null && MechatService.bNetWorkOK)
		{
			MeChatApp.mInstance.ShowProgressDialog(LoginActivity.this);
			mService.sendLogin(stUser);
		}
		else
		{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
	}

	/**
	 * Accepts six or more characters, all ASCII letters or digits; e.g. "abc12" fails on length
	 * and "abc12!" on characters. Each failure shows its own toast and returns false.
	 */
	private boolean CheckPassword(String sPassword)
	{
		int iTmp = 0;
		iTmp = sPassword.length();
		if (iTmp < 1)
		{
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_PASSWORD);
			return false;
		}
		else if (iTmp < 6)
		{
			MeChatApp.mInstance.showToast(R.string.STR_PASSWORD_LIMIT);
			return false;
		}

		// Matches a whole string that starts with a newline, ends with a carriage return, and has
		// only whitespace or "|" between them.
		String rex = "\\n[\\s| ]*\\r";
		if (sPassword.matches(rex))
		{
			MeChatApp.mInstance
					.showToast(R.string.STR_PASSWORD_CONSISTS);
			return false;
		}
		else if (!sPassword.matches("^[A-Za-z0-9]+$"))
		{
			MeChatApp.mInstance
					.showToast(R.string.STR_PASSWORD_CONSISTS);
			return false;
		}
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When this service flag is set, the login screen is replaced by MechatEntry at once.
		if (MechatService.bSynLaunch)
		{
			Intent intent = new Intent(this, MechatEntry.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Closes the dialog and keyboards when the screen stops, including after a successful
		// login opens MechatEntry.
		MeChatApp.mInstance.HideProgressDialog();
		MeChatApp.mInstance.HideKeyboard(etPhone);
		MeChatApp.mInstance.HideKeyboard(etPassword);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.tvLoginMcc:
				intent = new Intent(this, RegionActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.btnLogin:
				CheckLogin();
				break;
			case R.id.btnRegedit:
				intent = new Intent(this, RegeditActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.tvForget:
				intent = new Intent(this, ForgetPassword.class);
				startActivity(intent);
			default:
				break;
		}
	}

	@Override
	public void receivedCallback(Object msg)
	{

	}

	/**
	 * A null message counts as login state 2, a failure. State 0 with login state 1 opens
	 * MechatEntry, 3 shows the date error, and any other value shows the failure toast. State 4
	 * shows the no-network toast, and other states only hide the dialog.
	 */
	@Override
	public void sendCallback(int iState, Object msg)
	{
		MeChatApp.mInstance.HideProgressDialog();
		int iLoginState = 2;
		if (msg == null)
		{
			iLoginState = 2;
		}
		else
		{
			MechatService.MessageInfo tmp = (MechatService.MessageInfo) msg;
			// outObject is unboxed as an Integer login state.
			iLoginState = (Integer) tmp.outObject;
		}
		if (iState == 0)
		{
			if (iLoginState == 1)
			{
				Intent intent = new Intent(this, MechatEntry.class);
				startActivity(intent);
				finish();
			}
			else if (iLoginState == 3)
			{
				MeChatApp.mInstance.showToast(R.string.STR_LOGIN_DATE_ERROR);
			}
			else
			{
				MeChatApp.mInstance.showToast(R.string.STR_LOGIN_FAIL);
			}
		}
		else if (iState == 4)
		{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}

	}

	/**
	 * Returns false for every tip type.
	 */
	@Override
	public boolean showMessageTip(int iType, Object what)
	{
		return false;
	}

	@Override
	public boolean showPercent(int iId, int iPercent)
	{
		return false;
	}
}
