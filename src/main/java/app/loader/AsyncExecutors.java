/*
 * Supplies executors for background and main-thread work. newThreadPool builds a new pool on each
 * call, sized from the processor count read at class load. getMainExecutor returns one shared
 * executor that posts tasks to the main looper.
 */
package app.loader;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AsyncExecutors {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the core size is 5 and the maximum is 9.
     */
    private static int corePoolSize = CPU_COUNT + 1;
    private static int maxPoolSize = (CPU_COUNT << 1) + 1;
    private static final AsyncExecutors INSTANCE = new AsyncExecutors();
    private final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    /**
     * Posts every task to the main looper.
     */
    static final class MainThreadExecutor implements Executor {
        private MainThreadExecutor() {
        }

        public final void execute(Runnable runnable) {
            // Creates a Handler on each call. The task runs later on the main thread, not inside
            // execute.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private AsyncExecutors() {
    }

    public static ThreadPoolExecutor newThreadPool() {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // On API 9 and later, idle threads, core ones included, end after one second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    public static MainThreadExecutor getMainExecutor() {
        return INSTANCE.mainThreadExecutor;
    }
}
