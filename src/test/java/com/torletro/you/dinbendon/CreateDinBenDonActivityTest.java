package com.torletro.you.dinbendon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.friends.Group;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.PhotoImportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CreateDinBenDonActivityTest {

    /**
     * Group id 7 is checked again on the intent the options screen receives.
     */
    static CreateDinBenDonActivity open() {
        Group group = new Group();
        group.groupId = 7;
        return Robolectric.buildActivity(CreateDinBenDonActivity.class, new Intent().putExtra("Group", group)).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo import screen opens and hands back one photo. */
    static void importPhoto(CreateDinBenDonActivity activity, String path) {
        click(activity, R.id.btn_add_photo);
        // The request is kept because receiveResult needs it to route the photo back to this
        // screen.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoImportActivity.class.getName(), request.getComponent().getClassName());
        ArrayList<ImageItem> photos = new ArrayList<>();
        photos.add(new ImageItem("dish.jpg", path));
        // The photos go back under "import_images", as PhotoImportActivity returns them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("import_images", photos));
    }

    @Test
    public void nextNeedsTextOrAMediaItemAndAStickerTakesTextAndNoOtherMedia() {
        CreateDinBenDonActivity activity = open();
        TextView next = (TextView) activity.findViewById(R.id.post);
        EditText content = (EditText) activity.findViewById(R.id.input_content);
        // Next is enabled by text, and is disabled again once the text is cleared.
        assertFalse(next.isEnabled());
        content.setText("Lunch at noon");
        assertTrue(next.isEnabled());
        content.setText("");
        assertFalse(next.isEnabled());

        // A sticker alone does not enable next; text is still needed.
        click(activity, R.id.btn_add_sticker);
        GridView stickers = (GridView) activity.findViewById(R.id.stickerGrid);
        stickers.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mediaAdapter.getCount());
        assertTrue(activity.findViewById(R.id.btn_add_sticker).isSelected());
        assertFalse(next.isEnabled());
        content.setText("Lunch at noon");
        assertTrue(next.isEnabled());
        // While a sticker is attached, the photo and video buttons start nothing.
        click(activity, R.id.btn_add_photo);
        click(activity, R.id.btn_add_video);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh screen. A photo alone enables next and blocks video, but a second photo is still
        // accepted.
        activity = open();
        next = (TextView) activity.findViewById(R.id.post);
        importPhoto(activity, "/nowhere/dish.jpg");
        assertTrue(next.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_add_photo).isSelected());
        click(activity, R.id.btn_add_video);
        assertNull(shadowOf(activity).getNextStartedActivity());
        importPhoto(activity, "/nowhere/dish2.jpg");
        assertEquals(2, activity.mediaAdapter.getCount());
    }

    @Test
    public void aRecordedVoiceClipIsAttachedAndIsEnoughForNext() {
        // Granted before the screen opens, because recording needs RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CreateDinBenDonActivity activity = open();
        click(activity, R.id.btn_add_voice);
        Button record = (Button) activity.findViewById(R.id.voiceRecordButton);
        // The first click starts recording and relabels the button "Stop". The second stops it and
        // attaches the clip.
        record.performClick();
        assertEquals("Stop", record.getText().toString());
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaAdapter.getItem(0) instanceof AudioItem);
        assertTrue(activity.findViewById(R.id.btn_add_voice).isSelected());
        assertTrue(activity.findViewById(R.id.post).isEnabled());
    }

    @Test
    public void nextOpensTheOptionsWithTheTextMediaAndDeadline() {
        CreateDinBenDonActivity activity = open();
        ((EditText) activity.findViewById(R.id.input_content)).setText("Lunch at noon");
        importPhoto(activity, "/nowhere/dish.jpg");
        click(activity, R.id.btn_add_time);
        Intent deadline = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeadlineSettingActivity.class.getName(), deadline.getComponent().getClassName());
        // The reminder is 1,000,000 ms before the deadline: 2000000000000 - 1999999000000, or 1000
        // s.
        shadowOf(activity).receiveResult(deadline, Activity.RESULT_OK,
                new Intent().putExtra("deadlineTime", 2000000000000L).putExtra("notifyTime", 1999999000000L));

        click(activity, R.id.post);
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateDinBenDonOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(7, ((Group) options.getParcelableExtra("Group")).groupId);
        assertEquals("Lunch at noon", options.getStringExtra("INTENT_DESCRIPTION"));
        assertEquals(2000000000000L, options.getLongExtra("INTENT_DEADLINE", 0));
        assertEquals(1999999000000L, options.getLongExtra("INTENT_NOTIFY", 0));
        ArrayList<?> photos = (ArrayList<?>) options.getSerializableExtra("INTENT_IMAGE_ITEMS");
        assertEquals("/nowhere/dish.jpg", ((ImageItem) photos.get(0)).getPath());
        // With no video picked, the extra is an empty list rather than missing.
        assertEquals(0, ((ArrayList<?>) options.getSerializableExtra("INTENT_VIDEO_ITEMS")).size());
    }
}
