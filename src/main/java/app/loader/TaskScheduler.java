/*
 * Owns one Task and completes it through setResult or setError. Task keeps its first outcome, so
 * only the first of these calls counts.
 */
package app.loader;

/**
 * Completes the task that it holds.
 */
final class TaskScheduler {
    private final Task task = new Task();

    Task getTask() {
        return task;
    }

    void setResult(Object result) {
        task.complete(result, null);
    }

    void setError(Exception error) {
        task.complete(null, error);
    }
}
