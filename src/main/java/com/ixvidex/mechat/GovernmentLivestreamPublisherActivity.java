/*
 * Runs a live-stream publishing screen: it takes an RTMP URL and broadcast id from the launching
 * intent, shows a camera preview, and pushes video through a bound StreamerService. Tapping the
 * session button runs this chain: openCamera, a 100 ms poll until the preview surface is ready,
 * startStreaming, a five-tick countdown, then StartEventTask. A second tap runs EndEventTask,
 * which closes the activity. Alongside, one Handler drives comment and like polling through
 * mService. Results come back through showMessageTip into parseData, which fills like_list and
 * comment_list for the two adapters. The shared flags bOpen, refreshType and time connect these
 * steps.
 */
package com.ixvidex.mechat;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import watchme.Preview;
import watchme.StreamerService;
import watchme.util.Utils;
import watchme.util.YouTubeApi;

public class GovernmentLivestreamPublisherActivity extends BaseActivity {


    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on the Play services,
     * account picker and authorization codes.
     */
    private static final int REQUEST_CAMERA_MICROPHONE = 0;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;
    private static final int REQUEST_ACCOUNT_PICKER = 102;
    private static final int REQUEST_AUTHORIZATION = 103;
    private static final int REQUEST_STREAMER = 104;

    public static final String ACCOUNT_KEY = "accountName";
    public static final String APP_NAME = "imes";

    /**
     * Optional intent extra; the value "complete" disables the session button so the broadcast
     * can't be started from this screen.
     */
    public String status;
    /**
     * The transport and JSON factory are shared by the YouTube clients that both event tasks
     * build.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    GoogleAccountCredential credential;
    /**
     * Intent extra handed to StartEventTask and EndEventTask as the broadcast to start or end.
     */
    private String broadcastId;
    public static final int CAMERA_WIDTH = 640;
    public static final int CAMERA_HEIGHT = 480;
    private String mChosenAccountName;
    /**
     * True while a camera is open and its preview is being set up or running; onResume reopens the
     * camera when it is still set, and the camera switch refuses to act when it is false.
     */
    private boolean bOpen = false;
    /**
     * Held from startStreaming until stopStreaming; non-null only while held.
     */
    private PowerManager.WakeLock wakeLock;

    private Button buttonSession;
    /**
     * Stays null until onServiceConnected runs and becomes null again on disconnect.
     */
    private StreamerService streamerService;
    /**
     * Required intent extra; without it onCreate finishes at once.
     */
    private String rtmpUrl;
    private Preview preview;

    /**
     * Selects the comment request: 10075 reloads from offset 0 and replaces the list, 10080 loads
     * from the current list size and appends.
     */
    public int refreshType = 10075;
    /**
     * Countdown value shown in time_tv; reset to TIME_MAX before each countdown and decremented
     * once per second.
     */
    public int time = 5;
    public TextView time_tv, tvTitle;
    public ImageView default_iv, recording_iv, imgvBack, menu_btn;

    public static final int HANDLER_POST_COMMENT = 0;
    public static final int HANDLER_GET_COMMENT = 1;
    public static final int HANDLER_START_STREAMING = 2;
    public static final int HANDLER_REFRESH_DATA = 3;
    private final static int HANDLER_SURFACEHOLDER_CREATE = 4;
    /**
     * With 5, the countdown shows 5, 4, 3, 2, 1 one second apart, and the broadcast starts on the
     * sixth tick, when time has reached 0.
     */
    private static final int TIME_MAX = 5;

    /**
     * Both lists are handed to their adapters and refreshed through update; comment_list holds
     * only GovernmentOutlineAdapter.Item objects, since parseData casts every element.
     */
    public List<String> like_list = new ArrayList<String>();
    public List<Object> comment_list = new ArrayList<Object>();
    public HorizontalListView like_gv;
    public PullToRefreshListView livecomment_lv;

    public ChannelInfo channelInfo;
    GovernmentOutlineAdapter governmentOutlineAdapter;

    GovernmentOutlineLikeAdapter governmentOutlineLikeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("imes", "onCreate");
        super.onCreate(savedInstanceState);
        setPage(108);
        // The whole screen depends on the current channel (cover image, comment ids), so the
        // activity closes if none is set.
        channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
        if (channelInfo == null) {
            finish();
            return;
        }

        broadcastId = getIntent().getStringExtra("broadcastId");

        rtmpUrl = getIntent().getStringExtra("rtmpUrl");

        if (rtmpUrl == null) {
            Log.w("imes", "No RTMP URL was passed in; bailing.");
            finish();
            return;
        } else {
            Log.i("imes", String.format("Got RTMP URL '%s' from calling activity.", rtmpUrl));
        }


        if (getIntent().hasExtra("status")) {
            status = getIntent().getStringExtra("status");
        }

        setContentView(R.layout.mechat_livestream_publish);
        preview = (Preview) findViewById(R.id.surfaceViewPreview);

        // Binding is asynchronous; streamerService is only assigned later in onServiceConnected,
        // and a failed bind is only logged.
        if (!bindService(
                new Intent(this, StreamerService.class),
                streamerConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND)) {
            Log.e("imes", "Failed to bind StreamerService!");
        }


        buttonSession = (Button) findViewById(R.id.toggleBroadcasting);
        // The button's tag holds the session state: false means idle (a tap starts), true means
        // live (a tap ends).
        buttonSession.setTag(false);
        if (status != null && status.equals("complete")) {
            buttonSession.setEnabled(false);
        } else {
            buttonSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((Boolean) buttonSession.getTag() == true) {
                        endEvent(buttonSession);
                    } else {
                        // Without a usable account the first tap only opens the account picker;
                        // the user must tap again after choosing to open the camera.
                        if (TextUtils.isEmpty(mChosenAccountName)) {
                            chooseAccount();
                        } else {
                            // A true result only means the camera opened and the preview poll was
                            // scheduled; streaming begins later in the handler.
                            bOpen = openCamera();
                            if (bOpen) {
                                buttonSession.setText(R.string.STR_END_SESSION);
                                buttonSession.setTag(true);
                            }
                        }
                    }
                }
            });
        }

        default_iv = (ImageView) findViewById(R.id.default_iv);


        // The channel cover stays on screen until the countdown finishes and the preview is
        // revealed.
        Picasso.with(this).load(channelInfo.cover_image)
                .resize(640, 480).into(default_iv);

        time_tv = (TextView) findViewById(R.id.time_tv);

        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(Utils.SCOPES));
        // Exponential back-off makes the Google client retry failed requests with growing delays.
        credential.setBackOff(new ExponentialBackOff());

        // A saved account is reused only if it validates against the credential; otherwise it is
        // cleared so the next tap asks for one.
        mChosenAccountName = GovernmentPostActivity.loadAccount(this);

        if (!GovernmentPostActivity.isVaildAccount(this, mChosenAccountName, credential)) {
            mChosenAccountName = null;
        }

        initTitle();
        initComment();
    }

    /**
     * Returns the screen to idle: it stops streaming, frees the camera, and resets the button
     * text, enabled state and tag. It leaves bOpen alone, so callers set it themselves.
     */
    private void cameraError() {
        stopStreaming();
        Utils.releaseCamera();
        buttonSession.setText(R.string.STR_START_SESSION);
        buttonSession.setEnabled(true);
        buttonSession.setTag(false);
    }

    /**
     * Opens the camera at the position stored in MeChatApp. On failure it shows a toast and runs
     * cameraError. On success it schedules the surface check 100 ms later.
     */
    private boolean openCamera() {
        boolean bRet = true;
        if (!Utils.openCamera(MeChatApp.mInstance.getiCameraPosition())) {
            MeChatApp.mInstance.showToast(R.string.STR_OPEN_CAMERA_FAIL);
            bRet = false;
        }

        if (!bRet) {
            cameraError();
            return false;
        } else {
            handler.sendEmptyMessageDelayed(HANDLER_SURFACEHOLDER_CREATE, 100);
            return true;
        }
    }

    private void chooseAccount() {
        try {
            // Any exception or a null picker intent is reported as Google being unavailable; the
            // picked account arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
            if (credential != null) {
                Intent intent = credential.newChooseAccountIntent();
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
                }
            }
        } catch (Exception ex) {
            MeChatApp.mInstance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
        }
    }

    /**
     * Opens the picker only when the credential has no selected account yet.
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (credential.getSelectedAccountName() == null) {
            // ask user to choose account
            chooseAccount();
        }

    }

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private boolean checkGooglePlayServicesAvailable() {
        // Returns false and shows the resolution dialog only for user-recoverable errors; any
        // other status code returns true.
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // Posting to the UI thread lets this be called from any thread; the dialog's outcome
        // returns to onActivityResult as REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        GovernmentLivestreamPublisherActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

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

        recording_iv = (ImageView) findViewById(R.id.recording_iv);
        recording_iv.setVisibility(View.INVISIBLE);

        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.hbtn_rotate_cam));
        menu_btn.setVisibility(View.VISIBLE);
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching is only allowed once the service is bound, the preview is showing and
                // a camera is open.
                if (streamerService != null && preview.getVisibility() == View.VISIBLE && bOpen) {

                    // Cleared first so that if anything below throws, the flag stays false and
                    // further switches are refused.
                    bOpen = false;

                    try {
                        // Toggles the stored position between 0 and 1, for example 1 becomes 0.
                        // The reopen then reruns the surface check, which restarts streaming, the
                        // countdown and StartEventTask.
                        MeChatApp.mInstance.setCameraPosition(MeChatApp.mInstance.getiCameraPosition() == 1 ? 0 : 1);
                        if (streamerService.isStreaming()) {
                            streamerService.stopStreaming();
                        }
                        Utils.releaseCamera();
                        bOpen = openCamera();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MeChatApp.mInstance.showToast(R.string.STR_SWITCH_CAMERA_FAIL);
                    }

                }
            }
        });

    }

    /**
     * Fades alpha from 1 to 0 in 500 ms and reverses endlessly, so the view blinks with a
     * one-second period.
     */
    private void setFlickerAnimation(ImageView iv_chat_head) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        iv_chat_head.setAnimation(anim);
    }

    private void initComment() {
        livecomment_lv = (PullToRefreshListView) findViewById(R.id.livecomment_lv);

        governmentOutlineAdapter = new GovernmentOutlineAdapter(this, comment_list, channelInfo);
        governmentOutlineAdapter.setbLiveStream(true);
        livecomment_lv.setAdapter(governmentOutlineAdapter);
        // BOTH allows pulling from the top (refresh) and from the bottom (load more); the listener
        // maps these to 10075 and 10080.
        livecomment_lv.setMode(PullToRefreshBase.Mode.BOTH);

        livecomment_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    refreshType = 10075;
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    refreshType = 10080;
                }

                getData();

                // The spinner is closed after one second even if no response arrives;
                // showMessageTip also closes it when a result comes in.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        livecomment_lv.onRefreshComplete();
                    }
                }, 1000);

            }
        });

        // The progress dialog is hidden in showMessageTip once the first comment result, or its
        // error, is delivered.
        MeChatApp.mInstance.ShowProgressDialog(this);
        getData();

        governmentOutlineLikeAdapter = new GovernmentOutlineLikeAdapter(like_list, this, channelInfo);
        like_gv = (HorizontalListView) findViewById(R.id.like_hs);

        like_gv.setAdapter(governmentOutlineLikeAdapter);
        initLike();
        // The first periodic refresh fires after 10 s; each later one reschedules itself 20 s
        // apart.
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DATA, 10000);

    }

    public void getData() {
        handler.sendEmptyMessage(HANDLER_GET_COMMENT);
    }

    public void initLike() {
        governmentOutlineLikeAdapter.update(like_list);
    }

    /**
     * Every step runs on the main thread through this callback, so the polling loops and the
     * countdown never overlap with UI code.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {


                case HANDLER_GET_COMMENT: {
                    // Until mService exists, the request is re-posted with no delay. The
                    // removeMessages call keeps exactly one copy queued while it retries.
                    if (mService == null) {
                        handler.removeMessages(HANDLER_GET_COMMENT);
                        handler.sendEmptyMessage(HANDLER_GET_COMMENT);
                    } else {
                        if (refreshType == 10075) {
                            mService.getComments(channelInfo.iId, 0, refreshType);
                        }
                        if (refreshType == 10080) {
                            // Example: with 30 comments loaded, pulling from the bottom asks for
                            // comments from offset 30 onward.
                            mService.getComments(channelInfo.iId, comment_list.size(), refreshType);
                        }
                    }
                    break;
                }

                case HANDLER_REFRESH_DATA: {
                    // The next refresh is scheduled before fetching, and refreshType is forced to
                    // 10075 so periodic updates replace the list instead of appending.
                    handler.removeMessages(HANDLER_REFRESH_DATA);
                    handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DATA, 20000);


                    refreshType = 10075;
                    getData();
                    break;
                }

                case HANDLER_START_STREAMING:
                    if (time > 0) {
                        // The button is disabled during the countdown so the session can't be
                        // ended mid-count; removeMessages prevents parallel countdowns.
                        buttonSession.setEnabled(false);
                        handler.removeMessages(HANDLER_START_STREAMING);
                        handler.sendEmptyMessageDelayed(HANDLER_START_STREAMING, 1000);
                        time_tv.setVisibility(View.VISIBLE);
                        time_tv.setText(String.valueOf(time));
                        time--;
                    } else {
                        buttonSession.setEnabled(true);
                        time_tv.setVisibility(View.GONE);
                        default_iv.setVisibility(View.GONE);
                        preview.setVisibility(View.VISIBLE);
                        recording_iv.setVisibility(View.VISIBLE);
                        // Only now is the broadcast started on YouTube, after the RTMP stream has
                        // been running through the whole countdown.
                        new GovernmentLivestreamPublisherActivity.StartEventTask().execute(broadcastId);
                    }
                    break;
                case HANDLER_SURFACEHOLDER_CREATE:
                    handler.removeMessages(HANDLER_SURFACEHOLDER_CREATE);
                    // Waits for preview.bCreate and rechecks every 100 ms. Once it is set, the
                    // preview starts on preview.surfaceHolder, streaming begins and the countdown
                    // starts from TIME_MAX.
                    if (preview.bCreate) {
                        if (!Utils.startPreview(preview.surfaceHolder)) {
                            MeChatApp.mInstance.showToast(R.string.STR_OPEN_CAMERA_FAIL);
                            cameraError();
                            bOpen = false;
                            return true;
                        } else {
                            bOpen = true;
                            startStreaming();
                            time = TIME_MAX;
                            handler.sendEmptyMessage(HANDLER_START_STREAMING);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(HANDLER_SURFACEHOLDER_CREATE, 100);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // Stores the picked account on the credential and saves it for later launches; the
                // camera isn't opened here.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(mChosenAccountName);
                        GovernmentPostActivity.saveAccount(this, mChosenAccountName);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A declined authorization sends the user back to the account picker; an approved
                // one retries nothing automatically.
                if (resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;
        }
    }

    @Override
    public boolean showMessageTip(int iType, int iState, Object msg) {
        // A state of 0 carries a JSON payload to parse; any other state only ends the progress and
        // refresh indicators, except 10114.
        if (iState == 0) {
            switch (iType) {
                case 10075:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    // Clearing before parsing turns a 10075 result into a full replacement, while
                    // 10080 keeps existing items and appends.
                    comment_list.clear();
                    parseData(msg.toString());
                    break;

                case 10080:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    parseData(msg.toString());
                    break;
            }
        } else {

            switch (iType) {
                case 10075:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    break;
                case 10080:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    break;
                case 10076:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;

                case 10114:
                    // Code 10114 resets to idle like cameraError and also clears bOpen so onResume
                    // won't reopen the camera.
                    MeChatApp.mInstance.showToast(R.string.STR_INIT_FFMPEG_FAIL);
                    bOpen = false;
                    stopStreaming();
                    Utils.releaseCamera();
                    buttonSession.setText(R.string.STR_START_SESSION);
                    buttonSession.setEnabled(true);
                    buttonSession.setTag(false);
                    break;
            }
        }
        return super.showMessageTip(iType, iState, msg);
    }

    /**
     * Parses a comment response. A "likes" array replaces like_list, keeping only each entry's
     * avatar string. Each "comments" entry becomes an Item, copying only the fields that are
     * present. A JSONException is logged, and the lists keep whatever was added before the
     * failure.
     */
    private void parseData(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.has("likes")) {
                like_list.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("likes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.has("userId")) {
                    }
                    if (obj.has("nickname")) {
                    }
                    if (obj.has("avatar")) {
                        String avatar = obj.getString("avatar");
                        like_list.add(avatar);
                    }
                }
                initLike();
            }

            if (jsonObject.has("comments")) {
                JSONArray jsonArray = jsonObject.getJSONArray("comments");
                for (int i = 0; i < jsonArray.length(); i++) {
                    GovernmentOutlineAdapter.Item item = new GovernmentOutlineAdapter.Item();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.has("id")) {
                        int id = obj.getInt("id");
                        item.iId = id;
                    }
                    if (obj.has("text")) {
                        // Comment text is URL-decoded before display.
                        String text = Uri.decode(obj.getString("text"));
                        item.content = text;
                    }
                    if (obj.has("datetime")) {
                        String datetime = obj.getString("datetime");
                        item.date = datetime;
                    }

                    if (obj.has("author")) {
                        JSONObject author = obj.getJSONObject("author");
                        if (author.has("userId")) {
                            int userId = author.getInt("userId");
                            item.userId = userId;
                        }
                        if (author.has("nickname")) {
                            String nickname = author.getString("nickname");
                            item.name = nickname;
                        }
                        if (author.has("avatar")) {
                            String avatar = author.getString("avatar");
                            item.imgUrl = avatar;
                        }
                    }


                    // A linear scan over comment_list skips any comment whose iId is already
                    // present, so overlapping pages or repeated refreshes add no duplicates.
                    Boolean isExist = false;
                    for (Object obj_i : comment_list) {
                        if (((GovernmentOutlineAdapter.Item) obj_i).iId == item.iId) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist == false)
                        comment_list.add(item);

                }
                governmentOutlineAdapter.update(comment_list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.d("imes", "onResume");
        setPage(108);
        super.onResume();
        if (channelInfo == null) {
            finish();
            return;
        }
        // onPause doesn't clear bOpen, so returning to the screen reopens the camera. That reruns
        // the surface check, streaming, countdown and StartEventTask.
        if (bOpen) {
            bOpen = openCamera();
        }
    }

    @Override
    protected void onPause() {
        Log.d("imes", "onPause");
        super.onPause();
        // Leaving the screen always stops the stream, releases the wake lock and frees the camera
        // for other apps.
        stopStreaming();
        Utils.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        Log.d("imes", "onDestroy");
        super.onDestroy();

        // Pending handler work is dropped so no polling, countdown or surface check runs on a
        // destroyed activity.
        handler.removeMessages(HANDLER_REFRESH_DATA);
        handler.removeMessages(HANDLER_START_STREAMING);
        handler.removeMessages(HANDLER_GET_COMMENT);
        handler.removeMessages(HANDLER_SURFACEHOLDER_CREATE);
        try {
            // Unbinding is attempted only after a connection was made; any exception from it is
            // logged and ignored.
            if (streamerService != null) {
                unbindService(streamerConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        streamerConnection = null;
        stopStreaming();
        Utils.releaseCamera();
        streamerService = null;
    }

    private ServiceConnection streamerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("imes", "onServiceConnected");
            // The cast assumes the service runs in this process and returns its LocalBinder.
            streamerService = ((StreamerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("imes", "onServiceDisconnected");
            streamerService = null;
        }
    };

    private void startStreaming() {
        // a lock still held from a previous start (e.g. camera switch) would otherwise never be released
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim screen wake lock keeps the display on while streaming; the class name is its tag.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        if (!streamerService.isStreaming())
            streamerService.startStreaming(rtmpUrl);
    }

    private void stopStreaming() {
        Log.d("imes", "stopStreaming");
        // Nulling after release makes repeated calls, for example from onPause and then onDestroy,
        // harmless.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (streamerService != null && streamerService.isStreaming()) {
            streamerService.stopStreaming();
        }
    }

    /**
     * The view argument is ignored; the broadcast id comes from the intent.
     */
    public void endEvent(View view) {
        new EndEventTask().execute(broadcastId);
    }

    private class EndEventTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GovernmentLivestreamPublisherActivity.this, null, getResources().getText(R.string.endingEvent), true);
            // The dialog can be cancelled, but the task still runs and closes the activity when it
            // finishes.
            progressDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Each run builds its own YouTube client from the shared transport, JSON factory and
            // credential.
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName(APP_NAME).build();
            try {
                if (params.length >= 1) {
                    YouTubeApi.endEvent(youtube, params[0]);
                }
            } catch (UserRecoverableAuthIOException e) {
                // The consent screen is launched straight from the worker thread, and its outcome
                // arrives as REQUEST_AUTHORIZATION.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.e("imes", "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The activity is closed whether or not the end call succeeded, since an IOException
            // is only logged. The checks skip dismissing a dialog on a window that is already
            // gone.
            if (!isFinishing() && !isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }
        }
    }

    private class StartEventTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            // Expects the broadcast id as the first argument; like EndEventTask, auth problems
            // open the consent screen and other I/O errors are only logged.
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName(APP_NAME).build();
            try {
                YouTubeApi.startEvent(youtube, params[0]);
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.e("imes", "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
        }
    }
}
