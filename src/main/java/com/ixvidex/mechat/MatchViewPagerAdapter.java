/*
 * Shows match profiles in a ViewPager, two per page: the upper card and the lower card of each
 * page. The constructor and update split the friend list by index into an upper list and a lower
 * list. getCount reports a near-endless count, and instantiateItem maps each position back onto
 * those lists by modulo, so swiping keeps cycling through them. Every profile icon is registered
 * with the HandleImageView owner when it is bound and unregistered in destroyItem. Clicks on
 * icons, loading views and overlays all come back through this adapter's onClick and are forwarded
 * to the owner.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.LoadingImage;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.sortlistview.RegionActivity;
import com.ixvidex.sortlistview.RegionInfo;
import com.ixvidex.talk1.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MatchViewPagerAdapter extends PagerAdapter implements View.OnClickListener{
	
	private LayoutInflater flateInflater = null;	
	/**
	 * When a recycleCbImageView calls this callback, showImageView runs again on it: the callback
	 * and click listener are re-attached and the image is added to the owner once more.
	 */
	private InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new InterfaceImageViewRecycleCb() {		
		@Override
		public void recycleCb(View v) {
			showImageView((recycleCbImageView) v);				
		}
	};
	/**
	 * The upper list takes the even indices and the lower list the odd ones, so the upper list
	 * holds ceil(n/2) entries and the lower list floor(n/2). Only a page's lower half can ever
	 * lack an entry.
	 */
	ArrayList<Object> list_upon = new ArrayList<Object>();
	ArrayList<Object> list_below = new ArrayList<Object>();
	
	/**
	 * The owner's addImageView gets each icon as it is bound or re-bound, and removeImageView gets
	 * it when its page is destroyed. onClick receives every click the adapter listens for.
	 */
	public interface HandleImageView{
		public void addImageView(recycleCbImageView image);
		public void removeImageView(recycleCbImageView image);
		public void onClick(View v);
	}
	
	HandleImageView handleImageView = null;
	/**
	 * Elements must be MatchFriendInfo, because instantiateItem casts them. For example, 5 friends
	 * give upper indices 0, 2 and 4 and lower indices 1 and 3.
	 */
	public MatchViewPagerAdapter(Context context,ArrayList<Object> ls_friend, HandleImageView handleImageView){
		for(int i = 0; i< ls_friend.size();i++){
			if(i%2==0)
				list_upon.add(ls_friend.get(i));
			else
				list_below.add(ls_friend.get(i));
		}
		this.handleImageView = handleImageView;
		flateInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// The count is effectively unbounded so the user can keep swiping, and the real entry is
		// picked by position modulo the upper list's size.
		return Integer.MAX_VALUE; //任意多个可以循环的图片
	}
	
	/**
	 * The split is rebuilt in place with the same even/odd rule. Because getItemPosition returns
	 * POSITION_NONE, notifyDataSetChanged makes the pager destroy and re-create its existing pages
	 * from the new lists.
	 */
	public void update(List<Object> ls_friend){
		list_upon.clear();
		list_below.clear();
		for(int i = 0; i< ls_friend.size();i++){
			if(i%2==0)
				list_upon.add(ls_friend.get(i));
			else
				list_below.add(ls_friend.get(i));
		}
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the inflated page view itself as its key, so plain identity is
		// enough here.
		return arg0 == arg1;
	}
	
	 /** 
     * 每次刷新都重建页面
     */  
	@Override
    public int getItemPosition(Object object) {  
        return POSITION_NONE;  
    } 
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The modulo below would divide by zero on an empty upper list, so this returns before it.
		if(list_upon == null || list_upon.size()==0)
			return;
		View view = (View) object;
		int pageNum = position % list_upon.size();
		recycleCbImageView match_icon_upon = (recycleCbImageView) view.findViewById(R.id.match_icon_upon);
		recycleCbImageView match_icon_below = (recycleCbImageView) view.findViewById(R.id.match_icon_below);
		// The tags are reset to the entries that the current lists hold at this page before the
		// icons go to removeImageView. If there is no lower entry, the lower icon keeps whatever
		// tag it had.
		match_icon_upon.setTag(list_upon.get(pageNum));
		if(list_below.size()>pageNum)
			match_icon_below.setTag(list_below.get(pageNum));
		if(handleImageView!=null){
			handleImageView.removeImageView(match_icon_upon);
			handleImageView.removeImageView(match_icon_below);
		}
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if(list_upon==null ||list_upon.size()==0)
			return null;
		
		// The page is inflated without a parent and then added to the container by hand. The pager
		// requires that before the view is returned.
		View convertView = flateInflater.inflate(R.layout.layout_match_item, null);
		// For example, with 3 upper entries, position 7 gives page 1: upper friend index 2 and
		// lower friend index 3.
		int pageNum = position % list_upon.size();		
		
		container.addView(convertView);
		recycleCbImageView match_icon_upon = (recycleCbImageView) convertView.findViewById(R.id.match_icon_upon);
		match_icon_upon.setOnClickListener(this);
		DisplayMetrics dm = flateInflater.getContext().getResources().getDisplayMetrics();
		android.view.ViewGroup.LayoutParams params =  match_icon_upon.getLayoutParams();
		// Each icon and overlay is a square one third of the screen width, so 1080 px wide gives
		// 360×360.
		int w = dm.widthPixels/3;
		params.width = w;
		params.height = w;		
		match_icon_upon.setLayoutParams(params);
		
		recycleCbImageView match_translate_upon = (recycleCbImageView) convertView.findViewById(R.id.match_translate_upon);		
	    match_translate_upon.setOnClickListener(this);
		params =  match_translate_upon.getLayoutParams();
		w = dm.widthPixels/3;
		params.width = w;
		params.height = w;
		match_translate_upon.setLayoutParams(params);

		LoadingImage up_load = (LoadingImage) convertView.findViewById(R.id.up_loading);
		
		TextView tvName_upon = (TextView) convertView.findViewById(R.id.name_upon);
		recycleCbImageView sexImageView_upon = (recycleCbImageView) convertView.findViewById(R.id.ivsex_upon);
		TextView tvage_upon = (TextView) convertView.findViewById(R.id.tvage_upon);
		recycleCbImageView ivhoroscope_upon = (recycleCbImageView) convertView.findViewById(R.id.ivhoroscope_upon);
		TextView tvhoroscope_upon = (TextView) convertView.findViewById(R.id.tvhoroscope_upon);
		TextView tvlocation_upon = (TextView) convertView.findViewById(R.id.tvlocation_upon);
		TextView tvsignature_upon = (TextView) convertView.findViewById(R.id.tvsignature_upon);

		recycleCbImageView match_icon_below = (recycleCbImageView) convertView.findViewById(R.id.match_icon_below);
		match_icon_below.setOnClickListener(this);
		
		params =  match_icon_below.getLayoutParams();
		w = dm.widthPixels/3;
		params.width = w;
		params.height = w;
		match_icon_below.setLayoutParams(params);
		
		recycleCbImageView match_translate_down = (recycleCbImageView) convertView.findViewById(R.id.match_translate_down);
		match_translate_down.setOnClickListener(this);
		params =  match_translate_down.getLayoutParams();
		w = dm.widthPixels/3;
		params.width = w;
		params.height = w;
		match_translate_down.setLayoutParams(params);
		
		LoadingImage down_load = (LoadingImage) convertView.findViewById(R.id.down_loading);

		TextView tvName_below = (TextView) convertView.findViewById(R.id.name_below);
		recycleCbImageView sexImageView_below = (recycleCbImageView) convertView.findViewById(R.id.ivsex_below);
		TextView tvage_below = (TextView) convertView.findViewById(R.id.tvage_below);
		recycleCbImageView ivhoroscope_below = (recycleCbImageView) convertView.findViewById(R.id.ivhoroscope_below);
		TextView tvhoroscope_below = (TextView) convertView.findViewById(R.id.tvhoroscope_below);
		TextView tvlocation_below = (TextView) convertView.findViewById(R.id.tvlocation_below);
		TextView tvsignature_below = (TextView) convertView.findViewById(R.id.tvsignature_below);

		MatchFriendInfo matchInfo = new MatchFriendInfo();
	    matchInfo = (MatchFriendInfo) list_upon.get(pageNum);
		// The tag is set before showImageView, so addImageView already receives an icon that
		// carries its friend.
		match_icon_upon.setTag(matchInfo);
		showImageView(match_icon_upon);
	    
	    tvName_upon.setText(matchInfo.getNickName());	
    	// The loading view and the translucent overlay are visible only while the friend's
    	// getDownloading is true. Otherwise both are GONE.
    	up_load.showLoading(true);
	    if(matchInfo.getDownloading()){	    	
	    	up_load.setVisibility(View.VISIBLE);
	    	match_translate_upon.setVisibility(View.VISIBLE);
	    }
	    else{
	    	up_load.setVisibility(View.GONE);
	    	match_translate_upon.setVisibility(View.GONE);
	    }
	    // The friend is also tagged on the loading view and the overlay, so a click on either one
	    // reaches the owner with the friend attached.
	    up_load.setTag(matchInfo);
	    up_load.setOnClickListener(this);
	    match_translate_upon.setTag(matchInfo);
	    match_translate_upon.setOnClickListener(this);
	    
	    // The age is shown only when a non-empty birthday exists and the birth year is not hidden
	    // (hideBirthYear 1). Otherwise the "ask me" text is shown.
	    if ((matchInfo.getBirthday() == null) || matchInfo.getBirthday().length() < 1 || matchInfo.getHideBirthYear() == 1) {
			tvage_upon.setText(R.string.STR_PLEASE_ASK_ME);
		} else {
			tvage_upon.setText(String.valueOf(matchInfo.getAge()));
		}

		// The literal string "null" counts as a missing birthday. A ParseException leaves iBir at
		// 0, which falls into the "ask me" branch, the same as a missing date.
		if ((matchInfo.getBirthday() != null) && matchInfo.getBirthday().length() > 0 && !matchInfo.getBirthday().equals("null")) {							
			long iBir = 0;
			try {
				iBir = MeChatApp.mInstance.getDateTime().DateParseSimple(matchInfo.getBirthday());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if(iBir==0){
				tvhoroscope_upon.setText(R.string.STR_PLEASE_ASK_ME);
			}else{
				ivhoroscope_upon.setBackgroundResource(FriendExtensionInfo.getHoroscopeIconRes(iBir));
				tvhoroscope_upon.setText(FriendExtensionInfo.getHoroscope(iBir));
			}
			
		} else {
			tvhoroscope_upon.setText(R.string.STR_PLEASE_ASK_ME);
		}

		// The country list is loaded and searched by ID for the friend's code. If nothing matches,
		// the location text stays as it was inflated.
		if ((matchInfo.getcCode() != null) && !matchInfo.getcCode().equals("null") && matchInfo.getcCode().length() > 0) {									
		    RegionActivity region = new RegionActivity();
	    	region.getCountryByCode(flateInflater.getContext());
			for (RegionInfo regionInfo : region.getLsRegion()) {
				if (regionInfo.getID().equals(matchInfo.getcCode())) {
					tvlocation_upon.setText(regionInfo.getName());
					break;
				}
			}
		}

		if ((matchInfo.getAboutMe() != null) && matchInfo.getAboutMe().length() > 0) {
			tvsignature_upon.setText(matchInfo.getAboutMe());
		} else {
			tvsignature_upon.setText(R.string.STR_LETS_ZIP_NOW);
		}

		// Gender 1 shows the female icon, 2 the male icon, and any other value the neutral icon.
		if (matchInfo.getGender() == 1) {
			sexImageView_upon.setBackgroundResource(R.drawable.icon_female);
		} else if (matchInfo.getGender() == 2) {
			sexImageView_upon.setBackgroundResource(R.drawable.icon_male);
		} else {
			sexImageView_upon.setBackgroundResource(R.drawable.icon_gender);
		}
	    
	   // The lower card is filled only if the lower list has an entry at pageNum. For example,
	   // with 5 friends, page 2 has upper index 4 but no lower entry.
	   if(list_below.size()>pageNum){
		    matchInfo = (MatchFriendInfo) list_below.get(pageNum);
		    match_icon_below.setTag(matchInfo);
		    showImageView(match_icon_below);

		    tvName_below.setText(matchInfo.getNickName());	    
	    	down_load.showLoading(true);
		    if(matchInfo.getDownloading()){
		    	match_translate_down.setVisibility(View.VISIBLE);
		    	down_load.setVisibility(View.VISIBLE);
		    }
		    else{
		    	match_translate_down.setVisibility(View.GONE);
		    	down_load.setVisibility(View.GONE);
		    }
		    down_load.setTag(matchInfo);
		    down_load.setOnClickListener(this);
		    match_translate_down.setTag(matchInfo);
		    match_translate_down.setOnClickListener(this);
		    
			if ((matchInfo.getBirthday() == null) || matchInfo.getBirthday().length() < 1 || matchInfo.getHideBirthYear() == 1) {
				tvage_below.setText(R.string.STR_PLEASE_ASK_ME);
			} else {
				tvage_below.setText(String.valueOf(matchInfo.getAge()));
			}

			if ((matchInfo.getBirthday() != null) && matchInfo.getBirthday().length() > 0 && !matchInfo.getBirthday().equals("null")) {							
				long iBir = 0;
				try {
					iBir = MeChatApp.mInstance.getDateTime().DateParseSimple(matchInfo.getBirthday());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if(iBir==0){
					tvhoroscope_below.setText(R.string.STR_PLEASE_ASK_ME);					
				}else{
					ivhoroscope_below.setBackgroundResource(FriendExtensionInfo.getHoroscopeIconRes(iBir));
					tvhoroscope_below.setText(FriendExtensionInfo.getHoroscope(iBir));
				}
			} else {
				tvhoroscope_below.setText(R.string.STR_PLEASE_ASK_ME);
			}

			if ((matchInfo.getcCode() != null) && !matchInfo.getcCode().equals("null") && matchInfo.getcCode().length() > 0) {									
			    RegionActivity region = new RegionActivity();
		    	region.getCountryByCode(flateInflater.getContext());
				for (RegionInfo regionInfo : region.getLsRegion()) {
					if (regionInfo.getID().equals(matchInfo.getcCode())) {
						tvlocation_below.setText(regionInfo.getName());
						break;
					}
				}
			}

			if ((matchInfo.getAboutMe() != null) && matchInfo.getAboutMe().length() > 0) {
				tvsignature_below.setText(matchInfo.getAboutMe());
			} else {
				tvsignature_below.setText(R.string.STR_LETS_ZIP_NOW);
			}

			if (matchInfo.getGender() == 1) {
				sexImageView_below.setBackgroundResource(R.drawable.icon_female);
			} else if (matchInfo.getGender() == 2) {
				sexImageView_below.setBackgroundResource(R.drawable.icon_male);
			} else {
				sexImageView_below.setBackgroundResource(R.drawable.icon_gender);
			}
	    }else{
	    	// INVISIBLE hides the lower card but keeps its space, so the upper card stays where it
	    	// is on the page.
	    	LinearLayout layout_below = (LinearLayout) convertView.findViewById(R.id.layout_below);
	    	layout_below.setVisibility(View.INVISIBLE);
	    }

	    
	    return convertView;
	}
	
	/**
	 * Every bound icon goes through here, so the recycle callback, click routing and owner
	 * registration stay together.
	 */
	private void showImageView(recycleCbImageView image){
		image.setRecycleCb(interfaceImageViewRecycleCb);
		image.setOnClickListener(this);
	    if(handleImageView!=null)
	    	handleImageView.addImageView(image);
	}

	/**
	 * Every listener set in this adapter points here, and the clicked view goes to the owner
	 * unchanged. The tag on that view identifies the friend.
	 */
	@Override
	public void onClick(View v) {
		if(handleImageView!=null)
			handleImageView.onClick(v);
	}
	

}
