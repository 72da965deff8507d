/*
 * Stores one message in two steps. The worker thread writes it to the message DAO, then
 * onPostExecute, on the UI thread, passes the same message and thread name to the activity's
 * in-memory store. The database write therefore always comes before the store update.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;

import com.torletro.you.AppDataManager;
import com.torletro.you.database.MessageObj;

class DinBenDonMessageInsertTask extends AsyncTask<Void, Void, Void> {
    final CreateDinBenDonOptionsActivity activity;
    final MessageObj message;
    final String threadName;

    DinBenDonMessageInsertTask(CreateDinBenDonOptionsActivity activity, MessageObj messageObj, String threadName) {
        this.activity = activity;
        this.message = messageObj;
        this.threadName = threadName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return insertMessageInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onMessageInserted(result);
    }

    protected Void insertMessageInBackground(Void... params) {
        // The executor reuses its single worker, so this name stays on that thread for later
        // tasks.
        Thread.currentThread().setName("insert_messageObj");
        AppDataManager.messageDao().insert(message);
        return null;
    }

    protected void onMessageInserted(Void result) {
        activity.insertMessage(threadName, message);
    }
}
