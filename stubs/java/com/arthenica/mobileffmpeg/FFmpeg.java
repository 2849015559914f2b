// Stand-in for mobile-ffmpeg (not served by any registry here); it hands on to Debian's ffmpeg/ffprobe.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Debian's /usr/bin/ffmpeg with the given arguments, put after "-loglevel <Config's level>
 * -progress pipe:1 -nostats". The progress on its standard output goes to the statistics callback,
 * its standard error lines to the log callback.
 */
public class FFmpeg {
    private static final List<Process> running = new ArrayList<Process>();
    private static final List<Process> cancelled = new ArrayList<Process>();

    /**
     * Blocks until ffmpeg ends and returns its exit code, or 255 when it was cancelled.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                "/usr/bin/ffmpeg", "-loglevel", Config.logLevel, "-progress", "pipe:1", "-nostats"));
        command.addAll(Arrays.asList(arguments));
        final StringBuffer output = new StringBuffer();
        int returnCode = 1;
        Process process = null;
        try {
            process = new ProcessBuilder(command).start();
            synchronized (running) {
                running.add(process);
            }
            final InputStream errorStream = process.getErrorStream();
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append('\n');
                            if (Config.logCallback != null) {
                                Config.logCallback.apply(new LogMessage(line));
                            }
                        }
                    } catch (Exception e) {
                        output.append(e).append('\n');
                    }
                }
            });
            errorReader.start();

            // Each progress block gives out_time_us (N/A until the first frame is out) and ends
            // with a progress= line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            long time = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    time = Long.parseLong(line.substring("out_time_us=".length())) / 1000;
                }
                if (line.startsWith("progress=") && Config.statisticsCallback != null) {
                    Config.statisticsCallback.apply(new Statistics((int) time));
                }
            }
            errorReader.join();
            returnCode = process.waitFor();
        } catch (Exception e) {
            // Also reached when cancel closes the streams while they are read.
            output.append(e).append('\n');
        }
        synchronized (running) {
            running.remove(process);
            if (cancelled.remove(process)) {
                returnCode = 255;
            }
        }
        Config.lastReturnCode = returnCode;
        Config.lastCommandOutput = output.toString();
        return returnCode;
    }

    /**
     * Stops every running ffmpeg; each execute call then returns 255.
     */
    public static void cancel() {
        synchronized (running) {
            for (Process process : running) {
                cancelled.add(process);
                process.destroy();
            }
        }
    }
}
