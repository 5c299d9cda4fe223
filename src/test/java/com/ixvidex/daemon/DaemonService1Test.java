/*
 * Checks the keep-alive service. Built directly with Robolectric, its onStartCommand must return
 * START_STICKY, which makes Android restart it after it is killed. The service must also have
 * asked to start MechatService, and the next started service recorded by the application's shadow
 * proves that.
 */
package com.ixvidex.daemon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.ixvidex.mechat.MechatService;
import com.ixvidex.start.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaemonService1Test {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void theDaemonBringsTheMessagingServiceBackAndStaysSticky() {
		// After the app was killed, the keep-alive daemon restarts its service as Android would.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DaemonService1.class);
		DaemonService1 d = Robolectric.buildService(DaemonService1.class, i).create().get();
		// Flags 0 and start id 1 describe a plain first start.
		assertEquals(Service.START_STICKY, d.onStartCommand(i, 0, 1));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MechatService.class.getName(), started.getComponent().getClassName());
	}
}
