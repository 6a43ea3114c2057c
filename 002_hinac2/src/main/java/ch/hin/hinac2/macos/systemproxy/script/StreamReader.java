/*
 * Runs as a Runnable that drains one stream into a synchronized list until end of stream, while
 * other threads take snapshots through getLines.
 */
package ch.hin.hinac2.macos.systemproxy.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the lines of a child process's stream until it ends.
 */
class StreamReader implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamReader.class);

    private final InputStream stream;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    StreamReader(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        // Decodes with the platform default charset, and closing the reader also closes the
        // stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Lines read before the failure stay in the list.
            LOGGER.warn("Failed to read child process stream", e);
        }
    }

    List<String> getLines() {
        // Returns a copy, so callers can iterate over it while run keeps adding lines.
        return new ArrayList<>(lines);
    }
}
