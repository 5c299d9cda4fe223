/*
 * Lets the user pick a translation language for the friend held in the static friendInfoTrans,
 * which the caller must set before starting the screen. onCreate falls back to a default language
 * when the friend has none, fills the wheel from TransAdpter, and mirrors the wheel's current
 * entry on the language button. Confirming with the auto box checked saves at once. Otherwise a
 * dialog asks first. Either way the friend is updated in place, handed to
 * MeChatApp.replaceTranslate, and the screen closes.
 */
package com.ixvidex.translator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.talk1.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class TranslateSetting extends Activity implements android.view.View.OnClickListener  {
	
	private WheelView wvCountry;
	private TransAdpter transAdpter;
	private Button btnTrans;
	private Button btnConfirmSet;
	private CheckBox chAutoBox;
	
	private PopuDialog popuTips;
	
	/**
	 * Edited in place; when it is null onCreate finishes immediately.
	 */
	public static FriendInfo friendInfoTrans;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mechat_trans_setting);
		if (friendInfoTrans == null) {
			finish();
			return;
		}
		
		String sName = friendInfoTrans.getLangName();
		String sCode = friendInfoTrans.getLangCode();
		// A null or empty name or code falls back to FriendInfo.getLangInfo() and clears auto, so
		// the checkbox below starts unchecked.
		if (sName == null || sCode == null || sName.length() < 1 || sCode.length() < 1) {
			TransAdpter.LangInfo langInfo = FriendInfo.getLangInfo();
			friendInfoTrans.setAuto(false);
			
			sName = langInfo.sName;
			sCode = langInfo.sCode;
		}
		
		btnConfirmSet = (Button)findViewById(R.id.btnConfirmSet);
		btnConfirmSet.setOnClickListener(this);
		wvCountry = (WheelView) findViewById(R.id.wvCountry);
		transAdpter = new TransAdpter(this);
		wvCountry.setViewAdapter(transAdpter);
		btnTrans = (Button)findViewById(R.id.btnTrans);
		btnTrans.setText(sName);
		btnTrans.setOnClickListener(this);		
		
		// The wheel is positioned by name, not code; a name that matches nothing selects the first
		// entry.
		int index = transAdpter.getLanBySearch(sName);
		if (index < 0) {
			index = 0;
		}
		wvCountry.setCurrentItem(index);
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_TRANSLATOR);		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		
		
		wvCountry.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Reads the wheel's current item rather than newValue to label the button.
				btnTrans.setText(transAdpter.getItemText(wvCountry.getCurrentItem()));
			}
		});
		chAutoBox = (CheckBox)findViewById(R.id.chAuto);
		chAutoBox.setChecked(friendInfoTrans.isAuto());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirmSet:
			// When checked, saves right away with auto on; when unchecked, asks first through the
			// dialog.
			if (chAutoBox.isChecked()){
				int index = wvCountry.getCurrentItem();
				friendInfoTrans.setLangName(transAdpter.getItemText(index).toString());
				friendInfoTrans.setLangCode(transAdpter.getItemCode(index).toString());
				friendInfoTrans.setAuto(true);
				MeChatApp.mInstance.replaceTranslate(friendInfoTrans);
				finish();
			}else {
				popuInviteTips();
			}
			break;
		case R.id.imgvBack:
			finish();
			break;
		}
		
	}
	
	
	/**
	 * Builds the dialog once and reuses it. Either button saves the wheel selection, and bLeft
	 * decides whether auto is turned on before the friend is passed to replaceTranslate and the
	 * screen closes.
	 */
	private void popuInviteTips(){
		if (popuTips == null ) {
			popuTips = new PopuDialog(this);
			popuTips.setPopuTitle(R.string.STR_AUTO_TRANS_TITLE);
			popuTips.setPopuText(R.string.STR_AUTO_TRAS_TIPS);
			popuTips.setPopuIconType(2);
			popuTips.setPopuButton(R.string.STR_YES, R.string.STR_NO);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {				
				@Override
				public void onClick(boolean bLeft) {
					int index = wvCountry.getCurrentItem();
					friendInfoTrans.setLangName(transAdpter.getItemText(index).toString());
					friendInfoTrans.setLangCode(transAdpter.getItemCode(index).toString());
					if (bLeft) {
						friendInfoTrans.setAuto(true);
					}else {
						friendInfoTrans.setAuto(false);
					}
					MeChatApp.mInstance.replaceTranslate(friendInfoTrans);
					finish();
				}
			});
		}
		
		popuTips.show();
		
	}
}
