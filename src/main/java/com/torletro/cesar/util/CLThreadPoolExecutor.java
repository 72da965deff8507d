/*
 * Passes all five arguments straight to ThreadPoolExecutor and overrides nothing, so tasks run
 * exactly as in that standard pool.
 */
package com.torletro.cesar.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The engine's thread pool.
 */
public class CLThreadPoolExecutor extends ThreadPoolExecutor {
    public CLThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
