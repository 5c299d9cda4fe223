/*
 * Shows matched users as a paged gallery, with avatars loaded from a local file cache and
 * downloaded through the bound service. onCreate makes sure the avatar directory exists, then
 * calls downloadData, which asks mService for matches. The service answers through showMessageTip.
 * Type 70 carries the JSON list: parseData fills mSliderList with MatchFriendInfo entries, and
 * init rebuilds the page dots and the adapter. Type 71 reports a finished avatar download and
 * triggers a redraw. The adapter calls back into handleImageView to bind or release bitmaps and to
 * open a profile when an entry is tapped.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchMainActivity extends BaseActivity implements  View.OnClickListener  {

	private ImageView imgvBack;
	private TextView tvTitle;
	private ViewPager viewPager;
	
	private MatchViewPagerAdapter matchViewPagerAdapter;
	
	/**
	 * Holds MatchFriendInfo entries and is passed to the adapter in init, so parseData clearing
	 * and refilling it changes what the pager shows once notifyDataSetChanged runs.
	 */
	private ArrayList<Object> mSliderList = new ArrayList<Object>();
    
    private ViewGroup group;
    private ImageView[] tips;
    private ImageView refresh;
    /**
     * Number of pages and page dots, set by init; onPageSelected uses it as the modulus that maps
     * a pager position to a dot.
     */
    private int pageNum = 0;
    
	/**
	 * Message codes handled by handler: hide the progress dialog, retry downloadData, and refresh
	 * the adapter.
	 */
	private final int HIDE_PROGRESSDIALOG = 1;
	private final int LINK_SERVICE = 2;
	private final int UPDATE_ADAPTER = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPage(80);
		setContentView(R.layout.mechat_match_main);
		// The directory must exist before avatars are written to or read from it by addImageView
		// and copyIcon.
		File fileDir = new File(MatchFriendInfo.fileDirString);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// Hidden again by the no-network path, sendCallback, a type 70 message, or the
		// connect-failed notice.
		MeChatApp.mInstance.ShowProgressDialog(this);
		downloadData();
		tvTitle = (TextView) findViewById(R.id.tvTitle);  
		tvTitle.setText(getResources().getString(R.string.STR_TODAY_MATCH));
		
		imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setVisibility(View.VISIBLE);
		imgvBack.setOnClickListener(this);
		
		refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(this);
	}
	private void downloadData(){
		// Without network the request is dropped and the dialog closed, so the gallery stays as it
		// was.
		if (!MechatService.bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			MeChatApp.mInstance.HideProgressDialog();
			return;
		}
		if(mService != null){
			mService.downMatchFriends();
		} else {
			// If the service is not bound yet, LINK_SERVICE calls downloadData again from the
			// handler, repeating until mService is set or the network flag turns false.
			handler.sendEmptyMessage(LINK_SERVICE);
		}
	}
	
	
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case HIDE_PROGRESSDIALOG:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			
			case LINK_SERVICE:
				downloadData();
				break;
			case UPDATE_ADAPTER:
				matchViewPagerAdapter.notifyDataSetChanged();
				break;
			// Type 71 notices post UPDATE_ADAPTER rather than refreshing directly, so the refresh
			// runs on the handler's looper.
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
	
	// 设置图片滑动的背景
    private void setImageBackground(int selectItems)
    {
        // Marks only dot selectItems as current; for example, with 3 dots and selectItems 1, dot 1
        // gets the highlighted drawable and dots 0 and 2 the normal one.
        for (int i = 0; i < tips.length; i++)
        {
            if (i == selectItems)
            {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            }
            else
            {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
        }
    }
    
    private MatchViewPagerAdapter.HandleImageView handleImageView = new MatchViewPagerAdapter.HandleImageView() {
		
		@Override
		public void removeImageView(recycleCbImageView recycleImageView) {
			// Releases the cached bitmap for the entry tagged on the view, keyed by its avatar
			// file name.
			MatchFriendInfo slide = (MatchFriendInfo)recycleImageView.getTag();
			if(slide != null)
				removeBitmap(slide.getPath());
		}
		
		@Override
		public void onClick(View view) {
			// Entries without a phone are ignored. Contacts with customer ID -1 are compared by
			// phone, ignoring case; others are compared by user ID. A found contact has the match
			// data copied into it.
			MatchFriendInfo matchFriendInfo = (MatchFriendInfo)view.getTag();
			if(matchFriendInfo == null || matchFriendInfo.getPhone() == null)
				return;
			FriendInfo friendInfo = null;
			if(matchFriendInfo != null){
				boolean bFound = false;
				ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getContactList();
				for (int i = 0; i < lsFriendInfos.size(); i++) {
					friendInfo = lsFriendInfos.get(i);
					int iId = friendInfo.getCustomerID();
					
					if(iId == -1){
						if(friendInfo.getPhoneNumber().equalsIgnoreCase(matchFriendInfo.getPhone())){
							Common.tranMatchtoFriend(matchFriendInfo, friendInfo);
							bFound = true;
							break;
						}
					}
					else {
						if(iId == matchFriendInfo.getUserId()){
							Common.tranMatchtoFriend(matchFriendInfo, friendInfo);
							bFound = true;
							break;
						}
					}
				}
				
				User stUser = MeChatApp.mInstance.getUser_2();
				// Tapping your own entry opens the profile with action 1 and sets no request
				// friend.
				if(stUser != null && stUser.iId == matchFriendInfo.getUserId()){
					Intent intent = new Intent(MatchMainActivity.this, PersonInfoActivity.class);
					intent.putExtra("action", 1);
					startActivity(intent);
					return;
				}
				else {
					// Action codes: 0 for a matching contact, whose avatar is first copied to its
					// icon path; 3 for a friend from getFriendByID; 4 for a new FriendInfo built
					// from the match. The chosen friend is handed over through setRequestFriend
					// before the activity starts.
					Intent intent = new Intent(MatchMainActivity.this, PersonInfoActivity.class);
					if(!bFound){
						FriendInfo friendInfoDB = MeChatApp.mInstance.getFriendByID(2, matchFriendInfo.getUserId());
						if(friendInfoDB != null){
							friendInfo = friendInfoDB;
							intent.putExtra("action", 3);
						}
						else {
							friendInfo = new FriendInfo();
							Common.tranMatchtoFriend(matchFriendInfo, friendInfo);
							intent.putExtra("action", 4);
						}
					}
					else {
						copyIcon(friendInfo.getIcon());
						intent.putExtra("action", 0);
					}

					MeChatApp.mInstance.setRequestFriend(friendInfo);
					startActivity(intent);
				}
			

			}
		}
		
		@Override
		public void addImageView(recycleCbImageView recycleImageView) {
			
			// Untagged views get the default oval photo. Tagged views check the memory cache by
			// path, then decode the cached file with bounds 960 by 960, turn it into an oval, and
			// cache it under the file name.
			if(recycleImageView != null){
				
				Bitmap resultBitmap = null;
				if(recycleImageView.getTag() == null){

					resultBitmap = getDefaultBitmap();
					if(resultBitmap != null){
						recycleImageView.setImageBitmap(resultBitmap);
					}
			}
				else {
					MatchFriendInfo slide = (MatchFriendInfo)recycleImageView.getTag();

					resultBitmap = getBitmapFromMemCache(slide.getPath());
					if(resultBitmap == null){
						String sName = slide.getPath();
						File file = new File(MatchFriendInfo.fileDirString, sName);
						if(file.exists()){
							Bitmap temp = null;
							try {
								temp = Common.LoadBitmapSample(file,960,960);
								
								resultBitmap = CircleImageView.createOvalBitmap(MatchMainActivity.this, temp);
								if(resultBitmap != null)
									MatchMainActivity.this.addBitmapToMemoryCache(sName, resultBitmap);
							} catch (IOException e) {
								// Deleting a file that fails to decode makes the next bind find no
								// file and request a fresh download.
								file.delete();
								e.printStackTrace();
								slide.setDownloading(false);
							}
							
							if(temp != null){
								// The sampled source is recycled once the oval copy exists, since
								// only the oval is shown or cached.
								temp.recycle();
							}
						
						}
						else if(mService != null && !slide.getAvatar().equals("")){

							// A download is started only when the file is missing and the avatar
							// URL is non-empty; its completion returns as a type 71 message, and
							// the default photo is shown meanwhile.
							mService.downLoadMatchAvatar(slide.getPath(), slide.getAvatar(), slide);
						}
					}
					if(resultBitmap != null){
						// The downloading flag is cleared once a real avatar is shown.
						slide.setDownloading(false);
						recycleImageView.setImageBitmap(resultBitmap);
					}
					else {

						resultBitmap = getDefaultBitmap();
						if(resultBitmap != null){
							recycleImageView.setImageBitmap(resultBitmap);
						}
					}
				}
			}
			
		}
	};

    
    /**
     * Copies a cached match avatar to the friend-icon path, only when the destination is missing
     * and the source exists; copy errors are only printed.
     */
    private void copyIcon(String sIcon) {
    	String sName = Common.getNameFromeUrl(sIcon);
		if(sName == null || sName.length() < 1)
			return;
		
		String sDes = FriendInfo.getFriendIcon(sName);
		
		File fileDes = new File(sDes);
		if(!fileDes.exists()){
			File fileSrc = new File(MatchFriendInfo.fileDirString, sName);
			if(fileSrc.exists()){
				try {
					Common.copyFile(fileSrc, fileDes);
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the default photo on every call and recycles it after making the oval copy; returns
	 * null if decoding fails.
	 */
	private Bitmap getDefaultBitmap(){
    	Bitmap bitmap = null;
    	Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_photo);
    	if(defaultBitmap != null){
    		bitmap = CircleImageView.createOvalBitmap(MatchMainActivity.this, defaultBitmap);
    		defaultBitmap.recycle();
    	}
    	return bitmap;
    }
    
    
	public void init()
	{
        // one page per two entries, rounded up
        pageNum = mSliderList.size() % 2 == 0 ? mSliderList.size()/2 : mSliderList.size()/2 + 1;
        
        // For example, 5 entries give 3 pages and so 3 dots.
        tips = new ImageView[pageNum];
        group = (ViewGroup) findViewById(R.id.viewGroup);
        // Clearing first stops a refresh from adding a second row of dots.
        group.removeAllViews();  
        
        for (int i = 0; i < tips.length; i++)
        {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            if (i == 0)
            {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            }
            else
            {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
            group.addView(imageView, layoutParams);  
        }  
        
        viewPager = (ViewPager) findViewById(R.id.match_viewpager);
        // A new adapter is built on every init, wrapping the same mSliderList and callbacks.
        matchViewPagerAdapter = new MatchViewPagerAdapter(this, mSliderList, handleImageView);
        viewPager.setAdapter(matchViewPagerAdapter);
        viewPager.setOnPageChangeListener(new MyPageChangeListener());  
		if (pageNum == 1)
        {
			viewPager.setCurrentItem(0);
        }
		else {
			// Starts at a multiple of the dot count, so the modulo in onPageSelected maps it to
			// dot 0; for example, 3 dots give item 300, and 300 % 3 = 0.
			viewPager.setCurrentItem(tips.length * 100);
		}

	}
	
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener
	{
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		public void onPageSelected(int position)
		{
			// The len > 0 check avoids an ArithmeticException from modulo by zero when no data has
			// been parsed.
			int len = pageNum;
			if (len > 0)
				setImageBackground(position % len);
		}

		public void onPageScrollStateChanged(int state)
		{

		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();

	}
	
	protected void onResume()
	{

		super.onResume();
		setPage(80);
		// Once the adapter exists, resuming redraws it so avatars finished in the meantime appear.
		if(matchViewPagerAdapter != null)
			matchViewPagerAdapter.notifyDataSetChanged();
		
	}
	
	
	@Override
	public void sendCallback(int iState, Object msg){
		super.sendCallback(iState, msg);
		// Any callback closes the dialog; only state 0 redraws the gallery.
		MeChatApp.mInstance.HideProgressDialog();
		if(iState == 0){

			matchViewPagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean showMessageTip(int iType,Object msg){
		
		// Type 70 carries the match JSON as text; parsing is followed by a full init, so dots and
		// adapter match the new entry count.
		if(iType == 70){
			System.out.println("!!!!!!!!!!!!!!!!!" + msg + "!@@@@@@@");
			parseData(String.valueOf(msg));
			init();
			matchViewPagerAdapter.notifyDataSetChanged();
			MeChatApp.mInstance.HideProgressDialog();
		}
		else if(iType == 71){
			MatchFriendInfo matchFriendInfo = (MatchFriendInfo)msg;
			
			// Every entry with the same user ID receives the downloaded avatar and the downloading
			// state, not only the first one.
			for (Object object : mSliderList) {
				MatchFriendInfo matchFriendInfo1 = (MatchFriendInfo)object;
				if(matchFriendInfo.getUserId() == matchFriendInfo1.getUserId()){
					matchFriendInfo1.setAvatar(matchFriendInfo.getAvatar());
					matchFriendInfo1.setDownloading(matchFriendInfo.getDownloading());
				}
			}
			
			handler.sendEmptyMessage(UPDATE_ADAPTER);
		}
		
		return super.showMessageTip(iType,msg);
	}
	
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg)
    {
    	// Type 1 with state 10042 closes the dialog and shows the connect-failed toast; every
    	// notice is still passed to the superclass.
    	if (iType == 1
				&& iState == 10042) {
			MeChatApp.mInstance.HideProgressDialog();
			MeChatApp.mInstance.showToast(R.string.STR_CONNECT_FAILED);
		}
		return super.showMessageTip(iType, iState, msg);
    }
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgvBack:
			finish();
			break;
		case R.id.refresh:
			MeChatApp.mInstance.ShowProgressDialog(this);
			downloadData();
			break;
		}
		
	}
	
	public void parseData(String matchString){
		// The list is cleared before parsing. A JSONException stops the loop and keeps the entries
		// already added, and an unparsable string leaves the list empty.
		if(mSliderList != null)
			mSliderList.clear();
		try {
			JSONArray jsonArray = new JSONArray(matchString);
			
			JSONObject jsonObject = null;
			MatchFriendInfo matchFriendInfo = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = (JSONObject)jsonArray.get(i);
				matchFriendInfo = new MatchFriendInfo();
				
				// A missing userId becomes -1, and missing integer fields become 0. The
				// relationship value is read from the key "relationshop".
				matchFriendInfo.setUserId(Common.getJsonInt(jsonObject, "userId", -1));
				matchFriendInfo.setNickName(Common.getJsonString(jsonObject, "nickname"));
				matchFriendInfo.setPhone(Common.getJsonString(jsonObject, "phone"));
				matchFriendInfo.setAvatar(Common.getJsonString(jsonObject, "avatar"));
				matchFriendInfo.setStatus(Common.getJsonString(jsonObject, "status"));
				matchFriendInfo.setcCode(Common.getJsonString(jsonObject, "ccode"));

				matchFriendInfo.setBanner(Common.getJsonString(jsonObject, "banner"));
				matchFriendInfo.setBirthday(Common.getJsonString(jsonObject,"birthday"));
				matchFriendInfo.setHideBirthYear(Common.getJsonInt(jsonObject,"hideBirthYear", 0)); 
				matchFriendInfo.setGender(Common.getJsonInt(jsonObject,"gender", 0)); 
				matchFriendInfo.setRelationship(Common.getJsonInt(jsonObject,"relationshop", 0));
				matchFriendInfo.setAboutMe(Common.getJsonString(jsonObject,"aboutMe"));
				matchFriendInfo.setCountry(Common.getJsonString(jsonObject,"country"));    
				matchFriendInfo.setCity(Common.getJsonString(jsonObject,"city"));
				matchFriendInfo.setAge(Common.getJsonInt(jsonObject,"age", 0));  
				//根据电话判断是否能找到此人
				
				ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getContactList();
				// Contacts with a non-negative ID match by user ID; the others match by exact,
				// case-sensitive phone. The first match is marked with setZippiUser(true), and its
				// non-empty name replaces the server nickname.
				for (int k = 0; k < lsFriend.size(); k++) {
					FriendInfo friendInfo = lsFriend.get(k);
					int iID = friendInfo.getCustomerID();
					if(iID >= 0){
						if(iID == matchFriendInfo.getUserId()){
							friendInfo.setZippiUser(true);
							if(friendInfo.getName() != null && friendInfo.getName().length() > 0)
								matchFriendInfo.setNickName(friendInfo.getName());
							break;
						}
					}
					else {
						String sPhone = matchFriendInfo.getPhone();
						if(sPhone != null){
							if(friendInfo.getPhoneNumber().equals(sPhone))
							{
								friendInfo.setZippiUser(true);
								if(friendInfo.getName() != null && friendInfo.getName().length() > 0)
									matchFriendInfo.setNickName(friendInfo.getName());
								break;
							}
						}
					}
				}
				
				try {
					// Gallery errors are caught here, so the entry keeps its other fields and is
					// still added even if its photo list is incomplete.
					JSONArray jsonArrayObj = Common.getJsonArray(jsonObject, "gallery");
					if(jsonArrayObj != null){
						for (int j = 0, iCount = jsonArrayObj.length(); j < iCount; j++) {
							jsonObject = jsonArrayObj.getJSONObject(j);
							FriendExtensionInfo.PhotoInfo photoInfo = new FriendExtensionInfo.PhotoInfo();
							photoInfo.iId = matchFriendInfo.getUserId();
							photoInfo.iPhotoId = Common.getJsonInt(jsonObject, "photoId", -1);
							photoInfo.sUrl = Common.getJsonString(jsonObject, "url");
							matchFriendInfo.addToPhotoList(photoInfo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The path is the file name taken from the avatar URL. It serves as both the
				// memory-cache key and the file name under fileDirString read by addImageView.
				matchFriendInfo.setPath(Common.getNameFromeUrl( matchFriendInfo.getAvatar()));
				mSliderList.add(matchFriendInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

}
