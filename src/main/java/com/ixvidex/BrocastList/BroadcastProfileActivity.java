/*
 * Shows one broadcast list's details: its title, a member count and the member list, with actions
 * to open a member, remove a member, add members or delete the whole broadcast. The broadcast
 * arrives through the static BroadcastInfo.broadcastInfo slot, which onCreate copies into
 * currInfo, so that slot must be set before this screen starts. Every confirmation and notice goes
 * through one lazily built PopuDialog. Each request sets the dialog's action id and tag, and the
 * dialog's listener reads them back when the left button is pressed.
 */
package com.ixvidex.BrocastList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;
import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PopuDialog;
import com.ixvidex.more.interfaceGroupMemberCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;

import java.util.ArrayList;

public class BroadcastProfileActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Action ids stored on the shared dialog; ACTION_DELETE is also the one handled by the default
	 * branch when the dialog is configured.
	 */
	private static final int ACTION_DELETE = 0;
	private static final int ACTION_DELETE_MEMBER = 1;
	private static final int ACTION_BLOCKED = 2;
	
	/**
	 * Broadcast being shown; its lsFriend list is the same list object passed to the member
	 * adapter and counted in the header.
	 */
	private BroadcastInfo currInfo;
	
	private TextView tvAddMoreMembers;
	private TextView tvBroadcastMembers;
	private ListView lvMembers;
	private FriendAdapter adpMembers;
	
	private PopuDialog popuTips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mechat_broadcast_info);
		this.setPage(114);
		
		currInfo = BroadcastInfo.broadcastInfo;
		// Without a broadcast in the static slot there is nothing to show, so the screen closes
		// before any view is looked up.
		if(currInfo == null )
		{
			finish();
			return;
		}

		TextView tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		tvTitle.setText(currInfo.sTitle + " " + this.getString(R.string.STR_INFO));
		
		ImageView imgvBack = (ImageView)this.findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		
		tvBroadcastMembers = (TextView)this.findViewById(R.id.tvBroadcastMembers);
		updateMemberNumber();

		tvAddMoreMembers = (TextView) findViewById(R.id.tvAddMoreMembers);
		tvAddMoreMembers.setOnClickListener(this);
		
		lvMembers = (ListView) findViewById(R.id.lvMembers);
		lvMembers.setVisibility(View.VISIBLE);
		// A long press asks to remove the pressed member, and that member travels to the dialog as
		// its tag.
		lvMembers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
			{
				popuTips(ACTION_DELETE_MEMBER, adpMembers.getItem(position));
				return true;
			}
		});
		lvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				FriendInfo friendInfo = adpMembers.getItem(position);
				
				User user = MeChatApp.mInstance.getUser_2();
				// 进入自己信息
				if(user != null && user.sNumber.equals(friendInfo.getPhoneNumber()))
				{
					Intent activity = new Intent(BroadcastProfileActivity.this, PersonInfoActivity.class);
					activity.putExtra("action", 1);
					startActivity(activity);
					return;
				}
				
				// Blocked contacts get a notice instead of a chat; the notice's OK press matches
				// no case in the confirm switch, so it does nothing.
				if(friendInfo.isBlocked())
				{
					popuTips(ACTION_BLOCKED, null);
					return;
				}
				
				// 进入聊天
				finish();
				MeChatApp.mInstance.setCurrFriend(friendInfo);
				startActivity(new Intent(BroadcastProfileActivity.this, ChatActivity.class));
			}
		});
		
		updateMemberList();
		
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The adapter exists only if the broadcast had a member list in onCreate; when it does,
		// the list and count are redrawn each time the screen returns, for example after adding
		// members.
		if( adpMembers != null )
		{
			adpMembers.refresh();
			updateMemberNumber();
		}
	}

	private void updateMemberNumber()
	{
		// With a null list the count stays 0; otherwise the resource text is used as a format
		// pattern filled with the member count.
		ArrayList<FriendInfo> lsFriend = currInfo.lsFriend;
		String sText = getText(R.string.STR_BROADCAST_MEMBER).toString();
		int iCount = 0;
		if(lsFriend != null)
			iCount = lsFriend.size();
		sText = String.format(sText, iCount);
		tvBroadcastMembers.setText(sText);
	}
	
	private void updateMemberList()
	{
		ArrayList<FriendInfo> lsFriend = currInfo.lsFriend;
		
		if(lsFriend != null)
		{
			// The adapter is built once and attached to the list view, and later calls only hand
			// it the current list; a null member list leaves the view without an adapter.
			if(adpMembers == null)
			{
				adpMembers = new FriendAdapter(this, lsFriend, new interfaceGroupMemberCb()
				{
					// The admin and delete hooks all answer false or do nothing; only
					// onAvatarClick has an effect.
					@Override
					public void DeleteClick(FriendInfo friend) {}
					@Override
					public boolean isAdmin(FriendInfo friend){return false;}
					@Override
					public boolean isAdmin(){return false;}
					@Override
					public boolean isNeedDelete(){return false;}
					@Override
					public void NoneIcon(FriendInfo friend) {}
					@Override
					public void onAvatarClick(FriendInfo friendInfo)
					{
						User user = MeChatApp.mInstance.getUser_2();
						
						// Own avatar opens the profile with action 1; any other member is stored
						// as both preview and request target and opened with action 0.
						if(friendInfo.getPhoneNumber().equals(user.sNumber))
						{
							Intent activity = new Intent(BroadcastProfileActivity.this, PersonInfoActivity.class);
							activity.putExtra("action", 1);
							BroadcastProfileActivity.this.startActivity(activity);
						}
						else
						{
							MeChatApp.mInstance.setCurrPreview(friendInfo);
							MeChatApp.mInstance.setRequestFriend(friendInfo);
							Intent activity = new Intent(BroadcastProfileActivity.this, PersonInfoActivity.class);
							activity.putExtra("action", 0);
							BroadcastProfileActivity.this.startActivity(activity);
						}
					}
					
				}, 2);
				
				lvMembers.setAdapter(adpMembers);
			}
			else
			{
				adpMembers.updateListView(lsFriend);
			}		
		}
	}
	
	private void popuTips(int iActionId, FriendInfo friendInfo)
	{
		// The dialog is built on first use and then reused; its listener reads the action id and
		// tag from the dialog at click time, so it acts on the latest request.
		if(popuTips == null)
		{
			popuTips =  new PopuDialog(this);
			popuTips.setPopuIconType(3);
			popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick()
			{
				@Override
				public void onClick(boolean bLeft)
				{	
					// Only a left-button press does anything here.
					if(bLeft)
					{
						int id = popuTips.getActionId();
						switch(id)
						{
							case ACTION_DELETE:
								// Member rows are deleted before the broadcast row; then the
								// cached list and the chat list drop the broadcast, and RESULT_OK
								// is set for the caller before this screen closes.
								MeChatApp.mInstance.deleteBroadcastAllMemberById(currInfo.iId);
								MeChatApp.mInstance.deleteBroadcastById(currInfo.iId);

								if(BroadcastInfo.lsBroadcast != null)
								{
									int iCount = BroadcastInfo.lsBroadcast.size();
									// Only the first entry with the same iId is removed; the loop
									// stops right after the removal, so the shrunken list is never
									// indexed past its end.
									for(int i = 0; i < iCount; i++)
									{
										BroadcastInfo info = BroadcastInfo.lsBroadcast.get(i);
										if(currInfo .iId == info.iId)
										{
											BroadcastInfo.lsBroadcast.remove(info);
											break;
										}
									}
								}
								removeFromChatList(currInfo);

								setResult(RESULT_OK);
								finish();
								break;
							case ACTION_DELETE_MEMBER:
							{
								// A broadcast keeps at least two members. With three members, one
								// may be removed, leaving two; with two or fewer, only a toast is
								// shown.
								if(currInfo.lsFriend.size() <= 2)
									MeChatApp.mInstance.showToast(R.string.STR_BROADCAST_DELETE_MEMBER_TIPS);
								else
								{
									ArrayList<FriendInfo> lsFriend = new ArrayList<FriendInfo>();
									// The member comes from the tag set when the long press opened
									// the dialog. It goes to storage in a one-element list, and is
									// then dropped from currInfo, the adapter and the count.
									Object object = popuTips.getTag();
									if(object != null && object instanceof FriendInfo)
									{
										FriendInfo info = (FriendInfo)object;
										lsFriend.add(info);
										MeChatApp.mInstance.deleteBroadcastMemberById(currInfo.iId, lsFriend);
										
										currInfo.lsFriend.remove(info);
										adpMembers.updateListView(currInfo.lsFriend);
										updateMemberNumber();
									}
								}
							}
						}						
					}
				}
			});
		}
		
		// Title, text, icon and buttons are reset on every call because the same dialog serves all
		// three actions; the blocked notice passes -1 where the other actions give a cancel label.
		switch(iActionId)
		{
			case ACTION_DELETE_MEMBER:
				popuTips.setPopuTitle(R.string.STR_DELETE_BROADCAST_MEMBER);
				popuTips.setPopuText(R.string.STR_DELETE_BROADCAST_MEMBER_TIPS);
				popuTips.setPopuIconType(3);
				popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
				break;
			
			case ACTION_BLOCKED:
				popuTips.setPopuTitle(R.string.STR_BLOCKED);
				popuTips.setPopuText(R.string.STR_BLOCKED_TIPS);
				popuTips.setPopuButton(R.string.STR_OK, -1);
				popuTips.setPopuIconType(2);
				break;
				
			default:
				popuTips.setPopuTitle(R.string.STR_DELETE_BROADCAST_TIPS_TITLE);
				popuTips.setPopuText(R.string.STR_DELETE_BROADCAST_TIPS);
				popuTips.setPopuIconType(3);
				popuTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
				break;	
		}

		// Tag and action id are overwritten every time, so delete and blocked requests clear any
		// member left over from an earlier long press.
		popuTips.setTag(friendInfo);
		popuTips.setActionId(iActionId);
		popuTips.show();
	}

	/**
	 * Static so other screens can call it. The broadcast's sId serves as a phone number, which
	 * removes its recent-chat record, the first matching entry in the in-memory friend list and
	 * the stored friend record (passed as a bare FriendInfo holding only that number); a success
	 * toast follows.
	 */
	public static void removeFromChatList(BroadcastInfo broadcastInfo)
	{
		MeChatApp.mInstance.DeleteRecentRecord(broadcastInfo.sId);

		FriendInfo friendInfo = new FriendInfo();
		friendInfo.setPhoneNumber(broadcastInfo.sId);

		ArrayList<FriendInfo> friendInfos = MeChatApp.mInstance.getFriendList();
		if(friendInfos != null)
		{
			int iCount = friendInfos.size();
			for(int i = 0; i < iCount; i++)
			{
				if(broadcastInfo.sId.equals(friendInfos.get(i).getPhoneNumber()))
				{
					friendInfos.remove(i);
					break;
				}
			}
		}
		MeChatApp.mInstance.deletefriend(friendInfo);

		MeChatApp.mInstance.showToast(R.string.STR_DELETE_BROADCAST_HISTORY_SUCC);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tvAddMoreMembers:
			// Re-stores the broadcast in the static slot for the add-member screen; this screen
			// stays open, and onResume redraws the list when it comes back.
			BroadcastInfo.broadcastInfo = currInfo;
			startActivity(new Intent(this, AddBroadcastMemerActivity.class));
			break;
		case R.id.btnDelete:
			popuTips(ACTION_DELETE, null);
			break;
		case R.id.imgvBack:
			finish();
			break;
		}
	}
	
}
