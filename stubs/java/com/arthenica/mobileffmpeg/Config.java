// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import android.util.Log;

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
