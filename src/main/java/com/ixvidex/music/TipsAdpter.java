/*
 * Binds a list of TipsInfo to rows showing text, a formatted date and an image. Each bitmap is
 * looked up in the app-wide memory cache under the image path, then loaded through
 * Common.getTipsBitmap; when that yields nothing, the callback asks the owner to fetch the image.
 * removeAllBmp evicts each tip's key from that shared cache.
 */
package com.ixvidex.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceEventDisplayCb;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.ArrayList;

public class TipsAdpter extends BaseAdapter {

	interfaceEventDisplayCb interfaceEventDisplayCb = null;
	private LayoutInflater inflater;

	private ArrayList<TipsInfo> lsTips;

	public TipsAdpter(Context mContext, ArrayList<TipsInfo> lsTips, interfaceEventDisplayCb cb) {
		inflater = LayoutInflater.from(mContext);
		this.lsTips = lsTips;
		interfaceEventDisplayCb = cb;
	}

	@Override
	public int getCount() {
		return lsTips != null ? lsTips.size() : 0;
	}

	@Override
	public TipsInfo getItem(int position) {
		return lsTips.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The activity's click handler uses this id as its index into the tips list.
		return position;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}

	public void updateView(ArrayList<TipsInfo> lsTips) {
		// Swaps in the given list reference and redraws.
		this.lsTips = lsTips;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		if (view == null) {
			view = inflater.inflate(R.layout.mechat_tips_item, paGroup, false);
		}

		ImageView imvEvt = (ImageView) view.findViewById(R.id.imvEvt);
		TextView tvDate = (TextView) view.findViewById(R.id.tvEvtDate);
		TextView tvEvtContent = (TextView) view.findViewById(R.id.tvEvtContent);

		TipsInfo evntInfo = lsTips.get(position);
		// Tips with neither content nor image are only logged, and the row's views are not
		// updated.
		if (evntInfo.getContent() == null && evntInfo.getImage() == null) {
			Common.LogEx("Tips getView error: null");
		} else {
			tvEvtContent.setText(evntInfo.getContent());
			DateTime dtTime = new DateTime();
			tvDate.setText(dtTime.parseDateTimePic(evntInfo.getDate()));
			Bitmap bmp = getBitmapFromMemCache(evntInfo.getImage());
			if (bmp == null) {
				bmp = Common.getTipsBitmap(view.getContext(), evntInfo);
				if (bmp != null) {
					// Only a bitmap whose row bytes times height equals the file's length is
					// cached: 100 rows of 400 bytes gives 40,000, matching a 40,000-byte file;
					// otherwise it is loaded again on each bind.
					int bmpSize = bmp.getRowBytes() * bmp.getHeight();
					File file = new File(evntInfo.getImage());
					if (bmpSize == file.length()) {
						addBitmapToMemoryCache(evntInfo.getImage(), bmp);
					}
				} else {
					// Fires on every bind that finds no bitmap, not once per tip.
					if (interfaceEventDisplayCb != null) {
						interfaceEventDisplayCb.noneImage(evntInfo);
					}
				}
			}
			if (bmp != null) {
				imvEvt.setImageBitmap(bmp);
			} else {
				// Clears the image a reused view may still hold.
				imvEvt.setImageBitmap(null);
			}
		}
		return view;
	}

	public void removeAllBmp() {
		// The cache is app-wide, so these entries stay until removed here.
		if (lsTips != null) {
			for (TipsInfo tipsInfo : lsTips) {
				MeChatApp.mInstance.removeBitmap(tipsInfo.getImage());
			}
		}
	}
}
