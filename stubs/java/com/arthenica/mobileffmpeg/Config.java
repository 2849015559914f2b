// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The callbacks, log level and last result that FFmpeg.execute uses and leaves behind.
 */
public class Config {
    static StatisticsCallback statisticsCallback;
    static LogCallback logCallback;
    // mobile-ffmpeg logs at info level until told otherwise.
    static String logLevel = "info";
    static int lastReturnCode = 0;
    static String lastCommandOutput = "";
    // The descriptors that saf: parameters name, each closed once a probe has read it.
    static final Map<Integer, ParcelFileDescriptor> safDescriptors = new HashMap<Integer, ParcelFileDescriptor>();

    /**
     * Opens uri for reading and names it as "saf:<descriptor>/<last path segment>", a parameter
     * that FFprobe reads; "" when it cannot be opened.
     */
    public static String getSafParameterForRead(Context context, Uri uri) {
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            synchronized (safDescriptors) {
                safDescriptors.put(descriptor.getFd(), descriptor);
            }
            return "saf:" + descriptor.getFd() + "/" + uri.getLastPathSegment();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void setLogLevel(Level level) {
        logLevel = level.value;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    /**
     * Writes what the last ffmpeg run printed to its standard error to the Android log.
     */
    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
