package datasource;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A source of one result that arrives over time, with its progress, failure and extras.
 */
public interface DataSource {
    /** @return the current result, or null if there is none */
    Object getResult();

    /**
     * In AbstractDataSource, true exactly when getResult() is non-null.
     */
    boolean hasResult();

    /** @return true once the final result or a failure has arrived */
    boolean isFinished();

    float getProgress();

    /**
     * Null unless the source failed.
     */
    Throwable getFailureCause();

    /**
     * May be null; each result or failure replaces it.
     */
    Map getExtras();

    /**
     * Tells the subscriber, on the given executor, of each change; a source that already has a
     * result or has finished tells it at once.
     */
    void subscribe(DataSubscriber subscriber, Executor executor);

    /** @return false if the source was already closed */
    boolean close();
}
