package logging;

import logtag.LogTag;

/**
 * Logger that accepts structured log data with LogTag
 */
public interface Logger {

    /**
     * @return true if the tag is enabled for logging, false otherwise.
     */
    boolean isLoggable(final LogTag tag);

    /**
     * Log a message with a tag.
     *
     * @param tag     the log tag.
     * @param message the log message.
     */
    void log(final LogTag tag, final String message);

    /**
     * Log a formatted message with a tag.
     *
     * @param tag     the log tag.
     * @param message the message format string.
     * @param args    the arguments to the message format string.
     */
    void logFormatted(final LogTag tag,
                      final String message,
                      final Object... args);
}
