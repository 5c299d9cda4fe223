package com.ixvidex.mechat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GovernmentWebViewActivity extends BaseActivity{
	
	private static final int MSG_GET_PERSONINFO = 0;
	
	private TextView tvTitle;
	private ImageView imgvBack;
	private WebView    government_webview;
	
	/**
	 * Default to empty strings so absent extras still give text; the title is shown followed by
	 * STR_UPDATES.
	 */
	private String title = "";
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_government_webview);
		Intent intent = getIntent();
		if(intent.hasExtra("title")){
			title = intent.getStringExtra("title");
		}
		if(intent.hasExtra("url")){
			url = intent.getStringExtra("url");
		}
		
		initTitle();
		initContent();
	}
	
	private void initTitle(){
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(title + " " + getResources().getString(R.string.STR_UPDATES));
		
		imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initContent(){
		MeChatApp.mInstance.ShowProgressDialog(this);
		government_webview = (WebView)findViewById(R.id.government_webview);

        // 1 is View.LAYER_TYPE_SOFTWARE, so the page is drawn in software; setLayerType exists
        // only from Honeycomb on.
        if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {

            government_webview.setLayerType(1, null);

        }

		government_webview.loadUrl("http://api-us.app.example/livestyle/main.aspx?userId=" + MeChatApp.mInstance.getUser_2().iId);
		government_webview.getSettings().setJavaScriptEnabled(true);
		government_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// false clears only the in-memory cache and keeps the disk cache.
		government_webview.clearCache(false);

		government_webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {

				// Each finished page hides the progress dialog that ordinary link loads show
				// again.
				MeChatApp.mInstance.HideProgressDialog();

				if(government_webview.canGoBack()) {
					imgvBack.setVisibility(View.VISIBLE);
				}

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				int i = url.indexOf('?');

				String MySubString = i >= 0 ? url.substring(0, i) : url;

				if (MySubString.equals("zippi://avatar")) {
					// The id is whatever follows the first '=', "42" in that example; a non-number
					// consumes the link and does nothing.
					int index = url.indexOf('=');
					String uidString = url.substring(index + 1);

					FriendInfo info = new FriendInfo();
					try {
						info.setCustomerID(Integer.parseInt(uidString));
					} catch (NumberFormatException e) {
						return true;
					}


					if (mService != null) {
						mService.downLoadPersonInfoLifestyle(info);
					} else {
						// Without the service yet, the request goes to the handler after 100 ms.
						final Message message = new Message();
						message.obj = info;
						message.what = MSG_GET_PERSONINFO;

						handler.sendMessageDelayed(message, 100);
					}


				} else if (MySubString.equals("zipchat://share")) {
					// The type is the value after '=' in the second '&' piece, e.g. "?a=1&t=2&u=x"
					// gives type 2; fewer than two pieces or a non-number ends handling.
					String[] paramaters = url.split("&");
					if (paramaters.length < 2) {
						return true;
					}
					int index = paramaters[1].indexOf("=");
					String myString = paramaters[1].substring(index + 1);

					int type;
					try {
						type = Integer.parseInt(myString);
					} catch (NumberFormatException e) {
						return true;
					}

					//share
					switch (type) {

						case 2: {

							// The shared text is everything after the third '=', so it may itself
							// hold '&' or '=': in "?a=1&t=2&u=x=y" it is "x=y"; fewer than three
							// '=' shares nothing.
							Pattern pattern = Pattern.compile("=");
							Matcher matcher = pattern.matcher(url);
							int mldx = 0;

							while (matcher.find()) {
								mldx++;
								if (mldx == 3)
									break;
							}
							if (mldx < 3) {
								break;
							}

							String Urlstr = url.substring(matcher.start() + 1);

							MeChatApp.mInstance.shareMsg(GovernmentWebViewActivity.this, "share to...", "what's title", Urlstr,"");

							break;
						}

						default:
							break;
					}

				} else {
					// Any other link loads in this same view with the progress dialog shown;
					// returning true stops the WebView's own handling.
					MeChatApp.mInstance.ShowProgressDialog(GovernmentWebViewActivity.this);
					view.loadUrl(url);
				}

				return true;
			}
		});
		government_webview.setWebChromeClient(new WebChromeClient(){

			@Override
			public boolean onJsAlert(WebView view, String url,
									 String message, final JsResult result) {

				// The script waits until "ok" calls confirm, and the dialog cannot be cancelled,
				// so it must be answered.
				AlertDialog.Builder b = new AlertDialog.Builder(GovernmentWebViewActivity.this)
						.setTitle("")
						.setMessage(message)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});

				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}
		});
	}
	
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			switch(message.what){
			
			case MSG_GET_PERSONINFO:
				if(mService == null){
					// A copy is posted because the handled message is recycled once this callback
					// returns.
					final Message newMessage = Message.obtain(message);
					handler.sendMessageDelayed(newMessage, 100);
				}else{
					FriendInfo info = (FriendInfo)message.obj;
					mService.downLoadPersonInfoLifestyle(info);
				}
				break;
			}
			return false;
		}
	});
}
