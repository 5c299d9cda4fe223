/*
 * Shows the chat settings screen: a list backed by SettingAdpter whose row clicks open the chat
 * background or group list screens or start an update check, and whose switch callback handles
 * choosing the default SMS app. An update check first compares the cached ApkInfo with the
 * installed version and shows the update prompt directly when it is newer. Otherwise it asks the
 * service to check, and showMessageTip type 28 later hides the progress dialog and reports the
 * result. Default SMS changes go through the system change-default intent, and confirmed results,
 * resume and cancel all redraw the list.
 */
package com.ixvidex.mechat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.gift.CataBgMain;
import com.ixvidex.group.GroupsActivity;
import com.ixvidex.mechat.PopuDialog.OnPopuClick;
import com.ixvidex.mechat.SettingAdpter.OnSwitchListen;
import com.ixvidex.network.CheckApk;
import com.ixvidex.network.CheckApk.ApkInfo;
import com.ixvidex.talk1.R;

public class SettingActivity extends BaseActivity implements OnClickListener,
		OnSwitchListen {
	private ListView lvSetting;
	private SettingAdpter settingAdpter;
	/**
	 * Request codes for the system change-default prompt: 1 when asking to make this app the
	 * default, 2 when handing the role to a package picked in the dialog.
	 */
	public final int REQUESTCODE_SMS = 1;
	public final int REQUESTCODE_NO_SMS = 2;
	private DefaultSmsAdpter defaultSmsAdpter;
	private ListView lvDefault;
	private Dialog dialogSelect;
	private PopuDialog popuApk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_setting);
		setPage(15);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_CHAT_SETTING_TITLE);
		lvSetting = (ListView) findViewById(R.id.lvSetting);
		lvSetting.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> pParent, View pView,
					int pPosition, long pId) {
				// Branches on the row's setting id rather than its position, since GetSetting
				// decides the row order.
				int iId = settingAdpter.getItem(pPosition).id;
				if (iId == SettingAdpter.SETTING_CHAT_BG) {
					Intent intent = new Intent(SettingActivity.this,
							CataBgMain.class);
					intent.putExtra("action", 0);
					startActivity(intent);
				} else if (iId == SettingAdpter.SETTING_CHAT_GROUP_LIST) {
					Intent intent = new Intent(SettingActivity.this,
							GroupsActivity.class);
					startActivity(intent);
				} else if (iId == SettingAdpter.SETTING_CHECK_UPDATE) {
					ApkInfo apkInfo = MeChatApp.mInstance.getApkInfo();
					if (apkInfo != null) {
						PackageManager pManager = getPackageManager();
						String sPackName = getPackageName();
						int iCurrVer = 0;
						// If the installed package cannot be looked up, the click stops here
						// without asking the service either.
						try {
							iCurrVer = pManager.getPackageInfo(sPackName, 0).versionCode;
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							return;
						}
						// A cached ApkInfo newer than the installed version code shows the prompt
						// at once without contacting the service.
						if (apkInfo.iVer > iCurrVer) {
							showApkUpdate();
							return;
						}
					}
					// Without a service nothing happens and no progress dialog appears. With one,
					// the dialog stays up until showMessageTip type 28 hides it.
					if (mService != null) {
						MeChatApp.mInstance.ShowProgressDialog(SettingActivity.this);
						mService.startCheckUpdate();
					}
				}
			}
		});
		settingAdpter = new SettingAdpter(this, this);
		lvSetting.setAdapter(settingAdpter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows on return so state read in getView, such as the default SMS package,
		// matches the system.
		if (settingAdpter != null)
			settingAdpter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imgvBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void OnSwitchClick(int iId) {
		switch (iId) {
		case SettingAdpter.SETTING_DEFAULT_MESSAGE:
			// Telephony.Sms.getDefaultSmsPackage and ACTION_CHANGE_DEFAULT exist only from API 19
			// (KitKat), so older systems get a toast instead.
			if (Build.VERSION.SDK_INT >= 19) {
				PopuSelectDefaultSms();
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_DEFALUT_UNAVAILABLE);
			}
			break;
		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void PopuSelectDefaultSms() {
		String myPackageName = this.getPackageName();
		// When this app is not the default, asks the system to make it so. When it already is, the
		// picker dialog lets the user hand the role to another package.
		if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
					myPackageName);
			startActivityForResult(intent, REQUESTCODE_SMS);
		} else {
			OpenSelectDialog();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE_SMS:
			// Only a confirmed change redraws; a cancelled system prompt leaves the list as it
			// was.
			if (resultCode == RESULT_OK) {
				settingAdpter.notifyDataSetChanged();
			}
			break;
		case REQUESTCODE_NO_SMS:
			if (resultCode == RESULT_OK) {
				settingAdpter.notifyDataSetChanged();
			}
			break;

		}
	}

	protected void OpenSelectDialog() {
		// The dialog and its adapter are built once. Later openings reload the adapter's list
		// before showing it.
		if (dialogSelect != null) {
			defaultSmsAdpter.update();
			dialogSelect.show();
		} else {
			dialogSelect = new Dialog(this);
			// The no-title feature must be requested before setContentView, or the window rejects
			// it.
			dialogSelect.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			View view = getLayoutInflater().inflate(R.layout.mechat_default_sms, null);
			dialogSelect.setContentView(view);
			Button btnSmsOk = (Button) view.findViewById(R.id.btnSmsOk);
			btnSmsOk.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0) {
					String sName = defaultSmsAdpter.getPackName();
					// Choosing the package that is already the default just closes the dialog. Any
					// other choice opens the system prompt with request code 2.
					if (!Telephony.Sms.getDefaultSmsPackage(SettingActivity.this).equals(sName)) {
						Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, sName);
						startActivityForResult(intent, REQUESTCODE_NO_SMS);
					}
					dialogSelect.dismiss();
				}
			});
			Button bntSmsCancel = (Button) view.findViewById(R.id.btnSmsCancel);
			bntSmsCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Redraws the settings list so the switch returns to the state read from the
					// system.
					if (settingAdpter != null) {
						settingAdpter.notifyDataSetChanged();
					}
					dialogSelect.dismiss();
				}
			});
			lvDefault = (ListView) view.findViewById(R.id.lvDefaultSms);
			defaultSmsAdpter = new DefaultSmsAdpter(this);
			lvDefault.setAdapter(defaultSmsAdpter);
			dialogSelect.show();
		}
	}

	/**
	 * Returns true when it has acted on a newer cached version: a forced update clears iTime,
	 * saves the info and closes this screen, and an optional one shows the prompt. Returns false
	 * when there is no cached info or it is not newer, so callers can fall back to their own
	 * message.
	 */
	private boolean showApkUpdate() {
		ApkInfo apkInfo = MeChatApp.mInstance.getApkInfo();
		if (apkInfo != null) {
			int iCurrVer = CheckApk.GetCurrentVersion(this);
			if (apkInfo.iVer > iCurrVer) {
				if (apkInfo.bForce) {
					apkInfo.iTime = 0;
					MeChatApp.mInstance.replaceApkInfo();
					finish();
					return true;
				} else {
					// The prompt and its listener are built once. The listener re-reads ApkInfo on
					// each click instead of keeping this instance.
					if (popuApk == null) {
						popuApk = new PopuDialog(this);
						popuApk.setPopuTitle(R.string.STR_APK_UPDATE);
						popuApk.setGravity(Gravity.LEFT);
						popuApk.setPopuIconType(2);
						popuApk.setPopuButton(R.string.STR_OKAY,R.string.STR_LATER);
						popuApk.setOnPopuClickListen(new OnPopuClick() {
							@Override
							public void onClick(boolean bLeft) {
								ApkInfo apkInfo = MeChatApp.mInstance.getApkInfo();
								if (bLeft) {
									// The left button delays the next reminder by one day
									// (24*60*60*1000 = 86,400,000 ms from now), saves it and
									// starts the download.
									apkInfo.iTime = MeChatApp.mInstance.getDateTime().getNow() + 24 * 60 * 60 * 1000;
									MeChatApp.mInstance.replaceApkInfo();
									if (mService != null) {
										mService.startDownloadApk();
									}
								}
							}
						});
					}
					// Null or empty release notes fall back to the default tip text.
					if (apkInfo.sContent == null || apkInfo.sContent.length() < 1) {
						popuApk.setPopuText(R.string.STR_APK_TIPS_DEFAULT);
					} else {
						popuApk.setPopuText(apkInfo.sContent);
					}
					popuApk.show();
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	@Override
	public boolean showMessageTip(int iType,Object msg) {
		switch(iType){
		// Type 28 hides the progress dialog. If showApkUpdate finds nothing to act on, msg must be
		// a non-null Integer: 0 shows the latest-version toast and any other value shows the
		// no-network toast.
		case 28:
			MeChatApp.mInstance.HideProgressDialog();
			if(!showApkUpdate()){
				Integer i = (Integer) msg;
				if(i.intValue() == 0){
					MeChatApp.mInstance.showToast(R.string.STR_LASTEST_VERSION);
				}else
				MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			}
			break;
		}
		// Returns false for every type, including 28.
		return false;
	}
	
}
