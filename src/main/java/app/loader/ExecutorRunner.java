package app.loader;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the executor that it is given, such as one of AsyncExecutors.
 */
final class ExecutorRunner implements Executor {
    private final Executor executor;

    ExecutorRunner(Executor executor) {
        this.executor = executor;
    }

    /**
     * Hands the runnable on unchanged, so an exception thrown by the wrapped executor reaches the
     * caller.
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
