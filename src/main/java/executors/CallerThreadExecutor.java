package executors;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task at once on the thread that hands it over.
 */
public final class CallerThreadExecutor implements Executor {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final CallerThreadExecutor INSTANCE = new CallerThreadExecutor();

    private CallerThreadExecutor() {
    }

    public static CallerThreadExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        // Synchronous: anything the task throws reaches the caller of execute.
        command.run();
    }
}
