package com.torletro.you.dinbendon;

import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.bulletin.StickerItem;
import com.torletro.you.chat.MessageStore;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Group;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateDinBenDonOptionsActivityTest {

    /**
     * Every media extra is present, empty where the test has no such media.
     */
    static CreateDinBenDonOptionsActivity open(Group group, ArrayList<ImageItem> photos, long deadline, long notify) {
        Intent intent = new Intent().putExtra("Group", group).putExtra("INTENT_DESCRIPTION", "Lunch")
                .putExtra("INTENT_DEADLINE", deadline).putExtra("INTENT_NOTIFY", notify)
                .putExtra("INTENT_IMAGE_ITEMS", photos).putExtra("INTENT_AUDIO_ITEMS", new ArrayList<AudioItem>())
                .putExtra("INTENT_VIDEO_ITEMS", new ArrayList<VideoItem>())
                .putParcelableArrayListExtra("INTENT_STICKER_ITEMS", new ArrayList<StickerItem>());
        return Robolectric.buildActivity(CreateDinBenDonOptionsActivity.class, intent).setup().get();
    }

    /** Picks the template at index in the dialog the screen opens with. */
    static void pickTemplate(int index) {
        // The template dialog is already showing once setup() returns. clickOnItem selects an
        // entry and the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row reads as "number description", for example "2 Rice".
     */
    static List<String> rows(CreateDinBenDonOptionsActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.optionsContainer.getChildCount(); i++) {
            View row = activity.optionsContainer.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textViewNumber)).getText() + " "
                    + ((EditText) row.findViewById(R.id.editTextDescription)).getText());
        }
        return rows;
    }

    @Test
    public void aShopTemplateOrAPickedFileFillsTheRowsAndStoreFields() throws Exception {
        CreateDinBenDonOptionsActivity activity = open(new Group(), new ArrayList<ImageItem>(), 0, 0);
        // Template 1 fills four priced dishes and the store name, then adds an empty fifth row for
        // the next entry.
        pickTemplate(1);
        assertEquals("[1 紅茶($30), 2 綠茶($30), 3 奶茶($45), 4 珍珠奶茶($50), 5 ]", rows(activity).toString());
        assertEquals("五十嵐", activity.storeName);
        assertTrue(activity.findViewById(R.id.post).isEnabled());

        activity = open(new Group(), new ArrayList<ImageItem>(), 0, 0);
        // The last template opens a file picker instead of filling rows.
        pickTemplate(activity.templateNames.length - 1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = File.createTempFile("menu", ".csv");
        // The store fields come first, then an "Option,Price" header, then dish,price lines. The
        // space in " 40" still gives "$40".
        Files.write(file.toPath(), "StoreName,Corner shop\nStoreAddress,1 Main St\nStorePhone,555\nOption,Price\nSoup, 40\nRice,15\n"
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // Two dishes from the file plus the trailing empty row give three rows.
        assertEquals("[1 Soup($40), 2 Rice($15), 3 ]", rows(activity).toString());
        assertEquals("Corner shop 1 Main St 555", activity.storeName + " " + activity.storeAddress + " " + activity.storePhone);

        // An index past the templates shows a toast instead of failing.
        activity.selectedTemplateIndex = 30;
        activity.applySelectedTemplate();
        assertEquals("There is no template file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsGrowFromTheLastOneShrinkToThreeAndKeepTheirNumbers() {
        CreateDinBenDonOptionsActivity activity = open(new Group(), new ArrayList<ImageItem>(), 0, 0);
        // Template 0 is blank: three empty rows.
        pickTemplate(0);
        assertEquals("[1 , 2 , 3 ]", rows(activity).toString());
        View post = activity.findViewById(R.id.post);
        ((EditText) activity.optionsContainer.getChildAt(0).findViewById(R.id.editTextDescription)).setText("Soup");
        // One filled description is not enough to post; two are.
        assertFalse(post.isEnabled());
        ((EditText) activity.optionsContainer.getChildAt(1).findViewById(R.id.editTextDescription)).setText("Rice");
        assertTrue(post.isEnabled());
        // Focusing the last row appends a fourth.
        activity.optionsContainer.getChildAt(2).findViewById(R.id.editTextDescription).requestFocus();
        assertEquals("[1 Soup, 2 Rice, 3 , 4 ]", rows(activity).toString());

        View remove = activity.optionsContainer.getChildAt(0).findViewById(R.id.imageViewRightIcon);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Removing a row renumbers the rest from 1, and an empty row is added so there are never
        // fewer than three.
        assertEquals("[1 Rice, 2 , 3 ]", rows(activity).toString());
        activity.optionsContainer.getChildAt(0).findViewById(R.id.imageViewRightIcon).performClick();
        assertEquals("[1 , 2 , 3 ]", rows(activity).toString());

        // Tapping the label toggles the same check icon as the icon itself.
        activity.findViewById(R.id.textAllowMultipleChoice).performClick();
        assertTrue(activity.checkIcon.isSelected());
    }

    @Test
    public void postingUploadsThePhotoCreatesTheTopicAndItsOptionsInOrderAndOpensTheList() throws Exception {
        GroupFixture fixture = new GroupFixture();
        // The fixture is closed in finally, so its server stops even when an assertion fails.
        try {
            File photo = File.createTempFile("dish", ".jpg");
            Files.write(photo.toPath(), new byte[] {1, 2, 3});
            ArrayList<ImageItem> photos = new ArrayList<>();
            photos.add(new ImageItem(photo.getName(), photo.getPath()));
            // Deadline an hour ahead, reminder 600000 ms (ten minutes) before it.
            long deadline = System.currentTimeMillis() + 3600000;
            final CreateDinBenDonOptionsActivity activity = open(fixture.group, photos, deadline, deadline - 600000);
            pickTemplate(1);
            ((EditText) activity.optionsContainer.getChildAt(1).findViewById(R.id.editTextDescription)).setText("");
            activity.findViewById(R.id.post).performClick();
            // Posting finishes off the main thread, so the test waits until the list is started.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

            Intent list = shadowOf(activity).getNextStartedActivity();
            assertEquals(DinBenDonListActivity.class.getName(), list.getComponent().getClassName());
            // These flags return to an existing list screen instead of stacking a new one.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, list.getFlags());
            assertEquals(fixture.group.groupId, ((Group) list.getParcelableExtra("Group")).groupId);

            JSONObject topic = fixture.call("listTopic", "groupId", String.valueOf(fixture.group.groupId)).getJSONArray("results").getJSONObject(0);
            assertEquals("Poll", topic.getString("topicType"));
            assertTrue(new JSONObject(topic.getString("metadata")).getBoolean("isDinBenDon"));
            // The description is the text entered first, then a "---" line and the store fields.
            assertTrue(topic.getString("description").startsWith("Lunch\n\n---\nStore Name: 五十嵐\n"));
            JSONObject component = topic.getJSONArray("components").getJSONObject(0);
            assertEquals("Photo", component.getString("type"));
            // The photo component refers to the media uploaded into the group's album.
            assertEquals(fixture.server.state.albums.get(fixture.group.albumId).media.get(0).mediaId, component.getString("value"));
            JSONArray options = fixture.call("getPollOptions", "topicId", topic.getString("topicId")).getJSONArray("result");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < options.length(); i++) {
                rows.add(options.getJSONObject(i).getInt("optionOrder") + " " + options.getJSONObject(i).getString("optionDescription"));
            }
            assertEquals("[1 紅茶($30), 2 奶茶($45), 3 珍珠奶茶($50)]", rows.toString());

            // The reminder goes into the group chat, timed at the notify time rather than at
            // posting.
            waitFor(() -> !MessageStore.getInstance().getMessages(fixture.group.jid).isEmpty());
            MessageObj reminder = MessageStore.getInstance().getMessages(fixture.group.jid).get(0);
            assertTrue(reminder.getContent().startsWith("五十嵐開團即將在"));
            assertEquals(deadline - 600000, reminder.getSendTime().getTime());
        } finally {
            fixture.close();
        }
    }
}
