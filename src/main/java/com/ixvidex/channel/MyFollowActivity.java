/*
 * Shows the user's followed channels with a search box and a letter side bar, and reacts to
 * replies from the service. When the service connection is first reported, and on each tap of the
 * sync icon, it asks mService for the follow list. A 10101 reply then runs UpdateList, which
 * reloads lsChannel from MeChatApp and shows either the list or the join panel. Search text, the
 * IME search key and UpdateList all go through getFilterData, which gives the adapter a filtered
 * list or the full one. Tapping a row opens GovermentNextActivity directly, while tapping an
 * avatar requests the channel profile, and its 10106 reply picks the next screen.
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
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Locale;

public class MyFollowActivity extends BaseActivity implements View.OnClickListener{

    /**
     * UpdateList shows exactly one of these two layouts: the list when lsChannel has entries,
     * otherwise the join panel.
     */
    private RelativeLayout lyMyFollowList;
    private LinearLayout   lyJoinFollow;
    
    private EditText  	   etChannel;
    private ListView       lvChannel;
	
    /**
     * The full, unfiltered list from the last UpdateList; getFilterData always filters from this,
     * so clearing the search can restore it.
     */
    private ArrayList<ChannelInfo> lsChannel;
    private ChannelListAdapter channelListAdapter;
    
    private Drawable mIconSearchDefault;
    private Drawable mIconSearchClear;
    
    /**
     * Makes sure the follow list is requested on the first connection notice only, not on every
     * reconnect.
     */
    private boolean bFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_my_follow);
        setPage(1001);
        bFirst = true;
        ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);
        imgvBack.setVisibility(View.VISIBLE);
        
        ImageView imgvRight = (ImageView)findViewById(R.id.imgvSingleRight);
        imgvRight.setOnClickListener(this);
        imgvRight.setVisibility(View.VISIBLE);
        imgvRight.setImageResource(R.drawable.btn_sync);
        
        TextView tvTitle =(TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_MY_FOLLOW);

        TextView tvChannelStatus = (TextView) findViewById(R.id.tvChannelStatus);
        tvChannelStatus.setVisibility(View.GONE);
        
        lyJoinFollow = (LinearLayout)findViewById(R.id.lyJoinFollow);
        lyMyFollowList = (RelativeLayout)findViewById(R.id.lyMyFollowList);
        
        Button btnJoinChannel = (Button)findViewById(R.id.btnJoinChannel);
        btnJoinChannel.setOnClickListener(this);
        
        // These must be loaded before initChannel, because initChannel at once sets
        // mIconSearchDefault on the search box.
        mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
        
      
        initChannel();
        setOnConnectionListion(new BaseActivity.ConnectionListion (){

			@Override
			public void ConnectionNotify() {
				if(bFirst){
					bFirst = false;
					if(mService != null){
		            	User stUer = MeChatApp.mInstance.getUser_2();
		            	if(stUer != null){
		            		mService.requestMyFollow(stUer.iId,0);
		            	}
					}	
				}
			}
        	
        });
       
    }

    @Override
    public void onResume() {
        super.onResume();
        if(channelListAdapter!=null)
        	channelListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()){
	        case R.id.imgvSingleRight:
	        	// The progress dialog is shown only when a request is really sent; showMessageTip
	        	// hides it when the 10101 reply or a no-network state arrives.
	        	if(mService != null){
	            	User stUer = MeChatApp.mInstance.getUser_2();
	            	if(stUer != null){
	            		MeChatApp.mInstance.ShowProgressDialog(this);
	            		mService.requestMyFollow(stUer.iId,0);
	            	}
				}	
	        	break;
            case R.id.imgvBack:
            	finish();
            	break;
            // Closes this screen, then brings MechatEntry forward with CLEAR_TOP and the channel
            // browser action.
            case R.id.btnJoinChannel:
            	finish();
                Intent intent = new Intent(this, MechatEntry.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("com.ixvidex.browser.channel");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
	public boolean showMessageTip(int iType,int iState, Object msg) {
		// no network connection
		if(iState == 2){
			MeChatApp.mInstance.HideProgressDialog();
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			return false;
		}
  		switch (iType){
  		// Reply to requestChannelProfile from onAvaterClick, which stored the tapped channel as
  		// current channel before sending, so getCurrChannelInfo here refers to it.
  		case 10106:
  			if(iState == 0){
  				if(msg == null)
  					return true;
  				
  				ChannelInfo channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
  				User stUer = MeChatApp.mInstance.getUser_2();
  				// Marks the channel as created by the user (1) when the user owns it, otherwise as
  				// followed (2).
  				if(stUer != null && channelInfo != null && stUer.iId == channelInfo.iOwnId){
  					channelInfo.iChannelFrom = 1; //this channel I create
  				}else if(channelInfo != null){
  					channelInfo.iChannelFrom = 2;
  				}
  				
  				FriendInfo friendInfo = (FriendInfo)msg;
  			 	
  	   		 	// Ignores a reply whose phone number does not match the current channel's
  	   		 	// sGroupId, so a late reply for another channel opens no screen.
  	   		 	if(channelInfo==null || TextUtils.isEmpty(channelInfo.sGroupId) || !friendInfo.getPhoneNumber().equals(channelInfo.sGroupId)){
  	   		 		MeChatApp.mInstance.HideProgressDialog();
  	   		 		return true;
  	   		 	}
  	   		 	// A positive iChannelId opens the member list for that friend entry; otherwise the
  	   		 	// channel page opens with default art chosen by iCategroy.
  	   		 	if (friendInfo.iChannelId > 0) {
	   			 	MeChatApp.mInstance.setCurrFriend((FriendInfo)msg);
  	  	   		 	Intent intent = new Intent(this, GroupMemberListActivity.class);
  	 	   		 	startActivityForResult(intent,0);
  	   			}else {
	  				channelInfo.default_profile =  GovernmentAdapter.getDefaultIcon(channelInfo.iCategroy);
	  				channelInfo.default_banner = GovernmentAdapter.getDefaultBanner(channelInfo.iCategroy);
	  				MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
	  		    	Intent intent = new Intent(this, GovermentNextActivity.class);
	  		    	startActivity(intent);
  	   			}
  			}else{
  				MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
  			}
  			MeChatApp.mInstance.HideProgressDialog();
  			break;
  		// Reply to requestMyFollow; the list is rebuilt only on success, but the dialog is hidden
  		// in either case.
  		case 10101:
  			MeChatApp.mInstance.HideProgressDialog();
			if(iState == 0){
				UpdateList();
			}
  			break;
  		}
  		return true;
  	}
  	
    
    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        // True while the box is empty, so the icons are swapped only when the text goes from empty
        // to non-empty or back, not on every key.
        private boolean isnull = true;

        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!isnull) {
                    // With the box now empty, the full list goes back to the adapter and the clear
                    // icon is removed.
                    channelListAdapter.updateListView(lsChannel);
                    etChannel
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    mIconSearchDefault, null, null,
                                    null);
                    isnull = true;
                }

            } else {
                if (isnull) {
                    etChannel
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    mIconSearchDefault, null,
                                    mIconSearchClear, null);
                    isnull = false;
                }
                // Typing "ab" shows the clear icon once, then filters on "a" and again on "ab".
                getFilterData(etChannel.getText().toString().trim());

            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }
    };


    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean bRet = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int currentX = (int) event.getX();
                    // tap on the clear icon at the right edge
                    if (currentX > v.getWidth()
                            - 48.0F
                            * getResources().getDisplayMetrics().density) {
                        final Editable text = etChannel
                                .getText();
                        if (!TextUtils.isEmpty(text)) {
                        	// Clearing the text fires afterTextChanged, which restores the full
                        	// list and the plain search icon.
                        	etChannel.setText("");
                            // The up event is passed to the EditText with its input type briefly
                            // set to TYPE_NULL, then the saved type is put back.
                            int inType = etChannel.getInputType();
                            etChannel.setInputType(InputType.TYPE_NULL);
                            etChannel.onTouchEvent(event);
                            etChannel.setInputType(inType);
                            // Consumes the event only when text was cleared; other taps reach the
                            // EditText as usual.
                            bRet = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
            }
            return bRet;
        }
    };
    
    private void initChannel(){
    	etChannel = (EditText)findViewById(R.id.etChannel);
        etChannel.addTextChangedListener(tbxSearch_TextChanged);
        etChannel.setOnTouchListener(txtSearch_OnTouch);
        etChannel
                .setCompoundDrawablesWithIntrinsicBounds(
                        mIconSearchDefault, null, null, null);
        etChannel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;

                // Only the IME search action is handled: it hides the keyboard and filters on the
                // trimmed text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MeChatApp.mInstance.HideKeyboard(etChannel);
					getFilterData(v.getText().toString().trim());
					ret = true;
				}

                return ret;
            }
        });
        
        lvChannel = (ListView)findViewById(R.id.lvChannel);
        // Empty listener until UpdateList builds the adapter and sets the real row click handler.
        lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			}
        	
        });

        TextView dialog = (TextView) findViewById(R.id.tvDlgChannel);
        ChatSideBar sidebar = (ChatSideBar)findViewById(R.id.sbChannel);
        sidebar.setTextView(dialog);
        sidebar.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
        	
			@Override
			public void onTouchingLetterChanged(String s) {
				// getFirstPosition returns -1 when no row starts with that letter; the list then
				// stays where it is.
				int position = channelListAdapter.getFirstPosition(s.charAt(0));
				if (position != -1) {
					lvChannel.setSelection(position);
				}
			}
		});
        
    	UpdateList();
    }
    
    public void UpdateList(){
    	// Replaced on every call, so lsChannel always matches the list MeChatApp holds right now.
    	lsChannel = MeChatApp.mInstance.getChannelList(2);
    	if(lsChannel==null || lsChannel.size() < 1){
    		lyMyFollowList.setVisibility(View.GONE);
    		lyJoinFollow.setVisibility(View.VISIBLE);
    		return;
    	}
    	lyMyFollowList.setVisibility(View.VISIBLE);
		lyJoinFollow.setVisibility(View.GONE);  
		// The adapter and list listeners are created once; later calls only refresh the rows
		// through getFilterData.
		if(channelListAdapter == null){
		        channelListAdapter =  new ChannelListAdapter(this,lsChannel,1,new ChannelListAdapter.OnChannelItemClickListen(){

					@Override
					public void onAvaterClick(ChannelInfo channelInfo) {
						if(mService != null){
							// Must be stored before the request, since the 10106 handler reads the
							// current channel to match the reply.
							MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
			            	// The progress dialog opens only if the request was sent.
			            	if(mService.requestChannelProfile(channelInfo)){
			            		MeChatApp.mInstance.ShowProgressDialog(MyFollowActivity.this);
			            	}
						}
					}

		        	
		        });
			
		        lvChannel.setAdapter(channelListAdapter);
		        
		        lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(final AdapterView<?> adapterView,
							View view, final int position, long id) {
						final ChannelInfo stInfo = channelListAdapter.getItem(position);
		            	
		    			// This path passes R.drawable.icon_default_egov to the default art
		    			// helpers, where the 10106 path passes the channel's iCategroy.
		    			stInfo.default_profile = GovernmentAdapter.getDefaultIcon(R.drawable.icon_default_egov);
						stInfo.default_banner = GovernmentAdapter.getDefaultBanner(R.drawable.icon_default_egov);
		    			MeChatApp.mInstance.setCurrChannelInfo(stInfo);
		            	Intent intent = new Intent(MyFollowActivity.this,  GovermentNextActivity.class);
		            	startActivity(intent);
					}
					
		        });
		        
		        lvChannel.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returns false so the list still scrolls and takes clicks after the
						// keyboard is hidden.
						MeChatApp.mInstance.HideKeyboard(etChannel);
						return false;
					}
				});
    	}else
    			getFilterData(etChannel.getText().toString().trim());
    }
    
    /**
     * Case-insensitive substring match on title or letter field using Locale.US; for example "Ab"
     * becomes "ab" and matches a title "Lab News".
     */
    private void getFilterData(String sFilter) {
    	ArrayList<ChannelInfo> filterDateList = new ArrayList<ChannelInfo>();
    	if (null == lsChannel) {
    		return;
    	}
    	
    	if (TextUtils.isEmpty(sFilter)) {
    		// An empty filter passes lsChannel itself to the adapter, not a copy.
    		filterDateList = lsChannel;
		}else {
    		String filterstr = sFilter.toLowerCase(Locale.US);
    		filterDateList.clear();
    		for (ChannelInfo stInfo : lsChannel) {
    			String name = stInfo.sTitle.toLowerCase(Locale.US);
    			String letter = stInfo.sLetter.toLowerCase(Locale.US);
    			if (name.contains(filterstr) || letter.contains(filterstr)) {
    				filterDateList.add(stInfo);
				}
			}
		}
    	
    	if (null != channelListAdapter) {
    		channelListAdapter.updateListView(filterDateList);
		}
    }
    
}
