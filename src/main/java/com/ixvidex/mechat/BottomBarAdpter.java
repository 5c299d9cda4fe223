/*
 * Adapter for a three-tab bottom bar, with one image per tab and a highlighted image for the
 * selected tab. imageResList and imagepushList are parallel arrays indexed by position. getView
 * shows the highlighted image only where the position equals iSel, so setSelect(1) draws
 * btn_contact_over at position 1 and normal images at 0 and 2.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvidex.talk1.R;

public class BottomBarAdpter extends BaseAdapter {

	/**
	 * setSelect does no range check; a value outside 0 to 2 leaves every tab unhighlighted.
	 */
	private int iSel = 0;
	private LayoutInflater la = null;

	public BottomBarAdpter(Context mContext) {
		la = LayoutInflater.from(mContext);
	}

	public void setSelect(int iPos) {
		iSel = iPos;
		notifyDataSetChanged();
	}

	public int getSelect() {
		return iSel;
	}

	private final int[] imageResList = { R.drawable.btn_chat,
			R.drawable.btn_contact, R.drawable.btn_discover, };

	private final int[] imagepushList = { R.drawable.btn_chat_over,
			R.drawable.btn_contact_over, R.drawable.btn_discover_over, };

	@Override
	public int getCount() {
		return imageResList.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the normal drawable resource id, boxed as an Integer.
		return imageResList[position];
	}
	
	public int getItemRes(int position) {
		return imageResList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paGroup) {
		if (convertView == null) {
			// Passing the parent with false applies its layout params without attaching the row,
			// which the list does itself.
			convertView = la.inflate(R.layout.mechat_bottom_bar_item, paGroup,
					false);
		}
		LinearLayout lyBar = (LinearLayout) convertView
				.findViewById(R.id.lyBar);
		ImageView imgvBar = (ImageView) convertView.findViewById(R.id.imgvBar);
		if (position == iSel) {
			imgvBar.setImageResource(imagepushList[position]);
		} else {
			imgvBar.setImageResource(imageResList[position]);
		}
		return convertView;
	}
}
