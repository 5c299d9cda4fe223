/*
 * Lets the user pick a contact or group from a searchable list and forwards text or images that
 * another app shared or opened into ChatActivity. onCreate picks the intent to serve and builds
 * the combined list. The item click handler reads that intent's action and MIME type and calls one
 * of the handle methods, each of which starts ChatActivity and finishes. With no registered user,
 * the incoming intent is copied into static saveIntent and RegeditActivity is opened. A later
 * launch whose action is not send or view then picks up the saved intent.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Locale;

public class ShareActivity extends BaseActivity {
	private ArrayList<FriendInfo> lsFriend = null;

	private static boolean isSharing = false;
	private static Intent saveIntent = null;
	public static boolean isShare = false;
	private Intent currIntent = null;
	
	private EditText etFriend;
	private ListView lvFriend;
	private FriendAdapter adpFriend;
	private TextView tvTitle;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	
	/**
	 * isnull records whether the box was empty at the previous change. The clear icon and the full
	 * list are therefore reset only on an empty/non-empty transition, while every non-empty change
	 * re-filters.
	 */
	private TextWatcher tbxSearch_TextChanged=new TextWatcher() {
		private boolean isnull=true;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)){
				if(isnull==false){
					adpFriend.updateListView(lsFriend);
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,null,null);
					isnull=true;
				}
				
			}else{
				if(isnull){
					etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,mIconSearchClear,null);	
					isnull=false;
				}
				
				// Filtering uses the trimmed text, so "  al " filters by "al".
				getFilterData(etFriend.getText().toString().trim());
			}
		}
	};
	
	// A tap on the clear icon at the right edge empties the search box
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret=false;
			switch(event.getAction()){
				case MotionEvent.ACTION_UP: {
					int curX=(int)event.getX();
					// The hit zone is the rightmost 48 dp. At density 2.0 on a 600 px wide field,
					// a release with x above 504 counts as a tap on the clear icon.
					if(curX > (v.getWidth()-48*getResources().getDisplayMetrics().density)){
						if(!TextUtils.isEmpty(etFriend.getText())){
							etFriend.setText("");
							// The touch is passed on to the EditText only while its input type is
							// TYPE_NULL, and the saved type is put back straight after.
							int cacheInputType=etFriend.getInputType(); 
							etFriend.setInputType(InputType.TYPE_NULL); 
							etFriend.onTouchEvent(event); 
							etFriend.setInputType(cacheInputType); 
							ret=true;
						}
					}
				}
				break;
				default:
				break;
			}
			// Only a clear tap on a non-empty box is consumed; every other touch goes on to normal
			// EditText handling.
			return ret;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   
		// A launch whose action is not send, send-multiple or view serves the saved intent
		// instead, if there is one. saveIntent is cleared either way, so a saved share is used by
		// at most one launch.
		currIntent=getIntent();
		String action = currIntent.getAction();
		isShare=false;
		
		if(!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action) && !Intent.ACTION_VIEW.equals(action)){
			if(saveIntent!=null){
				currIntent=saveIntent;
			}	
		}
		saveIntent=null;
		
		
		User user=MeChatApp.mInstance.getUser_2();
		// With no registered user the share is stashed and the user is sent to registration.
		// isShare is true only on this path, because it is reset to false at the start of every
		// onCreate.
		if(user==null){
			saveSendText(currIntent);
			
			Intent i = new Intent(this, RegeditActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);

			isShare=true;
			finish();
			return;
		}
		
		setContentView(R.layout.mechat_forward);
		
		// Zippi entries come first and group entries after them; a null source list is skipped.
		lsFriend = new ArrayList<FriendInfo>();
		if(MeChatApp.mInstance.getZippiList()!=null){
			for(FriendInfo f:MeChatApp.mInstance.getZippiList()){
				lsFriend.add(f);
			}
		}
		if(MeChatApp.mInstance.getGroupList()!=null){
			for(FriendInfo f:MeChatApp.mInstance.getGroupList()){
				lsFriend.add(f);
			}
		}
		
		if(lsFriend==null){
			finish();
			return;
		}

		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
	    mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
	      
	    tvTitle=(TextView)findViewById(R.id.tvTitle);
	    tvTitle.setText(R.string.STR_SOCIAL_TALK);
	    ImageView imgvBack=(ImageView)findViewById(R.id.imgvBack);
	    imgvBack.setVisibility(View.GONE);
	    
	    setFriendPage();
	}
	
	/**
	 * Must run after lsFriend and mIconSearchDefault are set, since the adapter is built from
	 * lsFriend and the search icon is applied here. The adapter is created last; the listeners
	 * read adpFriend only when they fire.
	 */
	private void setFriendPage(){
		etFriend=(EditText)findViewById(R.id.etFriend);
	    etFriend.addTextChangedListener(tbxSearch_TextChanged);
	    etFriend.setOnTouchListener(txtSearch_OnTouch);
	    etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null,null,null);
	      
	    etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
	        @Override  
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
	            boolean ret = false;  
	            // The keyboard's search action hides the keyboard and filters at once. Any other
	            // editor action is left unhandled.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {  
	            	MeChatApp.mInstance.HideKeyboard(etFriend);
	            	getFilterData(v.getText().toString().trim());
	                ret = true;  
	            }  
	            return ret;  
	        }  
	    });
	      
		lvFriend = (ListView) findViewById(R.id.lvFriend);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		    	  // The position indexes the adapter's current list, which may be filtered. The
		    	  // chosen entry is stored as the app's current friend before the intent is
		    	  // dispatched.
		    	  FriendInfo stFriendInfo = adpFriend.getItem(position);
		    	  MeChatApp.mInstance.setCurrFriend(stFriendInfo);
		    	  
		    	    String action = currIntent.getAction();
		    	    String type = currIntent.getType();
		    	   
		    	    // A VIEW of an image is handled here. Because VIEW is neither send action, the
		    	    // final else also runs, so the activity finishes even if no image URI was
		    	    // found.
		    	    if (Intent.ACTION_VIEW.equals(action) && type != null) {
		    	        if (type.startsWith("image/")) {
		    	        	handleSendImage(currIntent);
		    	        }
		    	    }
		    	    
		    	    if (Intent.ACTION_SEND.equals(action) && type != null) {
		    	        if ("text/plain".equals(type)) {
		    	        	handleSendText(currIntent);
		    	        } else if (type.startsWith("image/")) {
		    	        	handleSendImage(currIntent);
		    	        }
		    	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
		    	        if (type.startsWith("image/")) {
		    	        	handleSendMultipleImages(currIntent);
		    	        }
		    	    } else {
		    	    	finish();
		    	    }
		    	    
		      }
		});  

		TextView tvDlgFriend=(TextView)findViewById(R.id.tvDlgFriend);
		ChatSideBar sbFriend=(ChatSideBar)findViewById(R.id.sbFriend);
		sbFriend.setTextView(tvDlgFriend);
		sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// The side bar letter maps to the first list position with that letter. A result
				// of -1 means there is none, and the list does not scroll.
				int position = adpFriend.getFirstPosition(s.charAt(0));
				if(position != -1){
					lvFriend.setSelection(position);
				}
			}
		});

		adpFriend = new FriendAdapter(this, lsFriend);
		lvFriend.setAdapter(adpFriend);
	}
	
	/**
	 * Name and sort letters are lowercased with Locale.US, and the phone number is matched as
	 * written. For example, "Al" becomes "al" and matches a name "Alice". An empty filter shows
	 * the whole list.
	 */
	private void getFilterData(String sFilter){
		if(lsFriend==null){
			return;
		}
		ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();
		if(TextUtils.isEmpty(sFilter)){
			filterDateList = lsFriend;	
		}else{
			String s=sFilter.toLowerCase(Locale.US);
			filterDateList.clear();
			
			for(FriendInfo stInfo:lsFriend){
				String name=stInfo.getName().toLowerCase(Locale.US);
				String letter=stInfo.getSortLetters().toLowerCase(Locale.US);
				if(name.contains(s) || letter.contains(s) ||stInfo.getPhoneNumber().contains(s)){
					filterDateList.add(stInfo);
				}
			}
		}
		adpFriend.updateListView(filterDateList);
	}
	
	
	/**
	 * The copy is kept in a static field so it outlives this activity's finish(). isNeedShare()
	 * reports whether it is still pending.
	 */
	void saveSendText(Intent intent) {
		saveIntent=new Intent(intent);
	}
	  
	boolean handleSendText(Intent intent) {
		String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
		String sharedEmail = intent.getStringExtra(Intent.EXTRA_TITLE);
	    	
	    if (shareText != null) {
	    	// If EXTRA_TITLE is present it comes first, followed by CRLF. A title "Hi" with text
	    	// "x" gives "Hi\r\nx". Nothing is sent when EXTRA_TEXT is null.
	    	StringBuffer stMessage=new StringBuffer();
	    	if(sharedEmail!=null){
	    		stMessage.append(sharedEmail).append("\r\n");
	    	}
	    	stMessage.append(shareText);
	    	
	        ChatInfo msgInfo=new ChatInfo(); 
	        msgInfo.iType=0;
			msgInfo.iFrom=1;
			msgInfo.iSendState=0;
			DateTime dTime=MeChatApp.mInstance.getDateTime();
			msgInfo.iDate=dTime.getNow();
			msgInfo.sContent=stMessage.toString();
				
			// The message goes through the app object, not an intent extra. ChatActivity is
			// started with a custom text action.
			MeChatApp.mInstance.setForwardChat(msgInfo);
			
			Intent nIntent=new Intent(this, ChatActivity.class);
			nIntent.setAction("com.maxitech.entry.share.text");
			startActivity(nIntent);
			
	    	finish();
	        
	        isSharing=true;
	    }
	    
	    return false;
	}

	/**
	 * EXTRA_STREAM is tried first, and a VIEW intent falls back to its data URI. With no URI
	 * nothing starts and the activity stays.
	 */
	void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
	    	imageUri = intent.getData();
	    }
	    	
	    if (imageUri != null) {
	    	Intent nIntent=new Intent(this, ChatActivity.class);
			nIntent.setAction("com.maxitech.entry.share.image");
			nIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(nIntent);
	    	finish();
	    	
		        
	        isSharing=true;
	    }
	}

	/**
	 * The whole URI list is passed on under EXTRA_STREAM. A null list starts nothing.
	 */
	void handleSendMultipleImages(Intent intent) {
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    	
	    if (imageUris != null) {
	    	Intent nIntent=new Intent(this, ChatActivity.class);
			nIntent.setAction("com.maxitech.entry.share.muti");
			nIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
			startActivity(nIntent);
	    	finish();
	        isSharing=true;
	    }
	}
	  
	  
	public static boolean isNeedShare(){
		return saveIntent!=null;
	}
	  
	/**
	 * Set true after each hand-off to ChatActivity and cleared only by reset().
	 */
	public static boolean isSharing(){
		return isSharing;
	}
	
	public static void reset(){
		isSharing=false;
	}
}
