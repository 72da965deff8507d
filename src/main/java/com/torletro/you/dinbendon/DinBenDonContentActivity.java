/*
 * Shows one group bulletin topic, usually a DinBenDon order poll, as a comment list whose header
 * holds the author, text, attachments, like and comment counts and the poll option rows, with a
 * chat input fragment below for posting comments. onCreate builds the header and the input from
 * the "intent_topic" and "Group" extras and registers on the EventBus, whose events later reload
 * options, topic and comments from the AppDataManager stores. Poll rows live in the parallel lists
 * pollOptions and optionViews, indexed by the position tagged on each row's child views. Tapping
 * options changes votes locally and shows the vote bar, whose visibility marks edit mode, and
 * castVotes sends each changed option with blocking requests. onDestroy cancels requests, tasks,
 * dialogs, audio playback and the event registration.
 */
package com.torletro.you.dinbendon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.Globals;
import com.torletro.you.SelectorDialog;
import com.torletro.you.SelectorListener;
import com.torletro.you.activity.chatdialog.ChatActionListener;
import com.torletro.you.activity.chatdialog.ChatInputFragment;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.chat.CommentAdapter;
import com.torletro.you.chat.UnreadCountManager;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.pages.photoimport.dialog.AlertHelper;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.utility.AudioPlayer;
import com.torletro.you.utility.AvatarLoader;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.FileDownloader;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.MediaUploadListener;
import com.torletro.you.utility.MediaUploader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the "intent_topic" (TopicObj) and "Group" extras; finish() always hands the current
 * topic back to the caller under "intent_topic" with RESULT_OK.
 */
public class DinBenDonContentActivity extends BaseFragmentActivity {
    static final String TAG = DinBenDonContentActivity.class.getSimpleName();

    /**
     * Pixel sizes are fixed once, when the class loads, from the application resources held by
     * Globals, so Globals must already have resources by then. For example, 214dp at a density of
     * 2.0 gives 428 px.
     */
    public static final int MAX_IMAGE_WIDTH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            214, Globals.getInstance().getResources().getDisplayMetrics()));
    /**
     * Height given to the attachment area when an audio attachment is shown; 60dp is 180 px at a
     * density of 3.0.
     */
    public static final int AUDIO_HEIGHT = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            60, Globals.getInstance().getResources().getDisplayMetrics()));
    /**
     * Side margin used for a lone attachment and subtracted twice from the screen width in
     * computeScaledSize; at a density of 3.0 it is 36 px.
     */
    public static final int ITEM_MARGIN = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            12, Globals.getInstance().getResources().getDisplayMetrics()));
    /**
     * Media of the photos shown in the header, in display order. It is static, so every instance
     * of this activity shares it, and showAttachments replaces it with a new list.
     */
    private static ArrayList<CloudMedia> photoItems = new ArrayList<>();
    /**
     * Compared with the number of attachments: exactly one attachment gets the full-width layout
     * of attachPhoto.
     */
    static int TYPE_SINGLE = 1, TYPE_MULTI = 2;

    private ImageView likeIconView;
    private TextView likeCountView;
    TextView commentCountView;
    LinearLayout pollOptionsLayout;

    ApiCallback likeCallback;
    private ApiCallback deleteCallback;
    ApiCallback topicCallback;
    ApiCallback closeCallback;
    ApiCallback notificationCallback;
    private LinearLayout clickingAreaLike, clickingAreaComment;

    /**
     * Replaced by the store's copy when loadTopic or loadTopicComment runs, so code must read this
     * field each time rather than keep its own reference.
     */
    TopicObj topic;
    MediaUploader mediaUploader;
    ChatInputFragment messageInput;
    SelectorDialog selectorDialog;
    GestureDetectorCompat gestureDetector;
    private TopicLoadTask topicLoadTask;
    ListView commentListView;
    Dialog moreDialog;
    ImageView audioOpView, audioStopView;
    TextView audioDurationView;
    LinearLayout voteBarLayout;
    public ImageView lastImageView;

    CommentAdapter commentAdapter;
    Group group;
    /**
     * Every request made by this screen goes through this client, and onDestroy cancels it.
     */
    ApiClient apiClient = null;
    ProgressDialog progressDialog;
    AudioPlayer audioPlayer = null;
    /**
     * Drives PlaybackTimerTask once a second during audio playback. onDestroy cancels it and sets
     * it to null, which is why startPlayback checks it before scheduling.
     */
    private Timer timer = new Timer();
    private PlaybackTimerTask playbackTimerTask;
    /**
     * downloadVoice overwrites downloadedVoicePath, and its download callback reads the field when
     * it runs, so the file that plays is the last path stored.
     */
    String downloadedVoicePath, draftText, audioDurationText;
    private TextView titleView;
    private View backButton;
    private View voteButton;
    private View cancelButton;
    private TextView closedWarningView;
    /**
     * Holds the icon and label views of the more dialog. They stay null until createMoreDialog
     * fills them, and the update*Icon methods return early while they are null.
     */
    private DialogViewHolder dialogViews = new DialogViewHolder(this);
    /**
     * Set only when setFocusMode is called with 1; until then it is null.
     */
    EditText commentEditText; //for DinBenDon
    private TextView pollClosedWarning; //for DinBenDon

    private OptionsLoadTask optionsLoadTask;
    private PollLoadTask pollLoadTask;

    /**
     * Window focus can change many times, so this makes onWindowFocusChanged start the options
     * load only once per activity.
     */
    private boolean loadingStarted; // For de-duplicating loading action
    /**
     * submitVotes starts a PollLoadTask only while this is false, and sets it to true when it
     * does.
     */
    boolean pollLoading; // For de-duplicating loading action
    /**
     * Set by loadTopic; once true, refreshTopicState also refreshes the more dialog's icons.
     */
    boolean editingTopic = false;

    /**
     * pollOptions and optionViews are parallel: index i in both is the same option, and every
     * clickable child of row i carries i as its tag.
     */
    List<PollOptionObj> pollOptions;
    List<View> optionViews;
    /**
     * Positions that were already selected when options were loaded from the store. castVotes also
     * sends these, so removing an earlier vote reaches the server as isVoted=false.
     */
    List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Each handler parses the id in event.data, reads fresh data from an AppDataManager store and
     * posts its view changes with runOnUiThread, so events may arrive on any thread. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void handleEvent(EventObj event) {
            switch (event.eventName) {
                case POLL_COMMENT_EDITED:
                case POLL_COMMENT_UPDATED:
                case POLL_OPT_UPDATED:
                    // loadPollOption drops these events while the vote bar is visible, so incoming
                    // updates do not overwrite choices that have not been sent.
                    loadPollOption(event.data);
                    break;
                case TOPIC_UPDATED:
                    loadTopic(event.topicId, event.data);
                    break;
                case COMMENT_ADDED:
                    loadComment(event.data);
                    break;
                case COMMENT_UPDATED:
                    loadTopicComment(event.topicId, event.data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the outcome of the MediaUploader that sendAttachment starts.
     */
    private MediaUploadListener uploadListener = new MediaUploadListener() {

        @Override
        public void onFail(String error) {
            // A failed upload only dismisses the progress dialog; the typed text stays in the
            // input.
            setLoadingState(false);
        }

        @Override
        public void onComplete(List<UploadResult> results) {
            // Each UploadResult becomes one JSON object in an array, and the array is posted as
            // the comment's "components" together with the current input text.
            JSONArray jsonResults = new JSONArray();
            for (UploadResult result : results) {
                jsonResults.put(result.toJson());
            }
            postComment(jsonResults.toString());
        }
    };

    private SelectorListener selectorListener = new SelectorListener() {

        @Override
        public void onSelectionAvailable(List<Friend> friends, List<Group> groups) {
        }

        @Override
        public void onSelectionCanceled() {
        }

    };

    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitVotes();
        }
    };

    /**
     * Hiding the bar first ends edit mode (isEditingVote turns false). loadPollOptions then
     * rebuilds every row from the store, which discards the selections and local vote counts that
     * onClickVote changed.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            voteBarLayout.setVisibility(View.GONE);
            // Reload the stored options to drop the unsent choices
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    loadPollOptions();
                }
            });
        }
    };

    View.OnClickListener photoClickListener = new DinBenDonContentActivity$2(this);

    private View.OnClickListener videoClickListener = new DinBenDonContentActivity$3(this);

    private View.OnClickListener audioPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the BulletinAttachment that showAttachments set. Nothing happens when the
            // media store has no entry for it; otherwise the file is downloaded under a name built
            // from refId and then played.
            BulletinAttachment attachment = (BulletinAttachment) v.getTag();
            CloudMedia media = AppDataManager.getMediaStore().findMedia(attachment.refId);
            if (media == null) {
                return;
            }
            downloadVoice(media.getLocalInfo().url, String.valueOf(attachment.refId));
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener audioStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "stop play audio file!");
            stopPlayback();
        }
    };

    /**
     * Only onSendClicked acts; every other input action is ignored on this screen.
     */
    private ChatActionListener inputListener = new ChatActionListener() {
        @Override
        public void onImportPhotoClick(View v) {
        }

        @Override
        public void onSendFileClick(View v) {
        }

        @Override
        public void onSendLocationClick(View v) {
        }

        @Override
        public void onSendInvitationClick(View v) {
        }

        @Override
        public void onTutorialShown() {
        }

        @Override
        public void onTutorialClosed() {
        }

        @Override
        public void onEmotionOpClick(View v) {
        }

        @Override
        public void onSendClicked(View v, String text, Boolean text_too_long, Boolean image) {
            // A text comment carries no attachment string, so postComment sends the input text
            // alone and returns early when that text is empty.
            postComment(null);
        }

        @Override
        public void onVoiceCommentSend(View v, String pathName, long duration, Group chatGroup) {
        }

        @Override
        public void onTypingTextComment(View v, String text) {
        }

        @Override
        public void onFinishTypingComment(View v) {
        }

        @Override
        public void onTakePhotoClick(View v) {
        }
    };

    /**
     * The dialog is built once and reused. The delete, result and report handlers dismiss it and
     * set it to null, so the next tap rebuilds it from the topic's current state.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moreDialog == null) {
                moreDialog = createMoreDialog(v);
            }
            moreDialog.show();
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so the description text view does not handle
            // it as well.
            showCopyConfirm();
            return true;
        }
    };

    // Like, mute and close/reopen change on the server first; the topic follows its answer.
    private View.OnClickListener likeClickListener = new DinBenDonContentActivity$10(this);

    private View.OnClickListener notificationClickListener = new DinBenDonContentActivity$29(this);

    private View.OnClickListener closeReopenClickListener = new DinBenDonContentActivity$30(this);

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation is a separate dialog, so it stays open after the more dialog is
            // closed below.
            showDeleteConfirm();
            if (moreDialog != null) {
                moreDialog.dismiss();
                moreDialog = null;
            }
        }
    };

    private View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moreDialog != null) {
                moreDialog.dismiss();
                moreDialog = null;
            }
            // The more dialog is closed and cleared before the result action runs, so a later tap
            // builds a new one.
            new DinBenDonContentActivity$32(DinBenDonContentActivity.this).onClick(v);
        }
    };

    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moreDialog != null) {
                moreDialog.dismiss();
                moreDialog = null;
            }
            // Same order as the result action: close and clear the more dialog, then run the
            // report action.
            new DinBenDonContentActivity$35(DinBenDonContentActivity.this).onClick(v);
        }
    };

    /**
     * All three flags are false, so the input is reset without unlocking, without clearing text by
     * force and without a full reset; the keyboard is then hidden.
     */
    final void resetInput() {
        boolean forceUnlock = false;
        boolean forceNoText = false;
        boolean forceResetEntireInput = false;
        messageInput.setInputState(forceUnlock, forceNoText, forceResetEntireInput);
        CLUtility.setKeyboardVisible(DinBenDonContentActivity.this, false);
    }

    /**
     * Reads the options on the calling thread, which may be a worker, and posts the rebuild of
     * every row to the main thread. The progress dialog from onWindowFocusChanged or submitVotes
     * is dismissed once the rows exist.
     */
    final void loadPollOptions() {
        pollOptions = AppDataManager.getPollOptionStore().loadOptions(topic.getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh list each time keeps optionViews indexed the same way as the newly
                // loaded pollOptions.
                optionViews = new ArrayList<>();
                pollOptionsLayout.removeAllViews();
                for (int i = 0; i < pollOptions.size(); i++) {
                    PollOptionObj option = pollOptions.get(i);
                    // For example, options loaded as selected [false, true, false] add position 1
                    // once; a repeat load does not add it again.
                    if (option.selected && !selectedPositions.contains(i)) {
                        selectedPositions.add(i);
                    }
                    View view = createOptionView(i, option);
                    optionViews.add(view);
                    pollOptionsLayout.addView(view);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The order of steps matters: addTopicHeader creates pollClosedWarning and clickingAreaLike,
     * closedWarningView and messageInput are set next, and only then can setInputClosed use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulletin_content);

        // Marks the shared Globals state as initialized when this screen is the first to run.
        if (!Globals.getInstance().isInitialized()) {
            Globals.getInstance().setInitialized(true);
        }
        backButton = findViewById(R.id.BulletinContentBackBtn);
        backButton.setOnClickListener(backClickListener);

        voteBarLayout = (LinearLayout) findViewById(R.id.voteBarLayout);
        voteButton = findViewById(R.id.voteBtn);
        voteButton.setOnClickListener(voteClickListener);
        cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(cancelClickListener);

        topic = (TopicObj) getIntent().getParcelableExtra("intent_topic");
        group = (Group)getIntent().getParcelableExtra("Group");
        // A DinBenDon topic in an unmoderated Community group hides the more button; its click
        // listener is still attached on the next line.
        if (topic.type.equals("DinBenDon") && group.type.equals("Community") && !group.moderated) {
            View moreBtn = findViewById(R.id.BulletinContentMoreBtn);
            moreBtn.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.BulletinContentMoreBtn).setOnClickListener(moreClickListener);
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });
        apiClient = new ApiClient(this);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        if (topic.type.equals("DinBenDon")) {
            titleView.setText("DinBenDon");
        }
        commentListView = (ListView) findViewById(R.id.BulletinCommentListView);
        if (topic.type.equals("DinBenDon")) {
            // With transcript mode disabled, adding comments does not scroll the list to the
            // bottom, so the poll header stays in view.
            commentListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        }
        commentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list takes focus away from the row EditTexts (focus mode 0) and
                // stops any audio. Returning false lets the list still scroll.
                setFocusMode(commentListView, 0);
                stopPlayback();
                return false;
            }
        });
        addTopicHeader();
        closedWarningView = (TextView) findViewById(R.id.textViewTopicClosedWarning);
        apiClient = new ApiClient(this);
        // The adapter starts empty; comments are added later through setComments, loadComment and
        // loadTopicComment. The last argument passes whether the topic is open.
        commentAdapter = new CommentAdapter(this, 0, new ArrayList<TopicCommentObj>(), apiClient, !topic.closed);
        commentListView.setAdapter(commentAdapter);
        // Registers the comment list for long-press context menus.
        registerForContextMenu(commentListView);

        // The input fragment is only created on a first start. On recreation the fragment manager
        // restores it under the tag "MessageInput", so only the listener of the new activity
        // instance has to be attached.
        if (savedInstanceState == null && group != null) {
            messageInput = new ChatInputFragment();
            Bundle args = new Bundle();
            args.putBoolean("enableChatPlus", true);
            args.putParcelable("Group", group);
            args.putBoolean("enableExtraOp", false);
            args.putBoolean("hideVoice4ImportPhoto", true);
            args.putBoolean("singleSelect4ImportPhoto", true);
            messageInput.setArguments(args);
            messageInput.setActionListener(inputListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.menuFragmentContainer, messageInput, "MessageInput")
                    .show(messageInput)
                    .commitAllowingStateLoss();
        } else {
            messageInput = (ChatInputFragment) getSupportFragmentManager().findFragmentByTag("MessageInput");
            messageInput.setActionListener(inputListener);
        }

        // Applies the topic's closed state now; refreshTopicState applies it again when the topic
        // changes.
        setInputClosed(topic.closed);

        selectorDialog = new SelectorDialog(this, R.style.FriendSelectorDialog);
        selectorDialog.setListener(selectorListener);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new InitTask(this));

        // Registered before loading starts, so updates that arrive while the topic loads are not
        // missed.
        EventBus.getInstance().register(eventListener);
        // Starts with the vote bar hidden, so the screen opens outside edit mode.
        refreshPollUi();
        loadTopicAsync();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only poll and poll-result topics load options. pollOptions being null means no load has
        // finished yet, and loadingStarted stops a second start while the first is running.
        if ((topic.isPollType() || topic.isPollResult()) && pollOptions == null && !loadingStarted) {
            loadingStarted = true;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
            optionsLoadTask = new OptionsLoadTask(this);
            optionsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * With 1, the chat input text gets focus and list rows may take focus after it. Any other
     * value makes the list take focus ahead of its rows, unless it already has focus. Mode 1 needs
     * the input fragment's view to exist.
     */
    public void setFocusMode(ListView list, int focusable) {
        if (focusable == 1) {
            commentEditText = (EditText) messageInput.getView().findViewById(R.id.chatInputText);
            list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            commentEditText.setFocusable(true);
            commentEditText.requestFocus();
        } else if (!list.isFocused()){
            list.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            list.requestFocus();
        }
    }

    /**
     * Builds the non-selectable list header from the topic: author avatar and name, title or poll
     * hints, description, time, counts, and the container for poll rows.
     */
    private void addTopicHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.topic_content, commentListView, false);
        commentListView.addHeaderView(headerView, null, false);
        showAttachments(topic.getAttachments());
        pollClosedWarning = (TextView)headerView.findViewById(R.id.textViewPollClosedWarning);
        ImageView contentAvatarView = (ImageView) headerView.findViewById(R.id.bulletin_content_avatar);
        TextView name = (TextView) headerView.findViewById(R.id.bulletin_content_text_name);
        String tag = String.valueOf(topic.getCreatorId());
        AvatarLoader.load(contentAvatarView, name, tag, apiClient, Globals.executor);
        // Poll topics hide the title; a multi-select poll also shows the "tick all that apply"
        // hint.
        if (!topic.isPollType() && !topic.isPollResult()) {
            TextView contentTitleView = (TextView) headerView.findViewById(R.id.bulletin_content_title_area);
            String header = topic.getTitle();
            contentTitleView.setText(header);
        } else {
            View title = headerView.findViewById(R.id.bulletin_content_title_area);
            title.setVisibility(View.GONE);
            if (topic.multiSelect) {
                headerView.findViewById(R.id.textViewTickAllThatApply).setVisibility(View.VISIBLE);
            }
        }
        // An empty description hides its text view. Otherwise links are made clickable and a long
        // press offers to copy.
        if (topic.getContent().isEmpty()) {
            headerView.findViewById(R.id.bulletin_content_text_area).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.bulletin_content_text_area).setVisibility(View.VISIBLE);
            TextView contentTextView = (TextView) headerView.findViewById(R.id.bulletin_content_text_area);
            String description = topic.getContent();
            contentTextView.setText(description);
            CLUtility.addLinks((TextView) headerView.findViewById(R.id.bulletin_content_text_area));
            headerView.findViewById(R.id.bulletin_content_text_area).setOnLongClickListener(longClickListener);
        }
        TextView contentTimeView = (TextView) headerView.findViewById(R.id.bulletin_content_time_area);
        // The topic's creation time is in milliseconds, as java.util.Date expects.
        contentTimeView.setText(CLUtility.formatDate(new Date(topic.getCreatedTime())));
        commentCountView = (TextView) headerView.findViewById(R.id.bulletin_content_text_comment_count);
        likeIconView = (ImageView) headerView.findViewById(R.id.bulletin_content_like_icon);
        likeCountView = (TextView) headerView.findViewById(R.id.bulletin_content_text_like_count);
        clickingAreaLike = (LinearLayout) headerView.findViewById(R.id.clicking_area_like);
        clickingAreaLike.setOnClickListener(likeClickListener);
        commentCountView.setText(getString(R.string.comment_D, Integer.valueOf(topic.getCommentCount())));
        // Must run after the like views above are found, since updateLikeView writes to them.
        updateLikeView();

        clickingAreaComment = (LinearLayout) headerView.findViewById(R.id.clicking_area_comment);
        clickingAreaComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the comment count area moves focus to the chat input.
                setFocusMode(commentListView, 1);
            }
        });

        /* for pollOptionsLayout list */
        pollOptionsLayout = (LinearLayout)headerView.findViewById(R.id.linearLayoutPollOptions);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs every time the screen leaves the foreground, so the topic's unread count is cleared
        // even if the user returns later.
        UnreadCountManager.getInstance().clearUnread(topic.getId());
    }

    @Override
    public void onDestroy() {
        // Shown dialogs are dismissed before the window goes away, so none is left attached to a
        // finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (moreDialog != null && moreDialog.isShowing()) {
            moreDialog.dismiss();
        }

        DialogUtils.safeDismiss(selectorDialog);

        if (topicLoadTask != null) {
            topicLoadTask.cancel();
            topicLoadTask = null;
        }

        if (apiClient != null) {
            apiClient.cancel();
        }

        if (pollLoadTask != null) {
            // false lets a running PollLoadTask finish its current step without being interrupted.
            pollLoadTask.cancel(false);
        }
        stopPlayback();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Releases the topic held by BulletinManager, then unregisters the listener so no further
        // events reach the views of this finished screen.
        BulletinManager.clearTopic(topic.getId());
        EventBus.getInstance().unregister(eventListener);
        super.onDestroy();
    }

    /**
     * Must run on the main thread because it commits fragment transactions. Closing hides the
     * input, shows the matching warning (the poll warning for DinBenDon, the general one
     * otherwise) and disables likes. Opening reverses this, and INVISIBLE keeps the warning's
     * space in the layout.
     */
    void setInputClosed(boolean closed) {
        if (closed) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(messageInput)
                    .commitAllowingStateLoss();

            if (topic.type.equals("DinBenDon")) {
                pollClosedWarning.setVisibility(View.VISIBLE);
            } else {
                closedWarningView.setVisibility(View.VISIBLE);
            }
            clickingAreaLike.setClickable(false);
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(messageInput)
                    .commitAllowingStateLoss();
            if (topic.type.equals("DinBenDon")) {
                pollClosedWarning.setVisibility(View.INVISIBLE);
            } else {
                closedWarningView.setVisibility(View.INVISIBLE);
            }
            clickingAreaLike.setClickable(true);
        }
    }

    /**
     * Groups other than Small or moderated Community get the general layout with notification,
     * report and result actions. The others get the admin layout, which adds close/reopen and
     * delete. group is only set in onCreate, so every rebuild takes the same branch.
     */
    private Dialog createMoreDialog(View anchor) {
        Dialog dialog = new Dialog(this, R.style.FriendSelectorDialog);
        if (!group.type.equals("Small") && !(group.type.equals("Community") && group.moderated)) {
            dialog.setContentView(R.layout.dialog_topic_options_general);
            dialog.findViewById(R.id.enable_disable_notification_area).setOnClickListener(notificationClickListener);
            dialog.findViewById(R.id.clicking_area_report_to_admin).setOnClickListener(reportClickListener);
            dialogViews.notificationImage = (ImageView) dialog.findViewById(R.id.enable_disable_NotificationImage);
            dialogViews.notificationText = (TextView) dialog.findViewById(R.id.enable_disable_NotificationText);
            dialog.findViewById(R.id.clicking_area_result_topic).setOnClickListener(resultClickListener);

            // The dialog starts with the notification label matching the topic's current mute
            // state.
            updateNotificationIcon(topic.notificationMuted);
        } else {
            dialog.setContentView(R.layout.dialog_dinbendon_options_admin);
            dialog.findViewById(R.id.clicking_area_close_reopen_topic).setOnClickListener(closeReopenClickListener);
            dialog.findViewById(R.id.deleteTopicArea).setOnClickListener(deleteClickListener);
            dialogViews.notificationImage = (ImageView) dialog.findViewById(R.id.enable_disable_NotificationImage);
            dialogViews.stickImage = (ImageView) dialog.findViewById(R.id.image_stick_unstick);
            dialogViews.closeImage = (ImageView) dialog.findViewById(R.id.image_close_reopen_topic);
            dialogViews.notificationText = (TextView) dialog.findViewById(R.id.enable_disable_NotificationText);
            dialogViews.stickText = (TextView) dialog.findViewById(R.id.text_stick_unstick);
            dialogViews.closeText = (TextView) dialog.findViewById(R.id.text_close_reopen_topic);
            dialog.findViewById(R.id.clicking_area_result_topic).setOnClickListener(resultClickListener);

            updateNotificationIcon(topic.notificationMuted);
            updateStickIcon(topic.isStuck());
            // The admin icons start from the topic's current stuck and closed states.
            updateCloseIcon(topic.isClosedState());
        }
        positionDialog(anchor, dialog);
        return dialog;
    }

    /**
     * The label shows the action a tap performs: a muted topic offers to get notifications again,
     * and an unmuted one offers to stop them.
     */
    void updateNotificationIcon(boolean mute) {
        if (dialogViews.notificationImage == null || dialogViews.notificationText == null)
            return;
        if (mute) {
            dialogViews.notificationImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_get_notifications));
            dialogViews.notificationText.setText(R.string.bulletin_more_dialog_get_notifications);
        } else {
            dialogViews.notificationImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_stop_notifications));
            dialogViews.notificationText.setText(R.string.bulletin_more_dialog_stop_notifications);
        }
    }

    private void updateStickIcon(boolean stuck) {
        if (dialogViews.stickImage == null || dialogViews.stickText == null)
            return;
        if (stuck) {
            dialogViews.stickImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_unstick));
            dialogViews.stickText.setText(R.string.bulletin_more_dialog_unstick);
        } else {
            dialogViews.stickImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_stick_on_top));
            dialogViews.stickText.setText(R.string.bulletin_more_dialog_stick_on_top);
        }
    }

    /**
     * A closed topic offers to reopen. An open one offers to close, and the label says "topic" or
     * "poll" depending on topic.isTopicKind().
     */
    void updateCloseIcon(boolean isClosed) {
        if (dialogViews.closeImage == null || dialogViews.closeText == null)
            return;
        if (isClosed) {
            dialogViews.closeImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_reopen));
            dialogViews.closeText.setText(R.string.bulletin_more_dialog_reopen);
        } else {
            int label = topic.isTopicKind() ? R.string.bulletin_more_dialog_close_topic : R.string.close_the_poll;
            dialogViews.closeImage.setImageDrawable(getResources().getDrawable(R.drawable.bulletin_icons_close_topic));
            dialogViews.closeText.setText(label);
        }
    }

    /**
     * Anchors the dialog at the top right, as wide as the screen, with its top placed just below
     * the anchor.
     */
    private void positionDialog(View anchor, Dialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int y = (anchor == null) ? 0 : computeDialogY(anchor);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = y;
        params.width = displayMetrics.widthPixels;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * The anchor's screen top, minus the status bar, plus its height, minus 8dp. For example, top
     * 100 px, status bar 75 px, height 150 px and density 3.0 give 100 - 75 + 150 - 24 = 151.
     */
    private int computeDialogY(View anchor) {
        if (anchor == null)
            return 0;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int extraOffset = - (int)( 8 * displayMetrics.density );
        return location[1] - CLUtility.getStatusBarHeight(this) + anchor.getHeight() + extraOffset;
    }

    private String getCommentText() {
        return messageInput.getInputText();
    }

    /**
     * The progress dialog is shown on every call. The task starts only while pollLoading is false,
     * and it runs on Globals.executor.
     */
    public void submitVotes() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        if (!pollLoading) {
            pollLoading = true;
            pollLoadTask = new PollLoadTask(this);
            pollLoadTask.executeOnExecutor(Globals.executor, new Void[0]);
        }
    }

    /**
     * Returns early when there is neither input text nor an attachment string. createPost is sent
     * asynchronously, and onCommentPosted runs at once without waiting for the answer. The list
     * itself only gains the comment through loadComment or loadTopicComment.
     */
    private void postComment(String attachmentStr) {
        String commentText = getCommentText();
        if ((commentText == null || commentText.isEmpty()) && attachmentStr == null) {
            Log.d(TAG, "No comment data");
            return;
        }
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("topicId", String.valueOf(topic.getId())));
        params.add(new RequestParam("description", commentText));
        if (attachmentStr != null) {
            params.add(new RequestParam("components", attachmentStr));
        }
        apiClient.request("groupbulletin", "createPost", params, new ApiCallback() {
            @Override
            public void onFail(VolleyError error) {
                Log.d(TAG, "Failed to sync commentObj data" + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetInput();
                    }
                });
            }

            @Override
            public void onComplete(String response) {
            }
        });
        onCommentPosted();
    }

    /**
     * Inflates one option row and keeps its PollOptionViewHolder as the row's tag for
     * bindPollOption. The position tags on the child views let the click handlers find the option
     * in pollOptions and the row in optionViews.
     */
    private View createOptionView(int position, PollOptionObj option) {
        View view = getLayoutInflater().inflate(R.layout.dinbendon_options_list_item, pollOptionsLayout, false);
        final PollOptionViewHolder holder = new PollOptionViewHolder(this, view, R.id.imageViewVote,
                R.id.textViewDescription, R.id.textViewVotesCount, R.id.imageViewMore, R.id.relativeLayoutInfo,
                R.id.extraLayoutInfo, R.id.imageMemberView, R.id.InfoUpdateImage, R.id.extarcomment,
                R.id.extarcommentEdit, R.id.extraEditInfo);
        view.setTag(holder);
        holder.voteView.setTag(Integer.valueOf(position));
        holder.moreView.setTag(Integer.valueOf(position));
        holder.infoLayout.setTag(Integer.valueOf(position));
        holder.extraLayoutInfo.setTag(Integer.valueOf(position));
        holder.infoUpdateImage.setTag(Integer.valueOf(position));
        holder.commentEdit.setTag(Integer.valueOf(position));
        bindPollOption(view, option, false);
        bindVoterAvatar(holder, option);
        holder.voteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickVote(v);
            }
        });
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMoreOption(v);
            }
        });
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the option's text area acts like tapping its vote icon.
                onClickVote(holder.voteView);
            }
        });
        holder.extraLayoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPollComment(v);
            }
        });
        holder.commentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a row's comment field enters edit mode by showing the vote bar.
                // Returning false lets the EditText still take focus and open the keyboard.
                if (!isEditingVote()) {
                    voteBarLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Only for an open topic and a selected option: toggles the option's comment panel and flips
     * the arrow icon. holder.moreExpanded records the current state.
     */
    private void onClickMoreOption(View v) {
        if (!topic.closed) {
            int position = (Integer) v.getTag();
            PollOptionObj option = pollOptions.get(position);
            PollOptionViewHolder holder = (PollOptionViewHolder) optionViews.get(position).getTag();
            Log.d(TAG, "[onClickMoreOption] viewHolderPollOption.mClickMore = " + holder.moreExpanded);
            if (!topic.closed && option.selected) {
                if (!holder.moreExpanded) {
                    holder.moreExpanded = true;
                    holder.extraLayoutInfo.setVisibility(View.VISIBLE);
                    holder.moreView.setImageResource(R.drawable.icon_expand_up);
                } else {
                    holder.moreExpanded = false;
                    holder.extraLayoutInfo.setVisibility(View.GONE);
                    holder.moreView.setImageResource(R.drawable.icon_expand_down);
                }
            }
        }
    }

    /**
     * Outside edit mode, a tap opens the row's comment editor, shows the vote bar and collapses
     * the chat input. Inside edit mode, it copies the edited text into the shown comment and
     * switches between showing that text and editing it.
     */
    private void onClickPollComment(View v) {
        if (!topic.closed) {
            int position = (Integer) v.getTag();
            PollOptionViewHolder holder = (PollOptionViewHolder) optionViews.get(position).getTag();
            Log.d(TAG, "[onClickPollComment] isEditingVote() = " + isEditingVote());
            if (isEditingVote()) {
                String editText = holder.commentEdit.getText().toString();
                String comment = editText == null || editText.isEmpty() ? "" : editText;
                holder.commentText.setText(comment);
                if (holder.commentEditing) {
                    holder.commentText.setVisibility(View.VISIBLE);
                    holder.extraEditInfo.setVisibility(View.INVISIBLE);
                    holder.commentEditing = false;
                } else {
                    holder.commentText.setVisibility(View.INVISIBLE);
                    holder.extraEditInfo.setVisibility(View.VISIBLE);
                    holder.commentEditing = true;
                }
            } else {
                holder.commentText.setVisibility(View.INVISIBLE);
                holder.extraEditInfo.setVisibility(View.VISIBLE);
                holder.commentEditing = true;
                voteBarLayout.setVisibility(View.VISIBLE);
                messageInput.collapse();
            }
        }
    }

    /**
     * Toggles the tapped option only on screen and in the local option objects; nothing reaches
     * the server until the votes are sent. Showing the vote bar here blocks option update events
     * and makes the back button ask before leaving.
     */
    private void onClickVote(View v) {
        if (!topic.closed) {
            int position = (Integer) v.getTag();
            PollOptionViewHolder holder = (PollOptionViewHolder) optionViews.get(position).getTag();
            boolean selected = !holder.voteView.isSelected();
            if (selected) {
                holder.extraLayoutInfo.setVisibility(View.VISIBLE);
                holder.moreView.setVisibility(View.VISIBLE);
                holder.moreView.setImageResource(R.drawable.icon_expand_up);
                holder.commentText.setVisibility(View.INVISIBLE);
                holder.extraEditInfo.setVisibility(View.VISIBLE);
            } else {
                holder.extraLayoutInfo.setVisibility(View.GONE);
                holder.moreView.setVisibility(View.INVISIBLE);
                holder.moreView.setImageResource(R.drawable.icon_expand_down);
            }
            v.setSelected(selected);
            if (!isEditingVote()) {
                voteBarLayout.setVisibility(View.VISIBLE);
            }
            // In multi-select, only the tapped option's count changes. Its row is not rebound,
            // because v.setSelected above already updated the icon.
            if (topic.multiSelect) {
                PollOptionObj option = pollOptions.get(position);
                option.selected = selected;
                if (option.selected) {
                    option.voteCount++;
                } else {
                    option.voteCount--;
                }
            } else {
                // Single choice: unselect every other option
                for (int i = 0; i < pollOptions.size(); i++) {
                    // Example: counts [3, 5, 0] with option 1 selected, and option 0 is tapped.
                    // Option 0 becomes selected with 4, option 1 drops to 4 and is unselected, and
                    // option 2 stays at 0. Every row is then rebound from its option.
                    View optionView = optionViews.get(i);
                    PollOptionObj option = pollOptions.get(i);
                    if (i == position) {
                        option.selected = selected;
                        if (option.selected) {
                            option.voteCount++;
                        } else {
                            option.voteCount--;
                        }
                    } else {
                        if (option.selected) {
                            option.voteCount--;
                        }
                        option.selected = false;
                    }
                    bindPollOption(optionView, option, false);
                }
            }
        }
    }

    /**
     * Shows the avatar of the user in the last entry of the option's comments JSON, taken from the
     * friend store or else fetched. An empty array makes getJSONObject(-1) throw the caught
     * JSONException, and the avatar is left as it was. Options with no votes hide it.
     */
    private void bindVoterAvatar(PollOptionViewHolder holder, PollOptionObj option) {
        if (option.voteCount > 0) {
            if (option.comments != null) {
                try {
                    JSONArray comments = new JSONArray(option.comments);
                    String userId = comments.getJSONObject(comments.length() - 1).getString("userId");
                    Friend friend = AppDataManager.getFriendStore().findFriend(userId);
                    if (friend == null) {
                        loadVoterAvatar(holder, userId);
                    } else {
                        holder.memberAvatar.setVisibility(View.VISIBLE);
                        LoadImageUtils.loadAvatar(this, friend, holder.memberAvatar);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            holder.memberAvatar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queries on Globals.executor and keeps the user in the friend store, for the result screen.
     * The avatar is shown on the main thread only when a friend comes back.
     */
    private void loadVoterAvatar(final PollOptionViewHolder holder, final String userId) {
        new AsyncTask<Void, Void, Friend>() {
            @Override
            protected Friend doInBackground(Void... params) {
                // A blocking lookup, so it runs on the executor's thread; the avatar is bound in
                // onPostExecute on the main thread.
                return apiClient.getFriend(userId);
            }

            @Override
            protected void onPostExecute(Friend friend) {
                if (friend != null) {
                    holder.memberAvatar.setVisibility(View.VISIBLE);
                    LoadImageUtils.loadAvatar(DinBenDonContentActivity.this, friend, holder.memberAvatar);
                }
            }
        }.executeOnExecutor(Globals.executor, new Void[0]);
    }

    /**
     * Fills one row from its option: description, "N Orders" (highlighted when N > 0), my own
     * comment and the panel state. On a closed topic the vote icon mirrors option.selected and the
     * more arrow is disabled. When keepSelection is true, the vote icon on an open topic keeps the
     * state the user set.
     */
    final void bindPollOption(View view, PollOptionObj option, boolean keepSelection) {
        PollOptionViewHolder holder = (PollOptionViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        holder.descriptionText.setText(option.description);
        String countText = option.voteCount + " Orders";
        holder.voteCountText.setText(countText);
        int colorId = option.voteCount > 0 ? R.color.text_highlighted : R.color.text_normal;
        holder.voteCountText.setTextColor(getResources().getColor(colorId));
        if (option.selected) {
            // getMyComment returns "" when the user has no comment, so a selected option is always
            // expanded, and an empty comment leaves the text fields as they were.
            String comment = getMyComment(option);
            if (comment != null) {
                if (!comment.isEmpty()) {
                    holder.commentText.setText(comment);
                    holder.commentEdit.setText(comment);
                }
                holder.moreExpanded = true;
                holder.extraLayoutInfo.setVisibility(View.VISIBLE);
                holder.moreView.setImageResource(R.drawable.icon_expand_up);
            }
            holder.moreView.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.INVISIBLE);
            holder.extraLayoutInfo.setVisibility(View.GONE);
            holder.extraEditInfo.setVisibility(View.GONE);
        }
        if (topic.closed) {
            holder.voteView.setSelected(option.selected);
            holder.commentText.setVisibility(View.VISIBLE);
            if (option.selected) {
                holder.extraEditInfo.setVisibility(View.INVISIBLE);
            }
            holder.commentEditing = false;
            holder.moreView.setEnabled(false);
        } else {
            holder.voteView.setEnabled(true);
            holder.moreView.setEnabled(true);
            if (!keepSelection) {
                holder.voteView.setSelected(option.selected);
            }
        }
    }

    /**
     * Returns the "comment" of the first entry whose "userId" equals the registered user id as a
     * string, or "" if there is none. Malformed JSON or a missing key also gives "". For example,
     * [{"userId":"7","comment":"no rice"}] returns "no rice" when the user id is 7.
     */
    private String getMyComment(PollOptionObj option) {
        String comment = "";
        Log.d(TAG, "[DinBenDon] getOptionComment comment = " + option.comments);
        if (option.comments != null) {
            try {
                JSONArray comments = new JSONArray(option.comments);
                Log.d(TAG, "[DinBenDon] getOptionComment commentJArr.toString()=" + comments.toString());
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject item = comments.getJSONObject(i);
                    String userId = item.getString("userId");
                    if (userId != null && userId.equals(String.valueOf(Globals.getInstance().getRegisteredUserId()))) {
                        comment = item.getString("comment");
                        Log.d(TAG, "[DinBenDon] sComment=" + comment);
                        return comment;
                    }
                }
                return comment;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return comment;
    }

    /**
     * updateOptionComment is called on the current thread, here castVotes' worker thread, and the
     * shown comment text only changes on the main thread when that call reports success.
     */
    private void sendOptionComment(View view, PollOptionObj option) {
        final PollOptionViewHolder holder = (PollOptionViewHolder) view.getTag();
        String text = holder.commentEdit.getText().toString();
        if (text == null || text.isEmpty()) {
            text = "";
        }
        final String comment = text;
        if (apiClient.updateOptionComment(option.id, comment)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.commentText.setText(comment);
                }
            });
        }
    }

    /**
     * Blocking; must run off the main thread. Sends castVote for each option that is selected on
     * screen or was selected when loaded, and stops at the first failure: no status, 403 (marks
     * the topic closed) or any other non-200. Options already sent stay sent. Example: loaded with
     * option 1 selected, now option 2 selected, so it sends 1=false and 2=true and skips 0.
     */
    final boolean castVotes() {
        int count = pollOptions.size();
        for (int i = 0; i < count; i++) {
            PollOptionObj option = pollOptions.get(i);
            View view = optionViews.get(i);
            boolean selected = ((PollOptionViewHolder) view.getTag()).voteView.isSelected();
            if (selected || selectedPositions.contains(i)) {
                List<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("token", Globals.getInstance().getToken()));
                params.add(new RequestParam("optionId", String.valueOf(option.id)));
                params.add(new RequestParam("isVoted", selected ? "true" : "false"));
                String statusCode = (String) apiClient.requestSync("groupbulletin", "castVote", params).first;
                if (statusCode == null) {
                    Log.d(TAG, "Response is null");
                    return false;
                }
                if (statusCode.equals("403")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topic.closed = true;
                            setInputClosed(true);
                        }
                    });
                    return false;
                }
                if (!statusCode.equals("200")) {
                    Log.d(TAG, "statusCode=" + statusCode);
                    return false;
                }
                if (statusCode.equals("200") && selected) {
                    // The option's comment is only sent for an option that is now voted.
                    sendOptionComment(view, option);
                }
                // The new selection is kept locally and only the "isVoted" field is written back
                // to the option store.
                option.selected = selected;
                List<String> fields = new ArrayList<>();
                fields.add("isVoted");
                AppDataManager.getPollOptionStore().updateOption(option.id, option, fields);
            }
        }
        return true;
    }

    /**
     * Posts to the main thread, so it may be called from a worker. Hiding the vote bar ends edit
     * mode.
     */
    final void refreshPollUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voteBarLayout.setVisibility(View.GONE);
                updateLikeView();
            }
        });
    }

    /**
     * Replaces all comments in the adapter. It calls notifyDataSetChanged, so it must run on the
     * main thread.
     */
    void setComments(List<TopicCommentObj> comments) {
        commentAdapter.setItems(comments);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Image items with a local path are first copied through their JSON form with a new timestamp.
     * The upload mode is then chosen: by URL when there is one, by name with the user's name and
     * the item's media type otherwise, or a plain upload. Results come back through
     * uploadListener.
     */
    private void sendAttachment(String mediaType, Object attachedObj) {
        if (mediaType == null || mediaType.isEmpty() || attachedObj == null) {
            return;
        }
        if (mediaUploader == null) {
            mediaUploader = new MediaUploader();
            mediaUploader.setListener(uploadListener);
        }
        if (attachedObj instanceof ImageItem) {
            ImageItem origItem = (ImageItem)attachedObj;
            ImageItem attachedItem = origItem;
            if (origItem != null && origItem.getLocalPath() != null && !origItem.getLocalPath().isEmpty()) {
                try {
                    attachedItem = new ImageItem(new JSONObject(origItem.toJson()));
                    attachedItem.setTimestamp(CLUtility.getNowTime());
                    attachedItem.setLocalPath(origItem.getLocalPath());
                } catch (JSONException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
            if (attachedItem != null && attachedItem.getUrl() != null && !attachedItem.getUrl().isEmpty()) {
                mediaUploader.upload(mediaType, attachedItem, null, null ,attachedItem.getUrl(), "0");
            } else if (attachedItem != null && attachedItem.getName() != null && !attachedItem.getName().isEmpty()) {
                UserInfo user = CLUtility.getUserInfo(this);
                mediaUploader.upload(mediaType, attachedItem, user.name, attachedItem.getName(), null, attachedItem.getMediaType());
            } else {
                mediaUploader.upload(mediaType, attachedItem, null, null, null, "0");
            }
        } else if (attachedObj instanceof AudioItem) {
            AudioItem audio = (AudioItem)attachedObj;
            mediaUploader.uploadAudio(mediaType, audio.getPath(), audio.getDuration());
        } else if (attachedObj instanceof VideoItem) {
            mediaUploader.uploadVideo(mediaType, (VideoItem) attachedObj);
        }

        // No progress dialog is shown while the selector dialog is open.
        if (!selectorDialog.isShowing() && this != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(DinBenDonContentActivity.this, "", getString(R.string.loading), true);
                }
            });
        }
        mediaUploader.startUpload();
        mediaUploader.release();
    }

    /**
     * Resets the input and refreshes the comment list and like view on the main thread, so callers
     * on any thread may use it.
     */
    final void onCommentPosted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetInput();
                refreshUi();
            }
        });
    }

    /**
     * Any earlier task is cancelled before the field is replaced. Errors from building or
     * submitting the task are logged and swallowed.
     */
    private void loadTopicAsync() {
        Log.d(TAG, "[getTopicAsync] in");
        try {
            if (topicLoadTask != null) {
                topicLoadTask.cancel();
            }
            topicLoadTask = new TopicLoadTask(this, String.valueOf(topic.getId()));
            Globals.executor.execute(topicLoadTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[getAlbumAsync] out");
    }

    @Override
    public void onBackPressed() {
        // In edit mode, leaving asks first: "abandon" finishes and drops the unsent votes, and
        // "cancel" keeps the screen open.
        if (isEditingVote()) {
            AlertHelper.show(this,
                    R.string.abandon,
                    R.string.bulletin_topic_ask_abandon_change,
                    R.string.abandon,
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
        } else {
            finish();
        }
    }

    // Send intent to update caller
    @Override
    public void finish() {
        Intent intentReturn = new Intent();
        // Every way of finishing, including after a successful delete, returns the current topic
        // object to the caller.
        intentReturn.putExtra("intent_topic", (Parcelable) topic);
        setResult(RESULT_OK, intentReturn);
        super.finish();
    }

    /**
     * Vote bar visibility is the only record of edit mode. Vote taps and comment edits show the
     * bar; the cancel button and refreshPollUi hide it.
     */
    final boolean isEditingVote() {
        return voteBarLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Computes round(MAX_IMAGE_WIDTH / opHeight * opWidth) and returns it as first, with
     * MAX_IMAGE_WIDTH as second. For example, 428 and an 800x600 photo give (571, 428). A zero
     * height makes the float division infinite, and Math.round turns that into Integer.MAX_VALUE.
     */
    private Pair<Integer, Integer> computeImageSize(int opWidth, int opHeight) {
        int retWidth = MAX_IMAGE_WIDTH;
        int retHeight = Math.round((float) MAX_IMAGE_WIDTH / opHeight * opWidth);
        return Pair.create(retHeight, retWidth);
    }

    /**
     * Width is the screen width minus both margins, and height keeps the photo's aspect ratio. For
     * example, 1080 - 2*36 = 1008, and a 2000x1500 photo gives 1008/2000*1500 = 756. A zero width
     * gives Integer.MAX_VALUE as the height.
     */
    private Pair<Integer, Integer> computeScaledSize(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int maxWidth = metrics.widthPixels - ITEM_MARGIN * 2;
        return Pair.create(maxWidth, Math.round((float) maxWidth / width * height));
    }

    /**
     * Adds one view per attachment to the header's attachment area. Photos missing from the media
     * store are skipped. A lone attachment goes through attachPhoto; with several, each photo is
     * sized by computeImageSize. Audio, video and sticker attachments get their own inflated
     * views.
     */
    private void showAttachments(List<BulletinAttachment> components) {
        LinearLayout attachmentArea = (LinearLayout) findViewById(R.id.bulletin_content_scrollview_content);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginRight = (int) Globals.getInstance().getResources().getDimension(R.dimen.bulletin_content_scrollview_item_margin_left);
        margins.setMargins(marginRight, 0, marginRight, 0);
        photoItems = new ArrayList<>();
        for (BulletinAttachment topicAttachment : components) {
            if (topicAttachment.type.equals("Photo")) {
                ImageView imageView = new ImageView(this);
                CloudMedia photo = AppDataManager.getMediaStore().findMedia(topicAttachment.refId);
                if (photo == null) {
                    continue;
                }
                // components.size() counts attachments of every type, so a photo that comes with
                // an audio clip is laid out with the multi-attachment sizes.
                if (components.size() == TYPE_SINGLE) {
                    attachPhoto(topicAttachment, photo, imageView, attachmentArea);
                } else {
                    Pair<Integer, Integer> imageSize = computeImageSize(photo.getWidth(), photo.getHeight());
                    LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(imageSize.first, imageSize.second);
                    imgLayoutParams.setMargins(marginRight, 0, marginRight, 0);
                    LoadImageUtils.loadMedia(photo, imageView, false);

                    imageView.setLayoutParams(imgLayoutParams);
                    attachmentArea.addView(imageView);
                    imageView.setTag(topicAttachment);
                    imageView.setOnClickListener(photoClickListener);
                    photoItems.add(photo);
                }
            } else if (topicAttachment.type.equals("Audio")) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        AUDIO_HEIGHT);
                // The attachment area's layout params are replaced with a fixed AUDIO_HEIGHT.
                attachmentArea.setLayoutParams(params);
                View viewWrapper = getLayoutInflater().inflate(R.layout.view_item_bulletin_create_topic_audio, attachmentArea, false);
                viewWrapper.findViewById(R.id.delete).setVisibility(View.GONE);
                attachmentArea.addView(viewWrapper);
                // The audio views are stored in fields, so with several audio attachments the
                // fields point to the last one.
                audioOpView = (ImageView) viewWrapper.findViewById(R.id.ChatMessageAudioOpView);
                audioStopView = (ImageView) viewWrapper.findViewById(R.id.ChatMessageStopView);
                audioDurationView = (TextView) viewWrapper.findViewById(R.id.ChatMessageAudioDuration);
                audioOpView.setTag(topicAttachment);
                audioStopView.setTag(topicAttachment);

                audioStopView.setOnClickListener(audioStopClickListener);
                audioOpView.setOnClickListener(audioPlayClickListener);
                CloudMedia audio = AppDataManager.getMediaStore().findMedia(topicAttachment.refId);
                if (audio != null) {
                    audioDurationText = CLUtility.formatDuration(audio.getThumbInfo().duration);
                    audioDurationView.setText(audioDurationText);
                }
            } else if (topicAttachment.type.equals("Video")) {
                View viewWrapper = getLayoutInflater().inflate(R.layout.view_item_bulletin_create_topic_video, attachmentArea, false);
                viewWrapper.findViewById(R.id.delete).setVisibility(View.GONE);
                CloudMedia video = AppDataManager.getMediaStore().findMedia(topicAttachment.refId);
                viewWrapper.setTag(topicAttachment);

                viewWrapper.setOnClickListener(videoClickListener);

                ImageView videoThumb = (ImageView) viewWrapper.findViewById(R.id.ChatMessageContentPhotoView);
                if (video != null) {
                    LoadImageUtils.loadMedia(video, videoThumb, false);
                }
                attachmentArea.addView(viewWrapper);
            } else if (topicAttachment.type.equals("Sticker")) {
                View viewWrapper = getLayoutInflater().inflate(R.layout.view_item_bulletin_create_topic_sticker, attachmentArea, false);
                viewWrapper.findViewById(R.id.delete).setVisibility(View.GONE);
                attachmentArea.addView(viewWrapper);
                StickerObj sticker = AppDataManager.getStickerStore().findSticker(topicAttachment.refId);
                if (sticker == null) {
                    // A sticker missing from the sticker store leaves its view empty and triggers
                    // reloadTopic.
                    reloadTopic(topic);
                } else {
                    ImageView stickerImage = (ImageView) viewWrapper.findViewById(R.id.ChatMessageContentStickerView);
                    LoadImageUtils.loadSticker(this, sticker, stickerImage);
                }
            }
        }
        // The scroll view only appears when there is at least one attachment. A lone attachment
        // also gets ITEM_MARGIN on both sides.
        if (components.size() > 0) {
            View parent = findViewById(R.id.bulletin_content_area_scrollview);
            if (components.size() == TYPE_SINGLE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)parent.getLayoutParams();
                layoutParams.setMargins(ITEM_MARGIN, 0,ITEM_MARGIN, 0);
            }
            parent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loading order: the photo's local file if it exists, else the image loader's cached thumbnail
     * file, else the full URL through the image loader, falling back to the thumbnail on failure.
     * The view is then sized to the screen width with the photo's aspect ratio and center-cropped.
     */
    private void attachPhoto (BulletinAttachment topicAttachment, final CloudMedia photo, ImageView imageView, LinearLayout attachmentArea) {
        // A null local path is replaced before new File is called, because that constructor throws
        // on null.
        String path = photo.getLocalInfo().localPath != null ? photo.getLocalInfo().localPath : "";
        File image = new File(path);
        File file = image.exists() ? image : LoadImageUtils.getCachedFile(photo.getThumbInfo().url);
        if (file != null && file.exists()) {
            LoadImageUtils.loadFromFile(file.getAbsolutePath(), imageView);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(Globals.displayOptions)
                    .build();
            String imagePath = photo.getLocalInfo().url;
            // The failure callback loads into lastImageView, which is the view most recently
            // loaded this way.
            lastImageView = imageView;
            ImageLoader.getInstance().displayImage(imagePath, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadImageWithDrawable(lastImageView, photo, null, false);
                }
            });
        }
        Pair<Integer, Integer> imageSize = computeScaledSize(photo.getWidth(), photo.getHeight());
        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(imageSize.first, imageSize.second);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(imgLayoutParams);
        imageView.setTag(topicAttachment);
        imageView.setOnClickListener(photoClickListener);
        attachmentArea.addView(imageView);
        photoItems.add(photo);
    }

    /**
     * Shows the thumbnail URL, with the given drawable as the placeholder while it loads, and
     * replaces the view's tag with that URL. Any exception, such as missing thumbnail info, is
     * printed and ignored.
     */
    private void loadImageWithDrawable(ImageView imageView, CloudMedia cloudPhoto, Drawable drawable, boolean hint) {
        try {
            String imageUrl = cloudPhoto.getThumbInfo().url;
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(Globals.displayOptions)
                    .showImageOnLoading(drawable)
                    .build();
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener() {
            });
            imageView.setTag(imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful deleteTopic closes the progress dialog and finishes the screen, returning the
     * topic. A failure only closes the dialog.
     */
    final void requestDeleteTopic() {
        progressDialog = ProgressDialog.show(DinBenDonContentActivity.this, "", getString(R.string.loading), true);
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("topicId", String.valueOf(topic.getId())));
        deleteCallback = new ApiCallback() {
            @Override
            public void onComplete(String response) {
                setLoadingState(false);
                finish();
            }

            @Override
            public void onFail(VolleyError error) {
                Log.d(TAG, "Failed to sync topic data" + error);
                setLoadingState(false);
            }
        };
        apiClient.request("groupbulletin", "deleteTopic", params, deleteCallback);
    }

    /**
     * Only false has an effect. The dismiss is posted to the main thread because upload and API
     * callbacks may run elsewhere.
     */
    private void setLoadingState(final boolean loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loading && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    final void showDeleteConfirm() {
        final AlertDialog.Builder builder = AlertDialogFactory.create(this);
        builder.setTitle(getString(R.string.delete_btn));
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_topic));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is only sent after the user confirms; cancel does nothing.
                requestDeleteTopic();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    final void showCopyConfirm() {
        final AlertDialog.Builder builder = AlertDialogFactory.create(this);
        builder.setMessage(getString(R.string.copy));
        builder.setPositiveButton(getString(R.string.ok), new DinBenDonContentActivity$39(this));
        builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Needs the header's like views, so it must run after addTopicHeader and on the main thread. A
     * liked topic gets the filled heart and highlighted count text.
     */
    final void updateLikeView() {
        likeCountView.setText(getString(R.string.like_D, Integer.valueOf(topic.getLikeCount())));
        int iconResId = topic.isLiked() ? R.drawable.icons_heart_large_s : R.drawable.icons_heart_large_n;
        int textResId = topic.isLiked() ? R.color.text_highlighted : R.color.text_normal;
        likeIconView.setImageDrawable(getResources().getDrawable(iconResId));
        likeCountView.setTextColor(getResources().getColor(textResId));
    }

    /**
     * A non-numeric id is logged, and an id missing from the comment store is ignored. Otherwise
     * the comment is appended on the main thread, with no check for duplicates.
     */
    private void loadComment(final String commentId) {
        try {
            final TopicCommentObj obj = AppDataManager.getCommentStore().findComment(Long.valueOf(commentId).longValue());
            if (obj != null && this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentAdapter.add(obj);
                        commentAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    final void refreshUi( ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentAdapter.notifyDataSetChanged();
                updateLikeView();
            }
        });
    }

    /**
     * Looks up the current topic by this screen's topic id; the first argument is not used. The
     * refreshed topic replaces the field only if it is found, and the comment count label is then
     * recomputed from it.
     */
    private void loadTopicComment(final String topicIdAsTopicUri, final String commentData) {
        try {
            final TopicObj parent = AppDataManager.getTopicStore().findTopic(topic.getId());
            final TopicCommentObj obj = AppDataManager.getCommentStore().findComment(Long.valueOf(commentData).longValue());
            if (obj != null && this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (parent != null) {
                            topic = parent;
                        }
                        commentAdapter.add(obj);
                        commentAdapter.notifyDataSetChanged();
                        commentCountView.setText(getString(R.string.comment_D, Integer.valueOf(topic.getCommentCount())));
                    }
                });
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Ignores both arguments and reloads the current topic by its id from the store. Setting
     * editingTopic before refreshTopicState makes it also refresh the more dialog's icons.
     */
    final void loadTopic(String topicIdAsTopicUri, final String topicObjJsonData) {
        try {
            final TopicObj obj = AppDataManager.getTopicStore().findTopic(topic.getId());
            if (obj != null && this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topic = obj;
                        editingTopic = true;
                        refreshTopicState();
                        refreshUi();
                    }
                });
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Ignored in edit mode or before options are loaded. Otherwise the matching option is updated
     * in place, by id, and only its row and voter avatar are rebound.
     */
    private void loadPollOption(final String optionData) {
        if (!isEditingVote()) {
            try {
                final long id = Long.parseLong(optionData);
                final PollOptionObj obj = (PollOptionObj) AppDataManager.getPollOptionStore().findPollOption(id);
                if (obj != null && pollOptions != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int count = pollOptions.size();
                            for (int i = 0; i < count; ++i) {
                                PollOptionObj opt = pollOptions.get(i);
                                if (obj.id == opt.id) {
                                    opt.update(obj);
                                    View view = optionViews.get(i);
                                    bindPollOption(view, opt, false);
                                    bindVoterAvatar((PollOptionViewHolder) view.getTag(), opt);
                                    break;
                                }
                            }
                        }
                    });
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private void updatePollOption(String optionData) {
        try {
            final long id = Long.parseLong(optionData);
            PollOptionObj obj = (PollOptionObj) AppDataManager.getPollOptionStore().findPollOption(id);
            if (obj != null) {
                final int count= pollOptions.size();
                for (int i = 0; i < count; ++i) {
                    PollOptionObj o = pollOptions.get(i);
                    if (obj.id == o.id) {
                        o.update(obj);
                        return;
                    }
                }
                return;
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Does nothing when no player exists, so it can be called repeatedly. The timer task is
     * cancelled before the player stops, so it no longer updates the player.
     */
    public void stopPlayback() {
        if (audioPlayer != null) {
            if (playbackTimerTask != null) {
                playbackTimerTask.cancel();
                playbackTimerTask = null;
            }
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    /**
     * Any current playback stops first. The player stops itself when the file ends, and the timer
     * task runs right away and then every 1000 ms; it is not scheduled once onDestroy has cleared
     * the timer.
     */
    public void startPlayback(String localFilePath) {
        stopPlayback();

        Log.d(TAG, "startPlaying in!");
        audioPlayer = new AudioPlayer();
        audioPlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void onPlaybackDone() {
                stopPlayback();
            }
        });
        audioPlayer.play(localFilePath);
        playbackTimerTask = new PlaybackTimerTask(this);
        if (timer != null)
            timer.schedule(playbackTimerTask, 0, 1000);
    }

    public void downloadVoice(String audioUrl, String audioMediaTag) {
        Log.d("TEST", "download voice file and play!");
        // The local path is derived from the media tag, so each attachment downloads to its own
        // file name.
        downloadedVoicePath = CLUtility.getVoiceFilePath(this, audioMediaTag);
        new FileDownloader().download(audioUrl, downloadedVoicePath, new FileDownloader.Callback(){
            @Override
            public void onResult(boolean result) {
                // A failed download is ignored; a successful one starts playback on the main
                // thread.
                if (!result)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayback(downloadedVoicePath);
                    }
                });
            }
        });
    }

    /**
     * Both branches reapply the closed state on the main thread. After a topic update, the dialog
     * icons are refreshed too, and they return early if the dialog was never built.
     */
    final void refreshTopicState() {
        if (!editingTopic) {
            if (this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setInputClosed(topic.closed);
                    }
                });
            }
        } else if (this != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setInputClosed(topic.closed);
                    updateCloseIcon(topic.isClosedState());
                    updateNotificationIcon(topic.notificationMuted);
                }
            });
        }
    }

    private void reloadTopic(TopicObj topic) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                refreshUi();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
