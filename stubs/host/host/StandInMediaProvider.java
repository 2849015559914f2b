// Stand-in for the device's media store: Android's MediaProvider (authority "media"), which
// Robolectric does not have. Register it with
// Robolectric.setupContentProvider(host.StandInMediaProvider.class, "media").
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Real rows in SQLite and real files under the external storage directory, at
 * <root>/<RELATIVE_PATH>/<DISPLAY_NAME> as on a device. Collections: content://media/external/
 * images/media, .../video/media and .../file (every row), each with /<id> for one item; and
 * .../images/thumbnails and .../video/thumbnails, which, as on a device that has made no
 * thumbnails, answer a query with the asked columns and no rows (Glide then decodes the media
 * itself). Only what the app uses: insert (DISPLAY_NAME and RELATIVE_PATH required; the empty file
 * is made and _data set to it), update (e.g. IS_PENDING), query (_size is the file's length),
 * delete (row and file), openFile (r/w) and getType.
 */
public class StandInMediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final String ID = MediaStore.MediaColumns._ID;
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private static final String MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DATA + " TEXT, "
                        + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                        + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                        + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, "
                        + MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0, "
                        + MediaStore.MediaColumns.SIZE + " INTEGER DEFAULT 0, "
                        + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
                        + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, "
                        + MEDIA_TYPE + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            // A name already taken gets a number, as "x (1).gif".
            for (int i = 1; !file.createNewFile(); i++) {
                int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                file = new File(dir, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        long now = System.currentTimeMillis() / 1000;
        ContentValues row = new ContentValues(values);
        row.put(DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        row.put(MEDIA_TYPE, mediaType(uri, values.getAsString(MediaStore.MediaColumns.MIME_TYPE)));
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().update(TABLE, values, where, args.toArray(new String[0]));
    }

    /**
     * The rows' _size is first read again from their files, since clients write a file after
     * inserting its row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 2 && "thumbnails".equals(uri.getPathSegments().get(2))) {
            return new MatrixCursor(projection);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor files = select(uri, new String[]{ID, DATA}, null, null, null);
        try {
            while (files.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(MediaStore.MediaColumns.SIZE, new File(files.getString(1)).length());
                db.update(TABLE, size, ID + " = ?", new String[]{files.getString(0)});
            }
        } finally {
            files.close();
        }
        return select(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        Cursor cursor = select(uri, new String[]{ID, DATA}, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(1)).delete();
                count += db.delete(TABLE, ID + " = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (itemId(uri) != null) {
            Cursor cursor = select(uri, new String[]{DATA}, null, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No item for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * An item's MIME type, or the directory type of a collection.
     */
    @Override
    public String getType(Uri uri) {
        if (itemId(uri) == null) {
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
        }
        String type = null;
        Cursor cursor = select(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        if (cursor.moveToFirst()) {
            type = cursor.getString(0);
        }
        cursor.close();
        return type;
    }

    private Cursor select(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getReadableDatabase().query(TABLE, columns, where, args.toArray(new String[0]),
                null, null, sortOrder);
    }

    /**
     * The rows the uri names (its collection, and its id when it has one) and the caller's
     * selection, with every value as a parameter.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        int mediaType = mediaType(uri, null);
        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            where.append(" AND " + MEDIA_TYPE + " = ?");
            args.add(String.valueOf(mediaType));
        }
        String id = itemId(uri);
        if (id != null) {
            where.append(" AND " + ID + " = ?");
            args.add(id);
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.toString();
    }

    /**
     * Image or video by the uri's collection; for .../file by the MIME type, when given.
     */
    private static int mediaType(Uri uri, String mimeType) {
        String collection = uri.getPathSegments().get(1);
        if ("images".equals(collection) || ("file".equals(collection) && mimeType != null && mimeType.startsWith("image/"))) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if ("video".equals(collection) || ("file".equals(collection) && mimeType != null && mimeType.startsWith("video/"))) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /**
     * The id in .../images/media/<id>, .../video/media/<id> or .../file/<id>, or null for a
     * collection.
     */
    private static String itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int index = "file".equals(segments.get(1)) ? 2 : 3;
        return segments.size() > index ? segments.get(index) : null;
    }
}
