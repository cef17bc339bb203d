package com.jalvito.gcm;

import android.content.Context;

import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;

import java.util.HashMap;

/**
 * Tells the backend which push token this device has. Blocking: call it off the main thread.
 */
public final class ServerUtilities {

	/**
	 * Posts the token to {@link CommonUtilities#SERVER_URL} + token (with the user's auth headers,
	 * so the device is tied to the signed-in person). Once the backend accepts it the token is kept
	 * under GCM_TOKEN, the key the logout in SettingsDialog deletes the device by.
	 */
	public static boolean register(Context context, String regId) {
		if (regId == null) {
			return false;
		}
		try {
			byte[] response = WebServiceClient.doPost(CommonUtilities.SERVER_URL + regId, new HashMap<String, String>());
			if (!new JSonParser().isValid(response)) {
				return false;
			}
			PreferencesUtil.putString("GCM_TOKEN", regId);
			LogUtil.logD("device registered on server: " + regId);
			return true;
		} catch (Exception e) {
			LogUtil.logE("device registration failed", e);
			return false;
		}
	}
}
