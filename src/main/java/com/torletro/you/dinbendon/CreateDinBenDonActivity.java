/*
 * Lets a user compose a post for a group: text, plus attachments picked as photos, a video, a
 * voice recording or a sticker, and an optional deadline. Every attachment goes into one shared
 * ExtraMediaAdapter, which also drives the post-button state, the abandon prompt and which add
 * buttons still work. Photo import, video pick and deadline setting are started as other
 * activities, and their results come back through onActivityResult with request codes 0, 1 and 2.
 * The voice and sticker panels are fragments that are added hidden and then shown or hidden on
 * demand. Tapping post forwards everything to CreateDinBenDonOptionsActivity, while createTopic
 * sends the post through ApiClient and returns the parsed TopicObj as this activity's result.
 */
package com.torletro.you.dinbendon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.Globals;
import com.torletro.you.SelectorDialog;
import com.torletro.you.SelectorListener;
import com.torletro.you.activity.VoiceRecordFragment;
import com.torletro.you.activity.VoiceRecordListener;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.bulletin.ExtraMediaAdapter;
import com.torletro.you.bulletin.ExtraMediaAdapter.ItemType;
import com.torletro.you.bulletin.StickerItem;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.ImageLister;
import com.torletro.you.pages.photoimport.PhotoImportActivity;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.pages.photoimport.dialog.AlertHelper;
import com.torletro.you.sticker.StickerFragment;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.sticker.StickerSelectListener;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.utility.MediaUploadListener;
import com.torletro.you.utility.MediaUploader;
import com.torletro.you.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateDinBenDonActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Tag for the Log lines written when topic creation or video loading fails.
     */
    final static String TAG = CreateDinBenDonActivity.class.getSimpleName();

    private TextView titleView;
    private HorizontalGridView mediaGridView;
    private Button postButton;
    private View toolbarLayout;
    private View stickerContainer;
    private View addStickerButton;
    private View addPhotoButton;
    private View addVideoButton;
    private View addVoiceButton;
    private View addTimeButton;
    EditText titleInput;
    EditText contentInput;
    ExtraMediaAdapter mediaAdapter;
    /**
     * Kept so onDestroy can cancel the topic request if the activity goes away first.
     */
    private AsyncTask<Void, Void, TopicObj> createTopicTask;
    /**
     * Kept so onDestroy can cancel the outer video-scan task.
     */
    private AsyncTask<Void, Void, Void> mediaScanTask;
    private VoiceRecordFragment voiceRecordFragment;
    private StickerFragment stickerFragment;
    /**
     * Created once in initViews and dismissed in onDestroy; the upload callbacks update its
     * progress and image, dismiss it, or show a failure on it.
     */
    SelectorDialog friendSelectorDialog;
    /**
     * Read from the launching intent; its groupId goes into the createTopic request, and the whole
     * object is forwarded to the options screen.
     */
    Group group;
    MediaUploader uploader;
    ApiClient apiClient = null;
    /**
     * Both stay 0 until DeadlineSettingActivity returns RESULT_OK; openOptions forwards them as
     * INTENT_DEADLINE and INTENT_NOTIFY.
     */
    private long deadlineTime;
    private long notifyTime;

    private VoiceRecordListener voiceRecordListener = new VoiceRecordListener() {
        @Override
        public void onRecordingStateChanged(boolean isRecording) {
        }

        @Override
        public void onRecordFinished(String audioFilePath, String syntheticCoverPath) {
            // addAudioItem also hides the recorder panel and rechecks the post button.
            addAudioItem(new AudioItem(audioFilePath, syntheticCoverPath));
            setSelectedTab(ItemType.TYPE_AUDIO, true);
        }
    };
    private StickerSelectListener stickerListener = new StickerSelectListener() {
        @Override
        public void onStickerSelected(StickerObj sticker) {
            // A null sticker is ignored, so nothing is added and the panel stays open.
            if (sticker != null) {
                mediaAdapter.add(new StickerItem(sticker));
                mediaAdapter.notifyDataSetChanged();
                updatePostButtonState();
                // hideStickerPanel clears every tab highlight, so the sticker tab is marked
                // selected again afterwards.
                hideStickerPanel();
                setSelectedTab(ItemType.TYPE_STICKER, true);
            }
        }

        @Override
        public void onEmojiconSelected(Emojicon emojicon) {
        }
    };
    /**
     * Shared by both buttons of the abandon dialog; only the positive button acts, so any other
     * choice just closes the dialog and keeps the draft.
     */
    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // RESULT_CANCELED tells the caller that no topic was created.
                    setResult(Activity.RESULT_CANCELED);
                    CLUtility.setSoftKeyboardVisible(CreateDinBenDonActivity.this, false);
                    finish();
                    break;
            }
        }
    };
    /**
     * Each callback touches views only through runOnUiThread, so none of them assumes it is called
     * on the main thread.
     */
    private MediaUploadListener bulletinListener = new MediaUploadListener() {
        @Override
        public void onUploadComplete(final MediaUploader uploader) {
            if (friendSelectorDialog != null && this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing() && friendSelectorDialog != null && friendSelectorDialog.isShowing())
                            friendSelectorDialog.dismiss();
                    }
                });
            }
            // The components string is built on the callback's thread and captured as final before
            // being handed to the UI thread.
            final String components = BulletinManager.buildComponents(uploader.getUploadedItems());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // createTopic must start on the UI thread, because its task shows a
                    // ProgressDialog in onPreExecute.
                    createTopic(components);
                }
            });
            uploader.finalize();
        }

        @Override
        public void onUploadProgress(final int position, final int total, final ImageItem imageItem, final VideoItem videoItem) {
            if (this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (friendSelectorDialog != null) {
                            // position is zero-based, so the first of three items shows as "1" of
                            // "3".
                            friendSelectorDialog.setProgress(Integer.toString(position+1), Integer.toString(total));
                            // An image preview wins; a video thumbnail is shown only when there is
                            // no image item.
                            if (imageItem != null)
                                friendSelectorDialog.setImage(imageItem);
                            else if (videoItem != null)
                                friendSelectorDialog.setVideoThumbnail(videoItem.getThumbnailPath());
                        }
                    }
                });
            }
        }

        @Override
        public void onUploadStart() {
        }

        @Override
        public void onUploadFailed() {
            if (this != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (friendSelectorDialog != null)
                            friendSelectorDialog.showUploadFailed();
                    }
                });
            }
        }
    };
    /**
     * Cancelling the selector dialog stops the upload, if one has been created.
     */
    private SelectorListener friendSelectorListener = new SelectorListener() {
        @Override
        public void onCancel() {
            if (uploader != null)
                uploader.cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group is read before any view exists; the layout itself does not depend on it.
        loadGroupFromIntent();
        setContentView(R.layout.activity_create_dinbenson);
        bindViews();
        // initViews needs savedInstanceState to choose between creating the fragments and looking
        // up the restored ones.
        initViews(savedInstanceState);
        // Shut down in onDestroy; createTopic calls it from a background thread.
        apiClient = new ApiClient(this);
    }

    private void loadGroupFromIntent() {
        Intent intent = getIntent();
        group = intent.getParcelableExtra("Group");
    }

    /**
     * Has to run after setContentView, because findViewById finds nothing before a layout is set.
     */
    private void bindViews() {
        toolbarLayout = findViewById(R.id.toolbarLayout);
        stickerContainer = findViewById(R.id.stickerContainer);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        titleInput = (EditText) findViewById(R.id.input_title);
        contentInput = (EditText) findViewById(R.id.input_content);
        mediaGridView = (HorizontalGridView) findViewById(R.id.extarMediaGridView);
        addStickerButton = findViewById(R.id.btn_add_sticker);
        addPhotoButton = findViewById(R.id.btn_add_photo);
        addVideoButton = findViewById(R.id.btn_add_video);
        addVoiceButton = findViewById(R.id.btn_add_voice);
        addTimeButton = findViewById(R.id.btn_add_time);
        postButton = (Button) findViewById(R.id.post);
    }

    private void initViews(final Bundle savedInstanceState) {
        addPhotoButton.setOnClickListener(this);
        addVideoButton.setOnClickListener(this);
        addVoiceButton.setOnClickListener(this);
        addTimeButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        // Limits the content field to 1000 characters.
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        contentInput.setHint(R.string.enter_your_question_to_the_group_here_you_can_set_up_poll_options_in_next_step);
        titleView.setText("New DinBenDon Order");

        // Hide input title
        titleInput.setVisibility(View.GONE);

        // The button leads to the options screen, so it is labelled as a next step rather than a
        // post.
        postButton.setText(R.string.registration_phone_registration_next_btn);
        postButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);
        // The watcher is attached even though the title is GONE; updatePostButtonState ignores the
        // title while it is not visible.
        if (titleInput != null) {
            titleInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePostButtonState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            titleInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the title closes an open sticker or voice panel.
                    hideOverlays();
                }
            });
            titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    hideOverlays();
                }
            });
        }
        contentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the content field closes an open sticker or voice panel.
                hideOverlays();
            }
        });
        // Runs on both gaining and losing focus, and closes the open panels either way.
        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                hideOverlays();
            }
        });
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit rechecks whether posting is allowed.
                updatePostButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts empty and holds every attachment; hasContent, canAddMedia, updatePostButtonState
        // and openOptions all read from it.
        mediaAdapter = new ExtraMediaAdapter(this, 0, new ArrayList<>());
        mediaAdapter.setActivity(this);
        mediaGridView.setAdapter(mediaAdapter);

        // A null savedInstanceState means the activity is new, so the fragments are created;
        // otherwise the fragment manager has restored them, and they are found by tag.
        setupVoiceFragment(savedInstanceState == null);
        setupStickerFragment(savedInstanceState == null);
        friendSelectorDialog = new SelectorDialog(this, R.style.FriendSelectorDialog);
        // Cancelling the dialog reaches friendSelectorListener, which cancels the uploader.
        friendSelectorDialog.setListener(friendSelectorListener);
    }

    /**
     * Each panel is hidden only if it is visible, because hiding the sticker panel also clears
     * every tab highlight.
     */
    final void hideOverlays() {
        if (stickerFragment.isVisible()) {
            showStickerPanel(false);
        }
        if (voiceRecordFragment.isVisible()) {
            showVoiceRecord(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the voice recorder first, then the sticker panel; only when neither is open
        // does it go through the abandon check in exitActivity.
        if (voiceRecordFragment.isVisible()) {
            showVoiceRecord(false);
            // Hiding the fragment does not stop a recording in progress, so recording is stopped
            // explicitly.
            voiceRecordFragment.stopRecording();
        } else if (stickerFragment.isVisible()) {
            showStickerPanel(false);
        } else {
            exitActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Shuts down the API client, cancels both tasks and dismisses the selector before the base
        // teardown. cancel(false) lets a running doInBackground finish, but AsyncTask then calls
        // onCancelled in place of onPostExecute, so no result is delivered.
        if (apiClient != null) {
            apiClient.shutdown();
        }
        if (createTopicTask != null) {
            createTopicTask.cancel(false);
        }
        if (mediaScanTask != null) {
            mediaScanTask.cancel(false);
        }
        DialogUtils.dismissDialog(friendSelectorDialog);

        super.onDestroy();
    }

    /**
     * Highlights at most one of the four media buttons and clears the other three; the time button
     * is never changed, and any other type changes nothing.
     */
    public void setSelectedTab(ItemType type, boolean isSelected) {
        if (type == ItemType.TYPE_STICKER) {
            addStickerButton.setSelected(isSelected);
            addPhotoButton.setSelected(false);
            addVideoButton.setSelected(false);
            addVoiceButton.setSelected(false);

        } else if (type == ItemType.TYPE_PHOTO) {
            addStickerButton.setSelected(false);
            addPhotoButton.setSelected(isSelected);
            addVideoButton.setSelected(false);
            addVoiceButton.setSelected(false);

        } else if (type == ItemType.TYPE_VIDEO) {
            addStickerButton.setSelected(false);
            addPhotoButton.setSelected(false);
            addVideoButton.setSelected(isSelected);
            addVoiceButton.setSelected(false);

        } else if (type == ItemType.TYPE_AUDIO) {
            addStickerButton.setSelected(false);
            addPhotoButton.setSelected(false);
            addVideoButton.setSelected(false);
            addVoiceButton.setSelected(isSelected);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes come from the launchers: 0 is addPhoto, 1 is addVideo, 2 is setDeadline.
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The photo importer returns its picks as a serialized list under
                    // "import_images".
                    ArrayList<ImageItem> list = (ArrayList<ImageItem>) extras.getSerializable("import_images");
                    for (ImageItem item : list) {
                        // Each imported image uses its own file as its thumbnail.
                        item.setThumbnailPath(item.getPath());
                        mediaAdapter.add(item);
                        mediaAdapter.notifyDataSetChanged();
                        updatePostButtonState();
                    }
                    setSelectedTab(ItemType.TYPE_PHOTO, true);
                } else {
                    // On cancel, the photo tab stays highlighted while any attachment exists and
                    // is cleared when there are none.
                    if (mediaAdapter == null || mediaAdapter.getCount() == 0)
                        setSelectedTab(ItemType.TYPE_PHOTO, false);
                    else
                        setSelectedTab(ItemType.TYPE_PHOTO, true);
                }
                break;
            }

            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // The content URI is turned into a file path so its duration can be read.
                    String path = CLUtility.getRealPathFromUri(CreateDinBenDonActivity.this, data.getData());
                    long duration = CLUtility.getVideoDuration(path);

                    // A duration above 600000 gets an alert whose message is formatted with 10,
                    // one below 1000 gets a toast, and anything else, such as 5000, goes on to
                    // processVideo.
                    if (duration > 600000L) {
                        String msg = String.format(getResources().getString(R.string.select_videos_too_long), String.valueOf(10L));
                        AlertDialog.Builder dlgBuilder = AlertDialogFactory.createBuilder(CreateDinBenDonActivity.this);
                        dlgBuilder.setMessage(msg);
                        dlgBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        AlertDialog dlg = dlgBuilder.create();
                        dlg.show();
                    } else if (duration < 1000L) {
                        CLUtility.showToast(CreateDinBenDonActivity.this, getString(R.string.videos_too_short));
                    } else
                        processVideo(path);
                } else {
                    // Cancelling the picker clears the video tab highlight.
                    setSelectedTab(ItemType.TYPE_VIDEO, false);
                }
                break;
            }

            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Bundle.getLong returns 0 for a missing key, so an absent value resets
                        // that time to 0.
                        deadlineTime = extras.getLong("deadlineTime");
                        notifyTime = extras.getLong("notifyTime");
                    }
                }
                break;
            }

        }
    }

    /**
     * Click handler for every button registered in initViews.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post:
                // The keyboard is hidden before moving on to the options screen.
                CLUtility.setSoftKeyboardVisible(this, false);
                openOptions();
                break;
            case R.id.back:
                exitActivity();
                break;
            case R.id.btn_add_photo:
                addPhoto();
                break;
            case R.id.btn_add_video:
                addVideo();
                break;
            case R.id.btn_add_voice:
                addVoice();
                break;
            case R.id.btn_add_sticker:
                addSticker();
                break;
            case R.id.btn_add_time:
                setDeadline();
                break;
        }
    }

    /**
     * Same pattern as setupStickerFragment: new fragments are added and hidden in one transaction,
     * and restored ones are looked up by tag and forced hidden.
     */
    private void setupVoiceFragment(boolean firstTimeSetup) {
        if (firstTimeSetup) {
            voiceRecordFragment = new VoiceRecordFragment();
            // The fragment is attached but hidden, so later show and hide calls only toggle its
            // visibility.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.voiceRecordFragmentContainer, voiceRecordFragment, "VoiceRecord").hide(voiceRecordFragment).commitAllowingStateLoss();
        } else {
            voiceRecordFragment = (VoiceRecordFragment) getSupportFragmentManager().findFragmentByTag("VoiceRecord");
            showVoiceRecord(false);
        }
        // Set in both branches, so finished recordings always reach voiceRecordListener.
        voiceRecordFragment.setListener(voiceRecordListener);
    }

    private void setupStickerFragment(boolean firstTimeSetup) {
        if (firstTimeSetup) {
            stickerFragment = new StickerFragment();
            Bundle bundle = new Bundle();
            // These arguments configure the sticker picker; they are passed as they stand.
            bundle.putBoolean("Emoji", false);
            bundle.putBoolean("Shop", false);
            bundle.putInt("Mode", 0);
            stickerFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stickerFragmentContainer, stickerFragment, "StickerFragment").hide(stickerFragment).commitAllowingStateLoss();
        } else {
            stickerFragment = (StickerFragment) getSupportFragmentManager().findFragmentByTag("StickerFragment");
            showStickerPanel(false);
        }

        stickerFragment.setListener(stickerListener);
    }

    /**
     * True when the title or the content has text, or, when both are empty, when at least one
     * attachment exists; empty text with one sticker counts as content.
     */
    private boolean hasContent() {
        String title = titleInput == null ? "" : titleInput.getText().toString();
        String contents = contentInput.getText().toString();
        if (title.isEmpty() && contents.isEmpty())
            return mediaAdapter != null && mediaAdapter.getCount() != 0;

        return true;
    }

    /**
     * Shows a progress dialog, posts the group, text and components string to the groupbulletin
     * createTopic call, saves the parsed topic, and finishes with it as the result.
     */
    private void createTopic(final String components) {
        createTopicTask = new AsyncTask<Void, Void, TopicObj>() {
            private ProgressDialog progressDialog;
            private String descriptionText;
            private String titleText;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(CreateDinBenDonActivity.this, "", getString(R.string.processing), true);

                // The text is read here, on the UI thread, because doInBackground must not touch
                // views.
                descriptionText = contentInput != null ? contentInput.getText().toString() : "";
                titleText = titleInput != null ? titleInput.getText().toString() : "";
            }

            @Override
            protected TopicObj doInBackground(Void... arg0) {
                List<RequestParam> reqParams = new ArrayList<RequestParam>();
                reqParams.add(new RequestParam("token", Globals.getInstance().getToken()));
                reqParams.add(new RequestParam("groupId", String.valueOf(group.groupId)));
                reqParams.add(new RequestParam("description", descriptionText));
                reqParams.add(new RequestParam("components", components));
                reqParams.add(new RequestParam("title", titleText));
                reqParams.add(new RequestParam("topicType", "Topic"));
                // callApi gives back a pair of status code and response body.
                Pair<String, String> response = apiClient.callApi("groupbulletin", "createTopic", reqParams);
                String responseCode = response.first;
                String responseString = response.second;

                // A null status or anything but "200" yields null; onTopicLoaded then does
                // nothing, so the activity stays open.
                if (responseCode == null) {
                    Log.d(TAG, "Response is null");
                    return null;
                } else if (!responseCode.equals("200")) {
                    Log.d(TAG, "statusCode=" + responseCode);
                    return null;
                }

                // The topic is saved locally before it is returned to the caller.
                TopicObj topicObj = MediaParser.parseTopic(MediaParser.parseJson(responseString), group.groupId);
                AppDataManager.getInstance().saveTopic(topicObj, TopicObj.getAllFields());
                return topicObj;
            }

            @Override
            protected void onPostExecute(TopicObj obj) {
                // The progress dialog is dismissed whatever the outcome.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                onTopicLoaded(obj);
            }

            protected void onTopicLoaded(TopicObj obj) {
                if (obj != null) {
                    Intent intent = new Intent();
                    // TopicObj is cast so the Parcelable overload of putExtra is used.
                    intent.putExtra("intent_topic", (Parcelable) obj);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        };
        // Runs on the thread pool instead of AsyncTask's default serial executor.
        createTopicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the first attachment counts. A photo, video or audio first enables posting even without
     * text; a sticker first needs content text as well; with no attachments, text alone enables
     * it. A sticker plus empty text stays disabled.
     */
    final void updatePostButtonState() {
        boolean enable = false;
        boolean haveMediaAttach = mediaAdapter != null && mediaAdapter.getCount() > 0;
        boolean haveContentText = contentInput.getText().length() > 0;
        Object firstMedia = null;

        if (haveMediaAttach)
            firstMedia = mediaAdapter.getItem(0);

        // This branch applies only while the title is visible, so it is skipped here, since
        // initViews sets the title to GONE.
        if (titleInput != null && titleInput.getVisibility() == View.VISIBLE && titleInput.getText().length() == 0)
            enable = false;
        else if (haveMediaAttach && (firstMedia instanceof ImageItem || firstMedia instanceof VideoItem || firstMedia instanceof AudioItem))
            enable = true;
        else if (haveMediaAttach && firstMedia instanceof StickerItem && haveContentText)
            enable = true;
        else if (!haveMediaAttach && haveContentText)
            enable = true;

        postButton.setEnabled(enable);
    }

    /**
     * Splits the attachments by type into four lists, keeping their order, and passes them with
     * the group, text and times to the options screen.
     */
    private void openOptions() {
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        ArrayList<AudioItem> audioItems = new ArrayList<AudioItem>();
        ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
        ArrayList<StickerItem> stickerItems = new ArrayList<StickerItem>();

        String description = contentInput.getText().toString();
        for (int i = 0; i < mediaAdapter.getCount(); i++) {
            Object item = mediaAdapter.getItem(i);
            if (item instanceof ImageItem)
                imageItems.add((ImageItem) item);
            else if (item instanceof VideoItem)
                videoItems.add((VideoItem) item);
            else if (item instanceof AudioItem)
                audioItems.add((AudioItem) item);
            else if (item instanceof StickerItem)
                stickerItems.add((StickerItem) item);
        }

        Intent intent = new Intent(this, CreateDinBenDonOptionsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("Group", group);
        bundle.putString("INTENT_DESCRIPTION", description);
        bundle.putLong("INTENT_DEADLINE", deadlineTime);
        bundle.putLong("INTENT_NOTIFY", notifyTime);
        // Image, audio and video lists go in as Serializable, stickers as a Parcelable list.
        bundle.putSerializable("INTENT_IMAGE_ITEMS", imageItems);
        bundle.putSerializable("INTENT_AUDIO_ITEMS", audioItems);
        bundle.putSerializable("INTENT_VIDEO_ITEMS", videoItems);
        bundle.putParcelableArrayList("INTENT_STICKER_ITEMS", stickerItems);
        intent.putExtras(bundle);
        // Started without a request code, so this screen stays open behind it and gets no result
        // from it.
        startActivity(intent);
    }

    private void exitActivity() {
        if (hasContent()) {
            // With unsaved content, the decision passes to exitDialogListener instead of finishing
            // here.
            AlertHelper.showConfirmDialog(this, R.string.abandon, R.string.bulletin_topic_ask_abandon_change, R.string.abandon, R.string.cancel, exitDialogListener, exitDialogListener);
            return;
        }

        CLUtility.setSoftKeyboardVisible(this, false);
        finish();
    }

    // Returns true when the attached media blocks adding an item of the given type.
    private boolean canAddMedia(ItemType itemType) {
        // Traced: with no attachments it returns false, so any type may be added; with a photo
        // first, adding a photo gives false and is allowed, while adding a video gives true and is
        // blocked.
        return mediaAdapter != null && mediaAdapter.getCount() != 0 && (itemType != ItemType.TYPE_PHOTO || mediaAdapter.getItemType(0) != ItemType.TYPE_PHOTO);
    }

    /**
     * Blocked when other media is already attached; more photos can follow a first photo.
     */
    private void addPhoto() {
        if (canAddMedia(ItemType.TYPE_PHOTO))
            return;

        hideStickerPanel();

        try {
            Intent intent = new Intent(this, PhotoImportActivity.class);
            // Two boolean flags are passed to the photo importer; its result comes back with
            // request code 0.
            intent.putExtra("hideVoice4ImportPhoto", true);
            intent.putExtra("hideText4ImportPhoto", true);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            // A failure to start the importer is only logged.
            Log.e(TAG, "TODO: Handle Exception");
        }
    }

    private void addVideo() {
        if (canAddMedia(ItemType.TYPE_VIDEO))
            return;

        hideStickerPanel();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, 1);
    }

    private void addVoice() {
        if (canAddMedia(ItemType.TYPE_AUDIO))
            return;

        hideStickerPanel();
        // showVoiceRecord also hides the soft keyboard.
        showVoiceRecord(true);
    }

    private void addSticker() {
        if (canAddMedia(ItemType.TYPE_STICKER))
            return;

        // Toggles the panel: a visible panel is hidden, a hidden one is shown.
        boolean newState = !stickerFragment.isVisible();
        showStickerPanel(newState);
    }

    private void setDeadline() {
        Intent intent = new Intent(this, DeadlineSettingActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Closes the recorder, adds the clip and rechecks the post button.
     */
    private void addAudioItem(AudioItem item) {
        showVoiceRecord(false);
        mediaAdapter.add(item);
        mediaAdapter.notifyDataSetChanged();
        updatePostButtonState();
    }

    // Scans the picked video into the media store, then loads it as a VideoItem.
    private void processVideo(final String path) {
        // Not cancelable, and dismissed only by the inner task's onPostExecute, so it stays up
        // until the video has been handled.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        mediaScanTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // scanFile returns at once, so this doInBackground ends before the scan does; the
                // actual work runs in the completion callback.
                MediaScannerConnection.scanFile(CreateDinBenDonActivity.this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        Log.d(TAG, "[onScanCompleted]:" + path);
                        // A second task, started from the scan callback, builds the VideoItem off
                        // the main thread and adds it on the main thread.
                        new AsyncTask<Void, Void, VideoItem>() {
                            @Override
                            protected VideoItem doInBackground(Void... params) {
                                ImageLister lister = new ImageLister(CreateDinBenDonActivity.this);
                                // A null item skips all setup and is only logged in onPostExecute.
                                VideoItem item = lister.getVideoItem(uri);

                                if (item != null) {
                                    String thumbPath = lister.getVideoThumbnailPath(item.getId());
                                    // If the thumbnail path does not exist as a file, a thumbnail
                                    // is generated from the video itself.
                                    if (!new File(thumbPath).exists())
                                        thumbPath = CLUtility.createVideoThumbnail(item.getPath());

                                    item.setThumbnailPath(thumbPath);
                                    Pair<Integer, Integer> size = CLUtility.getImageDimensions(thumbPath);

                                    // If either thumbnail dimension reads 0, both are set to
                                    // ExtraMediaAdapter.DEFAULT_SIZE.
                                    if (size.first != 0 && size.second != 0) {
                                        item.setWidth(size.first);
                                        item.setHeight(size.second);
                                    } else {
                                        item.setWidth(ExtraMediaAdapter.DEFAULT_SIZE);
                                        item.setHeight(ExtraMediaAdapter.DEFAULT_SIZE);
                                    }

                                    String videoName = item.getDisplayName();
                                    // Falls back to the file's own name when the display name is
                                    // null or empty.
                                    if (videoName == null || videoName.isEmpty()) {
                                        item.setDisplayName(new File(item.getPath()).getName());
                                    }
                                }

                                return item;
                            }

                            @Override
                            protected void onPostExecute(VideoItem videoItem) {
                                if (videoItem == null)
                                    Log.e(TAG, "It can't get VideoItem by URL.");
                                else {
                                    mediaAdapter.add(videoItem);
                                    mediaAdapter.notifyDataSetChanged();
                                    updatePostButtonState();
                                    setSelectedTab(ItemType.TYPE_VIDEO, true);
                                }

                                // Dismissed whether or not an item was found.
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                return null;
            }
        };
        mediaScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Showing the recorder also hides the soft keyboard; hiding it does not change the tab
     * highlight.
     */
    private void showVoiceRecord(boolean show) {
        if (show) {
            getSupportFragmentManager().beginTransaction().show(voiceRecordFragment).commitAllowingStateLoss();
            CLUtility.setSoftKeyboardVisible(this, false);

        } else {
            getSupportFragmentManager().beginTransaction().hide(voiceRecordFragment).commitAllowingStateLoss();
        }
    }

    /**
     * The visibility check matters because showStickerPanel(false) clears every tab highlight,
     * which would otherwise wipe another tab's selection.
     */
    final void hideStickerPanel() {
        if (stickerFragment.isVisible())
            showStickerPanel(false);
    }

    private void showStickerPanel(boolean show) {
        if (show) {
            getSupportFragmentManager().beginTransaction().show(stickerFragment).commitAllowingStateLoss();
            CLUtility.setSoftKeyboardVisible(this, false);
        } else {
            getSupportFragmentManager().beginTransaction().hide(stickerFragment).commitAllowingStateLoss();
        }

        // INVISIBLE keeps the container's layout space reserved while the panel is hidden.
        stickerContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // setSelectedTab clears the other three highlights, whether the panel is being shown or
        // hidden.
        setSelectedTab(ItemType.TYPE_STICKER, show);
    }

}
