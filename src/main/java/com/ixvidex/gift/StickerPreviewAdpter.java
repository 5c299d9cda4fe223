/*
 * Feeds a grid with the sticker images of one sticker type. Each cell first looks in the app-wide
 * bitmap cache, keyed by the sticker's thumbnail save name. On a miss it loads the image through
 * StickerTypeInfo.getStickerBitmap and caches it. When no image can be found, it calls the preview
 * interface with the cell position.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceStickerPreview;
import com.ixvidex.stickers.StickerItemInfo;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class StickerPreviewAdpter extends BaseAdapter
{
    private LayoutInflater inflater;
    private ArrayList<StickerItemInfo> lsSticker;
    private StickerTypeInfo stickerTypeInfo = null;
    private interfaceStickerPreview interfaceStickerPreview = null;

    /**
     * stickerTypeInfo must not be null, because its lsIcons list is read at once; the adapter
     * starts with that list.
     */
    public StickerPreviewAdpter(Context mContext, StickerTypeInfo stickerTypeInfo, interfaceStickerPreview interfaceStickerPreview)
    {
        inflater = LayoutInflater.from(mContext);
        this.stickerTypeInfo = stickerTypeInfo;
        this.interfaceStickerPreview = interfaceStickerPreview;
        lsSticker = stickerTypeInfo.lsIcons;
    }

    @Override
    public int getCount()
    {
        // A null list gives a count of 0, so getView and getItem are not reached with a null list.
        return lsSticker != null ? lsSticker.size() : 0;
    }

    @Override
    public StickerItemInfo getItem(int position)
    {
        return lsSticker.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}
	
	public Bitmap getBitmapFromMemCache(String key) 
	{
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	/**
	 * The new list replaces the old one and the grid redraws; passing null empties the grid.
	 */
	public void updateView(ArrayList<StickerItemInfo> lsSticker)
	{
		this.lsSticker = lsSticker;
		notifyDataSetChanged();
	}

    @Override
    public View getView(int position, View view, ViewGroup paGroup)
    {
        if (view == null)
        {
            view = inflater.inflate(R.layout.mechat_sticker_th_item, paGroup, false);
        }
        ImageView imgvFace = (ImageView) view.findViewById(R.id.imgvFace);
        Bitmap bitmap = null;
        StickerItemInfo sTypeInfo = getItem(position);
        // The thumbnail save name is the cache key for both the lookup and the insert, so one
        // stored bitmap serves later redraws.
        bitmap = getBitmapFromMemCache(sTypeInfo.getThSaveNameString());
        if (bitmap == null) {
	        bitmap = StickerTypeInfo.getStickerBitmap(stickerTypeInfo, sTypeInfo,true);
	        if (bitmap != null)
	            addBitmapToMemoryCache(sTypeInfo.getThSaveNameString(), bitmap);
        }
        if (bitmap != null)
        	imgvFace.setImageBitmap(bitmap);
        else{
        	// No image in the cache or from the loader: the cell keeps whatever bitmap a recycled
        	// view had, and the listener is told which position is missing.
        	if(interfaceStickerPreview != null) interfaceStickerPreview.noneIcon(position);
        }
        return view;
    }

}
