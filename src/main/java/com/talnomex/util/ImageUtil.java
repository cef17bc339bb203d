package com.talnomex.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picked-image helpers: the file path behind a picker's Uri, and a copy of a photo turned upright
 * from its EXIF orientation.
 */
public class ImageUtil {

	/**
	 * A file Uri gives its path; a content Uri gives the media store's DATA column, or null when
	 * the provider has no such row.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the file itself when it needs no turn, else a rotated JPEG copy written beside it
	 * ("<name>_rotated.jpg").
	 */
	public static File getRotateFile(String path) {
		File src = new File(path);
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			return src;
		}
		Bitmap bitmap = degrees == 0 ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return src;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		File dst = new File(src.getParent(), src.getName() + "_rotated.jpg");
		try {
			FileOutputStream out = new FileOutputStream(dst);
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return dst;
		} catch (IOException e) {
			return src;
		}
	}
}
