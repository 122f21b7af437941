/*
 * Loads each named native library at most once per process. It first runs init, which keeps the
 * application context and installs the crash handler. Under a class-wide lock it then tries to
 * copy the library out of the assets into the app's files directory and load it from there. If
 * that fails, it falls back to System.loadLibrary. loadedLibraries records each name after a
 * successful load, so later calls return early.
 */
package com.mividex.support;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class LibraryLoader {
	private static final String TAG = LibraryLoader.class.getSimpleName();

	private static final String libraryName = "slotapi";

	private static Set<String> loadedLibraries = new HashSet<String>();

	private static Context appContext = null;

	public static Context getContext() {
		return appContext;
	}

	public static void loadDefault(Context context) {
		loadLibrary(context, libraryName);
	}

	public static void loadLibrary(Context context, String libName) {
		// This fast check runs without the lock; it is repeated inside the lock so that two
		// threads can't both copy and load the same library.
		if (loadedLibraries.contains(libName)) {
			return;
		}

		init(context);

		synchronized (LibraryLoader.class) {
			if (loadedLibraries.contains(libName)) {
				return;
			}

			String libPrefix = "lib";
			if (context != null) {
				String fullName = libPrefix + libName;
				if (!TextUtils.isEmpty(Build.CPU_ABI)
						&& Build.CPU_ABI.contains("")) {
					fullName += "";
				}
				// Tries two asset names in turn, and the first that copies and loads wins.
				if (loadFromAssets(context, fullName)
						|| loadFromAssets(context, fullName + "")) {
					loadedLibraries.add(libName);
					return;
				}
			}

			// Reached when context is null or both asset attempts failed. If this throws, the name
			// is not recorded, so a later call tries again.
			System.loadLibrary(libName);

			loadedLibraries.add(libName);
			Logger.info(TAG, libName + " load from /lib success");
		}
	}

	/**
	 * Overwrites the target file, copies the stream in 1024-byte chunks, closes both streams and
	 * then loads the file by its absolute path.
	 */
	private static void copyAndLoad(InputStream is, String targetPath)
			throws IOException {
		File targetFile = new File(targetPath);
		FileOutputStream os = new FileOutputStream(targetFile);

		byte[] buffer = new byte[1024];
		int count = -1;

		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}

		is.close();
		os.close();
		System.load(targetFile.getAbsolutePath());
	}

	/**
	 * Only the first non-null context is kept, as its application context, and the crash handler
	 * is installed once with it.
	 */
	public static void init(Context context) {
		if (appContext == null && context != null) {
			appContext = context.getApplicationContext();
			CrashHandler.getInstance().init(appContext);
		}
	}

	/**
	 * Returns true once either source has copied and loaded the library. An AssetManager failure
	 * falls back to the classpath /assets/ path, and false is returned only when both fail.
	 */
	private static boolean loadFromAssets(Context context, String libName) {
		String targetPath = context.getFilesDir() + File.separator + libName;

		try {
			copyAndLoad(context.getAssets().open(libName), targetPath);
			Logger.info(TAG, libName + " load from assets mgr success");
		} catch (Exception e) {
			Logger.info(TAG, libName + " load from assets mgr error");

			try {
				InputStream is = LibraryLoader.class.getResourceAsStream(File.separator + "assets" + File.separator + libName);
				if (is != null) {
					copyAndLoad(is, targetPath);
					Logger.info(TAG, libName + " load from /assets/ success");
					return true;
				}
				Logger.info(TAG, libName + " load from /assets/ error");
			} catch (Exception e2) {
				Logger.info(TAG, libName + " load from /assets/ error");
			}
			return false;
		}
		return true;
	}
}
