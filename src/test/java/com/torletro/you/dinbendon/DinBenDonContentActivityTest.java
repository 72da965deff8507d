package com.torletro.you.dinbendon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The order screen run as its user runs it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DinBenDonContentActivityTest {
    Server server;
    State.User ann;
    Group group = new Group();
    TopicObj topic;
    DinBenDonContentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        ann = server.state.tokens.get(TestServer.signUp(server));
        ann.displayName = "Ann";
        Globals.getInstance().setUserId(ann.userId);
        State.Group members = new State.Group();
        members.groupId = server.state.newId();
        members.members.add(ann.userId);
        server.state.groups.put(members.groupId, members);
        group.groupId = Long.parseLong(members.groupId);
        group.type = "Small";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The result of a groupbulletin call made with the signed-in user's token. */
    static Object call(String method, String... nameValues) throws Exception {
        String[] params = new String[nameValues.length + 2];
        params[0] = "token";
        params[1] = Globals.getInstance().getToken();
        System.arraycopy(nameValues, 0, params, 2, nameValues.length);
        return new JSONObject(new ApiClient().callApi("groupbulletin", method, TestServer.params(params)).second).opt("result");
    }

    /** An order ("DinBenDon") or a plain poll with the given dishes, as the create screens post it. */
    void createTopic(boolean order, String description, String... dishes) throws Exception {
        JSONObject json = (JSONObject) call("createTopic", "groupId", String.valueOf(group.groupId), "description", description,
                "topicType", "Poll", "metadata", "{\"poll.multiple.choose\":false,\"isDinBenDon\":" + order + "}");
        topic = MediaParser.parseTopic(json, group.groupId);
        for (int i = 0; i < dishes.length; i++) {
            call("createPollOption", "topicId", topicId(), "optionOrder", String.valueOf(i + 1), "optionDescription", dishes[i]);
        }
    }

    String topicId() {
        return String.valueOf(topic.getId());
    }

    String optionId(int index) throws Exception {
        return String.valueOf(((JSONArray) call("getPollOptions", "topicId", topicId())).getJSONObject(index).getLong("optionId"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen as the list does, gives it the window focus and waits for the options. */
    DinBenDonContentActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DinBenDonContentActivity.class)
                .putExtra("intent_topic", (Parcelable) topic).putExtra("Group", group);
        ActivityController<DinBenDonContentActivity> controller = Robolectric.buildActivity(DinBenDonContentActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        waitFor(() -> activity.optionViews != null && !activity.progressDialog.isShowing());
        return activity;
    }

    PollOptionViewHolder row(int index) {
        return (PollOptionViewHolder) activity.optionViews.get(index).getTag();
    }

    int votesOnServer(int index) throws Exception {
        return ((JSONArray) call("getPollOptions", "topicId", topicId())).getJSONObject(index).getInt("voteCount");
    }

    void vote(int index) throws Exception {
        row(index).voteView.performClick();
        activity.findViewById(R.id.voteBtn).performClick();
        waitFor(() -> !activity.pollLoading && !activity.progressDialog.isShowing());
    }

    @Test
    public void voteWithCommentThenUnvoteChangeTheCountOnTheServer() throws Exception {
        createTopic(true, "Lunch\n--\nStore Name: Noodle House", "Noodles ($65)", "Rice ($50)");
        open();
        assertEquals("Lunch\n--\nStore Name: Noodle House",
                ((TextView) activity.commentListView.findViewById(R.id.bulletin_content_text_area)).getText().toString());
        assertEquals("Noodles ($65)", row(0).descriptionText.getText().toString());

        row(0).voteView.performClick();
        row(0).commentEdit.setText("no onion");
        activity.findViewById(R.id.voteBtn).performClick();
        waitFor(() -> !activity.pollLoading && !activity.progressDialog.isShowing());
        assertEquals(1, votesOnServer(0));
        assertEquals("1 Orders", row(0).voteCountText.getText().toString());
        assertEquals("no onion", row(0).commentText.getText().toString());
        assertEquals(View.GONE, activity.voteBarLayout.getVisibility());

        vote(0);
        assertEquals(0, votesOnServer(0));
        assertEquals("0 Orders", row(0).voteCountText.getText().toString());
    }

    @Test
    public void voteOnAnOrderClosedMeanwhileClosesTheInput() throws Exception {
        createTopic(true, "Dinner\n--", "Dumplings ($80)");
        open();
        call("closeTopic", "topicId", topicId(), "isClosed", "true");
        vote(0);
        assertEquals(0, votesOnServer(0));
        assertTrue(activity.messageInput.isHidden());
        assertEquals(View.VISIBLE, activity.commentListView.findViewById(R.id.textViewPollClosedWarning).getVisibility());
    }

    @Test
    public void commentIsPostedToTheTopic() throws Exception {
        createTopic(true, "Tea\n--", "Milk tea ($45)");
        open();
        ((TextView) activity.findViewById(R.id.chatInputText)).setText("two more please");
        activity.findViewById(R.id.chatInputSend).performClick();
        waitFor(() -> {
            try {
                JSONArray posts = ((JSONObject) call("getTopic", "topicId", topicId())).getJSONArray("posts");
                return posts.length() == 1 && posts.getJSONObject(0).getString("description").equals("two more please");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void likeGoesToTheServerAndTheChangedTopicReturnsToTheCaller() throws Exception {
        createTopic(true, "Cake\n--", "Cheesecake ($90)");
        open();
        activity.findViewById(R.id.clicking_area_like).performClick();
        TextView likes = (TextView) activity.commentListView.findViewById(R.id.bulletin_content_text_like_count);
        waitFor(() -> likes.getText().toString().equals("1 Likes"));
        assertEquals(1, ((JSONObject) call("getTopic", "topicId", topicId())).getInt("likeCount"));

        activity.onBackPressed();
        TopicObj returned = shadowOf(activity).getResultIntent().getParcelableExtra("intent_topic");
        assertTrue(returned.isLiked());
    }

    @Test
    public void copyPutsTheOrderTextOnTheClipboard() throws Exception {
        createTopic(true, "Pizza for six\n--", "Margherita ($300)");
        open();
        activity.commentListView.findViewById(R.id.bulletin_content_text_area).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Pizza for six\n--", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void creatorClosesThenDeletesTheOrderOnTheServer() throws Exception {
        createTopic(true, "Sushi\n--", "Salmon ($120)");
        open();
        activity.findViewById(R.id.BulletinContentMoreBtn).performClick();
        activity.moreDialog.findViewById(R.id.clicking_area_close_reopen_topic).performClick();
        waitFor(() -> activity.topic.closed);
        assertTrue(((JSONObject) call("getTopic", "topicId", topicId())).getBoolean("isClosed"));
        assertTrue(activity.messageInput.isHidden());

        activity.moreDialog.findViewById(R.id.deleteTopicArea).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(null, call("getTopic", "topicId", topicId()));
    }

    @Test
    public void memberMutesAndReportsAPollOfACommunityGroup() throws Exception {
        group.type = "Community";
        createTopic(false, "Which day?", "Friday", "Saturday");
        open();
        activity.findViewById(R.id.BulletinContentMoreBtn).performClick();
        TextView label = (TextView) activity.moreDialog.findViewById(R.id.enable_disable_NotificationText);
        activity.moreDialog.findViewById(R.id.enable_disable_notification_area).performClick();
        waitFor(() -> label.getText().toString().equals("Get notifications"));
        assertTrue(((JSONObject) call("getTopic", "topicId", topicId())).getBoolean("isDisabled"));

        activity.moreDialog.findViewById(R.id.clicking_area_report_to_admin).performClick();
        String thanks = activity.getString(R.string.thank_you_this_topic_is_reported_to_your_group_admin);
        waitFor(() -> thanks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
