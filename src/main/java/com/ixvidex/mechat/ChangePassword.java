/*
 * Screen for changing the signed-in user's password. The update button first runs
 * CheckChangePassword, which validates the old, new and repeated fields. Only when that passes
 * does GotoServer queue a "changepwd" JSON request through the inherited service. The outcome
 * arrives in sendCallback. The progress dialog shown before queueing is hidden there, or in onStop
 * if the screen stops first.
 */
package com.ixvidex.mechat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.HashMap;

public class ChangePassword extends BaseActivity
{
	private EditText etSrcPassword;
	private EditText etDesPassword;
	private EditText etDesPasswordAgain;
	
	/**
	 * Views are wired before the user check, so when getUser_2 returns null the activity finishes
	 * right after setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_change_password);  
		setPage(6);
		etSrcPassword = (EditText)findViewById(R.id.etSrcPassword);
		etDesPassword = (EditText)findViewById(R.id.etDesPassword);
		etDesPasswordAgain = (EditText)findViewById(R.id.etDesPasswordAgain);
		Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(CheckChangePassword())
					GotoServer();
			}
		});
		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_CHANGE_PASSWORD);
		
		User stUser = MeChatApp.mInstance.getUser_2();
		if(stUser == null)
			finish();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		MeChatApp.mInstance.HideProgressDialog();
		MeChatApp.mInstance.HideKeyboard(etSrcPassword);
		MeChatApp.mInstance.HideKeyboard(etDesPassword);
		MeChatApp.mInstance.HideKeyboard(etDesPasswordAgain);
	}
	
	/**
	 * Shows one toast per failure and returns false. Empty input gives the input prompt and 1 to 5
	 * characters give the length limit. From 6 characters up, only ASCII letters and digits are
	 * accepted: "abc12" fails on length, "abc 123" on characters, and "abc123" passes.
	 */
	private boolean CheckPassword(String sPassword)
	{
		boolean bResult = false;
		int iTmp = sPassword.length();
		if(iTmp < 1)
		{
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_PASSWORD);
		}
		else if(iTmp < 6 && iTmp >= 1)
		{
			MeChatApp.mInstance.showToast(R.string.STR_PASSWORD_LIMIT);
		}
		else
		{
			if(sPassword.matches("\\n[\\s| ]*\\r") || (!sPassword.matches("^[A-Za-z0-9]+$")))
			{
				MeChatApp.mInstance.showToast(R.string.STR_PASSWORD_CONSISTS);
			}
			else
				bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Checks stop at the first failure: old password format, a current user existing, the old
	 * password after Common.EncryptMd5 equalling the stored sPassword, the new password format,
	 * then an exact repeat.
	 */
	private boolean CheckChangePassword()
	{
		boolean bResult = false;
		String sSrc = etSrcPassword.getText().toString().trim();
		if(CheckPassword(sSrc))
		{
			User stUser = MeChatApp.mInstance.getUser_2();
			if(stUser == null)
			{
				MeChatApp.mInstance.showToast(R.string.STR_ACCOUNT_ABNORMAL);
				finish();
				return bResult;
			}
			
			sSrc = Common.EncryptMd5(sSrc);
			if(!sSrc.equals(stUser.sPassword))
			{
				MeChatApp.mInstance.showToast(R.string.STR_SRC_DIFFERENT_PASSWORD);
			}
			else
			{
				String sPass = etDesPassword.getText().toString().trim();
				if(CheckPassword(sPass))
				{
					String sPassAgain = etDesPasswordAgain.getText().toString().trim();
					if(!sPassAgain.equals(sPass))
					{
						MeChatApp.mInstance.showToast(R.string.STR_DIFFERENT_PASSWORD);
					}
					else
					{
						MeChatApp.mInstance.HideKeyboard(etDesPassword);
						MeChatApp.mInstance.HideKeyboard(etDesPasswordAgain);
						bResult = true;
					}
				}
			}
		}
		return bResult;
	}
	
	/**
	 * The stored sPassword already holds the encrypted form, so it is sent as "passwd" unchanged,
	 * while only the new value is encrypted for "newpwd". Nothing is queued without a service or
	 * with bNetWorkOK false.
	 */
	private void GotoServer()
	{
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		User stUer = MeChatApp.mInstance.getUser_2();
		hashMap.put("phone", stUer.sNumber);
		String sSrcPassword = stUer.sPassword;
		hashMap.put("passwd", sSrcPassword);
		String sPassword = Common.EncryptMd5(etDesPassword.getText().toString().trim());
		hashMap.put("newpwd", sPassword);
		
		String sData = Common.GenJson("changepwd", hashMap);
		User stUser = new User();
		stUser.sNumber = stUer.sNumber;
		stUser.sPassword = sPassword;
		if(mService != null && MechatService.bNetWorkOK)
		{
			MeChatApp.mInstance.ShowProgressDialog(this);
			mService.enQueueMsgByEvent(sData, MechatService.MessageInfo.getMessageId(), 11, stUser);
		}
		else
		{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
	}
	
	/**
	 * State 0 closes the screen after the success toast. State 4 reports no network, and any other
	 * value reports failure and keeps the form open.
	 */
	@Override
	public void sendCallback(int iState, Object msg)
	{
		MeChatApp.mInstance.HideProgressDialog();
		if(iState == 0)
		{
			MeChatApp.mInstance.showToast(R.string.STR_CHANGE_PASSWORD_SUCC);
			finish();
		}
		else if(iState == 4)
		{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
		else
		{
			MeChatApp.mInstance.showToast(R.string.STR_CHANGE_PASSWORD_FAILURE);
		}
	}
}
