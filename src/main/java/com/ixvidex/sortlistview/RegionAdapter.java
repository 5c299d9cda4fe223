/*
 * Adapts RegionInfo items to rows of the main country list, alternating between two row layouts by
 * even and odd position. Each row shows the name and a letter header taken from the first
 * character of its sort letters. The header appears only where that letter differs from the
 * previous row's, which relies on the list being sorted by that letter. updateListView swaps the
 * backing list, for example for a filtered one, and refreshes the view.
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

public class RegionAdapter extends BaseAdapter {
	private ArrayList<RegionInfo> list = null;
	public int cur_index;
	private LayoutInflater la;
	private int TYPE_DEFULT_BG_COLOR = 0;// 默认的背景颜色
	private int TYPE_SECOND_BG_COLOR = 1;// 另一个背景颜色
	
	
	public RegionAdapter(Context mContext, ArrayList<RegionInfo> list) {
		this.list = list;
		la = LayoutInflater.from(mContext);
	}
	
	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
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
		// Must agree with the layout choice in getView, so a recycled view always comes from a row
		// using the same layout.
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
			tvRegionHeader.setText(String.valueOf(stRegion.getSortLetters().charAt(0)));
			
			TextView tvRegionText = (TextView) view.findViewById(R.id.tvRegionText);
			tvRegionText.setText(stRegion.getName());
			
			// The char is widened to its int code, so "M" becomes 77, and compared with the
			// previous row's first char.
			int section = stRegion.getSortLetters().charAt(0);
			if (getPositionForSection(position, section)) {
				tvRegionHeader.setVisibility(View.VISIBLE);
				
			} else {
				tvRegionHeader.setVisibility(View.GONE);
			}
		}

		return view;
	}
	

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getFirstPosition(int section) {
		// Does a linear scan of the current list. Indexes are adapter positions, not counting any
		// list header.
		int iCount = getCount();
		for (int i = 0; i < iCount; i++) {
			int sortStr = getItem(i).getSortLetters().charAt(0);
			if (sortStr == section) {
				return i;
			}
		}

		return -1;
	}
	
	// true when the item at position starts a new letter section
	public boolean getPositionForSection(int position, int section) {
		// Position 0 always starts a section. After that, a row with "C" that follows one with "B"
		// shows its header, while a "B" row that follows a "B" row hides it.
		if (position == 0) {
			return true;
		}
		
		String sortStr = getItem(position - 1).getSortLetters();
		int firstChar = sortStr.charAt(0);

        if (firstChar == section) {
           return false;
        }
        
        return true;
	}
}
