/*
 * Checks two things of AsyncExecutors under Robolectric. First, work posted to the main executor
 * from another thread runs on the main looper, in posting order. Second, a new thread pool has the
 * expected core size and lets its core threads time out.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncExecutorsTest {

    @Test
    public void theMainExecutorRunsTasksOnTheMainLooperInOrder() throws Exception {
        List<String> ran = new ArrayList<String>();
        Thread poster = new Thread(() -> {
            for (String name : new String[] {"first", "second", "third"}) {
                // An entry gains " off main" if it ran away from the main looper, so the list
                // comparison also checks the thread.
                AsyncExecutors.getMainExecutor().execute(() -> ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main")));
            }
        });
        poster.start();
        poster.join();

        // Nothing posted runs until the main looper is idled, which drains all three tasks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("first", "second", "third"), ran);
    }

    @Test
    public void aNewThreadPoolHasOneCoreThreadMoreThanCpusAndLetsThemEnd() {
        ThreadPoolExecutor pool = AsyncExecutors.newThreadPool();

        assertEquals(Runtime.getRuntime().availableProcessors() + 1, pool.getCorePoolSize());
        assertTrue(pool.allowsCoreThreadTimeOut());
        pool.shutdown();
    }
}
