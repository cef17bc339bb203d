package com.jalvito.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Rounded copies of bitmaps for avatars and thumbnails; the source bitmap is left untouched. */
public class ImageUtil {

	/** A circle cut from the centre square. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return round(bitmap, side, side, side / 2f);
	}

	/** The whole bitmap with corners of the given radius in pixels. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
		return round(bitmap, bitmap.getWidth(), bitmap.getHeight(), radius);
	}

	/** The centre square with corners of a tenth of its side. */
	public static Bitmap getRoundedSquareBitmap(Bitmap bitmap) {
		return getRoundedSquareBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f);
	}

	/** The centre square with corners of the given radius in pixels. */
	public static Bitmap getRoundedSquareBitmap(Bitmap bitmap, float radius) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return round(bitmap, side, side, radius);
	}

	/** Draws the centre width x height part of the bitmap into a rounded rectangle. */
	private static Bitmap round(Bitmap bitmap, int width, int height, float radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix shift = new Matrix();
		shift.setTranslate(-(bitmap.getWidth() - width) / 2f, -(bitmap.getHeight() - height) / 2f);
		shader.setLocalMatrix(shift);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}
}
