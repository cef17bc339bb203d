package com.jalvito.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a large image (a floor plan) as a grid of tiles, so that no single bitmap exceeds what
 * the GPU can draw. Images above MAX_PIXELS are decoded subsampled.
 */
public class TileBitmapDrawable extends Drawable {

	/** Told when the tiles are on the view, or when the image could not be read. */
	public interface OnInitializeListener {
		void onEndInitialization();
	}

	private static final int TILE_SIZE = 512;
	private static final int MAX_PIXELS = 4 * 1024 * 1024;

	private final List<Bitmap> tiles = new ArrayList<Bitmap>();
	private final List<Rect> regions = new ArrayList<Rect>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();
	private final int width;
	private final int height;

	private TileBitmapDrawable(BitmapRegionDecoder decoder) {
		width = decoder.getWidth();
		height = decoder.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while ((long) width * height / ((long) options.inSampleSize * options.inSampleSize) > MAX_PIXELS) {
			options.inSampleSize *= 2;
		}
		int step = TILE_SIZE * options.inSampleSize;
		for (int top = 0; top < height; top += step) {
			for (int left = 0; left < width; left += step) {
				Rect region = new Rect(left, top, Math.min(left + step, width), Math.min(top + step, height));
				Bitmap tile = decoder.decodeRegion(region, options);
				if (tile != null) {
					tiles.add(tile);
					regions.add(region);
				}
			}
		}
		decoder.recycle();
	}

	/**
	 * Shows the placeholder, then the image read from the stream in the background. The stream
	 * is closed when read; a null stream leaves the placeholder.
	 */
	public static void attachTileBitmapDrawable(final ImageView imageView, final InputStream stream,
			Drawable placeholder, final OnInitializeListener listener) {
		imageView.setImageDrawable(placeholder);
		if (stream == null) {
			if (listener != null) {
				listener.onEndInitialization();
			}
			return;
		}
		new AsyncTask<Void, Void, TileBitmapDrawable>() {
			@Override
			protected TileBitmapDrawable doInBackground(Void... params) {
				try {
					return new TileBitmapDrawable(BitmapRegionDecoder.newInstance(stream, false));
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					IOUtil.close(stream);
				}
			}

			@Override
			protected void onPostExecute(TileBitmapDrawable drawable) {
				if (drawable != null) {
					imageView.setImageDrawable(drawable);
				}
				if (listener != null) {
					listener.onEndInitialization();
				}
			}
		}.execute();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float sx = (float) bounds.width() / width;
		float sy = (float) bounds.height() / height;
		for (int i = 0; i < tiles.size(); i++) {
			Rect r = regions.get(i);
			dst.set(bounds.left + r.left * sx, bounds.top + r.top * sy, bounds.left + r.right * sx,
					bounds.top + r.bottom * sy);
			canvas.drawBitmap(tiles.get(i), null, dst, paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
