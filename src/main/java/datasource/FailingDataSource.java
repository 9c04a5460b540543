/*
 * Data source that can only be obtained through create() and rejects a null failure cause before
 * passing it to the base class.
 */
package datasource;

import common.Preconditions;

/**
 * DataSource whose failure cause must not be null.
 */
public class FailingDataSource extends AbstractDataSource {

    private FailingDataSource() {
    }

    public static FailingDataSource create() {
        return new FailingDataSource();
    }

    @Override
    public boolean setFailure(Throwable throwable) {
        return super.setFailure(Preconditions.checkNotNull(throwable));
    }
}
