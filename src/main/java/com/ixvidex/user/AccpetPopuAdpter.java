/*
 * Adapts a list of friend invitation entries into popup rows, each showing a round avatar and the
 * friend's name. Avatars are looked up in the application-wide bitmap cache on
 * MeChatApp.mInstance, keyed by the name Common.getNameFromeUrl derives from the friend's icon
 * URL. On a miss or a recycled bitmap, getView loads the image through Common.getFriendBitmap and
 * caches it, falling back to the shared default friend background. refresh swaps in a new list and
 * asks the attached list view to rebind its rows.
 */
package com.ixvidex.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class AccpetPopuAdpter extends BaseAdapter{
    private LayoutInflater la = null;
    public Bitmap bmpDefault;
    /**
     * May be null: getCount then reports 0 rows and getItem returns null instead of throwing.
     */
    private ArrayList<FriendInfo> list = null;//邀请请求

    public AccpetPopuAdpter(Context mContext, ArrayList<FriendInfo> list) {
        this.list = list;
        la = LayoutInflater.from(mContext);
    }
    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public FriendInfo getItem(int position) {
        return list == null ? null : list.get(position);
    }


    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * These helpers only forward to the shared application cache, so an entry added or removed
     * here is seen by every other user of MeChatApp.mInstance's cache.
     */
    public void addBitmapToMemoryCache(String key,Bitmap bitmap){
        MeChatApp.mInstance.addBitmapToMemoryCache(key,bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key){
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }

    public void removeBmp(String key){
        MeChatApp.mInstance.removeBitmap(key);
    }

    public void removeAllBmp(){
        MeChatApp.mInstance.clearAllBtimap();
    }


    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up on
     * the next rebind.
     */
    public void refresh(ArrayList<FriendInfo> lsAccept) {
        list = lsAccept;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, final ViewGroup paGroup) {
        // Reuses a recycled row when the list view supplies one and inflates a new row only when
        // it does not.
        if (view == null) {
            view = la.inflate(R.layout.mechat_accept_popu_item, paGroup, false);
        }
        FriendInfo stFriendInfo = null;
        if (list != null) {
            stFriendInfo = list.get(position);
        }

        if (stFriendInfo != null) {
            CircleImageView imgvFriend = (CircleImageView) view.findViewById(R.id.imgvAcceptPopu);

            String sName = Common.getNameFromeUrl(stFriendInfo.getIcon());
            // A null or empty cache key means there is no icon name to look up, so the default
            // image is shown.
            if (sName == null || sName.length() < 1) {
                Bitmap bmp = MeChatApp.mInstance.getFriendDefaultBg();
                imgvFriend.setImageKeepOld(bmp);
            }
            else {
                Bitmap bmp = getBitmapFromMemCache(sName);
                if (bmp == null){
                    bmp = getBitamp(view.getContext(), stFriendInfo, sName);
                }
                else if (bmp.isRecycled()) {
                    removeBmp(sName);
                    bmp = getBitamp(view.getContext(), stFriendInfo, sName);
                }
                imgvFriend.setImageKeepOld(bmp);
            }

            String sFriendName = stFriendInfo.getName();
            TextView tvAcceptPopu = (TextView) view.findViewById(R.id.tvAcceptPopu);
            tvAcceptPopu.setText(sFriendName);
        }
        return view;
    }

    /**
     * Only a bitmap that actually loaded is cached under sName; the default image is never stored
     * under that key, so a later bind tries the load again.
     */
    private Bitmap getBitamp(Context context, FriendInfo stFriendInfo, String sName) {
        Bitmap bmp = Common.getFriendBitmap(context,stFriendInfo, false);
        if (bmp == null) {
            bmp = MeChatApp.mInstance.getFriendDefaultBg();
        } else {
            addBitmapToMemoryCache(sName, bmp);
        }
        return bmp;
    }
}
