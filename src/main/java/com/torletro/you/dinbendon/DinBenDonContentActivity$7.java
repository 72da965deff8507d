/*
 * Routes chat input actions by name: text is posted as a comment, photos, voice clips and videos
 * go to sendAttachment with group.F, stickers are posted as a JSON comment and emoji are inserted
 * into the input; other action names do nothing.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.activity.chatdialog.ChatActionListener;
import com.torletro.you.bulletin.AudioItem;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.sticker.StickerObj;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DinBenDonContentActivity$7 implements ChatActionListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$7(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(String action, Map<String, Object> metaData) {
        if (action.equals("sendText")) {
            this.activity.postComment(null);
        } else if (action.equals("sendPhoto")) {
            if (metaData.containsKey("importImages")) {
                ArrayList<ImageItem> photos = (ArrayList) metaData.get("importImages");
                // Only the first imported image is sent; an empty list or a missing key sends
                // nothing.
                if (photos.size() > 0) {
                    ImageItem photo = (ImageItem) photos.get(0);
                    // When the photo's k() text is empty the input is finished via
                    // onCommentPosted, otherwise that text is handed to messageInput.a, and the
                    // photo is sent either way.
                    if (photo.k().isEmpty()) {
                        this.activity.onCommentPosted();
                    } else {
                        this.activity.messageInput.a(photo.k());
                    }
                    this.activity.sendAttachment(this.activity.group.F, photo);
                }
            }
        } else if (action.equals("sendVoice")) {
            this.activity.onCommentPosted();
            // onCommentPosted has already run, so a missing voicePath or duration still ends the
            // input but sends nothing.
            if (metaData.containsKey("voicePath") && metaData.containsKey("duration")) {
                this.activity.sendAttachment(this.activity.group.F, new AudioItem((String) metaData.get("voicePath"), (String) metaData.get("duration")));
            }
        } else if (action.equals("sendVideo")) {
            this.activity.onCommentPosted();
            if (metaData.containsKey("videoItem")) {
                this.activity.sendAttachment(this.activity.group.F, (VideoItem) metaData.get("videoItem"));
            }
        } else if (action.equals("sendSticker")) {
            // Looks up the key exactly as "sticer"; a value of any type other than StickerObj or
            // Emojicon is ignored.
            Object obj = metaData.get("sticer");
            if (obj instanceof StickerObj) {
                this.activity.onCommentPosted();
                this.activity.messageInput.a(false);
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    // The payload is a one-element array, e.g. [{"type":"Sticker","value":<c()>}];
                    // a JSONException is printed and the partly filled object is still posted.
                    jsonObject.put("type", "Sticker");
                    jsonObject.put("value", ((StickerObj) obj).c());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
                this.activity.postComment(jsonArray.toString());
            } else if (obj instanceof Emojicon) {
                this.activity.messageInput.a((Emojicon) obj);
            }
        }
    }
}
