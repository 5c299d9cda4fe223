/*
 * Supplies the rows of a side menu: six fixed entries, each an icon drawable id paired by index
 * with a label string id. getView reuses the row layout, sets the label, hides the unread badge
 * and picks the icon. For the group chat entry, when a positive width is set and the app reports
 * pending invitations, it shows a layered icon with a dot. setSelect and updateWidth store state
 * and redraw the list; the selected position is only stored and returned, and getView does not
 * draw it.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CircleTextView;
import com.ixvidex.talk1.R;

public class RightMenuAdpter extends BaseAdapter{
	private int iSel = 0;
	/**
	 * Icon ids by row. getCount uses this array's length, so strResList needs an entry at every
	 * index here, in the same order.
	 */
	private final int[] imageResList={
			R.drawable.icon_invite_friend,
			R.drawable.icon_grpchat,
			R.drawable.icon_channel_setting,
			R.drawable.icon_setting,
			R.drawable.icon_support,
			R.drawable.icon_broadcast,
			};
	
	private final int[] strResList={
			R.string.STR_INVITE_FRIEND,
			R.string.STR_MANAGE_FRIENDS,
			R.string.STR_CHANNEL_SETTING,
			R.string.STR_CHAT_SETTING,
			R.string.STR_FEEDBACK,
			R.string.STR_BROADCAST_LIST,
			};
	
	private LayoutInflater la;
	private ImageView imgvMenuItem;
	private LayerDrawable layerNewBigDrawable;
	/**
	 * Width in pixels used to size the layered group chat icon. Zero or less keeps the plain icon.
	 */
	private int iWidth = 0 ;
	public RightMenuAdpter(Context mContext,int iWidth){
		 la = LayoutInflater.from(mContext);
		 this.iWidth = iWidth;
	}
	 public void updateWidth(int iWidth){
		 this.iWidth = iWidth;
		 notifyDataSetChanged();
	 }
	 public void setSelect(int iPos){
		 iSel = iPos;
		 notifyDataSetChanged();
	 }
	 
	 public int getSelect(){
		return iSel;
	 }

	@Override
	public int getCount() {
		return imageResList.length;
	}


	/**
	 * Returns the row's drawable resource id boxed as an Integer, the same value getItemRes
	 * returns.
	 */
	@Override
	public Object getItem(int position) {
		return imageResList[position];
	}
	public int getItemRes(int position){
		return imageResList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup paGroup) {
		if (view == null) {
			view = la.inflate(R.layout.mechat_right_menu_item, paGroup, false);
		}
		TextView tvMenuItem=(TextView) view.findViewById(R.id.tvMenuItem);
		tvMenuItem.setText(strResList[position]);
		CircleTextView menulist_unread = (CircleTextView)view.findViewById(R.id.menulist_unread);
		ImageView imgvMenuItem = (ImageView) view.findViewById(R.id.imgvMenuItem);
		// Rows are matched by icon id, not position, so the dot logic follows the group chat icon
		// if the arrays are reordered.
		if(imageResList[position] == R.drawable.icon_grpchat){
			if(iWidth>0)
			{
				// A count of zero shows the plain icon; any other value, including a negative one,
				// shows the dotted icon.
				int iNum = MeChatApp.mInstance.getInviteNewNum();
				if(iNum == 0)
				{
					imgvMenuItem.setImageResource(imageResList[position]);
				}else
				{
					initLayerNewMax(view.getContext());
					imgvMenuItem.setImageDrawable(layerNewBigDrawable);
				}
			}else
				imgvMenuItem.setImageResource(imageResList[position]);
		}
		else
			imgvMenuItem.setImageResource(imageResList[position]);
		menulist_unread.setVisibility(View.GONE);
		return view;
	}
	// Builds the group chat icon with an unread dot overlaid near its top-right corner
	private void initLayerNewMax(Context context)
	{
		float bigGrpWidth,bigGrpMarginLeft,bigGrpMarginTop;
		float icWidth,icheight;
		int iRight,iBottom;
		// Built on first need only and then reused, so its insets come from the width at that
		// moment.
		if(layerNewBigDrawable==null)
		{
			// Dividing by 70 and multiplying back yields the width as a float, and the offsets
			// below are fractions of it in 70ths. For a width of 140: left inset 140-56=84, top
			// 32, dot size 32, right inset 140-(84+32)=24, bottom 140-(32+32)=76. That gives a
			// 32-pixel dot 24 pixels in from the right edge and 32 down from the top.
			bigGrpWidth=iWidth/70f;
			bigGrpWidth=70*bigGrpWidth;
			
			Resources resources = context.getResources();
			Drawable drawables[] = new Drawable[2];
			drawables[0] = resources.getDrawable(R.drawable.icon_grpchat);
			drawables[1] = resources.getDrawable(R.drawable.mechat_unread_oval_white);
			
			bigGrpMarginLeft=bigGrpWidth-28*bigGrpWidth/70f;
			bigGrpMarginTop=16f*bigGrpWidth/70f;
			icWidth=16f*bigGrpWidth/70f;
			icheight=icWidth;
			iRight=(int) (bigGrpWidth-(bigGrpMarginLeft+icWidth));
			iBottom=(int) (bigGrpWidth-(bigGrpMarginTop+icheight));
			layerNewBigDrawable = new LayerDrawable(drawables);
			// Layer 1 is the dot; these insets shrink its bounds inside the icon's bounds.
			layerNewBigDrawable.setLayerInset(1, (int)bigGrpMarginLeft, (int) bigGrpMarginTop, iRight, iBottom);
		}
	}
}
