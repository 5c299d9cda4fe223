/*
 * Supplies four fixed settings rows, built once by GetSetting in the constructor: three navigation
 * entries and one row for the ffmpeg library download. The download row shows whether the library
 * is present and, if it is not, a button that starts or stops the download through the
 * OnSoDownloadListen callback. The download state is held in static fields, iDownloadSoId (-1 for
 * no task) and iSoPercent. That state survives recreation of the adapter and activity, and
 * updateSoProgress and initSoTask can change it without an adapter instance.
 */
package com.ixvidex.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.watchme.Ffmpeg;
import com.ixvidex.costom.CircleTextView;
import com.ixvidex.mechat.SettingAdpter;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelSettingAdpter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<SettingAdpter.SettingInfo> lsSetting = null;

    private LayoutInflater la;
    public static final int MY_FOLLOW = 0;     //我关注的频道
    public static final int MY_CHANNEL = 1;    //我创建的频道
    public static final int CREAT_NEW_FOLLOW = 2;    //新建频道
    public static final int FFMPEG_DOWNLOAD = 3;        //so 下载

    public OnSoDownloadListen onSoDownloadListen;
    /**
     * Task id of the running library download, or -1 when none is running; the click handler and
     * getView both branch on this value.
     */
    public static long iDownloadSoId = -1;
    public static int iSoPercent = 0;

    public interface OnSoDownloadListen {
        public long downloadSo();

        public boolean stopDownloadSo(long iTaskId);
    }

    public ChannelSettingAdpter(Context context, OnSoDownloadListen onSoDownloadListen) {
        this.context = context;
        GetSetting(context);
        la = LayoutInflater.from(context);
        this.onSoDownloadListen = onSoDownloadListen;
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged afterwards.
     */
    public void remove(int pos) {
        lsSetting.remove(pos);
    }

    public int getCount() {
        return lsSetting.size();
    }

    public SettingAdpter.SettingInfo getItem(int position) {
        return lsSetting.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 (FFMPEG_DOWNLOAD) gets type 1 and every other row type 0; this relies on
        // GetSetting adding rows in id order so that index equals id.
        return position == FFMPEG_DOWNLOAD ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (position == FFMPEG_DOWNLOAD) {
                convertView = la.inflate(R.layout.mechat_setting_item_second, null);
            } else {
                convertView = la.inflate(R.layout.mechat_setting_item, null);
            }
        }

        if (lsSetting != null) {
            SettingAdpter.SettingInfo stInfo = lsSetting.get(position);
            // The download row has no title set on its record; its views are filled by the branch
            // below instead.
            if (position != FFMPEG_DOWNLOAD) {
                Button btnNext = (Button) convertView.findViewById(R.id.btnNext);
                ImageView imgvOnOff = (ImageView) convertView.findViewById(R.id.imgvOnOff);
                imgvOnOff.setTag(stInfo);
                // Navigation rows always show the next arrow and keep the toggle and unread badge
                // hidden.
                btnNext.setVisibility(View.VISIBLE);
                imgvOnOff.setVisibility(View.GONE);
                TextView tvSettingItem = (TextView) convertView.findViewById(R.id.tvItem);
                tvSettingItem.setText(stInfo.sTitle);
                CircleTextView tvSettingUnread = (CircleTextView) convertView.findViewById(R.id.tvSettingUnread);
                tvSettingUnread.setVisibility(View.GONE);
            } else {
                TextView tvSoAvailable = (TextView) convertView.findViewById(R.id.tvSoAvailable);
                ImageView imgvDownloadSo = (ImageView) convertView.findViewById(R.id.imgvDownloadSo);
                ProgressBar pbSo = (ProgressBar) convertView.findViewById(R.id.pbSo);
                // Presence of the library is re-checked on every bind; when it exists, the
                // download controls are hidden.
                if (Ffmpeg.isExistFfmpeg(convertView.getContext())) {
                    tvSoAvailable.setText(R.string.STR_AVAILABEL);
                    tvSoAvailable.setTextColor(context.getResources().getColor(R.color.COLOR_SO_AVAILABLE));
                    imgvDownloadSo.setVisibility(View.GONE);
                    pbSo.setVisibility(View.GONE);
                } else {
                    tvSoAvailable.setText(R.string.STR_UNAVAILABEL);
                    tvSoAvailable.setTextColor(context.getResources().getColor(R.color.COLOR_SO_UNAVAILABLE));
                    // With no task the row shows the download icon and no bar; with a task it
                    // shows the bar at the last stored percent and a pause icon.
                    if (iDownloadSoId == -1) {
                        pbSo.setVisibility(View.GONE);
                        imgvDownloadSo.setImageResource(R.drawable.icon_picdownload_hover);
                    } else {
                        pbSo.setVisibility(View.VISIBLE);
                        pbSo.setProgress(iSoPercent);
                        imgvDownloadSo.setImageResource(R.drawable.pbtn_pause_over);
                    }
                    imgvDownloadSo.setVisibility(View.VISIBLE);
                    imgvDownloadSo.setOnClickListener(this);
                }
            }
        }
        return convertView;
    }


    /**
     * Appends four rows with ids 0 to 3 in that order, which keeps each row's index equal to its
     * id; each call appends again rather than replacing.
     */
    public void GetSetting(Context context) {
        if (lsSetting == null) {
            lsSetting = new ArrayList<SettingAdpter.SettingInfo>();
        }
        SettingAdpter.SettingInfo stInfo = new SettingAdpter.SettingInfo();
        stInfo.id = MY_FOLLOW;
        stInfo.sTitle = context.getText(R.string.STR_MY_FOLLOW).toString();
        lsSetting.add(stInfo);

        SettingAdpter.SettingInfo stInfo1 = new SettingAdpter.SettingInfo();
        stInfo1.id = MY_CHANNEL;
        stInfo1.sTitle = context.getText(R.string.STR_MY_CHANNEL).toString();
        lsSetting.add(stInfo1);

        SettingAdpter.SettingInfo stInfo2 = new SettingAdpter.SettingInfo();
        stInfo2.id = CREAT_NEW_FOLLOW;
        stInfo2.sTitle = context.getText(R.string.STR_CREATE_CHANNEL).toString();
        lsSetting.add(stInfo2);


        SettingAdpter.SettingInfo stInfo3 = new SettingAdpter.SettingInfo();
        stInfo3.id = FFMPEG_DOWNLOAD;
        lsSetting.add(stInfo3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgvDownloadSo:
                // Toggles the download: with no task it starts one and stores the returned id,
                // which stays -1 if nothing started; otherwise it clears the id only when the stop
                // callback reports success.
                if (iDownloadSoId == -1) {
                    if (onSoDownloadListen != null) {
                        iDownloadSoId = onSoDownloadListen.downloadSo();
                        notifyDataSetChanged();
                    }
                } else {
                    if (onSoDownloadListen != null && onSoDownloadListen.stopDownloadSo(iDownloadSoId)) {
                        iDownloadSoId = -1;
                        notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * Stores the percent for the next bind; it does not redraw.
     */
    public static void updateSoProgress(int iPercent) {
        iSoPercent = iPercent;
    }

    /**
     * Resets to the no-task state with zero progress, so the next bind shows the download icon
     * again.
     */
    public static void initSoTask() {
        iSoPercent = 0;
        iDownloadSoId = -1;
    }
}
