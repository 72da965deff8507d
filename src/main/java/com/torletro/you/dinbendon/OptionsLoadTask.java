package com.torletro.you.dinbendon;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.AppDataManager;
import com.torletro.you.Globals;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the topic's options with their counts, the user's own votes and the voters' comments
 * (groupbulletin/getPollOptions), stores them and the voters the friend store lacks (the result
 * screen names them from there), then has the activity show the stored options; without an
 * answer it shows what is stored.
 */
class OptionsLoadTask extends AsyncTask<Void, Void, Void> {
    private final DinBenDonContentActivity activity;

    OptionsLoadTask(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<RequestParam> request = new ArrayList<>();
        request.add(new RequestParam("token", Globals.getInstance().getToken()));
        request.add(new RequestParam("topicId", String.valueOf(activity.topic.getId())));
        Pair<String, String> reply = activity.apiClient.requestSync("groupbulletin", "getPollOptions", request);
        if ("200".equals(reply.first)) {
            try {
                // This reply keeps the options under "result", not the "results" key of listTopic.
                JSONArray options = new JSONObject(reply.second).getJSONArray("result");
                for (int i = 0; i < options.length(); i++) {
                    // parsePollOption takes the option as text, so each object is turned back into
                    // a string.
                    PollOptionObj option = MediaParser.parsePollOption(options.getJSONObject(i).toString());
                    // Each option is stored at once, so those before a JSON error stay stored.
                    AppDataManager.pollOptionDao().insert(option, PollOptionObj.COLUMNS);
                    // An option may have no comments; optJSONArray then returns null and no voter
                    // is fetched.
                    JSONArray voters = options.getJSONObject(i).optJSONArray("comments");
                    for (int j = 0; voters != null && j < voters.length(); j++) {
                        // One call per commenter, made here on the background thread.
                        activity.apiClient.getFriend(voters.getJSONObject(j).getString("userId"));
                    }
                }
            } catch (JSONException e) {
                Log.d(DinBenDonContentActivity.TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.d(DinBenDonContentActivity.TAG, "[OptionsLoadTask] statusCode=" + reply.first);
        }
        // Reached after a good reply, an error status or bad JSON alike; it runs on the worker
        // thread, not the main one.
        activity.loadPollOptions();
        return null;
    }
}
