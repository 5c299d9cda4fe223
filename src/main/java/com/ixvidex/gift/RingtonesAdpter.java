/*
 * Binds a list of RingtonesInfo to list rows showing a new badge, the name, a mm:ss length, a hit
 * count and a download progress control. Rows alternate between two layouts by position parity. A
 * tap on the progress control hands the row's item to the callback, and a true answer switches the
 * control to status 1 at once. updateView swaps in a new list and redraws.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.GifProgressBar;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceItemDisplayCb;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class RingtonesAdpter extends BaseAdapter {

    private LayoutInflater la;// 布局填充器

    // 声音列表
    private ArrayList<RingtonesInfo> lsEvent;

    /**
     * Asked on each tap of a progress control; when null, taps do nothing.
     */
    interfaceItemDisplayCb interfaceItemDisplayCb = null;
    
    Drawable drawableDwonload = null;
    Drawable drawableSet = null;

    public RingtonesAdpter(Context mContext, ArrayList<RingtonesInfo> lsEvent,
            interfaceItemDisplayCb interfaceItemDisplayCb) {
        la = LayoutInflater.from(mContext);
        this.lsEvent = lsEvent;
        this.interfaceItemDisplayCb = interfaceItemDisplayCb;
        drawableDwonload = mContext.getResources().getDrawable(R.drawable.icon_playlist_download);
        drawableSet = mContext.getResources().getDrawable(R.drawable.icon_playlist_set_ringtone);
    }

    public int getCount() {
        // A null list shows as an empty list rather than failing.
        return lsEvent != null ? lsEvent.size() : 0;
    }

    public RingtonesInfo getItem(int position) {
        return lsEvent.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Bitmap Cache 管理
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }

    // 列表内容更新
    public void updateView(ArrayList<RingtonesInfo> lsEvent) {
        this.lsEvent = lsEvent;
        notifyDataSetChanged();
    }

    // /////////////////////////////////////////////////////////////////////////
    // 为了优化ListView做的工具
    public int getViewTypeCount() {
        // Even positions use type 0 and odd positions type 1. ListView only hands back a recycled
        // view of the same type, so each row keeps its own layout.
        return 2;
    }

    public int getItemViewType(int position) {
        return position % getViewTypeCount();// returns 0 and 1
    }

    // 下载状态点击事件
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            // The tag is the row's RingtonesInfo, set in getView; instanceof is also false for a
            // null tag.
            if(object!=null && object instanceof RingtonesInfo ){
                if(interfaceItemDisplayCb!=null){
                    if(interfaceItemDisplayCb.onClick((RingtonesInfo)object)){
                        // 点击后直接显示成下载中
                        GifProgressBar roundProgressBar = (GifProgressBar)v;
                        roundProgressBar.setStatus(1);
                    }
                }
            }
        }
    };
    
    @Override
    public View getView(int position, View view, ViewGroup paGroup) {
        View layout;
        if (view == null) {
            // For example, position 3 gives type 1 and inflates the second layout.
            if (getItemViewType(position) == 0) {
                view = la.inflate(R.layout.mechat_gift_ringtones_item,
                        paGroup, false);
            } else {
                view = la.inflate(R.layout.mechat_gift_ringtones_item_second,
                        paGroup, false);
            }
        }
        layout = view;
        ImageView imgvNew = (ImageView)layout.findViewById(R.id.imgvNew);
        TextView tvTime = (TextView)layout.findViewById(R.id.tvTime);
        TextView tvName = (TextView)layout.findViewById(R.id.tvName);
        TextView tvHits = (TextView)layout.findViewById(R.id.tvHits);

        RingtonesInfo evntInfo = lsEvent.get(position);
        // With both name and artist null, only a log line is written, and a recycled view keeps
        // the previous row's content.
        if (evntInfo.getName() == null && evntInfo.getArtist() == null) {
            Common.LogEx("Event getView error: null");
        } else {
            if(evntInfo.isNew()){
                imgvNew.setVisibility(View.VISIBLE);
            }else{
                imgvNew.setVisibility(View.GONE);
            }
            tvName.setVisibility(View.GONE);
            tvName.setText(evntInfo.getName());
            tvName.setVisibility(View.VISIBLE);
            // 时间
            int iMin, iSec;
            long length = evntInfo.getLength();
            // Length is read as seconds, for example 125 gives 2 minutes and 5 seconds, shown as
            // 02:05; minutes above 99 print more than two digits.
            if (length >= 60) {
                iMin = (int) length / 60;
            } else {
                iMin = 0;
            }
            iSec = (int) length % 60;
            tvTime.setText(String.format("%02d:%02d", iMin, iSec));
            
            // 访问量
            long iHits = evntInfo.getHits();
            String sText;
            // Integer division truncates: 5001 shows as 5k, 999999 as 999k, 1500000 as 1m, and
            // 5000 or less is shown in full.
            if (iHits > 5000 && iHits <= 999999){
                sText = String.valueOf(evntInfo.getHits()/1000) + "k " + view.getContext().getString(R.string.STR_HITS);
            }else if (iHits > 999999) {
                    sText = String.valueOf(iHits / 1000000) + "m " + view.getContext().getString(R.string.STR_HITS);
            }else{
                sText = String.valueOf(iHits) + " " + view.getContext().getString(R.string.STR_HITS);
            }
            tvHits.setText(sText);
            
            
            // 转圈显示
            GifProgressBar roundProgressBar = (GifProgressBar) layout.findViewById(R.id.gifProgressBar);
            // Listener and tag are set on every bind because the view may be recycled from another
            // row.
            roundProgressBar.setOnClickListener(onClickListener);
            roundProgressBar.setTag(evntInfo);
            // A running download shows its percent; otherwise status 2 marks a file already
            // present and status 0 one that is not.
            if (evntInfo.isDownloading) { // 正在下载中。
                roundProgressBar.setProgress(evntInfo.iPercent);
            } else if(evntInfo.isExist()){
                roundProgressBar.setStatus(2);
            }else {
                roundProgressBar.setStatus(0);
            }
        }
        return layout;
    }

    public void removeAllBmp() {
    }
}
