package com.simple.apps.gif.editor.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to add one file to the MediaStore (the way before Android Q), and tells
 * the listener, when there is one, once the scan is done.
 */
public class MediaScanUtil {

    public interface MediaScanListener {
        void onScanCompleted(String path);
    }

    public MediaScanUtil(Context context, String path) {
        this(context, path, null);
    }

    public MediaScanUtil(Context context, String path, final MediaScanListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (listener != null) {
                            listener.onScanCompleted(path);
                        }
                    }
                });
    }
}
