/*
 * Holds one source's result, progress, failure and extras under the instance lock and passes each
 * change to stored subscribers on their own executors. Setters return false once the source is
 * finished or closed; a final result or any failure finishes it, after which stored subscribers
 * are dropped. Callbacks run outside the lock, from a copy of the list, so a subscriber may call
 * back into the source.
 */
package datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/**
 * Base of a {@link DataSource}: keeps its state and tells each subscriber of a change on that
 * subscriber's executor. After close, or once finished, further results and failures are refused.
 */
public abstract class AbstractDataSource implements DataSource {
    /**
     * Guarded by this; emptied when the source finishes or closes, since no further changes can
     * follow.
     */
    private final List<Subscription> subscribers = new ArrayList<>();
    private Object result;
    private float progress;
    private Throwable failureCause;
    private Map extras;
    private boolean finished;
    private boolean closed;

    @Override
    public synchronized Object getResult() {
        return result;
    }

    @Override
    public synchronized boolean hasResult() {
        // A null result counts as none, so setResult with a null value still leaves hasResult
        // false.
        return result != null;
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized float getProgress() {
        return progress;
    }

    @Override
    public synchronized Throwable getFailureCause() {
        return failureCause;
    }

    @Override
    public synchronized Map getExtras() {
        return extras;
    }

    /**
     * A closed source ignores the subscriber. A finished one is not stored but is told once; an
     * unfinished one is stored and, if it already has a result, is told at once too. A failure
     * goes to onFailure, anything else to onResult, even a finished source with a null result.
     */
    @Override
    public void subscribe(DataSubscriber subscriber, Executor executor) {
        boolean failed;
        boolean tellNow;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (!finished) {
                subscribers.add(new Subscription(subscriber, executor));
            }
            failed = failureCause != null;
            tellNow = failed || finished || hasResult();
        }
        if (tellNow) {
            tell(subscriber, executor, failed ? DataSubscriber::onFailure : DataSubscriber::onResult);
        }
    }

    /**
     * Each call replaces the result and the extras, null extras included; isLast false leaves the
     * source open for later results.
     */
    protected boolean setResult(Object value, boolean isLast, Map extras) {
        synchronized (this) {
            if (closed || finished) {
                return false;
            }
            result = value;
            finished = isLast;
            this.extras = extras;
        }
        tellAll(DataSubscriber::onResult);
        return true;
    }

    protected boolean setProgress(float progress) {
        synchronized (this) {
            if (closed || finished) {
                return false;
            }
            this.progress = progress;
        }
        // Progress reaches subscribers through onNewResult, not onProgress.
        tellAll(DataSubscriber::onNewResult);
        return true;
    }

    protected boolean setFailure(Throwable cause) {
        return setFailureWithExtras(cause, null);
    }

    protected boolean setFailureWithExtras(Throwable cause, Map extras) {
        synchronized (this) {
            if (closed || finished) {
                return false;
            }
            failureCause = cause;
            finished = true;
            this.extras = extras;
        }
        tellAll(DataSubscriber::onFailure);
        return true;
    }

    /**
     * Sends no callback and keeps the current values; it only stops later setters and
     * subscriptions. Returns false on a repeat call.
     */
    @Override
    public boolean close() {
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            subscribers.clear();
        }
        return true;
    }

    private record Subscription(DataSubscriber subscriber, Executor executor) {
    }

    private void tellAll(BiConsumer<DataSubscriber, DataSource> callback) {
        List<Subscription> copy;
        synchronized (this) {
            copy = new ArrayList<>(subscribers);
            // After a final result or failure no more changes can come, so the list is emptied as
            // the last copy is taken.
            if (finished) {
                subscribers.clear();
            }
        }
        for (Subscription entry : copy) {
            tell(entry.subscriber(), entry.executor(), callback);
        }
    }

    private void tell(DataSubscriber subscriber, Executor executor, BiConsumer<DataSubscriber, DataSource> callback) {
        executor.execute(() -> callback.accept(subscriber, this));
    }
}
