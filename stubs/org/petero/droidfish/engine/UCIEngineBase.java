// A working replacement for DroidFish's UCIEngineBase: runs the stockfish program named by the
// system property "chesscollection.engine" (default /usr/games/stockfish) as a child process.
package org.petero.droidfish.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UCIEngineBase implements UCIEngine {

    public static UCIEngine getEngine(UCIEngine.Report report) {
        return new ProcessEngine(report);
    }

    private static final class ProcessEngine extends UCIEngineBase {

        /** Put in the queue once the engine's output has closed. */
        private static final String END = new String("<end>");

        private final UCIEngine.Report report;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private Process process;
        private Writer toEngine;

        ProcessEngine(UCIEngine.Report report) {
            this.report = report;
        }

        @Override
        public synchronized void initialize() {
            if (process != null) return;
            String program = System.getProperty("chesscollection.engine", "/usr/games/stockfish");
            try {
                process = new ProcessBuilder(program).redirectErrorStream(true).start();
            } catch (IOException e) {
                lines.add(END);
                report.reportError("Cannot start " + program + ": " + e.getMessage());
                return;
            }
            toEngine = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            final BufferedReader fromEngine = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    String line;
                    while ((line = fromEngine.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // The engine was ended: its output is closed.
                } finally {
                    lines.add(END);
                }
            }, "stockfish-reader");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public synchronized void writeLineToEngine(String data) {
            if (toEngine == null) return;
            try {
                toEngine.write(data + "\n");
                toEngine.flush();
            } catch (IOException e) {
                toEngine = null;
            }
        }

        @Override
        public String readLineFromEngine(int timeoutMillis) {
            String line;
            try {
                line = lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "";
            }
            if (line == null) return "";
            if (line == END) {
                lines.add(END);
                return null;
            }
            return line;
        }

        @Override
        public synchronized void shutDown() {
            if (process == null) return;
            writeLineToEngine("quit");
            try {
                if (toEngine != null) toEngine.close();
            } catch (IOException e) {
                // Already closed.
            }
            toEngine = null;
            process.destroy();
        }
    }
}
