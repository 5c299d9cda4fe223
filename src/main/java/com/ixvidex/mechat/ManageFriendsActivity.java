/*
 * Shows the friend-management menu as a list and opens a different screen for each row. Row ids
 * come from ManageFriendsAdpter's constants. The list is redrawn on resume and when a type 80,
 * state 31 message arrives, so the unread badge stays current.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.talk1.R;

//显示设置页面的Activity类
public class ManageFriendsActivity extends BaseActivity implements View.OnClickListener{
    //声明变量
	private ListView lvSetting;
	/**
	 * Created after the click listener is attached, but before any row exists that could be
	 * clicked.
	 */
	private ManageFriendsAdpter settingAdpter;
	public final int REQUESTCODE_SMS    = 1;
	public final int REQUESTCODE_NO_SMS = 2;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_setting);
		
		setPage(90);
		
		//设置左边ImageView，并设置相应的参数
		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);
		//设置title的名称
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_MANAGE_FRIENDS);
		//设置ListView的参数
		lvSetting = (ListView)findViewById(R.id.lvSetting);
		//给ListView设置相应的按钮事件
		lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The branch uses the row's stored id, not its position. Ids 1 and 2 both open
				// RequestFriendsActivity, with "type" 1 for received requests and 0 for sent ones.
				int iId = settingAdpter.getItem(position).id;
				//根据拿到Adapter的不同id，跳转到不同的Activity
				if(iId == 0){//Blocked Friends跳转到UnblockActivity类中
					Intent intent = new Intent(ManageFriendsActivity.this, UnblockActivity.class);
					startActivity(intent);
				} else if(iId == ManageFriendsAdpter.FRIENDS_REQUESTS) {//普通好友请求跳转到RequestFriendsActivity类中
					Intent intent = new Intent(ManageFriendsActivity.this, RequestFriendsActivity.class);
					intent.putExtra("type", 1);
					startActivity(intent);
				} else if (iId == ManageFriendsAdpter.SEND_FRIENDS_REQUESTS) {//我发出的好友请求跳转到RequestFriendsActivity类中
					Intent intent = new Intent(ManageFriendsActivity.this, RequestFriendsActivity.class);
					intent.putExtra("type", 0);
					startActivity(intent);
				} else if(iId == ManageFriendsAdpter.MY_ACTIVITY_LOG_REQUESTS) {//我活动的好友请求跳转到MyRequestLogActivity类中
					Intent intent = new Intent(ManageFriendsActivity.this, MyRequestLogActivity.class);
					startActivity(intent);
				}
			}
		});

		settingAdpter = new ManageFriendsAdpter(this);
		lvSetting.setAdapter(settingAdpter);
		
	}
	//Activity从后台重新回到前台时被调用，为了刷新好友并改变Unreaded显示的数量
	@Override
	public void onResume(){
		super.onResume();
		// The null check covers a resume arriving before the adapter exists.
		if(settingAdpter != null){
			settingAdpter.notifyDataSetChanged();
		}
	}
	

	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.imgvBack){
			finish();
		}
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		// Only type 80 with state 31 triggers a redraw, yet the method reports true for every
		// message.
		if(iType == 80 && iState == 31){
			settingAdpter.notifyDataSetChanged();
		}
		return true;
	}
	
}
