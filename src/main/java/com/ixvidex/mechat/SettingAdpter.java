/*
 * Backs the settings list with SettingInfo rows built in the constructor by GetSetting, each
 * holding a setting id and a title. getView shows a trailing button or an on/off image depending
 * on the row id and tags the image with its row. A shared click listener turns a tap on that image
 * into OnSwitchClick with the row's id. The default-message switch reads the system default SMS
 * package each time the row is drawn.
 */
package com.ixvidex.mechat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

public class SettingAdpter extends BaseAdapter {
	/**
	 * Setting ids stored in SettingInfo.id. Callers branch on these values, not on list positions.
	 */
	public static final int SETTING_DEFAULT_MESSAGE = 0;
	public static final int SETTING_CHAT_BG = 1;
	public static final int SETTING_CHAT_GROUP_LIST = 2;
	public static final int SETTING_CHECK_UPDATE = 3;
	private List<SettingInfo> lsSetting = null;
	private Context context;
	private LayoutInflater la;
	private OnSwitchListen onSwitchListen;

	public SettingAdpter(Context mContext, OnSwitchListen onSwitchListen) {
		this.context = mContext;
		this.onSwitchListen = onSwitchListen;
		GetSetting(context);
	}

	/**
	 * Removes by position; an index outside the list throws.
	 */
	public void remove(int pos) {
		lsSetting.remove(pos);
	}

	@Override
	public int getCount() {
		return lsSetting.size();
	}

	@Override
	public SettingInfo getItem(int position) {
		return lsSetting.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class SettingInfo {
		public int id;
		public String sTitle;
		public String sStateText;
	}

	/**
	 * Shared by all rows. It finds its row through the tag set in getView, so a row must be bound
	 * before its image is clicked.
	 */
	private OnClickListener onoffClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			SettingInfo stInfo = (SettingInfo) v.getTag();
			if (onSwitchListen != null) {
				onSwitchListen.OnSwitchClick(stInfo.id);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root's layout attributes are not applied against
			// the list.
			la = LayoutInflater.from(context);
			convertView = la.inflate(R.layout.mechat_setting_item, null);
		}
		if (lsSetting != null) {
			SettingInfo stInfo = lsSetting.get(position);
			Button btnNext = (Button) convertView.findViewById(R.id.btnNext);
			ImageView imgvOnOff = (ImageView) convertView.findViewById(R.id.imgvOnOff);
			// The tag is reset on every bind, so a reused row reports its current setting.
			imgvOnOff.setTag(stInfo);
			if (stInfo.id == SETTING_DEFAULT_MESSAGE) {
				int currentapiVersion = Build.VERSION.SDK_INT;
				// From API 19 the switch shows whether this app is the SMS default. Below 19 it is
				// always drawn on, since the default cannot be read there.
				if (currentapiVersion >= 19) {
					btnNext.setVisibility(View.GONE);
					imgvOnOff.setVisibility(View.VISIBLE);
					imgvOnOff.setOnClickListener(onoffClickListener);
					boolean isDefault = false;
					if (currentapiVersion >= 19) {
						isDefault = isDefault(context);
					}
					if (isDefault) {
						imgvOnOff.setImageResource(R.drawable.mechat_btn_on);
					} else {
						imgvOnOff.setImageResource(R.drawable.mechat_btn_off);
					}

				} else {
					btnNext.setVisibility(View.GONE);
					imgvOnOff.setVisibility(View.VISIBLE);
					imgvOnOff.setImageResource(R.drawable.mechat_btn_on);
					imgvOnOff.setOnClickListener(onoffClickListener);
				}
			} else if (stInfo.id == SETTING_CHAT_BG) {
				btnNext.setVisibility(View.VISIBLE);
				imgvOnOff.setVisibility(View.GONE);
			}
			TextView tvSettingItem = (TextView) convertView
					.findViewById(R.id.tvItem);
			tvSettingItem.setText(stInfo.sTitle);
		}
		return convertView;
	}

	@SuppressLint("NewApi")
	public boolean isDefault(Context context) {
		String myPackageName = context.getPackageName();
		return myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	/**
	 * Appends three rows in order: background, group list, update check. The list is created only
	 * when null, so a second call adds duplicates.
	 */
	public void GetSetting(Context context) {
		if (lsSetting == null)
			lsSetting = new ArrayList<SettingInfo>();
		SettingInfo stInfo = new SettingInfo();
		stInfo.id = SETTING_CHAT_BG;
		stInfo.sTitle = context.getText(R.string.STR_CHAT_BACKGROUND).toString();
		lsSetting.add(stInfo);
		SettingInfo stInfo1 = new SettingInfo();
		stInfo1.id = SETTING_CHAT_GROUP_LIST;
		stInfo1.sTitle = context.getText(R.string.STR_GROUP_LIST).toString();
		lsSetting.add(stInfo1);
		SettingInfo stInfo2 = new SettingInfo();
		stInfo2.id = SETTING_CHECK_UPDATE;
		stInfo2.sTitle = context.getText(R.string.STR_CHECK_FRO_UPDATES).toString();
		lsSetting.add(stInfo2);

	}

	public void SetOnSwitchListen(OnSwitchListen mSwitchListen) {
		this.onSwitchListen = mSwitchListen;
	}

	/**
	 * Implemented by the host screen to react to a tapped switch, given the row's setting id.
	 */
	public interface OnSwitchListen {
		public void OnSwitchClick(int iId);
	}
}
