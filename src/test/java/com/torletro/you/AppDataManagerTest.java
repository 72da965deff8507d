/*
 * Saves a topic with its poll options and photo, and separately a call message, through
 * AppDataManager. It then closes the database and reads everything back. This checks both that the
 * data survives reopening and how parsed fields map to stored ones.
 */
package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torletro.you.chat.MessageFactory;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.DatabaseHelper;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.utility.MediaParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDataManagerTest {

    @Test
    public void groupOrderSavedOnCreationIsReadBackAfterReopening() {
        // topicType says Poll, but the metadata flags isDinBenDon; the stored type must come out
        // as DinBenDon. poll.multiple.choose becomes multiSelect.
        String reply = "{\"result\":{\"topicId\":5,\"topicType\":\"Poll\",\"description\":\"Lunch\",\"creatorId\":\"42\","
                + "\"metadata\":\"{\\\"isDinBenDon\\\":true,\\\"poll.multiple.choose\\\":true}\",\"components\":[{\"type\":"
                + "\"Photo\",\"value\":7,\"media\":{\"mediaId\":7,\"albumId\":\"a1\",\"original\":{\"url\":\"http://h/7.jpg\"}}}]}}";
        // 3 is the group id the topic is saved under, read back by getGroupId.
        AppDataManager.getInstance().saveTopic(MediaParser.parseTopic(MediaParser.parseJson(reply), 3), TopicObj.getAllFields());
        // Option 11 (order 2) is inserted before option 10 (order 1). loadOptions must still
        // return Rice first, so it sorts by optionOrder, not by insertion.
        AppDataManager.pollOptionDao().insert(MediaParser.parsePollOption(
                "{\"result\":{\"optionId\":11,\"topicId\":5,\"optionOrder\":2,\"optionDescription\":\"Noodles ($65)\"}}"), PollOptionObj.COLUMNS);
        AppDataManager.pollOptionDao().insert(MediaParser.parsePollOption(
                "{\"result\":{\"optionId\":10,\"topicId\":5,\"optionOrder\":1,\"optionDescription\":\"Rice ($50)\"}}"), PollOptionObj.COLUMNS);
        // Closing the shared helper forces the lookups below to read from a reopened database.
        DatabaseHelper.getInstance().close();

        TopicObj topic = AppDataManager.getTopicStore().findTopic(5);
        assertEquals("DinBenDon", topic.type);
        assertTrue(topic.multiSelect);
        assertEquals(3, topic.getGroupId());
        assertEquals("Lunch", topic.getContent());
        // The photo is reached through the attachment's refId, which must match the mediaId 7
        // saved with the topic.
        CloudMedia photo = AppDataManager.getMediaStore().findMedia(topic.getAttachments().get(0).refId);
        assertEquals("http://h/7.jpg", photo.getLocalInfo().url);
        List<PollOptionObj> options = AppDataManager.getPollOptionStore().loadOptions(topic.getId());
        assertEquals(2, options.size());
        assertEquals("Rice ($50)", options.get(0).description);
    }

    @Test
    public void callRecordSavedByTheCallIsFoundAfterReopening() {
        // A call message whose JSON content carries callId c1 and status normal.
        MessageObj message = MessageFactory.create("3", MessageObj.MessageType.Call,
                "{\"callId\":\"c1\",\"status\":\"normal\"}", 0, null);
        message.setCallId("c1");
        AppDataManager.getInstance().saveMessage(message);
        DatabaseHelper.getInstance().close();

        // findCallRecord returns the stored record for a known call id and null for an unknown
        // one.
        assertEquals("normal", AppDataManager.getInstance().findCallRecord("c1").getField("status"));
        assertNull(AppDataManager.getInstance().findCallRecord("c2"));
    }
}
