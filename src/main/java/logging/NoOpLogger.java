package logging;

import logtag.LogTag;

/**
 * Logger that does nothing - the default logger of {@link Logs}.
 */
public final class NoOpLogger implements Logger {
    public static final NoOpLogger INSTANCE = new NoOpLogger();

    private NoOpLogger() {
    }

    @Override
    public boolean isLoggable(LogTag tag) {
        // Always false, so callers that check it first can skip building messages.
        return false;
    }

    @Override
    public void log(LogTag tag, String message) {
        // No-op
    }

    @Override
    public void logFormatted(LogTag tag, String message, Object... args) {
        // No-op
    }
}
