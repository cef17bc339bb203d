package com.jalvito.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "App";

	public static void logD(String message) {
		Log.d(TAG, message);
	}

	public static void logI(String message) {
		Log.i(TAG, message);
	}

	public static void logE(String message) {
		Log.e(TAG, message);
	}

	public static void logE(String message, Exception e) {
		Log.e(TAG, message, e);
	}
}
