package datasource;

/**
 * Callbacks of a {@link DataSource}.
 */
public interface DataSubscriber {
    /** Called when the source's progress changed. */
    void onNewResult(DataSource dataSource);

    /** Called when the source failed. */
    void onFailure(DataSource dataSource);

    /** Called when the source has a new result or has finished. */
    void onResult(DataSource dataSource);

    /** Left to subscribers that track progress themselves; AbstractDataSource does not call it. */
    void onProgress(DataSource dataSource);
}
