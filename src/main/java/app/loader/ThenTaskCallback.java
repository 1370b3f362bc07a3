/*
 * Task callback that, when a task finishes, passes that task to Task.completeImmediately along
 * with the stored scheduler, context and executor, then returns null.
 */
package app.loader;

import java.util.concurrent.Executor;

final class ThenTaskCallback implements Task.Callback {
    private Task task;
    private TaskScheduler scheduler;
    private TaskContext context;
    private Executor executor;
    private Continuation continuation;

    ThenTaskCallback(Task task, TaskScheduler taskScheduler, TaskContext taskContext, ExecutorRunner executor) {
        this.task = task;
        this.scheduler = taskScheduler;
        this.context = taskContext;
        this.executor = executor;
        this.continuation = null;
    }

    public final Object then(Task task) {
        Task.completeImmediately(this.scheduler, this.context, task, this.executor);
        return null;
    }
}
