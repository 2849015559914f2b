// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

/**
 * One progress report of the running ffmpeg.
 */
public class Statistics {
    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    /**
     * Milliseconds of output written so far.
     */
    public int getTime() {
        return time;
    }
}
