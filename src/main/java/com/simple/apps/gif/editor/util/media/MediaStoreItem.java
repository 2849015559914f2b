/*
 * Holds one media file's data as it moves between screens. MediaStoreUtil.getMediaStoreItems fills
 * it from a cursor row, the selector flips its check, and writeToParcel flattens it so the Parcel
 * constructor can rebuild it on the other side of an intent.
 */
package com.simple.apps.gif.editor.util.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media file: its MediaStore row (id, content uri, name, type, size) when it has one, its
 * file path, the temp path FFmpeg reads, and the selector's check. Travels in intents.
 */
public class MediaStoreItem implements Parcelable {
    /**
     * The MediaStore row id. MultiMediaSelectorActivity.setChecked matches cells by it, and
     * getMediaStoreItems appends it to the collection uri to build uri.
     */
    private long id;
    /**
     * When set, MediaStoreUtil.getInputStream reads through this uri in preference to filePath.
     */
    private Uri uri;
    private Uri thumbUri;
    private String thumbPath;
    private String filePath;
    private String tempPath;
    private String displayName;
    private String mimeType;
    /**
     * In bytes, from the MediaStore SIZE column.
     */
    private long fileSize;
    /**
     * Written to the Parcel as one byte: 1 for true, 0 for false.
     */
    private boolean checked;

    public MediaStoreItem() {
    }

    /**
     * Must read the same types in the same order that writeToParcel writes them. A swapped or
     * skipped field shifts every later read, so displayName could end up holding what was written
     * as tempPath.
     */
    protected MediaStoreItem(Parcel in) {
        id = in.readLong();
        uri = in.readParcelable(Uri.class.getClassLoader());
        thumbUri = in.readParcelable(Uri.class.getClassLoader());
        thumbPath = in.readString();
        filePath = in.readString();
        tempPath = in.readString();
        displayName = in.readString();
        mimeType = in.readString();
        fileSize = in.readLong();
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(thumbUri, flags);
        dest.writeString(thumbPath);
        dest.writeString(filePath);
        dest.writeString(tempPath);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeLong(fileSize);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a public static field with this name to rebuild items from a Parcel.
     */
    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Set by MultiMediaSelectorActivity.setChecked; getCheckedList reads it for share and discard.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
