package com.torletro.you.dinbendon;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each worker for the activity's single-thread executor 'Single AsyncTask #n', counting from
 * 1, and places it in the activity's shared thread group.
 */
final class SingleAsyncTaskThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(CreateDinBenDonOptionsActivity.singleAsyncThreadGroup, r, "Single AsyncTask #" + threadCounter.getAndIncrement());
    }
}
