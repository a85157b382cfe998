/*
 * Runs tasks on one shared cached thread pool: threads are made on demand and reused, so a task
 * never waits behind another.
 */
package com.yy.base.taskexecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YYTaskExecutor {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }
}
