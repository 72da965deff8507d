/*
 * Creates the group-order topic. onPreExecute shows a blocking progress dialog and reads the
 * multiple-choice toggle on the UI thread. doInBackground sends createTopic with the description
 * plus a store-info block, then creates each poll option. onPostExecute closes the dialog, clears
 * the activity's submitting flag, may send a reminder chat message and opens the order list
 * screen. A null topic means the request failed, and then only the cleanup runs.
 */
package com.torletro.you.dinbendon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.Globals;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.MediaParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DinBenDonTopicCreateTask extends AsyncTask<Void, Void, TopicObj> {
    final CreateDinBenDonOptionsActivity activity;
    final String components;

    DinBenDonTopicCreateTask(CreateDinBenDonOptionsActivity activity, String components) {
        this.activity = activity;
        this.components = components;
    }

    private ProgressDialog progressDialog;
    private boolean multipleChoice = false;

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
        // Read here on the UI thread, before the background work starts, so the request uses the
        // toggle state at the moment Post was pressed.
        multipleChoice = activity.checkIcon.isSelected();
    }

    @Override
    protected void onPostExecute(TopicObj topic) {
        onTopicCreated(topic);
    }

    @Override
    protected TopicObj doInBackground(Void... voids) {
        return requestCreateTopic(voids);
    }

    protected TopicObj requestCreateTopic(Void... voids) {
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("groupId", String.valueOf(activity.group.groupId)));
        // The store fields start as empty strings and are only set from split tokens, so the three
        // store lines are added, possibly with empty values, even when no template was used.
        String storeInfo = "";
        String descriptionContent = activity.description;
        if(activity.storeName != null){
            storeInfo += "\nStore Name: " + activity.storeName;
        }
        if(activity.storeAddress != null){
            storeInfo += "\nStore Address: " + activity.storeAddress;
        }

        if(activity.storePhone != null){
            storeInfo += "\nStore Phone: " + activity.storePhone;
        }

        if(activity.deadline != 0){
            storeInfo += "\nDeadline: " + CLUtility.formatDate(new Date(activity.deadline)) + " "
                    + CLUtility.formatTime(new Date(activity.deadline));
        }

        if(!storeInfo.isEmpty()){
            // For description 'Lunch' and store name 'Shop' with no template address or phone, the
            // result is 'Lunch', a blank line, '---', then 'Store Name: Shop', 'Store Address: '
            // and 'Store Phone: ' on their own lines, and a closing dashed line.
            descriptionContent += "\n\n---" + storeInfo + "\n-------------------------------------------";
        }

        Log.d(CreateDinBenDonOptionsActivity.LOG_TAG, " descriptionContent = "+ descriptionContent);
        params.add(new RequestParam("description", descriptionContent));
        params.add(new RequestParam("components", components));
        params.add(new RequestParam("topicType", "Poll"));
        try {
            JSONObject metadata = new JSONObject();
            // poll.multiple.choose carries the toggle state, and isDinBenDon is always true for
            // topics made here.
            metadata.put("poll.multiple.choose", multipleChoice);
            metadata.put("isDinBenDon", true);
            params.add(new RequestParam("metadata", metadata.toString()));
        } catch (JSONException e) {e.printStackTrace();}
        // A null status means no response and a non-200 status is only logged; in both cases topic
        // stays null and no option requests are sent.
        Pair<String, String> resp = activity.apiClient.sendRequest("groupbulletin", "createTopic", params);
        String statusCode = resp.first;
        String respJson = resp.second;
        TopicObj topic = null;
        if (statusCode == null) {
            Log.d(CreateDinBenDonOptionsActivity.LOG_TAG, "Response is null");
        } else {
            if (!statusCode.equals("200")) {
                Log.d(CreateDinBenDonOptionsActivity.LOG_TAG, "statusCode=" + statusCode);
            } else {
                // The topic is saved locally before its options are created, and createPollOptions
                // uses the id parsed from the response.
                topic = MediaParser.parseTopic(MediaParser.toJson(respJson), activity.group.groupId);
                AppDataManager.topicDao().insert(topic, TopicObj.columns());
                activity.createPollOptions(topic.getId());
            }
        }
        return topic;
    }

    protected void onTopicCreated(TopicObj topic) {
        // Always dismiss the dialog.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        activity.submitting = false;
        CLUtility.setSoftKeyboardVisible(activity, false);

        // Uses the deadline even when it is 0; the message is only sent when notifyTime is set
        // and the topic was created.
        String notifyTimeMsg = activity.storeName + "開團即將在" + CLUtility.formatDate(new Date(activity.deadline)) + " "
                + CLUtility.formatTime(new Date(activity.deadline)) + "截止!";
        if (topic != null && activity.notifyTime != 0)
            activity.sendMessage(MessageObj.MessageType.Text, notifyTimeMsg, 0, new Date(activity.notifyTime));
        if (topic != null) {
            // Clear-top with single-top reuses a list screen already in the back stack and closes
            // the screens above it, including this one.
            Intent intent = new Intent(activity, DinBenDonListActivity.class);
            intent.putExtra("Group", activity.group);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }
}
