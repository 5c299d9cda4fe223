/*
 * Drives a two-step phone registration screen. The first panel takes country code, phone number
 * and agreement to the terms; the second takes the SMS verification code, and a nickname is
 * carried into the submitted user. Panels sit in arrayView with iCurrIndex marking the visible
 * one; GoNext and GoBack swap visibility and title, and stepping past the last panel calls
 * GotoRegedit. The code is either generated here and sent as SMS through the bound service, or,
 * when the SIM is not usable, requested and checked by the server, with isSendByService recording
 * which path the confirm button and incoming SMS must follow. Results arrive asynchronously
 * through showMessageTip and sendCallback, and a successful registration opens MechatEntry and
 * finishes this activity.
 */
package com.ixvidex.mechat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.sortlistview.RegionActivity;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegeditActivity extends BaseActivity implements View.OnClickListener, MeChatApp.OnUiSocketListen {
	/**
	 * Intent extra key; when onCreate finds it, synchronous launch is turned off and the
	 * logged-in-elsewhere notice is shown.
	 */
	public static String INTENT_IS_LOGING_OTHER_PLACE="other";
	
	private LinearLayout lyRegedit1;
	private LinearLayout lyRegedit2;
	private EditText etPhone;
	private Button btnConfirm;
	private TextView tvTitle;
	private ImageView imgvBack;
	/**
	 * Step panels in display order; iCurrIndex is kept within 0 and size minus 1 by GoNext and
	 * GoBack.
	 */
	private ArrayList<View> arrayView;
	private int iCurrIndex = 0;
	private TextView tvMcc;
	private CheckBox chUsageBox;
	private TextView tvUsage;
	private TextView tvPhone;
	private EditText etVeri;
	private EditText etNickname;
	private TextView tvNickname;
	private PopuDialog popuInvalid;
	private PopuDialog popuSend;
	private PopuDialog popuTooManySMS;
	private PopuDialog popuLoginOtherPlace;
	private String sSmsCode;
	/**
	 * Saved by SendCheckCode so rbCheckCode can send the same SMS once the service becomes
	 * available.
	 */
	private String sSaveNumber;
	private String sSaveText;
	/**
	 * Lets onResume skip its redirect check on the resume that directly follows onCreate.
	 */
	private boolean bFirst;
	
	private Handler handler = new Handler();
	final private int ACTION_START_CONNECT_WEBSOCKET =  0;
	final private boolean isOnlySendVerticationCodeByServiceWhenNoSimCard=true;//当sim卡状态不正常的时候，是否通过服务器下发验证码到移动设备上
	/**
	 * Set true by both server request methods and false by SendCheckCode; decides how btnConfirm
	 * and a received SMS verify the code.
	 */
	private boolean isSendByService=false;// 是否通过服务器发送和校验验证码
	/**
	 * Pairs key down with key up so GoBack runs only for a back press that started in this
	 * activity.
	 */
	private boolean isBackKeyPressed=false;
	final private boolean bEditNicknameAfterRegister = true; //注册后，可以编辑
	
	/**
	 * On ACTION_START_CONNECT_WEBSOCKET opens the websocket, but only once the service is bound.
	 */
	Handler mhHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_START_CONNECT_WEBSOCKET:
				if(mService!=null){
					mService.openWebsockect();
				}
				break;

			default:
				break;
			}

		}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_regedit);
		
		setPage(2);
		bFirst = true;
		
		arrayView = new ArrayList<View>();
		lyRegedit1 = (LinearLayout)findViewById(R.id.lyRegedit1);
		lyRegedit2 = (LinearLayout)findViewById(R.id.lyRegedit2);
		imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		
		// Prefills the country code from the subscriber id.
		String sImsi = Common.GetSubscriberId(getApplicationContext());
		String sCode = MeChatApp.mInstance.GetCountryCode(sImsi);
		tvMcc = (TextView)findViewById(R.id.tvMcc);
		tvMcc.setText(sCode);
		tvMcc.setOnClickListener(this);
		etPhone = (EditText)findViewById(R.id.etPhone);
		chUsageBox = (CheckBox)findViewById(R.id.chUsage);
		chUsageBox.setChecked(true);
		tvUsage = (TextView)findViewById(R.id.tvUsage);
		tvUsage.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		Button btnContinue = (Button)findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		TextView tvUsage = (TextView)findViewById(R.id.tvUsage);
		tvUsage.setOnClickListener(this);
		tvPhone = (TextView)findViewById(R.id.tvPhone);
		etVeri = (EditText)findViewById(R.id.etVeri);
		etVeri.addTextChangedListener(etVeri_TextChanged);
		TextView tvResend = (TextView)findViewById(R.id.tvResend);
		tvResend.setOnClickListener(this);
		tvResend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		etNickname = (EditText)findViewById(R.id.edNickName);
		tvNickname = (TextView)findViewById(R.id.tvNickname);
		
		// Index 0 is the phone entry panel and index 1 the verification panel; setUpdateTitle and
		// GoNext rely on this order.
		iCurrIndex = 0;
		arrayView.add(lyRegedit1);
		arrayView.add(lyRegedit2);
		setUpdateTitle(iCurrIndex);
		
		Intent intent = getIntent(); 
		if (intent != null)
        {
            if (intent.hasExtra(RegeditActivity.INTENT_IS_LOGING_OTHER_PLACE))
            {				
                // Clearing the flag also keeps onResume from jumping straight to MechatEntry.
                MechatService.bSynLaunch=false;//不能同步启动，有另一个设备同时登陆！！！
                PopuLoginOtherPlace();
            }
        }
		removeAllAcitivityExcept(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes, such as returning from RegionActivity, registration is skipped
		// entirely when the service reports synchronous launch.
		if(!bFirst){
		if(MechatService.bSynLaunch){
			Intent intent = new Intent(this, MechatEntry.class);
			startActivity(intent);
			finish();
			}
		}
		bFirst = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MeChatApp.mInstance.HideProgressDialog();
		MeChatApp.mInstance.HideKeyboard(etPhone);
		MeChatApp.mInstance.HideKeyboard(etVeri);
	}

	/**
	 * Index 1 shows the verification title; every other index shows the app name.
	 */
	private void setUpdateTitle(int index) {
		if (index == 0) {
			tvTitle.setText(R.string.app_name);
		} else if (index == 1) {
			tvTitle.setText(R.string.STR_VERI);
		} else {
			tvTitle.setText(R.string.app_name);
		}
	}
	
	private void GotoRegedit(){
		// Leading plus is dropped, so "+86" with "13800000000" gives number "8613800000000" and
		// code "86".
		String sMcc = tvMcc.getText().toString();
		if (sMcc.startsWith("+")) {
			sMcc = sMcc.substring(1);
		}
		String sNum = sMcc + etPhone.getText().toString();
		// Every registered user gets the same fixed password, stored as its MD5 hash.
		String sPassword = Common.EncryptMd5("123456");
		User stUser = new User();
		stUser.sName = "";
		// With the flag true the nickname comes from tvNickname, which the send dialog copies from
		// etNickname.
		stUser.sNickname =  bEditNicknameAfterRegister ?   tvNickname.getText().toString():sNum;  //电话号码为缺省昵称，用户可以后续编辑
		stUser.sNumber = sNum;
		stUser.sPassword = sPassword;
		stUser.sIcon = "";
		stUser.iState = 1;
		stUser.sCode = sMcc;
		stUser.sSign = "";
		stUser.bRegedit = true;
		// The progress dialog shown here is dismissed in sendCallback when the request result
		// comes back.
		if( mService != null && MechatService.bNetWorkOK) {
			MeChatApp.mInstance.ShowProgressDialog(RegeditActivity.this);
			mService.getUrlRequest(stUser);
		}else{
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
	}
	
	/**
	 * From the last panel iNext is 2, which exceeds size minus 1 (1), so the registration is
	 * submitted instead of moving.
	 */
	private void GoNext(){
		int iNext = iCurrIndex + 1;
		if (iNext > arrayView.size() - 1) {
			GotoRegedit();
		} else {
			arrayView.get(iCurrIndex).setVisibility(View.GONE);
			iCurrIndex++;
			arrayView.get(iCurrIndex).setVisibility(View.VISIBLE);
			setUpdateTitle(iCurrIndex);
		}
	}
	
	/**
	 * Back from the first panel closes the activity.
	 */
	private void GoBack(){
		if (iCurrIndex == 0) {
			finish();
		} else {
			arrayView.get(iCurrIndex).setVisibility(View.GONE);
			iCurrIndex--;
			arrayView.get(iCurrIndex).setVisibility(View.VISIBLE);
			setUpdateTitle(iCurrIndex);
		}
	}
	
	/**
	 * Checks run in order: empty number with terms unchecked gets a combined message, then terms,
	 * then empty number, then fewer than 8 trimmed characters (for example "1234567"), then
	 * airplane mode.
	 */
	private boolean CheckFirst() {
		boolean b = false;
		String sNumber = etPhone.getText().toString().trim();
		int iLen = sNumber.length();
		if (iLen < 1 && !chUsageBox.isChecked()) {
			MeChatApp.mInstance.showToast(R.string.STR_READ_TERMS_AND_INPUT_PHONE);
		} else if (!chUsageBox.isChecked()) {
			MeChatApp.mInstance.showToast(R.string.STR_READ_TERMS);
		} else if (iLen < 1) {
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_PHONENUMBER);
		} else if (iLen < 8) {
			MeChatApp.mInstance.showToast(R.string.STR_PHONE_NUMER_LIMIT);
		} else {
			// A nonzero AIRPLANE_MODE_ON setting means airplane mode is on.
			int iFly = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			if (iFly != 0) {
				MeChatApp.mInstance.showToast(R.string.STR_FLIGHT_MODE);
			} else {
				b = true;
				MeChatApp.mInstance.HideKeyboard(etPhone);
			}
		}
		return b;
	}
	
	private void RequestServiceSendCode(){
		// Only server sends that succeed are counted, in the type 32 branch of showMessageTip; at
		// a count of 2 the limit dialog replaces the request.
		int iCount = MeChatApp.mInstance.getTodaySmsCount();
		if (iCount >= 2) {
			PopuTooManySms();
		} else {
			isSendByService = true;
			if(mService != null){
				// Here the number is not given a leading plus; it is the code text exactly as
				// shown joined to the number.
				String sNum = tvMcc.getText().toString() + etPhone.getText().toString();
				// A null code asks the server to send a code; RequestServiceCheckCode passes the
				// typed code to have it verified.
				mService.requestVerticationCode(sNum, null);
			}
		}
	}
	
	private void RequestServiceCheckCode(){
		String sCode = etVeri.getText().toString().trim();
		if (sCode.length() < 1) {
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_CODE_RECEIVED);
		} else {
			isSendByService = true;
			if (mService != null) {
				String sNum = tvMcc.getText().toString() + etPhone.getText().toString();
				MeChatApp.mInstance.ShowProgressDialog(RegeditActivity.this);
				mService.requestVerticationCode(sNum, sCode);
			}
		}
	}
	
	private void SendCheckCode(){
		isSendByService = false;
		sSmsCode = MeChatApp.mInstance.GenCheckCode();
		String sSms = getText(R.string.STR_SMS_TIPS).toString().trim();
		// temp is the tips template with the generated code filled in, and is the text actually
		// sent.
		sSms = String.format(sSms,sSmsCode);
		String temp = sSms.replace("%s", sSmsCode);
		String sNum = tvMcc.getText().toString() + etPhone.getText().toString();
		// For example "86" with "13800000000" becomes "+8613800000000"; numbers already starting
		// with "+" or "00" are left unchanged.
		if (!sNum.startsWith("+")&&!sNum.startsWith("00")) {
			sNum = '+' + sNum;
		}
		sSaveNumber = sNum;
		sSaveText   = temp;
		if(mService != null){
			mService.SendSms(sNum, temp);
		}
		else{
			// With no bound service yet, rbCheckCode retries every 100 ms using the saved number
			// and text.
			handler.postDelayed(rbCheckCode, 100);
		}
	}
	
	private boolean IsValidCode() {
		boolean b = false;
		String sCode = etVeri.getText().toString().trim();
		if (sCode.length() < 1) {
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_CODE_RECEIVED);
		} else if (!MeChatApp.mInstance.checkCode(sCode)) {
			PopuError();
		} else {
			b = true;
		}
		return b;
	}
	
	private void PopuLoginOtherPlace(){
		// Each popup is built once on first use and reused on later calls.
		if (popuLoginOtherPlace == null){
			popuLoginOtherPlace = new PopuDialog(RegeditActivity.this);
			popuLoginOtherPlace.setPopuTitle(R.string.STR_LOGIN_OTHER_PLACE_TITLE);
			popuLoginOtherPlace.setPopuText(R.string.STR_LOGIN_ON_OTHER_DEVICE);
			popuLoginOtherPlace.setPopuIconType(1);
			popuLoginOtherPlace.setPopuButton(R.string.STR_OK, -1);
		}
		popuLoginOtherPlace.show();
	}
	
	private void PopuError() {
		if (popuInvalid == null) {
			popuInvalid = new PopuDialog(RegeditActivity.this);
			popuInvalid.setPopuTitle(R.string.STR_INVALID_CODE_TITLE);
			popuInvalid.setPopuText(R.string.STR_INVALID_CODE_TEXT);
			popuInvalid.setPopuIconType(1);
			popuInvalid.setPopuButton(R.string.STR_OK, -1);
		}
		popuInvalid.show();
	}
	
	private void PopuTooManySms() {
		if (popuTooManySMS == null) {
			popuTooManySMS = new PopuDialog(RegeditActivity.this);
			popuTooManySMS.setPopuTitle(R.string.STR_SMS_LIMITE_TITLE);
			popuTooManySMS.setPopuText(R.string.STR_SMS_LIMITE_TIP);
			popuTooManySMS.setPopuIconType(1);
			popuTooManySMS.setPopuButton(R.string.STR_OK, -1);
		}
		popuTooManySMS.show();
	}
	
	/**
	 * iNext is 1 from btnContinue, which advances to the verification panel after sending, and 0
	 * from tvResend, which stays put.
	 */
	private void popuSendTips(Integer iNext) {
		if (popuSend == null) {
			popuSend = new PopuDialog(RegeditActivity.this);
			popuSend.setPopuTitle(R.string.STR_SEND_VERI_TITLE);
			popuSend.setPopuIconType(3);
			popuSend.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
			// The listener is attached only once, so it reads iNext from the tag set on each call
			// rather than capturing the first call's argument.
			popuSend.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
				
				@Override
				public void onClick(boolean bLeft) {
					if (bLeft) {
						if(Common.isSimCardOK(RegeditActivity.this)){//SIM卡正常，直接发短信
							SendCheckCode();
						}else if(isOnlySendVerticationCodeByServiceWhenNoSimCard) {//转其他方式 发送验证码
							RequestServiceSendCode();
						}
						Integer i = (Integer)popuSend.getTag();
						if (i == 1) {
							GoNext();
						}
						// Shows the number on the verification panel and carries the nickname over
						// for GotoRegedit.
						String sPhone = tvMcc.getText().toString() + " " + etPhone.getText().toString();
						tvPhone.setText(sPhone);
						tvNickname.setText(etNickname.getText().toString());
					}
				}
			});
		}
		// Rebuilt on every call because the country code or number may have changed since the
		// dialog was created.
		String sText = getText(R.string.STR_SEND_VERI_TEXT).toString() + tvMcc.getText().toString() + " " + etPhone.getText().toString() + '\n' + getText(R.string.STR_SEND_VERI_TEXT1).toString();
		popuSend.setTag(iNext);
		popuSend.setPopuText(sText);
		popuSend.show();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btnContinue:
				if (CheckFirst()) {
					popuSendTips(1);
				}
				break;
			case R.id.tvResend:
				popuSendTips(0);
				break;
			case R.id.btnConfirm:
				MeChatApp.mInstance.HideKeyboard(etVeri);
				// The confirm path follows whichever way the code was sent.
				if(isSendByService){
					RequestServiceCheckCode();
				}else if(IsValidCode()){
					GoNext();
				}
				break;
			case R.id.imgvBack:
				MeChatApp.mInstance.HideKeyboard(v);
				GoBack();
				break;
			case R.id.tvMcc:
				Intent intent = new Intent(this, RegionActivity.class);
				// Request code 1 is what onActivityResult matches on.
				startActivityForResult(intent, 1);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result carrying an "id" extra replaces the country code; cancelling keeps the
		// previous one.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (data.hasExtra("id")) {
					tvMcc.setText(data.getStringExtra("id"));
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		isBackKeyPressed = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isBackKeyPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the back key here makes it step back one panel instead of closing the
		// activity; other keys return false.
		if(keyCode == KeyEvent.KEYCODE_BACK && isBackKeyPressed){
			isBackKeyPressed = false;
			GoBack();
			return true;
		}
		return false;
	}

	@Override
	public void sendCallback(int iState, Object msg) {
		MeChatApp.mInstance.HideProgressDialog();
		// State 0 means success and moves on to MechatEntry; state 4 reports no network; any other
		// state reports a registration failure.
		if (iState == 0) {
			MeChatApp.mInstance.setEntryFirst();
			Intent intent = new Intent(this, MechatEntry.class);
			startActivity(intent);
			finish();
		}
		else if(iState == 4) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}
		else {
			MeChatApp.mInstance.showToast(R.string.STR_REGEDIT_FAILTURE);
		}
	}

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		boolean b = false;
		// A false result shows the SMS error; any Boolean marks the message as handled.
		if (iType == 27) {
			if(msg != null && msg instanceof Boolean) {
				Boolean bState = (Boolean)msg;
				if (!bState.booleanValue()) {
					MeChatApp.mInstance.showToast(R.string.STR_REGEDIT_SMS_ERROR);
				}
				b = true;
			}
		} else if (iType == 32) {
			MeChatApp.mInstance.HideProgressDialog();
			if (msg != null && msg instanceof Boolean) {
				Boolean bState = (Boolean)msg;
				if (bState.booleanValue()) {
					// A successful send counts toward the daily limit checked in
					// RequestServiceSendCode.
					MeChatApp.mInstance.addTodaySmsCount();
				} else {
					MeChatApp.mInstance.showToast(R.string.STR_GET_VERSION_CODE_FAILED);
				}
				b = true;
			}
		} else if (iType == 33){
			MeChatApp.mInstance.HideProgressDialog();
			if (msg != null && msg instanceof Boolean) {
				Boolean bState = (Boolean)msg;
				if (!bState.booleanValue()) {
					PopuError();
				} else {
					// From the verification panel GoNext submits the registration.
					GoNext();
				}
				b = true;
			}
		} else {
			// Any other type carrying a Bundle is treated as a received SMS and is ignored unless
			// the verification panel is visible.
			if( msg != null && msg instanceof Bundle) { //接收到普通短信
				if (lyRegedit2.getVisibility() != View.VISIBLE) {
					return false;
				}
				Bundle bundle = (Bundle)msg;
				String sAddress = bundle.getString("number");
				String sContent = bundle.getString("content");
				if (sAddress != null) {
					// Takes the first run of six digits, so "code 482913 valid" fills in "482913"
					// and then verifies it.
					String regEx = "\\d{6}";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(sContent.toString());
					if (m.find()) {
						String sNew = m.group(0);
						if(sNew != null && sNew.length() > 0){
							etVeri.setText(sNew);
							MeChatApp.mInstance.HideKeyboard(etVeri);
							// On the server path b stays false; the verification result arrives
							// later as type 33.
							if (isSendByService) {
								RequestServiceCheckCode();
							}else if(IsValidCode()){
								GoNext();
								b = true;
							}
						} else {
							b = false;
						}
					} else {
						b = false;
					}
				} else {
					b = false;
				}
			}
		}
		return b;
	}
	
	private TextWatcher etVeri_TextChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Confirm stays disabled while the code field is empty.
			if(etVeri.getText().length() < 1){
				btnConfirm.setEnabled(false);
			}else{
				btnConfirm.setEnabled(true);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	// 等待服务连接后再发送验证短信
	private Runnable rbCheckCode = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 100 ms with no limit until mService is set, then sends the
			// saved number and text so later edits to the fields do not change what is sent.
			if(mService == null){
				handler.postDelayed(this, 100);
			}else{
			    mService.SendSms(sSaveNumber, sSaveText);
			}
		}
	};
}
