/*
 * Covers two account flows on MechatEntry. Signing up with an empty nickname brings up
 * NicknameDialog, which rejects a blank name and sends a real one to the server; another peer then
 * reads it back through a userlist query. Logout is checked to clear the user, finish the entry
 * screen, kill the process, send the call-end broadcast, and make the server report the user
 * offline with state 0.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.costom.NicknameDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MechatEntryAccountTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void withoutANicknameTheEntryAsksForOneAndTheServerGetsIt() throws Exception {
		Activity entry = App.signUp("13800006666", "");
		// This is the first NicknameDialog still showing among all the dialogs Robolectric
		// recorded.
		Dialog d = ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof NicknameDialog && x.isShowing()).findFirst().get();
		EditText et = d.findViewById(R.id.etNickName);
		et.setText("   ");
		// Only spaces leave Continue disabled, so a blank name is never sent.
		assertFalse(d.findViewById(R.id.btnContinue).isEnabled());
		et.setText("Hana");
		d.findViewById(R.id.btnContinue).performClick();
		assertTrue(App.waitFor(() -> "Hana".equals(MeChatApp.mInstance.getUser_2().sNickname), 5000));
		Peer peer = Peer.register("6281234568", null);
		peer.act("userlist", new JSONObject().put("phones", new JSONArray().put(MeChatApp.mInstance.getUser_2().sNumber)));
		// The server's answer for this number shows the name the dialog sent, not just the local
		// copy.
		assertEquals("Hana", peer.await("userlist", 5000).getJSONArray("data").getJSONObject(0).getString("name"));
		assertTrue(App.waitFor(() -> App.shows(entry, "Hana"), 3000));
	}

	@Test
	public void logoutForgetsTheUserClosesTheSocketAndEndsTheProcess() throws Exception {
		Activity entry = App.signUp("13800007777", "Ivo");
		String me = MeChatApp.mInstance.getUser_2().sNumber;
		App.click(entry, R.id.recent_menu);
		App.click(entry, R.id.llLogout);
		assertNull(MeChatApp.mInstance.getUser_2());
		assertTrue(entry.isFinishing());
		// Logout ends the process itself; the shadow records the kill of the current pid.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.cours360.talk.sinch.end".equals(i.getAction())));
		Peer peer = Peer.register("6281234569", null);
		JSONArray phones = new JSONArray().put(me);
		// The query is repeated until the server reports state 0, up to about 3 s. Checked
		// exceptions from the peer are wrapped because the condition can't throw them.
		assertTrue(App.waitFor(() -> {
			try {
				peer.act("userlist", new JSONObject().put("phones", phones));
				return peer.await("userlist", 5000).getJSONArray("data").getJSONObject(0).getInt("state") == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 3000));
	}
}
