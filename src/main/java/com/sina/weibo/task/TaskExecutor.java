/*
 * Starts every task through one process-wide fixed pool of three threads; up to three
 * doInBackground calls run at once, and the rest wait in the pool's queue.
 */
package com.sina.weibo.task;

import com.sina.weibo.task.priority.TaskPriority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs BackgroundTasks on a small shared thread pool, in submission order. The params are handed
 * to doInBackground; the priority and tag are accepted but, with a single priority, unused.
 */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final <P> void execute(BackgroundTask<P, ?, ?> task, P... params) {
        // start may hop to the main thread first, so this call can return before onPreExecute has
        // run.
        task.start(this.pool, params);
    }

    @SafeVarargs
    public final <P> void execute(BackgroundTask<P, ?, ?> task, TaskPriority priority, String tag,
            P... params) {
        // Priority and tag are dropped; this overload and submit behave exactly like the
        // two-argument execute.
        execute(task, params);
    }

    @SafeVarargs
    public final <P> void submit(BackgroundTask<P, ?, ?> task, TaskPriority priority, String tag,
            P... params) {
        execute(task, params);
    }
}
