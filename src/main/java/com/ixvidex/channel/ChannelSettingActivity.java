/*
 * Shows the channel settings list, routes taps on its rows to navigation, and connects the list's
 * library download row to the bound service. Item taps open MyChannelActivity (flag 1 for the
 * user's channels, 0 for creating one) or MyFollowActivity. When started with an "auto" extra of
 * true, the first service connection notification starts the ffmpeg download if the adapter's
 * static task id shows no task, and shows a toast when the service returns -1. Progress and
 * results arrive through showPercent and showMessageTip. Because the download state lives in
 * ChannelSettingAdpter's static fields, the list is redrawn on resume and after each result so the
 * rows match it.
 */
package com.ixvidex.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class ChannelSettingActivity extends BaseActivity implements View.OnClickListener {
    private ChannelSettingAdpter settingAdpter;
    public ListView lvSetting;
    private boolean bFirst = false;
    /**
     * bFirst marks that the next connection notification is the first since onCreate; bAuto
     * records whether the launching intent asked for an automatic download.
     */
    private boolean bAuto;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_setting);
        setPage(1000);

        ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);
        imgvBack.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_CHANNEL_SETTING);

        lvSetting = (ListView) findViewById(R.id.lvSetting);
        lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Navigation depends on the row's id, not its position; the download row (id 3)
                // matches no branch and opens nothing.
                int iId = settingAdpter.getItem(position).id;
                if (iId == ChannelSettingAdpter.MY_CHANNEL) {
                    Intent intent = new Intent(ChannelSettingActivity.this, MyChannelActivity.class);
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } else if (iId == ChannelSettingAdpter.MY_FOLLOW) {
                    Intent intent = new Intent(ChannelSettingActivity.this, MyFollowActivity.class);
                    startActivity(intent);
                } else if (iId == ChannelSettingAdpter.CREAT_NEW_FOLLOW) {
                    Intent intent = new Intent(ChannelSettingActivity.this, MyChannelActivity.class);
                    intent.putExtra("flag", 0);
                    startActivity(intent);
                }
            }
        });

        // Both callbacks need a bound mService: downloadSo returns -1 without one, and
        // stopDownloadSo returns false so the adapter keeps its task id; it returns true once
        // stopHttp has been called.
        settingAdpter = new ChannelSettingAdpter(this, new ChannelSettingAdpter.OnSoDownloadListen() {
            @Override
            public long downloadSo() {
                long iTemp = -1;
                if (mService != null) {
                    iTemp = mService.requestFfmpegSo();
                }
                return iTemp;
            }

            @Override
            public boolean stopDownloadSo(long iTaskId) {
                boolean bFlag = false;
                if (mService != null) {
                    mService.stopHttp(iTaskId);
                    bFlag = true;
                }
                return bFlag;
            }

        });

        lvSetting.setAdapter(settingAdpter);
        Intent intent = getIntent();
        // Without the extra, no automatic download is attempted.
        bAuto = false;
        if (intent != null && intent.hasExtra("auto")) {
            bAuto = intent.getBooleanExtra("auto", false);
        }

        bFirst = true;
        setOnConnectionListion(new ConnectionListion() {
            @Override
            public void ConnectionNotify() {
                // Acts only on the first notification and only when no task is recorded, so a
                // running download is not requested again; bFirst is cleared either way, so later
                // reconnects never start one.
                if (bFirst && mService != null && ChannelSettingAdpter.iDownloadSoId == -1&&bAuto) {
                    ChannelSettingAdpter.iDownloadSoId = mService.requestFfmpegSo();
                    if (ChannelSettingAdpter.iDownloadSoId == -1) {
                        MeChatApp.mInstance.showToast(R.string.STR_NOT_SUPPORT_LIVE_STREAM);
                    }
                    if (settingAdpter != null) {
                        settingAdpter.notifyDataSetChanged();
                    }
                }
                bFirst = false;
            }
        });
    }

    @Override
    public void onResume() {
        // Redraws so the download row reflects any availability or progress changes made while the
        // activity was paused.
        super.onResume();
        if (settingAdpter != null) {
            settingAdpter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgvBack:
                finish();
                break;
        }
    }

    /**
     * For type 10113, finds the visible row with id 3 and updates its progress bar directly
     * instead of redrawing the whole list. It returns true only when the bar was updated, and
     * false when that row is off screen or for any other type.
     */
    public boolean showPercent(int iType, int iPercent, Object msg) {
        boolean bFlag = false;
        switch (iType) {
            case 10113:
                if (settingAdpter != null) {
                    // 遍历可见的item 来显示对应的相关下载信息
                    int iFirst = lvSetting.getFirstVisiblePosition();
                    int iLast = lvSetting.getLastVisiblePosition();
                    int iCurr = -1;
                    for (int i = iFirst; i <= iLast; i++) {
                        if (settingAdpter.getItem(i).id == 3) {
                            iCurr = i;
                            break;
                        }
                    }
                    if (iCurr != -1) {
                        // getChildAt indexes only the visible children, hence the offset; for
                        // example, first visible position 2 and download row 3 give child index 1.
                        View view = lvSetting.getChildAt(iCurr - iFirst);
                        if (view != null) {
                            ProgressBar pbSo = (ProgressBar) view.findViewById(R.id.pbSo);
                            // Only the on-screen bar changes here; a later full redraw takes its
                            // value from the adapter's static iSoPercent.
                            pbSo.setProgress(iPercent);
                            view.invalidate();
                            bFlag = true;
                        }
                    }
                }

                break;
            default:
                break;
        }
        return bFlag;
    }

    /**
     * Reports the outcome of a type 10113 task with a toast and redraws the list so the download
     * row re-checks whether the library is present; other types are ignored.
     */
    public boolean showMessageTip(int iType, int iState, Object msg) {

        switch (iType) {
            case 10113:
                // State 0 means success, 2 no network, and any other value failure; the method
                // always returns true.
                if (iState != 0 && iState != 2) {
                    MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_FAIL);
                } else if (iState == 2) {
                    MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_SUCC);
                }
                if (settingAdpter != null) {
                    settingAdpter.notifyDataSetChanged();
                }
                break;
        }

        return true;
    }

}
