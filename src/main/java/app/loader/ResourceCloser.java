/*
 * Closeable handle for one registration in a ResourceRegistry. The first close removes it from the
 * registry's registrations and drops its references; later calls do nothing.
 */
package app.loader;

import java.io.Closeable;

public final class ResourceCloser implements Closeable {
    private ResourceRegistry registry;
    private Runnable action;
    private boolean closed;
    private Object lock;

    ResourceCloser(ResourceRegistry registry, Runnable action) {
        this.registry = registry;
        this.action = action;
        this.lock = new Object();
    }

    public final void close() {
        synchronized (this.lock) {
            if (!this.closed) {
                this.closed = true;
                ResourceRegistry registry = this.registry;
                // Takes the registry lock inside its own lock. If the registry is already closed,
                // this throws IllegalStateException after closed has been set.
                synchronized (registry.lock) {
                    if (registry.closed) {
                        throw new IllegalStateException("Object already closed");
                    }
                    registry.registrations.remove(this);
                }
                this.registry = null;
                this.action = null;
                return;
            }
        }
    }
}
