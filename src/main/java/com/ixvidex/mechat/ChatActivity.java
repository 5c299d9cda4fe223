package com.ixvidex.mechat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.costom.EmojiEdit;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.location.ShareLocationActivity;
import com.ixvidex.more.interfaceGroupChat;
import com.ixvidex.more.interfaceSticker;
import com.ixvidex.stickers.StickerManager;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.ChatRecordAdpter;
import com.ixvidex.user.EmojiAdpter;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;
import com.ixvidex.voicecall.CallScreenActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The conversation with the current friend (MeChatApp.getCurrFriend): a person, a person who is
 * not an app user (sent as SMS), a group, a broadcast list, or a user talking to a channel this
 * account runs (action com.maxitech.entry.channel or extra isChannel). The record it opens is made
 * the app's chat record, so the service adds arriving messages to the list shown here and reports
 * them on page 3.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private static final String ACTION_CHANNEL = "com.maxitech.entry.channel";
	private static final String ACTION_SEND = "com.maxitech.entry.send";
	private static final String ACTION_SHARE_TEXT = "com.maxitech.entry.share.text";
	private static final String ACTION_SHARE_IMAGE = "com.maxitech.entry.share.image";
	private static final String ACTION_SHARE_MUTI = "com.maxitech.entry.share.muti";

	// 17 is the code StickerManager starts the sticker shop with; 1 to 4 belong to CollectionPhoto.
	private static final int REQUEST_STICKER = 17;
	private static final int REQUEST_LOCATION = 20;
	private static final int REQUEST_CONTACT = 21;
	private static final int MAX_PIC_SIZE = 960;

	private FriendInfo friendInfo;
	private User stUser;
	private String sNumber;
	private ChatRecord chatRecord;
	private ArrayList<ChatInfo> lsChat;
	private ChatRecordAdpter adpChat;
	private boolean bGroup, bBroadcast, bChannel, bSms, bRestart;
	private String sChannelSender, sChannelName;

	private TextView tvTitle, tvTyping;
	private View btnCall, imgvMore, lyEmoji;
	private ListView lvChat;
	private EmojiEdit etSend;
	private StickerManager stickerManager;
	private CollectionPhoto collectionPhoto = new CollectionPhoto();

	private MediaPlayer mediaPlayer;
	private MediaRecorder voiceRecorder;
	private ChatInfo chatPlaying;
	private long iLastTyping = 0;
	private Handler handler = new Handler();
	// Messages made while the service is not bound yet (for example in onActivityResult, which
	// runs before the new binding arrives); they are queued once it connects.
	private ArrayList<ChatInfo> lsWaitService = new ArrayList<ChatInfo>();
	private HashSet<Integer> setResumedFile = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPage(MeChatApp.PAGE_CHAT);
		setResult(RESULT_OK);
		initCollectionPhoto();

		friendInfo = MeChatApp.mInstance.getCurrFriend();
		stUser = MeChatApp.mInstance.getUser_2();
		if (friendInfo == null || stUser == null) {
			// Recreated after the process was gone while the camera or gallery was open: the result
			// is handed to MainActivity with the saved state, which opens this chat again.
			if (collectionPhoto.parseSaveInstanceState(savedInstanceState)) {
				// No chat is shown, so the service's chat callbacks (page 3) are not wanted.
				setPage(MeChatApp.PAGE_NONE);
				bRestart = true;
				collectionPhoto.saveBundle(savedInstanceState);
			} else {
				finish();
			}
			return;
		}
		collectionPhoto.parseSaveInstanceState(savedInstanceState);
		setContentView(R.layout.mechat_chat);

		Intent intent = getIntent();
		String sAction = intent.getAction();
		sNumber = friendInfo.getPhoneNumber();
		bChannel = ACTION_CHANNEL.equals(sAction) || intent.getBooleanExtra("isChannel", false);
		bGroup = friendInfo.isGroup();
		bBroadcast = BroadcastListAdpter.BroadcastInfo.isBroadcast(sNumber);
		if (bBroadcast && friendInfo.lsBrMember == null) {
			friendInfo.lsBrMember = MeChatApp.mInstance.getBroadcastMemberBySId(sNumber);
		}
		if (bGroup) {
			friendInfo.initGroupDb();
		}
		openRecord();
		initViews();
		updateMode();

		// A recreated screen has already handled its action.
		if (savedInstanceState == null && sAction != null) {
			if (sAction.equals(ACTION_SEND) || sAction.equals(ACTION_SHARE_TEXT)) {
				ChatInfo chatInfo = MeChatApp.mInstance.getForwardChat();
				MeChatApp.mInstance.setForwardChat(null);
				if (chatInfo != null) {
					send(copyChat(chatInfo));
				}
			} else if (sAction.equals(ACTION_SHARE_IMAGE)) {
				sharePicture((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
			} else if (sAction.equals(ACTION_SHARE_MUTI)) {
				ArrayList<Uri> lsUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (lsUri != null) {
					for (Uri uri : lsUri) {
						sharePicture(uri);
					}
				}
			} else if (sAction.equals(CollectionPhoto.ENTRY_ACTION_PREVIEW)) {
				collectionPhoto.parseSaveInstanceState(intent);
				collectionPhoto.reStartActivity(this);
			}
			// The share handed over by ShareActivity is done.
			ShareActivity.reset();
		}
	}

	/**
	 * A channel conversation lives in the channel's database, which the channel chat list (or the
	 * notification) has already made the app's record; its table for this user is opened here.
	 * Other chats reuse the app's record when it is for the same number.
	 */
	private void openRecord() {
		if (bChannel) {
			chatRecord = MeChatApp.mInstance.getChatRecord();
			if (chatRecord == null || chatRecord.getChannelId() == -1) {
				chatRecord = new ChatRecord("epub_" + friendInfo.iChannelId, sNumber);
				MeChatApp.mInstance.setChatRecord(chatRecord);
			}
			chatRecord.OpenChatTable(sNumber, true);
			sChannelSender = "epub_" + chatRecord.getChannelId();
			FriendInfo channel = MeChatApp.mInstance.FindFriendByNumber(chatRecord.getChannelStrId());
			if (channel != null) {
				sChannelName = channel.getName();
			}
		} else {
			chatRecord = MechatService.getChatRecord(stUser.sNumber, sNumber, false);
			if (MeChatApp.mInstance.getChatRecord() != chatRecord) {
				MeChatApp.mInstance.setChatRecord(chatRecord);
			}
		}
		lsChat = chatRecord.getChatRecordDB(sNumber, 0);
	}

	private void initViews() {
		findViewById(R.id.imgvBack).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(friendInfo.getName());
		tvTitle.setOnClickListener(this);
		tvTyping = (TextView) findViewById(R.id.tvTyping);
		btnCall = findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);
		imgvMore = findViewById(R.id.imgvMore);
		imgvMore.setOnClickListener(this);
		findViewById(R.id.imgvSmile).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		lyEmoji = findViewById(R.id.lyEmoji);

		etSend = (EmojiEdit) findViewById(R.id.etSend);
		etSend.addTextChangedListener(etSendWatcher);
		etSend.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lyEmoji.setVisibility(View.GONE);
				return false;
			}
		});

		stickerManager = new StickerManager(this, new interfaceSticker() {
			@Override
			public void clickEmoji(int pos) {
				String sEmoji = Common.byteToStr(Common.intToBytes2(EmojiAdpter.emojiValue[pos]));
				etSend.getText().insert(Math.max(0, etSend.getSelectionStart()), sEmoji);
			}

			@Override
			public void clicksticker(String sType, String sticker) {
				// A sticker goes out as its pack folder with the picture's address; the receiver
				// fetches it from the pack when it does not have it.
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iType = ChatInfo.TYPE_STICKER;
				chatInfo.sContent = sType;
				chatInfo.sHttpUrl = sticker;
				send(chatInfo);
			}

			@Override
			public void downStickerType(StickerTypeInfo sti) {
				if (mService != null) {
					mService.downloadStickerPic(sti);
				}
			}
		});

		lvChat = (ListView) findViewById(R.id.lvChat);
		adpChat = new ChatRecordAdpter(this, bGroup ? groupChat : null, lsChat, playListen, sNumber);
		lvChat.setAdapter(adpChat);
		lvChat.setSelection(adpChat.getCount() - 1);
		lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					loadOlder();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * A person who is not an app user is written to by SMS, without attachments or calls. A call
	 * needs an app user in a one-to-one chat.
	 */
	private void updateMode() {
		boolean bPerson = !bGroup && !bBroadcast && !bChannel && !MeChatApp.mInstance.isEpuNumber(sNumber);
		bSms = bPerson && !friendInfo.isZippiUser();
		btnCall.setVisibility(bPerson && !bSms ? View.VISIBLE : View.GONE);
		imgvMore.setVisibility(bSms ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onStart() {
		// Set before binding starts, since onStop drops the listener.
		setOnConnectionListion(new ConnectionListion() {
			@Override
			public void ConnectionNotify() {
				ArrayList<ChatInfo> lsWait = new ArrayList<ChatInfo>(lsWaitService);
				lsWaitService.clear();
				for (ChatInfo chatInfo : lsWait) {
					dispatch(chatInfo);
				}
				// A number not known as an app user is looked up again; page 3 hears the answer.
				if (bSms) {
					mService.downLoadPersonInfo(friendInfo);
				}
			}
		});
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bRestart) {
			return;
		}
		// Another chat opened meanwhile may have taken the app's friend and record.
		MeChatApp.mInstance.setCurrFriend(friendInfo);
		if (MeChatApp.mInstance.getChatRecord() != chatRecord) {
			MeChatApp.mInstance.setChatRecord(chatRecord);
		}
		if (bChannel) {
			int iRead = chatRecord.updateRecentUnread(sNumber, 0);
			MeChatApp.mInstance.updateRecentUnreadSub(chatRecord.getChannelStrId(), iRead);
		} else {
			MeChatApp.mInstance.updateRecentUnread(sNumber, 0);
		}
		String sBackground = MeChatApp.mInstance.getChatBackground();
		if (!TextUtils.isEmpty(sBackground)) {
			Bitmap bmp = Common.loadBitmap(CataBgMainAdpter.ChatBg.getChatBgDesPath(sBackground));
			if (bmp != null) {
				findViewById(R.id.lyChatRoot).setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
			}
		}
		updateTyping();
		adpChat.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopVoice();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (voiceRecorder != null) {
			voiceRecorder.release();
			voiceRecorder = null;
		}
		if (!bRestart && adpChat != null) {
			stopVoice();
			stickerManager.onDestoy();
			adpChat.removeAllBmp();
			// The channel record stays open for the channel chat list that shares it.
			if (!bChannel && MeChatApp.mInstance.getChatRecord() == chatRecord) {
				MeChatApp.mInstance.setChatRecord(null);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!bRestart && sNumber != null) {
			collectionPhoto.saveInstanceState(outState, MeChatApp.PAGE_CHAT, sNumber);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			finish();
			break;
		case R.id.tvTitle:
			if (bGroup) {
				startActivity(new Intent(this, GroupMemberListActivity.class));
			} else if (!bBroadcast && !bChannel && !MeChatApp.mInstance.isEpuNumber(sNumber)) {
				MeChatApp.mInstance.setCurrPreview(friendInfo);
				Intent intent = new Intent(this, FriendView.class);
				intent.putExtra(FriendView.ISFROMCHAT_STRING, true);
				startActivity(intent);
			}
			break;
		case R.id.btnCall: {
			Intent intent = new Intent(this, CallScreenActivity.class);
			intent.putExtra("responderID", sNumber);
			intent.putExtra("responderIcon", friendInfo.getIcon());
			intent.putExtra("responderBanner", friendInfo.getBanner());
			intent.putExtra("source", "outgoing");
			startActivity(intent);
			break;
		}
		case R.id.imgvSmile:
			if (lyEmoji.getVisibility() == View.VISIBLE) {
				lyEmoji.setVisibility(View.GONE);
			} else {
				MeChatApp.mInstance.HideKeyboard(etSend);
				lyEmoji.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnSend: {
			String sText = etSend.getText().toString();
			if (sText.trim().length() > 0) {
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iType = ChatInfo.TYPE_TEXT;
				chatInfo.sContent = sText;
				send(chatInfo);
				etSend.setText("");
			}
			break;
		}
		case R.id.imgvMore:
			showAttachMenu();
			break;
		}
	}

	private void showAttachMenu() {
		CharSequence[] items = { getText(R.string.txt_take_photo), getText(R.string.STR_SEND_PHOTO),
				getText(R.string.STR_SELECET_FILE), getText(R.string.txt_from_contacts),
				getText(R.string.STR_SHARE_LOCATION), getText(R.string.STR_VOICE_MESSAGE) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The camera app may also keep its own copy in DCIM; scanning removes it.
					collectionPhoto.setSavePath(newPicFile());
					collectionPhoto.setScan(true);
					collectionPhoto.startCamera(ChatActivity.this);
					break;
				case 1:
					collectionPhoto.setSavePath(newPicFile());
					collectionPhoto.setScan(false);
					collectionPhoto.startGallery(ChatActivity.this);
					break;
				case 2:
					collectionPhoto.startFile(ChatActivity.this);
					break;
				case 3:
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT);
					break;
				case 4: {
					Intent intent = new Intent(ChatActivity.this, ShareLocationActivity.class);
					intent.putExtra("rev", sNumber);
					startActivityForResult(intent, REQUEST_LOCATION);
					break;
				}
				case 5:
					recordVoice();
					break;
				}
			}
		}).show();
	}

	/**
	 * Records from the microphone into this chat's audio folder until the user sends or cancels;
	 * a sent recording goes out like a picture, uploaded first, with its length.
	 */
	private void recordVoice() {
		final File file = new File(ChatRecord.getAudioPath(sNumber), Common.generateUUID() + ChatRecord.AUDIO_EXT);
		final MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.toString());
			recorder.prepare();
			recorder.start();
			voiceRecorder = recorder;
		} catch (Exception e) {
			recorder.release();
			return;
		}
		final long iStart = SystemClock.elapsedRealtime();
		new AlertDialog.Builder(this).setTitle(R.string.STR_VOICE_MESSAGE).setMessage(R.string.STR_RECORDING).setCancelable(false)
				.setPositiveButton(R.string.txt_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!stopVoice(recorder)) {
							file.delete();
							return;
						}
						ChatInfo chatInfo = new ChatInfo();
						chatInfo.iType = ChatInfo.TYPE_AUDIO;
						chatInfo.sContent = file.toString();
						chatInfo.iAudioDuration = SystemClock.elapsedRealtime() - iStart;
						send(chatInfo);
					}
				}).setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopVoice(recorder);
						file.delete();
					}
				}).show();
	}

	/** Stops and releases the recorder; false when nothing was recorded yet. */
	private boolean stopVoice(MediaRecorder recorder) {
		voiceRecorder = null;
		boolean bRecorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			bRecorded = false;
		}
		recorder.release();
		return bRecorded;
	}

	private File newPicFile() {
		return new File(ChatRecord.getPicPath(sNumber), Common.generateUUID() + ChatRecord.PIC_EXT);
	}

	private void initCollectionPhoto() {
		collectionPhoto.setCanCut(false);
		collectionPhoto.setSaveBitmapMaxSize(MAX_PIC_SIZE, MAX_PIC_SIZE);
		collectionPhoto.setOnCollectionPhotoResult(new CollectionPhoto.CollectionPhotoResult() {
			@Override
			public void onResult(int iRequestCode, boolean bResult, File fileSave) {
				if (bResult && fileSave != null && fileSave.exists()) {
					ChatInfo chatInfo = new ChatInfo();
					chatInfo.iType = ChatInfo.TYPE_PIC;
					chatInfo.sContent = fileSave.toString();
					chatInfo.sBigPicPath = fileSave.toString();
					send(chatInfo);
				}
			}
		});
	}

	/**
	 * A shared picture goes the gallery way: a scaled copy is saved in this chat's folder and sent.
	 */
	private void sharePicture(Uri uri) {
		if (uri != null) {
			collectionPhoto.setSavePath(newPicFile());
			collectionPhoto.setScan(false);
			collectionPhoto.onActivityResult(this, CollectionPhoto.REQUESTCODE_FILE, RESULT_OK, uri, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = (data != null ? data.getData() : null);
		if (bRestart) {
			collectionPhoto.onActivityResult(this, requestCode, resultCode, uri, true);
			finish();
			return;
		}
		if (requestCode == REQUEST_STICKER) {
			stickerManager.checkSticker();
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CollectionPhoto.REQUESTCODE_FILE_SELECT:
			if (uri != null) {
				sendFile(uri);
			}
			break;
		case REQUEST_LOCATION: {
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.iType = ChatInfo.TYPE_SHARE_LOCATION;
			chatInfo.sContent = data.getStringExtra("content");
			chatInfo.sBigPicPath = data.getStringExtra("path");
			send(chatInfo);
			break;
		}
		case REQUEST_CONTACT:
			if (uri != null) {
				sendContact(uri);
			}
			break;
		default:
			collectionPhoto.onActivityResult(this, requestCode, resultCode, uri, false);
			collectionPhoto.clearAction();
			break;
		}
	}

	private void sendFile(Uri uri) {
		String sPath = "file".equals(uri.getScheme()) ? uri.getPath() : getAbsoluteImagePath(this, uri);
		if (sPath != null && new File(sPath).isFile()) {
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.iType = ChatInfo.TYPE_FILE;
			chatInfo.sContent = new File(sPath).getName();
			chatInfo.sBigPicPath = sPath;
			send(chatInfo);
		}
	}

	/**
	 * A contact card is sent as {"name","phone"} of the picked phone entry.
	 */
	private void sendContact(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("name", cursor.getString(0));
				hashMap.put("phone", cursor.getString(1));
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iType = ChatInfo.TYPE_CONTACT;
				chatInfo.sContent = Common.GenJson(null, hashMap);
				send(chatInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static String getNameFromContactContent(String sContent) {
		try {
			return new JSONObject(sContent).getString("name");
		} catch (Exception e) {
			return sContent;
		}
	}

	/**
	 * The new message is stored first, so it shows at once and carries its row id as the message
	 * id; the server's answer then updates its state.
	 */
	private void send(ChatInfo chatInfo) {
		chatInfo.iFrom = ChatInfo.FROM_RIGHT;
		chatInfo.iSendState = ChatInfo.SEND_ING;
		chatInfo.iDate = MeChatApp.mInstance.getDateTime().getNow();
		chatInfo.sRevNumber = sNumber;
		chatInfo.sTranText = "";
		if (bChannel) {
			chatInfo.ischannel = true;
			chatInfo.sSender = sChannelSender;
			chatInfo.sSenderName = sChannelName;
		} else {
			chatInfo.sSender = stUser.sNumber;
		}
		chatInfo.lsBroadcastMember = friendInfo.lsBrMember;
		chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sNumber);
		if (chatInfo.iId == -1) {
			return;
		}
		if (bBroadcast && chatInfo.lsBroadcastMember != null) {
			// Each member's own conversation gets a copy keyed by list id plus message id, which
			// the server's answer for the list updates.
			for (FriendInfo member : chatInfo.lsBroadcastMember) {
				ChatInfo copy = copyChat(chatInfo);
				copy.iFrom = chatInfo.iFrom;
				copy.iSendState = chatInfo.iSendState;
				copy.iDate = chatInfo.iDate;
				copy.sSender = chatInfo.sSender;
				copy.sRevNumber = member.getPhoneNumber();
				copy.sBrChatID = sNumber + chatInfo.iId;
				ChatRecord record = new ChatRecord(stUser.sNumber, copy.sRevNumber);
				copy.iId = record.insertChatRecord(copy, copy.sRevNumber);
				record.Close();
				updateRecent(copy, member);
			}
		}
		dispatch(chatInfo);
		updateRecent(chatInfo, friendInfo);
		adpChat.notifyDataSetChanged();
		lvChat.setSelection(adpChat.getCount() - 1);
	}

	/**
	 * Media not yet on the server is uploaded first (pictures, voice and locations over HTTP, files
	 * over FTP); anything with an address, and text, goes straight out as a chat message.
	 */
	private void dispatch(ChatInfo chatInfo) {
		if (mService == null) {
			lsWaitService.add(chatInfo);
			return;
		}
		boolean bUploaded = !TextUtils.isEmpty(chatInfo.sHttpUrl);
		if (bSms) {
			mService.AddChatToSmsQueue(chatInfo);
		} else if (chatInfo.iType == ChatInfo.TYPE_FILE && !bUploaded) {
			mService.enQueueFtpFile(chatRecord, chatInfo);
		} else if ((chatInfo.iType == ChatInfo.TYPE_PIC || chatInfo.iType == ChatInfo.TYPE_AUDIO
				|| chatInfo.iType == ChatInfo.TYPE_SHARE_LOCATION) && !bUploaded) {
			mService.enQueueFile(chatInfo);
		} else if (chatInfo.iType == ChatInfo.TYPE_PIC || chatInfo.iType == ChatInfo.TYPE_AUDIO) {
			mService.enQueueChatText(chatInfo, chatInfo.sSocketUrl, true);
		} else {
			mService.enQueueChatText(chatInfo, chatInfo.sContent, true);
		}
	}

	private void resend(ChatInfo chatInfo) {
		// A row read back from the record lacks what send() set on it for the service.
		chatInfo.sRevNumber = sNumber;
		chatInfo.lsBroadcastMember = friendInfo.lsBrMember;
		if (bChannel) {
			chatInfo.ischannel = true;
			chatInfo.sSender = sChannelSender;
			chatInfo.sSenderName = sChannelName;
		}
		chatInfo.iSendState = ChatInfo.SEND_ING;
		chatRecord.UpdateSendState(ChatInfo.SEND_ING, chatInfo.iId, true, sNumber);
		dispatch(chatInfo);
		adpChat.notifyDataSetChanged();
	}

	private ChatInfo copyChat(ChatInfo src) {
		ChatInfo chatInfo = new ChatInfo();
		chatInfo.iType = src.iType;
		chatInfo.sContent = src.sContent;
		chatInfo.sBigPicPath = src.sBigPicPath;
		chatInfo.sSocketUrl = src.sSocketUrl;
		chatInfo.sHttpUrl = src.sHttpUrl;
		chatInfo.iAudioDuration = src.iAudioDuration;
		return chatInfo;
	}

	private void updateRecent(ChatInfo chatInfo, FriendInfo friend) {
		RecentInfo recentInfo = new RecentInfo();
		recentInfo.sContent = chatInfo.sContent;
		recentInfo.iDate = chatInfo.iDate;
		recentInfo.sNumber = friend.getPhoneNumber();
		recentInfo.friendInfo = friend;
		if (bChannel) {
			MeChatApp.mInstance.replaceRecentRecord(recentInfo, chatRecord, false, null);
		} else {
			MeChatApp.mInstance.replaceRecentRecord(recentInfo, friend.getName(), null, false, false,
					MeChatApp.ADD_FRIEND_STATE_NONE);
			// Media get their label in the list instead of a path or a file name.
			MeChatApp.mInstance.updateRecentRecord(chatInfo, recentInfo.sNumber, friend);
		}
	}

	private void loadOlder() {
		ArrayList<ChatInfo> lsOld = new ArrayList<ChatInfo>();
		chatRecord.getChatRecordDB(lsOld, sNumber, lsChat.size());
		if (lsOld.size() > 0) {
			lsChat.addAll(0, lsOld);
			adpChat.notifyDataSetChanged();
			lvChat.setSelection(lsOld.size());
		}
	}

	private TextWatcher etSendWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (count > 1) {
				EmojiAdpter.ReplaceEmoji(ChatActivity.this, s.subSequence(start, start + count).toString(),
						etSend.getEditableText(), start, null);
			}
			if (count > 0) {
				sendTyping();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The typing notice (type 5) is sent at most twice within the time the receiver shows it. Its
	 * id is 0, which no stored message has, so an answer to it changes no message.
	 */
	private void sendTyping() {
		long iNow = SystemClock.elapsedRealtime();
		if (mService == null || bSms || bGroup || bBroadcast || bChannel
				|| iNow - iLastTyping < MeChatApp.lInputStatusTimeOutTime / 2) {
			return;
		}
		iLastTyping = iNow;
		DateTime dateTime = MeChatApp.mInstance.getDateTime();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("sender", stUser.sNumber);
		hashMap.put("name", stUser.sNickname);
		hashMap.put("type", ChatInfo.TYPE_INPUT_STATUS);
		hashMap.put("content", "");
		hashMap.put("receiver", sNumber);
		hashMap.put("id", 0);
		hashMap.put("time", dateTime.parseDateTime(dateTime.getNow()));
		mService.enQueueMsgByEvent(Common.GenJson("send", hashMap), MechatService.MessageInfo.getMessageId(), 7, null);
	}

	private Runnable runTyping = new Runnable() {
		@Override
		public void run() {
			updateTyping();
		}
	};

	private void updateTyping() {
		boolean bTyping = MeChatApp.mInstance.checkTypingFriend(friendInfo);
		tvTyping.setVisibility(bTyping ? View.VISIBLE : View.GONE);
		handler.removeCallbacks(runTyping);
		if (bTyping) {
			handler.postDelayed(runTyping, MeChatApp.lInputStatusTimeOutTime);
		}
	}

	private void showMenu(final ChatInfo chatInfo) {
		final ArrayList<Integer> lsItem = new ArrayList<Integer>();
		if (chatInfo.iType == ChatInfo.TYPE_TEXT) {
			lsItem.add(R.string.STR_CHAT_COPY);
		}
		if (chatInfo.iFrom == ChatInfo.FROM_RIGHT && (chatInfo.iSendState == ChatInfo.SEND_FAIL
				|| chatInfo.iSendState == ChatInfo.SEND_FAIL_NO_IN_GROUP
				|| chatInfo.iSendState == ChatInfo.SEND_FAIL_NO_FRIEND_NOT_SUPPORT)) {
			lsItem.add(R.string.STR_CHAT_RESEND);
		}
		if (chatInfo.iType != ChatInfo.TYPE_SYSTEM_TEXT && chatInfo.iType != ChatInfo.TYPE_CALL) {
			lsItem.add(R.string.STR_CHAT_FORWARD);
		}
		if (chatInfo.iType == ChatInfo.TYPE_TEXT && chatInfo.iFrom == ChatInfo.FROM_LEFT && !bSms) {
			lsItem.add(R.string.STR_TRANSLATE);
		}
		lsItem.add(R.string.STR_DELETE);
		CharSequence[] items = new CharSequence[lsItem.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getText(lsItem.get(i));
		}
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onMenu(lsItem.get(which), chatInfo);
			}
		}).show();
	}

	private void onMenu(int iItem, ChatInfo chatInfo) {
		if (iItem == R.string.STR_CHAT_COPY) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, chatInfo.sContent));
		} else if (iItem == R.string.STR_CHAT_RESEND) {
			resend(chatInfo);
		} else if (iItem == R.string.STR_CHAT_FORWARD) {
			// ForwardActivity opens a new chat with the chosen friend, which sends the message.
			MeChatApp.mInstance.setForwardChat(chatInfo);
			startActivity(new Intent(this, ForwardActivity.class));
			finish();
		} else if (iItem == R.string.STR_TRANSLATE) {
			if (mService != null) {
				// Rows read back from the record lack the conversation the service files the
				// translation under.
				chatInfo.sRevNumber = sNumber;
				mService.translate(friendInfo, chatInfo);
			}
		} else if (iItem == R.string.STR_DELETE) {
			if (chatInfo == chatPlaying) {
				stopVoice();
			}
			chatRecord.delete(chatInfo, sNumber);
			adpChat.notifyDataSetChanged();
			if (!bChannel && lsChat.size() > 0) {
				MeChatApp.mInstance.updateRecentRecord(lsChat.get(lsChat.size() - 1), sNumber, friendInfo);
			}
		}
	}

	/**
	 * Asks the service for a message's file: the original of a picture, a file, or a voice
	 * message again. The service files the big picture and the file under (own number, chat) and
	 * a voice message under (sender or group, own number).
	 */
	private void download(ChatInfo chatInfo) {
		if (mService == null || TextUtils.isEmpty(chatInfo.sHttpUrl)) {
			return;
		}
		String sSelf = bChannel ? sChannelSender : stUser.sNumber;
		RevFileInfo revFileInfo = new RevFileInfo();
		revFileInfo.sId = Common.generateUUID();
		revFileInfo.iChatId = chatInfo.iId;
		revFileInfo.iType = chatInfo.iType;
		revFileInfo.iDate = chatInfo.iDate;
		revFileInfo.sHttpUrl = chatInfo.sHttpUrl;
		revFileInfo.sSocketUrl = (chatInfo.iType == ChatInfo.TYPE_FILE ? chatInfo.sContent : chatInfo.sSocketUrl);
		revFileInfo.sSenderName = chatInfo.sSenderName;
		revFileInfo.iTryTime = 1;
		revFileInfo.bShowPercent = true;
		if (chatInfo.iType == ChatInfo.TYPE_AUDIO) {
			revFileInfo.sSend = (bGroup ? chatInfo.sSender : sNumber);
			revFileInfo.sGroup = (bGroup ? sNumber : null);
			revFileInfo.sRev = sSelf;
		} else {
			revFileInfo.iBig = (chatInfo.iType == ChatInfo.TYPE_PIC ? 1 : 0);
			revFileInfo.sSend = sSelf;
			revFileInfo.sRev = sNumber;
		}
		chatInfo.iDownloadState = ChatInfo.FILE_DOWNLOAD_ING;
		chatInfo.iDownPercent = 0;
		long iTaskId = mService.downLoadFile(revFileInfo);
		if (chatInfo.iType == ChatInfo.TYPE_FILE) {
			chatInfo.iTaskId = iTaskId;
			chatRecord.UpdateDownloadStateAndTask(chatInfo.iDownloadState, iTaskId, chatInfo.iId, sNumber);
		} else {
			chatRecord.UpdateDownloadState(chatInfo.iDownloadState, null, chatInfo.iId, sNumber);
		}
		adpChat.notifyDataSetChanged();
	}

	private void playVoice(ChatInfo chatInfo) {
		boolean bSame = (chatInfo == chatPlaying);
		stopVoice();
		if (bSame) {
			return;
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(chatInfo.sContent);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// The voice file is gone or broken: it is fetched again.
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			download(chatInfo);
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopVoice();
			}
		});
		chatPlaying = chatInfo;
		chatInfo.iPlayState = ChatInfo.PLAY_STATE_PLAY;
		handler.post(runPlay);
	}

	private void stopVoice() {
		handler.removeCallbacks(runPlay);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (chatPlaying != null) {
			chatPlaying.iPlayState = ChatInfo.PLAY_STATE_STOP;
			chatPlaying.iPlayTick = 0;
			chatPlaying = null;
			adpChat.notifyDataSetChanged();
		}
	}

	// Redraws the playing row; onUpdate reads the position into it.
	private Runnable runPlay = new Runnable() {
		@Override
		public void run() {
			adpChat.notifyDataSetChanged();
			handler.postDelayed(this, 500);
		}
	};

	private ChatRecordAdpter.OnPlayClickListen playListen = new ChatRecordAdpter.OnPlayClickListen() {
		@Override
		public void onClick(ImageView imgRecord, ChatInfo chatInfo) {
			switch (chatInfo.iType) {
			case ChatInfo.TYPE_AUDIO:
				playVoice(chatInfo);
				break;
			case ChatInfo.TYPE_FILE:
				if (chatInfo.iFrom == ChatInfo.FROM_RIGHT) {
					if (chatInfo.iSendState == ChatInfo.SEND_PAUSE) {
						resend(chatInfo);
					}
				} else if (chatInfo.iDownloadState == ChatInfo.FILE_DOWNLOAD_ING) {
					if (mService != null) {
						mService.stopHttp(chatInfo.iTaskId);
					}
					chatInfo.iDownloadState = ChatInfo.FILE_DOWNLOAD_PAUSE;
					chatRecord.UpdateDownloadState(chatInfo.iDownloadState, null, chatInfo.iId, sNumber);
				} else {
					download(chatInfo);
				}
				break;
			case ChatInfo.TYPE_CONTACT:
				try {
					JSONObject json = new JSONObject(chatInfo.sContent);
					Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra(ContactsContract.Intents.Insert.NAME, json.optString("name"));
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, json.optString("phone"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		@Override
		public void onDownClick(ChatInfo chatInfo) {
			download(chatInfo);
		}

		@Override
		public void onUpdate(ChatInfo chatInfo) {
			if (chatInfo == chatPlaying && mediaPlayer != null && chatInfo.iAudioDuration > 0) {
				chatInfo.iPlayTick = mediaPlayer.getCurrentPosition();
			}
		}

		@Override
		public void onFileUpdate(ChatInfo chatInfo) {
			if (chatInfo.iFrom == ChatInfo.FROM_RIGHT) {
				// The upload of this file is no longer running (the app was closed meanwhile): it
				// waits for a tap to go again.
				chatInfo.iSendState = ChatInfo.SEND_PAUSE;
				chatRecord.UpdateSendState(ChatInfo.SEND_PAUSE, chatInfo.iId, true, sNumber);
			} else if (mService != null && setResumedFile.add(chatInfo.iId)) {
				// A download left running is joined (the service reuses a running job) or resumed.
				download(chatInfo);
			}
		}

		@Override
		public void onLongClick(View view, ChatInfo chatInfo) {
			showMenu(chatInfo);
		}

		@Override
		public void onProgressChanged(ChatInfo chatInfo, int progress, boolean fromUser) {
			if (fromUser && chatInfo == chatPlaying && mediaPlayer != null) {
				mediaPlayer.seekTo((int) (chatInfo.iAudioDuration * progress / 100));
			}
		}
	};

	private interfaceGroupChat groupChat = new interfaceGroupChat() {
		@Override
		public boolean isMaster(FriendInfo info) {
			return friendInfo.memberDB.isMaster(info.getPhoneNumber());
		}

		@Override
		public String getGroupMemberName(FriendInfo info, String sName) {
			String sMember = info.getName();
			return TextUtils.isEmpty(sMember) ? sName : sMember;
		}

		@Override
		public Bitmap getGroupMemberIcon(FriendInfo info) {
			return null;
		}

		@Override
		public FriendInfo getFriendInfo(String sPhoneNumber) {
			if (sPhoneNumber == null) {
				return null;
			}
			for (FriendInfo member : friendInfo.memberDB.getMembers()) {
				if (sPhoneNumber.equals(member.getPhoneNumber())) {
					return member;
				}
			}
			return MeChatApp.mInstance.FindFriendByNumber(sPhoneNumber);
		}

		@Override
		public Bitmap getUserIcon() {
			return null;
		}

		@Override
		public String getUserName() {
			return stUser.sNickname;
		}

		@Override
		public void AvatarClick(String sAccount) {
		}

		@Override
		public String getSystemMsg(String sVal) {
			return friendInfo.memberDB.fixString(sVal);
		}

		@Override
		public void start() {
		}

		@Override
		public void UserAvtartClick() {
		}

		@Override
		public void stop() {
		}
	};

	@Override
	public void receivedCallback(Object msg) {
		// The service has already put the message into this chat's record, whose list is shown.
		if (msg instanceof ChatInfo) {
			tvTyping.setVisibility(View.GONE);
			adpChat.notifyDataSetChanged();
			lvChat.setSelection(adpChat.getCount() - 1);
		}
	}

	@Override
	public void sendCallback(int iState, Object msg) {
		// Send states and translations are already set on the listed messages.
		adpChat.notifyDataSetChanged();
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		ChatInfo chatInfo = chatRecord.getChatInfo(iId);
		if (chatInfo != null) {
			chatInfo.iDownPercent = iPercent;
			adpChat.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public boolean showPercent(int iType, int iPercent, Object msg) {
		if (msg instanceof RevFileInfo) {
			showPercent(((RevFileInfo) msg).iChatId, iPercent);
		}
		return true;
	}

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		switch (iType) {
		case MeChatApp.OnUiSocketListen.TYPE_CHAT_TYPING:
			updateTyping();
			break;
		case MeChatApp.OnUiSocketListen.TYPE_STICKERS_TYPE_PIC:
			stickerManager.refreshStickType();
			adpChat.notifyDataSetChanged();
			break;
		case MeChatApp.OnUiSocketListen.TYPE_FRIEND_LIST_UPDATE:
			tvTitle.setText(friendInfo.getName());
			break;
		}
		return true;
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		// The looked-up profile tells whether the number has become an app user.
		if (iType == 10040 && iState == 0 && msg == friendInfo) {
			tvTitle.setText(friendInfo.getName());
			updateMode();
		}
		return true;
	}

	/**
	 * The file path behind a content Uri (a picked picture or file), or null.
	 */
	public static String getAbsoluteImagePath(Context context, Uri uri) {
		String sPath = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				sPath = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sPath;
	}

	/**
	 * Removes the copy a camera app keeps in DCIM of a picture it also wrote where it was asked:
	 * the picture of the same size taken within ten seconds of the given time.
	 */
	public static void DeleteDICMFile(Context context, long iFileSize, long iLastModified) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			long iTime = iLastModified / 1000;
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
					MediaStore.Images.Media.SIZE + "=? and " + MediaStore.Images.Media.DATE_MODIFIED + " between ? and ?",
					new String[] { String.valueOf(iFileSize), String.valueOf(iTime - 10), String.valueOf(iTime + 10) }, null);
			while (cursor != null && cursor.moveToNext()) {
				String sPath = cursor.getString(1);
				if (sPath != null && sPath.contains("/DCIM/")) {
					new File(sPath).delete();
					resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							cursor.getLong(0)), null, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
