/*
 * Runs the order and poll content screen end to end against TestServer. setUp signs up a user and
 * stores a group with that user as its only member. createTopic posts a topic through the
 * groupbulletin API, opens the group's order list and keeps the Intent the list starts for the
 * topic, and open() starts the content screen with that Intent. call and callAs send API requests
 * with the current user's token or another member's token, and the tests check both the screen's
 * views and what the server returns. Tests of live updates authenticate the chat connection so
 * that changes made as another member reach the open screen.
 */
package com.torletro.you.dinbendon;

import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.torletro.you.AppDataManager;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.utility.CLUtility;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Module;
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


/** The order screen run as its user runs it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DinBenDonContentActivityTest {
    Server server;
    State.User ann;
    /**
     * Carried as the "Group" extra into the list screen; setUp fills its id, and a test may change
     * its type before createTopic.
     */
    Group group = new Group();
    TopicObj topic;
    /** What the group's order list starts for the topic's row. */
    Intent listed;
    /**
     * Attachment components appended by media(); createTopic posts them, so they must be added
     * before it runs.
     */
    JSONArray components = new JSONArray();
    DinBenDonContentActivity activity;
    /**
     * Kept so a test can drive the screen's lifecycle itself, as the voice test does.
     */
    ActivityController<DinBenDonContentActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // signUp returns a token, and the state's tokens map resolves it to the stored user
        // record.
        ann = server.state.tokens.get(TestServer.signUp(server));
        ann.displayName = "Ann";
        Globals.getInstance().setUserId(ann.userId);
        // The group is written straight into server state with the signed-in user as its only
        // member.
        State.Group members = new State.Group();
        members.groupId = server.state.newId();
        members.members.add(ann.userId);
        server.state.groups.put(members.groupId, members);
        // Long.parseLong throws unless newId returns a numeric string, and the parsed value must
        // match the key used in the groups map.
        group.groupId = Long.parseLong(members.groupId);
        group.type = "Small";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The result of a groupbulletin call made with the signed-in user's token. */
    static Object call(String method, String... nameValues) throws Exception {
        // Builds a flat name/value array with the token pair first. For example, call("getTopic",
        // "topicId", "7") sends token, <token>, topicId, 7.
        String[] params = new String[nameValues.length + 2];
        params[0] = "token";
        // The token is read when the call is made, so it follows whichever access token was set
        // last; callAs depends on this.
        params[1] = Globals.getInstance().getToken();
        System.arraycopy(nameValues, 0, params, 2, nameValues.length);
        // The second element of the pair is the response body. opt returns null when it has no
        // result, which the delete test checks for.
        return new JSONObject(new ApiClient().callApi("groupbulletin", method, TestServer.params(params)).second).opt("result");
    }

    /** An order ("DinBenDon") or a plain poll with the given dishes, as the create screens post it. */
    void createTopic(boolean order, String description, String... dishes) throws Exception {
        // The metadata makes the poll single-choice and marks it as an order or not with
        // isDinBenDon.
        JSONObject json = (JSONObject) call("createTopic", "groupId", String.valueOf(group.groupId), "description", description,
                "topicType", "Poll", "metadata", "{\"poll.multiple.choose\":false,\"isDinBenDon\":" + order + "}",
                "components", components.toString());
        // The parsed topic supplies the id used by the other helpers and the attachments read by
        // the single-photo test.
        topic = MediaParser.parseTopic(json, group.groupId);
        // Options are numbered from 1 in the order given, which is the order the index-based
        // helpers rely on.
        for (int i = 0; i < dishes.length; i++) {
            call("createPollOption", "topicId", topicId(), "optionOrder", String.valueOf(i + 1), "optionDescription", dishes[i]);
        }
        // Ann's order list of the group loads (and keeps) its topics; she taps the new one.
        Globals.getInstance().setAccessToken(ann.token);
        ActivityController<DinBenDonListActivity> list = Robolectric.buildActivity(DinBenDonListActivity.class,
                new Intent().putExtra("Group", group)).setup();
        // The item click is valid only after loading ends; position 0 is then the newly created
        // topic.
        waitFor(() -> !list.get().loadingDialog.isShowing());
        list.get().pollsList.performItemClick(null, 0, 0);
        // This Intent becomes the input of open(), so createTopic must run before open.
        listed = shadowOf(list.get()).getNextStartedActivity();
        list.destroy();
    }

    /** Uploads a file to an album of the group and returns the component that attaches it. */
    JSONObject media(String type, byte[] data) throws Exception {
        // Each upload gets its own album owned by the signed-in user.
        State.Album album = server.state.newAlbum(null, null, ann.userId, null);
        File file = File.createTempFile("media", type);
        Files.write(file.toPath(), data);
        // The declared duration of 3000 ms is what the voice test later expects to see as 00:03.
        JSONObject media = new JSONObject(ApiClient.callApi("media", "upload", TestServer.params("token", ann.token,
                "albumId", album.albumId, "type", type, "fileName", file.getName(), "duration", "3000"), file).second);
        // The component is the type plus the mediaId the server assigned to the upload.
        return new JSONObject().put("type", type).put("value", media.getJSONObject("result").getLong("mediaId"));
    }

    /** A member besides Ann, not her friend. */
    State.User member(String name) throws Exception {
        State.User user = server.state.tokens.get(TestServer.signUp(server));
        user.displayName = name;
        server.state.groups.get(String.valueOf(group.groupId)).members.add(user.userId);
        // Leaves the signed-in user's token active, so later calls and the screen still act as
        // that user.
        Globals.getInstance().setAccessToken(ann.token);
        return user;
    }

    /** A groupbulletin call made as another user. */
    Object callAs(State.User user, String method, String... nameValues) throws Exception {
        Globals.getInstance().setAccessToken(user.token);
        try {
            return call(method, nameValues);
        } finally {
            Globals.getInstance().setAccessToken(ann.token);
        }
    }

    String topicId() {
        return String.valueOf(topic.getId());
    }

    String optionId(int index) throws Exception {
        // Re-reads the options on each use; index is a position in the list the server returns.
        return String.valueOf(((JSONArray) call("getPollOptions", "topicId", topicId())).getJSONObject(index).getLong("optionId"));
    }

    /** Opens the screen as the list started it, gives it the window focus and waits for the options. */
    DinBenDonContentActivity open() throws Exception {
        controller = Robolectric.buildActivity(DinBenDonContentActivity.class, listed).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        // Loading is treated as done once optionViews exists and the progress dialog has closed.
        waitFor(() -> activity.optionViews != null && !activity.progressDialog.isShowing());
        return activity;
    }

    PollOptionViewHolder row(int index) {
        // Each option row keeps its PollOptionViewHolder as its view tag.
        return (PollOptionViewHolder) activity.optionViews.get(index).getTag();
    }

    int votesOnServer(int index) throws Exception {
        return ((JSONArray) call("getPollOptions", "topicId", topicId())).getJSONObject(index).getInt("voteCount");
    }

    /** "Show result" in the more menu, and the result screen it opens. */
    DinBenDonResultListActivity showResult() {
        activity.findViewById(R.id.BulletinContentMoreBtn).performClick();
        activity.moreDialog.findViewById(R.id.clicking_area_result_topic).performClick();
        // The result screen is built from the Intent that the more-menu click started.
        return Robolectric.buildActivity(DinBenDonResultListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The voters and their comments in a row of the result screen. */
    static String comments(DinBenDonResultListActivity result, int index) {
        ListView list = (ListView) result.findViewById(R.id.listViewPolls);
        // Builds the row through the adapter and reads text2, which holds numbered lines such as
        // "1. Name : comment".
        return ((TextView) list.getAdapter().getView(index, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    void vote(int index) throws Exception {
        // Selecting a row and submitting toggles that row, so on an already voted row this removes
        // the vote, as the first test shows.
        row(index).voteView.performClick();
        activity.findViewById(R.id.voteBtn).performClick();
        // Both conditions are needed: pollLoading covers the request, and the dialog covers the
        // screen's refresh.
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
        // The comment typed into the row is sent with the vote and then shown as the row's
        // comment.
        activity.findViewById(R.id.voteBtn).performClick();
        waitFor(() -> !activity.pollLoading && !activity.progressDialog.isShowing());
        assertEquals(1, votesOnServer(0));
        assertEquals("1 Orders", row(0).voteCountText.getText().toString());
        assertEquals("no onion", row(0).commentText.getText().toString());
        // The vote bar hides once the submission completes.
        assertEquals(View.GONE, activity.voteBarLayout.getVisibility());

        // A second vote on the same row withdraws it, bringing the server count back to 0.
        vote(0);
        assertEquals(0, votesOnServer(0));
        assertEquals("0 Orders", row(0).voteCountText.getText().toString());
    }

    @Test
    public void voteOnAnOrderClosedMeanwhileClosesTheInput() throws Exception {
        createTopic(true, "Dinner\n--", "Dumplings ($80)");
        open();
        // Closed directly on the server after loading, so the screen still shows the order as open
        // when the vote is sent. The vote is refused, and the screen then switches to its closed
        // state.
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
        activity.findViewById(R.id.clicking_area_comment).performClick();
        // Tapping the comment area moves focus to the chat input.
        assertTrue(activity.findViewById(R.id.chatInputText).isFocused());
        ((TextView) activity.findViewById(R.id.chatInputText)).setText("two more please");
        activity.findViewById(R.id.chatInputSend).performClick();
        // The predicate wraps the checked exceptions from call in an unchecked one, and it holds
        // only when exactly one post with the typed text exists.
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

        // Back returns the updated topic as the intent_topic extra, with the like state the server
        // accepted.
        activity.onBackPressed();
        TopicObj returned = shadowOf(activity).getResultIntent().getParcelableExtra("intent_topic");
        assertTrue(returned.isLiked());
    }

    @Test
    public void copyPutsTheOrderTextOnTheClipboard() throws Exception {
        createTopic(true, "Pizza for six\n--", "Margherita ($300)");
        open();
        // A long press on the text opens a confirm dialog; its positive button copies the text,
        // and idling the looper completes the copy.
        activity.commentListView.findViewById(R.id.bulletin_content_text_area).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Pizza for six\n--", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void memberClosesReopensThenDeletesAnOrderAnotherMemberCreated() throws Exception {
        State.User bob = member("Bob");
        // The other member's token is active while the topic is created, so that member owns it.
        // createTopic then switches back to the signed-in user before opening the list.
        Globals.getInstance().setAccessToken(bob.token);
        createTopic(true, "Sushi\n--", "Salmon ($120)");
        ChatConnectionManager chat = ChatConnectionManager.getInstance();
        // Authenticating chat as the signed-in user lets server pushes reach the open screen.
        chat.authenticate(ann.tempId, ann.token, false, null);
        try {
            open();
            // The server answers Ann's close and reopen only once the topic it pushed has reached her screen.
            Module[] bulletin = new Module[1];
            // server.add puts the handler in place and returns the module it delegates to. A
            // one-element array lets the lambda refer to that module, which is assigned only after
            // the lambda exists.
            bulletin[0] = server.add("groupbulletin", call -> {
                // The reply is computed first, so server state has already changed while the
                // handler waits.
                Module.Reply reply = bulletin[0].call(call);
                // Waits at most 300 × 50 ms, or 15 s, for the screen's topic.closed to match the
                // requested isClosed; other methods are answered at once.
                for (int i = 0; i < 300 && call.method.equals("closeTopic")
                        && activity.topic.closed != Boolean.parseBoolean(call.params.get("isClosed")); i++) {
                    Thread.sleep(50);
                }
                return reply;
            });
            activity.findViewById(R.id.BulletinContentMoreBtn).performClick();
            View closeReopen = activity.moreDialog.findViewById(R.id.clicking_area_close_reopen_topic);
            TextView label = (TextView) activity.moreDialog.findViewById(R.id.text_close_reopen_topic);
            View closedWarning = activity.commentListView.findViewById(R.id.textViewPollClosedWarning);
            // Closes and then reopens, checking the model, the input, the warning, the menu label,
            // the local topic store and the server each time.
            for (boolean closed : new boolean[] {true, false}) {
                closeReopen.performClick();
                waitFor(() -> !activity.progressDialog.isShowing());
                assertEquals(closed, activity.topic.closed);
                assertEquals(closed, activity.messageInput.isHidden());
                assertEquals(closed, closedWarning.getVisibility() == View.VISIBLE);
                assertEquals(closed ? "Reopen" : "Close the order", label.getText().toString());
                assertEquals(closed, AppDataManager.getTopicStore().findTopic(topic.getId()).closed);
                assertEquals(closed, ((JSONObject) callAs(bob, "getTopic", "topicId", topicId())).getBoolean("isClosed"));
            }

            activity.moreDialog.findViewById(R.id.deleteTopicArea).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // After the confirmed delete the screen finishes, and getTopic then has no result.
            waitFor(() -> activity.isFinishing());
            assertEquals(null, callAs(bob, "getTopic", "topicId", topicId()));
        } finally {
            // Disconnects the shared chat connection even when an assertion fails.
            chat.disconnect();
        }
    }

    @Test
    public void memberMutesAndReportsAPollOfACommunityGroup() throws Exception {
        // Set before createTopic so the group extra passed through the list carries the Community
        // type.
        group.type = "Community";
        createTopic(false, "Which day?", "Friday", "Saturday");
        open();
        activity.findViewById(R.id.BulletinContentMoreBtn).performClick();
        TextView label = (TextView) activity.moreDialog.findViewById(R.id.enable_disable_NotificationText);
        activity.moreDialog.findViewById(R.id.enable_disable_notification_area).performClick();
        // The label changes once muting has gone through, and the server then reports the topic as
        // disabled.
        waitFor(() -> label.getText().toString().equals("Get notifications"));
        assertTrue(((JSONObject) call("getTopic", "topicId", topicId())).getBoolean("isDisabled"));

        activity.moreDialog.findViewById(R.id.clicking_area_report_to_admin).performClick();
        String thanks = activity.getString(R.string.thank_you_this_topic_is_reported_to_your_group_admin);
        // The report has gone through once the latest alert shows the thank-you string.
        waitFor(() -> thanks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
    @Test
    public void voiceAttachmentDownloadsPlaysAndStops() throws Exception {
        // A four-byte audio upload declared as 3000 ms long, which the screen shows as 00:03.
        components.put(media("Audio", new byte[] {1, 2, 3, 4}));
        createTopic(true, "Songs for the party\n--", "Cola ($20)");
        open();
        assertEquals("00:03", activity.audioDurationView.getText().toString());
        // The screen downloads the voice file to this path, keyed by its media id.
        String path = CLUtility.getVoiceFilePath(activity, String.valueOf(components.getJSONObject(0).getLong("value")));
        // ShadowMediaPlayer needs media info for a data source before it will play it; here the
        // duration is 3000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        activity.audioOpView.performClick();
        waitFor(() -> activity.audioStopView.getVisibility() == View.VISIBLE);
        // The downloaded file holds exactly the four uploaded bytes.
        assertEquals(4, new File(path).length());
        activity.audioStopView.performClick();
        assertEquals(View.VISIBLE, activity.audioOpView.getVisibility());
        assertEquals(View.GONE, activity.audioStopView.getVisibility());

        // Leaving the screen while it plays stops the playback.
        activity.audioOpView.performClick();
        waitFor(() -> activity.audioStopView.getVisibility() == View.VISIBLE);
        // Pausing, stopping and destroying the screen while it plays releases the player and
        // clears the field.
        controller.pause().stop().destroy();
        assertNull(activity.audioPlayer);
    }

    @Test
    public void photoAndVideoAttachmentsOpenTheirViewers() throws Exception {
        // Photo first, then video; they appear as children 0 and 1 in that order.
        components.put(media("Photo", new byte[] {5, 6})).put(media("Video", new byte[] {7, 8}));
        createTopic(true, "Menu photos\n--", "Tofu ($40)");
        open();
        LinearLayout attachments = (LinearLayout) activity.findViewById(R.id.bulletin_content_scrollview_content);
        attachments.getChildAt(0).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torletro.you.activity.ShowMediaActivity", photo.getComponent().getClassName());
        assertEquals(components.getJSONObject(0).getLong("value"), photo.getLongExtra("mediaId", 0));

        attachments.getChildAt(1).performClick();
        // The video viewer is started only after a background step, so the test waits for the
        // Intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torletro.you.activity.VideoPlaybackActivity", video.getComponent().getClassName());
        // The playback URL ends with the media file path for the video's id.
        assertTrue(video.getStringExtra("video_playback_url").endsWith("/media/file/" + components.getJSONObject(1).getLong("value")));
    }

    @Test
    public void singlePhotoOnTheDeviceShowsFromItsFile() throws Exception {
        components.put(media("Photo", new byte[] {9}));
        createTopic(true, "Our table\n--", "Tea ($10)");
        CloudMedia photo = topic.getAttachments().get(0).media;
        // Pointing the saved media record at an existing local file before opening makes the
        // screen use that file; the single photo still gives one child.
        photo.getLocalInfo().localPath = File.createTempFile("photo", ".jpg").getPath();
        AppDataManager.mediaDao().save(photo);
        open();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.bulletin_content_scrollview_content)).getChildCount());
    }

    @Test
    public void anotherMembersVoteAndCommentShowUpLive() throws Exception {
        State.User bob = member("Bob");
        createTopic(true, "Breakfast\n--", "Bagel ($35)");
        ChatConnectionManager chat = ChatConnectionManager.getInstance();
        chat.authenticate(ann.tempId, ann.token, false, null);
        try {
            open();
            // The vote is made as the other member and reaches the screen through the chat
            // connection, updating the count and then the avatar.
            callAs(bob, "castVote", "optionId", optionId(0), "isVoted", "true");
            waitFor(() -> row(0).voteCountText.getText().toString().equals("1 Orders"));
            waitFor(() -> row(0).memberAvatar.getVisibility() == View.VISIBLE);
            // A vote with no comment shows as a numbered line with nothing after the colon.
            assertEquals("1. Bob : ", comments(showResult(), 0));
            callAs(bob, "createPost", "topicId", topicId(), "description", "me too");
            waitFor(() -> activity.commentAdapter.getCount() == 1);
            assertEquals("me too", activity.commentAdapter.getItem(0).getContent());
            assertEquals("1 Comments", activity.commentCountView.getText().toString());

            View closedWarning = activity.commentListView.findViewById(R.id.textViewPollClosedWarning);
            TextView likes = (TextView) activity.commentListView.findViewById(R.id.bulletin_content_text_like_count);
            // Close, reopen, like and unlike by the other member must each show up on the open
            // screen without a reload.
            callAs(bob, "closeTopic", "topicId", topicId(), "isClosed", "true");
            waitFor(() -> activity.messageInput.isHidden() && closedWarning.getVisibility() == View.VISIBLE);
            callAs(bob, "closeTopic", "topicId", topicId(), "isClosed", "false");
            waitFor(() -> !activity.messageInput.isHidden() && closedWarning.getVisibility() != View.VISIBLE);
            callAs(bob, "likeTopic", "topicId", topicId(), "isLike", "true");
            waitFor(() -> likes.getText().toString().equals("1 Likes"));
            callAs(bob, "likeTopic", "topicId", topicId(), "isLike", "false");
            waitFor(() -> likes.getText().toString().equals("0 Likes"));
        } finally {
            chat.disconnect();
        }
    }

    @Test
    public void resultScreenTotalsTheOrdersAndMailsTheCsv() throws Exception {
        State.User bob = member("Bob");
        // The description's part from "--" on, and the store name, come back in the result header
        // and the CSV.
        createTopic(true, "Lunch\n--\nStore Name: Noodle House", "Noodles ($65)", "Rice ($50)", "Soup ($30)");
        // Votes are cast here: the signed-in user orders Noodles, and the other member orders
        // Noodles and Rice. Soup gets no votes.
        call("castVote", "optionId", optionId(0), "isVoted", "true");
        call("updateOptionComment", "optionId", optionId(0), "comment", "no onion");
        callAs(bob, "castVote", "optionId", optionId(0), "isVoted", "true");
        callAs(bob, "castVote", "optionId", optionId(1), "isVoted", "true");
        callAs(bob, "updateOptionComment", "optionId", optionId(0), "comment", "large");
        open();
        DinBenDonResultListActivity result = showResult();
        assertEquals("Noodle House", ((TextView) result.findViewById(R.id.textViewName)).getText().toString());
        // Three votes count as three items, and 65 + 65 + 50 = 180; soup with no votes adds
        // nothing.
        assertEquals("Total Item: 3 Total Price:180.", ((TextView) result.findViewById(R.id.textViewPolls)).getText().toString());
        // Only options with votes get a row, so Noodles and Rice give 2.
        assertEquals(2, ((ListView) result.findViewById(R.id.listViewPolls)).getAdapter().getCount());
        assertEquals("1. Ann : no onion\n2. Bob : large", comments(result, 0));

        result.findViewById(R.id.ResultMoreBtn).performClick();
        result.moreDialog.findViewById(R.id.sendResultByEmailLayout).performClick();
        // Mailing first asks for a phone number in a dialog, and that number ends up in the CSV.
        Dialog phone = ShadowDialog.getLatestDialog();
        ((TextView) phone.findViewById(R.id.renameEditText)).setText("0912345678");
        phone.findViewById(R.id.renameOkBtn).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        // The chooser wraps a message/rfc822 Intent whose stream is the CSV file.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The CSV has a header, then one line per vote with its comment, then a blank line. After
        // that come the totals, the description from "--" on, the orderer and the phone number.
        assertEquals("Option,Name,Item Comment\nNoodles ($65),Ann,no onion\nNoodles ($65),Bob,large\nRice ($50),Bob,\n"
                + "\nTotal Item: 3 Total Price:180.\n--\nStore Name: Noodle House\nOrder :Ann\nOrder's Phone :0912345678",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        // Once the chooser's result comes back, the screen deletes the CSV.
        shadowOf(result).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(!csv.exists());
    }
}
