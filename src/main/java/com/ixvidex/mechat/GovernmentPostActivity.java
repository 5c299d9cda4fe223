/*
 * Lets a channel admin compose a wall post with text, photos, a location and a public or private
 * choice, and either upload it through the base activity's service or create a YouTube live
 * broadcast instead. Photos picked from the gallery or taken with the camera go through
 * GovernmentDegreeActivity, and the paths it returns collect in list. For a plain post, each path
 * is recompressed to a JPEG on a worker thread into newlist, and then handler passes the post to
 * mService. In stream mode a Google account stored in default preferences must be selected first;
 * CreateLiveEventTask then creates a broadcast, and handler posts its thumbnail URL and id.
 * onSaveInstanceState and onCreate carry the channel, photos, location and share label across
 * recreation.
 */
package com.ixvidex.mechat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.watchme.Ffmpeg;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.costom.PickerDialog;
import com.ixvidex.mechat.PopuDialog.OnPopuClick;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import watchme.util.EventData;
import watchme.util.Utils;
import watchme.util.YouTubeApi;

/**
 * Besides its own clicks, the activity receives GoogleApiClient connection callbacks for the Plus
 * client built in onCreate.
 */
public class GovernmentPostActivity extends BaseActivity implements OnClickListener, ConnectionCallbacks, OnConnectionFailedListener{
	
	public TextView tvTitle;
	public ImageView imgvBack;
	
	public HorizontalListView horizontalListView;
	public GovernmentPostAdapter governmentPostAdapter;
	private PopuDialog popuDialog;
	private PopuDialog popuTips;
	public LinearLayout  ll_hide;
	
	public RelativeLayout  location_rl;
	public RelativeLayout  share_to_rl;
	
	public PickerDialog pickerDialog;
	private PopupWindow popupWindow;
	private TextView shareto_tv;
	
	public EditText wall_content_et;
	public CheckBox stream_cb;
	public Button post_btn;
	public ChannelInfo channelInfo;
	/**
	 * Paths of the accepted photos, shared by reference with governmentPostAdapter and handed to
	 * GovernmentPreviewActivity through its static field. newlist holds the compressed copies that
	 * are built when a plain post is sent.
	 */
	private List<String> list = new ArrayList<String>();
	public List<String> newlist = new ArrayList<String>();
	/**
	 * Target file for a camera capture. Its path is kept in the saved state so the MY_RESULT
	 * branch can still find the file after the activity is recreated.
	 */
	private File photoFile;
	public static final String APP_NAME = "imes";
	public static final int LOCATION_MESS = 1000;
	public static final int DEGREE_RESULT = 1001;
	private static final int  RESULT_LOAD_IMAGE = 1;
	private static final int MY_RESULT = 999;
	/**
	 * Index of the last long-pressed photo. The delete dialog's listener is created once and reads
	 * this field when confirmed, so it always removes the most recently pressed item.
	 */
	public int pos = 0;
	private TextView location_tv;
	/**
	 * distance, lon and lat are filled only from the GovernmentLocationActivity result and are
	 * sent as strings. They stay empty strings until a location is picked.
	 */
	public String distance = "";
	public String lon = "";
	public String lat = ""; 
	public String location = "";
	/**
	 * Message codes understood by handler: one for a plain post with photos and one for a post
	 * about a created live broadcast.
	 */
	public final int HANDLER_POST_WALL = 0;
	public final int HANDLER_POST_WALL_LIVESTREAM = 1;
	public Boolean isChecked = false;
	/**
	 * Share-to label text. It is restored from the saved state, or defaults to STR_PUBLIC in
	 * initContent.
	 */
	public String type;
	
	// youtube api
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * OAuth2 credential created in onCreate. Its account is selected in onResume, isVaildAccount
     * or the account picker result.
     */
    GoogleAccountCredential credential;

    // Activity request codes
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;
    private static final int REQUEST_GMS_ERROR_DIALOG = 101;
    private static final int REQUEST_ACCOUNT_PICKER = 102;
    private static final int REQUEST_AUTHORIZATION = 103;
    private static final int REQUEST_STREAMER = 104;
    // Account key
    public static final String ACCOUNT_KEY = "accountName";
    /**
     * In-memory copy of the ACCOUNT_KEY preference. When it is null or empty the post button and
     * the stream checkbox open the account picker instead of streaming.
     */
    private String mChosenAccountName;
    private GoogleApiClient mGoogleApiClient;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The current channel comes from the app singleton. If it is null after the process is
		// recreated, the saved bundle is used to rebuild it.
		channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
		
		if( savedInstanceState != null && savedInstanceState.containsKey("photoFile") ) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		
		// The saved bundle is read only when the app has lost its current channel. Photos are
		// stored under the keys "0" to count-1, so a saved count of 2 reads the keys "0" and "1".
		if( savedInstanceState != null && channelInfo == null ) {
			channelInfo = new ChannelInfo();
			channelInfo.iId = savedInstanceState.getInt("id");
			channelInfo.sTitle = savedInstanceState.getString("title");
			final int count = savedInstanceState.getInt("count");
			list = new ArrayList<String>();
			for(int i = 0; i < count; i++) {
				list.add(savedInstanceState.getString(String.valueOf(i)));
			}
			
			location = savedInstanceState.getString("location");
			type = savedInstanceState.getString("type");
		}
	
		// Without a channel, the activity finishes before inflating any layout. Android then skips
		// onStart and onResume and goes straight to onDestroy.
		if(channelInfo == null) finish();
		else{
			setContentView(R.layout.mechat_government_post);
			setPage(104);
			
			if(channelInfo == null ) finish();
		
			// type and location must be restored before initContent runs, because initContent
			// copies them into the views.
			initTitle();
			initContent();
	        // The Plus client is connected in onResume only when a valid account is known and
	        // disconnected in onPause. onConnected then reloads the account name.
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
	                .addApi(Plus.API)
	                .addScope(Plus.SCOPE_PLUS_PROFILE)
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this).build();
	        
	        // Initialize credentials.
	        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Utils.SCOPES));
	        // Sets an exponential back-off policy on the credential.
	        credential.setBackOff(new ExponentialBackOff());
	        // A name from the saved bundle takes precedence. onResume falls back to the preference
	        // only when this leaves the name empty.
	        if (savedInstanceState != null) {
	            mChosenAccountName = savedInstanceState.getString(ACCOUNT_KEY);
	        }
		}
	}
	
	/**
	 * Returns true only when sAccountName exactly matches, case-sensitively, the name of an
	 * account listed by the credential's account manager, and as a side effect selects that
	 * account on the credential. With no accounts or no match it clears the stored preference. For
	 * example, if "a" is stored but the device lists only "b", the preference is cleared and false
	 * is returned.
	 */
	public static boolean isVaildAccount(final Context ctx, final String sAccountName, final GoogleAccountCredential credential) {
		
		// A null credential or an empty name returns false without touching the preference.
		if( credential == null || TextUtils.isEmpty(sAccountName) ) {
			return false;
		}
		
		boolean bFound = false;
		Account[] accounts = credential.getGoogleAccountManager().getAccounts();
		
		if( accounts == null || accounts.length < 1 ) {
			saveAccount(ctx, null);
			return false;
		}
		
		for ( int i = 0; i < accounts.length; i++ ) {
			Common.LogEx( accounts[i].toString() );
			
			if( accounts[i].name.equals(sAccountName)  ) {
				credential.setSelectedAccountName(sAccountName);
				return true;
			}
		}
		
		if( !bFound ) {
			saveAccount(ctx, null);
		}
			
		return false;
	}
	
	
	/**
	 * Returns null if no name was ever saved or after saveAccount(ctx, null).
	 */
	public static String loadAccount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(ACCOUNT_KEY, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Mirrors the restore in onCreate: channel id and title, camera path, photo paths keyed by
		// index plus a count, location, share label and account. It relies on channelInfo and the
		// views already existing.
		outState.putInt("id", channelInfo.iId);
		outState.putString("title", channelInfo.sTitle);
		if(photoFile != null)
			outState.putString("photoFile", photoFile.getPath());
		
		if(list != null && list.size()!=0) {
			for( int i = 0; i < list.size(); i++ ) {
				final String v = list.get(i);
				outState.putString(String.valueOf(i), v);
			}
			outState.putInt("count", list.size());
		}else{
			outState.putInt("count", 0);
		}		
		// An empty location is saved as "" so that the restore yields an empty string rather than
		// null.
		if(TextUtils.isEmpty(location_tv.getText().toString()))  outState.putString("location","");
		else 	outState.putString("location",location_tv.getText().toString());
		outState.putBoolean("isChecked",stream_cb.isChecked());
		// The visible share label is saved as type, so the same label reappears after the restore.
		outState.putString("type",shareto_tv.getText().toString());
		
        outState.putString(ACCOUNT_KEY, mChosenAccountName);
        
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		setPage(104);
		super.onResume();
		
        if( TextUtils.isEmpty(mChosenAccountName) )
        	mChosenAccountName = loadAccount(this);

        // The stored name is checked again on every resume. An invalid name is dropped here, and
        // isVaildAccount has already cleared the preference.
        if( !TextUtils.isEmpty(mChosenAccountName) ) {
			if( !isVaildAccount(this, mChosenAccountName, credential) ) {
				mChosenAccountName = null;
			}
        	if( !TextUtils.isEmpty(mChosenAccountName) ) {
    	        credential.setSelectedAccountName(mChosenAccountName);
    	        mGoogleApiClient.connect();
        	}
        }		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with connect() in onResume, so the client is connected only while the activity is
		// in the foreground.
		mGoogleApiClient.disconnect();
	}

	private void initTitle() {
		
		imgvBack = (ImageView) findViewById(R.id.imgvBack);
		// The keyboard is hidden before finishing so it does not stay on screen over the previous
		// activity.
		imgvBack.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(wall_content_et);
				finish();
			}
		});
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(channelInfo.sTitle + " " +getResources().getString(R.string.STR_ADMIN));
		
		post_btn = (Button) findViewById(R.id.post_btn);
		post_btn.setOnClickListener(this);
	}
	
	private void initContent() {
		horizontalListView = (HorizontalListView) findViewById(R.id.photo_select);
		// The adapter holds the same list instance. After every change to list, update(list) is
		// called to redraw the strip.
		governmentPostAdapter = new GovernmentPostAdapter(this, list);
		horizontalListView.setAdapter(governmentPostAdapter);
		horizontalListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below list.size() are photos and open the preview. Any other position
				// opens the photo-source popup; with two photos, for example, tapping position 2
				// opens the popup.
				if(position < list.size()){
					GovernmentPreviewActivity.list=list;
					Intent intent = new Intent(GovernmentPostActivity.this,GovernmentPreviewActivity.class);
					intent.putExtra("position",position);
					intent.putExtra("type","file");
					intent.putExtra("title", wall_content_et.getText().toString());
					startActivity(intent);
				}else{
					showPppWindow();
				}
			}
		});
			
		horizontalListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// pos is stored before the dialog is shown because the dialog and its listener are
				// created only on the first long press and are reused afterwards.
				pos = position;
				if(position< list.size()){
					if(popuDialog == null) {
						popuDialog = new PopuDialog(GovernmentPostActivity.this);
						popuDialog.setPopuTitle(R.string.STR_SMS_LIMITE_TITLE);
						popuDialog.setPopuText(R.string.STR_DELETE_PHOTO_TIPS);
						popuDialog.setPopuIcon(0);
						popuDialog.setPopuButton(R.string.STR_SUBMIT, R.string.STR_CANCEL);
						popuDialog.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
							@Override
							public void onClick(boolean bLeft) {
								// The left button is the one labelled STR_SUBMIT, so only that
								// button deletes the photo.
								if( bLeft ) {
									list.remove(pos);
									governmentPostAdapter.update(list);
								}
							}
						});
					}
					popuDialog.show();
				}
					
				return false;
			}
			
		});

		horizontalListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MeChatApp.mInstance.HideKeyboard(wall_content_et);
				// Returns false so the touch still reaches the list's own scroll and click
				// handling after the keyboard is hidden.
				return false;
			}
		});
		
		ll_hide = (LinearLayout) findViewById(R.id.ll_hide);
		ll_hide.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MeChatApp.mInstance.HideKeyboard(wall_content_et);
				return false;
			}
		});
		
		location_rl = (RelativeLayout) findViewById(R.id.location_rl);
		share_to_rl= (RelativeLayout) findViewById(R.id.share_to_rl);
		location_rl.setOnClickListener(this);
		share_to_rl.setOnClickListener(this);
		
		shareto_tv= (TextView) findViewById(R.id.shareto_tv);
		if( TextUtils.isEmpty(type) ) type = getResources().getString(R.string.STR_PUBLIC);
		shareto_tv.setText(type);
		location_tv= (TextView) findViewById(R.id.location_tv);
		location_tv.setText(location);
		wall_content_et = (EditText) findViewById(R.id.wall_content_et);

		stream_cb = (CheckBox) findViewById(R.id.stream_cb);
		stream_cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Turning streaming on asks for an account if none is chosen, hides the photo
				// strip and relabels the button. The photos stay in list but are not sent with a
				// stream post.
				if(isChecked){
					if( TextUtils.isEmpty(mChosenAccountName)) {
						chooseAccount();
					}
					horizontalListView.setVisibility(View.GONE);
					post_btn.setText("Live Stream");
				}else{
					horizontalListView.setVisibility(View.VISIBLE);
					post_btn.setText(R.string.STR_POST);
				}				
			}
		});
		// Called after the listener is attached, so a true value would also run the listener's
		// stream setup.
		stream_cb.setChecked(isChecked);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery pick is turned into a file path through the MediaStore DATA column. Only a
		// non-empty path to an existing file is passed on to GovernmentDegreeActivity.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor =
					getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if(cursor != null) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				if (!TextUtils.isEmpty(picturePath) && new File(picturePath).exists()) {
					Intent intent = new Intent(GovernmentPostActivity.this,GovernmentDegreeActivity.class);
					intent.putExtra("path", picturePath);
					startActivityForResult(intent,DEGREE_RESULT);
				}
			}
		}
		// For a camera capture the code checks whether the file at photoFile exists rather than
		// checking resultCode, because the camera writes straight to that path through
		// EXTRA_OUTPUT.
		if (requestCode == MY_RESULT && photoFile.exists()) {
			Intent intent = new Intent(GovernmentPostActivity.this,GovernmentDegreeActivity.class);
			intent.putExtra("path", photoFile.getPath());
			startActivityForResult(intent,DEGREE_RESULT);
		}
		// The location result updates the visible label and the raw coordinates. getDoubleExtra is
		// read only after hasExtra, so its default is never used.
		if (requestCode == LOCATION_MESS && data != null) {			
			if (data.hasExtra("location")) {
				location = data.getStringExtra("location");
				location_tv.setText(location);
			} 
			if (data.hasExtra("lon")) {
				lon = Double.toString(data.getDoubleExtra("lon", 0.000000));
			} 
			if (data.hasExtra("lat")) {
				lat = Double.toString(data.getDoubleExtra("lat", 0.000000));
			} 
			if (data.hasExtra("distance")) {
				distance = String.valueOf(data.getIntExtra("distance",0));
			} 
		}
		// Accepted photos are appended only if the returned file exists. Every other request code
		// falls through to the switch, where gallery, camera and location codes match no case.
		if (requestCode == DEGREE_RESULT) {
			if (data != null && data.hasExtra("path") ) {
				String newPath = data.getStringExtra("path");
				File file= new File(newPath);
				if(file.exists()){
					list.add(data.getStringExtra("path"));
					governmentPostAdapter.update(list);
				}
			}
		} else {
	        switch (requestCode) {
	            case REQUEST_GOOGLE_PLAY_SERVICES:
	                if (resultCode == Activity.RESULT_OK) {
	                    haveGooglePlayServices();
	                } else {
	                    checkGooglePlayServicesAvailable();
	                }
	                break;
	            case REQUEST_ACCOUNT_PICKER:
	                // A picked account is kept in memory, set on the credential and saved to
	                // preferences, so later resumes reuse it.
	                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
	                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
	                    if (accountName != null) {
	                        mChosenAccountName = accountName;
	                        credential.setSelectedAccountName(accountName);
	                        saveAccount(this, mChosenAccountName);
	                    }
	                }
	                break;
	            case REQUEST_STREAMER:
	                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
	                	String broadcastId = data.getStringExtra("broadcastId");
	                    // The publisher returns the broadcast id, which is used to end the YouTube
	                    // event in the background.
	                    if (broadcastId != null) new EndEventTask().execute(broadcastId);
	                }
	                break;
	        }	

		}
	}
	
	private void haveGooglePlayServices() {
	    // The picker opens only when the credential has no selected account.
	    if(credential.getSelectedAccountName() == null) {
	    	chooseAccount();
	    }
	}

	/**
	 * 选择Google账号
	 */
	private void chooseAccount() {
		// A null picker intent or any exception shows STR_NOT_EXIST_GOOGLE. A null credential does
		// nothing at all.
		try {
			if( credential != null ) {
				Intent intent = credential.newChooseAccountIntent();
				if( intent != null ) {
					startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
				} else {
					MeChatApp.mInstance.showToast( R.string.STR_NOT_EXIST_GOOGLE);		
				}
			}
		}catch(Exception e ) {
			MeChatApp.mInstance.showToast( R.string.STR_NOT_EXIST_GOOGLE);
		}
	}
	
	private boolean checkGooglePlayServicesAvailable() {
	    // Returns false and shows the error dialog only for user-recoverable statuses. Success and
	    // non-recoverable statuses both return true.
	    final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
	        showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
	        return false;
	    }
		return true;
	}	
	
	public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
	    // Posted to the UI thread so the method can be called from any thread. The dialog's result
	    // comes back as REQUEST_GOOGLE_PLAY_SERVICES.
	    runOnUiThread(new Runnable() {
	        @Override
			public void run() {
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionStatusCode,GovernmentPostActivity.this,REQUEST_GOOGLE_PLAY_SERVICES);
	            dialog.show();
	        }
	    });
	}
    
    public static void saveAccount(Context context, String sAccountName) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Saving null removes the key, so loadAccount then returns null. apply() writes the
        // preference asynchronously.
        sp.edit().putString(ACCOUNT_KEY, sAccountName).apply();
    }	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_rl:
			Intent intent = new Intent(this, GovernmentLocationActivity.class);
			startActivityForResult(intent, LOCATION_MESS);
			break;
		case R.id.share_to_rl:
			showDialog();			
			break;
		case R.id.post_btn:
			// Stream mode needs an Ffmpeg install, non-blank text and a chosen account, in that
			// order. Without Ffmpeg the download prompt is shown; without an account the picker
			// opens; with all three a live event is created.
			if(stream_cb.isChecked() ) {
				if( !Ffmpeg.isExistFfmpeg(this) ) {
					popuTips();
				}
				else {
					if( TextUtils.isEmpty(wall_content_et.getText().toString().trim())){
						MeChatApp.mInstance.showToast(R.string.STR_INPUT_STH);
					}
					else{
						// 需要判断google 帐号是否可用
						if( TextUtils.isEmpty(mChosenAccountName)) {
							chooseAccount();
						}else{
				        	new CreateLiveEventTask(wall_content_et.getText().toString()).execute();
						}
					}
				}
			 }
			else {
				if( TextUtils.isEmpty(wall_content_et.getText().toString().trim())){
					MeChatApp.mInstance.showToast(R.string.STR_INPUT_STH);
				}else{
					MeChatApp.mInstance.HideKeyboard(wall_content_et);
					// The progress dialog shown here is hidden in showMessageTip once the post
					// result arrives.
					MeChatApp.mInstance.ShowProgressDialog(this);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// newlist is cleared before each post so that a repeated post does not
							// send the previous copies again. A photo that fails to compress adds
							// an empty string.
							newlist.clear();
							for(String path:list){
								newlist.add(compressBmpToFile(path));
							}
							handler.sendEmptyMessage(HANDLER_POST_WALL);
							
						}
						
					}).start();
					
				} 
			} 
			break;
		default:
			break;
		}
	}
	
	private void showDialog() {
		
		// The labels offered in the picker are listed below. The entry matching the current label
		// is preselected, and when several entries match, the last matching index stays selected.
		pickerDialog = new PickerDialog(this, "three");
		pickerDialog.setPopuTitle(R.string.STR_SHARE_TO);
		final List<String> list_str = new ArrayList<String>();
		list_str.add(getResources().getString(R.string.STR_PUBLIC));
		list_str.add(getResources().getString(R.string.STR_PRIVATE));
		list_str.add(getResources().getString(R.string.STR_PUBLIC));
		list_str.add(getResources().getString(R.string.STR_PRIVATE));
		pickerDialog.setData(list_str);
		pickerDialog.setHeight( 120 );
		pickerDialog.setLineTypeThree();
		
		for(int i=0;i<list_str.size();i++){
			if(list_str.get(i).toString().equals(shareto_tv.getText().toString())){
				pickerDialog.setSelected(i);
			}
		}
		pickerDialog.setButtonText(R.string.STR_UPDATE_SUCC);
		pickerDialog.setOnComfirm(new PickerDialog.OnComfirm() {

			@Override
			public void newIndex(int index) {
				// Only the label text is stored. handler later compares it with STR_PUBLIC and
				// sends 0 when they match and 1 otherwise.
				shareto_tv.setText(list_str.get(index).toString());
			}
		});
		pickerDialog.show();
	}
	
	private void showPppWindow() {
		MeChatApp.mInstance.HideKeyboard(wall_content_et);
		View view = LayoutInflater.from(this).inflate(R.layout.mechat_person_photo_edit, null);
		// The window and its button listeners are built only on the first call; later calls reuse
		// it. The -1 sizes are MATCH_PARENT for both width and height.
		if(popupWindow == null) {
			popupWindow = new PopupWindow(view, -1,-1);
			Drawable drawable = getResources().getDrawable(android.R.color.transparent);
			// A background drawable is set so that touches outside the window can dismiss it.
			popupWindow.setBackgroundDrawable(drawable);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			Button offical_channel = (Button) view.findViewById(R.id.btnFromAlbums);
			offical_channel.setText(R.string.STR_CHOOSE_FROM_LIBRARY);
			offical_channel.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMAGE);
					popupWindow.dismiss();
				}
			});
			Button internal_channel = (Button) view.findViewById(R.id.btnFromCamera);
			internal_channel.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The capture goes to a 13-character random name under the external storage's
					// .Government/photo folder. Missing parent folders are created before the
					// camera is launched.
					photoFile = new File(Environment.getExternalStorageDirectory()+ "/"+GovernmentAcitivity.dir+"/.Government/photo/" +getRandomString(13)+ ".jpg");
					if( !photoFile.getParentFile().exists() ) {
						photoFile.getParentFile().mkdirs();
					}
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(intent, MY_RESULT);
					popupWindow.dismiss();
				}
			});
			Button btnFromCancel = (Button) view.findViewById(R.id.btnFromCancel);
			btnFromCancel.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();				
				}
			});
			
		}
		view.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);	
	}	
	
	/**
	 * Decodes the whole image at full size (sample size 1) in RGB_565, which uses 2 bytes per
	 * pixel; a 1000x1000 image therefore takes about 2 MB.
	 */
	public Bitmap getBitmap(String imgPath){
		BitmapFactory.Options newOpts=new BitmapFactory.Options();
		newOpts.inJustDecodeBounds=false;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		newOpts.inSampleSize =1;
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap= BitmapFactory.decodeFile(imgPath, newOpts);
		return bitmap;
	}
	
	/**
	 * Loads a bitmap through Common.LoadBitmapSample, encodes it as a JPEG at quality 80, and
	 * lowers the quality by 10 while the result exceeds 100 KB. It returns the path of a new file
	 * in .Government/Decode, or "" on any exception. For example, 250 KB at quality 80 is retried
	 * at 70 (140 KB) and then at 60 (90 KB), where the loop stops.
	 */
	public String compressBmpToFile(String path){
		File file = new File(path);
		String path1 = "";
		try {
			Bitmap bmp = Common.LoadBitmapSample(file, 960, 960);
			File file1 = new File(Environment.getExternalStorageDirectory() + "/" +  GovernmentAcitivity.dir  + "/.Government/Decode" );
			if( !file1.exists() ) {
				file1.mkdirs();
			}
			File file2 = new File(Environment.getExternalStorageDirectory()+ "/"+GovernmentAcitivity.dir+"/.Government/Decode/" +getRandomString(13)+ ".jpg");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int options = 80;
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
			// The size is measured in whole kilobytes using integer division, so anything up to
			// 103,423 bytes counts as 100 and ends the loop.
			while ( baos.toByteArray().length / 1024>100) 
			{
				int surplus = baos.toByteArray().length/1024;
				baos.reset();
				options -=10;
				bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			// The stream is closed in finally even if the write fails. That exception is then
			// caught below, and "" is returned.
			FileOutputStream fos = new FileOutputStream(file2);
			try {
				fos.write(baos.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			path1 = file2.getPath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path1;
	}
	
	/**
	 * The handler is created on the main thread during construction, so the post calls below run
	 * on the UI thread after the worker thread or the async task sends a message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_POST_WALL:
			    // If the base service is not available yet, the same message is queued again until
			    // it appears. The share flag is 0 for the public label and 1 for anything else.
			    if( mService == null ) {
			    	handler.sendEmptyMessage(HANDLER_POST_WALL);
			    } else{
				    mService.PostGovernmentWall(channelInfo.iId, MeChatApp.mInstance.getUser_2().iId,wall_content_et.getText().toString(),shareto_tv.getText().toString().equals(getResources().getString(R.string.STR_PUBLIC))?0:1,
							location,lon,lat,newlist);
				}
				break;
			case HANDLER_POST_WALL_LIVESTREAM:
			    if( mService == null ) {
			    	// The message is copied because the original is recycled after it is
			    	// dispatched. The copy keeps what and obj.
			    	Message msg2 = Message.obtain(msg);
			    	handler.sendMessage(msg2);
			    } else{
			    	// obj is the LiveBroadcast built by CreateLiveEventTask. Its default thumbnail
			    	// URL and its id are sent with the post.
			    	LiveBroadcast event = (LiveBroadcast) msg.obj;
				    mService.PostGovernmentWallLiveStream( channelInfo.iId, MeChatApp.mInstance.getUser_2().iId,
				    		wall_content_et.getText().toString(),shareto_tv.getText().toString().equals(getResources().getString(R.string.STR_PUBLIC))?0:1,
				    				location,lon,lat, event.getSnippet().getThumbnails().getDefault().getUrl(), event.getId());
				    
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	@Override
	protected void onDestroy() {
		
		// Drops Picasso's cached images for each selected photo that still exists.
		for( String path : list ) {
			File file = new File(path);
			if( file.exists() ) {
				Picasso.with(this).invalidate(file);
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Draws length characters from 36 lowercase letters and digits, so a 13-character name has
	 * 36^13 possible values.
	 */
	public static String getRandomString(int length){
		String str="abcdefghijklmnopqrstuvwxyz0123456789";
		Random random=new Random();
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<length;i++){
			int number=random.nextInt(str.length());
			sb.append(str.charAt(number));
		}
		return sb.toString();		
	}
	
	@Override
	public boolean showMessageTip(int iType, Object msg) {
		
		// Hides the progress dialog shown by the post button. iType 0 is treated as success and
		// closes the screen; any other value keeps the screen open with the typed text.
		MeChatApp.mInstance.HideProgressDialog();
		
		if (iType == 0) {		
			MeChatApp.mInstance.showToast(R.string.STR_APPLAY_SUCC);
			finish();
		}else{
			MeChatApp.mInstance.showToast(R.string.STR_APPLAY_FAIL);	
		}
		return super.showMessageTip(iType, msg);
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		  // Reloads the account name from preferences each time the Plus client connects.
		  mChosenAccountName = loadAccount(this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logs the failure when a resolution exists. No resolution is started.
		if (result.hasResolution()) {
			Log.e("GOOGLE", 
				String.format("Connection to Play Services Failed, error: %d, reason: %s", 
						result.getErrorCode(), result.toString())
				);
		}
	}

	
	/**
	 * 启动直播
	 * @param event
	 */
	public void startStreaming(final EventData event) {
        // The broadcast is started in the background while the publisher screen opens with the
        // event's RTMP ingestion address and broadcast id. After that, this activity finishes.
        final String broadcastId = event.getId();
        new StartEventTask().execute(broadcastId);

        // Open the streaming activity.
        Intent intent = new Intent(getApplicationContext(), GovernmentLivestreamPublisherActivity.class);
        intent.putExtra("rtmpUrl", event.getIngestionAddress());
        intent.putExtra("broadcastId", broadcastId);
        startActivityForResult(intent, REQUEST_STREAMER);
        finish();
	}
		
	private class StartEventTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog is cancellable, and it is dismissed in onPostExecute only while the
			// activity is still alive, since a finished or destroyed activity can no longer own
			// the window.
			progressDialog = ProgressDialog.show(GovernmentPostActivity.this, null, getResources()
					.getText(R.string.startingEvent), true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(String... params) {
	        final YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
            .setApplicationName(APP_NAME).build();
	        try {
				// An authorization problem launches Google's consent screen. Any other failure
				// logs the error and asks for an account.
				YouTubeApi.startEvent(youtube, params[0]);
			} catch (UserRecoverableAuthIOException e) {
			    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (Exception e) {
				chooseAccount();
				Log.e(APP_NAME, "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (!isFinishing() && !isDestroyed()) {
			
				if( progressDialog != null && progressDialog.isShowing() ){
					progressDialog.dismiss();
				}
			}
		}
	}
	
    private class CreateLiveEventTask extends AsyncTask<Void, Void, LiveBroadcast> {
        private ProgressDialog progressDialog;
        private String name;

        public CreateLiveEventTask(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GovernmentPostActivity.this, null, getResources()
                    .getText(R.string.creatingEvent).toString().replace("s%", name), true);
            progressDialog.setCancelable(true);
        }

        @Override
        protected LiveBroadcast doInBackground(Void... params) {
            final YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(APP_NAME).build();
            final String date = new Date().toString();
            LiveBroadcast result = null;
            try {
            	// Builds a fresh YouTube client for this account. It passes "Event - " plus the
            	// current date, and the post text plus the date. Any failure leaves the result
            	// null.
            	result = YouTubeApi.createLiveEvent(youtube, "Event - " + date, name + " - " + date );
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(LiveBroadcast result) {
            if (!isFinishing() && !isDestroyed()) {
                if( progressDialog != null && progressDialog.isShowing() ){
    				progressDialog.dismiss();
    			}
            }
            
            // A null result shows a connection toast. Otherwise the broadcast goes to handler,
            // which posts it once the service is available.
            if(result == null){
				MeChatApp.mInstance.showToast(R.string.connection_to_google_play_failed);
            }else{
            	Message msg = new Message();
            	msg.what = HANDLER_POST_WALL_LIVESTREAM;
            	msg.obj = result;
            	handler.sendMessage(msg);
            }
        }
    }    
    
    private class EndEventTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GovernmentPostActivity.this, null, getResources()
                    .getText(R.string.endingEvent), true);
        }

        @Override
        protected Void doInBackground(String... params) {
            final YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
	            .setApplicationName(APP_NAME).build();
            try {
                // Ends the broadcast only when an id was passed in. Authorization errors open the
                // consent screen and I/O errors are logged.
                if (params.length >= 1) YouTubeApi.endEvent(youtube, params[0]);
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.e(APP_NAME, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The dialog is dismissed without checking whether the activity is still alive.
            progressDialog.dismiss();
        }
    }
	
	private void popuTips() {
		
		// The dialog and its listener are created only once. Its button and text resources are set
		// again on every call before it is shown.
		if( popuTips == null ) {
			popuTips = new PopuDialog(this);
			popuTips.setPopuIcon(0);
			popuTips.setOnPopuClickListen(new OnPopuClick() {
				
				@Override
				public void onClick(boolean bLeft) {
					if( bLeft ) {
						// The left button opens ChannelSettingActivity with auto set to true.
						Intent intent = new Intent(GovernmentPostActivity.this,ChannelSettingActivity.class);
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

}
