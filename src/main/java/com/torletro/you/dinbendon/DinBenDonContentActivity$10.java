/*
 * Click handler for the like button. It shows a modal loading dialog, then sends a groupbulletin
 * likeTopic request carrying the token, the topic id and the opposite of the current liked state.
 */
package com.torletro.you.dinbendon;

import android.app.ProgressDialog;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.friends.RequestParam;

import java.util.ArrayList;
import java.util.List;

class DinBenDonContentActivity$10 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$10(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The dialog is stored on the activity so the reply callback can dismiss it.
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.loading), true);
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("topicId", String.valueOf(this.activity.topic.getTopicId())));
        // The request asks for the toggled state. For example, a topic not yet liked sends
        // isLike=true.
        params.add(new RequestParam("isLike", String.valueOf(!this.activity.topic.isLiked())));
        // Stored on the activity as likeCallback before the request goes out.
        this.activity.likeCallback = new DinBenDonContentActivity$10$1(this);
        this.activity.apiClient.sendRequest("groupbulletin", "likeTopic", params, this.activity.likeCallback);
    }
}
