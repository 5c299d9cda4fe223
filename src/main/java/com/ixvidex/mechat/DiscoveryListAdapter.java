/*
 * Adapter that shows discovery items two to a row, with item 2p on the left of row p and item 2p+1
 * on the right. Each bound GifMovieView is passed to the DiscoveryListHandle's addImage when it is
 * bound and again whenever the view calls back through inGif. Clicks go to addClick, and each
 * clicked view carries its item as its tag. The left item's flag pauses or resumes both GIFs in
 * its row.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvidex.costom.GifMovieView;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class DiscoveryListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater flateInflater = null;
	private ArrayList<DiscoveryPagerInfo> list;
	DiscoveryListHandle discoveryListHandle;

	public DiscoveryListAdapter(Context context, ArrayList<DiscoveryPagerInfo> list,DiscoveryListHandle discoveryListHandle) {
		this.context = context;
		this.list = list;
		flateInflater = LayoutInflater.from(context);
		this.discoveryListHandle = discoveryListHandle;
	}

	public void update(ArrayList<DiscoveryPagerInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (list != null && list.size() != 0) {
			// The row count rounds up: 5 items give 2 + 1 = 3 rows, and 4 items give 2 rows.
			if (list.size() % 2 == 0) {
				return list.size() / 2;
			} else {
				return (list.size() / 2) + 1;
			}
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (list != null && list.size() != 0) {
			// Returns only the left item of the row.
			return list.get(position * 2);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Callback given to each GifMovieView; it forwards the view to the handle only when a handle
	 * is set.
	 */
	GifMovieView.interfaceSetGif inGif  = new GifMovieView.interfaceSetGif() {
		
		@Override
		public void addGif(View v) {
			if(discoveryListHandle!=null){
				discoveryListHandle.addImage(v);
			}
			
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiscoveryPagerInfo discovery_right;// 显示在右边的按钮的信息
		DiscoveryPagerInfo discovery_left;// 显示在左边的按钮的信息
		GifMovieView left;// 显示在左边的按钮
		GifMovieView right;
		TextView tv_right;
		TextView tv_left;
		if (convertView == null) { 
			convertView = flateInflater.inflate(R.layout.layout_discovery_listitem, null);
		}
		left = (GifMovieView) convertView.findViewById(R.id.discovery_left);
		right = (GifMovieView) convertView.findViewById(R.id.discovery_right);
		tv_left = (TextView) convertView.findViewById(R.id.tv_left);
		tv_right = (TextView) convertView.findViewById(R.id.tv_right);
		discovery_left = list.get(position * 2);
		left.setTag(discovery_left);
		tv_left.setText(discovery_left.title);
		// Only the left item's flag is read, so the right view always follows the left item's
		// paused state.
		if(list.get(position * 2).flag){
			left.setPaused(true);
			right.setPaused(true);
		}else{
			left.setPaused(false);
			right.setPaused(false);
		}
		
		// The right view is bound only when index 2p+1 exists; otherwise it is hidden and its
		// text, tag and click listener are cleared.
		if (position * 2 + 1 < list.size()) {// 如果Item的右边还有数据，就把数据显示出来，没有就不显示
			right.setVisibility(View.VISIBLE);
			tv_right.setVisibility(View.VISIBLE);
			discovery_right = list.get(position * 2 + 1);
			right.setTag(discovery_right);
			tv_right.setText(discovery_right.title);
			right.setOnClickListener(this);
			discoveryListHandle.addImage(right);
			right.setInterfaceSetGif(inGif);
		} else {
			right.setVisibility(View.INVISIBLE);
			tv_right.setVisibility(View.INVISIBLE);
			tv_right.setText("");
			right.setTag(null);
			right.setOnClickListener(null);
		}
		// The left listener is set on every bind, because a recycled row may hold a left view from
		// any position.
		left.setOnClickListener(this);
		discoveryListHandle.addImage(left);
		left.setInterfaceSetGif(inGif);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The clicked view carries its DiscoveryPagerInfo as its tag, set in getView; a hidden
		// right view has no listener and so never reaches this.
		discoveryListHandle.addClick(v);
	}
	
	public interface DiscoveryListHandle {
		void addClick(View v);
		void addImage(View v);
	}

}
