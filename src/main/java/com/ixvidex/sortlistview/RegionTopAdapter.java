/*
 * Adapts the fixed shortlist of countries to rows, using the same two alternating layouts as the
 * main list but hiding the letter header and showing only the name. updateListView swaps in a new
 * list and refreshes the view.
 */
package com.ixvidex.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class RegionTopAdapter extends BaseAdapter {
	private ArrayList<RegionInfo> list = null;
	public int cur_index;
	private LayoutInflater la;
	private int TYPE_DEFULT_BG_COLOR = 0;// 默认的背景颜色
	private int TYPE_SECOND_BG_COLOR = 1;// 另一个背景颜色
	

	public RegionTopAdapter(Context mContext, ArrayList<RegionInfo> list) {
		this.list = list;
		la = LayoutInflater.from(mContext);
	}
	
	public void updateListView(ArrayList<RegionInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public RegionInfo getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {// 决定要哪一种布局，即要返回的type
		return (position %2 == 0) ? TYPE_DEFULT_BG_COLOR : TYPE_SECOND_BG_COLOR;
	}
	
	@Override
	public int getViewTypeCount() {// list里面共有几种类型的布局
		return 2;
	}

	public View getView(int position, View view, ViewGroup paGroup) {
		if (view == null) {
			// 根据position的分别使用不同的布局
			if(position %2 ==0){  
				view = la.inflate(R.layout.mechat_region_item,paGroup, false);  
            }else{  
            	view = la.inflate(R.layout.mechat_region_item_second,paGroup, false);
            }
		}
		
		RegionInfo stRegion = list.get(position);
	
		if (stRegion != null) {
			TextView tvRegionHeader = (TextView) view.findViewById(R.id.tvRegionHeader);
			// The shared row layout contains a header view, and the shortlist hides it on every
			// bind, including rows that are recycled.
			tvRegionHeader.setVisibility(View.GONE);

			final TextView tvRegionText = (TextView) view.findViewById(R.id.tvRegionText);
			tvRegionText.setText(stRegion.getName());
		}

		return view;
	}
}
