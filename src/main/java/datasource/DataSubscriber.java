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

    /** Free for a subscriber's own progress handling; AbstractDataSource reports progress through onNewResult. */
    void onProgress(DataSource dataSource);
}
