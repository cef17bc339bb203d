/*
 * Loads a bitmap into an ImageView through three tiers: an in-memory LRU cache, a file in the
 * app's content directory named by a key built from the url's hash code and a timestamp, and a
 * network download run by ImageTask on the AsyncTask thread pool. While a download runs, the view
 * shows an AsyncDrawable that wraps the placeholder and weakly holds its task, so
 * getBitmapWorkerTask can find the task from the view and cancelPotentialWork can decide whether
 * new work may start. ImageTask saves the downloaded file, adds the bitmap to this manager's
 * cache, and sets the view only if it is still the view's task. getInstance builds the single
 * instance on first use, which also sets the shared context used for resources.
 */
package com.jalvito.imageasync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ImageManager imageManager;
	/**
	 * Keyed by hashId (url hash code followed by timestamp); capacity and entry sizes are both
	 * counted in bytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Set from App.getContext() in initLruCache, so it is available only after the first
	 * getInstance; used for the resources of each AsyncDrawable.
	 */
	private static Context ctx;

	/**
	 * Exposed through getTasks and setTasks and emptied by clearMap.
	 */
	private HashMap<ImageView, ImageTask> tasks = new HashMap<ImageView, ImageTask>();

	/**
	 * Receives true when a placeholder is shown and a download starts, and false when a real
	 * bitmap is put on the view.
	 */
	public interface OnImageLoadedListener {

		public void onImageLoaded(boolean isPlaceholder);

	}

	/**
	 * getMemoryClass is in megabytes, so a class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608
	 * bytes, about 8 MB of bitmaps.
	 */
	private void initLruCache() {
		ctx = App.getContext();
		final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();

		// an eighth of the app's memory class, in bytes
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each bitmap by its pixel bytes so it matches the byte-sized capacity; a
				// 100x100 ARGB_8888 bitmap has 400 row bytes, so 400 * 100 = 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	private ImageManager() {
		initLruCache();
	}

	/**
	 * Checks twice, outside and inside the class lock, so only one thread constructs the instance.
	 */
	public static ImageManager getInstance() {
		if (imageManager == null) {
			synchronized (ImageManager.class) {
				if (imageManager == null) {
					imageManager = new ImageManager();
				}
			}
		}
		return imageManager;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept and later ones are ignored; null keys or
		// bitmaps are skipped because LruCache rejects nulls with an exception.
		if ((key != null) && (bitmap != null) && (getBitmapFromMemCache(key) == null)) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Drops an entry whose bitmap has been recycled, so callers get null and reload instead of
	 * drawing a recycled bitmap.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		if(mMemoryCache.get(key)!=null && mMemoryCache.get(key).isRecycled())
			mMemoryCache.remove(key);
		return mMemoryCache.get(key);
	}

	public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder) {
		getImage(iv, url, timestamp, placeholder, null);
	}

	/**
	 * Key example: url hash 12345 and timestamp 678 give "12345678", used both as the cache key
	 * and as the file name. A cache hit sets the view at once; otherwise the disk file is tried,
	 * then a download.
	 */
	public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder, OnImageLoadedListener listener) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {
			// Continues when the view has no pending task, or its pending task is for the same
			// url, which is then cancelled; when the pending task is for a different url, this
			// call does nothing.
			if (cancelPotentialWork(url, iv)) {

				final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
				final File file = new File(path);
				// A file of 0 or 1 bytes counts as missing and leads to a download.
				if (file.exists() && file.length() > 1) {
					Bitmap bmp = BitmapFactory.decodeFile(file.toString());
					iv.setImageBitmap(bmp);
					// If decodeFile returned null, nothing is cached, because
					// addBitmapToMemoryCache skips null bitmaps.
					addBitmapToMemoryCache(hashId, bmp);
					if(listener!=null)
						listener.onImageLoaded(false);
				} else {
					final ImageTask task = new ImageTask(url, iv, timestamp, listener);
					// Linking the placeholder to the task lets ImageTask check, when it finishes,
					// that the view still belongs to it.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
							placeholder, task);
					if (iv != null) {
						iv.setImageDrawable(asyncDrawable);
					}
					// The listener hears about the placeholder before the task starts, so its
					// later false call always comes after this true call.
					if(listener!=null)
						listener.onImageLoaded(true);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}
		} else {
			iv.setImageBitmap(getBitmapFromMemCache(hashId));
			if(listener!=null)
				listener.onImageLoaded(false);
		}
	}

	/**
	 * The cache keeps the unrounded bitmap and rounding is applied on every display, so one entry
	 * serves both rounded and plain callers.
	 */
	public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder, boolean isRounded, final OnImageLoadedListener listener) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {
			if (cancelPotentialWork(url, iv)) {

				final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
				final File file = new File(path);
				if (file.exists() && file.length() > 1) {
					Bitmap bmp = BitmapFactory.decodeFile(file.toString());
					// A file that exists but fails to decode is handed to an ImageTask just like a
					// missing file.
					if (bmp == null) {
						final ImageTask task = new ImageTask(url, iv, timestamp, isRounded, listener);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
								placeholder, task);
						iv.setImageDrawable(asyncDrawable);
						if(listener!=null)
							listener.onImageLoaded(true);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// Cached before rounding, so the cache entry stays the original image.
						addBitmapToMemoryCache(hashId, bmp);
						if (isRounded) {
							bmp = ImageUtil.getRoundedSquareBitmap(bmp);
							iv.setImageBitmap(bmp);
						} else {
							iv.setImageBitmap(bmp);
						}
						if(listener!=null)
							listener.onImageLoaded(false);
					}
				} else {
					final ImageTask task = new ImageTask(url, iv, timestamp, isRounded, listener);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
							placeholder, task);
					if (iv != null) {
						iv.setImageDrawable(asyncDrawable);
					}
					if(listener!=null)
						listener.onImageLoaded(true);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}
		} else {
			if (isRounded) {
				Bitmap bitmCrop = ImageUtil.getRoundedSquareBitmap(getBitmapFromMemCache(hashId));
				iv.setImageBitmap(bitmCrop);

			} else {
				iv.setImageBitmap(getBitmapFromMemCache(hashId));
			}
			if(listener!=null)
				listener.onImageLoaded(false);
		}
	}

	/**
	 * Never cancels: it goes ahead only if the view has no pending task and otherwise does
	 * nothing. A disk file is decoded on a new thread and shown through activity.runOnUiThread;
	 * the listener then gets only the false call.
	 */
	public void getImageNotCancel(final Activity activity, final ImageView iv, String url, int timestamp, Bitmap placeholder,
			final boolean isRounded, final OnImageLoadedListener listener) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {
			if (getBitmapWorkerTask(iv) == null) {

				final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
				final File file = new File(path);
				if (file.exists() && file.length() > 1) {

					// decode off the UI thread, then show the result on it
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							 final Bitmap bmp = BitmapFactory.decodeFile(file.toString());
							 // Runs on the worker thread; LruCache synchronizes its own methods.
							 addBitmapToMemoryCache(hashId, bmp);
							 activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isRounded) {
										Bitmap bitmCrop = ImageUtil.getRoundedSquareBitmap(bmp);
										iv.setImageBitmap(bitmCrop);
									} else {
										iv.setImageBitmap(bmp);
									}
									if(listener!=null)
										listener.onImageLoaded(false);
								}
							 });
						}
					}).start();
					
				} else {
					final ImageTask task = new ImageTask(url, iv, timestamp, isRounded, listener);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
							placeholder, task);
					if (iv != null) {
						iv.setImageDrawable(asyncDrawable);
					}
					if(listener!=null)
						listener.onImageLoaded(true);

					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} else {
			if (isRounded) {
				Bitmap bitmCrop = ImageUtil.getRoundedSquareBitmap(getBitmapFromMemCache(hashId));
				iv.setImageBitmap(bitmCrop);
			} else {
				iv.setImageBitmap(getBitmapFromMemCache(hashId));
			}
			if(listener!=null)
				listener.onImageLoaded(false);
		}
	}

	/**
	 * Prefetch with no view: it fills the memory cache from disk, or starts a download whose task
	 * has a null view and a no-op listener, so the result only lands in the file and the cache.
	 */
	public void executeDownloadingBitmap(String url, int timestamp) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {

			final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
			final File file = new File(path);
			if (file.exists() && file.length() > 1) {
				Bitmap bmp = BitmapFactory.decodeFile(file.toString());
				addBitmapToMemoryCache(hashId, bmp);
			} else {
				final ImageTask task = new ImageTask(url, null, timestamp, new OnImageLoadedListener(){

					@Override
					public void onImageLoaded(boolean isPlaceholder) {}});

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@SuppressLint("NewApi")
	public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder, boolean isRounded) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {
			if (cancelPotentialWork(url, iv)) {

				final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
				final File file = new File(path);
				// A missing, tiny or undecodable file all yield null here, and any of them leads
				// to a download.
				Bitmap bmp = file.exists() && file.length() > 1 ? BitmapFactory.decodeFile(file.toString()) : null;
				if (bmp != null) {
					addBitmapToMemoryCache(hashId, bmp);
					if (isRounded) {
						Bitmap bitmCrop = ImageUtil.getRoundedSquareBitmap(bmp);
						iv.setImageBitmap(bitmCrop);
					} else {
						iv.setImageBitmap(bmp);
					}

				} else {
					final ImageTask task = new ImageTask(url, iv, timestamp, isRounded);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
							placeholder, task);
					iv.setImageDrawable(asyncDrawable);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}
		} else {
			if (isRounded) {
				Bitmap bitmCrop = ImageUtil.getRoundedSquareBitmap(getBitmapFromMemCache(hashId));
				iv.setImageBitmap(bitmCrop);
			} else {
				iv.setImageBitmap(getBitmapFromMemCache(hashId));
			}
		}
	}

	/**
	 * The task is built with isSquare false, so ImageTask rounds with getRoundedBitmap, using
	 * roundSize when it is above 0, which matches the cache-hit and disk branches here.
	 */
	@SuppressLint("NewApi")
	public void getImage(ImageView iv, String url, int timestamp, Bitmap placeholder, boolean isRounded,
			float roundSize) {
		LogUtil.logI(url);
		final String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

		if (getBitmapFromMemCache(hashId) == null) {
			if (cancelPotentialWork(url, iv)) {

				final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
				final File file = new File(path);
				if (file.exists() && file.length() > 1) {
					Bitmap bmp = BitmapFactory.decodeFile(file.toString());
					if (bmp == null) {
						final ImageTask task = new ImageTask(url, iv, timestamp, isRounded, false, roundSize);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
								placeholder, task);
						iv.setImageDrawable(asyncDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						addBitmapToMemoryCache(hashId, bmp);
						if (isRounded) {
							Bitmap bitmCrop = ImageUtil.getRoundedBitmap(bmp, roundSize);
							iv.setImageBitmap(bitmCrop);
						} else {
							iv.setImageBitmap(bmp);
						}
					}

				} else {
					final ImageTask task = new ImageTask(url, iv, timestamp, isRounded, false, roundSize);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(ctx.getResources(),
							placeholder, task);
					iv.setImageDrawable(asyncDrawable);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}
		} else {
			if (isRounded) {
				Bitmap bitmCrop = ImageUtil.getRoundedBitmap(getBitmapFromMemCache(hashId), roundSize);
				iv.setImageBitmap(bitmCrop);
			} else {
				iv.setImageBitmap(getBitmapFromMemCache(hashId));
			}
		}
	}

	public void clearMap() {
		getTasks().clear();
	}

	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			String bitmapData = bitmapWorkerTask.url;
			if (bitmapData.equalsIgnoreCase(data)) {
				bitmapWorkerTask.cancel(true);
				return true;
			} else {
				return false;
			}
		} else
			return true;
		// No task associated with the ImageView, or an existing task was
		// cancelled

	}

	/**
	 * Held weakly so the drawable does not keep a task alive; once the task is collected it
	 * returns null and the view counts as having no pending task.
	 */
	static class AsyncDrawable extends BitmapDrawable {

		private final WeakReference<ImageTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, ImageTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ImageTask>(bitmapWorkerTask);
		}

		public ImageTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Returns null for a null view, for a drawable that is not an AsyncDrawable (for example after
	 * a real bitmap was set), or for a task that was collected.
	 */
	public static ImageTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Returns the live map itself, so changes made by callers affect the manager's map.
	 */
	public HashMap<ImageView, ImageTask> getTasks() {
		synchronized (tasks) {
			return tasks;
		}
	}

	public void setTasks(HashMap<ImageView, ImageTask> tasks) {
		this.tasks = tasks;
	}

	/**
	 * Disk-only lookup by a ready-made hashId; the result is not cached, and it is null when the
	 * file is missing, 0 or 1 bytes long, or fails to decode.
	 */
	public Bitmap getSavedBitmap(String hashId) {
		final String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
		final File file = new File(path);
		if (file.exists() && file.length() > 1) {
			return BitmapFactory.decodeFile(file.toString());
		} else {
			return null;
		}

	}

}
