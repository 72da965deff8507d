package com.torletro.you.dinbendon;

import android.os.AsyncTask;

/**
 * Sends the ticked and un-ticked votes (castVotes) off the main thread, then ends the vote edit
 * mode and loads the options again from the server, which closes the progress dialog.
 */
class PollLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final DinBenDonContentActivity activity;

    PollLoadTask(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return activity.castVotes();
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // The result of castVotes is not checked: edit mode ends and the options reload either
        // way.
        activity.pollLoading = false;
        activity.refreshPollUi();
        // THREAD_POOL_EXECUTOR lets the reload run in parallel instead of queueing behind other
        // tasks on the serial executor.
        new OptionsLoadTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
