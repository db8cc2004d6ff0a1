/*
 * Runs a task's work once on an executor thread, bracketed by callbacks on the main thread. The
 * cancelled flag is checked before the work starts. It is checked again in finish, on the main
 * thread, which then chooses between onCancelled and onPostExecute.
 */
package com.sina.weibo.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Work run by TaskExecutor: doInBackground on a worker thread, onPreExecute, onPostExecute and
 * onCancelled on the main thread. A cancelled task gets onCancelled instead of onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private volatile boolean cancelled = false;
    private volatile boolean finished = false;
    /**
     * Set only while doInBackground may be running, so cancel interrupts this task's thread and
     * never a thread that has moved on to other work.
     */
    private volatile Thread worker = null;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Returns false when the task was already cancelled or has finished. A running doInBackground
     * is interrupted only when mayInterruptIfRunning is true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (this.cancelled || this.finished) {
            return false;
        }
        this.cancelled = true;
        Thread thread = this.worker;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Runs onPreExecute on the main thread, then hands doInBackground to the executor.
     */
    final void start(Executor executor, Params[] params) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // When called off the main thread, start re-posts itself there, so onPreExecute always
            // runs on the main thread before the work is queued.
            new Handler(Looper.getMainLooper()).post(() -> start(executor, params));
            return;
        }
        onPreExecute();
        executor.execute(() -> run(params));
    }

    private void run(Params[] params) {
        Result result = null;
        this.worker = Thread.currentThread();
        try {
            // A task cancelled before its turn skips doInBackground entirely and still ends with
            // onCancelled.
            if (!this.cancelled) {
                result = doInBackground(params);
            }
        } finally {
            this.worker = null;
        }
        final Result done = result;
        new Handler(Looper.getMainLooper()).post(() -> finish(done));
    }

    private void finish(Result result) {
        // finished is set on the main thread, so a cancel that comes after doInBackground returned
        // but before this runs still returns true and leads to onCancelled.
        this.finished = true;
        if (this.cancelled) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }
}
