/*
 * Creates the threads of the activity's network pool, each placed in its shared thread group.
 */
package com.torletro.you.activity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NetworkThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    public Thread newThread(Runnable r) {
        // Numbers start at 1, and the atomic counter keeps them unique across concurrent calls,
        // giving Network AsyncTask #1, #2 and so on.
        return new Thread(VerificationCodeActivity.networkThreadGroup, r,
                "Network AsyncTask #" + threadNumber.getAndIncrement());
    }
}
