/*
 * Supplies the labels for a tab strip of up to three entries taken from string resources, and
 * highlights one selected position. setSelect stores the index and forces a redraw, and getView
 * compares each row's position with it to choose colors. setDebarAll lowers the count by one,
 * which hides the last label without changing the array.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.talk1.R;

public class GifTabAdpter extends BaseAdapter {
	/**
	 * Starts at 0, so the first tab is highlighted until setSelect is called.
	 */
	private int iSel = 0;// 选择项
	// 资源内Tab栏
	private final int[] strResList = { R.string.STR_GIF_TOP, R.string.STR_GIF_NEW, R.string.STR_GIF_ALL };
	private LayoutInflater la;
	private boolean bRemoveAll;// 要去除最后一条数据(ALL)
	
	public GifTabAdpter(Context mContext) {
		la = LayoutInflater.from(mContext);
		bRemoveAll = false;
	}	
	
	public void setDebarAll(boolean bDebarAll){
		bRemoveAll = bDebarAll;
	}
	
	/**
	 * 设置高亮选择Item
	 * @param iPos
	 */
	public void setSelect(int iPos){
		iSel = iPos;
		notifyDataSetChanged();
	}
	
	public int getSelect(){
		return iSel;
	}
	
	@Override
	public int getCount() { return bRemoveAll?strResList.length-1:strResList.length;}

	@Override
	public Object getItem(int position) {	return strResList[position];}
	
	public int getItemRes(int position) {	return strResList[position];}

	@Override
	public long getItemId(int position) {return position;}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		if (view == null) {
			view = la.inflate(R.layout.mechat_tab_gif_item, paGroup, false);
		}
		LinearLayout lyGifItem = (LinearLayout)view.findViewById(R.id.lyGifItem);
		TextView tvTitle = (TextView)view.findViewById(R.id.tvTabTitle);
		// Both branches set the background and the text color, so a recycled row never keeps the
		// highlight of the row it showed before.
		if(position==iSel){
			lyGifItem.setBackgroundResource(R.drawable.bg_submenu_highlight);
			tvTitle.setTextColor(view.getContext().getResources().getColor(R.color.COLOR_GIF_TAB_SELECT));
		}else{
			lyGifItem.setBackgroundResource(R.color.COLOR_GIF_TAB_DEFAULT);
			tvTitle.setTextColor(view.getContext().getResources().getColor(R.color.COLOR_WHITE));
		}
		tvTitle.setText(strResList[position]);
		return view;
	}
}
