package com.simple.apps.gif.editor.util;

import android.util.Log;

/**
 * Short forms of android.util.Log. The one-argument forms log under the app's tag.
 */
public class LogUtil {

    private static final String TAG = "GifEditor";

    public static void d(String msg) {
        d(TAG, msg);
    }

    // String.valueOf: Log rejects a null message (e.g. a null Exception.getMessage()).
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
