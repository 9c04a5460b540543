/*
 * Combines a source that has already failed with one that already holds a final result, using
 * SequentialDataSourceSupplier without prefetch, and prints what the combination and the failed
 * source report. The anonymous subclass can call the protected setResult because it sits in the
 * datasource package. It then logs through the default logger, whose isLoggable is false, so that
 * message never appears.
 */
package datasource;

import common.Supplier;
import logging.Logs;
import logtag.LogTag;

import java.util.List;

/** Shows the data-source library: run with the README's command. */
public final class DataSourceExample {
    public static void main(String[] args) {
        FailingDataSource failing = FailingDataSource.create();
        failing.setFailure(new IllegalStateException("network is down"));
        AbstractDataSource cached = new AbstractDataSource() {
        };
        cached.setResult("cached profile", true, null);
        Supplier first = () -> failing;
        Supplier second = () -> cached;

        DataSource combined = SequentialDataSourceSupplier.create(List.of(first, second), false).get();
        System.out.println("combined result: " + combined.getResult());
        System.out.println("failing source's cause: " + failing.getFailureCause());

        LogTag tag = new LogTag("example", "data-source example", 3);
        Logs.getLogger().log(tag, "not shown: the default logger ignores it");
        System.out.println("default logger loggable: " + Logs.getLogger().isLoggable(tag));
    }
}
