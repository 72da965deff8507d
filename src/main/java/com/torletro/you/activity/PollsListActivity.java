/*
 * Lists the topics of one chat group, passed in the "Group" extra, and keeps that list current
 * while the screen is open. onCreate reads the group, binds the views, sets up the header and
 * adapter, then starts LoadTopicsTask on the shared executor behind a loading dialog. The order
 * matters, because setupHeader reads group and titleText. Bulletin events from EventCenter arrive
 * through eventListener, which sends each kind to an onX handler. Each handler reads from the
 * topic DAO where needed and posts the adapter change to the UI thread. The listener is registered
 * at the end of onCreate and unregistered in onDestroy.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.chat.ChatContext;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.CreateDinBenDonActivity;
import com.torletro.you.dinbendon.DinBenDonContentActivity;
import com.torletro.you.event.EventCenter;
import com.torletro.you.event.EventListener;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.UiUtils;

import java.util.List;
import java.util.Map;

public class PollsListActivity extends BaseActivity {

    TopicListAdapter adapter;
    List<TopicObj> topics;
    Object lock = new Object();

    FriendApi api;
    Group group;
    ListView pollsList;
    /**
     * Shown at the start of onCreate and dismissed in onDestroy if it is still showing.
     */
    ProgressDialog loadingDialog;


    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiUtils.setSoftKeyboardVisible(PollsListActivity.this, false);
            close();
        }
    };

    /**
     * Dims the create button to 30% opacity while pressed and restores it on release or cancel.
     * Returning false lets the normal click listener still fire.
     */
    private View.OnTouchListener createTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.3f);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1.0f);
            }
            return false;
        }
    };

    private TextView pollsLabel;
    private RelativeLayout introLayout;
    private ImageView createButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pollslist);
        api = new FriendApi();

        loadGroup();
        initViews();
        setupHeader();
        initAdapter();

        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        new LoadTopicsTask(this).executeOnExecutor(
                Globals.taskExecutor, new Void[0]);

        EventCenter.getInstance().register(eventListener);
    }

    /**
     * The topic ID arrives as a string and is parsed to long. The DAO lookup runs on the calling
     * thread, and only the adapter change and the empty-state refresh run on the UI thread. An ID
     * the DAO does not know adds nothing.
     */
    protected void onTopicCreated(String id) {
        final long topicId = Long.parseLong(id);
        final TopicObj topic = FriendManager.getTopicDao().getTopic(topicId);
        if (topic != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.addTopic(topic);
                    updateEmptyState();
                }
            });
        }
    }

    /**
     * Needs no DAO lookup: the topic is removed from the adapter by ID, and the intro view may
     * come back if the list becomes empty.
     */
    protected void onTopicDeleted(String id) {
        final long topicId = Long.parseLong(id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeTopic(topicId);
                updateEmptyState();
            }
        });
    }

    /**
     * Post creation and deletion both end here. The topic is re-read so the adapter shows its
     * current post count.
     */
    protected void onPostChanged(String id) {
        final long topicId = Long.parseLong(id);
        final TopicObj topic = FriendManager.getTopicDao().getTopic(topicId);
        if (topic != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updatePostCount(topic);
                }
            });
        }
    }

    /**
     * Likes and unlikes both re-read the topic, so the adapter takes its like count from storage
     * and not from the event.
     */
    protected void onTopicLiked(String id) {
        final long topicId = Long.parseLong(id);
        final TopicObj topic = FriendManager.getTopicDao().getTopic(topicId);
        if (topic != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateLikes(topic);
                }
            });
        }
    }

    /**
     * The closed flag comes from the event name, true for closed and false for reopened, so no
     * lookup is done.
     */
    final void onTopicClosedChanged(String id, final boolean closed) {
        final long topicId = Long.parseLong(id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setTopicClosed(topicId, closed);
            }
        });
    }

    /**
     * Vote events reach this method without the group check in eventListener, so the topic's own
     * group ID is compared here. Votes in other groups' topics are dropped.
     */
    final void onPollVoted(String id) {
        final long topicId = Long.parseLong(id);
        final TopicObj topic = FriendManager.getTopicDao().getTopic(topicId);
        if (topic != null && topic.getGroupId() == group.groupId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateVotes(topic);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventCenter.getInstance().unregister(eventListener);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns true when it handled an event. Vote events are matched by name alone, and every
     * other event needs a groupId equal to this group's. A matching group returns true even for an
     * event name not listed below.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(ChatContext ctx, Map<String, String> eventData) {
            boolean result = false;
            String eventName = eventData.get("eventType");
            String groupId = eventData.get("groupId");
            if (eventName.equals("bulletin.poll.option.casted") ||
                    eventName.equals("bulletin.poll.option.uncasted") ||
                    eventName.equals("bulletin.topic.casted") ||
                    eventName.equals("bulletin.topic.uncasted") ) {
                onPollVoted(eventData.get("topicId"));
                result = true;
            } else if (groupId != null && Long.parseLong(groupId) == group.groupId) {
                if (eventName.equals("bulletin.topic.created")) {
                    onTopicCreated(eventData.get("topicId"));
                } else if (eventName.equals("bulletin.topic.deleted")) {
                    onTopicDeleted(eventData.get("topicId"));
                } else if (eventName.equals("bulletin.post.created") ||
                        eventName.equals("bulletin.post.deleted")) {
                    onPostChanged(eventData.get("topicId"));
                } else if (eventName.equals("bulletin.topic.liked") ||
                        eventName.equals("bulletin.topic.unliked")) {
                    onTopicLiked(eventData.get("topicId"));
                } else if (eventName.equals("bulletin.topic.closed")) {
                    onTopicClosedChanged(eventData.get("topicId"), true);
                } else if (eventName.equals("bulletin.topic.reopened")) {
                    onTopicClosedChanged(eventData.get("topicId"), false);
                }
                result = true;
            }
            return result;
        }
    };

    private void loadGroup() {
        // Every later step reads group, so the starting Intent must carry a Group parcelable under
        // "Group".
        group = (Group) getIntent().getParcelableExtra("Group");
    }

    private void initViews() {
        pollsLabel = (TextView) findViewById(R.id.textViewPolls);
        titleText = (TextView) findViewById(R.id.textViewActivityTitle);
        pollsList = (ListView) findViewById(R.id.listViewPolls);
        createButton = (ImageView) findViewById(R.id.imageViewCreate);
        introLayout = (RelativeLayout) findViewById(R.id.relativeLayoutIntroPoll);
        findViewById(R.id.imageViewBack).setOnClickListener(backClickListener);
    }

    private void setupHeader() {
        titleText.setText(group.displayName);
        // Placeholder listener. A ListView holds only one item click listener, and initAdapter
        // sets the one that stays.
        pollsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create screen in mode 1 with the current group.
                Intent intent = new Intent(PollsListActivity.this, CreateDinBenDonActivity.class);
                intent.putExtra("INTENT_MODE", 1);
                intent.putExtra("Group", group);
                startActivity(intent);
            }
        });
        createButton.setOnTouchListener(createTouchListener);
        adjustTitleWidth();
    }

    private void initAdapter() {
        adapter = new TopicListAdapter(this, this);
        pollsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used as an index into topics, so that list must be in
                // the same order as the adapter's rows.
                TopicObj topic = topics.get(position);
                Intent intent = new Intent(PollsListActivity.this, DinBenDonContentActivity.class);
                intent.putExtra("Group", group);
                intent.putExtra("intent_topic", (Parcelable) topic);
                startActivity(intent);
            }
        });
    }

    /**
     * Caps the title width at the screen width minus two header corner areas, scaled from a
     * 1080-pixel-wide layout. At 1080 px: 150/134 × 1.0 × 128 ≈ 143.3, ceil 144, times 2 is 288,
     * so the cap is 792. At 720 px: 150/134 × (720/1080) × 128 ≈ 95.5, ceil 96, giving 192 and a
     * cap of 528.
     */
    private void adjustTitleWidth() {
        DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
        int cornerWidth = 128, originWidth = 134, plusSize = 150;
        float cornerScale = (float) plusSize / originWidth;
        float scale = (float) metrics.widthPixels / 1080;
        int restWidth = (int) Math.ceil(cornerScale * (scale * cornerWidth)) * 2;
        int screenWidth = metrics.widthPixels - restWidth;
        titleText.setMaxWidth(screenWidth);
    }

    /**
     * A null or empty topics list counts as empty and shows the intro layout in place of the list.
     */
    final void updateEmptyState() {
        //for intro
        if (topics != null && topics.size() > 0) {
            setEmptyState(false);
        } else {
            setEmptyState(true);
        }
    }

    /**
     * INVISIBLE keeps the hidden views' space in the layout, so swapping between list and intro
     * does not shift the header.
     */
    private void setEmptyState(boolean empty) {
        if (empty) {
            pollsLabel.setVisibility(View.INVISIBLE);
            pollsList.setVisibility(View.INVISIBLE);
            introLayout.setVisibility(View.VISIBLE);
        } else {
            pollsLabel.setVisibility(View.VISIBLE);
            pollsList.setVisibility(View.VISIBLE);
            introLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void close() {
        finish();
    }

    /**
     * Back is handled on key release and closes the activity. Returning true stops the base class
     * from handling the same key again. Other keys go to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;

            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
