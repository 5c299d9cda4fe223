/*
 * A list adapter that shows one row per friend with a checkbox, where at most one row is selected
 * at a time. The selected position is kept in iSelIndex. Row clicks, checkbox changes and
 * setSelect all write it, and getSelectItem reads it back as a FriendInfo. Avatars are first
 * looked up in the app-wide bitmap memory cache by the friend's icon name. On a miss the bitmap is
 * loaded through Common.getFriendBitmap, and if that also fails the app's default friend
 * background is used.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class GroupExitAdminAdapter extends BaseAdapter
{
	public GroupExitAdminAdapter(Context mContext, ArrayList<FriendInfo> list)
	{
		this.list = list;
		layoutInflater = LayoutInflater.from(mContext);
	}

	public ArrayList<FriendInfo> getFriendList()
	{
		return list;
	}
	
	public void refresh()
	{
		notifyDataSetChanged();
	}

	public void updateListView(ArrayList<FriendInfo> arr)
	{
		list = arr;
		notifyDataSetChanged();
	}
	
	/**
	 * The list is refreshed only when the index actually changes. Assigning a new index replaces
	 * any earlier choice, so only one row stays checked.
	 */
	public void setSelect(int index)
	{
		if(index != iSelIndex)
			notifyDataSetChanged();
		
		iSelIndex = index;
	}
	
	public FriendInfo getSelectItem()
	{
		FriendInfo stInfo = null;
		
		// Out-of-range indexes give null. For example, with a list of 3 items an index of 3
		// returns null, and so does a stale index left over after updateListView installs a
		// shorter list.
		if(iSelIndex >= 0 && iSelIndex <= list.size()-1)
		{
			stInfo = list.get(iSelIndex);
		}
		
		return stInfo;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public FriendInfo getItem(int position)
	{
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ArrayList<FriendInfo> list = null;
	private LayoutInflater layoutInflater;
	/**
	 * -1 means nothing is selected. Every other value is a row position as passed to getView.
	 */
	private int iSelIndex = -1;
	
	public Bitmap bmpDefault;
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}
	
	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	/**
	 * One listener is shared by all rows. It recovers the row position from the tag that getView
	 * puts on the row background.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			setSelect(index);
		}
		
	};

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		
			if(view == null)
			{
				// A recycled row view is reused as is, so every child view's state is set again
				// below for the current position.
				view = layoutInflater.inflate(R.layout.mechat_friend_item, paGroup, false);
			}
			
			FriendInfo stFriendInfo = null;
			if(list != null)
				stFriendInfo = list.get(position);
			
			if(stFriendInfo != null)
			{
				LinearLayout itembg = (LinearLayout)view.findViewById(R.id.itembg);
				itembg.setBackgroundColor(view.getContext()
						.getResources().getColor(R.color.COLOR_WHITE));
				itembg.setOnClickListener(onClickListener);
				itembg.setTag(position);
				
				
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setVisibility(View.VISIBLE);
				// The previous listener is removed before setChecked. Otherwise rebinding a
				// recycled row would fire the old row's listener and change iSelIndex.
				checkBox.setOnCheckedChangeListener(null);
				if(iSelIndex == position)
				{
					checkBox.setChecked(true);
				}else
				{
					checkBox.setChecked(false);
				}
				
				checkBox.setTag(position);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The position is read from the tag, not captured, so the listener works
						// for whichever row this view currently shows.
						int index = (Integer) buttonView.getTag();
						// Checking another row moves the selection and redraws so the old row
						// unchecks. For example, with iSelIndex 2, checking row 5 sets it to 5.
						// Unchecking the selected row resets it to -1, and unchecking any other
						// row changes nothing.
						if (isChecked) {
							if (iSelIndex != index)
							{
								notifyDataSetChanged();
							}
							iSelIndex = index;
						}
						else if (iSelIndex == index)
						{
							iSelIndex = -1;
							notifyDataSetChanged();
						}
					}
				});
				
				CircleImageView imgvFriend = (CircleImageView)view.findViewById(R.id.imgvFriend);
				Bitmap bmp = null;
				
				String sName = stFriendInfo.getIconOnlyName();
				if(sName != null && sName.length() > 0)
				{
					bmp = getBitmapFromMemCache(sName);
					// A cached bitmap that has already been recycled cannot be drawn. It is
					// evicted and reloaded below.
					if (bmp != null && bmp.isRecycled())
					{
						MeChatApp.mInstance.removeBitmap(sName);
						bmp = null;
					}
				}
				
				if(bmp == null)
				{
					bmp = Common.getFriendBitmap(view.getContext(), stFriendInfo, false);

					// Only a bitmap that was actually loaded is stored under the icon name. The
					// shared default background is never cached.
					if(bmp == null)
					{
						bmp = MeChatApp.mInstance.getFriendDefaultBg();
					}
					else
					{
						addBitmapToMemoryCache(sName, bmp);
					}
				}
				
				imgvFriend.setImageKeepOld(bmp);
				
				ImageView imgvZippi = (ImageView)view.findViewById(R.id.imgvZippi);
				imgvZippi.setVisibility(View.GONE);

				ImageView imgvDelete = (ImageView)view.findViewById(R.id.imgvDelete);
				imgvDelete.setVisibility(View.GONE);
				
				TextView tvAdmin = (TextView)view.findViewById(R.id.tvAdmin);
				tvAdmin.setVisibility(View.GONE);
				
				ImageView imgvBlock = (ImageView)view.findViewById(R.id.imgvBlock);
				imgvBlock.setVisibility(View.GONE);
				
				TextView tvFriend = (TextView)view.findViewById(R.id.tvFriend);
				tvFriend.setText(stFriendInfo.getName());
				
				TextView tvFriendHeader = (TextView)view.findViewById(R.id.tvFriendHeader);
				tvFriendHeader.setVisibility(View.GONE);
				
				TextView tvFriendIndo = (TextView)view.findViewById(R.id.tvFriendIndo);
				tvFriendIndo.setVisibility(View.VISIBLE);
				
				String sStatus = stFriendInfo.getSignature();
				// A missing or empty signature falls back to a fixed string resource.
				if(sStatus != null && sStatus.length() > 0)
				{
					tvFriendIndo.setText(sStatus);
				}
				else
				{
					tvFriendIndo.setText(R.string.STR_LETS_ZIP_NOW);
				}
			}
			
			return view;
	}
	
	/**
	 * Recycles the cached bitmap for the key and then evicts it, so getView reloads it the next
	 * time that key is needed.
	 */
	public void removeBmp(String sNumber)
	{
		Bitmap bmp = getBitmapFromMemCache(sNumber);
		if (bmp != null) {
			bmp.recycle();
			MeChatApp.mInstance.removeBitmap(sNumber);
		}
	}
	
	public void removeAllBmp()
	{
	}
}
