/*
 * Shows the topics of one group, passed in the intent under "Group", and keeps that list current
 * from live events. onCreate reads the group, binds the views, shows a loading dialog, starts a
 * GroupLoadTask on the shared thread pool and then registers a listener with the global EventBus.
 * The listener sends each event type to a handler that parses the topic id, rereads the topic from
 * the topic DAO where needed, and applies the change to the TopicAdapter on the UI thread.
 * onDestroy undoes the registration, the load and the dialog. Tapping a row opens that topic's
 * content screen, and the create button opens the creation screen for the same group.
 */
package com.torletro.you.dinbendon;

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
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.chat.ChatMessage;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.CLUtility;

import java.util.List;
import java.util.Map;

public class DinBenDonListActivity extends BaseActivity {

    private final String placeholder = "--";
    private TextView pollsText;
    private TextView titleView;
    private ImageView createButton;
    private RelativeLayout introLayout;
    ListView pollsList;
    ApiClient helper;
    Group group;
    ProgressDialog loadingDialog;
    TopicAdapter adapter;

    /**
     * Row clicks index into this list by position and updateEmptyState reads its size, so it must
     * keep the same order as the rows shown; null counts as empty.
     */
    List<TopicObj> topics;
    Object lock = new Object();
    private GroupLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dinbendon_list);

        helper = new ApiClient();

        // The group must be read before setupViews, which reads group.displayName, and before
        // events arrive, since the listener compares against group.groupId.
        readGroupExtra();
        findViews();
        setupViews();
        setupAdapter();

        // The dialog is kept in a field so that onDestroy can dismiss it if the screen closes
        // while it is still showing.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading),
                true);
        loadTask = new GroupLoadTask(this);
        loadTask.executeOnExecutor(Globals.threadPool);

        // Registration comes last, so no event handler can run before the group and the adapter
        // exist.
        EventBus.getInstance().register(eventListener);
    }


    protected void onTopicCreated(String topicId) {
        long topicIdLong = Long.parseLong(topicId);
        // The topic is reread from the DAO rather than built from the event, and nothing is added
        // when the DAO has no row for that id.
        final TopicObj topic = AppDataManager.getTopicDao().getTopic(topicIdLong);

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


    protected void onTopicDeleted(String topicId) {
        // No DAO lookup here: removal needs only the id, and the row may already be gone from
        // storage.
        final long iid = Long.parseLong(topicId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeTopic(iid);
                updateEmptyState();
            }
        });

    }


    protected void onTopicUpdated(String topicId) {
        long iid = Long.parseLong(topicId);
        final TopicObj topic = AppDataManager.getTopicDao().getTopic(iid);

        if (topic != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.onPostsChanged(topic);
                }
            });
        }
    }


    protected void onTopicLiked(String topicId) {
        long iid = Long.parseLong(topicId);
        final TopicObj topic = AppDataManager.getTopicDao().getTopic(iid);

        if (topic != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.onLikesChanged(topic);
                }
            });
        }
    }


    private void setTopicClosed(String topicId, final boolean closed) {
        final long idLong = Long.parseLong(topicId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setTopicClosed(idLong, closed);
            }
        });
    }


    final void onTopicCasted(String topicId) {
        long idLong = Long.parseLong(topicId);
        final TopicObj topic = AppDataManager.getTopicDao().getTopic(idLong);

        // Vote events are not filtered by group in the listener, so this check drops them. For
        // example, a casted event whose topic belongs to group 7 is ignored while group 3 is
        // shown.
        if (topic != null && topic.getGroupId() == group.groupId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.onVotesChanged(topic);
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from calling handlers on an activity that has been
        // destroyed.
        EventBus.getInstance().unregister(eventListener);
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    private void readGroupExtra() {
        group = getIntent().getParcelableExtra("Group");
    }


    private void findViews() {
        pollsText = (TextView)findViewById(R.id.textViewPolls);
        titleView = (TextView)findViewById(R.id.textViewActivityTitle);
        pollsList = (ListView)findViewById(R.id.listViewPolls);
        createButton = (ImageView)findViewById(R.id.imageViewCreate);
        introLayout = (RelativeLayout) findViewById(R.id.relativeLayoutIntroPoll);
        findViewById(R.id.imageViewBack).setOnClickListener(backClickListener);
    }


    private void setupViews() {
        titleView.setText(group.displayName);

        pollsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DinBenDonListActivity.this, CreateDinBenDonActivity.class);
                intent.putExtra("Group", group);
                startActivity(intent);
            }
        });

        createButton.setOnTouchListener(createTouchListener);

        adjustTitleWidth();
    }


    private void setupAdapter() {
        adapter = new TopicAdapter(DinBenDonListActivity.this, this);
        // A ListView keeps one item click listener, and setupAdapter runs after setupViews, so
        // this listener replaces the empty one set earlier.
        pollsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TopicObj topic = topics.get(position);
                Intent intent = new Intent(DinBenDonListActivity.this, DinBenDonContentActivity.class);
                intent.putExtra("Group", group);
                intent.putExtra("intent_topic", (Parcelable) topic);
                startActivity(intent);
            }
        });
    }


    /**
     * Limits the title width so it fits between the two header buttons.
     */
    private void adjustTitleWidth() {
        // The header is scaled from a 1080-pixel-wide design. At 1080 pixels, scale is 1, the
        // divider is 128, each button is ceil(150/134 × 128) = 144, and the title gets 1080 − 288
        // = 792. At 720 pixels, each button is 96 and the title gets 528.
        DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
        float scale = metrics.widthPixels / 1080.0f;

        float dividerWidth = 128 * scale;
        int buttonWidth = (int) Math.ceil(150.0f / 134 * dividerWidth);
        int titleWidth = metrics.widthPixels - 2 * buttonWidth;
        titleView.setMaxWidth(titleWidth);
    }


    final void updateEmptyState() {
        // Both null and an empty list show the intro layout instead of the list.
        if (topics == null || topics.size() <= 0) {
            setEmptyState(true);
        } else {
            setEmptyState(false);
        }
    }


    private void setEmptyState(boolean empty) {

        if (empty) {
            // INVISIBLE rather than GONE keeps each view's space in the layout, so switching
            // states does not shift the other views.
            pollsText.setVisibility(View.INVISIBLE);
            pollsList.setVisibility(View.INVISIBLE);
            introLayout.setVisibility(View.VISIBLE);
        } else {
            pollsText.setVisibility(View.VISIBLE);
            pollsList.setVisibility(View.VISIBLE);
            introLayout.setVisibility(View.INVISIBLE);
        }
    }


    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden before finishing, so it does not stay open over the
            // previous screen.
            CLUtility.setSoftInputVisible(DinBenDonListActivity.this, false);
            exit();
        }
    };


    final void exit() {
        finish();
    }


    private View.OnTouchListener createTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The button dims while pressed and returns to full opacity on release or cancel.
            // Returning false leaves the event unconsumed, so the click listener still fires.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.3f);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return false;
        }

    };


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandleKey = false;

        // Back is acted on at key-up and reported as handled. Every other key goes to the
        // superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                isHandleKey = true;
                break;

            default:
                break;
        }

        return isHandleKey ? true : super.onKeyUp(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(ChatMessage message, Map<String, String> parameters) {
            // Poll and topic vote events are handled for any group, because onTopicCasted checks
            // the topic's own group. Every other event must carry a groupId equal to this group's
            // id.
            boolean isHandled = false;

            String eventType = parameters.get("eventType");
            String groupIdStr = parameters.get("groupId");

            if (eventType.equals("bulletin.poll.option.casted") ||
                    eventType.equals("bulletin.poll.option.uncasted")) {
                onTopicCasted(parameters.get("topicId"));
                isHandled = true;
            } else if (eventType.equals("bulletin.topic.casted") ||
                    eventType.equals("bulletin.topic.uncasted")) {
                onTopicCasted(parameters.get("topicId"));
                isHandled = true;
            } else if (groupIdStr != null && Long.parseLong(groupIdStr) == group.groupId) {
                if (eventType.equals("bulletin.topic.created")) {
                    onTopicCreated(parameters.get("topicId"));
                } else if (eventType.equals("bulletin.topic.deleted")) {
                    onTopicDeleted(parameters.get("topicId"));
                } else if (eventType.equals("bulletin.post.created") ||
                        eventType.equals("bulletin.post.deleted")) {
                    onTopicUpdated(parameters.get("topicId"));
                } else if (eventType.equals("bulletin.topic.liked") ||
                        eventType.equals("bulletin.topic.unliked")) {
                    onTopicLiked(parameters.get("topicId"));
                } else if (eventType.equals("bulletin.topic.closed")) {
                    setTopicClosed(parameters.get("topicId"), true);
                } else if (eventType.equals("bulletin.topic.reopened")) {
                    setTopicClosed(parameters.get("topicId"), false);
                }
                // Every event of this group counts as handled
                isHandled = true;
            }
            return isHandled;
        }
    };
}
