/*
 * Shows one post (avatar, name, decoded text, date and an image grid) as the header of a
 * pull-to-refresh comment list, with a horizontal strip of liker avatars, and lets the user post a
 * comment typed with emoji. Every server request goes through the handler, which calls mService.
 * Replies come back through showMessageTip, keyed by the type codes 10075, 10076, 10080 and 10084,
 * where state 0 means success and state 1 means failure. Started with a "wallId" extra, the
 * activity first fetches the profile (10084) and builds the screen when it arrives; otherwise it
 * builds the screen at once from the app's current ChannelInfo. parseData fills like_list and
 * comment_list, which the two adapters share with this activity.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.EmojiEdit;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.costom.NinegridLayout;
import com.ixvidex.more.interfaceSticker;
import com.ixvidex.stickers.StickerManager;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.EmojiAdpter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovermentOutlineMomentActivity extends BaseActivity {
	private ImageView imgvBack;
	private TextView tvTitle;
	private EmojiEdit etSend;
	private Button btnSend;
	/**
	 * Static, so it must be set before this activity is started with "wallId"; onCreate copies
	 * this reference into channelInfo.img_list.
	 */
	public static List<String> photos;
	private NinegridLayout nineimg;
	public List<String> like_list = new ArrayList<String>();
	/**
	 * Holds GovernmentOutlineAdapter.Item objects only, because parseData casts every element to
	 * that type; its size is the offset used when loading more.
	 */
	public List<Object> comment_list = new ArrayList<Object>();
	private LinearLayout lyEmoji;
	public ChannelInfo channelInfo;
	public ImageView profile_img;
	public TextView chanel_name, content, date;
	public PullToRefreshListView outline_lv;
	public HorizontalListView like_gv;
	// 10075 reloads comments from the start, 10080 loads more comments
	public int refreshType = 10075;
	/**
	 * Values of Message.what that the handler below dispatches on.
	 */
	public final int HANDLER_GET_COMMENT = 0, HANDLER_POST_COMMENT = 1,
			HANDLER_GET_MAININFO = 2;
	/**
	 * Each case re-sends its own message while mService is still null, so requests made before the
	 * service is available are retried on the main thread rather than dropped.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_GET_COMMENT:
				if (mService == null) {
					// This message carries no payload, so an empty message is enough to retry it.
					handler.sendEmptyMessage(HANDLER_GET_COMMENT);
				} else {
					// Reload starts at offset 0; for example, with 20 comments already shown, a
					// 10080 "load more" asks from offset 20 instead. Any other refreshType sends
					// no request.
					if (refreshType == 10075) {

						mService.getComments(channelInfo.iId, 0, refreshType);
					}
					if (refreshType == 10080) {

						mService.getComments(channelInfo.iId,
								comment_list.size(), refreshType);
					}
				}
				break;
			case HANDLER_POST_COMMENT:
				if (mService == null) {
					// The dispatched message is recycled once handleMessage returns, so the retry
					// is posted as a copy that keeps what and obj.
					Message msgTmp = Message.obtain(msg);
					handler.sendMessage(msgTmp);
				} else {
					// obj is the comment text given to postComment; its reply arrives in
					// showMessageTip as type 10076.
					mService.postComment(channelInfo.iId, msg.obj.toString());
				}
				break;
			case HANDLER_GET_MAININFO:
				if (mService == null) {
					Message msgTmp = Message.obtain(msg);
					handler.sendMessage(msgTmp);
				} else {
					// obj is the boxed wallId Integer put there by onCreate, so toString yields
					// its decimal digits.
					mService.getProfile(msg.obj.toString());
				}
				break;

			default:
				break;
			}
			// Returning false passes the message on to the Handler's own handleMessage, which is
			// not overridden here.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_government_outline);
		setPage(103);
		Intent intent = getIntent();
		// Opened with a wall id, so the profile must be fetched first; initTitle and initContent
		// run only once its 10084 reply arrives.
		if (intent.hasExtra("wallId")) {
			channelInfo = new ChannelInfo();
			if (intent.hasExtra("eventId")) {
				// Without "eventId", iId keeps the value ChannelInfo gives it by default.
				channelInfo.iId = intent.getIntExtra("eventId", -1);
			}
			if (intent.hasExtra("content")) {
				channelInfo.sContent = intent.getStringExtra("content");
			}
			channelInfo.img_list = photos;

			// On a failed 10084 reply this dialog is hidden; on success initContent shows it
			// again, and the first comment reply hides it.
			MeChatApp.mInstance.ShowProgressDialog(this);
			Message message = new Message();
			message.what = HANDLER_GET_MAININFO;
			message.obj = intent.getIntExtra("wallId", -1);
			handler.sendMessage(message);
		} else {
			channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
			// With no current channel there is nothing to show, and the return stops any view
			// setup.
			if (channelInfo == null) {
				finish();
				return;
			}
			initTitle();
			initContent();
		}
	}

	/**
	 * Wires the back button, the emoji panel, the input box and the send button. It runs either
	 * from onCreate or after the profile reply.
	 */
	private void initTitle() {
		imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_COMMENT);
		etSend = (EmojiEdit) findViewById(R.id.etSend);

		lyEmoji = (LinearLayout) findViewById(R.id.lyEmoji);
		lyEmoji.setVisibility(View.GONE);
		LinearLayout bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
		bottom_ll.setVisibility(View.GONE);
		LinearLayout emoji_ll = (LinearLayout) findViewById(R.id.emoji_ll);
		emoji_ll.setVisibility(View.GONE);
		// Only clickEmoji has a body: the chosen emoji's int value is turned into a string through
		// Common and appended at the end of the input.
		StickerManager stickerManager = new StickerManager(this,
				new interfaceSticker() {

					@Override
					public void clicksticker(String sId, String sContent) {

					}

					@Override
					public void clickEmoji(int position) {
						int iValue = EmojiAdpter.emojiValue[position];
						String sValue = Common.byteToStr(Common
								.intToBytes2(iValue));
						etSend.append(sValue);

					}

					@Override
					public void downStickerType(StickerTypeInfo sTypeInfo) {

					}
				});
		stickerManager.getPager().setPagingEnabled(false);
		ImageView imgvSmile = (ImageView) findViewById(R.id.imgvSmile);
		imgvSmile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The keyboard is hidden before the panel is shown, so the two never cover the
				// screen at the same time.
				if (lyEmoji.getVisibility() == View.VISIBLE) {
					lyEmoji.setVisibility(View.GONE);
				} else {
					MeChatApp.mInstance.HideKeyboard(etSend);
					lyEmoji.setVisibility(View.VISIBLE);
				}
			}
		});
		etSend.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lyEmoji.setVisibility(View.GONE);
				MeChatApp.mInstance.ShowKeyboard(etSend);
				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});
		etSend.addTextChangedListener(etSend_TextChanged);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty and only shows a toast.
				if (TextUtils.isEmpty(etSend.getText().toString().trim())) {
					MeChatApp.mInstance.showToast(R.string.STR_NULL_COMMENT);
				} else {
					// The input is not cleared here; showMessageTip clears it only when the 10076
					// reply reports success.
					postComment(etSend.getText().toString().trim());
					MeChatApp.mInstance.HideKeyboard(etSend);
					lyEmoji.setVisibility(View.GONE);
					MeChatApp.mInstance
							.ShowProgressDialog(GovermentOutlineMomentActivity.this);
				}
			}
		});
	}

	/**
	 * Builds the header view, attaches it and the adapters to the list, sets up pull-to-refresh
	 * and starts the first comment load.
	 */
	private void initContent() {
		View head = LayoutInflater.from(this).inflate(
				R.layout.layout_government_outline_head, null);
		profile_img = (ImageView) head.findViewById(R.id.profile_img);
		// The author's avatar is preferred; otherwise the channel icon is used. A null path makes
		// Picasso show just the placeholder, which falls back to icon_default_egov while
		// default_profile is 0.
		if (channelInfo.author != null
				&& !TextUtils.isEmpty(channelInfo.author.avator)) {
			Picasso.with(this)
					.load(channelInfo.author.avator)
					.resize(100, 100)
					.centerCrop()
					.placeholder(
							channelInfo.default_profile == 0 ? R.drawable.icon_default_egov
									: channelInfo.default_profile)
					.transform(new CircleTransform()).into(profile_img);
		} else {
			Picasso.with(this)
					.load(TextUtils.isEmpty(channelInfo.sIcon) ? null : channelInfo.sIcon)
					.resize(100, 100)
					.centerCrop()
					.placeholder(
							channelInfo.default_profile != 0 ? channelInfo.default_profile
									: R.drawable.icon_default_egov)
					.transform(new CircleTransform()).into(profile_img);
		}
		chanel_name = (TextView) head.findViewById(R.id.chanel_name);
		if (channelInfo.author != null
				&& !TextUtils.isEmpty(channelInfo.author.nickname)) {
			chanel_name.setText(channelInfo.author.nickname);
		} else {
			chanel_name.setText(channelInfo.sTitle);
		}
		content = (TextView) head.findViewById(R.id.content);
		if (!TextUtils.isEmpty(channelInfo.sContent)) {
			// The post text is stored URL-encoded, so it is decoded before display.
			content.setText(Uri.decode(channelInfo.sContent));
		}
		date = (TextView) head.findViewById(R.id.date);
		date.setText(channelInfo.getDate());
		nineimg = (NinegridLayout) head.findViewById(R.id.nineimg);
		nineimg.setImagesData(channelInfo.img_list);
		nineimg.setNineClick(new NinegridLayout.NineClick() {

			@Override
			public void click(int position) {
				// Passed through a static field rather than the intent, so the preview activity
				// reads the same list object.
				GovernmentPreviewActivity.list = channelInfo.img_list;
				Intent intent = new Intent(GovermentOutlineMomentActivity.this,
						GovernmentPreviewActivity.class);
				intent.putExtra("position", position);
				if (channelInfo.author != null
						&& !TextUtils.isEmpty(channelInfo.author.nickname)) {
					intent.putExtra("title", channelInfo.author.nickname);
				} else {
					intent.putExtra("title", channelInfo.sTitle);
				}
				startActivity(intent);
			}
		});
		ImageView like_img = (ImageView) head.findViewById(R.id.like_img);
		like_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		outline_lv = (PullToRefreshListView) findViewById(R.id.outline_lv);

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(param);
		ListView list = outline_lv.getRefreshableView();
		// As a header the post scrolls with the comments and takes position 0 in the ListView.
		list.addHeaderView(head);
		governmentOutlineAdapter = new GovernmentOutlineAdapter(this,
				comment_list, channelInfo);
		outline_lv.setAdapter(governmentOutlineAdapter);

		// Pulling down from the top reloads from offset 0; pulling up from the bottom loads the
		// next page.
		outline_lv.setMode(PullToRefreshBase.Mode.BOTH);
		outline_lv
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							refreshType = 10075;
						} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
							refreshType = 10080;
						}
						getData();
						// The refresh indicator is closed after 1000 ms even when no reply has
						// come; a successful reply closes it sooner.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								outline_lv.onRefreshComplete();
							}
						}, 1000);

					}
				});
		MeChatApp.mInstance.ShowProgressDialog(this);
		// Uses the current refreshType, which starts as 10075, so the first load always begins at
		// offset 0.
		getData();
		governmentOutlineLikeAdapter = new GovernmentOutlineLikeAdapter(
				like_list, this, channelInfo);
		like_gv = (HorizontalListView) findViewById(R.id.like_hs);
		like_gv.setAdapter(governmentOutlineLikeAdapter);
		initLike();

	}

	GovernmentOutlineAdapter governmentOutlineAdapter;
	GovernmentOutlineLikeAdapter governmentOutlineLikeAdapter;

	public void initLike() {
		governmentOutlineLikeAdapter.update(like_list);
	}

	@Override
	protected void onResume() {
		setPage(103);
		super.onResume();
	}

	private TextWatcher etSend_TextChanged = new TextWatcher() {
		// Runs only when more than one character arrives at once, such as a paste or an appended
		// emoji string; inserting 5 characters at start 3 passes the span 3 to 8 to ReplaceEmoji.
		// Single typed characters are left alone.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// s内容，start位置，before上次的内容，count当前输入内容
			if (count > 1) {
				String sText = s.subSequence(start, start + count).toString();
				EmojiAdpter.ReplaceEmoji(GovermentOutlineMomentActivity.this,
						sText, etSend.getEditableText(), start, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void getData() {
		handler.sendEmptyMessage(HANDLER_GET_COMMENT);
	}

	public void postComment(String content) {
		Message message = new Message();
		message.what = HANDLER_POST_COMMENT;
		message.obj = content;
		handler.sendMessage(message);
	}

	/**
	 * Handles the replies to the requests sent by the handler; a failure (state 1) only hides the
	 * progress dialog.
	 */
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		if (iState == 0) {
			switch (iType) {
			case 10075:
				MeChatApp.mInstance.HideProgressDialog();
				outline_lv.onRefreshComplete();
				// A reload replaces the list, so the old comments are cleared before the new ones
				// are parsed.
				comment_list.clear();
				parseData(msg.toString());
				break;
			case 10076:
				// sCommentNum is kept as a decimal string, for example "7" becomes "8"; it must
				// parse as an int.
				channelInfo.sCommentNum = String.valueOf(Integer
						.parseInt(channelInfo.sCommentNum) + 1);
				etSend.setText("");
				// After clearing, comment_list.size() is 0, so the reload starts at offset 0
				// whether refreshType is 10075 or 10080; its reply also hides the dialog shown on
				// send.
				comment_list.clear();
				getData();
				break;
			case 10080:
				MeChatApp.mInstance.HideProgressDialog();
				outline_lv.onRefreshComplete();
				// "Load more" appends without clearing, and parseData skips ids already present.
				parseData(msg.toString());
				break;
			case 10084:
				try {
					JSONObject jsonObject = new JSONObject(msg.toString());
					if (jsonObject.has("title")) {
						channelInfo.sTitle = jsonObject.getString("title");
					}
					if (jsonObject.has("icon")) {
						channelInfo.sIcon = jsonObject.getString("icon");
					}
					if (jsonObject.has("banner")) {
						channelInfo.sBanner = jsonObject.getString("banner");
					}
					if (jsonObject.has("isjoin")) {
						channelInfo.iIsJosin = jsonObject.getInt("isjoin");
					}
					if (jsonObject.has("groupid")) {
						channelInfo.sGroupId = jsonObject.getString("groupid");
					}
					// The category decides the fallback avatar and banner that initContent uses
					// when no image URL is given.
					if (jsonObject.has("categoryid")) {
						channelInfo.iCategroy = jsonObject
								.getInt("categoryid");
						channelInfo.default_profile = GovernmentAdapter
								.getDefaultIcon(channelInfo.iCategroy);
						channelInfo.default_banner = GovernmentAdapter
								.getDefaultBanner(channelInfo.iCategroy);
					}
					if (jsonObject.has("grouMembers")) {
					}

					// The screen is built only here for the "wallId" path, once the title and icon
					// are known.
					initTitle();
					initContent();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		} else if (iState == 1) {
			switch (iType) {
			case 10075:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			case 10076:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			case 10084:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			case 10080:
				MeChatApp.mInstance.HideProgressDialog();
				break;
			default:
				break;
			}
		}
		return super.showMessageTip(iType, iState, msg);
	}

	/**
	 * Rebuilds like_list from "likes" and appends new comments from "comments", then refreshes
	 * each adapter. A JSONException stops parsing where it occurs: entries added so far stay in
	 * the lists, but the adapter update that follows is skipped.
	 */
	private void parseData(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject.has("likes")) {
				like_list.clear();
				JSONArray arrLike = jsonObject.getJSONArray("likes");
				for (int i = 0; i < arrLike.length(); i++) {
					JSONObject likeObject = arrLike.getJSONObject(i);
					if (likeObject.has("userId")) {
					}
					if (likeObject.has("nickname")) {

					}
					// Only avatars are kept, so a like without "avatar" does not appear in the
					// strip.
					if (likeObject.has("avatar")) {
						like_list.add(likeObject.getString("avatar"));
					}
				}
				initLike();
			}
			if (jsonObject.has("comments")) {
				JSONArray arrComment = jsonObject.getJSONArray("comments");
				for (int i = 0; i < arrComment.length(); i++) {
					GovernmentOutlineAdapter.Item item = new GovernmentOutlineAdapter.Item();
					JSONObject commentObject = arrComment.getJSONObject(i);
					if (commentObject.has("id")) {
						item.iId = commentObject.getInt("id");
					}
					if (commentObject.has("text")) {
						item.content = Uri.decode(commentObject
								.getString("text"));
					}
					if (commentObject.has("datetime")) {
						item.date = commentObject.getString("datetime");
					}
					if (commentObject.has("author")) {
						JSONObject authorObject = commentObject
								.getJSONObject("author");
						if (authorObject.has("userId")) {
							item.userId = authorObject.getInt("userId");
						}
						if (authorObject.has("nickname")) {
							item.name = authorObject.getString("nickname");
						}
						if (authorObject.has("avatar")) {
							item.imgUrl = authorObject.getString("avatar");
						}
					}

					// A linear scan by id removes duplicates; for example, if the list holds ids
					// 1, 2 and 3 and the reply brings 3 and 4, only 4 is added.
					Boolean isExist = false;
					for (Object object : comment_list) {
						if (((GovernmentOutlineAdapter.Item) object).iId == item.iId) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						comment_list.add(item);
					}
				}

				governmentOutlineAdapter.update(comment_list);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
