package com.simple.apps.gif.editor.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers for plain files: copy, delete, extension and MIME type from a path, and size text.
 */
public class FileUtil {

	public static boolean copy(String srcPath, String desPath) {
		try (InputStream in = new FileInputStream(srcPath);
			 OutputStream out = new FileOutputStream(desPath)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static boolean delete(String path) {
		return !TextUtils.isEmpty(path) && new File(path).delete();
	}

	/**
	 * The lower-case text after the last dot of the file name, e.g. "gif" for "/a/temp_0.gif", or ""
	 * when there is none.
	 */
	public static String getFileExtensionFromUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * The MIME type for the path's extension, or "" when unknown. GIF and MP4, the app's own
	 * outputs, are known even where MimeTypeMap lacks them.
	 */
	public static String getMimeTypeFromUrl(String url) {
		String extension = getFileExtensionFromUrl(url);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (TextUtils.isEmpty(mimeType)) {
			if ("gif".equals(extension)) {
				mimeType = "image/gif";
			} else if ("mp4".equals(extension)) {
				mimeType = "video/mp4";
			} else {
				mimeType = "";
			}
		}
		return mimeType;
	}

	/**
	 * The path itself when FFmpeg can open it: any readable file before Android Q, and from Q on
	 * (scoped storage) only the app's own files. Otherwise "", and the caller copies the media first.
	 */
	public static String getReadableFilePath(Context context, String filePath) {
		boolean own = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || filePath.startsWith(StorageUtil.getExternalFilesDir(context));
		return own && new File(filePath).canRead() ? filePath : "";
	}

	public static String getReadableFileSize(long size) {
		return CommonUtil.displayBytesSize(size);
	}
}
