/*
 * Supplies a list of CreditsInfo entries to an Android list view and alternates between two row
 * layouts by position parity. updateView swaps in a new list and triggers a redraw. getView
 * inflates a row or reuses one, then fills its product, name and URL text from the entry at that
 * position. The bitmap cache methods pass straight through to the shared MeChatApp instance.
 */
package com.ixvidex.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class CreditsAdpter extends BaseAdapter
{
	private ArrayList<CreditsInfo> lsCredits = null;
	private LayoutInflater layoutInflater = null;

	public CreditsAdpter(Context mContext, ArrayList<CreditsInfo> lsCredits)
	{
		layoutInflater = LayoutInflater.from(mContext);
		this.lsCredits = lsCredits;
	}

	public int getCount()
	{
		// A null list counts as zero rows, so the list view requests no items.
		return lsCredits != null ? lsCredits.size() : 0;
	}

	public CreditsInfo getItem(int position)
	{
		return lsCredits.get(position);
	}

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

	public void updateView(ArrayList<CreditsInfo> lsCredits)
	{
		this.lsCredits = lsCredits;
		// Makes the list view re-query getCount and rebuild its visible rows from the new list.
		this.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	
    @Override
    public int getItemViewType(int position) {
        // Even positions get type 0 and odd positions get type 1. For example, position 5 gives 5
        // % 2 = 1. The list view only hands back recycled rows of the same type, so each layout is
        // reused only for its own parity.
        return position%getViewTypeCount();
    }
    
	public View getView(int position, View view, ViewGroup parent)
	{  
		if (view == null) 
		{
			if(getItemViewType(position) == 0)
				//a difference style here
				view = layoutInflater.inflate(R.layout.mechat_other_credits_item, parent, false);
			else
				//another difference style here
				view = layoutInflater.inflate(R.layout.mechat_other_credits_item_second, parent, false);
		}
		
		final ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		TextView tvProduct = (TextView) view.findViewById(R.id.tvProduct);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvUrl = (TextView) view.findViewById(R.id.tvUrl);

		CreditsInfo evntInfo = lsCredits.get(position);
		// Text is set only when the name or product is non-null; otherwise a recycled row keeps
		// its previous text.
		if (evntInfo.sName == null
				&& evntInfo.sProduct == null)
		{
			Common.LogEx("Event getView error: null");
		} 
		else
		{
			tvName.setText(evntInfo.sName);
			tvProduct.setText(evntInfo.sProduct);
			tvUrl.setText(evntInfo.sUrl);
		}
		return view;
	}
	
	public void removeAllBmp()
	{
		
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() 
	{
        
		public void onClick(View v)
		{
			
		}
		
	};
	 
}
