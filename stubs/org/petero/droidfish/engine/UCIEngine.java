// A working replacement for DroidFish's UCIEngine: a chess engine spoken to in UCI lines.
package org.petero.droidfish.engine;

public interface UCIEngine {

    interface Report {
        void reportError(String errMsg);
    }

    /** Starts the engine. */
    void initialize();

    /** Sends one line to the engine. */
    void writeLineToEngine(String data);

    /** The next line, "" when none came within the timeout, null once the engine has ended. */
    String readLineFromEngine(int timeoutMillis);

    /** Ends the engine. */
    void shutDown();
}
