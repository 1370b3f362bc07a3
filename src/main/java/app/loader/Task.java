package app.loader;

import java.util.concurrent.Executor;

/**
 * The outcome of a piece of work: once complete it holds its result or its error.
 */
final class Task {
    /**
     * Guards completed, result and error, so a reader never sees a half-set outcome.
     */
    private final Object lock = new Object();
    private boolean completed;
    private Object result;
    private Exception error;

    /** Called with a task once it is complete */
    interface Callback {
        Object then(Task task);
    }

    Object getResult() {
        synchronized (lock) {
            return result;
        }
    }

    Exception getError() {
        synchronized (lock) {
            return error;
        }
    }

    /** Completes the task; a task already complete keeps its outcome */
    void complete(Object result, Exception error) {
        synchronized (lock) {
            // Only the first completion counts. A later result or error is dropped, and so is a
            // second completion with the same values.
            if (!completed) {
                this.completed = true;
                this.result = result;
                this.error = error;
            }
        }
    }

    /**
     * Runs context.then(task) on the executor and completes the scheduler's task with its result
     * or its exception; an exception of the executor itself arrives as an ExecutorException.
     */
    static void completeImmediately(final TaskScheduler scheduler, final TaskContext context, final Task task, Executor executor) {
        // The outer try covers only execute(). A rejection such as RejectedExecutionException is
        // wrapped in an ExecutorException. An exception of the continuation is caught inside the
        // runnable and kept as it is.
        try {
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        scheduler.setResult(context.then(task));
                    } catch (Exception e) {
                        scheduler.setError(e);
                    }
                }
            });
        } catch (Exception e) {
            scheduler.setError(new ExecutorException(e));
        }
    }
}
