/*
 * Shows one channel's wall: a header with the channel's banner, icon, title, description and an
 * optional website button, above a pull-to-refresh list of posts that supports liking, deletion by
 * admins, paging and starting a YouTube live broadcast. Requests to mService go through a Handler.
 * Replies come back through showMessageTip under the same type codes, where 10074 rebuilds the
 * first page and 10079 appends a later page. In both cases the JSON timeline is parsed into
 * ChannelInfo items held in list and handed to the adapter. The channel is shared through
 * MeChatApp: onCreate copies it into the "next" slot and onResume restores it from there. Google
 * Play services and an OAuth credential back the live-stream path, and the chosen account is saved
 * and reloaded through GovernmentPostActivity.
 */
package com.ixvidex.mechat;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.DiscoveryImageView;
import com.ixvidex.costom.GovernmentImage;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import watchme.util.EventData;
import watchme.util.Utils;
import watchme.util.YouTubeApi;

/**
 * Acts as its own click listener for the header, title-bar and popup buttons, and as the
 * connection callback for the Google API client built in onCreate.
 */
public class GovermentNextActivity extends BaseActivity implements View.OnClickListener ,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    public static final String ACCOUNT_KEY = "accountName";
    /**
     * Used both as the YouTube client's application name and as the log tag for live-event errors.
     */
    public static final String APP_NAME = "imes";
    /**
     * The channel this page shows. It is reassigned from MeChatApp in onCreate and onResume, and
     * server replies update its iIsAdmin and iIsGroup fields, which changes what long-press, the
     * header and the chat button do.
     */
    public ChannelInfo channelInfo;
    private ImageView imgvBack;
    private TextView tvTitle;
    private ImageView menu_btn;
    private ImageView add_btn;
    private TextView title_head;
    private TextView content_head;
    private DiscoveryImageView government_next_iv;
    private GovernmentImage profile_img;
    private Button btn_url;
    private PullToRefreshListView listView;
    private PopuDialog popuDialog;
    /**
     * Posts of the wall as ChannelInfo objects in server order. A first-page reply replaces it, a
     * later-page reply appends to it, and its size is the offset for the next page; long-press
     * uses row ids as indexes into it.
     */
    private List<Object> list = new ArrayList<Object>();
    private GovernmentNextAdapter governmentNextAdapter;
    /**
     * Selects the request HANDLER_GET_DATA sends: 10074 fetches from offset 0 and 10079 from
     * list.size(). Any other value sends nothing. The pull direction sets it, and a return from
     * the post screen resets it to 10074.
     */
    public int refreshType = 10074;
    /**
     * Request code for the post screen; its result reloads the first page whatever the resultCode.
     */
    public final int POST_WALL = 110;
    public final int REQUEST_CHAT = 0x00;

    /**
     * Message codes for handler; every case needs mService before it can call the service.
     */
    private final int HANDLER_GET_DATA = 0;
    private final int HANDLER_PRESS_LIKE = 1;
    private final int HANDLER_REMOVE = 2;
    /**
     * Created as a field initializer on the main thread, so every call into mService happens
     * there, in the order the messages were queued.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLER_GET_DATA:
                    // While mService is still null the message is queued again at once, so a
                    // request made during onCreate waits for the service instead of being lost.
                    if (mService == null)
                    {
                        handler.sendEmptyMessage(HANDLER_GET_DATA);
                    }
                    else
                    {
                        // Example: with 20 posts loaded, a pull from the top asks for offset 0 and
                        // a pull from the bottom asks for offset 20.
                        if (refreshType == 10074) {
                            mService.getGovernmentWall(channelInfo,0,refreshType);
                        }
                        if (refreshType == 10079)
                        {
                            mService.getGovernmentWall(channelInfo,list.size(),refreshType);
                        }
                    }
                    break;
                case HANDLER_PRESS_LIKE:
                    if (mService == null)
                    {
                        // The Handler recycles msg once handleMessage returns, so a copy carrying
                        // the same what and obj is queued instead of msg itself.
                        Message message = Message.obtain(msg);
                        handler.sendMessage(message);
                    }
                    else
                    {
                        ChannelInfo item = (ChannelInfo) msg.obj;
                        mService.pressLike(item);
                    }
                    break;
                case HANDLER_REMOVE:
                    // The dialog shown here is hidden by the 10086 reply in showMessageTip, on
                    // success or failure.
                    MeChatApp.mInstance.ShowProgressDialog(GovermentNextActivity.this);
                    if (mService == null)
                    {
                        Message message = Message.obtain(msg);
                        handler.sendMessage(message);
                    }
                    else
                    {
                        ChannelInfo item = (ChannelInfo) msg.obj;
                        // The 10086 reply removes this item from list with List.remove(Object),
                        // which matches by equals, so that reply must carry this item or one equal
                        // to it.
                        mService.removeGovernmentWall(item);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // unless overridden.
            return false;
        }
    });
    private PopupWindow chatWindow;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request codes for results returned through onActivityResult; REQUEST_STREAMER is used when
     * the publisher screen opens.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;
    private static final int REQUEST_AUTHORIZATION = 103;
    private static final int REQUEST_ACCOUNT_PICKER = 102;
    private static final int REQUEST_STREAMER = 104;
    GoogleAccountCredential credential;

    /**
     * Shared with GetLiveEventsTask, which builds a YouTube client from these and credential on
     * each run.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Google account used for live streams. It is set in onResume from the saved value (cleared
     * when that value is invalid) or from the account picker. While it is empty, starting a stream
     * opens the picker instead.
     */
    private String mChosenAccountName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.mechat_government_next);
		setPage(102);
		channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
		// Without a current channel the page cannot render. Calling finish() in onCreate makes
		// Android go straight to onDestroy, skipping onResume and onPause, so the client that was
		// never built is not touched.
		if (channelInfo == null)
		{
			finish();
		}
		else
		{
		    // onResume reads the channel back from this separate slot, because the current slot is
		    // also written by other code, including this page's own chat and post actions.
		    MeChatApp.mInstance.setChannelInfoNext(channelInfo);
			initTitle();
			initContent();

            // Built here but connected only in onResume when an account is known, and disconnected
            // in onPause.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            // The credential has no account until one is picked or restored; ExponentialBackOff
            // makes its token requests retry with growing delays.
            credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(Utils.SCOPES));
            credential.setBackOff(new ExponentialBackOff());

		}
	}

    /**
     * Opens the system account picker for the credential; the choice returns through
     * onActivityResult under REQUEST_ACCOUNT_PICKER. A null intent or any exception shows the
     * STR_NOT_EXIST_GOOGLE toast.
     */
    private void chooseAccount() {
        try{
            if (credential != null ) {
                Intent intent =  credential.newChooseAccountIntent();
                if (intent != null){
                    startActivityForResult(intent,
                            REQUEST_ACCOUNT_PICKER);
                }
                else
                    MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
            }
        }catch(Exception e){
            MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
        }
    }

    /**
     * Runs after the Play services dialog returns OK, and prompts for an account only when the
     * credential has none.
     */
    private void haveGooglePlayServices() {
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    /**
     * Only user-recoverable errors show a dialog and return false; success and unrecoverable
     * errors both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        int connectionStatusCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // Posted to the UI thread so callers on any thread can use it; the dialog's outcome
        // returns under REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode, GovermentNextActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();

		setPage(102);

        channelInfo = MeChatApp.mInstance.getChannelInfoNext();
		if (channelInfo == null)
		{
			finish();
		}
		else
		{
            // Redraws the existing rows from list without sending a new request.
            if(governmentNextAdapter != null)
                governmentNextAdapter.notifyDataSetChanged();
            if (channelInfo != null) {
				// Shows the website button and refreshes its tag when the restored channel has a
				// URL; the button is never hidden here.
				if (!TextUtils.isEmpty(channelInfo.sUrl)) {
					btn_url.setVisibility(View.VISIBLE);
					btn_url.setTag(channelInfo.sUrl);
					btn_url.setText(R.string.STR_VISIT_CHANNEL_WEBSIE);
				}

                MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
			}


            // The saved account is dropped when isVaildAccount rejects it for this credential, so
            // the live-stream path asks for one again. The API client connects only when an
            // account remains.
            mChosenAccountName = GovernmentPostActivity.loadAccount(this);
            if (!GovernmentPostActivity.isVaildAccount(this, mChosenAccountName, credential))
                mChosenAccountName = null;
            if (!TextUtils.isEmpty(mChosenAccountName))
              mGoogleApiClient.connect();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the connect in onResume.
        mGoogleApiClient.disconnect();
    }

    /**
     * Sets up the title bar: back finishes the page, menu_btn opens a chat and the refresh-slot
     * button opens the post screen. Only a reply reporting is_admin 1 makes add_btn visible.
     */
    public void initTitle() {
        imgvBack = (ImageView) findViewById(R.id.imgvBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (channelInfo != null) {
			tvTitle.setText(channelInfo.sTitle);
		}
        imgvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.hbtn_chat));
        menu_btn.setVisibility(View.VISIBLE);
        menu_btn.setOnClickListener(this);

        add_btn = (ImageView) findViewById(R.id.refresh);
        add_btn.setImageDrawable(getResources().getDrawable(R.drawable.hbtn_add));
        add_btn.setOnClickListener(this);
    }
    /**
     * Builds the header and the list. It must run after channelInfo is set, because every header
     * field and Picasso load reads it.
     */
    public void initContent()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_government_head,null);
        FrameLayout flHead = (FrameLayout) view.findViewById(R.id.flHead);
        flHead.setOnClickListener(this);
        government_next_iv = (DiscoveryImageView) view.findViewById(R.id.government_next_iv);
        // centerCrop and fit size the banner to the view; default_banner shows while loading or
        // when sBanner cannot be loaded.
        Picasso.with(this).load(this.channelInfo.sBanner).centerCrop().fit().placeholder(channelInfo.default_banner).into(government_next_iv);
        profile_img = (GovernmentImage) view.findViewById(R.id.profile_img);
        // Picasso rejects an empty path, so an empty icon is passed as null, which leaves only the
        // placeholder in the circular view.
        Picasso.with(this).load(TextUtils.isEmpty(this.channelInfo.sIcon) ? null : this.channelInfo.sIcon).placeholder(channelInfo.default_profile).fit().transform(new CircleTransform()).into(profile_img);
        title_head = (TextView) view.findViewById(R.id.title_head);
        title_head.setText(channelInfo.sTitle);
        content_head = (TextView) view.findViewById(R.id.content_head);
        content_head.setText(channelInfo.sDescript);
        btn_url = ((Button)view.findViewById(R.id.btn_url));
        if (TextUtils.isEmpty(channelInfo.sUrl))
            btn_url.setVisibility(View.GONE);
        else
        {
            btn_url.setVisibility(View.VISIBLE);
            btn_url.setText(R.string.STR_VISIT_CHANNEL_WEBSIE);
            btn_url.setTag(channelInfo.sUrl);
            btn_url.setOnClickListener(this);
        }
        listView = (PullToRefreshListView) findViewById(R.id.government_next_lv);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        ListView lv = listView.getRefreshableView();
        // The header becomes position 0 of the ListView, so data rows start at position 1;
        // long-press uses row ids, not positions, to index list.
        lv.addHeaderView(view);

        // startLiveStream is a field initializer, so it is already set by the time onCreate
        // reaches here.
        governmentNextAdapter = new GovernmentNextAdapter(this, null,channelInfo,startLiveStream) {
            @Override
            public void ClickLike(ChannelInfo item) {
                Common.LogEx("Click event");
                // Applies the like locally before the server answers: a count of "5" becomes "6"
                // at once, and a 10083 failure reply turns it back into "5". A post already liked
                // is ignored, and sLikeNum must be empty or a decimal integer for parseInt.
                if (item.iPressLike == 0)
                {
                    item.iPressLike = 1;
                    if (TextUtils.isEmpty(item.sLikeNum))
                        item.sLikeNum = "1";
                    else
                    item.sLikeNum = String.valueOf(Integer.parseInt(item.sLikeNum) + 1);
                    governmentNextAdapter.notifyDataSetChanged();

                    // The message route waits for mService, and the 10083 reply hides this dialog
                    // on success or failure.
                    MeChatApp.mInstance.ShowProgressDialog(GovermentNextActivity.this);
                    Message msg = new Message();
                    msg.what = HANDLER_PRESS_LIKE;
                    msg.obj = item;
                    handler.sendMessage(msg);
                }
            }
        };
        listView.setAdapter(governmentNextAdapter);
        // BOTH lets a pull from the top reload and a pull from the bottom load the next page;
        // getCurrentMode tells the two apart below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
                {
                    refreshType = 10074;
                }
                else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
                {
                    refreshType = 10079;
                }
                getData();
                // Stops the refresh indicator after 10 s even when no reply arrives; a reply stops
                // it sooner through showMessageTip.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                },10*1000);
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only channel admins can delete posts. Header rows report id -1 and are skipped.
                if (channelInfo.iIsAdmin == 1 && id >= 0)
                {
                    // The row id is used directly as an index into list, so the adapter's ids must
                    // match positions in list. channelInfo1 is captured for each press, so the
                    // confirmation deletes the post that was pressed even though the dialog is
                    // reused.
                    final ChannelInfo channelInfo1 = (ChannelInfo) list.get((int)id);
                    // The dialog is built once; only its listener and text change with each press.
                    if (popuDialog == null)
                    {
                        popuDialog = new PopuDialog(GovermentNextActivity.this);
                        popuDialog.setCancelable(true);
                        popuDialog.setPopuTitle(R.string.STR_SMS_LIMITE_TITLE);
                        popuDialog.setPopuIcon(0);
                        popuDialog.setPopuButton(R.string.STR_DELETE, R.string.STR_CANCEL);
                    }
                    popuDialog.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                        @Override
                        public void onClick(boolean bLeft) {
                            // bLeft is the first button, STR_DELETE; the cancel button does
                            // nothing.
                            if (bLeft)
                            {
                                Message msg = new Message();
                                msg.what = HANDLER_REMOVE;
                                msg.obj = channelInfo1;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                    // Puts the post's text into the confirmation message.
                    popuDialog.setPopuText(getResources().getString(R.string.STR_DELETE_WALL).replace("s%", channelInfo1.sContent));
                    popuDialog.show();
                }
                return false;
            }
        });
        // First load: this dialog stays up until a 10074 reply, success or failure, hides it.
        MeChatApp.mInstance.ShowProgressDialog(this);
        getData();
    }

    /**
     * Shows a full-screen chooser between the channel's official chat and its internal group chat.
     * The PopupWindow and its two button listeners are created once and then reused, and a touch
     * outside the window closes it.
     */
    public void showWindow()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_chat_choose, null);
        if (chatWindow == null)
        {
            chatWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Drawable dw = getResources().getDrawable(android.R.color.transparent);
            chatWindow.setBackgroundDrawable(dw);
            chatWindow.setOutsideTouchable(true);
            chatWindow.setFocusable(true);
            Button offical_channel = (Button) view.findViewById(R.id.offical_channel);
            offical_channel.setOnClickListener(this);
            Button internal_channel = (Button) view.findViewById(R.id.internal_channel);
            internal_channel.setOnClickListener(this);
        }

        view.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
        chatWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void getData()
    {
        // Routed through handler so the request waits for mService; the page fetched depends on
        // refreshType at the moment the message is handled.
        handler.sendEmptyMessage(HANDLER_GET_DATA);
    }

    //start official channel chat
    private void startChat() {
        // The official chat is addressed by "epub_" plus the channel id, so iId 42 gives
        // "epub_42". A matching friend record gets its profile refreshed from the channel;
        // otherwise a new record is built. The record is then saved, made the current friend, and
        // ChatActivity opens on it.
        String sNUmber;
        FriendInfo info = null;
        if (channelInfo != null)
        {
            sNUmber = "epub_" + channelInfo.iId;
            ArrayList<FriendInfo> lsFriends = MeChatApp.mInstance.getFriendList();
            if (lsFriends != null)
            {
                for (FriendInfo friendInfo : lsFriends)
                {
                    // Stops at the first record with that number, so only that record is
                    // refreshed.
                    if (friendInfo.getPhoneNumber().equals(sNUmber))
                    {
                        info = friendInfo;
                        info.setName(channelInfo.sTitle);
                        info.setNickName(channelInfo.sTitle);
                        info.setNameEx(channelInfo.sTitle);
                        info.setSignature(channelInfo.sDescript);
                        info.setIcon(channelInfo.sIcon);
                        info.setBanner(channelInfo.sBanner);
                        info.setZippiUser(true);
                        MeChatApp.mInstance.replaceFriendRecord(info);
                        break;
                    }
                }
            }
            if (info == null)
            {
                info = new FriendInfo();
                info.setPhoneNumber(sNUmber);
                info.setName(channelInfo.sTitle);
                info.setNickName(channelInfo.sTitle);
                info.setNameEx(channelInfo.sTitle);
                info.setSignature(channelInfo.sDescript);
                info.setIcon(channelInfo.sIcon);
                info.setBanner(channelInfo.sBanner);
                info.setZippiUser(true);
                MeChatApp.mInstance.replaceFriendRecord(info);
                MeChatApp.mInstance.replaceFriendRecord(info);
            }
            Intent intent = new Intent(this, ChatActivity.class);
            MeChatApp.mInstance.setCurrFriend(info);
            startActivity(intent);
        }
    }

    /**
     * Uses the same lookup as startChat, keyed by the channel's sGroupId, so the chat opens on the
     * group record; the channel is also made current before ChatActivity starts.
     */
    public void startGroupChat() {


        String sNumber;
        FriendInfo info = null;
        if (channelInfo != null)
        {
            sNumber = channelInfo.sGroupId;
            ArrayList<FriendInfo> lsFriends = MeChatApp.mInstance.getFriendList();
            if (lsFriends != null)
            {
                for (FriendInfo friendInfo : lsFriends)
                {
                    if (friendInfo.getPhoneNumber().equals(sNumber))
                    {
                        info = friendInfo;
                        info.setName(channelInfo.sTitle);
                        info.setNickName(channelInfo.sTitle);
                        info.setNameEx(channelInfo.sTitle);
                        info.setSignature(channelInfo.sDescript);
                        info.setIcon(channelInfo.sIcon);
                        info.setBanner(channelInfo.sBanner);
                        info.setZippiUser(true);
                        MeChatApp.mInstance.replaceFriendRecord(info);
                        break;
                    }
                }
            }
            if (info == null)
            {
                info = new FriendInfo();
                info.setPhoneNumber(sNumber);
                info.setName(channelInfo.sTitle);
                info.setNickName(channelInfo.sTitle);
                info.setNameEx(channelInfo.sTitle);
                info.setSignature(channelInfo.sDescript);
                info.setIcon(channelInfo.sIcon);
                info.setBanner(channelInfo.sBanner);
                MeChatApp.mInstance.replaceFriendRecord(info);
                MeChatApp.mInstance.replaceFriendRecord(info);
            }
            Intent intent = new Intent(this, ChatActivity.class);
            MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
            MeChatApp.mInstance.setCurrFriend(info);
            startActivity(intent);
        }
    }

    @Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.offical_channel:
           startChat();
            // The popup is dismissed after the chat activity has been started.
            chatWindow.dismiss();
            break;
		case R.id.internal_channel:
            startGroupChat();
            chatWindow.dismiss();
            break;
            case R.id.flHead:
                // Runs only when iIsGroup, last set from in_group, is non-zero and the service is
                // bound. A true return from requestChannelProfile shows the dialog, which the
                // 10106 handling hides.
                if (channelInfo.iIsGroup != 0 && mService != null)
                {
                    MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                    if (mService.requestChannelProfile(this.channelInfo))
                    {
                        MeChatApp.mInstance.ShowProgressDialog(this);
                    }
                }
                break;
            case R.id.btn_url:

                try
                {
                    Object tag  = btn_url.getTag();
                    if (tag != null)
                    {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String content_url = tag.toString().trim();
                        if (!content_url.startsWith("http") && !content_url.startsWith("https"))
                            content_url = "http://" + content_url;
                        Uri url = Uri.parse(content_url);
                        intent.setData(url);
                        startActivity(intent);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;
            case R.id.refresh:
                // Stores the channel as current before the post screen opens; the post screen's
                // result reloads the first page.
                MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                Intent intent = new Intent(this, GovernmentPostActivity.class);
                startActivityForResult(intent,POST_WALL);
                break;
            case R.id.menu_btn:
                // The owner check runs first and opens the group chat when the user's id equals
                // iOwnId. Otherwise iIsGroup 0 opens the official chat and any other value opens
                // the group chat.
                User stUser = MeChatApp.mInstance.getUser_2();
                boolean bChat = false;
                if (stUser != null && channelInfo !=null && channelInfo.iOwnId == stUser.iId)
                {//我是群主，打开群组聊天窗口
                    bChat = true;
                    startGroupChat();
                }
                if (!bChat)
                {
                    if (channelInfo.iIsGroup == 0)
                        startChat();
                    else
                        startGroupChat();
                }

                break;
		}
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A valid pick is applied to credential, kept in mChosenAccountName and saved so
                // that the next onResume restores it; a cancelled picker changes nothing.
                if (resultCode == RESULT_OK  && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        this.mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        GovernmentPostActivity.saveAccount(this, this.mChosenAccountName);
                    }
                }
                break;
            case POST_WALL:
                // Any return from the post screen, even a cancel, reloads from offset 0.
                refreshType = 10074;
                getData();
                break;
        }
    }

    @Override
    public boolean showMessageTip(int nType, int iResult, Object arg) {

        // iResult 0 takes the success switch and 1 the failure switch; other values reach only the
        // 10106 check at the end. The base class's answer is always returned.
        if (iResult == 0)//success
        {
            switch (nType)
            {
                case 10074:
                    MeChatApp.mInstance.HideProgressDialog();
                    listView.onRefreshComplete();
                    // A first-page reply replaces every post. Because list is cleared before
                    // parsing and update sits inside the try, a parse error leaves list partly
                    // filled and the adapter not updated.
                    list.clear();
                    try {
                        JSONObject object = new JSONObject(arg.toString());

                        // is_admin and in_group update the shared channel: admin status enables
                        // deletion by long press and shows add_btn, and in_group changes what the
                        // header and chat button do.
                        if (object.has("is_admin"))
                        {
                            channelInfo.iIsAdmin = object.getInt("is_admin");
                            if (channelInfo.iIsAdmin == 1)
                            {
                                add_btn.setVisibility(View.VISIBLE);
                            }
                        }
                        if (object.has("in_group"))
                            channelInfo.iIsGroup = object.getInt("in_group");
                        if (object.has("timeline"))
                        {
                            /**
                             * {
                             "id": 3,
                             "text": "測試",
                             "likes": 2,
                             "comments": 2,
                             "photos": ["光頭強.png"],
                             "datetime": "2016/05/25 09:12:03",
                             "author": {
                             "userId": 10008,
                             "avatar": "fe156ede458590306487497515cd33a4.jpg"
                             }
                             }
                             */
                            JSONArray jsonArray = object.getJSONArray("timeline");
                            // Each entry becomes a new ChannelInfo carrying the channel's title;
                            // keys that are absent leave the field at its default.
                            for (int j = 0; j< jsonArray.length(); j++)
                            {
                                ChannelInfo item = new ChannelInfo();
                                item.sTitle =channelInfo.sTitle;
                                JSONObject itemObject = jsonArray.getJSONObject(j);
                                if (itemObject.has("id"))
                                {
                                    item.iId = itemObject.getInt("id");
                                }
                                if (itemObject.has("text"))
                                {
                                    item.sContent = itemObject.getString("text");
                                }
                                if (itemObject.has("likes"))
                                {
                                    item.sLikeNum = itemObject.getString("likes");
                                }
                                if (itemObject.has("comments"))
                                {
                                    item.sCommentNum= itemObject.getString("comments");
                                }
                                if (itemObject.has("location"))
                                {
                                    item.sLocation = itemObject.getString("location");
                                }

                                if (itemObject.has("photos"))
                                {
                                    item.img_list = new ArrayList<String>();
                                    JSONArray jArray = itemObject.getJSONArray("photos");
                                    for (int m=0; m<jArray.length(); m++)
                                    {
                                        String url = jArray.getString(m);
                                        item.img_list.add(url);
                                    }
                                }
                                if (itemObject.has("datetime"))
                                {
                                    item.sDate  = itemObject.getString("datetime");
                                }
                                if (itemObject.has("is_like"))
                                {
                                    item.iPressLike  = itemObject.getInt("is_like");
                                }
                                if (itemObject.has("author"))
                                {
                                    item.author = new ChannelInfo.Author();
                                    JSONObject jObject = itemObject.getJSONObject("author");
                                    // Only the presence of nickname and avatar is checked; the
                                    // values used are the channel's sLetter and sIcon, not the
                                    // author's own.
                                    if (jObject.has("userId"))
                                    {
                                        item.author.userid = jObject.getInt("userId");
                                    }
                                    if (jObject.has("nickname"))
                                    {
                                        item.author.nickname = channelInfo.sLetter;
                                    }
                                    if (jObject.has("avatar"))
                                    {
                                        item.author.avator = channelInfo.sIcon;
                                    }
                                }
                                // For a live-stream post, a non-empty cover image replaces any
                                // photos so it is the only picture shown, and broadcast_id is kept
                                // on the item.
                                if (itemObject.has("livestreaming")) {
                                    JSONObject jo = itemObject.getJSONObject("livestreaming");
                                    if (jo.has("broadcast_id")) {
                                        item.broadcast_id = jo.getString("broadcast_id");
                                    }
                                    if (jo.has("cover_image")) {
                                        item.cover_image = jo.getString("cover_image");
                                        if (item.img_list == null)
                                            item.img_list = new ArrayList<String>();
                                        if (!TextUtils.isEmpty(item.cover_image)) {
                                            item.img_list.clear();
                                            item.img_list.add(item.cover_image);
                                        }
                                    }
                                }
                                list.add(item);
                            }
                        }
                        // Hands list to the adapter; this runs only when every entry parsed.
                        governmentNextAdapter.update(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 10079:
                    MeChatApp.mInstance.HideProgressDialog();
                    listView.onRefreshComplete();

                    // A later-page reply appends without clearing. Entries whose iId already
                    // appears in list are skipped, so posts that shifted between pages are not
                    // shown twice: holding ids 9, 8, 7 and receiving 7, 6 adds only 6.
                    try {
                        JSONObject object = new JSONObject(arg.toString());
                        if (object.has("is_admin"))
                        {
                            channelInfo.iIsAdmin = object.getInt("is_admin");
                            if (channelInfo.iIsAdmin == 1)
                            {
                                add_btn.setVisibility(View.VISIBLE);
                            }
                        }
                        if (object.has("in_group"))
                            channelInfo.iIsGroup = object.getInt("in_group");
                        if (object.has("timeline"))
                        {
                            /**
                             * {
                             "id": 3,
                             "text": "測試",
                             "likes": 2,
                             "comments": 2,
                             "photos": ["光頭強.png"],
                             "datetime": "2016/05/25 09:12:03",
                             "author": {
                             "userId": 10008,
                             "avatar": "fe156ede458590306487497515cd33a4.jpg"
                             }
                             }
                             */
                            JSONArray jsonArray = object.getJSONArray("timeline");
                            for (int j = 0; j< jsonArray.length(); j++)
                            {
                                ChannelInfo item = new ChannelInfo();
                                item.sTitle =channelInfo.sTitle;
                                JSONObject itemObject = jsonArray.getJSONObject(j);
                                if (itemObject.has("id"))
                                {
                                    item.iId = itemObject.getInt("id");
                                }
                                if (itemObject.has("text"))
                                {
                                    item.sContent = itemObject.getString("text");
                                }
                                if (itemObject.has("likes"))
                                {
                                    item.sLikeNum = itemObject.getString("likes");
                                }
                                if (itemObject.has("comments"))
                                {
                                    item.sCommentNum= itemObject.getString("comments");
                                }

                                if (itemObject.has("photos"))
                                {
                                    item.img_list = new ArrayList<String>();
                                    JSONArray jArray = itemObject.getJSONArray("photos");
                                    for (int m=0; m<jArray.length(); m++)
                                    {
                                        String url = jArray.getString(m);
                                        item.img_list.add(url);
                                    }
                                }
                                if (itemObject.has("datetime"))
                                {
                                    item.sDate  = itemObject.getString("datetime");
                                }
                                if (itemObject.has("is_like"))
                                {
                                    item.iPressLike  = itemObject.getInt("is_like");
                                }
                                if (itemObject.has("location"))
                                {
                                    item.sLocation = itemObject.getString("location");
                                }
                                if (itemObject.has("author"))
                                {
                                    item.author = new ChannelInfo.Author();
                                    JSONObject jObject = itemObject.getJSONObject("author");
                                    if (jObject.has("userId"))
                                    {
                                        item.author.userid = jObject.getInt("userId");
                                    }
                                    if (jObject.has("nickname"))
                                    {
                                        item.author.nickname = channelInfo.sLetter;
                                    }
                                    if (jObject.has("avatar"))
                                    {
                                        item.author.avator = channelInfo.sIcon;
                                    }
                                }
                                if (itemObject.has("livestreaming")) {
                                    JSONObject jo = itemObject.getJSONObject("livestreaming");
                                    if (jo.has("broadcast_id")) {
                                        item.broadcast_id = jo.getString("broadcast_id");
                                    }
                                    // In this branch the cover image replaces the photos whenever
                                    // the key exists, even when its value is empty.
                                    if (jo.has("cover_image")) {
                                        item.cover_image = jo.getString("cover_image");
                                        if (item.img_list == null)
                                            item.img_list = new ArrayList<String>();
                                        else
                                            item.img_list.clear();
                                        item.img_list.add(item.cover_image);
                                    }
                                }
                                Boolean isExist = false;
                                // A linear scan for each entry, so a page of n entries checked
                                // against m posts costs n times m comparisons.
                                for (Object obj : list) {

                                    if (((ChannelInfo) obj).iId == item.iId ) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    list.add(item);
                                }
                            }

                        }
                        governmentNextAdapter.update(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 10083:
                    // The like succeeded; the count was already raised in ClickLike, so only the
                    // dialog needs hiding.
                    MeChatApp.mInstance.HideProgressDialog();

                    break;
                case 10086:
                    // arg is the item sent with HANDLER_REMOVE, and List.remove(Object) finds it
                    // by equals.
                    list.remove(arg);
                    governmentNextAdapter.update(list);
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
                case 10106:
                    if (iResult == 0)
                    {
                        if (arg == null)
                            return true;
                        // The reply is used only when it is this channel's group record (phone
                        // number equal to sGroupId) with a channel id above 0. In that case the
                        // owner id is copied, the channel and friend are made current, and the
                        // member list opens.
                        FriendInfo stFriendNext = (FriendInfo)arg;
                        if (channelInfo == null ||
                                TextUtils.isEmpty(channelInfo.sGroupId) ||
                                !stFriendNext.getPhoneNumber().equals(channelInfo.sGroupId))
                        {
                            return true;
                        }
                        if (stFriendNext.iChannelId > 0)
                        {
                            channelInfo.iOwnId = stFriendNext.iOwnId;
                            MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                            MeChatApp.mInstance.setCurrFriend((FriendInfo)arg);
                            Intent intent = new Intent(this, GroupMemberListActivity.class);
                            startActivityForResult(intent, REQUEST_CHAT);
                        }
                    }
                    else
                    {
                        MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
                    }
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
            }
        }
        else if (iResult == 1)
        {
            switch (nType)
            {
                case 10079:
                case 10074:
                    MeChatApp.mInstance.HideProgressDialog();

                    break;
                case 10083:
                    MeChatApp.mInstance.HideProgressDialog();
                    // Undoes the local like: iPressLike goes back to 0 and the count drops by one,
                    // so "6" becomes "5". arg must be the item sent with HANDLER_PRESS_LIKE.
                    ChannelInfo item = (ChannelInfo) arg;
                    item.iPressLike = 0;
                    item.sLikeNum = String.valueOf(Integer.parseInt(item.sLikeNum) - 1);
                    governmentNextAdapter.notifyDataSetChanged();
                    MeChatApp.mInstance.showToast(R.string.STR_APPLAY_FAIL);

                    break;
                case 10086:
                    MeChatApp.mInstance.HideProgressDialog();
                    MeChatApp.mInstance.showToast(R.string.STR_DELETE_FAILED);
                    break;
            }
        }
        // Covers every non-zero 10106 result, including values other than 1 that skip both
        // switches.
        if (nType == 10106 && iResult != 0)
        {
            MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
            MeChatApp.mInstance.HideProgressDialog();
        }
        return super.showMessageTip(nType, iResult, arg);
    }

    /**
     * Looks up a YouTube live event by broadcast id on a background thread and, when it is found,
     * opens the publisher screen for it; name only fills the loading text.
     */
    private class GetLiveEventsTask extends AsyncTask<String, String, EventData> {
        private ProgressDialog progressDialog;
        private String name;

        public GetLiveEventsTask(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GovermentNextActivity.this, null, getResources().getText(R.string.loadingEvents).toString().replace("s%", name), true);
            progressDialog.setCancelable(true);
        }

        @Override
        protected EventData doInBackground(String... params) {
            // A new YouTube client is built on each run and authorised by credential, so an
            // account must already be selected.
            YouTube youtube =  new YouTube.Builder(transport, jsonFactory,  credential).setApplicationName(APP_NAME).build();
            try {
                List<EventData> list = YouTubeApi.getLiveEvents(youtube, params[0]);
                for (EventData eventData : list) {
                    // Only the event whose id equals the requested broadcast id is used; when
                    // nothing matches, null is returned.
                    if (eventData.getId().equals(params[0])) {
                        return eventData;
                    }
                }
                return null;
            } catch (UserRecoverableAuthIOException e) {
                // A user-fixable auth error opens the consent screen under REQUEST_AUTHORIZATION;
                // the task still returns null, so the no-videos toast follows.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.e(APP_NAME, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(EventData result) {
            // Dismissed only while the activity is alive and the dialog is still showing, since
            // the user may cancel it or leave first.
            if (!isFinishing() &&
                    !isDestroyed() &&
                    progressDialog != null &&
                    progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                Intent intent = new Intent(getApplicationContext(), GovernmentLivestreamPublisherActivity.class);
                intent.putExtra("rtmpUrl", result.getIngestionAddress());
                intent.putExtra("broadcastId", result.getId());
                // Lifecycle status "complete" is passed through as is; every other status is sent
                // as "upcoming".
                if (result.getEvent().getStatus().getLifeCycleStatus().equals("complete")) {
                    intent.putExtra("status", "complete");
                } else {
                    intent.putExtra("status", "upcoming");
                }
                GovermentNextActivity.this.startActivityForResult(intent, REQUEST_STREAMER);
            } else {
                MeChatApp.mInstance.showToast(R.string.no_videos_to_show_here_);
            }
        }
    }
    /**
     * Handed to the adapter in initContent. Without a chosen account it opens the picker and drops
     * this request, so the user starts again after picking. An empty broadcast id does nothing.
     */
    public GovernmentNextAdapter.StartLiveStream startLiveStream = new GovernmentNextAdapter.StartLiveStream() {
        @Override
        public void start(String broadcastId, String name) {
            if ( TextUtils.isEmpty(mChosenAccountName) ) {
                chooseAccount();
            } else {

                if (!TextUtils.isEmpty(broadcastId)) {
                    new GetLiveEventsTask(name).execute(broadcastId);
                }
            }
        }
    };
    @Override
    public void onConnected(Bundle bundle) {
        GovernmentPostActivity.loadAccount(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only errors with a resolution get a toast, a log entry and the resolution flow; others
        // are ignored. Request code 0 matches no case in onActivityResult, so the resolution's
        // outcome is not acted on here.
        if (connectionResult.hasResolution()) {
            Toast.makeText(this,
                    R.string.connection_to_google_play_failed,
                    Toast.LENGTH_SHORT).show();
            Log.e("GOOGLE", String.format("Connection to Play Services Failed, error: %d, reason: %s", connectionResult.getErrorCode(), connectionResult.toString()));
            try {
                connectionResult.startResolutionForResult( this, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e("GOOGLE", e.toString(), e);
            }
        }
    }
}
