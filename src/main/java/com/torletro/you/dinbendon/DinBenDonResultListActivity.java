/*
 * Shows the results of a poll whose options carry prices, and can export them as a CSV file and
 * share that file. onCreate reads a topic and its poll options from the launching intent. It then
 * fills the title, store name and item/price totals, and builds the CSV body once into
 * resultString. The "more" dialog leads to showOrderInfoDialog, which takes an optional phone
 * number and calls createCsvFile, then shareResult when sharing was asked for. When the share
 * chooser returns, onActivityResult deletes the file at csvPath, so csvPath, resultString,
 * totalSummary and orderPhone are state shared across these steps.
 */
package com.torletro.you.dinbendon;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.friends.Friend;
import com.torletro.you.utility.CLUtility;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DinBenDonResultListActivity extends BaseActivity {
    private PollOptionAdapter adapter;
    List<PollOptionObj> pollOptions;
    private ListView pollListView;
    private TextView totalText;
    private ImageView moreButton;
    private TextView storeNameText;
    Dialog moreDialog;

    private String storeName;
    private String totalSummary;
    private String csvPath;
    private String resultString;
    /**
     * Running sums filled by calculateTotals, which adds to them without resetting, so totals are
     * right only if it runs once per activity instance.
     */
    private int totalItems = 0;
    private int totalPrice = 0;

    private final String filePrefix = "DinBenDonDetail_";
    /**
     * Price is read from the text between the first "($" and the last ")" of an option
     * description, e.g. "Rice ($80)" gives 80.
     */
    private final String priceOpenMarker = "($";
    private final String priceCloseMarker = ")";
    private final String storeNamePrefix = "Store Name: ";
    /**
     * In createCsvFile, everything in the topic content from the first "--" onward is appended to
     * the CSV after the totals line.
     */
    private final String separator = "--";

    private final String shareSubjectPrefix = "U DinBenDon Result: ";

    private TopicObj topic;
    private TextView titleText;
    /**
     * Holds the phone typed in the order-info dialog; createCsvFile sets it to "" after a
     * successful write, so a later save with an empty entry still writes an "Order's Phone :" line
     * with no number.
     */
    String orderPhone;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden before finishing so it does not stay open over the previous
            // screen.
            CLUtility.setKeyboardVisible(DinBenDonResultListActivity.this, false);
            closeActivity();
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new dialog is built on every tap; the field keeps the latest one so the row
            // listeners below dismiss the dialog that is showing.
            moreDialog = new Dialog(DinBenDonResultListActivity.this);
            moreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moreDialog.setContentView(R.layout.dialog_dinbendon_result_list_more);

            moreDialog.findViewById(R.id.shareResultLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();

                    // The share row only saves the CSV (shareAfterSave false); the email row below
                    // saves and then opens the share chooser.
                    showOrderInfoDialog(false);
                }
            });

            moreDialog.findViewById(R.id.sendResultByEmailLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                    showOrderInfoDialog(true);
                }
            });

            moreDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreDialog.dismiss();
                }
            });

            CLUtility.setupDialogWindow(DinBenDonResultListActivity.this, moreDialog);
            moreDialog.show();
        }
    };

    final void shareResult() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,  shareSubjectPrefix+ topic.getContent())
        .putExtra(Intent.EXTRA_TEXT, topic.getContent())
        .setType("message/rfc822")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + csvPath));

        startActivityForResult(Intent.createChooser(emailIntent, ""), 1);
    }

    /**
     * Asks for an orderer phone number, then always writes the CSV on OK; shareAfterSave decides
     * whether the share chooser opens afterwards. Cancel closes without writing anything.
     */
    private void showOrderInfoDialog(final boolean shareAfterSave) {
        final Dialog dialog = AlertDialogFactory.createDialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View renameDialog = inflater.inflate(
                R.layout.dialog_dinbendon_actorinfo,
                null);
        final EditText renameEditText = (EditText) renameDialog
                .findViewById(R.id.renameEditText);

        Button okBtn = (Button) renameDialog.findViewById(R.id.renameOkBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = renameEditText.getText().toString();
                // An empty entry keeps whatever orderPhone already holds instead of clearing it.
                if(newName != null && !newName.isEmpty()) {
                    orderPhone = newName;
                }
                createCsvFile();
                // csvPath is null after a failed write, so a failed save never opens the chooser.
                if(shareAfterSave && csvPath != null) {
                    shareResult();
                }

                dialog.dismiss();
                CLUtility.setKeyboardVisible(DinBenDonResultListActivity.this, false);
            }
        });

        View cancelBtn = renameDialog
                .findViewById(R.id.renameCancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CLUtility.setKeyboardVisible(DinBenDonResultListActivity.this, false);
            }
        });

        renameDialog.findViewById(R.id.clearAlbumNameBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        renameEditText.setText("");
                    }
                });

        dialog.setContentView(renameDialog);
        CLUtility.setupDialogWindow(this, dialog);
        dialog.show();
    }

    /**
     * Writes the CSV built from resultString, then appends totalSummary, the topic tail from "--",
     * the creator's display name and the phone, each on its own line. For example, it gives header
     * rows, "Total Item: 3 Total Price:240.", the tail text, "Order :Ann", then "Order's Phone
     * :0912". resultString and totalSummary must already be set, which onCreate guarantees.
     */
    final void createCsvFile() {
        CLUtility.prepareStorageFolder();
        String tempResultString = resultString;
        int totalStringStart = topic.getContent().indexOf(separator);
        // With no "--" in the content this is empty, but the newline below is still added, giving
        // a blank line.
        String totalString = totalStringStart >= 0 ? topic.getContent().substring(totalStringStart) : "";
        tempResultString = tempResultString + "\n" + totalSummary;
        tempResultString = tempResultString + "\n" +totalString;

        // The creator id is looked up as a string key; if no matching friend exists, the "Order :"
        // line is left out.
        Friend orderByFriend = AppDataManager.getInstance().getFriend(String.valueOf(topic.getCreatorId()));
        if (orderByFriend != null) {
            tempResultString = tempResultString + "\nOrder :" + orderByFriend.getDisplayName();
        }

        if(orderPhone != null) {
            tempResultString = tempResultString + "\nOrder's Phone :" + orderPhone;
        }

        Log.d("DinBenDonResultList","[createCSVFile] tempResultString ="  +tempResultString);
        try {
            csvPath = CLUtility.writeTextToFile(DinBenDonResultListActivity.this,
                    tempResultString,
                    CLUtility.createUniqueFile(filePrefix, ".csv", new File(CLUtility.getStorageFolderPath())),
                    false);
            // Reset only after a successful write, so a failed save keeps the number for the next
            // try.
            orderPhone = "";
        } catch (Exception e) {
            // Cleared so shareResult is skipped and no earlier file path is reused.
            csvPath = null;
            Log.e("DinBenDonResultList","[createCSVFile] Exception = " +e);
        }

    }

    /**
     * Order matters: loadExtras must run first because every later step reads topic or
     * pollOptions. setListeners also computes totals, which createCsvFile later needs. The adapter
     * is attached only when options arrived in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dinbendon_result_list);
        loadExtras();
        findViews();
        setListeners();
        initAdapter();
        showStoreName();
        buildResultString();
        if (pollOptions != null) {
            updateListVisibility();
            pollListView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are detached so the view tree no longer refers to this activity's anonymous
        // listeners.
        super.onDestroy();
        if (null != moreButton) {
            moreButton.setOnClickListener(null);
        }
        findViewById(R.id.imageViewBack).setOnClickListener(null);

    }

    private void loadExtras() {
        Intent intent = getIntent();
        topic = intent.getParcelableExtra("intent_topic");
        // May be null when the intent lacks the list; later steps check for that.
        pollOptions = intent.getParcelableArrayListExtra("PollOptionList");
    }

    private void findViews() {
        totalText = (TextView) findViewById(R.id.textViewPolls);
        storeNameText = (TextView) findViewById(R.id.textViewName);
        titleText = (TextView) findViewById(R.id.textViewActivityTitle);
        pollListView = (ListView) findViewById(R.id.listViewPolls);
        moreButton = (ImageView) findViewById(R.id.ResultMoreBtn);
    }

    private void setListeners() {
        moreButton.setOnClickListener(moreClickListener);
        View backBtn = findViewById(R.id.imageViewBack);
        backBtn.setOnClickListener(backClickListener);

        // Totals are computed here, inside listener setup, so totalSummary is ready before any CSV
        // can be written.
        showTotals();
    }


    /**
     * Scans the topic content line by line for "Store Name: "; the last matching line wins, and
     * its rest is trimmed for display. For example, "Store Name:  Joy " shows "Joy". With no match
     * the view is hidden.
     */
    private void showStoreName() {
        String[] words = topic.getContent().split("\n");
        for (String word : words) {
            if (word.contains(storeNamePrefix)) {
                int nameStartIndex = word.indexOf(storeNamePrefix) + storeNamePrefix.length();
                storeName = word.substring(nameStartIndex);
            }
        }

        if (storeName != null) {
            storeNameText.setVisibility(View.VISIBLE);
            storeNameText.setText(storeName.trim());
        } else {
            storeNameText.setVisibility(View.GONE);
        }
    }

    private void showTotals() {
        calculateTotals();
        totalSummary = "Total Item: " + totalItems + " Total Price:" + totalPrice +".";
        totalText.setVisibility(View.VISIBLE);
        totalText.setText(totalSummary);
    }

    /**
     * Adds each option's vote count to totalItems, and its price times votes to totalPrice. For
     * example, "Bento ($80)" with 3 votes adds 3 items and 240. If there is no "($" but there is a
     * ")", start is -1, so "A (b)" yields " (b". That fails to parse and is logged, and only the
     * votes count.
     */
    private void calculateTotals(){
        if (pollOptions != null) {
            for (PollOptionObj p : pollOptions) {
                totalItems += p.voteCount;

                String option = p.description;
                int start = option.indexOf(priceOpenMarker);
                int end = option.lastIndexOf(priceCloseMarker);
                String price = (end > start) ? option.substring(start + priceOpenMarker.length(), end) : null;
                if (price != null) {
                    try {
                        totalPrice += (Integer.valueOf(price) * p.voteCount);
                    } catch (Exception e) {
                        Log.e("DinBenDonResultList","[calculateCountPrice] calculate price exception = " +e);
                    }
                }
            }

            Log.d("DinBenDonResultList","[calculateCountPrice] totalPrice = " +totalPrice);

        }

    }

    /**
     * Builds one CSV row per comment: the option description, then the commenter's display name
     * (or raw user id if not a known friend), then the comment text. Options without comments add
     * no rows. A JSON error stops that option's rows but keeps rows already appended.
     */
    private void buildResultString() {
        resultString = "";
        resultString += "Option,Name,Item Comment\n";
        if (pollOptions != null) {
            for (PollOptionObj o : pollOptions) {
                if (o.comments != null) {
                    try {
                        JSONArray commentJsonArray = new JSONArray(o.comments);
                        String order = null;
                        for(int i=0; i< commentJsonArray.length(); i++) {
                            JSONObject c = commentJsonArray.getJSONObject(i);
                            String uid = c.getString("userId");
                            if (uid != null) {
                                Friend friend = AppDataManager.getInstance().getFriend(uid);
                                // The name stays set from the previous comment if a later entry
                                // yields no id.
                                order = (friend != null) ? friend.getDisplayName() : uid;
                            }
                            String userComment = c.getString("comment");
                            if(userComment == null) {
                                userComment = "";
                            }
                            resultString += o.description+",";
                            resultString += order+",";
                            resultString += userComment+"\n";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        Log.d("DinBenDonResultList","[queryDetailResultStirng] mResultString = " +resultString);
    }

    private void initAdapter() {
        adapter = new PollOptionAdapter(this, this);
    }

    private void updateListVisibility() {
        // An empty or missing list hides the ListView but keeps its space (INVISIBLE, not GONE).
        if (pollOptions == null || pollOptions.size() == 0) {
            setListVisible(true);
        } else {
            setListVisible(false);
        }
    }

    /**
     * The parameter means "hide": true makes the list invisible.
     */
    private void setListVisible(boolean disable) {
        if (disable) {
            pollListView.setVisibility(View.INVISIBLE);
        } else {
            pollListView.setVisibility(View.VISIBLE);
        }
    }

    final void closeActivity() {
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and simply finishes, the same as the back image.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 1 comes from the chooser in shareResult; the temporary CSV is deleted whatever
            // resultCode the chooser returns.
            case 1:
                File f = new File(csvPath);
                if(f.exists()) {
                    f.delete();
                }
                break;
        }
    }

    /**
     * Turns an option's JSON comment array into numbered lines like "1. Ann : no onion", joined by
     * newlines. It returns null when the option has no comments, or when parsing fails before the
     * first line is built.
     */
    String getOptionComment(PollOptionObj o) {
        String comment = null;

        if (o.comments != null) {
            try {
                JSONArray commentJsonArray = new JSONArray(o.comments);
                String order = null;
                for(int i=0; i< commentJsonArray.length(); i++){
                    JSONObject c = commentJsonArray.getJSONObject(i);
                    String uid = c.getString("userId");
                    if (uid != null) {
                        Friend friend = AppDataManager.getInstance().getFriend(uid);
                        order = (friend != null) ? friend.getDisplayName() : uid;
                    }
                    String userComment = c.getString("comment");
                    if(userComment == null) {
                        userComment = "";
                    }
                    String orderCommentString = (i+1)+". "+order +" : " + userComment;
                    if(comment == null) {
                        comment = orderCommentString;
                    } else {
                        comment += "\n"+orderCommentString;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Log.d("DinBenDonResultList", "[getOptionComment] sComment = " + comment);
        return comment;
    }
}
