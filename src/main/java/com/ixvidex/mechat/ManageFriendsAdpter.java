/*
 * Supplies rows for the friend-management list from a list of SettingAdpter.SettingInfo that is
 * built in the constructor. Each row shows its title with a next button and hides the on/off
 * image. Only the FRIENDS_REQUESTS row shows a badge, whose count is read from the app each time
 * the row is drawn, so notifyDataSetChanged is enough to refresh it.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CircleTextView;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

//设置页面的Adapter类
public class ManageFriendsAdpter extends BaseAdapter{
	 //声明相应的常量变量参数
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Created on the first call to GetSetting; getCount and getItem assume that has already
	 * happened.
	 */
	private List<SettingAdpter.SettingInfo> lsSetting = null;
	/**
	 * These ids are matched against SettingInfo.id by the adapter and by ManageFriendsActivity's
	 * click handler.
	 */
	public static final int BLOCKED_FRIENDS           = 0;
	public static final int FRIENDS_REQUESTS          = 1;
	public static final int SEND_FRIENDS_REQUESTS     = 2;
	public static final int MY_ACTIVITY_LOG_REQUESTS  = 3;

	//构造函数，加载资源参数和设置页面显示数据参数
	public ManageFriendsAdpter(Context context){
		// GetSetting reads from its parameter, so it can run before the field is assigned.
		GetSetting(context);
		this.context = context;
	}

	//SettingAdapter中删除第pos项的数据
	public void remove(int pos){
		// The list view is not told about the removal; the caller must call notifyDataSetChanged.
		lsSetting.remove(pos);
	}
	//计算ListView中显示SettingAdapter的数量
	@Override
	public int getCount() {
		return lsSetting.size();
	}
    //根据position获取相应位置的内容
	@Override
	public SettingAdpter.SettingInfo getItem(int position) {
		return lsSetting.get(position);
	}
     //返回position作为item的id
	@Override
	public long getItemId(int position) {
		return position;
	}
    //根据ListView参数里面的position找到对应的View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so every visibility is set explicitly below rather than relying on
		// the inflated defaults.
		if(convertView == null){
			layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.mechat_setting_item, null);			
		}
		if(lsSetting != null){
			SettingAdpter.SettingInfo stInfo = lsSetting.get(position);
			Button btnNext = (Button)convertView.findViewById(R.id.btnNext);
			ImageView imgvOnOff = (ImageView)convertView.findViewById(R.id.imgvOnOff);
			// The row's SettingInfo is attached to the on/off image as its tag.
			imgvOnOff.setTag(stInfo);
			btnNext.setVisibility(View.VISIBLE);
			imgvOnOff.setVisibility(View.GONE);
			TextView tvSettingItem = (TextView)convertView.findViewById(R.id.tvItem);
			tvSettingItem.setText(stInfo.sTitle);
			CircleTextView tvSettingUnread = (CircleTextView)convertView.findViewById(R.id.tvSettingUnread);
			if(stInfo.id == FRIENDS_REQUESTS) {
				int iNum = MeChatApp.mInstance.getInviteNewNum();
				// A count of 0 hides the badge; for example, 3 shows "3".
				if(iNum == 0){
					tvSettingUnread.setText(String.valueOf(iNum));
					tvSettingUnread.setVisibility(View.GONE);
				} else {
					tvSettingUnread.setText(String.valueOf(iNum));
					tvSettingUnread.setVisibility(View.VISIBLE);
				}
			} else {
				tvSettingUnread.setVisibility(View.GONE);
			}
			
		}
		return convertView;
	}
	//为SettingInfo集合添加相应的数据item菜单，也就是Setting页面显示的数据
	public void GetSetting(Context context){
		//判断集合是否为null，如果是则new一个
		if(lsSetting == null){
			// Each call appends rows, so calling GetSetting again adds a duplicate Blocked Friends
			// entry.
			lsSetting = new ArrayList<SettingAdpter.SettingInfo>();
		}
		//唯一的选项为屏蔽的好友
		SettingAdpter.SettingInfo stInfo = new SettingAdpter.SettingInfo();
		stInfo.id          = BLOCKED_FRIENDS;
		stInfo.sTitle      = context.getText(R.string.STR_BLOCKED_FRIENDS).toString();
		lsSetting.add(stInfo);
	}	
}
