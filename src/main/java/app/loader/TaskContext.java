package app.loader;

/**
 * A continuation: the work that runs once a task is complete, given that task.
 */
interface TaskContext {
    /**
     * Any exception thrown here becomes the error of the task that the scheduler completes.
     */
    Object then(Task task) throws Exception;
}
