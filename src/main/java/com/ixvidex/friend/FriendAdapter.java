/*
 * Binds a list of FriendInfo rows to alternating even and odd list-item layouts for an Android
 * list, in one of three layout families picked by type. For each row, getView picks the avatar
 * source (a remote URL loaded by Picasso, a cached or contact bitmap, or a default), shows the
 * check box, delete, admin, block and channel markers, and a letter header when the row starts a
 * new sort-letter group. Row actions go back to the screen through at most one of three callback
 * interfaces given to the constructor. The list is held by reference; updateListView swaps it and
 * redraws.
 */
package com.ixvidex.friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.more.interfaceCheckBox;
import com.ixvidex.more.interfaceGroupMemberCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter{

	private ArrayList<FriendInfo> list = null;
	private int iSelIndex = 0;
	private interfaceCheckBox interfaceCheckBox = null;
	private interfaceGroupMemberCb interfaceGroupMemberCb = null;
	private interfaceAvatarClick interfaceAvatarClick = null;
	/**
	 * Layout family: TYPE_SIMPLE and TYPE_NO_SEARCH each have their own pair of layouts, and any
	 * other value uses the gradient layouts; TYPE_NO_SEARCH also hides every letter header.
	 */
	private int type = 0;
	private LayoutInflater la;
	private CircleTransform circleTransform;

	/**
	 * Built once in the constructor so every Picasso load reuses the same drawables as its
	 * placeholder and error image instead of allocating new ones per row.
	 */
	private BitmapDrawable bmpDrawGroup;
	private BitmapDrawable bmpDrawFriend;
	public Bitmap bmpDefault;
	
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_NO_SEARCH = 1;
	public final static int TYPE_SIMPLE = 2;
	/**
	 * View type ids returned by getItemViewType; they must stay within 0..getViewTypeCount()-1,
	 * which is 0..1.
	 */
	private int TYPE_DEFULT_BG_COLOR = 0;
	private int TYPE_SECOND_BG_COLOR =  1;
	
	/**
	 * Every other constructor chains here, and each of those sets only one of the three callback
	 * fields, so at most one callback is ever non-null.
	 */
	public FriendAdapter(Context mContext,ArrayList<FriendInfo> list){
		this.list = list;
	    la = LayoutInflater.from(mContext);
		circleTransform = new CircleTransform();
		bmpDrawGroup = new BitmapDrawable(mContext.getResources(), MeChatApp.mInstance.getGroupDefaultBg());
		bmpDrawFriend = new BitmapDrawable(mContext.getResources(), MeChatApp.mInstance.getFriendDefaultBg());
	}
	
	public ArrayList<FriendInfo> getFriendList(){
		return list;
	}
	
	public void refresh(){
		notifyDataSetChanged();
	}
	
	public FriendAdapter(Context mContext, ArrayList<FriendInfo> list, interfaceCheckBox interfaceCheckBox){
		this(mContext, list);
		this.interfaceCheckBox = interfaceCheckBox;
	}
	
	public FriendAdapter(Context mContext,ArrayList<FriendInfo> list, interfaceGroupMemberCb interfaceGroupMemberCb){
		this(mContext, list);
		this.interfaceGroupMemberCb = interfaceGroupMemberCb;
	}
	
	public FriendAdapter(Context mContext,ArrayList<FriendInfo> list, interfaceAvatarClick interfaceAvatarClick){
		this(mContext, list);
		this.interfaceAvatarClick = interfaceAvatarClick;
	}
	
	public FriendAdapter(Context mContext,ArrayList<FriendInfo> list, interfaceGroupMemberCb interfaceGroupMemberCb,int type){
		this(mContext, list, interfaceGroupMemberCb);
		this.type = type;
	}
	
	public FriendAdapter(Context mContext,ArrayList<FriendInfo> list, interfaceAvatarClick interfaceAvatarClick,int type){
		this(mContext, list, interfaceAvatarClick);
		this.type = type;
	}
	
	/**
	 * Keeps the caller's list by reference; passing null makes getCount return 0 and the list
	 * shows empty.
	 */
	public void updateListView(ArrayList<FriendInfo> list){
		this.list = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}
	@Override
	public FriendInfo getItem(int position) {
		return list == null ? null : list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Even rows get type 0 and odd rows type 1, matching the parity getView uses to inflate,
		// so a recycled view always has the layout its new position needs.
		return position % 2 == 0 ? TYPE_DEFULT_BG_COLOR : TYPE_SECOND_BG_COLOR;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View view, ViewGroup paGroup) {
		final int index = position;
		// Only inflate when nothing is recycled; a recycled view already has the correct parity
		// layout because of getItemViewType.
		if (view == null){
			 if (type == TYPE_SIMPLE) {
				 if (position % 2 ==0){
					 view = la.inflate(R.layout.mechat_friend_simple_item, paGroup, false);
				 }else {
					 view = la.inflate(R.layout.mechat_friend_simple_item_second, paGroup, false);
				 }
			 }else if (type == TYPE_NO_SEARCH) {
				 if (position % 2 ==0){
					 view = la.inflate(R.layout.mechat_friend_item, paGroup, false);
				 }else {
					 view = la.inflate(R.layout.mechat_friend_item_second, paGroup, false);
				 }
			}else {
				if (position % 2 ==0){
					view = la.inflate(R.layout.mechat_friend_item_with_gradient, paGroup, false);
				}else {
					view = la.inflate(R.layout.mechat_friend_item_second_with_gradient, paGroup, false);
				}
			}
			 
		}
		FriendInfo stRegion = null;
		// With a null list stRegion stays null, and the view is returned without any binding.
		if(list != null)
			stRegion = list.get(position);
		if (stRegion != null) {
			
			if (interfaceCheckBox != null) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setVisibility(View.VISIBLE);
				// Remove the listener left from the row this view last showed, or setChecked would
				// fire it and change that other row's selection.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(stRegion.isSelected());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Log.i("B4A","index=" + index);
						// index was captured when the row was bound, so it is checked against the
						// current size in case the list shrank since.
						if (index < list.size()) {
							FriendInfo stRegion = list.get(index);
							boolean bOldCheck = isChecked;
							stRegion.setSelected(isChecked);
							if (interfaceCheckBox != null){
								// The callback may return a different state to refuse the change;
								// the model and the box are then set back to that returned value.
								isChecked = interfaceCheckBox.onCheckedChanged(isChecked);										
							}
							if (bOldCheck != isChecked) {
								stRegion.setSelected(isChecked);
								buttonView.setChecked(isChecked);
							}
						}
					}
				});
				if (stRegion.isSelected()) {
						
				}
				Log.i("B4A","frined:( " + stRegion.getName() + ")->" + stRegion.isSelected());
				Log.i("B4A","checkbox->" + checkBox.isSelected());
				checkBox.setChecked(stRegion.isSelected());
			}

			TextView tvIsChannel = (TextView) view.findViewById(R.id.tvIsChannel);
			CircleImageView imgvFriend = (CircleImageView) view.findViewById(R.id.imgvFriend);
			boolean isFriend = stRegion.isFriend();
			tvIsChannel.setVisibility(View.GONE);
			String sIcon;
			// Friends use their icon; non-friends with a channel id above 0 use their icon and
			// show the channel label; all others use their banner.
			if (isFriend) {
			    sIcon = stRegion.getIcon();
			}else {
			    if (stRegion.iGroupChannelId > 0) {
			        sIcon = stRegion.getIcon();
			    
			        tvIsChannel.setVisibility(View.VISIBLE);
			    }else {
			        sIcon = stRegion.getBanner();
	            }
			}
			// Without a URL, friends try the memory cache, then the phone's contact photo, then
			// the default friend image; groups go straight to the default group image.
			if (TextUtils.isEmpty(sIcon)) {
			    Bitmap bmp = null;
			    if (isFriend) {
			        // Keyed by phone number, so each contact photo is read from the phone at most
			        // once while it stays in the cache.
			        String sKey = "system_phone_" + stRegion.getPhoneNumber();
			        bmp = MeChatApp.mInstance.getBitmapFromMemCache(sKey);
			        if (bmp == null) {
			            bmp = Common.getFriendContactIcon(view.getContext(), stRegion);
			            if (bmp != null) {
			                MeChatApp.mInstance.addBitmapToMemoryCache(sKey, bmp);
			            }
			        }
			        if (bmp == null) {
			            bmp = MeChatApp.mInstance.getFriendDefaultBg();
			        }
			    }else {
			        bmp = MeChatApp.mInstance.getGroupDefaultBg();
			    }
			    // Cancels any load still pending for this recycled view, so a late download for
			    // the previous row cannot overwrite the bitmap set below.
			    Picasso.with(view.getContext()).cancelRequest(imgvFriend);
			    imgvFriend.setImageKeepOld(bmp);
			}else {
			    BitmapDrawable bmpDraw;
			    if (isFriend) {
			        bmpDraw = bmpDrawFriend;
			    }else {
			        bmpDraw = bmpDrawGroup;
			    }
			    Picasso.with(view.getContext()).cancelRequest(imgvFriend);
			    // Loads, center-crops to 300x300 and rounds the image, showing the friend or group
			    // default while loading and on failure.
			    Picasso.with(view.getContext()).load(sIcon).centerCrop().resize(300, 300).
			        placeholder(bmpDraw).error(bmpDraw).transform(circleTransform).into(
			                imgvFriend);
			}
			final int iIndex = position;
			// Reports the row position, not the item, so the receiver looks the item up in its own
			// copy of the list.
			if (interfaceAvatarClick != null) {
				imgvFriend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (interfaceAvatarClick != null) {
							interfaceAvatarClick.onAvatarClick(iIndex);
						}
					}
				});
			}
			
			ImageView imgvZippi = (ImageView) view.findViewById(R.id.imgvZippi);
			if (stRegion.isZippiUser() && stRegion.isFriend()) {
			    imgvZippi.setVisibility(View.VISIBLE);
			}else {
			    imgvZippi.setVisibility(View.GONE);
			}
			// The signed-in user, used below to find the row that shows the user's own entry.
			User user = MeChatApp.mInstance.getUser_2();
			

            ImageView imgvDelete = (ImageView) view.findViewById(R.id.imgvDelete);
            
            // Only some layouts contain the delete icon, so it is null-checked and hidden by
            // default.
            if (imgvDelete != null) {
			imgvDelete.setVisibility(View.GONE);
            }

			// Group-member mode; this click listener doesn't clash with the one above because only
			// one callback can be set.
			if (interfaceGroupMemberCb != null) {
				imgvFriend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						FriendInfo friendInfo = list.get(iIndex);
						interfaceGroupMemberCb.onAvatarClick(friendInfo);
					}
				});
				// Called on every bind, so the receiver is told about each row each time it is
				// shown.
				interfaceGroupMemberCb.NoneIcon(stRegion);
                if (interfaceGroupMemberCb.isNeedDelete()&&imgvDelete != null) {
					imgvDelete.setVisibility(View.VISIBLE);
					// The user's own row never gets a delete icon, so a member cannot remove
					// themselves here.
					if (stRegion.getPhoneNumber().equals(user.sNumber)) {
						imgvDelete.setVisibility(View.GONE);
					} else {
						imgvDelete.setVisibility(View.VISIBLE);
						// The tag carries the row's item, so the shared click handler deletes
						// whatever row this recycled view shows now.
						imgvDelete.setTag(stRegion);
						imgvDelete.setImageResource(R.drawable.mechat_delete_member);
						imgvDelete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FriendInfo friendInfo = (FriendInfo) v.getTag();
								if (interfaceGroupMemberCb != null)
									interfaceGroupMemberCb.DeleteClick(friendInfo);
							}
						});
					}
				}
				TextView tvAdmin = (TextView) view.findViewById(R.id.tvAdmin);
				if (tvAdmin != null) {
					if (interfaceGroupMemberCb.isAdmin(stRegion)) {
						tvAdmin.setVisibility(View.VISIBLE);
					} else {
						tvAdmin.setVisibility(View.GONE);
					}
				}
			}
			ImageView imgvBlock = (ImageView) view.findViewById(R.id.imgvBlock);
			if (stRegion.isBlocked()) {
			    imgvBlock.setVisibility(View.VISIBLE);
			}else {
			    imgvBlock.setVisibility(View.GONE);
			}
			boolean isUser = false;
			// For the user's own entry the name comes from the User object rather than from the
			// list item.
			if (stRegion.getPhoneNumber().equals(user.sNumber)) {
				isUser = true;
			}
			TextView tvRegionText = (TextView) view.findViewById(R.id.tvFriend);
			if (isUser) {
			    tvRegionText.setText(user.getName());
			}else {
			    tvRegionText.setText(stRegion.getName());
			}
			//字母分类小标题
			TextView tvRegionHeader = (TextView) view.findViewById(R.id.tvFriendHeader);
			if (tvRegionHeader != null) {
				String sLetter = stRegion.getSortLetters();
				// Only the first letter is shown; a null or empty value is replaced by "#" and
				// written back to the item, so the charAt(0) calls below and in the section
				// methods always find a character.
				if (sLetter != null && sLetter.length()> 0) {
					if (sLetter.length() == 1) {
						tvRegionHeader.setText(sLetter);
					} else {
						tvRegionHeader.setText(sLetter.substring(0, 1));
					}
				} else {
					stRegion.setSortLetters("#");
					tvRegionHeader.setText("#");
				}
				//按照拼音首字母分组字母的顺序
				int section = stRegion.getSortLetters().charAt(0);
				if( type == TYPE_NO_SEARCH){
					tvRegionHeader.setVisibility(View.GONE);
				}else if (getPositionForSection(position, section)) {
					tvRegionHeader.setVisibility(View.VISIBLE);
				} else {
					tvRegionHeader.setVisibility(View.GONE);
				}
			}
			
			TextView tvFriendIndo = (TextView) view.findViewById(R.id.tvFriendIndo);
			if (tvFriendIndo!= null) {
			    tvFriendIndo.setVisibility(View.VISIBLE);
			    String sStatus = stRegion.getSignature();
			    // Groups always show the default prompt; other rows show their signature, or the
			    // prompt when it is empty.
			    if (stRegion.isGroup()) {
			        tvFriendIndo.setText(R.string.STR_LETS_ZIP_NOW);
			    }else {
	                if (sStatus != null && sStatus.length() > 0) {
	                     tvFriendIndo.setText(stRegion.getSignature());
	                 }else {
	                     tvFriendIndo.setText(R.string.STR_LETS_ZIP_NOW);
	                 }
	            }
			     
			}
			
		}
		return view;
	}

	/**
	 * Linear scan for the first row whose sort letter matches section, or -1 if none; every item
	 * needs a non-empty sort letter or charAt(0) throws.
	 */
	public int getFirstPosition(int section) {
		int iCount = getCount();
		for (int i=0;i<iCount;i++) {
			char firstChar = getItem(i).getSortLetters().charAt(0);
			if (firstChar == section) { 
				return i;
			}
		}
		return -1;
	}
	/**
	 * True when position is 0 or the previous row's first sort letter differs from section,
	 * meaning this row starts a new letter group.
	 */
	public boolean getPositionForSection(int position, int section) {
		if (position == 0) {
			return true;
		}
		String sortStr = getItem(position-1).getSortLetters();
		char firstChar = sortStr.charAt(0);
		if(firstChar == section){
			return false;
		}else{
			return true;
		}
    }
	
	public void removeBmp(String sNumber) {
	    
	}
	
	public void removeAllBmp() {
	    
	}
}
