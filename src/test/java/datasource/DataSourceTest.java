/*
 * Tests AbstractDataSource, FailingDataSource, SequentialDataSourceSupplier and the default
 * logger, using a Source subclass that records whether it was closed. combine wraps each prepared
 * source in a supplier that returns that same instance, so a test can drive the inputs and watch
 * the combined source react. With CallerThreadExecutor each callback runs inside the call that
 * caused it, so counts can be checked right after each setter.
 */
package datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import common.Supplier;
import executors.CallerThreadExecutor;
import logging.Logs;
import logtag.LogTag;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataSourceTest {
    /**
     * Records close so tests can see which inputs the combined source closed; being in the
     * datasource package lets tests call the protected setters.
     */
    static final class Source extends AbstractDataSource {
        boolean closed;

        @Override
        public boolean close() {
            closed = true;
            return super.close();
        }
    }

    private static DataSource combine(boolean prefetch, DataSource... sources) {
        Supplier[] suppliers = new Supplier[sources.length];
        for (int i = 0; i < sources.length; i++) {
            // Copied to a local so each lambda captures its own source, not the loop index.
            DataSource source = sources[i];
            suppliers[i] = () -> source;
        }
        return SequentialDataSourceSupplier.create(List.of(suppliers), prefetch).get();
    }

    @Test
    public void combinesSourcesAndComparesBySuppliers() {
        Source first = new Source();
        first.setResult("first", true, null);
        Source unused = new Source();
        // first is already finished, so the combined source finishes at once with its result.
        DataSource combined = combine(false, first, unused);
        assertEquals("first", combined.getResult());
        assertTrue(combined.isFinished());

        Supplier supplier = Source::new;
        SequentialDataSourceSupplier a = SequentialDataSourceSupplier.create(List.of(supplier), false);
        // Equality and hash code follow the supplier list alone; the prefetch flag plays no part.
        assertEquals(a, SequentialDataSourceSupplier.create(List.of(supplier), true));
        assertEquals(a.hashCode(), SequentialDataSourceSupplier.create(List.of(supplier), true).hashCode());
        assertNotEquals(a, SequentialDataSourceSupplier.create(List.of(supplier, supplier), false));
        assertEquals("SequentialDataSourceSupplier{list=" + List.of(supplier) + "}", a.toString());
        assertThrows(IllegalArgumentException.class, () -> SequentialDataSourceSupplier.create(List.of(), false));
    }

    @Test
    public void failingSourceFailsWithItsCause() {
        FailingDataSource source = FailingDataSource.create();
        IllegalStateException cause = new IllegalStateException("down");
        assertTrue(source.setFailure(cause));
        assertTrue(source.isFinished());
        assertSame(cause, source.getFailureCause());
        // A finished source refuses a second failure.
        assertFalse(source.setFailure(new IllegalStateException("again")));
        assertThrows(NullPointerException.class, () -> FailingDataSource.create().setFailure(null));
    }

    @Test
    public void defaultLoggerLogsNothing() {
        LogTag tag = new LogTag("tag", "a tag", 1);
        assertFalse(Logs.getLogger().isLoggable(tag));
        // Must not throw even though nothing is logged.
        Logs.getLogger().logFormatted(tag, "%s", "ignored");
    }

    @Test
    public void earlierFinalResultReplacesLaterOne() {
        Source first = new Source();
        Source second = new Source();
        second.setResult("second", false, null);
        // second's result is not final, so the combined source shows it but stays unfinished.
        DataSource combined = combine(false, first, second);
        assertEquals("second", combined.getResult());
        assertFalse(combined.isFinished());
        int[] heard = {0};
        combined.subscribe(new DataSubscriber() {
            @Override public void onNewResult(DataSource dataSource) { }
            @Override public void onFailure(DataSource dataSource) { }
            @Override public void onResult(DataSource dataSource) { heard[0]++; }
            @Override public void onProgress(DataSource dataSource) { }
        }, CallerThreadExecutor.getInstance());
        // Subscribing to a source that already has a result reports it at once.
        assertEquals(1, heard[0]);

        // A final result from an earlier source replaces the later one's, finishes the combined
        // source, closes second and leaves first open.
        first.setResult("first", true, null);
        assertEquals(2, heard[0]);
        assertEquals("first", combined.getResult());
        assertTrue(combined.isFinished());
        assertTrue(second.closed);
        assertFalse(first.closed);
    }

    @Test
    public void reportsFirstFailureOnlyAfterAllFinished() {
        Source first = new Source();
        Source second = new Source();
        DataSource combined = combine(false, first, second);
        IllegalStateException cause = new IllegalStateException("first");
        first.setFailureWithExtras(cause, Map.of("origin", "first"));
        // One failure does not finish the combined source while another input is still pending.
        assertFalse(combined.isFinished());

        second.setFailureWithExtras(new IllegalStateException("second"), Map.of("origin", "second"));
        assertTrue(combined.isFinished());
        assertSame(cause, combined.getFailureCause());
        // Once every input has failed, cause and extras come from the first, not the last.
        assertEquals(Map.of("origin", "first"), combined.getExtras());
    }

    @Test
    public void forwardsOnlyFirstSourcesProgress() {
        Source first = new Source();
        Source second = new Source();
        DataSource combined = combine(false, first, second);
        first.setProgress(0.5f);
        second.setProgress(0.9f);
        // Only the first source's progress is forwarded; second's 0.9 is not.
        assertEquals(0.5f, combined.getProgress(), 0f);
    }

    @Test
    public void prefetchStartsNothingUntilFirstUse() {
        int[] started = {0};
        Supplier supplier = () -> {
            started[0]++;
            return new Source();
        };
        DataSource combined = SequentialDataSourceSupplier.create(List.of(supplier, supplier), true).get();
        // With prefetch, get() starts no supplier; the first query starts both, taking the count
        // from 0 to 2.
        assertEquals(0, started[0]);
        assertFalse(combined.hasResult());
        assertEquals(2, started[0]);
    }

    @Test
    public void closeClosesEverySource() {
        Source first = new Source();
        Source second = new Source();
        DataSource combined = combine(false, first, second);
        assertTrue(combined.close());
        assertTrue(first.closed && second.closed);
        assertFalse(combined.close());
        // After close the inputs refuse results, and the combined source reports none.
        assertFalse(first.setResult("late", true, null));
        assertNull(combined.getResult());
    }
}
