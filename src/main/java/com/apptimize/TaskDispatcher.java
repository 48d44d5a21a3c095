/*
 * Combines a lock-free task queue drained on the main looper, a shared single-thread pool, direct
 * posting to the main Handler or to a view, and a weak reference to the tracked activity.
 * addToQueue enqueues the task and posts the shared flusher, so several adds can post several
 * flushes, with later ones finding the queue empty. The check and prepare methods only assert the
 * main thread.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

// Runs screen work: queued tasks are flushed on the main thread, background work on one thread
final class TaskDispatcher {
    private static final String TAG = TaskDispatcher.class.getSimpleName();
    /**
     * Shared by all instances. Its queue is unbounded, so rejection, and with it silent
     * discarding, happens only after shutdown.
     */
    static final Executor executor = TaskUtils.createThreadPool(TAG, 1, new ThreadPoolExecutor.DiscardPolicy());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private final Runnable flusher = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };
    /**
     * Weak so that tracking does not keep an activity alive; it starts empty, so getActivity
     * returns null until trackActivity runs.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    private static void requireMainThread() {
        if (!EnvironmentUtils.isMainThread()) {
            throw new IllegalStateException(TAG);
        }
    }

    void checkActivity(Activity activity) {
        requireMainThread();
    }

    void prepareDescribe() {
        requireMainThread();
    }

    void prepareApply() {
        requireMainThread();
    }

    void flush() {
        requireMainThread();
        // Polls until the queue is empty, so tasks added during the drain also run in this pass. A
        // task that throws stops the drain and leaves the rest for a later flush.
        for (Runnable task = queue.poll(); task != null; task = queue.poll()) {
            task.run();
        }
    }

    void addToQueue(Runnable task) {
        queue.add(task);
        handler.post(flusher);
    }

    void submit(Runnable task) {
        // Builds a DeferredRunnable from this dispatcher and the task and runs it immediately on
        // the calling thread.
        new DeferredRunnable(this, task).run();
    }

    void schedule(Runnable task) {
        executor.execute(task);
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void post(View view, Runnable task) {
        view.post(task);
    }

    void execute(Runnable task) {
        // On the main thread the task runs inline, ahead of anything already posted; from other
        // threads it is posted.
        if (EnvironmentUtils.isMainThread()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    void invalidate() {
        // Drops tasks not yet drained, so a flusher that is already posted finds nothing to run.
        queue.clear();
    }

    void trackActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    void releaseActivity(Activity activity) {
        // Clears only when the same activity is still tracked, so a late release from an old
        // activity does not drop a newer one.
        if (this.activity.get() == activity) {
            this.activity = new WeakReference<Activity>(null);
        }
    }

    Activity getActivity() {
        return activity.get();
    }
}
