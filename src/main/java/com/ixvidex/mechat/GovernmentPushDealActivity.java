/*
 * Loads one pushed post from the "url" extra and sends the user to the screen that fits it.
 * onCreate reads the extras and restores a saved account through GovernmentPostActivity. It then
 * posts HANDLER_DEAL_PUSH, which re-sends itself until mService exists and then calls
 * getGovernmentPush(url). The reply comes back through showMessageTip as type 10085, and parseData
 * turns it into a ChannelInfo. A post with no broadcast_id opens a moment screen, someone else's
 * broadcast opens the livestream viewer, and the user's own broadcast goes through a YouTube
 * lookup in GetLiveEventsTask that opens the publisher. Account picking, authorization and Play
 * Services errors return through onActivityResult.
 */
package com.ixvidex.mechat;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.watchme.Ffmpeg;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.talk1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import watchme.util.EventData;
import watchme.util.Utils;
import watchme.util.YouTubeApi;

public class GovernmentPushDealActivity extends BaseActivity{

    /**
     * Request codes passed to startActivityForResult and getErrorDialog, and matched in
     * onActivityResult.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;
    private static final int REQUEST_ACCOUNT_PICKER = 102;
    private static final int REQUEST_AUTHORIZATION = 103;
    private static final int REQUEST_STREAMER = 104;
	
    public ImageView imgvBack;
    public TextView tvTitle;
    /**
     * Filled from the intent extras in onCreate; name and icon, when non-empty, replace the
     * author's nickname and avatar in parseData.
     */
    String url;
    String name;
    String icon;

    public PullToRefreshListView outline_lv;

    /**
     * Built in onCreate with Utils.SCOPES and shared with GetLiveEventsTask to authorize its
     * YouTube client; its account is set when the picker returns.
     */
    GoogleAccountCredential credential;

    /**
     * Used only by the YouTube builder in GetLiveEventsTask.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    public static final String APP_NAME = "imes";
    public static final String ACCOUNT_KEY = "accountName";
    /**
     * Null when the saved account is missing or rejected; while it is empty, parseData opens the
     * picker instead of querying YouTube for the user's own broadcast.
     */
    private String mChosenAccountName;

    private PopuDialog popuTips;

    /**
     * Set from the "page" extra and left at 0 without it; in parseData, 108 makes the user's own
     * broadcast simply close this screen.
     */
    private int previoutPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPage(109);

        setContentView(R.layout.mechat_government_dealpush);

        imgvBack = (ImageView)findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_COMMENT);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        if(intent.hasExtra("page")){
            previoutPage = intent.getIntExtra("page",0);
        }

        if(intent.hasExtra("name")){
            name = intent.getStringExtra("name");
        }

        if(intent.hasExtra("icon")){
            icon = intent.getStringExtra("icon");
        }

        outline_lv =  (PullToRefreshListView)findViewById(R.id.outline_lv);
        // BOTH lets a pull from either end refetch the push.
        outline_lv.setMode(PullToRefreshBase.Mode.BOTH);
        outline_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull requests the push again; the spinner is ended after a fixed 10000 ms,
                // because nothing in the reply path ends it.
                handler.sendEmptyMessage(HANDLER_DEAL_PUSH);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        outline_lv.onRefreshComplete();
                    }
                }, 10000);
            }
        });

        // Hidden again in showMessageTip when type 10085 arrives, whether it succeeded or not.
        MeChatApp.mInstance.ShowProgressDialog(this);


        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Utils.SCOPES));
        credential.setBackOff(new ExponentialBackOff());

        // A stored account that isVaildAccount rejects is dropped, so an own-broadcast push will
        // ask for an account.
        mChosenAccountName = GovernmentPostActivity.loadAccount(this);
        if( !GovernmentPostActivity.isVaildAccount(this, mChosenAccountName , credential) )
            mChosenAccountName = null;


        // First fetch; the handler waits for mService before calling it.
        handler.sendEmptyMessage(HANDLER_DEAL_PUSH);
    }

    /**
     * Opens the account picker, whose answer is handled by the REQUEST_ACCOUNT_PICKER case; a null
     * intent or any exception shows STR_NOT_EXIST_GOOGLE instead, and a null credential does
     * nothing.
     */
    private void chooseAccount() {

        try {

            if (credential != null) {
                Intent temp = credential.newChooseAccountIntent();
                if(temp != null){
                    startActivityForResult(temp, REQUEST_ACCOUNT_PICKER);
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
                }
            }
        } catch (Exception e){
            MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
        }
    }

    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (credential.getSelectedAccountName() == null) {
            // ask user to choose account
            chooseAccount();
        }
    }

    /**
     * Returns false and shows the fix-up dialog only for user-recoverable codes; success and
     * unrecoverable codes both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Posted to the UI thread so callers need not be on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        GovernmentPushDealActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After the Play Services dialog, OK opens the picker if no account is selected;
            // otherwise the check runs again and reshows the dialog while the error stays.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;
            // A refused consent screen sends the user back to the picker; an accepted one does
            // nothing more here.
            case REQUEST_AUTHORIZATION:
                if (resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The chosen name is saved so a later loadAccount restores it; the push is not
                // handled again until a refresh reruns parseData.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        GovernmentPostActivity.saveAccount(this, mChosenAccountName);
                    }
                }
                break;
        }
    }

    @Override
    public boolean showMessageTip(int iType, int iState, Object data) {
        // iState 0 means success and the body is parsed; any other state only hides the progress
        // dialog, and both pass on to super.
        if( iState == 0 ) {
            switch(iType){
                case 10085:
                    MeChatApp.mInstance.HideProgressDialog();
                    parseData(data.toString());
                    break;
            }
        }else{
            switch(iType){
                case 10085:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
            }
        }
        return super.showMessageTip(iType, iState, data);
    }

    /**
     * Does nothing unless the top-level object has "status"; absent keys leave ChannelInfo fields
     * at their defaults, and a JSONException is printed, leaving this screen open with nothing
     * launched.
     */
    private void parseData(String result){
        try {

            ChannelInfo info = null;
            JSONObject jsonObject = new JSONObject(result);
            if(jsonObject.has("status")){
                info = new ChannelInfo();
                JSONObject object = jsonObject.getJSONObject("status");
                if(object.has("id")){
                    info.iId = object.getInt("id");
                }
                if(object.has("text")){
                    info.sContent = object.getString("text");
                }
                if(object.has("photos")){
                    JSONArray jsonArray = object.getJSONArray("photos");
                    info.img_list = new ArrayList<String>();
                    for(int i = 0; i < jsonArray.length(); i++){
                        info.img_list.add(jsonArray.getString(i));
                    }
                }
                if(object.has("likes")){
                    // Counts are kept as text, e.g. 12 becomes "12".
                    info.sLikeNum = String.valueOf(object.getInt("likes"));
                }
                if(object.has("comments")){
                    info.sCommentNum = String.valueOf(object.getInt("comments"));
                }
                if(object.has("location")){
                    info.sLocation = object.getString("location");
                }
                if(object.has("datetime")){
                    info.sDate = object.getString("datetime");
                }
                if(object.has("author")){
                    info.author = new ChannelInfo.Author();
                    JSONObject jObject = object.getJSONObject("author");
                    if(jObject.has("userId")){
                        info.author.userid = jObject.getInt("userId");
                    }
                    if(jObject.has("nickname")){
                        // The name extra is used only when the reply also has a "nickname" key;
                        // the avatar follows the same rule with icon.
                        if(TextUtils.isEmpty(name)){
                            info.author.nickname = jObject.getString("nickname");
                        } else {
                            info.author.nickname = name;
                        }
                    }
                    if(jObject.has("avatar")){
                        if(TextUtils.isEmpty(icon)){
                            info.author.avator = jObject.getString("avatar");
                        } else {
                            info.author.avator = icon;
                        }
                    }
                }
                if(object.has("is_like")){
                    info.iPressLike = object.getInt("is_like");
                }
                if(object.has("livestreaming")){
                    JSONObject object1 = object.getJSONObject("livestreaming");
                    if(object1.has("cover_image")){
                        info.cover_image = object1.getString("cover_image");
                    }
                    if(object1.has("broadcast_id")){
                        info.broadcast_id = object1.getString("broadcast_id");
                    }
                }

                // Routing: a non-empty broadcast_id means a live post, and the owner test below
                // decides between publishing and watching.
                if(!TextUtils.isEmpty(info.broadcast_id)) {
                    // Compares the author's userId with the signed-in user's iId to find the
                    // user's own broadcast.
                    if (info.author.userid == MeChatApp.mInstance.getUser_2().iId) {
                        if (previoutPage == 108) {
                            finish();
                        } else {
                            // Without an account the lookup cannot be authorized, so the picker is
                            // shown instead.
                            if (TextUtils.isEmpty(mChosenAccountName)) {
                                chooseAccount();
                            } else {
                                MeChatApp.mInstance.setCurrChannelInfo(info);
                                if(!TextUtils.isEmpty(info.broadcast_id)){
                                    new GetLiveEventsTask(info.sContent).execute(info.broadcast_id);
                                }
                            }
                        }
                    } else {
                        // Watching needs the Ffmpeg library present; without it a popup offers the
                        // download.
                        if(!Ffmpeg.isExistFfmpeg(GovernmentPushDealActivity.this)){
                            popuTips();
                        } else {
                            MeChatApp.mInstance.setCurrChannelInfo(info);
                            Intent intent = new Intent(this, GovernmentLivestreamActivity.class);
                            intent.putExtra("id",info.broadcast_id);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    // Posts without a broadcast open the moment screen in a new task, and this
                    // screen closes.
                    MeChatApp.mInstance.setCurrChannelInfo(info);
                    Intent intent = new Intent(this, GovermentOutlineMomentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup is built once and reused, with its texts reset on each show; the left button opens
     * ChannelSettingActivity with "auto" set to true.
     */
    private void popuTips(){
        if(popuTips == null){
            popuTips = new PopuDialog(this);
            popuTips.setPopuIcon(0);
            popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                @Override
                public void onClick(boolean bLeft) {
                    if (bLeft) {
                        Intent intent = new Intent(GovernmentPushDealActivity.this, ChannelSettingActivity.class);
                        intent.putExtra("auto", true);
                        startActivity(intent);
                    }
                }
            });

        }

        popuTips.setPopuButton(R.string.STR_DOWNLOAD, R.string.STR_CANCEL);
        popuTips.setPopuTitle(R.string.STR_LIVE_STREAMING);
        popuTips.setPopuText(R.string.STR_DOWNLOAD_SO_TIPS);
        popuTips.show();
    }
    /**
     * HANDLER_DEAL_PUSH and handler are instance fields set at construction, so they exist before
     * onCreate posts the first message.
     */
    public final int HANDLER_DEAL_PUSH = 0;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case HANDLER_DEAL_PUSH:
                    // Re-sends at once, with no delay, until mService is set, then makes one
                    // request per message.
                    if(mService == null){
                        handler.sendEmptyMessage(HANDLER_DEAL_PUSH);
                    } else {
                        mService.getGovernmentPush(url);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Given a broadcast_id, finds the matching YouTube live event off the UI thread and opens the
     * publisher for it; name is the post text shown while loading.
     */
    private class GetLiveEventsTask extends AsyncTask<String, String, EventData> {

        private ProgressDialog progressDialog;
        private String name;

        public GetLiveEventsTask(String name){
            this.name = name;
        }

        @Override
        protected void onPreExecute() {

            // The loadingEvents text has its "s%" placeholder replaced by the post text.
            progressDialog = ProgressDialog.show(GovernmentPushDealActivity.this, null,
                    getResources().getText(R.string.loadingEvents).toString().replace("s%", (name)), true);
        }

        @Override
        protected EventData doInBackground(String... strings) {
            // A new client is built on each run, using the shared credential and its chosen
            // account.
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(APP_NAME)
                    .build();

            try {
                // Returns the first event whose id equals the broadcast_id, or null when none
                // match; on a recoverable auth error the consent screen opens with
                // REQUEST_AUTHORIZATION, and both error paths return null.
                List<EventData> eventList = YouTubeApi.getLiveEvents(youtube, strings[0]);
                for(EventData event : eventList){
                    if(event.getId().equals(strings[0])){
                        return event;
                    }
                }
                return  null;

            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException ioe) {
                Log.e(APP_NAME, "", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(EventData result) {

            // The dialog is dismissed only while the activity is still alive, so no window is
            // touched after the screen is gone.
            if ( !GovernmentPushDealActivity.this.isFinishing() && !GovernmentPushDealActivity.this.isDestroyed() &&
                    progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }

            // A null result leaves this screen open with nothing launched.
            if(result != null) {
                Intent intent = new Intent(getApplicationContext(), GovernmentLivestreamPublisherActivity.class);
                intent.putExtra("rtmpUrl", result.getIngestionAddress());
                intent.putExtra("broadcastId", result.getId());
                // A life-cycle status of "complete" is passed on as "complete"; any other status
                // is sent as "upcoming".
                if(result.getEvent().getStatus().getLifeCycleStatus().equals("complete")){
                    intent.putExtra("status","complete");
                } else {
                    intent.putExtra("status", "upcoming");
                }
                // The publisher is launched with REQUEST_STREAMER and this screen closes at once.
                startActivityForResult(intent, REQUEST_STREAMER);
                finish();
            }

        }
    }
}
