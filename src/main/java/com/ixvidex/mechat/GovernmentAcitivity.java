/*
 * Shows one category of channels in a pull-to-refresh list with a search box, and lets the user
 * follow or unfollow each channel. The category comes from the "action" extra in onCreate.
 * getData, the search box and the adapter's Follow and Unfollow callbacks all post messages to
 * handler, which calls mService once it is set. Responses arrive in showMessageTip by type code:
 * 10071 and 10082 replace list, 10078 appends to it, and 10072 and 10073 set a channel's join
 * flag. refreshType is shared state that chooses between a reload and an append, and list.size()
 * gives the offset for the next page.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovernmentAcitivity extends BaseActivity{


    private ImageView imgvBack;
    private TextView tvTitle;
    private String title = "";
    private EditText etFriend;
    private Drawable mIconSearchDefault;
    private Drawable mIconSearchClear;
    /**
     * True while the field shows only the search icon. afterTextChanged flips it so the drawables
     * are reset only when the text changes from empty to non-empty or back.
     */
    private boolean isnull= true;
    /**
     * Channels of the current category, held as ChannelInfo objects. It is cleared on a reload and
     * appended to on a page load, and its size is the offset sent for the next page.
     */
    private List<Object> list = new ArrayList<Object>();
    private PullToRefreshListView government_lv;
    public ChatNotify chatNotify;
    public PopupWindow popupWindow;
    /**
     * Stays -1 until onCreate reads the extra. After the switch it holds a category id from 24 to
     * 30, which is used by getData and passed to the adapter.
     */
    private int action = -1;


    public static String dir = "imes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_government);
        setPage(101);
        Intent intent = getIntent();
        if(intent.hasExtra("param"))title = intent.getStringExtra("param");
        // A missing extra leaves -1, and an icon id with no case falls to the default, so both end
        // up as category 24. For example, an extra of R.drawable.btn_province selects 25.
        if(intent.hasExtra("action"))action = intent.getIntExtra("action", 0);
        // Map the tapped category icon to its channel category id
        switch (action) {
            case R.drawable.btn_organization:
                action = 27;
                break;
            case R.drawable.btn_province:
                action = 25;
                break;
            case R.drawable.btn_e_government:
                action = 24;
                break;
            case R.drawable.btn_entertainment:
                action = 26;
                break;
            case R.drawable.icon_business: //商业
                action = 28;
                break;
            case R.drawable.icon_sport: //体育
                action = 29;
                break;
            case R.drawable.icon_it: //IT
                action = 30;
                break;
            default:
               action = 24;
                break;
        }
        // These run after the mapping because initContent hands action to the adapter and loads
        // data for that category.
        initTitle();
        initContent();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The same page value is set in onCreate and again here, so it is restored each time this
        // screen returns to the foreground.
        setPage(101);
    }

    public void initTitle(){
        imgvBack = (ImageView) findViewById(R.id.imgvBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        // title stays an empty string when no "param" extra was passed.
        tvTitle.setText(title);

        imgvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    public void initContent(){
        etFriend = (EditText)findViewById(R.id.etFriend);
        mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);

        // Starts with only the search icon, which matches the initial isnull = true.
        etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault,null, null, null);
        etFriend.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        int x = (int) event.getX();
                        // A tap on the clear icon at the right edge empties the field
                        if (x > v.getWidth() - 48 * getResources().getDisplayMetrics().density
                                && !TextUtils.isEmpty(etFriend.getText())) {
                            etFriend.setText("");
                            MeChatApp.mInstance.HideKeyboard(v);
                            // The input type is set to TYPE_NULL while the event is forwarded, so
                            // the tap reaches the field without opening the keyboard. It is then
                            // restored so that typing still works.
                            int cacheInputType = etFriend.getInputType();
                            etFriend.setInputType(InputType.TYPE_NULL);
                            etFriend.onTouchEvent(event);
                            etFriend.setInputType(cacheInputType);
                            // Returning true consumes the tap so the field does not handle it a
                            // second time.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        etFriend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon is added on the right only when the text becomes non-empty, and
                // removed only when it becomes empty again.
                if(TextUtils.isEmpty(editable)){
                    if(!isnull){
                        etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
                        isnull = true;
                    }
                }else{
                    if(isnull){
                        etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,mIconSearchClear, null);
                        isnull = false;
                    }
                }
            }
        });

        etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty search goes back to the full category list by resetting refreshType
                    // to a reload before calling getData.
                    if(TextUtils.isEmpty(v.getText().toString().trim())){
                        MeChatApp.mInstance.ShowProgressDialog(GovernmentAcitivity.this);
                        refreshType = 10071;
                        getData();
                    }else{
                        MeChatApp.mInstance.HideKeyboard(etFriend);
                        MeChatApp.mInstance.ShowProgressDialog(GovernmentAcitivity.this);
                        // The search text is read later, when handler processes HANDLER_SEARCH,
                        // not at this point.
                        handler.sendEmptyMessage(HANDLER_SEARCH);
                    }
                    return true;
                }
                return false;
            }
        });

        government_lv = (PullToRefreshListView) findViewById(R.id.government_lv);
        // In BOTH mode, pulling down reloads the category and pulling up loads the next page.
        government_lv.setMode(PullToRefreshBase.Mode.BOTH);
        // Follow and Unfollow are overridden so that both go through handler, which holds each
        // request until mService is set.
        governmentAdapter = new GovernmentAdapter(null, this, action){
            @Override
            public void Follow(ChannelInfo channelInfo) {
                MeChatApp.mInstance.ShowProgressDialog(GovernmentAcitivity.this);
                Message msg = new Message();
                msg.what = HANDLER_FOLLOW;
                msg.obj = channelInfo;
                handler.sendMessage(msg);
            }

            @Override
            public void Unfollow(ChannelInfo channelInfo) {
                MeChatApp.mInstance.ShowProgressDialog(GovernmentAcitivity.this);
                Message msg = new Message();
                msg.what = HANDLER_UNFOLLOW;
                msg.obj = channelInfo;
                handler.sendMessage(msg);
            }
        };
        government_lv.setAdapter(governmentAdapter);
        government_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    refreshType = 10071;
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // refreshType stays 10078 until the next pull from the start or an empty
                    // search sets it back to 10071.
                    refreshType = 10078;
                }
                getData();// 加载数据
                // Ends the refresh animation after 10 seconds even if no response arrives. A
                // response ends it earlier in showMessageTip.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        government_lv.onRefreshComplete();
                    }
                }, 10000);
            }
        });

        government_lv.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false hides the keyboard without stopping the list from scrolling.
                MeChatApp.mInstance.HideKeyboard(etFriend);
                return false;
            }
        });
        MeChatApp.mInstance.ShowProgressDialog(GovernmentAcitivity.this);
        getData();
    }

    /**
     * Shared by onRefresh, the search box and handler. 10071 reloads from offset 0, and 10078 asks
     * for the page after the items already in list.
     */
    public int refreshType = 10071;

    private void getData(){
        Message message = new Message();
        message.what = HANDLER_GET_CATEGORY;
        // action is boxed into obj, and handler turns it back into an int through toString and
        // parseInt.
        message.obj = action;
        handler.sendMessage(message);
    }

    /**
     * Message codes for handler. Each case re-posts itself until mService is available.
     */
    public final int HANDLER_GET_CATEGORY = 0;
    public final int HANDLER_FOLLOW = 1;
    public final int HANDLER_UNFOLLOW = 2;
    public final int HANDLER_SEARCH = 3;

    // While the service is not bound yet, each message is posted again
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case HANDLER_GET_CATEGORY:
                    if(mService == null){
                        // Message.obtain(msg) copies the message because the handled one is
                        // recycled after handleMessage returns. The copy goes to the back of the
                        // queue, so the mService check repeats until it is set.
                        Message msg1 = Message.obtain(msg);
                        handler.sendMessage(msg1);
                        return false;
                    }
                    if(refreshType == 10078) {
                        // The offset is the number of channels already loaded. For example, with
                        // 20 in list the next page starts at 20.
                        mService.getCategory(Integer.parseInt(msg.obj.toString()), list.size(), refreshType);
                    }
                    if(refreshType == 10071) {
                        mService.getCategory(Integer.parseInt(msg.obj.toString()), 0, refreshType);
                    }
                    break;
                case HANDLER_FOLLOW:
                    if(mService == null){
                        Message msg1 = Message.obtain(msg);
                        handler.sendMessage(msg1);
                        return false;
                    }
                    mService.follow((ChannelInfo)msg.obj);
                    break;
                case HANDLER_UNFOLLOW:
                    if(mService == null){
                        Message msg1 = Message.obtain(msg);
                        handler.sendMessage(msg1);
                        return false;
                    }
                    mService.unfollow((ChannelInfo)msg.obj);
                    break;
                case HANDLER_SEARCH:
                    if(mService == null){
                        Message msg1 = Message.obtain(msg);
                        handler.sendMessage(msg1);
                        return false;
                    }
                    // The query is the trimmed text at the moment the message is handled, sent
                    // along with the id field.
                    mService.governmentSearch(id,etFriend.getText().toString().trim());
                    break;
            }
            return false;
        }
    });

    private GovernmentAdapter governmentAdapter;
    /**
     * Sent as the first argument of governmentSearch.
     */
    public int id = 0;

    @Override
    public boolean showMessageTip(int iType, int iState, Object obj) {
        JSONArray jArr;
        JSONObject jObj;
        ChannelInfo channelInfo = null;
        if(iState == 0){
            switch(iType){
                case 10071:
                case 10082:
                    MeChatApp.mInstance.HideProgressDialog();
                    government_lv.onRefreshComplete();
                    // Clearing before parsing makes this response replace the list rather than
                    // extend it.
                    list.clear();
                    try {
                        jArr = new JSONArray(obj.toString());
                        for (int i = 0; i < jArr.length(); i++) {
                            channelInfo = new ChannelInfo();
                            jObj = jArr.getJSONObject(i);
                            // Each key is optional. A missing key leaves that ChannelInfo field at
                            // its default.
                            if(jObj.has("id")) channelInfo.iId = jObj.getInt("id");
                            if(jObj.has("title"))channelInfo.sTitle = jObj.getString("title");
                            if(jObj.has("description")) channelInfo.sDescript = jObj.getString("description");
                            if(jObj.has("icon")) channelInfo.sIcon = jObj.getString("icon");
                            if(jObj.has("banner")) channelInfo.sBanner = jObj.getString("banner");
                            if(jObj.has("isjoin")) channelInfo.iIsJosin = jObj.getInt("isjoin");
                            if(jObj.has("groupid")) channelInfo.sGroupId = jObj.getString("groupid");
                            if(jObj.has("siteurl")) channelInfo.sUrl = jObj.getString("siteurl");
                            if(jObj.has("owner")) channelInfo.iOwnId = jObj.getInt("owner");
                            list.add(channelInfo);
                        }
                        // Orders the channels by iUnread, highest first.
                        Collections.sort(list, new SortByUnread());
                    } catch (JSONException e) {
                        // If parsing fails, the entries parsed before the failure stay in list and
                        // are still passed to the adapter below.
                        e.printStackTrace();
                        government_lv.onRefreshComplete();
                    }
                    governmentAdapter.update(list);
                    break;
                case 10072:
                    MeChatApp.mInstance.HideProgressDialog();
                    channelInfo = (ChannelInfo)obj;
                    // Marks the channel as joined and redraws the list so the row shows the new
                    // state.
                    channelInfo.iIsJosin = 1;
                    governmentAdapter.notifyDataSetChanged();
                    User user = MeChatApp.mInstance.getUser_2();
                    // The chat record and the recent entry are keyed by "epub_" plus the channel
                    // id; for example, id 42 gives "epub_42".
                    String sNumber = "epub_"+channelInfo.iId;
                    // Only when the response carries a message: it is stored as a chat record, put
                    // in the recent list and shown as a notification.
                    if(!TextUtils.isEmpty(channelInfo.sMessage)){
                        ChatRecord chatRecord = MechatService.getChatRecord(user.sNumber, sNumber,false);
                        ChatInfo chatInfo = new ChatInfo();
                        chatInfo.iType = 0;
                        chatInfo.iFrom = 0;
                        chatInfo.iSendState =1;
                        chatInfo.iDate = MeChatApp.mInstance.getDateTime().getNow();
                        chatInfo.sContent = channelInfo.sMessage;
                        chatInfo.sRevNumber = user.sNumber;
                        chatInfo.sSenderName = channelInfo.sGroupId;
                        // The id returned by the insert is kept on chatInfo before it is passed to
                        // the notification.
                        chatInfo.iId = chatRecord.insertChatRecord(chatInfo,sNumber);
                        RecentInfo recentInfo = new RecentInfo();
                        recentInfo.sContent = channelInfo.sMessage;
                        recentInfo.iDate = new DateTime().getNow();
                        recentInfo.sNumber = sNumber;
                        MeChatApp.mInstance.replaceRecentRecord(recentInfo, true, true, 1);
                        chatNotify = new ChatNotify(this);
                        chatNotify.show(recentInfo, chatInfo);
                    }
                    // The prompt is shown after every successful follow, whether or not a message
                    // came back.
                    showPop(channelInfo.sTitle);
                    break;
                case 10073:
                    MeChatApp.mInstance.HideProgressDialog();
                    channelInfo = (ChannelInfo)obj;
                    channelInfo.iIsJosin = 0;
                    governmentAdapter.notifyDataSetChanged();
                    break;
                case 10078:
                    MeChatApp.mInstance.HideProgressDialog();
                    government_lv.onRefreshComplete();
                    try {
                        // list is not cleared here. New items are added after the earlier ones,
                        // and then the whole list is re-sorted by unread count.
                        jArr = new JSONArray(obj.toString());
                        for (int i = 0; i < jArr.length(); i++) {
                            channelInfo = new ChannelInfo();
                            jObj = jArr.getJSONObject(i);
                            if(jObj.has("id")) channelInfo.iId = jObj.getInt("id");
                            if(jObj.has("title"))channelInfo.sTitle = jObj.getString("title");
                            if(jObj.has("description")) channelInfo.sDescript = jObj.getString("description");
                            if(jObj.has("icon")) channelInfo.sIcon = jObj.getString("icon");
                            if(jObj.has("banner")) channelInfo.sBanner = jObj.getString("banner");
                            if(jObj.has("isjoin")) channelInfo.iIsJosin = jObj.getInt("isjoin");
                            if(jObj.has("groupid")) channelInfo.sGroupId = jObj.getString("groupid");
                            if(jObj.has("siteurl")) channelInfo.sUrl = jObj.getString("siteurl");
                            if(jObj.has("owner")) channelInfo.iOwnId = jObj.getInt("owner");
                            list.add(channelInfo);
                        }
                        Collections.sort(list, new SortByUnread());
                        // Unlike the reload case, the adapter is updated only when parsing
                        // succeeds, so on an error list may hold items the adapter has not been
                        // given.
                        governmentAdapter.update(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        government_lv.onRefreshComplete();
                    }
                    break;
            }

        }else if(iState == 1){
            switch(iType){
                case 10071:
                case 10078:
                case 10082:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
                case 10072:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
                case 10073:
                    MeChatApp.mInstance.HideProgressDialog();
                    break;
            }

        }
        return super.showMessageTip(iType, iState, obj);
    }

    /**
     * Puts channels with more unread messages first in the list.
     */
    class SortByUnread implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            ChannelInfo s1 = (ChannelInfo) o1;
            ChannelInfo s2 = (ChannelInfo) o2;
            return (s1.iUnread > s2.iUnread ? -1 : 1);
        }
    }


    /**
     * Builds the full-screen prompt only once and reuses it. Each call resets the text to the
     * STR_FOLLOW string followed by the channel name, and shows it again.
     */
    private void showPop(String name){
        if(popupWindow == null){
            View layout = LayoutInflater.from(this).inflate(R.layout.layout_follow_prompt,null);
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Drawable dw = getResources().getDrawable(android.R.color.transparent);
            popupWindow.setBackgroundDrawable(dw);
            // The transparent background, together with outside-touchable and focusable, lets the
            // popup take the back key and be dismissed by outside touches.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // The popup fills the screen, so a tap on outside_lv is how the user closes it.
            LinearLayout outside_lv = (LinearLayout)layout.findViewById(R.id.outside_lv);
            outside_lv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
            layout.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
        }
        TextView follow_prompt = (TextView)popupWindow.getContentView().findViewById(R.id.follow_prompt);
        follow_prompt.setText(getResources().getString(R.string.STR_FOLLOW)+name);
        popupWindow.showAtLocation(popupWindow.getContentView(), Gravity.CENTER, 0, 0);
    }
}
