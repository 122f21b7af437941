/*
 * Opens a named asset as a stream. It tries the Context's AssetManager first, then the classpath
 * under /assets/, and throws IOException when neither finds it.
 */
package com.mividex.support;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
	private static final String TAG = AssetUtils.class.getSimpleName();

	public static InputStream openAsset(Context context, String resName)
			throws IOException {
		if (context != null) {
			try {
				AssetManager asset = context.getAssets();
				return asset.open(resName);
			} catch (IOException e) {
				Logger.warn(TAG, e.toString());
			}
		}
		// Reached when context is null or the AssetManager lookup failed; the lookup goes through
		// LibraryLoader's class.
		String path = File.separator + "assets" + File.separator + resName;
		InputStream is = LibraryLoader.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException();
		}
		return is;
	}
}
