/*
 * Its offer fails while active plus queued tasks reach the pool size, so ThreadPoolExecutor starts
 * another thread instead; with pool 2, active 2 and queue 0, 2 < 2 is false.
 */
package screen.recorder.utils.asynctask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class ScalingQueue<T> extends LinkedBlockingQueue<T> {

    private static final long serialVersionUID = 2868771663367097439L;

    private ThreadPoolExecutor executor;

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean offer(T o) {
        return executor.getActiveCount() + super.size() < executor.getPoolSize()
                && super.offer(o);
    }
}
