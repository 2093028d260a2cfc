/*
 * Each call first records the URL as the view's latest request. A bitmap in the memory cache is
 * posted at once; otherwise a load is queued on one of four worker threads. The worker tries the
 * cache file, then downloads over HTTP into that file, and posts the result. The weak view map
 * lets a finished load skip a view that was reused for another URL, and the synchronized maps are
 * shared by the UI and worker threads.
 */
package nl.brivilio.autoapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread into ImageViews, through a memory cache and a file cache.
 * Each DisplayImage call ends in exactly one listener call on the UI thread.
 */
public class ImageLoader {

	protected final FileCache fileCache;

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view that is no longer referenced elsewhere drop out of the map.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(4);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, null, 0);
	}

	public void DisplayImage(String url, ImageView imageView, OnImageLoadingDoneListener listener) {
		DisplayImage(url, imageView, listener, 0);
	}

	public void DisplayImage(final String url, final ImageView imageView, final OnImageLoadingDoneListener listener, int stubResId) {
		// String.valueOf turns a null URL into "null", so a null request still replaces the view's
		// previous one.
		imageViews.put(imageView, String.valueOf(url));
		Bitmap cached = url == null ? null : memoryCache.get(url);
		if (cached != null) {
			show(url, imageView, cached, listener);
			return;
		}
		// 0 means no placeholder, and the view keeps whatever it showed.
		if (stubResId != 0) {
			imageView.setImageResource(stubResId);
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// A null URL is never fetched and ends in onImageLoadingFailed.
				Bitmap bitmap = url == null ? null : getBitmap(url);
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
				show(url, imageView, bitmap, listener);
			}
		});
	}

	private void show(final String url, final ImageView imageView, final Bitmap bitmap, final OnImageLoadingDoneListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A view that was handed another URL meanwhile keeps that one's image
				if (bitmap != null && String.valueOf(url).equals(imageViews.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
				if (listener != null) {
					if (bitmap != null) {
						listener.onImageLoadingDone();
					} else {
						listener.onImageLoadingFailed();
					}
				}
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		// A cache file that no longer decodes falls through to a new download, which overwrites
		// it.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Any status other than 200 counts as a failure, and no file is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			is.close();
			connection.disconnect();
			bitmap = BitmapFactory.decodeFile(file.getPath());
			// A download that does not decode as an image is deleted, so the next request fetches
			// it again.
			if (bitmap == null) {
				file.delete();
			}
			return bitmap;
		} catch (Exception e) {
			file.delete();
			return null;
		}
	}
}
