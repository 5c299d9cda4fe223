/*
 * Checks that CrashHandler writes an uncaught exception from a worker thread to a log file, and
 * that a later connectivity broadcast uploads and removes that log. setUp replaces the handler's
 * onward handler with a no-op, so the crash does not end the test process. The test reads the log
 * at the path from getLastCrash, clears the crash state and sends the broadcast. It then waits for
 * the file to be deleted and checks the first entry in Standin's static reports list.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
		// Android installs a handler that ends the process; CrashHandler hands each crash on to it.
		ReflectionHelpers.setField(CrashHandler.getInstance(), "defaultHandler", (Thread.UncaughtExceptionHandler) (t, e) -> {
		});
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void crashIsLoggedAndUploadedWhenTheNetworkComesUp() throws Exception {
		App.signUp("13800002219", "Cal");
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom in worker");
		}, "worker");
		t.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so after join
		// the log file has been written.
		t.join();
		File log = new File(MeChatApp.mInstance.getLastCrash());
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("thread=worker"));
		assertTrue(text.contains("IllegalStateException: boom in worker"));
		// The process ends with the crash; the next one starts with no upload pending.
		MeChatApp.mInstance.setCrashState(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		List<JSONObject> reports = ReflectionHelpers.getStaticField(Standin.class, "reports");
		// Deletion of the log marks the upload as finished; up to 10 seconds.
		assertTrue(App.waitFor(() -> !log.exists(), 10000));
		JSONObject r = reports.get(0);
		assertEquals("/chat/feedback", r.getString("path"));
		assertEquals("crash", r.getString("msg"));
		assertEquals(3, r.getInt("category"));
		assertEquals(1, r.getInt("files"));
		assertFalse(MeChatApp.mInstance.getCrashState());
	}
}
