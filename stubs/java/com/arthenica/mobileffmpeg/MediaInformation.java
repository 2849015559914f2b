// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What ffprobe's JSON tells of one file.
 */
public class MediaInformation {
    private final List<StreamInformation> streams = new ArrayList<StreamInformation>();

    public MediaInformation(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("streams");
        for (int i = 0; i < array.length(); i++) {
            streams.add(new StreamInformation(array.getJSONObject(i)));
        }
    }

    /**
     * The streams in ffprobe's order.
     */
    public List<StreamInformation> getStreams() {
        return streams;
    }
}
