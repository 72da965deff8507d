/*
 * Runs server replies through MediaParser and checks the models it builds. The replies are a
 * group, a topic comment whose components arrive as a JSON string, and a cloud media item whose
 * thumbnail info is turned back into JSON. The test also checks what bad input gives: null for
 * text that is not JSON and an empty list for null components.
 */
package com.torletro.you.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.friends.Group;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaParserTest {

    @Test
    public void turnsRepliesIntoModelsAndBack() throws Exception {
        Group group = MediaParser.parseGroup(new JSONObject("{\"groupId\":8,\"chatId\":80,\"type\":\"Community\",\"isModerated\":true}"));
        assertEquals(80, group.chatId);
        assertEquals("Community", group.type);

        TopicCommentObj comment = MediaParser.parseTopicComment(MediaParser.parseJson(
                "{\"result\":{\"postId\":4,\"description\":\"ok\",\"createdTime\":12,\"components\":\"[{\\\"type\\\":\\\"Sticker\\\",\\\"value\\\":9}]\"}}"));
        // createdTime 12 in the reply comes back as 12000, scaled by 1000.
        assertEquals(12000, comment.getCreatedTime());
        // The components arrive as an escaped string inside the reply and must rebuild into the
        // same unescaped JSON text.
        assertEquals("[{\"type\":\"Sticker\",\"value\":9}]", BulletinManager.buildComponents(comment.getAttachments()));

        CloudMedia media = MediaParser.parseMedia("a1", new JSONObject(
                "{\"mediaId\":3,\"original\":{\"hash\":\"h3\"},\"thumbnail\":{\"url\":\"http://h/3s.jpg\",\"duration\":4000}}"));
        assertEquals("h3", media.getFileInfo().hash);
        assertEquals(4000, media.getThumbInfo().duration);
        // Android's org.json writes every slash as \/, so the expected text carries the url in
        // that escaped form.
        assertEquals("{\"url\":\"http:\\/\\/h\\/3s.jpg\",\"duration\":4000}", MediaParser.toJson(media.getThumbInfo()).toString());

        // Unparsable text gives null rather than an exception.
        assertNull(MediaParser.parseJson("not json"));
        assertEquals(0, BulletinManager.parseComponents(null).size());
    }
}
