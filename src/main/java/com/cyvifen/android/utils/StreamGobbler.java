/*
 * Drains a process stream on its own thread, so the process is not held up by a full output pipe.
 * The output field is filled only after the stream ends, so it is complete only once the thread
 * has finished (for example after join).
 */
package com.cyvifen.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads a process stream to its end on its own thread; output holds the lines read, '\n'-separated. */
public class StreamGobbler extends Thread {
    private final InputStream stream;
    public volatile String output = "";

    public StreamGobbler(InputStream stream) {
        super("StreamGobbler");
        this.stream = stream;
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ignored) {
        }
        // Written once at the end. A read error stops reading but keeps the lines read before it.
        output = sb.toString();
    }
}
