// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

/**
 * A log level, carried as the name that ffmpeg's -loglevel option takes.
 */
public enum Level {
    AV_LOG_ERROR("error");

    final String value;

    Level(String value) {
        this.value = value;
    }
}
