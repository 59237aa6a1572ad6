/*
 * Loads images for views on a pool of three daemon threads shared by every instance, and hands the
 * decoded bitmap back to the main thread. display records the requested uri for each view in
 * SHOWING and shows the loading image at once. load then picks the source: an http(s) URL is read
 * from the disk cache or downloaded, and anything else is read as a file path. decode shrinks the
 * image by a power-of-two sample size when a max size is set. The main-thread post applies the
 * result only if the view still maps to the same uri.
 */
package com.lanmero.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images in views: an http(s) URL, a file:// URI or a file path is loaded off the main thread and
 * set as the image of an ImageView, or as the background of any other view. The loading image shows
 * meanwhile, the failed image when the image can't be had. Downloads are kept in the disk cache folder.
 */
public class BitmapUtils {

	/**
	 * Every BitmapUtils instance shares these three threads, so at most three loads run at once;
	 * as daemon threads they do not hold the VM open.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The uri each view was last asked to show (read and written on the main thread only). */
	private static final Map<View, String> SHOWING = new WeakHashMap<View, String>();

	private final Context context;
	private final String diskCachePath;
	/**
	 * 0 means no image; show() then leaves the view as it is.
	 */
	private int loadingImage;
	private int loadFailedImage;
	private boolean diskCacheEnabled = true;
	/**
	 * A 0 in either size turns scaling off (see decode).
	 */
	private int maxWidth;
	private int maxHeight;
	/**
	 * In milliseconds, passed to HttpURLConnection; 15 s by default.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 15000;

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context;
		this.diskCachePath = diskCachePath;
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
	}

	/** Larger images are scaled down by powers of two until they fit. */
	public void configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public void configDefaultConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public void configDefaultReadTimeout(int timeout) {
		readTimeout = timeout;
	}

	/**
	 * Must be called on the main thread, since it touches the view and SHOWING directly. A second
	 * call for the same view replaces its entry, so the earlier load's result is dropped when it
	 * arrives.
	 */
	public void display(final View view, final String uri) {
		SHOWING.put(view, uri);
		show(view, null, loadingImage);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// load returns null on any failure, and show then falls back to loadFailedImage.
				final Bitmap bitmap = load(uri);
				// Views may only be changed on the main thread, so the result is posted to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A recycled list row may have been given another image meanwhile.
						if (uri == null ? SHOWING.get(view) == null : uri.equals(SHOWING.get(view))) {
							// A null bitmap shows loadFailedImage; when that is 0, the loading
							// image stays.
							show(view, bitmap, loadFailedImage);
						}
					}
				});
			}
		});
	}

	/**
	 * A bitmap takes precedence over resId; with neither, the view keeps what it shows.
	 */
	private void show(View view, Bitmap bitmap, int resId) {
		if (bitmap == null && resId == 0) {
			return;
		}
		if (view instanceof ImageView) {
			if (bitmap != null) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				((ImageView) view).setImageResource(resId);
			}
		} else if (bitmap != null) {
			// Views other than ImageView get the bitmap as their background, wrapped with the
			// context's resources so that screen density is applied.
			view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		} else {
			view.setBackgroundResource(resId);
		}
	}

	/**
	 * Returns null for a null or empty uri, a non-200 reply, an I/O failure, a path that is not a
	 * regular file, or data BitmapFactory can't decode.
	 */
	private Bitmap load(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			// The cache file is named after the hash of the full URL, so the same URL always maps
			// to the same file.
			String name = md5(uri);
			File cached = new File(diskCachePath, name);
			// A cached file is decoded without any network call; nothing here expires it.
			if (diskCacheEnabled && cached.isFile()) {
				return decode(cached.getPath());
			}
			// With the disk cache off, the download still needs a file to decode from, so it goes
			// to the app's cache dir and is deleted after decoding.
			File target = diskCacheEnabled ? cached : new File(context.getCacheDir(), name);
			if (!download(uri, target)) {
				return null;
			}
			Bitmap bitmap = decode(target.getPath());
			if (!diskCacheEnabled) {
				target.delete();
			}
			return bitmap;
		}
		String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
		return new File(path).isFile() ? decode(path) : null;
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			// The first pass reads only the dimensions, not the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			// Doubles the sample size while the next halving would still be at least the max.
			// Example: 4000x3000 with max 1000x1000 gives 2000 >= 1000 → 2, then 1000 >= 1000 → 4,
			// then 500 and 375 are both below → stop, so the image decodes at about 1000x750.
			while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
				sampleSize *= 2;
			}
			// A fresh Options clears inJustDecodeBounds, so the second call returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private boolean download(String uri, File target) {
		// Data goes to a .part file named with the thread id and is renamed afterwards, so the
		// cached name only appears once the data is complete, and two threads fetching one URL
		// write different files.
		File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			try {
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				// Any status other than 200 returns false before anything is written.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				// The cache folder is made on the first download.
				target.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				try {
					OutputStream out = new FileOutputStream(part);
					try {
						// HttpUtils.copy also closes in; the outer close then runs on a stream
						// that is already closed.
						HttpUtils.copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				// A failed rename counts as a failed download.
				return part.renameTo(target);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			part.delete();
			return false;
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger drops leading zero bytes; %032x pads them back, so the name is always 32
			// hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Both catches wrap checked exceptions that the platform does not raise for MD5 and
			// UTF-8.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
