/*
 * Fetches a bitmap for one url in the background. It reads the file named by hashId if that file
 * exists, and otherwise downloads it over HttpURLConnection with up to five attempts, saves it as
 * a quality-100 JPEG, and adds it to the ImageManager memory cache. On the UI thread,
 * onPostExecute first passes the bitmap to the optional callback. It then sets the bitmap on the
 * weakly held view only if the view's AsyncDrawable still points to this task, applies the
 * rounding the flags select, fades in downloaded images and notifies the listener. The
 * constructors differ only in which optional fields they set.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.vr.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Public so ImageManager.cancelPotentialWork can compare it with a new request.
	 */
	public String url;
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * Built with the same formula as ImageManager, so the file and cache entry match what the
	 * manager looks up.
	 */
	String hashId;
	int timestamp;
	OnImageReceivedCallback callback;
	ImageManager manager;
	/**
	 * Set when the bitmap came from disk, which suppresses the fade-in.
	 */
	boolean isFromFile = false;
	boolean isRounded = false;
	boolean isSquare = false;
	/**
	 * A value of 0 or less selects the rounding helpers without a size argument.
	 */
	float roundSize = -1;
	ImageManager.OnImageLoadedListener listener = null;

	public ImageTask(String url, ImageView imageView, int timestamp) {
		this.manager = ImageManager.getInstance();
		this.url = url;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		isRounded = false;
	}

	public ImageTask(String url, ImageView imageView, int timestamp, ImageManager.OnImageLoadedListener listener) {
		this.manager = ImageManager.getInstance();
		this.url = url;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		isRounded = false;
		this.listener = listener;
	}

	public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded) {
		this.manager = ImageManager.getInstance();
		this.url = url;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		this.isRounded = isRounded;
	}
	
	public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded, ImageManager.OnImageLoadedListener listener) {
		this.manager = ImageManager.getInstance();
		this.url = url;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		this.listener = listener;
		this.isRounded = isRounded;
	}

	public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded, boolean isSquare, float roundSize) {
		this.url = url;
		this.manager = ImageManager.getInstance();
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		this.isRounded = isRounded;
		this.isSquare = isSquare;
		this.roundSize = roundSize;
	}

	public ImageTask(String url, ImageView imageView, int timestamp, OnImageReceivedCallback callback) {
		this.url = url;
		this.manager = ImageManager.getInstance();
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		this.callback = callback;
		isRounded = false;
	}
	
	public ImageTask(String url, ImageView imageView, int timestamp, OnImageReceivedCallback callback, boolean isRounded) {
		this.url = url;
		this.manager = ImageManager.getInstance();
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
		this.timestamp = timestamp;
		this.callback = callback;
		this.isRounded = isRounded;
	}

	/**
	 * Opens the image url, retrying until attempt 5 while the connection
	 * fails or reports no content length.
	 */
	public InputStream getInputStream(HttpURLConnection conn, int attempt) {

		// Attempts run from 1 up to 5, since doInBackground starts at 1. The conn argument is
		// replaced by each new connection. A malformed url returns null at once, while IO errors
		// and empty or unknown lengths retry.
		if (attempt > 5)
			return null;
		else {
			InputStream inputstream = null;
			try {
				URL url1 = new URL(url);
				conn = (HttpURLConnection) url1.openConnection();

				// getContentLength is -1 when the response gives no length, so such responses
				// count as failures and, after five tries, return null.
				if (conn.getContentLength() > 0)
					inputstream = conn.getInputStream();
				else {
					conn.disconnect();
					inputstream = getInputStream(conn, attempt + 1);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				if (conn != null)
					conn.disconnect();
				inputstream = getInputStream(conn, attempt + 1);
			}

			return inputstream;
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		HttpURLConnection myConnection = null;
		Bitmap bitmap = null;

		String path = SDCardUtil.getContentDir(App.getContext()) + hashId;

		File file = new File(path);

		// Only existence is checked here, so a present file is decoded from disk without a
		// download.
		if (!file.exists()) {
			if (isCancelled())
				return null;

			InputStream input = getInputStream(myConnection, 1);

			if (input == null)
				return null;
			else {
				if (isCancelled()) {
					closeQuietly(input);
					return null;
				}

				bitmap = BitmapFactory.decodeStream(input);
				closeQuietly(input);
				if (bitmap == null) {
					LogUtil.logD("bitmap from " + url + " is null");
				} else {
					try {
						// Saved as a JPEG at quality 100, so any transparency in the image is not
						// kept in the file.
						FileOutputStream fos = new FileOutputStream(path);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} finally {
							closeQuietly(fos);
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// If the file cannot be opened, the decoded bitmap is dropped and the task
						// reports no result.
						return null;
					}
				}
			}

		} else {
			if (isCancelled())
				return null;
			bitmap = BitmapFactory.decodeFile(file.toString());
			isFromFile = true;
		}
		if (isCancelled()) {
			return null;
		} else {
			if (bitmap == null) {
				LogUtil.logD(url);
			} else {
				// Cached under hashId, so the next ImageManager request for the same url and
				// timestamp is a cache hit.
				manager.addBitmapToMemoryCache(hashId, bitmap);
			}
			return bitmap;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task is treated like a failed one, so neither the callback, the view nor the
		// listener is touched.
		if (isCancelled()) {
			bitmap = null;
		}

		if (bitmap != null && callback != null) {
			callback.onImageReceived(bitmap);
		}

		if (imageViewReference != null && bitmap != null) {

			final ImageView imageView = imageViewReference.get();

			final ImageTask bitmapWorkerTask = ImageManager.getBitmapWorkerTask(imageView);

			// only the task still attached to the view may set its image
			if (this == bitmapWorkerTask && imageView != null) {
				// Flags pick the helper: isSquare with roundSize 8 uses
				// getRoundedSquareBitmap(bitmap, 8); isSquare false with roundSize -1 uses
				// getRoundedBitmap(bitmap).
				if (isRounded) {
					if (isSquare) {
						if (roundSize > 0) {
							imageView.setImageBitmap(ImageUtil.getRoundedSquareBitmap(bitmap, roundSize));
						} else {
							imageView.setImageBitmap(ImageUtil.getRoundedSquareBitmap(bitmap));
						}
					} else {
						if (roundSize > 0) {
							imageView.setImageBitmap(ImageUtil.getRoundedBitmap(bitmap, roundSize));
						} else {
							imageView.setImageBitmap(ImageUtil.getRoundedBitmap(bitmap));
						}
					}
				} else {
					imageView.setImageBitmap(bitmap);
				}
				// Only downloaded images fade in; disk loads appear at once.
				if(!isFromFile)
					imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(),
						R.anim.abc_fade_in));
				if(listener!=null)
					listener.onImageLoaded(false);
			}
		}
	}

	/**
	 * Errors on close are only printed, so callers continue after closing.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return url;
	}
}
