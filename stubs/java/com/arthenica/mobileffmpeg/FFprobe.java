// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs Debian's /usr/bin/ffprobe on a file and reads its JSON.
 */
public class FFprobe {

    /**
     * Returns null when ffprobe fails or its output cannot be read. A saf: parameter's descriptor
     * becomes ffprobe's standard input, read as the file /dev/stdin, and is closed afterwards.
     */
    public static MediaInformation getMediaInformation(String path) {
        ParcelFileDescriptor saf = null;
        try {
            if (path.startsWith("saf:")) {
                int fd = Integer.parseInt(path.substring("saf:".length(), path.indexOf('/')));
                synchronized (Config.safDescriptors) {
                    saf = Config.safDescriptors.remove(fd);
                }
            }
            ProcessBuilder builder = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-of", "json",
                    "-show_format", "-show_streams", saf != null ? "/dev/stdin" : path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);
            if (saf != null) {
                builder.redirectInput(new File("/proc/self/fd/" + saf.getFd()));
            }
            Process process = builder.start();
            StringBuilder json = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
            if (process.waitFor() != 0) {
                return null;
            }
            return new MediaInformation(new JSONObject(json.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (saf != null) {
                try {
                    saf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
