/*
 * Plays a YouTube video whose id comes from the launching intent, and shows a pull-to-refresh
 * comment list, a row of liker avatars and a comment box with an emoji panel underneath it. Every
 * server call goes through the handler below, which re-sends its own message until the inherited
 * service reference is non-null. Replies arrive in showMessageTip, which parses the JSON into
 * like_list and comment_list and pushes both lists to their adapters. The shared refreshType field
 * picks between reloading the first page and appending the next one. A self-rescheduling message
 * reloads the first page every 10 seconds until onDestroy clears the handler.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.EmojiEdit;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.more.interfaceSticker;
import com.ixvidex.stickers.StickerManager;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.EmojiAdpter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovernmentLivestreamActivity extends BaseActivity  implements YouTubePlayer.OnInitializedListener{

    /**
     * The three player listeners only track state strings and write log lines; they are attached
     * to the player in onInitializationSuccess.
     */
    private MyPlaybackEventListener playbackEventListener;
    private MyPlaylistEventListener playlistEventListener;
    private MyPlayerStateChangeListener playerStateChangeListener;
    public ImageView imgvBack;
    public TextView tvTitle;
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private YouTubePlayerView youTubeView;
    public String broadcast_id;
    // YouTube Android API key
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    public HorizontalListView like_gv;
    /**
     * Holds avatar URLs; the same list instance is handed to the like adapter, so it is mutated in
     * place rather than replaced.
     */
    public List<String> like_list = new ArrayList<String>();
    /**
     * Elements are always GovernmentOutlineAdapter.Item; parseData casts them back when it checks
     * for duplicate ids.
     */
    public List<Object> comment_list = new ArrayList<Object>();
    public static final int HANDLER_POST_COMMENT = 0;
    public static final int HANDLER_GET_COMMENT = 1;
    public static final int HANDLER_REFRESH_COMMENT = 2;
    /**
     * Request type used by the next HANDLER_GET_COMMENT: 10075 fetches from offset 0, 10080
     * fetches from the current list size. The same codes come back as the type in showMessageTip.
     * Starting at 10075 makes the first load in initContent fetch the first page.
     */
    public int refreshType = 10075;
    public ChannelInfo channelInfo;
    GovernmentOutlineAdapter governmentOutlineAdapter;
    GovernmentOutlineLikeAdapter governmentOutlineLikeAdapter;
    private PullToRefreshListView livecomment_lv;
    private EmojiEdit etSend;
    private LinearLayout lyEmoji;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_livestream);
        setPage(107);
        Intent intent = getIntent();
        if(intent.hasExtra("id"))
            broadcast_id = intent.getStringExtra("id");
        else
            finish();
        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        try {
            youTubeView.initialize(DEVELOPER_KEY, this);
        } catch (Exception e){
            e.printStackTrace();
        }
        playlistEventListener = new MyPlaylistEventListener();
        playerStateChangeListener = new MyPlayerStateChangeListener();
        playbackEventListener = new MyPlaybackEventListener();
        // Must be read before initContent, because both adapters and every service call take
        // channelInfo.
        channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
        initTitle();
        initContent();
        // Starts the periodic refresh loop; each HANDLER_REFRESH_COMMENT then schedules the next
        // one itself.
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_COMMENT, 10000);
    }

    private void initContent(){
        livecomment_lv = (PullToRefreshListView) findViewById(R.id.livecomment_lv);
        governmentOutlineAdapter = new GovernmentOutlineAdapter(GovernmentLivestreamActivity.this, comment_list, channelInfo);
        livecomment_lv.setAdapter(governmentOutlineAdapter);

        // BOTH lets the list be pulled from the top or the bottom; onRefresh maps the pull
        // direction onto refreshType.
        livecomment_lv.setMode(PullToRefreshBase.Mode.BOTH);
        livecomment_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling from the top reloads from offset 0. Pulling from the bottom asks for the
                // next page: with 25 comments shown, getComments gets offset 25 and type 10080.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    refreshType = 10075;
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    refreshType = 10080;
                }
                getData();
                // Ends the pull animation after one second in any case; showMessageTip also ends
                // it when the reply arrives.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        livecomment_lv.onRefreshComplete();
                    }
                }, 1000);
            }
        });
        // The progress dialog shown here is hidden by the 10075 branch of showMessageTip, on
        // success or failure.
        MeChatApp.mInstance.ShowProgressDialog(this);
        getData();
        governmentOutlineLikeAdapter = new GovernmentOutlineLikeAdapter(like_list, this, channelInfo);
        like_gv=(HorizontalListView) findViewById(R.id.like_hs);
        like_gv.setAdapter(governmentOutlineLikeAdapter);
        initLike();
    }

    private void initTitle(){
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
        // The emoji panel starts hidden and is toggled by the smile button; the bottom and
        // emoji_ll containers stay hidden on this screen.
        lyEmoji.setVisibility(View.GONE);
        LinearLayout bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
        bottom_ll.setVisibility(View.GONE);
        LinearLayout emoji_ll = (LinearLayout) findViewById(R.id.emoji_ll);
        emoji_ll.setVisibility(View.GONE);
        StickerManager sManager = new StickerManager(this, new interfaceSticker() {

            @Override
            public void clicksticker(String sId, String sFileName) {

            }

            // Converts the table entry for the tapped emoji into a string through the Common
            // helpers and appends it at the end of the input.
            @Override
            public void clickEmoji(int position) {
                int iChar = EmojiAdpter.emojiValue[position];
                byte[] chars = Common.intToBytes2(iChar);
                String sChar = Common.byteToStr(chars);
                etSend.append(sChar);
            }

            @Override
            public void downStickerType(final StickerTypeInfo info) {

            }
        });
        // Turns off swiping between the sticker pager's pages.
        sManager.getPager().setPagingEnabled(false);

        ImageView imgvSmile = (ImageView) findViewById(R.id.imgvSmile);
        imgvSmile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lyEmoji.getVisibility() == View.VISIBLE)
                    lyEmoji.setVisibility(View.GONE);
                else {
                    // Hides the keyboard before showing the panel so the two do not compete for
                    // the bottom of the screen.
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
                // Returning false lets the EditText still handle the touch itself, for example to
                // place the cursor.
                return false;
            }
        });
        etSend.addTextChangedListener(etSend_TextChanged);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty and gets a toast instead of a post.
                if (TextUtils.isEmpty(etSend.getText().toString().trim())) {
                    MeChatApp.mInstance.showToast(R.string.STR_NULL_COMMENT);
                } else {
                    // The trimmed text is sent. The dialog shown afterwards stays up until the
                    // follow-up first-page reload is answered through showMessageTip.
                    postComment(etSend.getText().toString().trim());
                    MeChatApp.mInstance.HideKeyboard(etSend);
                    lyEmoji.setVisibility(View.GONE);
                    MeChatApp.mInstance.ShowProgressDialog(GovernmentLivestreamActivity.this);
                }
            }
        });
    }

    /**
     * Queues the text on the handler rather than calling the service directly, so a post made
     * before the service is bound waits until it is available.
     */
    public void postComment(String text){
        Message msg = new Message();
        msg.what = HANDLER_POST_COMMENT;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    public void getData(){
        handler.sendEmptyMessage(HANDLER_GET_COMMENT);
    }

    /**
     * Passes the same like_list reference to the adapter after parseData has refilled it.
     */
    public void initLike(){
        governmentOutlineLikeAdapter.update(like_list);
    }

    protected void onResume()
    {
        setPage(107);
        super.onResume();
    };

    @Override
    protected void onDestroy()
    {
        // Clearing every pending message stops the 10-second refresh loop and any requeued
        // requests once the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg)
        {
            int what = msg.what;
            switch (what) {
                case HANDLER_POST_COMMENT:
                    // Service not bound yet: requeue until it is available
                    if (GovernmentLivestreamActivity.this.mService == null) {
                        // The message being handled cannot be sent again while in use, so a copy
                        // holding the same what and obj is queued instead.
                        Message message = Message.obtain(msg);
                        GovernmentLivestreamActivity.this.handler.sendMessage(message);
                    } else {
                        GovernmentLivestreamActivity.this.mService.postComment(channelInfo.iId, msg.obj.toString());
                    }
                    break;
                case HANDLER_GET_COMMENT:
                    // Like the post case, this keeps re-queuing until the service exists;
                    // refreshType is read only when the request is finally sent.
                    if (GovernmentLivestreamActivity.this.mService == null) {
                        GovernmentLivestreamActivity.this.handler.sendEmptyMessage(HANDLER_GET_COMMENT);
                    } else {
                        if(refreshType == 10075)
                            GovernmentLivestreamActivity.this.mService.getComments(channelInfo.iId, 0, refreshType);
                        if(refreshType == 10080)
                            GovernmentLivestreamActivity.this.mService.getComments(channelInfo.iId, comment_list.size(), refreshType);
                    }
                    break;
                case HANDLER_REFRESH_COMMENT:
                    // Periodic reload of the newest comments every 10 seconds
                    GovernmentLivestreamActivity.this.handler.removeMessages(HANDLER_REFRESH_COMMENT);
                    GovernmentLivestreamActivity.this.handler.removeMessages(HANDLER_GET_COMMENT);
                    GovernmentLivestreamActivity.this.handler.sendEmptyMessageDelayed(HANDLER_REFRESH_COMMENT, 10000);
                    // The periodic reload always asks for the first page, even right after a
                    // bottom pull set refreshType to 10080.
                    refreshType = 10075;
                    getData();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });


    @Override
    public boolean showMessageTip(int type, int result, Object objvalue) {

        // A non-zero result is treated as failure: only the dialog and pull animation are reset,
        // and the lists stay unchanged.
        if (result != 0) {
            switch (type) {
                case 10075:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    break;
                case 10076:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
                case 10080:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case 10075:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    // A first-page reply replaces the list. It is cleared before parsing so the
                    // duplicate check only compares against the new page.
                    comment_list.clear();
                    parseData(objvalue.toString());
                    break;
                case 10076:
                    // In the 10076 branch sCommentNum must hold a decimal integer, or
                    // Integer.parseInt throws NumberFormatException; "7" becomes "8".
                    channelInfo.sCommentNum = String.valueOf(Integer.parseInt(channelInfo.sCommentNum)+1);
                    etSend.setText("");
                    // After a successful post the list is emptied and refetched with the current
                    // refreshType; the dialog shown by btnSend is closed by that reply.
                    comment_list.clear();
                    getData();
                    break;
                case 10080:
                    MeChatApp.mInstance.HideProgressDialog();
                    livecomment_lv.onRefreshComplete();
                    // A next-page reply is appended to the existing list without clearing it
                    // first.
                    parseData(objvalue.toString());
                    break;
            }
        }
        return super.showMessageTip(type, result, objvalue);
    }

    /**
     * Fills like_list from the "likes" array and adds each entry of "comments" as an Item. A
     * missing key leaves the matching field at its default, and a JSONException stops parsing
     * where it happened.
     */
    private void parseData(String obj){
        try {
            JSONObject jsonBody = new JSONObject(obj);
            if(jsonBody.has("likes")){
                // like_list is rebuilt only when the reply contains "likes"; likers without an
                // "avatar" are skipped.
                like_list.clear();
                JSONArray access_info = jsonBody.getJSONArray("likes");
                for(int i=0;i<access_info.length();i++){
                    JSONObject p = access_info.getJSONObject(i);
                    String avatar = "";
                    if (p.has("avatar")) {
                        avatar = p.getString("avatar");
                        like_list.add(avatar);
                    }
                }
                initLike();
            }
            if(jsonBody.has("comments")){
                JSONArray access_info = jsonBody.getJSONArray("comments");
                for(int i=0;i<access_info.length();i++){
                    GovernmentOutlineAdapter.Item item = new GovernmentOutlineAdapter.Item();
                    JSONObject p = access_info.getJSONObject(i);
                    if (p.has("id")) {
                        item.iId = p.getInt("id");
                    }
                    if (p.has("text")) {
                        // Comment text is URI-decoded, so %-escapes and the like become the
                        // characters they stand for.
                        item.content = Uri.decode(p.getString("text"));
                    }
                    if (p.has("datetime")) {
                        item.date = p.getString("datetime");
                    }
                    if (p.has("author")) {
                        JSONObject author = p.getJSONObject("author");
                        if (author.has("userId")) {
                            item.userId = author.getInt("userId");
                        }
                        if (author.has("nickname")) {
                            item.name = author.getString("nickname");
                        }
                        if (author.has("avatar")) {
                            item.imgUrl = author.getString("avatar");
                        }
                    }
                    // Skips a comment whose id is already listed. This is a linear scan per item,
                    // so a page that overlaps what is shown adds only the new ids.
                    Boolean isExist = false;
                    for(Object ob : comment_list){
                        if(((GovernmentOutlineAdapter.Item)ob).iId == item.iId){
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist) comment_list.add(item);
                }
                // The adapter is refreshed once, after the whole page has been processed.
                governmentOutlineAdapter.update(comment_list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        player.setPlaylistEventListener(playlistEventListener);
        player.setPlayerStateChangeListener(playerStateChangeListener);
        player.setPlaybackEventListener(playbackEventListener);

        // When the player restored its own state, its video is kept; only a fresh player cues
        // broadcast_id. Cueing loads the video without starting playback.
        if (!wasRestored) {
            player.cueVideo(broadcast_id);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's dialog under RECOVERY_DIALOG_REQUEST, and
        // onActivityResult then initializes the player again. Any other error is shown as a long
        // toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the recovery request, whatever resultCode is, triggers another
        // initialization attempt.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            youTubeView.initialize(DEVELOPER_KEY, this);
        }
    }

    /**
     * playbackState and bufferingState are written but only the log output uses the events;
     * onPaused and onSeekTo only log.
     */
    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

        String playbackState = "NOT_PLAYING";
        String bufferingState = "";

        @Override
        public void onPlaying() {
            playbackState = "PLAYING";
            Common.LogEx("\tPLAYING ");
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            bufferingState = isBuffering ? "(BUFFERING)" : "";
            Common.LogEx("\t\t" + (isBuffering ? "BUFFERING " : "NOT BUFFERING "));
        }

        @Override
        public void onStopped() {
            playbackState = "STOPPED";
            Common.LogEx("\tSTOPPED");
        }

        @Override
        public void onPaused() {
            Common.LogEx("\tPAUSED ");
        }

        @Override
        public void onSeekTo(int endPositionMillis) {
            Common.LogEx("SEEKTO:" + String.valueOf(endPositionMillis));
        }
    }

    private final class MyPlaylistEventListener implements YouTubePlayer.PlaylistEventListener {
        @Override
        public void onNext() {
            Common.LogEx("NEXT VIDEO");
        }
        @Override
        public void onPrevious() {
            Common.LogEx("PREVIOUS VIDEO");
        }
        @Override
        public void onPlaylistEnded() {
            Common.LogEx("PLAYLIST ENDED");
        }
    }

    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        /**
         * Holds the most recent player event as text, which is only logged.
         */
        String playerState = "UNINITIALIZED";

        @Override
        public void onLoading() {
            playerState = "LOADING";
            Common.LogEx(playerState);
        }

        @Override
        public void onLoaded(String videoId) {
            playerState = String.format("LOADED %s", videoId);
            Common.LogEx(playerState);
        }

        @Override
        public void onAdStarted() {
            playerState = "AD_STARTED";
            Common.LogEx(playerState);
        }

        @Override
        public void onVideoStarted() {
            playerState = "VIDEO_STARTED";
            Common.LogEx(playerState);
        }

        @Override
        public void onVideoEnded() {
            playerState = "VIDEO_ENDED";
            Common.LogEx(playerState);
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            playerState = "ERROR (" + reason + ")";
            if (reason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
            }
            Common.LogEx(playerState);
        }
    }

    private TextWatcher etSend_TextChanged = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only insertions of more than one character, such as a paste, are passed to
            // ReplaceEmoji. It works on the live Editable over the inserted range from start to
            // start + count, so typing single characters bypasses it.
            if (count > 1) {
                String changeString = s.subSequence(start, start + count).toString();
                EmojiAdpter.ReplaceEmoji(GovernmentLivestreamActivity.this, changeString, etSend.getEditableText(), start, null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
