// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
