/*
 * Supplies the sticker cells of one grid page, each showing one icon of the page's sticker type,
 * found through the page's offset into that type's icon list. Bitmaps are looked up first in the
 * app-wide memory cache under the icon's thumbnail name. Only on a miss are they loaded through
 * StickerTypeInfo and then stored in that cache, which every grid page shares.
 */
package com.ixvidex.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceStickerTypeEx;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

//底部图标里面的一页图片
public class StickerItemAdpter extends BaseAdapter {

    private LayoutInflater la;
    private ArrayList<StickerItemInfo> lsSticker;
    private StickerPageInfo stickerGridPageInfo=null;
    private interfaceStickerTypeEx interfaceStickerTypeEx=null;

    public StickerItemAdpter(Context mContext, StickerPageInfo stickerGridPageInfo,interfaceStickerTypeEx interfaceStickerTypeEx) {
        la = LayoutInflater.from(mContext);
        this.stickerGridPageInfo = stickerGridPageInfo;
        this.interfaceStickerTypeEx=interfaceStickerTypeEx;
        // The page keeps its own type reference; this list only decides whether getCount reports
        // zero, which happens when the type has no icon list.
        lsSticker = stickerGridPageInfo.stickerTypeInfo.lsIcons;
    }

    @Override
    public int getCount() {
        // The cell count comes from the page, so it is at most iMaxStickerNumberInOnePage; for
        // example, the last page of a 40-icon type shows 4 cells.
        return lsSticker != null ? stickerGridPageInfo.getCount() : 0;
    }

    @Override
    public StickerItemInfo getItem(int arg0) {
        // The position is relative to this page; StickerPageInfo adds the page's first index
        // before reading the type's list.
        return stickerGridPageInfo.getItem(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }


    public void updateView(ArrayList<StickerItemInfo> lsSticker) {
        this.lsSticker = lsSticker;
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup paGroup) {
        if (convertView == null) {
            convertView = la.inflate(R.layout.mechat_sticker_item,
                    paGroup, false);
        }
        ImageView imgvFace = (ImageView) convertView
                .findViewById(R.id.imgvFace);
        StickerItemInfo sTypeInfo = getItem(position);
        Bitmap thBitmap = getBitmapFromMemCache(sTypeInfo
                .getThSaveNameString());
        // On a cache miss the bitmap is loaded with the extra true argument first, and without it
        // if that gives null. Whichever load succeeds is cached under the thumbnail key, so the
        // next bind of this icon skips the load.
        if (thBitmap == null) {
            thBitmap = StickerTypeInfo.getStickerBitmap(
                    stickerGridPageInfo.stickerTypeInfo, sTypeInfo, true);
            if (thBitmap == null) {
                thBitmap = StickerTypeInfo.getStickerBitmap(
                        stickerGridPageInfo.stickerTypeInfo, sTypeInfo);
            }
            if (thBitmap != null) {
                addBitmapToMemoryCache(sTypeInfo.getThSaveNameString(),
                        thBitmap);
            }
        }
        // With no bitmap, the image is cleared so a recycled convertView does not keep the previous sticker.
        if (thBitmap != null) {
            imgvFace.setImageBitmap(thBitmap);
        } else {
            imgvFace.setImageDrawable(null);
        }

        return convertView;
    }


}
