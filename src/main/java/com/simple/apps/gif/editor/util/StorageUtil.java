package com.simple.apps.gif.editor.util;

import android.content.Context;
import android.os.Environment;

/**
 * Storage roots as paths: the app's own external files folder (temp and work files) and the shared
 * external storage (where Pictures and DCIM live).
 */
public class StorageUtil {

	public static String getExternalFilesDir(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	public static String getExternalStorageDirectory(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
