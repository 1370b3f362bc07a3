package app.loader;

/**
 * A continuation that a task callback may hold; ThenTaskCallback holds none.
 */
interface Continuation {
}
