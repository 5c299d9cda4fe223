/*
 * Adapter for a list of location rows where at most one row is the current pick. Each row shows
 * the item's location and sAddress fields, plus a check box that is visible and ticked only on the
 * selected item. The selection starts as the first item. It can be moved with setSelectItem or by
 * the row's check-box click listener, which reads the item back from the box's tag. Each change
 * calls notifyDataSetChanged so every row redraws its box.
 */
package com.ixvidex.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvidex.mechat.GovernmentLocationActivity.LocationItem;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class ShareLocationAdpter extends BaseAdapter {

	/**
	 * Same list object the caller passed in, stored without copying, so clear() empties the
	 * caller's list too.
	 */
	private ArrayList<LocationItem> lsItem = null;
	private LayoutInflater layoutInflater = null;
	/**
	 * Compared by reference in getView, so an equal but distinct LocationItem is not shown as
	 * selected.
	 */
	private LocationItem locationItemSelect = null;
	
	/**
	 * The list must hold at least one item, since the first one becomes the initial selection
	 * through get(0).
	 */
	public ShareLocationAdpter(Context context,
			ArrayList<LocationItem> lsItem) {
		this.lsItem = lsItem;
		layoutInflater = LayoutInflater.from(context);
		
		locationItemSelect = lsItem.get(0);
		
	}
	
	public void refersh(ArrayList<LocationItem> lsItem)
	{
		this.lsItem = lsItem;
		// A new list always resets the selection to its first item, dropping any earlier pick.
		locationItemSelect = lsItem.get(0);
		notifyDataSetChanged();
	}
	
	public void clear()
	{
		lsItem.clear();
		locationItemSelect = null;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return lsItem.size();
	}

	@Override
	public LocationItem getItem(int position) {
		return lsItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions, so they are not stable across refersh.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.mechat_share_location_item, null);
		}
		LocationItem locationItem = lsItem.get(position);		
		TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
		TextView tvDistance = (TextView)convertView.findViewById(R.id.tvDistance);		
		tvName.setText(locationItem.location);
		tvDistance.setText(locationItem.sAddress);
		CheckBox chSelect = (CheckBox)convertView.findViewById(R.id.chSelect);	
		// The box is shown only on the selected row; every other row hides it with GONE so it
		// takes no space.
		if(locationItemSelect != null && locationItemSelect == locationItem)
		{
			chSelect.setChecked(true);
			chSelect.setVisibility(View.VISIBLE);
		}
		else
		{
			chSelect.setChecked(false);
			chSelect.setVisibility(View.GONE);
		}
		chSelect.setOnClickListener(onClickListener);		
		// The tag links the box back to its row item for the click listener below.
		chSelect.setTag(locationItem);
		return convertView;
	}

	public void setSelectItem(LocationItem locationItem)
	{
		locationItemSelect = locationItem;
		notifyDataSetChanged();
	}
	
	public LocationItem getSelectItem()
	{
		return locationItemSelect;
	}   
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v instanceof CheckBox)
			{
				CheckBox chk = (CheckBox)v;
				// Forces the box back to ticked, since a click on a ticked check box would
				// otherwise untick it.
				chk.setChecked(true);
				Object object = chk.getTag();
				if(object != null && object instanceof LocationItem)
				{
					locationItemSelect = (LocationItem)object;
					notifyDataSetChanged();
				}
				
			}
		}
	};
}
