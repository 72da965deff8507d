/*
 * Thread factory that puts each new thread into the activity's static network thread group and
 * names it "Network AsyncTask #n", with n counting up from 1.
 */
package com.torletro.you.activity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class ChatDialogActivity$1 implements ThreadFactory
{
    /**
     * Shared by every call on this factory; getAndIncrement gives concurrent calls distinct
     * numbers, e.g. 1, 2, 3.
     */
    private final AtomicInteger  threadCounter = new AtomicInteger(1);

    ChatDialogActivity$1()
    {
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        return new Thread(ChatDialogActivity.networkThreadGroup, runnable, (new StringBuilder()).append("Network AsyncTask #").append(threadCounter.getAndIncrement()).toString());
    }
}
