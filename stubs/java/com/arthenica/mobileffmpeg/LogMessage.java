// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

/**
 * One line that ffmpeg wrote to its standard error.
 */
public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
