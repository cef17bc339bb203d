package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalvito.util.PreferencesUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per test JVM (NetworkUtils reads backend.url once),
 * reset to its seed and with the app's preferences cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		if (backend == null) {
			backend = BackendServer.start(0);
			System.setProperty("backend.url", backend.url());
		}
	}

	@Before
	public void resetState() {
		backend.reset();
		PreferencesUtil.clearPreferences();
	}

	/** Runs the main looper (and its delayed messages) until the condition holds, up to 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for the next activity that the given one starts and returns its intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
