package com.ixvidex.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.CircleTextView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for the recent-chat list. Rows alternate between two layouts by index parity, the last
 * item is always a blank spacer row, and the adapter itself handles the row menu buttons.
 */
public class RecentAdpter extends BaseAdapter implements View.OnClickListener
{
    private LayoutInflater   layoutInflater;
    private ArrayList<RecentInfo>   lsRecentInfos = new ArrayList<RecentInfo>();
    MechatEntry mechatEntry;
    private int addHeight = 0;
    private RecentInfo selectRecentInfo;
    private interfaceAvatarClick interfaceAvatarClick = null;
    private  BitmapDrawable bmpDrawGroup;
    private  BitmapDrawable bmpDrawFriend;
    private  CircleTransform circleTransform;
    private LruCache<String, Bitmap> mMemoryCache;
    private int TYPE_DEFULT_BG_COLOR = 0;
    private int TYPE_SECOND_BG_COLOR = 1;
    public RecentAdpter(Context mContext, MechatEntry mechatEntry)
    {
    	layoutInflater = LayoutInflater.from(mContext);
    	this.mechatEntry = mechatEntry;
    	lsRecentInfos = MeChatApp.mInstance.getRecentList();
    	if ( lsRecentInfos == null )
    	{
    		lsRecentInfos = new ArrayList<RecentInfo>();
    	}
    	// a trailing placeholder item fills the remaining list height
    	if(lsRecentInfos.size() < 1){
    		RecentInfo recentInfo = new RecentInfo();
			recentInfo.sNumber = "add_content";
			lsRecentInfos.add(recentInfo);
    	}else{
    		// Append only when the last entry is not already the spacer, so building a second
    		// adapter over the same list does not add a second spacer.
    		if(!lsRecentInfos.get(lsRecentInfos.size() - 1).sNumber.equals("add_content")){
    			RecentInfo recentInfo = new RecentInfo();
    			recentInfo.sNumber = "add_content";
    			lsRecentInfos.add(recentInfo);
    		}
    	}
    	
        circleTransform = new CircleTransform();
        // Default avatars are wrapped once here and reused for every row as the Picasso
        // placeholder and error image.
        bmpDrawGroup = new BitmapDrawable(mContext.getResources(),MeChatApp.mInstance.getGroupDefaultBg());
        bmpDrawFriend = new BitmapDrawable(mContext.getResources(),MeChatApp.mInstance.getFriendDefaultBg());
    }
    
    /**
     * Without a callback, avatar taps are not wired and the menu buttons only change the open-menu
     * selection.
     */
    public RecentAdpter(Context mContext, interfaceAvatarClick interfaceAvatarClick, MechatEntry mechatEntry)
    {
    	  this(mContext,mechatEntry);
    	  this.interfaceAvatarClick = interfaceAvatarClick;
    }

    /**
     * Re-reads the recent list from MeChatApp and redraws every row.
     */
    public void UpdateView() 
    {
    	lsRecentInfos = MeChatApp.mInstance.getRecentList();
    	notifyDataSetChanged();
    	return;
	}
    
	@Override
    public int getCount() 
    {
		// The list can be null after UpdateView, because only the constructor replaces a null
		// list.
		return lsRecentInfos != null ? lsRecentInfos.size() : 0;
    }

    @Override
    public RecentInfo getItem(int iPos) 
    {
    	return lsRecentInfos.get(iPos);
    }
    
    @Override
    public long getItemId(int iPos) 
    {
    	return iPos;
    }
    
    /**
     * Emoji bitmaps go through the app-wide memory cache. Taps on emoji in the preview do nothing.
     */
    private EmojiAdpter.OnEmojiBitmp onEmojiBitmp = new EmojiAdpter.OnEmojiBitmp() 
     {
		
		@Override
		public void setBitmap(String sName, Bitmap bmp) 
		{
			MeChatApp.mInstance.addBitmapToMemoryCache(sName, bmp);
		}
		
		@Override
		public Bitmap getBitmap(String sName) 
		{
			return MeChatApp.mInstance.getBitmapFromMemCache(sName);
		}

		@Override
		public void onClick(boolean bLong,View v,String sUrl)
		{
		}
	};
	
	 @Override
     public int getItemViewType(int i){
		 // The type follows index parity, as the two layouts in getView do, so a recycled view
		 // keeps the right background layout. For example, index 3 gives type 1 and the second
		 // layout.
		 return (i % 2==0)?TYPE_DEFULT_BG_COLOR:TYPE_SECOND_BG_COLOR;
	 }
	 
	 @Override
	   public int getViewTypeCount(){
		   return 3;
	   }
    @Override
    public View getView(final int index, View rowView, ViewGroup paGroup) 
    {
    	// Even indexes inflate mechat_recent_item and odd ones mechat_recent_item_second. An empty
    	// tag marks a normal row.
    	if ( rowView == null )
    	{
    		 if(index % 2==0){
    			 rowView = layoutInflater.inflate(R.layout.mechat_recent_item,paGroup,false);
    		 }else{
    			 rowView = layoutInflater.inflate(R.layout.mechat_recent_item_second,paGroup,false);
    		 }
    		rowView.setTag("");
    	}
    	
    	 // A former spacer has a forced height and is invisible, so it is never rebound as a
    	 // normal row; a fresh view is inflated instead.
    	 if( rowView.getTag().equals("flag")){
    		 if(index % 2==0){
    			 rowView = layoutInflater.inflate(R.layout.mechat_recent_item,paGroup,false);
    		 }else{
    			 rowView = layoutInflater.inflate(R.layout.mechat_recent_item_second,paGroup,false);
    		 }
    		 rowView.setTag("");
    	 }
    	 rowView.setVisibility(View.VISIBLE);
    	 // The last index is always drawn as the spacer, which relies on the placeholder being the
    	 // last entry.
    	 if(index == lsRecentInfos.size() - 1){
    		 
    		 ViewGroup.LayoutParams params = rowView.getLayoutParams();
    		 
    		    DisplayMetrics dm = layoutInflater.getContext().getResources().getDisplayMetrics();
                // For example, with 1920 px screen height, headerContentHeight 0 and bottomHeigth
                // 150, contentHeight is 1770. With headerHeight 300, 5 items and density 3,
                // listviewHeight is 300 + 4×240 + 60 = 1320, so the spacer is 450 px.
                int contentHeight = dm.heightPixels + mechatEntry.headerContentHeight - mechatEntry.bottomHeigth;
                int listviewHeight = mechatEntry.headerHeight + ((lsRecentInfos.size() - 1) * Common.dip2px(layoutInflater.getContext(), 80)) + Common.dip2px(layoutInflater.getContext(), 20);
                if ( (contentHeight - listviewHeight) > 0){
                	addHeight = contentHeight - listviewHeight;
                }
                // If the rows already fill the screen, the spacer is 1 px high. One of the two
                // branches always runs, so addHeight never keeps a value from an earlier bind.
                if(contentHeight < listviewHeight || contentHeight == listviewHeight){
                	addHeight = 1;
                }
                params.height = addHeight;
                rowView.setLayoutParams(params);
                // An invisible view still takes up its height. The "flag" tag makes the view get
                // reinflated when it is recycled.
                rowView.setVisibility(View.INVISIBLE);
                rowView.setTag("flag");
    	 }else{
    		Context mContext = rowView.getContext();
    		final CircleImageView imgvRecent = (CircleImageView) rowView.findViewById(R.id.imgvRecent);
 	     	TextView tvRecentName = (TextView)rowView.findViewById(R.id.tvRecentName);
 	     	TextView tvRecentContent = (TextView) rowView.findViewById(R.id.tvRecentContent);
 	     	TextView tvRecentDate = (TextView) rowView.findViewById(R.id.tvRecentDate);
 	     	
 	     	RecentInfo recentInfo = lsRecentInfos.get(index);
 	     	// An entry without a number is only logged, and none of the row's views are updated.
 	     	if ( recentInfo.sNumber == null || recentInfo.sNumber.length() < 1 )
 	     	{
 	     		Common.LogEx( "RecentAdpter getView error: number null" );
 	     	}
 	     	else
 	     	{
 	     		boolean isChannel = MeChatApp.mInstance.isChannelNumber(recentInfo.sNumber);
 	     		TextView tvIsChannel = (TextView)rowView.findViewById(R.id.tvIsChannel);
 	     		if (isChannel)
 	     			tvIsChannel.setVisibility(View.VISIBLE);
 	     		else
 	     			tvIsChannel.setVisibility(View.GONE);
 	     		
 	     		ImageView imgvRecentBlcok = (ImageView)rowView.findViewById(R.id.imgvRecentBlcok);
 	     		MechatEntry.addFriend(recentInfo);

 	     	    FriendInfo friendInfo = recentInfo.friendInfo;
 	     		if (  friendInfo == null  )
 	     		{
 	     			tvRecentName.setText(recentInfo.sNumber);
 	     			imgvRecentBlcok.setVisibility(View.GONE);
 	     		}
 	     		else
 	     		{
 	     			// A positive group channel id shows the channel marker even when
 	     			// isChannelNumber returned false.
 	     			if ( friendInfo.iGroupChannelId > 0 )
 	     				tvIsChannel.setVisibility(View.VISIBLE);
 	     			if ( recentInfo.friendInfo.getName() != null && tvRecentName != null )
 	     			{
 	     				tvRecentName.setText(recentInfo.friendInfo.getName());
 	     			}
 	     			if ( friendInfo.isBlocked() )
 	     				imgvRecentBlcok.setVisibility(View.VISIBLE);
 	     			else
 	     				imgvRecentBlcok.setVisibility(View.GONE);
 	     		}
 	     		
 	     		tvRecentContent.setText("");
 	     		String sText = EmojiAdpter.fixString(recentInfo.sContent,recentInfo.sNameList);
 	     		
 	     		EmojiAdpter.ReplaceEmoji(mContext,sText,tvRecentContent,onEmojiBitmp);
 	     		
 	     		// Only the date is shown, with no time of day.
 	     		String sDate = Common.ParseLongToStrDate(recentInfo.iDate,"MM/dd/yyyy");
 	     		
 	     		tvRecentDate.setText(sDate);
 	     		
 	     		CircleTextView tvUnread = (CircleTextView) rowView.findViewById(R.id.tvUnread);
 	     		
 	     		
 	     		// The listener captures the position at bind time and is replaced on every bind.
 	     		if (interfaceAvatarClick != null){
 	     			imgvRecent.setOnClickListener(new View.OnClickListener() {
 	     				@Override
 						public void onClick(View v) {
 	     				if (interfaceAvatarClick != null)
 	     					interfaceAvatarClick.onAvatarClick(index);
 						}
 					});
 	     		}	     		
 	     		
 	     		boolean isBroadcast = false;
 	     		int iUnread = recentInfo.iUnread;
 	     		// Avatar precedence is event, then tips, then broadcast, then the friend or group
 	     		// icon.
 	     		if ( MeChatApp.mInstance.isEventNumber(recentInfo.sNumber) )
 	     		{
 	     			imgvRecent.setImageKeepOld(MeChatApp.mInstance.getMusicEventBg());
 	     			tvRecentName.setText(MeChatApp.mInstance.getEventName());
 	     		}
 	     		else if( MeChatApp.mInstance.isTipsNumber(recentInfo.sNumber) )
 	     		{
 	     			imgvRecent.setImageKeepOld(MeChatApp.mInstance.getTipsEventBg());
 	     			tvRecentName.setText(MeChatApp.mInstance.getTipsName());
 	     		}
 	     		else if (BroadcastListAdpter.BroadcastInfo.isBroadcast(recentInfo.sNumber))
 	     		{
 	     			isBroadcast = true;
 	     			imgvRecent.setImageResource(R.drawable.icon_broadcast_select);
 	     		} 
 	     		else
 	     		{
 	     			String sIcon = null;
 	     			if ( friendInfo != null )
 	     			{
 	     				// A friend uses its icon only when an icon name is set. A group uses its
 	     				// icon if it is a channel and its banner otherwise. Every other case gets
 	     				// no URL and falls back to a local bitmap.
 	     				if ( friendInfo.isFriend() && friendInfo.getIconOnlyName() != null && friendInfo.getIconOnlyName().length() > 0 )
 	     				{
 	     					sIcon = friendInfo.getIcon();
 	     				}
 	     				else if ( friendInfo.isGroup() )
 	     				{
 	     					if ( friendInfo.iGroupChannelId > 0 )
 	     					{
 	     						sIcon = friendInfo.getIcon();
 	     					}
 	     					else
 	     					{
 	     						sIcon = friendInfo.getBanner();
 	     					}
 	     				}
 	     			}
 	     			if ( TextUtils.isEmpty(sIcon) )
 	     			{
 	     				Bitmap bmp;
 	     				if ( MeChatApp.mInstance.isGroupNumber(recentInfo.sNumber) )
 	     				{
 	     					bmp = MeChatApp.mInstance.getGroupDefaultBg();
 	     				}
 	     				else
 	     				{
 	     					// Contact photos are cached under "system_phone_" plus the number, so
 	     					// device contacts are not queried on every bind. A null result is not
 	     					// cached and is looked up again on the next bind.
 	     					String sKey = "system_phone_"+recentInfo.sNumber;
 	     					bmp = MeChatApp.mInstance.getBitmapFromMemCache(sKey);
 	     					if ( bmp == null )
 	     					{
 	     						bmp = Common.getFriendContactIcon(rowView.getContext(), recentInfo.friendInfo);
 	     						if ( bmp != null )
 	     						{
 	     							MeChatApp.mInstance.addBitmapToMemoryCache(sKey, bmp);
 	     						}
 	     					}
 	     					if ( bmp == null )
 	     					{
 	     						bmp = MeChatApp.mInstance.getFriendDefaultBg();
 	     					}
	     				}
 	     				
 	     				Picasso.with(rowView.getContext()).cancelRequest(imgvRecent);
 	     				imgvRecent.setImageBitmap(bmp);
 	     			}
 	     			else
 	     			{
 	     				BitmapDrawable bmpDraw = null;
 	     				if ( MeChatApp.mInstance.isGroupNumber(recentInfo.sNumber) )
 	     				{
 	     					bmpDraw = bmpDrawGroup;
 	     				}
 	     				else
 	     				{
 	     					bmpDraw = bmpDrawFriend;
 	     				}
 	     				// Cancels any pending load on this recycled view, so an older row's icon
 	     				// cannot land here after the new one.
 	     				Picasso.with(rowView.getContext()).cancelRequest(imgvRecent);
 	     				// The icon is center-cropped to 300×300, then made circular.
 	     				Picasso.with(mContext).load(sIcon).centerCrop().resize(300, 300).placeholder(bmpDraw).error(bmpDraw).transform(circleTransform).into(imgvRecent);
 	     			}
 	     		}
 	     		
 	     		// Zero or negative counts hide the badge.
 	     		if ( iUnread > 0 )
 	     		{
 	     			tvUnread.setText(String.valueOf(iUnread));
 	     			tvUnread.setVisibility(View.VISIBLE);
 	     		}
 	     		else
 	     		{
 	     			tvUnread.setVisibility(View.GONE);
 	     		}
 	     		
 	     		LinearLayout lyRecentMenu = (LinearLayout) rowView.findViewById(R.id.lyRecentMenu);
 	     		LinearLayout lyContent = (LinearLayout) rowView.findViewById(R.id.lyContent);
 	     		Button btnMenuPopu = (Button) rowView.findViewById(R.id.btnMenuPopu);
 	     		
 	     		lyRecentMenu.setVisibility(View.GONE);
 	     		lyRecentMenu.setVisibility(View.VISIBLE);
 	     		lyContent.setVisibility(View.VISIBLE);
 	     		btnMenuPopu.setVisibility(View.VISIBLE);
 	     		// The menu button is INVISIBLE rather than GONE, so it keeps its space in the row.
 	     		if ( MeChatApp.mInstance.isSpecailNumber(recentInfo.sNumber) || 
 	     			 MeChatApp.mInstance.isLifeStyleNum(recentInfo.sNumber) )
 	     		{ // 并不是朋友，不用设置
 	     			lyRecentMenu.setVisibility(View.GONE);
 	     			lyContent.setVisibility(View.VISIBLE);
 	     			btnMenuPopu.setVisibility(View.INVISIBLE);
 	     		} 
 	     		else
 	     		{
 	     			// Only the row whose number matches selectRecentInfo shows its menu. Matching
 	     			// is by number, not by object, so the selection survives a list reload.
 	     			if ( selectRecentInfo != null && selectRecentInfo.sNumber.equals(recentInfo.sNumber) )
 	     			{
 	     				lyRecentMenu.setVisibility(View.VISIBLE);
 	     				lyContent.setVisibility(View.GONE);
 	     				Common.setBackground(btnMenuPopu, rowView.getContext().getResources().getDrawable(R.drawable.mechat_btn_menu_up));
 	     			}
 	     			else
 	     			{
 	     				lyRecentMenu.setVisibility(View.GONE);
 	     				lyContent.setVisibility(View.VISIBLE);
 	     				Common.setBackground(btnMenuPopu, rowView.getContext().getResources().getDrawable(R.drawable.mechat_btn_menu_down));
 	     			}
 	     		}
 	     		
 	     		// Each menu button carries its RecentInfo as the tag, which onClick reads back.
 	     		btnMenuPopu.setOnClickListener(this);
 	     		btnMenuPopu.setTag(recentInfo);
 	     		
 	     		Button btnMenuBlock = (Button) rowView.findViewById(R.id.btnMenuBlock);
 	     		btnMenuBlock.setOnClickListener(this);
 	     		btnMenuBlock.setTag(recentInfo);
 	     		
 	     		Button btnMenuTran = (Button) rowView.findViewById(R.id.btnMenuTran);
 	     		btnMenuTran.setOnClickListener(this);
 	     		btnMenuTran.setTag(recentInfo);
 	     		
 	     		TextView tvDivision1 = (TextView)rowView.findViewById(R.id.tvDivision1);
 	     		TextView tvDivision2 = (TextView)rowView.findViewById(R.id.tvDivision2);
 	     		
 	     		// Channels and broadcasts keep only the delete button.
 	     		if ( isChannel  )
 	     		{
 	     			tvDivision1.setVisibility(View.GONE);
 	     			tvDivision2.setVisibility(View.GONE);
 	     			btnMenuBlock.setVisibility(View.GONE);
 	     			btnMenuTran.setVisibility(View.GONE);
 	     		}
 	     		else if( isBroadcast ) 
 	     		{
 	     			tvDivision1.setVisibility(View.GONE);
 	     			tvDivision2.setVisibility(View.GONE);
 	     			btnMenuBlock.setVisibility(View.GONE);
 	     			btnMenuTran.setVisibility(View.GONE);
 	     		}
 	     		else 
 	     		{
 	     			tvDivision1.setVisibility(View.VISIBLE);
 	     			tvDivision2.setVisibility(View.VISIBLE);
 	     			if(recentInfo.friendInfo != null){
 	     				btnMenuBlock.setVisibility(View.GONE);
 	     				// The block label switches between forbid and unforbid according to
 	     				// isBlocked. The translate button uses the selected colour when
 	     				// auto-translate is on.
 	     				if(recentInfo.friendInfo.isBlocked()){
 	     					btnMenuBlock.setText(R.string.STR_FORUNBID);
 	     				}
 	     				else{
 	     					btnMenuBlock.setText(R.string.STR_FORBID);
 	     				}
 	     				
 	     				btnMenuBlock.setVisibility(View.VISIBLE);
 	     				
 	     				btnMenuTran.setVisibility(View.GONE);
 	     				if(recentInfo.friendInfo.isAuto()){
 	     					btnMenuTran.setText(R.string.STR_TRANSLATED);
 	     					btnMenuTran.setTextColor(mContext.getResources().getColor(R.color.COLOR_AUTO_TRAS_SEL));
 	     				}
 	     				else{
 	     					btnMenuTran.setText(R.string.STR_TRANSLATE);
 	     					btnMenuTran.setTextColor(mContext.getResources().getColor(R.color.COLOR_WHITE));
 	     				}
 	     				btnMenuTran.setVisibility(View.VISIBLE);

 	     			}
 	     			else{
 	     				btnMenuBlock.setText(R.string.STR_FORBID);
 	     				btnMenuTran.setText(R.string.STR_TRANSLATE);
 	     				btnMenuTran.setTextColor(mContext.getResources().getColor(R.color.COLOR_WHITE));
 	     			}
 	     		}
 	     		Button btnMenuDel = (Button) rowView.findViewById(R.id.btnMenuDel);
 	     		btnMenuDel.setOnClickListener(this);
 	     		btnMenuDel.setTag(recentInfo);
 	     	}
    	 }
    	return rowView;
    }

	@Override
	public void onClick(View v)
	{
		Object obj = v.getTag();
		// Clicks from views whose tag is not a RecentInfo are ignored.
		if ( obj instanceof RecentInfo)
		{
			RecentInfo r = (RecentInfo) obj;
			switch ( v.getId() )
			{
			case R.id.btnMenuPopu:
				// Tapping the open row's button closes its menu. Tapping another row opens that
				// row's menu and closes the previous one.
				if ( selectRecentInfo != null && selectRecentInfo.sNumber.equals(r.sNumber) )
				{
					selectRecentInfo = null;
				} 
				else 
				{
					selectRecentInfo = r;
				}
				notifyDataSetChanged();
				break;
			// onMenuClick codes: 0 is block, 1 is translate, 2 is delete.
			case R.id.btnMenuBlock:
				selectRecentInfo = null;
				if (interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(0,r);
				break;
			case R.id.btnMenuTran:
				selectRecentInfo = null;
				notifyDataSetChanged();
				if (interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(1, r);
				break;
			case R.id.btnMenuDel:
				selectRecentInfo = null;
				notifyDataSetChanged();
				if (interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(2, r);
				break;
			}
		}
		
	}
}
