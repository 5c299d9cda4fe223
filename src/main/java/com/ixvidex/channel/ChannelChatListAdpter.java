package com.ixvidex.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.CircleTextView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.talk1.R;
import com.ixvidex.user.EmojiAdpter;
import com.ixvidex.user.RecentInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChannelChatListAdpter extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater inflater;
	private ArrayList<RecentInfo> lsRecentInfos = new ArrayList<RecentInfo>();
	private RecentInfo selectRecentInfo;
	private interfaceAvatarClick interfaceAvatarClick = null;
	private int TYPE_DEFULT_BG_COLOR = 0,TYPE_SECOND_BG_COLOR = 1;
	private CircleTransform circleTransform;
	private BitmapDrawable bmpDrawFriend;
    /**
     * Emoji bitmaps are stored in and read from the app-wide memory cache.
     */
    private EmojiAdpter.OnEmojiBitmp onEmojiBitmp = new EmojiAdpter.OnEmojiBitmp() {

		@Override
		public void setBitmap(String sName, Bitmap bmp) {
			addBitmapToMemoryCache(sName, bmp);
		}

		@Override
		public Bitmap getBitmap(String sName) {
			return getBitmapFromMemCache(sName);
		}

		@Override
		public void onClick(boolean bLong, View view, String sUrl) {
		}
	};

	public ChannelChatListAdpter(Context mContext,
			ArrayList<RecentInfo> lsRecentInfos, interfaceAvatarClick interfaceAvatarClick) {
		inflater = LayoutInflater.from(mContext);
		this.lsRecentInfos = lsRecentInfos;
		if (lsRecentInfos == null) {
			new ArrayList<RecentInfo>();
		}
		this.interfaceAvatarClick = interfaceAvatarClick;
		circleTransform = new CircleTransform();
		bmpDrawFriend = new BitmapDrawable(mContext.getResources(), MeChatApp.mInstance.getFriendDefaultBg());
		
	}
	/**
	 * Keeps the given list itself, so later changes to that list show up on the next redraw.
	 */
	public void UpdateView(ArrayList<RecentInfo> lsRecentInfos) {
		this.lsRecentInfos = lsRecentInfos;
		notifyDataSetChanged();
	}	

	@Override
	public int getCount() {
		// A null list counts as zero rows. getItem and getView still index the list directly.
		return lsRecentInfos != null ? lsRecentInfos.size() : 0;
	}

	@Override
	public RecentInfo getItem(int position) {
		return lsRecentInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }

	/**
	 * Rows alternate between two layouts by position parity. Recycled views only return for the
	 * same type, so the parity-based inflate in getView stays consistent with this;
	 * getViewTypeCount must stay 2.
	 */
	@Override
	public int getItemViewType(int position) {
		return position % 2 == 0 ? TYPE_DEFULT_BG_COLOR: TYPE_SECOND_BG_COLOR;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup paGroup) {
		if(view == null){
			if(position % 2 == 0){
				view = inflater.inflate(R.layout.mechat_recent_item, paGroup, false);
			}else
				view = inflater.inflate(R.layout.mechat_recent_item_second, paGroup, false);
		}
		
		Context context = view.getContext();
		CircleImageView imgvRecent = (CircleImageView) view
				.findViewById(R.id.imgvRecent);
		TextView tvRecentName = (TextView) view.findViewById(R.id.tvRecentName);
		TextView tvRecentContent = (TextView) view
				.findViewById(R.id.tvRecentContent);
		TextView tvRecentDate = (TextView) view.findViewById(R.id.tvRecentDate);
		RecentInfo recentInfo = lsRecentInfos.get(position);
		
		// An entry with an empty sNumber is logged and its row returned without binding.
		if (recentInfo.sNumber == null
				|| recentInfo.sNumber.length() < 1) {
			Common.LogEx("RecentAdpter getView error: number null");
			return view;
		}
		TextView tvIsChannel = (TextView) view.findViewById(R.id.tvIsChannel);
		tvIsChannel.setVisibility(View.GONE);
		
		ImageView imgvRecentBlcok = (ImageView) view
				.findViewById(R.id.imgvRecentBlcok);
		FriendInfo friendInfo = recentInfo.friendInfo;
		if (friendInfo == null) {
			tvRecentName.setText(recentInfo.sNumber);
			imgvRecentBlcok.setVisibility(View.GONE);
		} else {
			if (recentInfo.friendInfo.getName() != null) {
				if (tvRecentName != null)
					tvRecentName.setText(recentInfo.friendInfo
							.getName());
					
			}
			if (friendInfo.isBlocked() == true) {
				imgvRecentBlcok.setVisibility(View.VISIBLE);
			} else {
				imgvRecentBlcok.setVisibility(View.GONE);
			}
		}
		// The content is cleared first, so a recycled row shows nothing until the emoji
		// replacement sets the text.
		tvRecentContent.setText("");
		String sText = EmojiAdpter.fixString(recentInfo.sContent, recentInfo.sNameList);
		EmojiAdpter.ReplaceEmoji(context, sText, tvRecentContent, onEmojiBitmp);
		
		String sDate = Common.ParseLongToStrDate(recentInfo.iDate,
				"MM/dd/yyyy");
		tvRecentDate.setText(sDate);
		final CircleTextView tvUnread = (CircleTextView) view
		.findViewById(R.id.tvUnread);

		// The position is captured for the avatar callback, which looks the entry up again through
		// getItem in the current list.
		final int index = position;
		if (interfaceAvatarClick != null) {
			imgvRecent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ChannelChatListAdpter.this.interfaceAvatarClick != null) {
						ChannelChatListAdpter.this.interfaceAvatarClick
								.onAvatarClick(index);
					}

				}
			});
		}
		
		
		if (friendInfo != null) {
			int iUnread = recentInfo.iUnread;
			String sIcon = friendInfo.getIcon();
			
			// Without an icon URL: memory cache keyed "system_phone_" plus the phone number, then
			// the contact photo, which is cached when found, then the default bitmap.
			if (TextUtils.isEmpty(sIcon)) {
				String sKey = "system_phone_" + friendInfo.getPhoneNumber();
				Bitmap bmp = MeChatApp.mInstance.getBitmapFromMemCache(sKey);
				if (bmp == null) {
					bmp = Common.getFriendContactIcon(view.getContext(), friendInfo);
					if (bmp != null) {
						MeChatApp.mInstance.addBitmapToMemoryCache(sKey, bmp);
					}
				}
				if (bmp == null) {
					bmp = MeChatApp.mInstance.getFriendDefaultBg();
				}
				Picasso.with(view.getContext()).cancelRequest(imgvRecent);
				imgvRecent.setImageKeepOld(bmp);
				
			} else  {
				 BitmapDrawable bmpDraw = bmpDrawFriend;
				 // Cancels any pending load on this recycled view, so a slow image for an earlier
				 // row cannot land here. The default bitmap serves as placeholder and error image.
				 Picasso.with(view.getContext()).cancelRequest(imgvRecent);
				 Picasso.with(view.getContext()).load(sIcon).centerCrop().resize(300, 300)
						.placeholder(bmpDraw).error(bmpDraw).transform(circleTransform).into(imgvRecent);
			}
			if (iUnread > 0) {
				tvUnread.setText(String.valueOf(iUnread));
				tvUnread.setVisibility(View.VISIBLE);
			} else {
				tvUnread.setVisibility(View.GONE);
			}
			
			LinearLayout lyRecentMenu = (LinearLayout) view
					.findViewById(R.id.lyRecentMenu);
			LinearLayout lyContent = (LinearLayout) view
					.findViewById(R.id.lyContent);
			Button btnMenuPopu = (Button) view.findViewById(R.id.btnMenuPopu);
			
			// The row menu and its toggle button are always hidden in this list.
			lyRecentMenu.setVisibility(View.GONE);
			lyContent.setVisibility(View.VISIBLE);
			btnMenuPopu.setVisibility(View.GONE);
		} 
		
		return view;
	}
	
	public void removeBmp(String sNumber) {
		MeChatApp.mInstance.removeBitmap(sNumber);
	}
	@Override
	public void onClick(View v) {
		// Only views tagged with a RecentInfo are handled.
		Object object = v.getTag();
		if(object instanceof RecentInfo){
			RecentInfo recentInfo =(RecentInfo) object;
			switch (v.getId()) {
			case R.id.btnMenuPopu:
				// Tapping the menu button on the already selected entry (same sNumber) deselects
				// it. Tapping another entry selects that one.
				if (selectRecentInfo != null
						&& selectRecentInfo.sNumber.equals(recentInfo.sNumber)) {
					selectRecentInfo = null;
					notifyDataSetChanged();
				} else {
					selectRecentInfo = recentInfo;
					notifyDataSetChanged();
				}
				break;
			case R.id.btnMenuBlock:
				selectRecentInfo = null;
				if(interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(0, recentInfo);
				break;
			case R.id.btnMenuTran:
				selectRecentInfo = null;
				notifyDataSetChanged();
				if(interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(1, recentInfo);
				break;
			case R.id.btnMenuDel:
				selectRecentInfo = null;
				notifyDataSetChanged();
				if(interfaceAvatarClick != null)
					interfaceAvatarClick.onMenuClick(2, recentInfo);
				break;
			default:
				break;
			}
		}
	}
	
	
}
