/*
 * List adapter of installed apps that can serve as the default SMS app, with one radio button per
 * row marking a single choice. getSmsApps queries the receivers of SMS_DELIVER, keeps those that
 * require the BROADCAST_SMS permission, and pre-checks the current default SMS package. Clicking a
 * radio button clears every check and checks the entry stored in that button's tag. getPackName
 * returns the checked package, or the first entry's package when none is checked.
 */
package com.ixvidex.mechat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultSmsAdpter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater la;
	private PackageManager pm;
	/**
	 * Rebuilt by update(); remove(pos) shifts the positions of all later entries down by one.
	 */
	private List<DefaultSmsInfo> lsSms = null;

	public class DefaultSmsInfo {
		public boolean bCheck;
		public ResolveInfo resolveInfo;
	}

	public DefaultSmsAdpter(Context context) {
		this.context = context;
		pm = context.getPackageManager();
		lsSms = getSmsApps(context);
	}

	public void remove(int pos) {
		lsSms.remove(pos);
	}

	public int getCount() {
		return lsSms.size();
	}

	public DefaultSmsInfo getItem(int position) {
		return lsSms.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgvAppIcon;
		TextView tvAppName;
		if (convertView == null) {
			this.la = LayoutInflater.from(context);
			convertView = la.inflate(R.layout.mechat_default_sms_item, null);
		}

		imgvAppIcon = (ImageView) convertView.findViewById(R.id.imgvAppIcon);
		tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
		RadioButton rbApp = (RadioButton) convertView.findViewById(R.id.rbApp);
		// The row's DefaultSmsInfo is stored as the button's tag, so onClick finds the entry
		// directly instead of through its position.
		rbApp.setOnClickListener(this);

		DefaultSmsInfo stInfo = lsSms.get(position);
		ResolveInfo resolveInfo = stInfo.resolveInfo;

		Common.setBackground(imgvAppIcon, resolveInfo.loadIcon(pm));
		tvAppName.setText(resolveInfo.loadLabel(pm));
		if (!stInfo.bCheck) {
			rbApp.setChecked(false);
		} else {
			rbApp.setChecked(true);
		}
		rbApp.setTag(stInfo);

		return convertView;
	}

	public void update() {
		lsSms = getSmsApps(context);
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private List<DefaultSmsInfo> getSmsApps(Context context) {
		List<DefaultSmsInfo> lsResolveInfos = new ArrayList<DefaultSmsInfo>();

		Intent intent = new Intent();
		intent.setAction(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
		List<ResolveInfo> lsReceivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		for (ResolveInfo resolveInfo : lsReceivers) {
			// Receivers without activityInfo, or that do not require the BROADCAST_SMS permission,
			// are skipped.
			if (resolveInfo.activityInfo == null || !Manifest.permission.BROADCAST_SMS.equals(resolveInfo.activityInfo.permission)) {
				continue;
			}
			DefaultSmsInfo stTmp = new DefaultSmsInfo();
			stTmp.resolveInfo = resolveInfo;
			// Entries are compared by package name, so only the current default app's entries
			// start out checked.
			if (!Telephony.Sms.getDefaultSmsPackage(context).equals(resolveInfo.activityInfo.packageName)) {
				stTmp.bCheck = false;
			} else {
				stTmp.bCheck = true;
			}
			lsResolveInfos.add(stTmp);
		}
		return lsResolveInfos;
	}

	@Override
	public void onClick(View view) {
		// Clearing every entry first keeps at most one entry checked.
		for (int i = 0; i < lsSms.size(); i++) {
			lsSms.get(i).bCheck = false;
		}
		DefaultSmsInfo stInfo = (DefaultSmsInfo) view.getTag();
		stInfo.bCheck = true;
		notifyDataSetChanged();
	}

	public String getPackName() {
		for (int i = 0; i < lsSms.size(); i++) {
			DefaultSmsInfo stInfo = lsSms.get(i);
			if (stInfo.bCheck) {
				return stInfo.resolveInfo.activityInfo.packageName;
			}
		}
		// With no checked entry this falls back to the first entry, so the list must not be empty
		// here.
		return lsSms.get(0).resolveInfo.activityInfo.packageName;
	}

}
