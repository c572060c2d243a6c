package screen.recorder.utils.asynctask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts tasks currently running, for ScalingQueue to compare against the pool size.
 */
class CountingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Active execute work unit count.
     */
    private final AtomicInteger activeCount = new AtomicInteger();

    /**
     * Instantiates a new ThreadPool Executor.
     *
     * @param corePoolSize    the core pool size
     * @param maximumPoolSize the maximum pool size
     * @param keepAliveTime   the keep alive time
     * @param unit            the unit
     * @param workQueue       the work queue
     * @param threadFactory   the thread factory
     */
    public CountingThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                              long keepAliveTime, TimeUnit unit,
                              BlockingQueue workQueue,
                              ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        // The pool calls this even when the task throws, so the count stays balanced.
        activeCount.decrementAndGet();
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        activeCount.incrementAndGet();
    }

    @Override
    public int getActiveCount() {
        // Replaces the base count, which is only approximate, with the value kept by the two hooks
        // above.
        return activeCount.get();
    }
}
