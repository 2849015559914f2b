// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

/**
 * One entry of ffprobe's "streams" list.
 */
public class StreamInformation {
    private final JSONObject stream;

    public StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    /**
     * "video", "audio", ... (ffprobe's codec_type), or null.
     */
    public String getType() {
        return stream.optString("codec_type", null);
    }

    public Long getWidth() {
        return stream.has("width") ? Long.valueOf(stream.optLong("width")) : null;
    }

    public Long getHeight() {
        return stream.has("height") ? Long.valueOf(stream.optLong("height")) : null;
    }

    /**
     * ffprobe's r_frame_rate, e.g. "10/1", or null.
     */
    public String getRealFrameRate() {
        return stream.optString("r_frame_rate", null);
    }

    /**
     * ffprobe's avg_frame_rate, e.g. "10/1", or null.
     */
    public String getAverageFrameRate() {
        return stream.optString("avg_frame_rate", null);
    }
}
