package com.jalvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.talnomex.vr.R;

public class Calculation {

	public static float IMAGE_SIZE_DP = 95f;

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need to convert into
	 *            pixels
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 *
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

    public static String changeSecondsToDate (int seconds, Context context) {
		String text = "";
		Resources res = context.getResources();
		if (seconds == -1) {
			text = "";
		} else if (seconds <= 60) {
			text = "0 " + res.getString(R.string.login_dialog_body);
		} else if (seconds > 60 && seconds <= 2 * 60) {
			text = "1 " + res.getString(R.string.login_dialog_body);
		} else if (seconds > 2 * 60 && seconds <= 60 * 60) {
			text = (seconds / 60) + " " + res.getString(R.string.login_dialog_body);
		} else if (seconds > 60 * 60 && seconds <= 2 * 60 * 60) {
			text = "1 " + res.getString(R.string.get_from_gallery);
		} else if (seconds > 2 * 60 * 60 && seconds <= 24 * 60 * 60) {
			text = (seconds / 60 / 60) + " " + res.getString(R.string.get_from_gallery);
		} else if (seconds > 24 * 60 * 60 && seconds <= 2 * 24 * 60 * 60) {
			text = "1 " + res.getString(R.string.crash_dialog_text);
		} else if (seconds > 2 * 24 * 60 * 60 && seconds <= 7 * 24 * 60 * 60) {
			text = (seconds / 60 / 60 / 24) + " " + res.getString(R.string.crash_dialog_text);
		} else if (seconds > 7 * 24 * 60 * 60 && seconds <= 14 * 24 * 60 * 60) {
			text = "1 " + res.getString(R.string.type_in_msg);
		} else if (seconds > 14 * 24 * 60 * 60 && seconds <= 28 * 24 * 60 * 60) {
			text = (seconds / 60 / 60 / 24 / 7) + " " + res.getString(R.string.type_in_msg);
		} else if (seconds > 28 * 24 * 60 * 60 && seconds <= 42 * 24 * 60 * 60) {
			text = "1 " + res.getString(R.string.list);
		} else if (seconds > 42 * 24 * 60 * 60 && seconds <= 56 * 24 * 60 * 60) {
			text = "1.5 " + res.getString(R.string.list);
		} else if (seconds > 56 * 24 * 60 * 60 && seconds <= 12 * 28 * 24 * 60 * 60) {
			text = (seconds / 60 / 60 / 24 / 28) + " " + res.getString(R.string.list);
		} else {
			text = (seconds / 60 / 60 / 24 / 28 / 12) + " " + res.getString(R.string.upvoted);
		}
		return text;
	}
}
