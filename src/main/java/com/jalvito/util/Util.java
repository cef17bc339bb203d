package com.jalvito.util;

import android.content.res.Configuration;
import android.text.Html;

import com.talnomex.conference.App;

public class Util {

	/** True on xlarge screens (tablets), where several screens open as dialogs. */
	public static boolean isIfXlarge() {
		int size = App.getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** Logged in means a USER_ID was stored; logout writes -1. */
	public static boolean isLogged() {
		return PreferencesUtil.getInt(PreferencesUtil.USER_ID) >= 0;
	}

	/** Plain text of an HTML fragment, e.g. "Caf&eacute; &amp; bar" gives "Café & bar". */
	public static String getStringFromHtml(String html) {
		return Html.fromHtml(html).toString();
	}
}
