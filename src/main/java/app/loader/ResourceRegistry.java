/*
 * Keeps the ResourceCloser made for each registered action in a list, and a closed flag, both
 * guarded by one lock. Closing the registry only sets the flag; the list is left as it is.
 */
package app.loader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ResourceCloser of each registered action until it is closed.
 */
public final class ResourceRegistry implements Closeable {
    final Object lock = new Object();
    boolean closed;
    final List<ResourceCloser> registrations = new ArrayList<ResourceCloser>();

    public ResourceCloser register(Runnable action) {
        synchronized (lock) {
            ResourceCloser closer = new ResourceCloser(this, action);
            registrations.add(closer);
            return closer;
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
        }
    }
}
