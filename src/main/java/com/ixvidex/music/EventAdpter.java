/*
 * Binds event records to list rows, showing each one's content, formatted date and image. Images
 * come first from the app-wide bitmap memory cache, keyed by the image file path. On a miss they
 * are loaded from disk; a failed load calls the noneImage callback so the owner can download the
 * file. removeAllBmp evicts every listed image from that cache.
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

public class EventAdpter extends BaseAdapter {

	interfaceEventDisplayCb interfaceEventDisplayCb = null;
	
	private LayoutInflater la;
	private ArrayList<EventInfo> lsEvent;

	public EventAdpter(Context mContext,
			ArrayList<EventInfo> lsEvent, interfaceEventDisplayCb interfaceEventDisplayCb) {
		la = LayoutInflater.from(mContext);
		this.lsEvent = lsEvent;
		this.interfaceEventDisplayCb = interfaceEventDisplayCb;
	}

	@Override
	public int getCount() {
		return (lsEvent != null) ? lsEvent.size() : 0;
	}

	@Override
	public EventInfo getItem(int position) {
		return lsEvent.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so the activity's click handler uses it as an index into the
		// event list.
		return position;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	/**
	 * Replaces the backing list, for example with EventDB's current list after a load, and
	 * redraws.
	 */
	public void updateView(ArrayList<EventInfo> lsEvent) {
		this.lsEvent = lsEvent;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		if (view == null) {
			view = la.inflate(R.layout.mechat_event_item, paGroup, false);
		}
		ImageView imvEvt = (ImageView) view.findViewById(R.id.imvEvt);
		TextView tvDate = (TextView) view.findViewById(R.id.tvEvtDate);
		TextView tvEvtContent = (TextView) view.findViewById(R.id.tvEvtContent);
		
		EventInfo evntInfo = lsEvent.get(position);
		// If an event has neither content nor image, only an error is logged and the row is
		// returned without rebinding.
		if (evntInfo.getContent() == null && evntInfo.getImage() == null) {
			Common.LogEx("Event getView error: null");
		} else {
			tvEvtContent.setText(evntInfo.getContent());
			DateTime dtTime = new DateTime();
			tvDate.setText(dtTime.parseDateTimePic(evntInfo.getDate()));
			Bitmap bmp = getBitmapFromMemCache(evntInfo.getImage());
			if (bmp == null) {
				bmp = Common.getEventBitmap(view.getContext(), evntInfo);
				if (bmp != null) {
					// The bitmap is cached only when its byte size matches the file length. For
					// example, 100 rows of 400 bytes give 40,000 bytes, which must equal the
					// file's 40,000 bytes. Otherwise it is shown but reloaded on the next bind.
					int bmpSize = bmp.getRowBytes() * bmp.getHeight();
					File file = new File(evntInfo.getImage());
					if (bmpSize == file.length()) {
						addBitmapToMemoryCache(evntInfo.getImage(), bmp);
					}
				} else if (interfaceEventDisplayCb != null) {
					interfaceEventDisplayCb.noneImage(evntInfo);
				}
			}
			// Clearing the image stops a recycled row from showing another event's picture.
			if (bmp != null) imvEvt.setImageBitmap(bmp);
			else imvEvt.setImageBitmap(null);
		}
		return view;
	}

	/**
	 * Removes each listed event's image key from the shared cache; EventAcitivity calls this when
	 * it is destroyed.
	 */
	public void removeAllBmp() {
		if (null != lsEvent) {
			for (EventInfo eventInfo: lsEvent) {
				MeChatApp.mInstance.removeBitmap(eventInfo.getImage());
			}
		}
	}
}
