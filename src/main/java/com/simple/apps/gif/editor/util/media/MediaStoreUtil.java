package com.simple.apps.gif.editor.util.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.arthenica.mobileffmpeg.StreamInformation;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static helpers over the device's MediaStore: listing a collection, saving into it, deleting from
 * it, reading media as streams, and a file's pixel size and frame rate from FFprobe.
 */
public class MediaStoreUtil {

    /**
     * Every row of the collection, newest first; only image/gif rows when gifOnly.
     */
    public static ArrayList<MediaStoreItem> getMediaStoreItems(Context context, Uri contentUri, boolean gifOnly) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE
        };
        String selection = gifOnly ? MediaStore.MediaColumns.MIME_TYPE + " = ?" : null;
        String[] selectionArgs = gifOnly ? new String[]{"image/gif"} : null;
        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MediaStoreItem item = new MediaStoreItem();
                    item.setId(cursor.getLong(0));
                    item.setUri(ContentUris.withAppendedId(contentUri, item.getId()));
                    item.setFilePath(cursor.getString(1));
                    item.setDisplayName(cursor.getString(2));
                    item.setMimeType(cursor.getString(3));
                    item.setFileSize(cursor.getLong(4));
                    items.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The item's width and height in pixels, or 0x0 when FFprobe cannot read it.
     */
    public static Point getImageSize(Context context, MediaStoreItem item) {
        Point size = new Point(0, 0);
        StreamInformation stream = FFmpegUtil.getVideoStreamInformation(
                FFmpegUtil.getMediaInformation(context, item.getFilePath()));
        if (stream != null && stream.getWidth() != null && stream.getHeight() != null) {
            size.set(stream.getWidth().intValue(), stream.getHeight().intValue());
        }
        return size;
    }

    /**
     * The frame rate as a plain number, e.g. "10" for "10/1" or "12.5" for "25/2", or "" when it
     * is unknown. The average rate is preferred, then the real one.
     */
    public static String getGifFPS(Context context, String path) {
        StreamInformation stream = FFmpegUtil.getVideoStreamInformation(
                FFmpegUtil.getMediaInformation(context, path));
        if (stream == null) {
            return "";
        }
        String fps = toNumber(stream.getAverageFrameRate());
        return TextUtils.isEmpty(fps) ? toNumber(stream.getRealFrameRate()) : fps;
    }

    private static String toNumber(String rate) {
        if (TextUtils.isEmpty(rate)) {
            return "";
        }
        String[] parts = rate.split("/");
        double value = Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
        // "0/0" gives NaN and "n/0" infinity: both unknown.
        if (!(value > 0) || Double.isInfinite(value)) {
            return "";
        }
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Copies the item's media into the collection under the folder and name of path, e.g.
     * <storage>/Pictures/SimpleEditor/x.gif gives RELATIVE_PATH Pictures/SimpleEditor. Before
     * Android Q the file is written to path and scanned.
     */
    public static boolean insert(Context context, Uri contentUri, MediaStoreItem item, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean isCopied = write(context, item, path);
            if (isCopied) {
                new MediaScanUtil(context, path);
            }
            return isCopied;
        }

        ContentResolver resolver = context.getContentResolver();
        File file = new File(path);
        String root = StorageUtil.getExternalStorageDirectory(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtil.getMimeTypeFromUrl(path));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParent().substring(root.length() + 1));
        // Pending until the bytes are written, so no one sees a half-written file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            return false;
        }

        try (InputStream in = getInputStream(context, item);
             OutputStream out = resolver.openOutputStream(uri)) {
            FileUtil.copy(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            resolver.delete(uri, null, null);
            return false;
        }

        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return true;
    }

    /**
     * Copies the item's media (its content uri, else its file) to path.
     */
    public static boolean write(Context context, MediaStoreItem item, String path) {
        try (InputStream in = getInputStream(context, item);
             OutputStream out = new FileOutputStream(path)) {
            FileUtil.copy(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the collection's rows for path, and with them the file. A path with no row is deleted
     * as a plain file. A SecurityException (the system refusing) reaches the caller.
     */
    public static boolean delete(Context context, Uri contentUri, String path) {
        int count = context.getContentResolver().delete(contentUri,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        return count > 0 || FileUtil.delete(path);
    }

    /**
     * The content uri of the file at path, or null when the MediaStore has no row for it.
     */
    public static Uri getContentUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Uri uri = null;
        Cursor cursor = context.getContentResolver().query(filesUri,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(filesUri, cursor.getLong(0));
            }
            cursor.close();
        }
        return uri;
    }

    /**
     * The extension for the uri's MIME type, e.g. "gif", or "" when unknown.
     */
    public static String getFileExtensionFromUri(Context context, Uri uri) {
        String mimeType = uri == null ? null : context.getContentResolver().getType(uri);
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return TextUtils.isEmpty(extension) ? mimeType.substring(mimeType.lastIndexOf('/') + 1) : extension;
    }

    /**
     * Opens the file at path; a file that cannot be read by path (shared media from Android Q) is
     * opened through its content uri. Null when neither works.
     */
    public static InputStream getInputStream(Context context, String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return getInputStream(context, getContentUri(context, path));
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream getInputStream(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream getInputStream(Context context, MediaStoreItem item) {
        if (item.getUri() != null) {
            return getInputStream(context, item.getUri());
        }
        return getInputStream(context, item.getFilePath());
    }

    /**
     * Keeps the folder access the user granted (request 113): the grant is made persistent and the
     * tree uri stored in the app's preferences. False when data carries no uri.
     */
    public static boolean addTreeUri(Context context, Intent data) {
        Uri treeUri = data == null ? null : data.getData();
        if (treeUri == null) {
            return false;
        }
        try {
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("treeUri", treeUri.toString()).apply();
        return true;
    }
}
