package com.jalvito.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders for downloaded images and cached JSON: on the SD card while it is mounted, otherwise
 * in the app's internal cache. SDCardManager trims their content.
 */
public class SDCardUtil {

	public static boolean isSDMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getContentDir(Context context) {
		return getDir(context, "content");
	}

	public static File getContentDirBigPhoto(Context context) {
		return getDir(context, "bigphoto");
	}

	private static File getDir(Context context, String name) {
		File root = isSDMounted() ? context.getExternalCacheDir() : null;
		File dir = new File(root != null ? root : context.getCacheDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
