/*
 * Binds a list of sticker packs to rows that each show a pack icon, and highlights the row at
 * currentIndex. Pack icons are looked up in an LruCache keyed by StickerTypesDB.getSaveName. On a
 * miss, getView decodes the saved picture file scaled to 72dp, or hands the pack to the
 * OnDownloadStickTypePic callback if that file does not exist yet. removeAllBmp empties the cache,
 * which recycles every cached bitmap through the app.
 */
package com.ixvidex.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StickerTypeAdpter extends BaseAdapter {
	private ArrayList<StickerTypeInfo> lsSticker;
	private LayoutInflater la;
	private int currentIndex = 0;
	int colorSelected = 0;
	int colorNormal = 0;
	public interface OnDownloadStickTypePic{
		public void download(StickerTypeInfo stickerTypeInfo);
	}
	private OnDownloadStickTypePic onDownloadStickType;
	/**
	 * Returning false lets normal touch handling go on; on release this only forces the pressed
	 * state for views that carry a tag.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP && v.getTag() != null){
	    		v.setPressed(true);
	     	}
			return false;
		}
	}; 
	public StickerTypeAdpter(Context mContext,ArrayList<StickerTypeInfo> lsSticker, OnDownloadStickTypePic downloadCallback) {
		onDownloadStickType = downloadCallback;
		la = LayoutInflater.from(mContext);
		this.lsSticker = lsSticker;
		if(mContext != null){
			colorSelected = mContext.getResources().getColor(R.color.COLOR_RIGHT_MENU_SELECT);
			colorNormal = mContext.getResources().getColor(android.R.color.transparent);
		}
		//创建图片内存缓存
		if (mMemoryCache == null)
		{
			// mMemoryCache is still null from its field initializer here, so each adapter instance
			// creates its own cache, with a capacity of 12 * 1048576 + 524288 = 13,107,200 in the
			// units Common.GetBitmapSize reports.
			int iMaxMemmory = 1024 * 1024 * 12 + 512 * 1024;
			Common.LogEx("StickerTypeAdptergetLruCache: create Cache Max size =" + iMaxMemmory);
			mMemoryCache = new LruCache<String, Bitmap>(iMaxMemmory)
			{
				private int recycleCount = 0;
				@Override
				protected int sizeOf(String key, Bitmap bitmap)
				{
					return Common.GetBitmapSize(bitmap);
				}
				
				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
					// Only evictions, including those made by evictAll, recycle the old bitmap;
					// entries removed any other way are left alone.
					if(evicted)
					{
						MeChatApp.mInstance.RecycleBitmap(oldValue);
						// The post-increment compares the old count, so gc runs on the 22nd
						// eviction (old value 21), and the counter then restarts at 0.
						if(recycleCount++ > 20 )
						{
							recycleCount = 0;
							System.gc();
						}
					}
				}
			};
		}
	}
	
	/**
	 * Highlights the first row whose pack has the same iId; with no match currentIndex stays
	 * unchanged.
	 */
	public void setHintIndex(StickerTypeInfo stickerTypeInfo){
		if(lsSticker != null){
			for(int i = 0;i < lsSticker.size();i++){
				StickerTypeInfo stickerTypeInfo2 = lsSticker.get(i);
				if(stickerTypeInfo.iId == stickerTypeInfo2.iId){
					setHintIndex(i);
					break;
				}
			}
		}
	}
	
	public void setHintIndex(int currentIndex){
		this.currentIndex = currentIndex;
	}

	public int getHintIndex(){
		return currentIndex;
	}
	@Override
	public int getCount() {
		int Count = 0;
		if(lsSticker != null)Count += lsSticker.size();
		
		return Count;
	}

	@Override
	public StickerTypeInfo getItem(int position) {
		return lsSticker.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private LruCache<String, Bitmap> mMemoryCache = null;
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if(mMemoryCache != null && bitmap != null){
			// The first bitmap stored under a key is kept, and a later one for the same key is not
			// put.
			if (getBitmapFromMemCache(key) == null) {
		        mMemoryCache.put(key, bitmap);
		    }
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// An empty or null key and a missing cache both give null, which callers treat as a miss.
		return ((!TextUtils.isEmpty(key) && mMemoryCache != null) ? mMemoryCache.get(key) : null);
	}
	/**
	 * currentIndex is kept as it is, so the highlight stays at the same position in the new list.
	 */
	public void updateView(ArrayList<StickerTypeInfo> lsSticker){
		this.lsSticker = lsSticker;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		if(view == null){
			view = la.inflate(R.layout.mechat_sticker_type_item, paGroup, false);
		}
		ImageView imbIcon = (ImageView)view.findViewById(R.id.imgStickerIcon);
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.selectBG);
		
		// Views are reused, so both branches must set the background to clear an earlier
		// highlight.
		if(position == this.currentIndex){
			linearLayout.setBackgroundColor(colorSelected);
		}else{
			linearLayout.setBackgroundColor(colorNormal);
		}
		Bitmap bitmap = null;
		// Position 0 shows the built-in smile resource instead of a pack icon, and it is decoded
		// on every bind rather than cached.
		if(position == 0){
			bitmap = BitmapFactory.decodeResource(view.getContext().getResources(),R.drawable.btn_chat_smile);
		}else if(position == lsSticker.size() + 1){
			bitmap = BitmapFactory.decodeResource(view.getContext().getResources(),R.drawable.hbtn_add);
		}else{
			StickerTypeInfo sTypeInfo = lsSticker.get(position);
			String sIconName = StickerTypesDB.getSaveName(sTypeInfo);
			// The save name is both the cache key and the file name used to find the picture on
			// disk.
			bitmap = getBitmapFromMemCache(sIconName);
			if(bitmap == null){
				String sName = StickerTypesDB.getSaveName(sTypeInfo);
				String sPath = StickerTypesDB.getGatherPicPath(sName);
				File file = new File(sPath);
				// While the file is missing, the download callback fires on every bind of this
				// row.
				if(file.exists())
				{
					try {
						bitmap = Common.LoadBitmapSample(file, (int)(72 * MeChatApp.mInstance.fDp), (int)(72 * MeChatApp.mInstance.fDp));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					if(onDownloadStickType != null){
						onDownloadStickType.download(sTypeInfo);
					}
				}
				if(bitmap != null){
					addBitmapToMemoryCache(sIconName, bitmap);
				}
			}
		}
		// With no bitmap the ImageView is not touched, so a reused view keeps the image it last
		// showed.
		if(bitmap != null){
			imbIcon.setImageBitmap(bitmap);
		}
		return view;
	}
	public void removeAllBmp(){
		if(mMemoryCache == null)
			Common.LogEx("StickerType mMemoryCache is null");
		else
		{
			// evictAll passes each entry through entryRemoved with evicted true, so every cached
			// bitmap is recycled; an empty cache is only logged.
			if(mMemoryCache.size() < 1)
			{
				Common.LogEx("StickerType removeAllBmp mMemoryCache null");
			}
			else
				mMemoryCache.evictAll();
		}
	}
}
