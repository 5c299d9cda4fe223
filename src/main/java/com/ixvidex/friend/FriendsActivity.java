/*
 * Lists the app's friends sorted by FriendComparator for the user to pick one. A tapped row is
 * stored in the static selectedFriendInfo before the screen returns RESULT_OK. The back image
 * closes it without calling setResult, so the caller gets the default canceled result.
 */
package com.ixvidex.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Friend picker: a tap on a row keeps that friend in selectedFriendInfo and returns RESULT_OK.
 */
public class FriendsActivity extends BaseActivity {

	/**
	 * The friend picked last; the caller reads it when this screen returns RESULT_OK.
	 */
	public static FriendInfo selectedFriendInfo = null;

	private FriendAdapter adpFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_friends);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_FRIENDS);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The app's list is copied here, so sorting does not reorder it. When the app has no list,
		// the screen opens empty.
		ArrayList<FriendInfo> lsFriend = new ArrayList<FriendInfo>();
		if (MeChatApp.mInstance.getFriendList() != null) {
			lsFriend.addAll(MeChatApp.mInstance.getFriendList());
		}
		Collections.sort(lsFriend, new FriendComparator());

		ListView lvFriend = (ListView) findViewById(R.id.lvFriend);
		adpFriend = new FriendAdapter(this, lsFriend);
		lvFriend.setAdapter(adpFriend);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This screen never clears the static field, so it keeps an earlier pick until a
				// new row is tapped.
				selectedFriendInfo = adpFriend.getItem(position);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
