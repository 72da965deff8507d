/*
 * Starts the comment-loading task on the shared AsyncTask thread pool, so it may run in parallel
 * with other pooled tasks.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;

class DinBenDonContentActivity$21 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$21(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        (new DinBenDonContentActivity$21$1(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
