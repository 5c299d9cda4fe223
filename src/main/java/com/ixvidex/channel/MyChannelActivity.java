/*
 * Shows either a panel for creating a channel or the user's own channels, chosen by the "flag"
 * intent extra; FLAG_CREATE_CHANNEL is used when the extra is absent. In list mode UpdateList
 * reads the cached list from MeChatApp and builds ChannelListAdapter once. Later calls re-apply
 * the current search text through getFilterData. The list is requested from mService on the first
 * connection notification and from the sync button, and showMessageTip calls UpdateList again when
 * the reply arrives. Tapping an avatar requests that channel's profile, and a matching reply opens
 * its member list.
 */
package com.ixvidex.channel;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.GovermentNextActivity;
import com.ixvidex.mechat.GovernmentAdapter;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Locale;

public class MyChannelActivity extends BaseActivity implements View.OnClickListener 
{
    /**
     * Request code for channel creation; a successful result replaces this screen with the
     * application history.
     */
    private static final int REQUEST_CODE_CREATE = 1;
    
    /**
     * Values of the "flag" extra: 0 shows only the create panel, and 1 shows the channel list.
     */
    public static final int FLAG_CREATE_CHANNEL = 0;
    public static final int FLAG_CHANNEL_LIST = 1;
    
    /**
     * onCreate sets this from the extra before UpdateList first runs, so the initial value here
     * never decides the layout.
     */
    private int iShowFlag = FLAG_CHANNEL_LIST;
    
    private RelativeLayout lyMyChannelList;
    private LinearLayout lyCreateChannel;
    private Button btnChannelHistory;
    private ImageView imgvSingleRight;
    
    /**
     * True until the first connection notification, which is the only one that triggers the
     * automatic list request.
     */
    private boolean bFirst;

    ////////////////////////////////////////////////////////////
    private ListView lvChannel;
	private EditText etChannel;
	/**
	 * Full, unfiltered list taken from MeChatApp; getFilterData always filters from this list, and
	 * clearing the search restores it.
	 */
	private ArrayList<ChannelInfo> lsChannel;
	private ChannelListAdapter channelListAdapter;
	
	/**
	 * The search icon stays on the left at all times; the clear icon is added on the right only
	 * while the box holds text.
	 */
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        // Remembers whether the box was empty after the last change, so the icons are swapped and
        // the full list restored only when emptiness flips, not on every keystroke.
        private boolean isnull = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!isnull) {
                	// Clearing the box shows the whole list again directly, without going through
                	// getFilterData.
                	channelListAdapter.updateListView(lsChannel);
                	etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
                    isnull = true;
                }
            } else {
                if (isnull) {
                	etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
                    isnull = false;
                }
                
                // Every non-empty change re-filters, not only the first one after the box was
                // empty.
                getFilterData(etChannel.getText().toString().trim());
            }
        }
    };
    
    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The clear zone is the rightmost 48 dp converted to pixels. On a 1080 px wide
                    // box at density 3.0 that is 144 px, so a release at x greater than 936 clears
                    // the text.
                    int curX = (int) event.getX();
                    // touch on the clear icon at the right edge clears the search text
                    if (curX > (v.getWidth() - 48 * getResources().getDisplayMetrics().density)) {
                        if (!TextUtils.isEmpty(etChannel.getText())) {
                            etChannel.setText("");

                            // The cleared box still receives this touch, but with input type
                            // TYPE_NULL for that one event; the saved type is restored right after
                            // so typing works again. Returning true keeps the normal touch
                            // handling from running on the same event.
                            int cacheInputType = etChannel.getInputType();
                            etChannel.setInputType(InputType.TYPE_NULL);
                            etChannel.onTouchEvent(event);
                            etChannel.setInputType(cacheInputType);
                            consumed = true;
                        }
                    }
                    break;
            }
            return consumed;
        }
    };
	///////////////////////////////////////////////////////////
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_my_channel);
        setPage(1002);
        
        ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);  
        imgvBack.setVisibility(View.VISIBLE);
        
        imgvSingleRight = (ImageView) findViewById(R.id.imgvSingleRight);
        imgvSingleRight.setOnClickListener(this); 
        imgvSingleRight.setVisibility(View.VISIBLE);
        imgvSingleRight.setImageResource(R.drawable.btn_sync);
        
        btnChannelHistory = (Button) findViewById(R.id.btnChannelHistory);
        btnChannelHistory.setOnClickListener(this);
        
        lyMyChannelList = (RelativeLayout) findViewById(R.id.lyMyChannelList);
        lyCreateChannel = (LinearLayout) findViewById(R.id.lyCreateChannel);
        
        Button btnCreateChannel = (Button) findViewById(R.id.btnCreateChannel);
        btnCreateChannel.setOnClickListener(this);
        
        // A missing intent or missing extra falls back to create mode.
        Intent intent = getIntent();
        int iFlag = FLAG_CREATE_CHANNEL;
        if (intent != null) {
            iFlag = intent.getIntExtra("flag", FLAG_CREATE_CHANNEL);
        }
        iShowFlag = iFlag;
        
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (iFlag == FLAG_CREATE_CHANNEL) {
            tvTitle.setText(R.string.STR_CREATE_CHANNEL);
        }
        else {
            tvTitle.setText(R.string.STR_MY_CHANNEL);
        }
        
        initChannel();

        // When the service connection is reported, the list is requested once with the logged-in
        // user's id and number; if there is no service or no user, no request is sent.
        this.setOnConnectionListion(new BaseActivity.ConnectionListion() {

            @Override
            public void ConnectionNotify() {
                if (bFirst == true) {
                    bFirst = false;
                    if (mService != null) {
                        User stUer =MeChatApp.mInstance.getUser_2();
                        if (stUer != null) {
                            mService.requestMyChannel(stUer.iId, stUer.sNumber, 0);
                        }
                    }
                }
            }
        });

        bFirst = true;
    }
    
    @Override    
    public void onResume()
    {
        super.onResume();

        if (channelListAdapter != null) { //make sure can update current join channels
            channelListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) 
    {
        switch (v.getId()) {
        case R.id.btnChannelHistory:
            Intent intent = new Intent(this, ApplyHistoryActivity.class);
            startActivity(intent);
            break;
        case R.id.btnCreateChannel:
            // Cleared so that no previously handed-over application reaches the create screen.
            CreateChannelActivity.channelInfo = null;
            intent = new Intent(this, CreateChannelActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CREATE);
            break;
        case R.id.imgvBack:
            finish();
            break;
        case R.id.imgvSingleRight:
            // Manual sync: the progress dialog opens before the request and closes in
            // showMessageTip, on the list reply or on a network failure.
            if (mService != null) 
            {
                User stUer =MeChatApp.mInstance.getUser_2();
                if (stUer != null)
                {
                    MeChatApp.mInstance.ShowProgressDialog(this);
                    mService.requestMyChannel(stUer.iId, stUer.sNumber, 0);
                }
            }
            break;

        default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
        // After a successful creation this screen closes and the history screen opens; other
        // results leave this screen as it is.
        if (requestCode == REQUEST_CODE_CREATE && resultCode == RESULT_OK) {
            finish();
            Intent intent = new Intent(this, ApplyHistoryActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    public boolean showMessageTip(int iType, int iState, Object obj) 
    {
        // A network failure closes the dialog and returns false, whatever the reply type.
        if (iState == 2) //network failure
        {
            MeChatApp.mInstance.HideProgressDialog();
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return false;
        }

        switch (iType) 
        {
        // On success the list is re-read from the app cache; on failure only the dialog closes.
        case 10100: //my channel list result
            MeChatApp.mInstance.HideProgressDialog();
            if (iState == 0) 
            {
                UpdateList();
            }
            break;
        case 10106: //channel profile result
            MeChatApp.mInstance.HideProgressDialog();
            if (iState == 0)
            {
                // The profile reply is used only if it matches the channel that onAvaterClick
                // stored as current. Its phone number must equal sGroupId and its iGroupChannelId
                // must equal iId, so a channel with no sGroupId never opens the member list.
                // iChannelFrom is set to 1 even when the reply is then ignored.
                if (obj == null) {
                    return true;
                }
                ChannelInfo channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
                if (channelInfo == null) {
                    return true;
                }
                channelInfo.iChannelFrom = 1;
                FriendInfo friendInfo = (FriendInfo)obj;
                if(TextUtils.isEmpty(channelInfo.sGroupId)||!friendInfo.getPhoneNumber().equals(channelInfo.sGroupId)||friendInfo.iGroupChannelId!=channelInfo.iId){
                    return true;
                }
                MeChatApp.mInstance.setCurrFriend((FriendInfo)obj);
                Intent intent = new Intent(MyChannelActivity.this, GroupMemberListActivity.class);
                startActivityForResult(intent, 0);
            }
            else
            {
                MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
            }
            break;
        }
        
        return true;
    }

	/**
	 * Binds the search box and the list, hides the index sidebar and its letter overlay, and shows
	 * the first list from the cache through UpdateList.
	 */
	private void initChannel()
	{
        mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
        
        etChannel = (EditText)findViewById(R.id.etChannel);
        etChannel.addTextChangedListener(tbxSearch_TextChanged);
        etChannel.setOnTouchListener(txtSearch_OnTouch);
        etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
        etChannel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key hides the keyboard and filters at once with the trimmed text.
                if (actionId ==EditorInfo.IME_ACTION_SEARCH) {
                    MeChatApp.mInstance.HideKeyboard(etChannel);
                    getFilterData(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        
		lvChannel = (ListView)findViewById(R.id.lvChannel);
		TextView tvDlgChannel = (TextView)findViewById(R.id.tvDlgChannel);
		tvDlgChannel.setVisibility(View.GONE);

		ChatSideBar sbChannel = (ChatSideBar)findViewById(R.id.sbChannel);
		sbChannel.setVisibility(View.GONE);
		
		UpdateList();
	}
	
	/**
	 * Update channel list
	 */
	public void UpdateList()
	{
	    // Create mode hides the list, the sync icon and the history button. In list mode, a null
	    // or empty list shows the create panel in place of the list.
	    if (iShowFlag == FLAG_CREATE_CHANNEL) {
	        lyMyChannelList.setVisibility(View.GONE);
	        lyCreateChannel.setVisibility(View.VISIBLE);
	        imgvSingleRight.setVisibility(View.GONE);
	        btnChannelHistory.setVisibility(View.GONE);
	    }
	    else {
	        btnChannelHistory.setVisibility(View.VISIBLE);
	        lsChannel = MeChatApp.mInstance.getChannelList(1);
	        
	        if (lsChannel == null || lsChannel.size() < 1) {
	            lyMyChannelList.setVisibility(View.GONE);
	            lyCreateChannel.setVisibility(View.VISIBLE);
	        }
	        else {
	            lyMyChannelList.setVisibility(View.VISIBLE);
	            lyCreateChannel.setVisibility(View.GONE);
	            // The adapter and its listeners are built only the first time a non-empty list
	            // appears. Later calls push the new list through getFilterData, so the current
	            // search text stays applied.
	            if (channelListAdapter == null) 
	            {
	                channelListAdapter = new ChannelListAdapter(this, lsChannel, 0, new ChannelListAdapter.OnChannelItemClickListen() {
                        @Override
                        public void onAvaterClick(ChannelInfo channelInfo) {
                            // The channel is stored as current before the profile request so the
                            // 10106 reply can be checked against it; the dialog opens only if the
                            // request call returns true.
                            if (mService != null) 
                            {
                                MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                                
                                if ( mService.requestChannelProfile(channelInfo) )
                                {
                                    MeChatApp.mInstance.ShowProgressDialog(MyChannelActivity.this);
                                }
                            }
                        }
                    });
	            
	                lvChannel.setAdapter(channelListAdapter);
	                // set List item click handle
	                lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                        ChannelInfo channelInfo = channelListAdapter.getItem(position);
	                        // Fills in the default icon and banner on the item before it is stored
	                        // as current for GovermentNextActivity.
	                        channelInfo.default_profile = GovernmentAdapter.getDefaultIcon(R.drawable.icon_default_egov);
	                        channelInfo.default_banner = GovernmentAdapter.getDefaultBanner(R.drawable.icon_default_egov);
	                        MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
	                        Intent intent = new Intent(MyChannelActivity.this, GovermentNextActivity.class);
	                        startActivity(intent);
	                    }
	                });
	                lvChannel.setOnTouchListener(new View.OnTouchListener() {
	                    @Override
	                    public boolean onTouch(View v, MotionEvent event) {
	                        // Touching the list hides the keyboard; returning false lets scrolling
	                        // and item clicks work as usual.
	                        MeChatApp.mInstance.HideKeyboard(etChannel);
	                        return false;
	                    }
	                });
	            } else {
	            	getFilterData(etChannel.getText().toString().trim());
	            }
	        }
	    }
	}
    
    /**
     * Get filter data by input
     * @param sFilter
     */
    private void getFilterData(String sFilter) {
    	// Nothing to filter before the first list has been loaded.
    	if (lsChannel == null) {
    		return;
    	}

    	ArrayList<ChannelInfo> filterDateList = new ArrayList<ChannelInfo>();  //filter list
    	// An empty filter shows the whole list. Otherwise matching is a case-insensitive substring
    	// test on sTitle or sLetter, both lowercased with Locale.US so the result does not depend
    	// on the device language. For example, "Ne" becomes "ne" and matches the title "News Hub".
    	if (TextUtils.isEmpty(sFilter)) {
    		filterDateList = lsChannel;
    	} else {
    		String filter = sFilter.toLowerCase(Locale.US);
    		filterDateList.clear();

    		for (ChannelInfo stInfo : lsChannel) {
    			String name = stInfo.sTitle.toLowerCase(Locale.US);
    			String letter = stInfo.sLetter.toLowerCase(Locale.US);
    			if (name.contains(filter) || letter.contains(filter)) {
    				filterDateList.add(stInfo);
    			}
    		}
    	}

    	// The adapter is null in create mode and before the first non-empty list, and in that case
    	// the result is dropped.
    	if (channelListAdapter != null) {
    		channelListAdapter.updateListView(filterDateList);
    	}
    }
}
