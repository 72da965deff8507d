package com.torletro.you.rtc;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in the order given, on its own thread. clear() drops the tasks not yet
 * started; after shutdown() the tasks already given still run and new ones are dropped.
 */
public class SerialExecutor implements Executor {
    private static final String TAG = "SerialExecutor";
    private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private boolean shutdown;

    @Override
    public synchronized void execute(Runnable task) {
        if (shutdown) {
            Log.w(TAG, "Dropped a task after shutdown.");
            return;
        }
        tasks.add(task);
        thread.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (SerialExecutor.this) {
                    next = tasks.poll();
                }
                if (next != null) {
                    next.run();
                }
            }
        });
    }

    public synchronized void clear() {
        tasks.clear();
    }

    public synchronized void shutdown() {
        shutdown = true;
        thread.shutdown();
    }
}
