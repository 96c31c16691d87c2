/*
 * Wraps one process-wide cached thread pool. Callers build a BgTask around a Runnable and pass it
 * to run, which hands the Runnable to the pool. The pool creates threads as needed and reuses idle
 * ones, so tasks start at once, may run in parallel and have no ordering between them.
 */
package com.mivelix.anbao.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background tasks on a shared thread pool (BaseActivity.runOnBgThread).
 */
public class ConcurrentFactory {

    private static ConcurrentFactory instance;

    /**
     * Never shut down; idle threads of a cached pool end on their own after its idle timeout.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ConcurrentFactory() {
    }

    public static synchronized ConcurrentFactory getInstance() {
        if (instance == null) {
            instance = new ConcurrentFactory();
        }
        return instance;
    }

    public void run(BgTask task) {
        executor.execute(task.runnable);
    }

    /**
     * A background job.
     */
    public static class BgTask {
        /**
         * Package-private, so tasks are only created through TaskBuilder and only read by run.
         */
        final Runnable runnable;

        BgTask(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    public static class TaskBuilder {
        /**
         * The id (callers pass the current time) only labels the task; it does not affect
         * scheduling.
         */
        public static BgTask buildBgTask(long id, Runnable runnable) {
            return new BgTask(runnable);
        }
    }
}
