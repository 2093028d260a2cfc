/*
 * Maps each URL to a file named by its hashCode, in an images folder under the cache directory,
 * and removes files by their modification age.
 */
package nl.brivilio.autoapp;

import android.content.Context;

import java.io.File;

/**
 * Keeps downloaded images in the app's cache folder, one file per URL.
 */
public class FileCache {

	/**
	 * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	private static final long MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/*
	 * Removes the files that are older than a week
	 */
	public void cleanup() {
		File[] files = cacheDir.listFiles();
		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// removed.
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (File file : files) {
			if (now - file.lastModified() > MAX_AGE_MILLIS) {
				file.delete();
			}
		}
	}
}
