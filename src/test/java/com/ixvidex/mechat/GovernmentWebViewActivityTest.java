package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GovernmentWebViewActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Nothing in the code starts this screen: it is started as the manifest allows, after sign-up. */
	@Test
	public void lifestylePageOfUserAndShareLink() throws Exception {
		App.signUp("13800001717", "Owner");
		Activity a = App.launch(new Intent(RuntimeEnvironment.getApplication(), GovernmentWebViewActivity.class).putExtra("title", "City"));
		WebView web = a.findViewById(R.id.government_webview);
		assertEquals("http://api-us.app.example/livestyle/main.aspx?userId=" + MeChatApp.mInstance.getUser_2().iId,
				shadowOf(web).getLastLoadedUrl());
		// The page's share link: the text after the third '=' is shared through the system chooser.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zipchat://share?a=1&type=2&url=http://news.example/a");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://news.example/a", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Any other link loads in the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api-us.app.example/livestyle/next.aspx");
		assertEquals("http://api-us.app.example/livestyle/next.aspx", shadowOf(web).getLastLoadedUrl());
	}
}
