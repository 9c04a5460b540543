/*
 * Holds the process-wide Logger, starting as the no-op logger, which getLogger returns.
 */
package logging;

public final class Logs {
    public static final Logs INSTANCE = new Logs();
    private static Logger logger = NoOpLogger.INSTANCE;

    private Logs() {
    }

    public static final Logger getLogger() {
        return logger;
    }
}
