// Stand-in for the native ffmpeg wrapper, whose code can't be had here: it runs the host's
// ffmpeg program (path from the System property "ffmpeg.path", default "ffmpeg").
package com.amf.ffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegExecutor {
    private volatile Process process;

    public FFmpegExecutor() {
    }

    /**
     * Runs the command, less its first word "ffmpeg", and passes each output line (split on \r
     * and \n) to cb. The mode is not needed by the program and is ignored. Returns the exit code,
     * or -1 when the program can't start.
     */
    public int execute(int mode, String[] command, ExecuteCallback cb) {
        final List<String> args = new ArrayList<>();
        args.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        args.add("-nostdin");
        args.addAll(Arrays.asList(command).subList(1, command.length));
        final Process p;
        try {
            p = new ProcessBuilder(args).redirectErrorStream(true).start();
        } catch (IOException e) {
            cb.onExecuteCallback(e.getMessage());
            return -1;
        }
        process = p;
        try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            final StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        cb.onExecuteCallback(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                cb.onExecuteCallback(line.toString());
            }
        } catch (IOException e) {
            // the stream closes when cancel() destroys the process
        }
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            process = null;
        }
    }

    /** Ends the running ffmpeg process, if any. */
    public void cancel(boolean force) {
        final Process p = process;
        if (p != null) {
            p.destroy();
        }
    }
}
