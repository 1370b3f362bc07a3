/*
 * Unchecked wrapper that carries an executor's exception as its cause, with a fixed message.
 */
package app.loader;

public final class ExecutorException extends RuntimeException {
    public ExecutorException(Exception cause) {
        super("An exception was thrown by an Executor", cause);
    }
}
