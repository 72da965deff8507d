/*
 * Thread factory like the network one, but it places threads in the static single thread group and
 * names them "Single AsyncTask #n", counting from 1.
 */
package com.torletro.you.activity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class ChatDialogActivity$20
    implements ThreadFactory
{

    /**
     * Each factory has its own counter, so this numbering runs apart from the network factory's.
     */
    private final AtomicInteger  threadCounter = new AtomicInteger(1);

    ChatDialogActivity$20()
    {
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        return new Thread(ChatDialogActivity.singleThreadGroup, runnable, (new StringBuilder()).append("Single AsyncTask #").append(threadCounter.getAndIncrement()).toString());
    }
}
