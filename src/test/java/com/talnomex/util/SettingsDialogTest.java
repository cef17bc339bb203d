/*
 * Checks that pressing the FAM button in the main screen's settings dialog, after a sign-in,
 * removes the device from the backend, clears the stored user and push token, starts StartActivity
 * and kills the app's process.
 */
package com.talnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.vr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;

public class SettingsDialogTest extends AppTestCase {

	@Test
	public void logOutDropsTheDeviceClearsPreferencesAndStartsOver() throws Exception {
		signIn("anna@example.com", "anna123");
		// the device as push registration leaves it: known to the backend, its token kept under GCM_TOKEN
		WebServiceClient.doPost(NetworkUtils.DELETE_DEVICE + "device-1", new HashMap<String, String>());
		PreferencesUtil.putString("GCM_TOKEN", "device-1");
		// The device is checked as known first, so that its absence after the click can only come
		// from the click.
		assertTrue(devices().has("device-1"));

		MainActivity main = launchMain();
		openSettings(main).findViewById(R.id.FAM).performClick();
		// nextStarted runs the main looper for up to 10 s until the main screen starts another
		// activity.
		Intent start = nextStarted(main);
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		assertFalse(devices().has("device-1"));
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		assertFalse(PreferencesUtil.contains("GCM_TOKEN"));
		// Under Robolectric, ShadowProcess only records that the process was killed, so the test
		// keeps running and can check it.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Reads the first event's devices from the backend's live data; getJSONObject throws when that
	 * object is missing.
	 */
	private static JSONObject devices() throws Exception {
		return backend.data().getJSONArray("events").getJSONObject(0).getJSONObject("devices");
	}
}
