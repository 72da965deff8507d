/*
 * Builds a group-order poll screen: the user may pick a template whose lines fill the option list,
 * edits numbered option rows, and then posts. Posting first uploads any image, audio or video
 * attachments through a MediaUploader, or packs stickers into a components JSON array. A
 * DinBenDonTopicCreateTask then creates the topic, and one poll option per non-empty row, on a
 * background thread. The listener and runnable classes in this package read and write this
 * activity's package-private fields (optionsContainer, optionViews, optionTexts, progressDialog,
 * submitting and the store fields), so those fields are state shared between the activity, its UI
 * callbacks and its background tasks. In onCreate, views must be bound before listeners are set
 * up.
 */
package com.torletro.you.dinbendon;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.AppDataManager;
import com.torletro.you.SelectorDialog;
import com.torletro.you.SelectorListener;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.bulletin.StickerItem;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.chat.MessageStore;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.utility.MediaUploadListener;
import com.torletro.you.utility.MediaUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateDinBenDonOptionsActivity extends BaseActivity implements View.OnClickListener {
    final static String LOG_TAG = CreateDinBenDonOptionsActivity.class.getSimpleName();

    /**
     * Kept parallel to the children of optionsContainer: createOptionView appends each row here
     * and the remove listener drops the same index, so the focus listener can treat size()-1 as
     * the position of the last row.
     */
    List<View> optionViews = new ArrayList<>(100);
    /**
     * Option labels parsed from template files; the refresher turns each entry into a prefilled
     * row. Entries are only ever appended here, so loading a second template adds its options
     * after those of the first.
     */
    List<String> optionTexts = new ArrayList<>(100);
    ScrollView scrollView;
    LinearLayout optionsContainer;
    ImageView checkIcon;
    private TextView allowMultipleChoiceText;
    private Button postButton;
    /**
     * Progress display for attachment uploads; its cancel goes to dialogListener, which cancels
     * the uploader.
     */
    SelectorDialog progressDialog;

    /**
     * Position chosen in the template dialog: 0 means no template and the last index means pick a
     * file from storage. It starts at 0.
     */
    public int selectedTemplateIndex;
    /**
     * Set when a topic creation starts and cleared in the create task's onTopicCreated, so only
     * one creation runs at a time.
     */
    boolean submitting;

    Group group;
    String description;
    private final int initialTemplateIndex = 0;
    private final String csvExtension = "csv";
    private final String txtExtension = "txt";

    /**
     * Set from template lines whose key contains the store keys, and added to the topic
     * description. They start as empty strings, not null.
     */
    String storeName = "";
    String storeAddress = "";
    String storePhone = "";
    /**
     * Epoch milliseconds from the intent extras; 0 means not set. The create task skips its
     * deadline line when this is 0, and sends the reminder message only when notifyTime is not 0.
     */
    long deadline;
    long notifyTime;

    /**
     * Relative path inside the app's assets; built-in template i is read from this directory as
     * i.txt.
     */
    private final String templateDirectory ="data/DinbendonTemplate/" ;
    private final String storeNameKey = "StoreName";
    private final String storeAddressKey = "StoreAddress";
    private final String storePhoneKey = "StorePhone";
    private final String optionKey = "Option";
    private final String missingTemplateMessage = "There is no template file";

    /**
     * Choices shown in the template dialog. The chosen position is used directly as the asset file
     * number, so index 0 (no template) and the last entry (pick a file) are handled specially, and
     * the entries in between map to files 1 to length-2.
     */
    final CharSequence[] templateNames = new CharSequence[] {"不使用範本", "五十嵐" ,"清玉(新店民權店)", "英國藍", "茶湯會", "85度C"
            , "Cama 現烘咖啡(大坪林店)", "天仁茗茶", "日出茶太(新店建國店)", "永和豆漿", "派克雞排(新店民權店)"
            , "清心福全(新店中正店)", "圓石", "橘子工坊", "繼光香香雞(大坪林店)", "CoCo都可(新店中正)"
            , "八方雲集(新店中正)","大苑子(中和景新店)", "佳味鵝肉店(新店中興)"
            , "星巴克(新店建國門市)","鮮芋仙(新店民權店)","伊薇特中秋禮盒","自行選取範本"};

    /**
     * bindViews must run before setupListeners, which attaches listeners to postButton and
     * progressDialog and adds the three starting rows. The template dialog opens last, once the
     * screen is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_poll);

        readIntentExtras();
        bindViews();
        setupListeners(savedInstanceState);
        apiClient = new ApiClient();
        CLUtility.setSoftKeyboardVisible(this, true);
        showTemplateDialog();
    }

    /**
     * The choice list's clicks only record selectedTemplateIndex; nothing is loaded until OK calls
     * applySelectedTemplate, and Cancel keeps the empty starting rows.
     */
    private void showTemplateDialog(){
        AlertDialog.Builder builder = AlertDialogFactory.newBuilder(CreateDinBenDonOptionsActivity.this);
        builder.setTitle("是否選擇訂購範本");
        builder.setSingleChoiceItems(templateNames, -1, new DinBenDonTemplateSelectListener(this));
        builder.setPositiveButton("OK", new DinBenDonPurchaseConfirmListener(this));
        builder.setNegativeButton("Cancel", new DinBenDonPurchaseCancelListener(this));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Checks the current index, which is 0 on first display, so the first entry starts
        // selected.
        alertDialog.getListView().setItemChecked(selectedTemplateIndex, true);
    }

    /**
     * Index 0 does nothing. The last index opens a system file picker with request code 0, whose
     * result is handled in onActivityResult. Any other index loads a bundled asset.
     */
    public void applySelectedTemplate(){
        Log.d(LOG_TAG,  "createTemplateOption postion=" + selectedTemplateIndex);
        if(selectedTemplateIndex != 0) {
            if (selectedTemplateIndex == (templateNames.length - 1)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 0);
            } else {
                // For example, index 3 gives data/DinbendonTemplate/3.txt.
                String templatePath = templateDirectory + selectedTemplateIndex + ".txt";

                Uri uri = Uri.parse(templatePath);
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if(uri != null && (extension.equals(csvExtension) || extension.equals(txtExtension))) {
                    loadTemplateFile(templatePath, true);
                    refreshOptionViews();
                }
            }
        }

    }

    /**
     * Leaves the current rows untouched when no option text has been parsed; otherwise the rebuild
     * is posted to the UI thread because it replaces views.
     */
    private void refreshOptionViews(){
        if(optionTexts.size() == 0) return;

        runOnUiThread(new DinBenDonOptionsRefresher(this));
    }


    /**
     * Opens an asset as UTF-8 text; on any failure it logs the error and returns null, which
     * loadTemplateFile reports with a toast.
     */
    private BufferedReader openTemplateReader(String templatePath){
        InputStream inputStream = null;
        BufferedReader fileReader = null;
        try {
            inputStream=getApplicationContext().getAssets().open(templatePath);
            fileReader=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
        }

        return fileReader;
    }

    /**
     * Reads one template, either from assets or from an absolute file path, and adds to the store
     * fields and optionTexts. Any error while reading is logged, and the reader is closed in
     * finally on every path.
     */
    private void loadTemplateFile(String templatePath, boolean fromAssets){
        String line = "";

        BufferedReader fileReader = null;

        try {
            if(fromAssets) {
                fileReader = openTemplateReader(templatePath);
            }
            else{
                String targetPath = templatePath;
                fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(targetPath),"UTF-8"));
            }

            // Only the assets path can produce null here; a FileInputStream failure throws instead
            // and lands in the catch.
            if(fileReader == null){
                Toast.makeText(CreateDinBenDonOptionsActivity.this, missingTemplateMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // each line is "key,value"; lines that are not store info become options
            while ((line=fileReader.readLine()) != null) {
                String[] tokens = line.split(",");
                // The store keys are matched with contains, so any first field that includes the
                // key text counts; the Option header below needs an exact match and is skipped.
                if (tokens[0].contains(storeNameKey)) {
                    storeName = tokens[1];
                }
                else if(tokens[0].contains(storeAddressKey)){
                    storeAddress = tokens[1];
                }
                else if(tokens[0].contains(storePhoneKey)){
                    storePhone = tokens[1];
                }
                else if(tokens[0].equals(optionKey)){

                }
                else {

                    // Only the price is trimmed, and fields after the second are ignored: 'Tea, 35
                    // ,x' becomes 'Tea($35)'.
                    String name = tokens[0] + "($" + (tokens[1]).trim() + ")";
                    optionTexts.add(name);
                }

            }

            Log.d(LOG_TAG, "[DinBenDon] mListOption.toString() = " + optionTexts.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(fileReader != null){
                    fileReader.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the creation context from the previous screen: the target group, description,
     * attachments and times. A missing attachment list stays null, which submitPost treats as
     * empty.
     */
    private void readIntentExtras() {
        Bundle b = getIntent().getExtras();
        group = (Group)b.get("Group");
        description = b.getString("INTENT_DESCRIPTION");
        imageItems = (ArrayList<ImageItem>)b.getSerializable("INTENT_IMAGE_ITEMS");
        audioItems = (ArrayList<AudioItem>)b.getSerializable("INTENT_AUDIO_ITEMS");
        videoItems = (ArrayList<VideoItem>)b.getSerializable("INTENT_VIDEO_ITEMS");
        stickerItems = b.getParcelableArrayList("INTENT_STICKER_ITEMS");
        deadline = b.getLong("INTENT_DEADLINE", 0);
        notifyTime = b.getLong("INTENT_NOTIFY", 0);
    }

    private void bindViews() {
        scrollView = (ScrollView)findViewById(R.id.scrollViewCreatePoll);
        optionsContainer = (LinearLayout)findViewById(R.id.linearLayoutCreatePoll);
        checkIcon = (ImageView)findViewById(R.id.imageViewCheck);
        allowMultipleChoiceText = (TextView) findViewById(R.id.textAllowMultipleChoice);
        postButton = (Button)findViewById(R.id.post);
        progressDialog = new SelectorDialog(this, R.style.FriendSelectorDialog);
    }

    private void setupListeners(Bundle savedInstanceState) {
        findViewById(R.id.back).setOnClickListener(this);
        postButton.setOnClickListener(this);
        progressDialog.setSelectorListener(dialogListener);

        // Starts with three empty rows numbered 1 to 3; the focus listener adds another row when
        // the last one gains focus.
        for (int i = 0; i < 3; ++i) {
            View v = createOptionView(i, false);
            optionsContainer.addView(v);
        }

        checkIcon.setOnClickListener(new DinBenDonCheckToggleListener(this));
        // Tapping the label forwards a click to the check icon, so both toggle the same
        // multiple-choice state.
        allowMultipleChoiceText.setOnClickListener(new DinBenDonCheckIconClickListener(this));
    }

    private ArrayList<ImageItem> imageItems;
    private ArrayList<AudioItem> audioItems;
    private ArrayList<VideoItem> videoItems;
    private ArrayList<StickerItem> stickerItems;
    /**
     * Cancelling the progress dialog cancels the running attachment upload.
     */
    private SelectorListener dialogListener = new DinBenDonOptionsChangeListener(this);

    /**
     * Re-syncs every row after a removal: its shown number becomes position+1 and its remove
     * icon's tag becomes its position, which the remove and focus listeners read as the row index.
     * Rows that have text get their remove icon shown.
     */
    final void renumberOptions() {
        int count = optionsContainer.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = optionsContainer.getChildAt(i);
            EditText editTextDescription = (EditText)v.findViewById(R.id.editTextDescription);
            TextView textViewNumber = (TextView)v.findViewById(R.id.textViewNumber);
            ImageView imageViewRightIcon = (ImageView)v.findViewById(R.id.imageViewRightIcon);
            imageViewRightIcon.setTag(i);
            if (editTextDescription != null) {
                textViewNumber.setText(String.valueOf(i + 1));
                if (imageViewRightIcon != null && !editTextDescription.getText().toString().isEmpty())
                    imageViewRightIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt a request already in flight, but a cancelled AsyncTask
        // skips onPostExecute, so onTopicCreated does not run.
        if (topicTask != null) topicTask.cancel(false);
        DialogUtils.dismissDialog(progressDialog);
    }

    /**
     * Inflates one option row without attaching it; the caller adds it to optionsContainer. The
     * row's tag is its EditText, read by updatePostButton, and the remove icon's tag is its order,
     * read by the remove and focus listeners. didChange focuses the new field and shows the
     * keyboard.
     */
    View createOptionView(int order, boolean didChange) {
        View v = getLayoutInflater().inflate(R.layout.createpollslist_item, optionsContainer, false);
        optionViews.add(v);
        EditText editTextDescription = (EditText)v.findViewById(R.id.editTextDescription);
        TextView textViewNumber = (TextView)v.findViewById(R.id.textViewNumber);
        ImageView imageViewRightIcon = (ImageView)v.findViewById(R.id.imageViewRightIcon);
        v.setTag(editTextDescription);
        textViewNumber.setText(String.valueOf(order + 1));
        imageViewRightIcon.setTag(order);
        imageViewRightIcon.setOnClickListener(optionRemoveListener);
        editTextDescription.addTextChangedListener(new DinBenDonOptionTextWatcher(this, imageViewRightIcon, textViewNumber));
        editTextDescription.setOnFocusChangeListener(new DinBenDonOptionFocusListener(this, imageViewRightIcon, textViewNumber));
        if (didChange) {
            editTextDescription.requestFocus();
            CLUtility.setSoftKeyboardVisible(this, true);
        }
        return v;
    }


    /**
     * Sends '[]' as the components when there is no attachment and no sticker.
     */
    private void submitWithoutItems() {
        submitPoll(new JSONArray().toString());
    }

    /**
     * Each sticker becomes an object of the form {"type":"Sticker","value":<sticker id>} in the
     * components array.
     */
    private void submitStickers(ArrayList<StickerItem> items) {
        JSONArray array = new JSONArray();
        for (StickerObj sticker: items) {
            JSONObject component = new JSONObject();
            try {component.put("type", "Sticker"); component.put("value", sticker.getStickerId());} catch (JSONException e) {e.printStackTrace();}
            array.put(component);
        }

        submitPoll(array.toString());
    }

    private AsyncTask<Void, Void, TopicObj> topicTask;
    /**
     * A second tap on Post while a request is in flight returns here without doing anything.
     */
    final void submitPoll(String components) {
        if (submitting) return;
        submitting = true;
        topicTask = new DinBenDonTopicCreateTask(this, components);
        // Uses the shared AsyncTask thread pool rather than the serial default, so the task does
        // not queue behind other serial AsyncTasks.
        topicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds a message for the group's chat thread, keyed by the group's jid, and stores it
     * through the single-thread executor, so inserts run one at a time in submission order. If the
     * factory returns null, nothing is sent.
     */
    public void sendMessage(MessageObj.MessageType messageType, String message, int seq, Date notifyTime) {
        String threadName = group.jid;
        MessageObj messageObj = MessageFactory.create(String.valueOf(group.groupId), messageType, message, seq, notifyTime);
        if (messageObj != null) {
            messageObj.setCreatedTime(new Date());
            new DinBenDonMessageInsertTask(this, messageObj, threadName).executeOnExecutor(singleAsyncExecutor, new Void[0]);
        }
    }

    /**
     * Called on the UI thread after the database insert, to add the same message to the in-memory
     * MessageStore for that thread.
     */
    void insertMessage(String threadName, MessageObj message) {
        ArrayList<MessageObj> msgList = new ArrayList<MessageObj>();
        msgList.add(message);
        MessageStore.getInstance().addMessages(threadName, msgList);
    }

    /**
     * Runs on the create task's background thread and sends one createPollOption request per
     * non-empty row, in screen order. order counts only successful responses, so rows 'A', '', 'B'
     * get orders 1 and 2, and a failed request hands its number to the next row.
     */
    void createPollOptions(long topicId) {
        int count = optionsContainer.getChildCount();
        int order = 1;
        for (int i = 0; i < count; ++i) {
            View v = optionsContainer.getChildAt(i);
            EditText editTextDescription = (EditText)v.findViewById(R.id.editTextDescription);
            if (editTextDescription == null || editTextDescription.getText().toString().isEmpty()) continue;
            List<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("token", Globals.getInstance().getToken()));
            params.add(new RequestParam("topicId", String.valueOf(topicId)));
            params.add(new RequestParam("optionOrder", String.valueOf(order)));
            params.add(new RequestParam("optionDescription", editTextDescription.getText().toString()));
            Pair<String, String> resp = apiClient.sendRequest("groupbulletin", "createPollOption", params);
            String statusCode = resp.first;
            String respJson = resp.second;
            if (statusCode == null) {
                Log.d(LOG_TAG, "Response is null");
            } else {
                if (!statusCode.equals("200")) {
                    Log.d(LOG_TAG, "statusCode=" + statusCode);
                } else {
                    PollOptionObj pollOption = MediaParser.parsePollOption(respJson);
                    AppDataManager.pollOptionDao().insert(pollOption, PollOptionObj.COLUMNS);
                    ++order;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the result of the file picker opened for the last template entry.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            // The extension is taken from the URI string, or from the content type when the URI
            // has no suffix.
            String extension = uri != null ? MimeTypeMap.getFileExtensionFromUrl(uri.toString()) : null;
            if (uri != null && (extension == null || extension.isEmpty())) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            }
            // Only csv or txt files are loaded, and both are parsed the same comma-split way. The
            // URI is resolved to a local file so loadTemplateFile can open it by path.
            if(uri != null && (csvExtension.equals(extension) || txtExtension.equals(extension))) {
                File file = CLUtility.getFileFromUri(CreateDinBenDonOptionsActivity.this, uri);
                if (file != null) {
                    loadTemplateFile(file.getAbsolutePath(), false);
                    refreshOptionViews();
                }
            }
        }
    }

    /**
     * One worker thread with an unbounded queue, static so every instance shares it; queued
     * message inserts therefore run strictly one after another.
     */
    private static ThreadPoolExecutor singleAsyncExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new SingleAsyncTaskThreadFactory());
    private MediaUploadListener uploadCallback = new DinBenDonUploadCallback(this);
    /**
     * Created on first upload and then reused; the cancel listener checks it for null.
     */
    MediaUploader attachmentUploader;
    /**
     * Shared by the create task's createTopic request and by createPollOptions.
     */
    ApiClient apiClient;
    private View.OnClickListener optionRemoveListener = new DinBenDonRemoveOptionListener(this);

    /**
     * Only the back and post views are registered with this listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                closeActivity();
                break;
            case R.id.post:
                submitPost();
                break;
        }
    }

    /**
     * Attachments take priority: if any image, audio or video list is non-empty, stickers are not
     * sent, and the poll is created later by DinBenDonUploadCallback when the upload completes.
     * Null lists are passed as empty ones.
     */
    private void submitPost() {
        if (imageItems != null && !imageItems.isEmpty() || audioItems != null && !audioItems.isEmpty() || videoItems != null && !videoItems.isEmpty())
            uploadAttachments(group.albumId, imageItems != null ? imageItems : new ArrayList<ImageItem>(), audioItems != null ? audioItems : new ArrayList<AudioItem>(), videoItems != null ? videoItems : new ArrayList<VideoItem>());
        else if (stickerItems != null && !stickerItems.isEmpty())
            submitStickers(stickerItems);
        else
            submitWithoutItems();
    }

    /**
     * Thread group that holds the workers of the single-thread executor.
     */
    static ThreadGroup singleAsyncThreadGroup = new ThreadGroup("SingleAsyncTask");

    private void uploadAttachments(String groupUid, List<ImageItem> images, List<AudioItem> audioFiles, List<VideoItem> videos) {
        // Requires a non-empty album id and non-null lists; otherwise it returns without queuing
        // anything.
        if (groupUid != null && !groupUid.isEmpty() && images != null && audioFiles != null && videos != null) {
            if (attachmentUploader == null) {
                attachmentUploader = new MediaUploader();
                attachmentUploader.setListener(uploadCallback);
            }
            for (ImageItem image: images) {
                ImageItem item = image;
                // An image with an edited path is uploaded from that path under a new uuid. If the
                // JSON round trip fails, the unchanged original is uploaded instead.
                if (image != null && image.getEditedPath() != null && !image.getEditedPath().isEmpty()) {
                    try {
                        // copy the item before changing it
                        item = new ImageItem(new JSONObject(image.toJsonString()));
                        item.setUuid(CLUtility.newUuid());
                        item.setPath(image.getEditedPath());
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, Log.getStackTraceString(e));
                    }
                }
                else {
                    item = image;
                }

                // Three cases: an existing media id is reused; an item copied from another source
                // is sent with the current user's id and the source id and type; anything else is
                // a plain new upload with type '0'.
                if (item != null && item.getMediaId() != null && !item.getMediaId().isEmpty()) {
                    attachmentUploader.addImage(groupUid, item, null, null, item.getMediaId(), "0");
                } else if (item != null && item.getSourceMediaId() != null && !item.getSourceMediaId().isEmpty()) {
                    UserInfo user = CLUtility.getCurrentUser(this);
                    attachmentUploader.addImage(groupUid, item, user.userId, item.getSourceMediaId(), null, item.getSourceMediaType());
                } else {
                    attachmentUploader.addImage(groupUid, item, null, null, null, "0");
                }
            }
            for (AudioItem audio: audioFiles) {
                attachmentUploader.addAudio(groupUid, audio.getPath(), audio.getDuration());
            }
            for (VideoItem video: videos) {
                attachmentUploader.addVideo(groupUid, video);
            }

            // The progress dialog is posted to the UI thread before the upload starts, so progress
            // callbacks have a dialog to update.
            if (!progressDialog.isShowing() && (this != null))
                runOnUiThread(new DinBenDonShowProgressRunnable(this));
            // prepare is called after every item has been queued and before start.
            attachmentUploader.prepare();
            attachmentUploader.start();
        }
    }

    /**
     * Enables Post only when at least two rows have text, using the EditText stored as each row's
     * tag. For example, rows 'A', 'B', '' enable it, while 'A', '' do not.
     */
    final void updatePostButton() {
        int count = optionsContainer.getChildCount();
        int validCount = 0;
        for (int i = 0; i < count; ++i) {
            View v = optionsContainer.getChildAt(i);
            EditText tv = (EditText)v.getTag();
            if (tv != null && !tv.getText().toString().isEmpty())
                ++validCount;
        }
        postButton.setEnabled(validCount >= 2);
    }

    private void closeActivity() {
        finish();
    }

}
