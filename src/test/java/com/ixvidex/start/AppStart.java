package com.ixvidex.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher under Robolectric against the stand-in backend,
 * registers a new user, prints each screen reached and saves a PNG of it under target/screens/.
 * Run with: mvn -B test -Dtest=AppStart (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		App.boot();
		try {
			App.signUp(System.getProperty("start.phone", "13800001234"), System.getProperty("start.nickname", "Ann"));
			int i = 0;
			for (Activity a : App.reached) {
				String name = (++i) + "-" + a.getClass().getSimpleName();
				System.out.println("screen reached: " + name + " -> " + App.shot(a, name));
			}
		} finally {
			App.shutdown();
		}
	}
}
