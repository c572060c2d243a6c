/*
 * Runs AsyncTaskEx tasks on one thread pool and keeps every submitted task in a set so they can be
 * cancelled together. The pool pairs a ScalingQueue, which refuses work while every thread is busy
 * so the pool grows toward its maximum, with a BlockingRejectionHandler that queues work once the
 * pool is full. A finish listener removes each task from the set when it ends, and cancelAll
 * cancels every tracked task and empties the set.
 */
package screen.recorder.utils.asynctask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskManager {

	static private int poolSize = 0;


	static {
		int cpu = Runtime.getRuntime().availableProcessors();
		// One core is left free, with at least one thread: 4 processors give a maximum of 3, and 1
		// processor gives 1.
		poolSize = cpu > 1 ? cpu - 1 : 1;
	}
	
	private final Set< AsyncTaskEx<?, ?, ?> > tasks = new HashSet< AsyncTaskEx<?, ?, ?> >();
	
	private final ThreadPoolExecutor executor;
	
	public AsyncTaskManager()
	{
		this(1, poolSize, 10);
	}
	
	public AsyncTaskManager(int coreSize, int maxSize, int keepAliveSeconds)
	{
		ScalingQueue<Runnable> queue = new ScalingQueue<Runnable>();
		
		ThreadFactory factory = new ThreadFactory()
		{
			private final AtomicInteger count = new AtomicInteger(1);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "LoadBitmapAsyncTask #"+count.getAndIncrement());
				t.setPriority(Thread.MAX_PRIORITY);
				return t;
			}
			
		};
		
		executor = new CountingThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,  queue, factory);
		executor.setRejectedExecutionHandler(new BlockingRejectionHandler());
		// The queue reads the executor's active count and pool size in offer, so it must be linked
		// before any task is submitted.
		queue.setExecutor(executor);
	}
	
	public <Params, Progress, Result> void execute(final AsyncTaskEx<Params, Progress, Result> task)
	{
		executeWithParams(task, (Params[])null);
	}
	
	public <Params, Progress, Result> void executeWithParams(final AsyncTaskEx<Params, Progress, Result> task, Params... params)
	{
		// The listener unregisters itself after removing the task, so each finished task leaves
		// neither a set entry nor a listener behind.
		task.addFinishListener(new AsyncTaskEx.FinishListener() {
			
			@Override
			public void onFinish() {
				AsyncTaskManager.this.tasks.remove(task);
				task.removeFinishListener(this);
			}
		});
		
		this.tasks.add(task);
		task.executeOnExecutor(executor, params);
	}
	
	public void cancelAll(boolean mayInterruptIfRunning)
	{
		for(AsyncTaskEx<?, ?, ?> task : this.tasks)
		{
			task.cancel(mayInterruptIfRunning);
		}
		
		this.tasks.clear();
	}

}
