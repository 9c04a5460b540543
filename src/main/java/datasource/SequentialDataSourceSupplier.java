/*
 * Builds data sources that start the sources of a list of suppliers in order and present one of
 * them, the current source, as their own result. Each inner source reports through an
 * IndexedSubscriber carrying its index; results move the current index toward earlier positions
 * and close the sources skipped over, failures close non-current sources, and the first source's
 * failure is reported once the finished count reaches the supplier count. hasResult and getResult
 * delegate to the current source. Shared state is guarded by the data source's own monitor, with
 * closing of inner sources done outside it.
 */
package datasource;

import common.Objects;
import common.Preconditions;
import common.Supplier;
import executors.CallerThreadExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Supplier for a {@link DataSource} that combines the data sources of several suppliers. The
 * sources are started in list order until one of them already has a result. An earlier source
 * becomes the current one once it has a result and is finished, or when there is no current source.
 */
public class SequentialDataSourceSupplier implements Supplier {
    private final List suppliers;
    /**
     * When true, the inner sources are not created in the constructor but on the first hasResult,
     * getResult or close.
     */
    private final boolean prefetch;

    private SequentialDataSourceSupplier(List suppliers, boolean prefetch) {
        // An empty list is refused here, since a combined source needs at least one source to
        // show.
        Preconditions.checkArgument(!suppliers.isEmpty(), "List of suppliers is empty!");
        this.suppliers = suppliers;
        this.prefetch = prefetch;
    }

    public static SequentialDataSourceSupplier create(List suppliers, boolean prefetch) {
        return new SequentialDataSourceSupplier(suppliers, prefetch);
    }

    @Override
    public DataSource get() {
        return new SequentialDataSource();
    }

    private class SequentialDataSource extends AbstractDataSource {
        private ArrayList sources;
        /**
         * Index of the source whose result is exposed; a value past the last created slot means
         * there is none yet.
         */
        private int currentIndex;
        private int sourceCount;

        /**
         * Null until initialize runs, so its null check marks whether setup is done; it counts
         * result and failure callbacks.
         */
        private AtomicInteger finishedCount;

        private Throwable failure;
        private Map extras;

        private class IndexedSubscriber implements DataSubscriber {

            private int index;

            public IndexedSubscriber(int index) {
                this.index = index;
            }

            @Override
            public void onNewResult(DataSource dataSource) {
                // Only the first source's progress is forwarded.
                if (index == 0) {
                    setProgress(dataSource.getProgress());
                }
            }

            @Override
            public void onFailure(DataSource dataSource) {
                SequentialDataSource.this.onFailureFrom(index, dataSource);
            }

            @Override
            public void onResult(DataSource dataSource) {
                // A finished source without a result is treated like a failure.
                if (dataSource.hasResult()) {
                    onResultFrom(index, dataSource);
                } else if (dataSource.isFinished()) {
                    onFailureFrom(index, dataSource);
                }
            }

            @Override
            public void onProgress(DataSource dataSource) {
            }
        }

        public SequentialDataSource() {
            if (!SequentialDataSourceSupplier.this.prefetch) {
                initialize();
            }
        }

        private void initialize() {
            // The unlocked check skips the monitor once set up; the check inside stops two threads
            // from creating the sources twice.
            if (finishedCount != null) {
                return;
            }
            synchronized (this) {
                if (finishedCount != null) {
                    return;
                }
                finishedCount = new AtomicInteger(0);
                sourceCount = suppliers.size();
                // Starts with no current source, so the first result from any index becomes
                // current.
                currentIndex = sourceCount;
                sources = new ArrayList(sourceCount);
                for (int i = 0; i < sourceCount; i++) {
                    DataSource source = (DataSource) ((Supplier) suppliers.get(i)).get();
                    sources.add(source);
                    source.subscribe(new IndexedSubscriber(i), CallerThreadExecutor.getInstance());
                    if (source.hasResult()) {
                        // later suppliers are not started once a source already has a result
                        break;
                    }
                }
            }
        }

        private synchronized DataSource removeSource(int index) {
            if (sources != null && index < sources.size()) {
                // Slots are set to null rather than removed, so the indexes of the other sources
                // stay valid.
                return (DataSource) sources.set(index, null);
            }
            return null;
        }

        private synchronized DataSource currentSource() {
            return sourceAt(currentIndex);
        }

        private synchronized DataSource sourceAt(int index) {
            // Returns null after close, which sets sources to null, and for any index past the
            // sources created, including the initial currentIndex.
            if (sources != null && index < sources.size()) {
                return (DataSource) sources.get(index);
            } else {
                return null;
            }
        }

        private void checkAllFinished() {
            // Every result and failure callback counts once; only when the count equals
            // sourceCount is a recorded first-source failure published.
            if (finishedCount.incrementAndGet() == sourceCount) {
                if (failure != null) {
                    setFailureWithExtras(failure, extras);
                }
            }
        }

        /**
         * Makes the source at {@code index} the current one if there is no current source, or if
         * {@code closeOtherSources} is true and it comes before the current one. The sources after
         * the new current index up to the old one are closed.
         */
        private void closeStaleSources(int index, DataSource source, boolean closeOtherSources) {
            int originalIndex;
            int newIndex;
            synchronized (this) {
                originalIndex = currentIndex;
                // Stale callback: the slot was cleared or now holds another source, or this source
                // is already current.
                if (source != sourceAt(index) || index == currentIndex) {
                    return;
                }
                if (currentSource() == null || (closeOtherSources && index < currentIndex)) {
                    currentIndex = index;
                    newIndex = index;
                } else {
                    newIndex = originalIndex;
                }
            }
            // Closes the sources after the new current index up to the old one; e.g. current 3 and
            // index 1 closes slots 3 and 2. If the index did not change, nothing is closed.
            for (int i = originalIndex; i > newIndex; i--) {
                closeQuietly(removeSource(i));
            }
        }

        /**
         * Handle failure from a supplier. The source is closed unless it is the current one; the
         * failure of the first source is reported once all sources are finished.
         */
        private void onFailureFrom(int index, DataSource source) {
            // detachSource returns null for the current source, so it stays open and keeps serving
            // its result.
            closeQuietly( this.detachSource(index, source) );

            if (index == 0) {
                failure = source.getFailureCause();
                extras = source.getExtras();
            }
            checkAllFinished();
        }

        private void closeQuietly(DataSource source) {
            if (source != null) {
                source.close();
            }
        }

        private void onResultFrom(int index, DataSource source) {
            // Only a finished result may displace a later current source; an intermediate one
            // becomes current only when there is none.
            boolean lastResult = source.isFinished();
            closeStaleSources(index, source, lastResult);

            // setResult passes null because getResult reads the current source directly; the
            // result is marked last only for a finished first source.
            if (source == currentSource()) {
                // only the current source's result is published
                setResult(null, index == 0 && source.isFinished(), source.getExtras());
            }
            checkAllFinished();
        }

        private synchronized DataSource detachSource(int index, DataSource source) {
            // The current source is not detached; a source no longer in its slot is returned as is
            // so the caller still closes it.
            if (source == currentSource()) {
                return null;
            } else if (source == sourceAt(index)) {
                return removeSource(index);
            } else {
                return source;
            }
        }

        @Override
        public synchronized boolean hasResult() {

            if (prefetch) {
                initialize();
            }

            DataSource source = currentSource();
            return source != null && source.hasResult();
        }

        @Override
        public synchronized Object getResult() {

            if (prefetch) {
                initialize();
            }

            DataSource source = currentSource();
            return source != null ? source.getResult() : null;
        }

        @Override
        public boolean close() {

            if (prefetch) {
                initialize();
            }
            ArrayList toClose;
            synchronized (this) {
                // super.close() returning false means already closed, and then the sources are
                // left alone.
                if (!super.close()) {
                    return false;
                }
                toClose = sources;
                // Nulling sources makes later callbacks find no slots, and the inner sources are
                // closed outside the lock.
                sources = null;
            }
            if (toClose != null) {
                for (int i = 0; i < toClose.size(); i++) {
                    closeQuietly((DataSource) toClose.get(i));
                }
            }
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SequentialDataSourceSupplier)) {
            return false;
        } else {
            SequentialDataSourceSupplier that = (SequentialDataSourceSupplier) o;
            // Equality and hash use only the supplier list; prefetch is not compared.
            return Objects.equal(this.suppliers, that.suppliers);
        }
    }

    @Override
    public int hashCode() {
        return this.suppliers.hashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("list", this.suppliers).toString();
    }
}
