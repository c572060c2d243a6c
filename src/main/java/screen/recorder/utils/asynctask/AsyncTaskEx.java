/*
 * Runs doInBackground inside a FutureTask on the executor given to executeOnExecutor. When that
 * task ends, whether by result, failure or cancellation, the outcome is posted to the main looper.
 * There finish calls onCancelled if cancel was ever called and onPostExecute with the result
 * otherwise, then every finish listener in turn. onPreExecute runs first, on the calling thread.
 */
package screen.recorder.utils.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background task run on a given executor (see {@link AsyncTaskManager}): doInBackground off
 * the main thread, then onPostExecute (or onCancelled) on the main thread, then its finish
 * listeners. Listeners may remove themselves while being told.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Shared handler on the main looper; each task's completion is delivered through it, whatever
     * thread the FutureTask finished on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write so a listener can remove itself, or add others, during onFinish without
     * breaking the loop in finish, which iterates a snapshot.
     */
    private final List<FinishListener> finishListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept apart from the future's own state. A cancel made before executeOnExecutor, when future
     * is still null, is therefore remembered, and the task still ends in onCancelled even though
     * its background work runs.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile FutureTask<Result> future;

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final AsyncTaskEx<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        // Runs synchronously on the caller's thread before the task is queued.
        onPreExecute();
        future = new FutureTask<Result>(new java.util.concurrent.Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                // Inside this FutureTask subclass, isCancelled is the future's own state. For a
                // cancelled future, get would throw, so the result stays null.
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = get();
                    }
                } catch (Exception e) {
                    // If doInBackground threw, get throws an ExecutionException. It is printed
                    // here, and the main thread still receives null, which reaches onPostExecute
                    // unless the task was cancelled.
                    e.printStackTrace();
                }
                final Result value = result;
                // done runs on whichever thread completed or cancelled the future, so the
                // callbacks are moved to the main thread here.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(value);
                    }
                });
            }
        };
        executor.execute(future);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // Before executeOnExecutor there is no future, so this returns false but still marks the
        // task cancelled.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    private void finish(Result result) {
        // Checks the outer flag. A cancel that arrived after the background work finished, but
        // before this posted step ran, still leads to onCancelled.
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
        // Listeners run after either callback, so they are told on cancellation as well as on
        // completion.
        for (FinishListener listener : finishListeners) {
            listener.onFinish();
        }
    }

    public void addFinishListener(FinishListener listener) {
        finishListeners.add(listener);
    }

    public void removeFinishListener(FinishListener listener) {
        finishListeners.remove(listener);
    }
}
