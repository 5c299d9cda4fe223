/*
 * Binds a list of sticker types to rows that show name, artist, hit count, a "new" badge and an
 * icon. Rows alternate between two layouts by position. Each icon is looked up first in the
 * app-wide memory cache, then in a file in the gather folder that is sampled down to 72dp and
 * cached. If neither exists, a default bitmap is shown and the download listener is asked to fetch
 * the file. removeAllBmp evicts this list's icons from the shared cache.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StickersListAdpter extends BaseAdapter
{
	private LayoutInflater inflater;
    private ArrayList<StickerTypeInfo> lsEvent;	
    private Bitmap bmpDefault;
    private OnStickerPicDownloadListen onStickerPicDownloadListen;
	
	public StickersListAdpter(Context mContext, ArrayList<StickerTypeInfo> lsEvent)
	{
	    inflater = LayoutInflater.from(mContext);
	    this.lsEvent = lsEvent;
	    // The placeholder icon is decoded once per adapter and shared by every row that has no
	    // loaded icon.
	    bmpDefault = BitmapFactory.decodeResource(mContext.getApplicationContext().getResources(), R.drawable.icon_sticker_thumb);
	}
	
	@Override
	public int getCount()
	{
		return lsEvent != null ? lsEvent.size() : 0;
	}
	
	@Override
	public StickerTypeInfo getItem(int position)
	{
		return lsEvent.get(position);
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
	
	public void updateView(ArrayList<StickerTypeInfo> lsEvent)
	{
		this.lsEvent = lsEvent;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even positions use the first layout and odd positions the second; for example, position
		// 3 gives type 1. Because getViewTypeCount returns 2, a recycled view always matches its
		// row's layout.
		return position % 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) 
	{
		if (view == null) 
		{
			if(getItemViewType(position) == 0)
			{
				view = inflater.inflate(R.layout.mechat_gift_sticker_list_item,paGroup, false);
			}
			else{
				view = inflater.inflate(R.layout.mechat_gift_sticker_list_item_second,paGroup, false);
			}
		}
		
		ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvHits = (TextView) view.findViewById(R.id.tvHits);
		ImageView imgvStickerNew = (ImageView) view.findViewById(R.id.imgvStickerNew);
		
		StickerTypeInfo sTyepInfo = lsEvent.get(position);
		// A row with no name is returned without binding, so its fields are not set for this
		// entry.
		if (sTyepInfo.sName == null)
		{
			Common.LogEx("Event getView error: null");
			return view;
		}
		
		if(sTyepInfo.bNew) imgvStickerNew.setVisibility(View.VISIBLE);
		else imgvStickerNew.setVisibility(View.GONE);
		tvName.setText(sTyepInfo.sName);
		// For example, 5 hits gives "5 " followed by the STR_HITS text.
		tvHits.setText(String.format("%d %s", sTyepInfo.ihits, view.getContext().getString(R.string.STR_HITS)));
		tvArtist.setText(sTyepInfo.sArtistName);
		
		Bitmap bmp = null;
		// The type's save name is both the cache key and the file name in the gather folder.
		String sName = StickerTypesDB.getSaveName(sTyepInfo);
		bmp = getBitmapFromMemCache(sName);
		if(bmp == null)
		{
			// An empty or null icon URL means there is nothing to load or download, so the default
			// is shown.
			if(sTyepInfo.sIcon != null && sTyepInfo.sIcon.length() >= 1)
			{
				String sPath = StickerTypesDB.getGatherPicPath(sName);
				File file = new File(sPath);
				if(file.exists())
				{
					try {
						// The requested size is 72dp converted to pixels and truncated; for
						// example, fDp 1.5 gives 108 by 108.
						bmp = Common.LoadBitmapSample(file, (int)(72 * MeChatApp.mInstance.fDp), (int)(72 * MeChatApp.mInstance.fDp));
						if(bmp != null) addBitmapToMemoryCache(sName, bmp);
						else bmp = bmpDefault;
					} catch (IOException e) {
						bmp = bmpDefault;
						// Clearing the icon URL makes later redraws of this row skip the file and
						// use the default image.
						sTyepInfo.sIcon = "";
						e.printStackTrace();
					}
				}
				else{
					// A missing file triggers a download request. The default image stays until a
					// later redraw finds the file.
					if(onStickerPicDownloadListen != null){
						onStickerPicDownloadListen.onDownload(sTyepInfo);
 					}
					bmp = bmpDefault;
				}
			}
			else{
				bmp = bmpDefault;
			}
		}
		imgIcon.setImageBitmap(bmp);
			
		
		return view;
	}
	
	public void removeAllBmp()
	{
		if(lsEvent != null){
			for(StickerTypeInfo ringtonesInfo:lsEvent){
				// Removes cached bitmaps keyed by each entry's save name. Entries
				// with no name are skipped.
				String sName = StickerTypesDB.getSaveName(ringtonesInfo);
				if(sName != null) MeChatApp.mInstance.removeBitmap(sName);
			}
		}
	}
	
	/**
	 * Only one listener is kept; a new call replaces the old one, and null stops download
	 * requests.
	 */
	public void setStickerPicDownloadListen(OnStickerPicDownloadListen onStickerPicDownloadListen){
		this.onStickerPicDownloadListen = onStickerPicDownloadListen;
	}
	
	public interface OnStickerPicDownloadListen{
		public void onDownload(StickerTypeInfo sStickerInfo);
	}
	
}
