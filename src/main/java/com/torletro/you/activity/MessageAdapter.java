/*
 * Holds the chat screen's shown messages in the order they were added and draws each row by kind:
 * sticker image, voice label with elapsed play time, photo or video thumbnail, call outcome,
 * location coordinates, or plain text. The list changes together with the activity's messageMap
 * under its messageLock, and each write to the local store is queued on the activity's
 * singleExecutor. The selection actions take the checked messages and delete or recall them, send
 * new copies through the activity's send, download their attachments, or ask the server to copy
 * their media into an album. Download, playback and the video viewer all derive an attachment's
 * local file the same way.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.MessageObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.FileDownloader;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.viewholder.MessageViewHolder;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat screen's messages, oldest first, and what the selection modes do with the checked
 * ones. The messages this device sent (they have a send status) show on the right. A photo, video
 * or voice message holds its cloud media as JSON ("mediaId", "albumId", "type", "fileName",
 * "original" and "thumbnail" with their "url"), the server's media form; a shared location holds
 * {"lat", "lng"}.
 */
class MessageAdapter extends BaseAdapter {
    /** What a call record's status, as RTCActivity sends it, tells of the call. */
    private static final Map<String, Integer> callOutcomes = Map.of("normal", R.string.chat_call_answered,
            "reject", R.string.chat_call_declined, "cancel", R.string.chat_call_cancelled,
            "timeout", R.string.chat_call_unanswered, "busy", R.string.chat_call_busy);
    final ChatDialogActivity activity;
    /**
     * Guarded by the activity's messageLock; only addMessage and deleteMessages change it.
     */
    final List<MessageObj> messageList = new ArrayList<>();

    MessageAdapter(ChatDialogActivity activity) {
        this.activity = activity;
    }

    int getMessageCount() {
        return messageList.size();
    }

    MessageObj getMessage(int position) {
        return messageList.get(position);
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when earlier messages are deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its view holder in its tag, so its views are not looked up again.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.view_item_chat_message, parent, false);
        MessageViewHolder holder = convertView != null ? (MessageViewHolder) row.getTag() : new MessageViewHolder(row);
        final MessageObj message = getMessage(position);
        boolean selecting = activity.dialogMode != ChatDialogActivity.ChatDialogMode.NORMAL;
        holder.selectionIndicator.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The list's check state counts header rows, so the header count is added to the adapter
        // position.
        holder.selectionIndicator.setSelected(activity.messageListView.isItemChecked(position + activity.messageListView.getHeaderViewsCount()));
        // Only messages with a send status count as outgoing and sit on the right in the outgoing
        // colour.
        boolean outgoing = message.getSendStatus() != null;
        ((LinearLayout) row).setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(outgoing ? R.color.chat_bubble_outgoing : R.color.chat_bubble_incoming);
        // Status "3" shows the failed label; any other status shows nothing.
        holder.statusView.setText("3".equals(message.getStatus()) ? activity.getString(R.string.chat_status_failed) : "");

        CloudMedia media = attachment(message);
        MessageObj.MessageType type = message.getMessageType();
        // The image shows for a sticker or for a media message that is not audio, while a voice
        // message shows only text.
        holder.imageView.setVisibility(type == MessageObj.MessageType.Sticker || media != null && type != MessageObj.MessageType.Audio ? View.VISIBLE : View.GONE);
        holder.textView.setVisibility(View.VISIBLE);
        if (type == MessageObj.MessageType.Sticker) {
            LoadImageUtils.loadImage(message.getField("url"), holder.imageView);
            holder.textView.setVisibility(View.GONE);
        } else if (media != null && type == MessageObj.MessageType.Audio) {
            // The playing voice's row shows the time since playbackStart, which the activity's
            // one-second timer keeps redrawing.
            holder.textView.setText(message == activity.playingMessage
                    ? activity.getString(R.string.chat_voice_playing, CLUtility.formatDuration(System.currentTimeMillis() - activity.playbackStart))
                    : activity.getString(R.string.chat_voice_message));
        } else if (media != null) {
            LoadImageUtils.loadMedia(media, holder.imageView, false);
            holder.textView.setText(type == MessageObj.MessageType.Video ? activity.getString(R.string.chat_video) : "");
        } else if (type == MessageObj.MessageType.Call) {
            holder.textView.setText(describeCall(message));
        } else if (type == MessageObj.MessageType.ShareLocation) {
            holder.textView.setText(activity.getString(R.string.chat_location, message.getField("lat"), message.getField("lng")));
        } else {
            holder.textView.setText(message.getContent());
        }
        // An attachment opens with a tap on its bubble; in the selection modes a tap checks the row.
        holder.bubble.setOnClickListener(media != null && !selecting ? v -> open(message) : null);
        // Clearing the listener does not clear clickability, so it is turned off explicitly and
        // taps reach the list row in the selection modes.
        holder.bubble.setClickable(media != null && !selecting);
        return row;
    }

    /** A call record ({"status", "duration" (ms), ...}) as the call's outcome, and its length when it has one. */
    private String describeCall(MessageObj message) {
        // An absent status becomes "null" and an unknown one matches nothing, so both fall back to
        // the plain call label.
        String outcome = activity.getString(callOutcomes.getOrDefault(String.valueOf(message.getField("status")), R.string.chat_call));
        // NumberUtils.toLong gives 0 for a missing or non-numeric duration, and then only the
        // outcome shows. "normal" with "65000" adds the formatted 65 seconds.
        long duration = NumberUtils.toLong(message.getField("duration"));
        return duration > 0 ? activity.getString(R.string.chat_call_with_duration, outcome, CLUtility.formatDuration(duration)) : outcome;
    }

    /** The message's cloud media, null for a message without one. */
    CloudMedia attachment(MessageObj message) {
        // Only photo, video and voice messages carry media; other kinds return null without
        // parsing.
        if (message.getMessageType() != MessageObj.MessageType.Photo && message.getMessageType() != MessageObj.MessageType.Video
                && message.getMessageType() != MessageObj.MessageType.Audio) {
            return null;
        }
        return MediaParser.parseMedia(message.getField("albumId"), MediaParser.parseJson(message.getContent()));
    }

    /** Where the message's attachment is kept on this device (the app's storage folder). */
    File attachmentFile(MessageObj message) {
        // mediaId "7" and fileName "a.jpg" give "7-a.jpg" in the storage folder.
        return new File(CLUtility.getStorageFolderPath(), message.getField("mediaId") + "-" + message.getField("fileName"));
    }

    void download(MessageObj message) {
        // attachment(message) must be non-null here: saveToMyDevice checks it, and playVoice is
        // reached only from a media bubble.
        message.downloading = true;
        new FileDownloader().download(attachment(message).getMediaInfo().url, attachmentFile(message).getPath(),
                new ChatDialogActivity$102(activity, message));
    }

    private void open(MessageObj message) {
        CloudMedia media = attachment(message);
        File file = attachmentFile(message);
        if (message.getMessageType() == MessageObj.MessageType.Audio) {
            activity.playVoice(message);
        } else if (message.getMessageType() == MessageObj.MessageType.Video) {
            // The video viewer gets the remote URL and, when the file is already downloaded, the
            // local path as well.
            Intent intent = new Intent(activity, VideoPlaybackActivity.class);
            intent.putExtra("video_playback_url", media.getMediaInfo().url);
            if (file.isFile()) {
                intent.putExtra("video_playback_path", file.getPath());
            }
            intent.putExtra("mediaId", media.getMediaId());
            activity.startActivity(intent);
        } else {
            // The media is saved locally before ShowMediaActivity opens it by mediaId, and the
            // checked list holds this one item.
            AppDataManager.getMediaDao().save(media);
            Intent intent = new Intent(activity, ShowMediaActivity.class);
            intent.putExtra("mediaId", media.getMediaId());
            intent.putExtra("checkedMediaList", new long[] {media.getMediaId()});
            activity.startActivity(intent);
        }
    }

    /** Saves the message (its status changed) and redraws. */
    void updateMessage(final MessageObj message) {
        ChatDialogActivity.singleExecutor.execute(() -> AppDataManager.getInstance().saveMessage(message));
        notifyDataSetChanged();
    }

    /** Removes the messages from the list and from this device. */
    void deleteMessages(List<MessageObj> messages) {
        // Deletes are queued on singleExecutor, so each runs after any earlier queued save of the
        // same message.
        synchronized (activity.messageLock) {
            for (final MessageObj message : messages) {
                messageList.remove(message);
                activity.messageMap.remove(message.getMessageId());
                ChatDialogActivity.singleExecutor.execute(() -> AppDataManager.messageDao().delete(message.getMessageId()));
            }
        }
        notifyDataSetChanged();
    }

    /** Takes back the user's own messages: deleted here, and the server tells the other members. */
    void recallMessages(List<MessageObj> messages) {
        List<MessageObj> own = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (MessageObj message : messages) {
            // Only messages with a send status, those sent from this device, are recalled; the
            // other checked ones stay in place.
            if (message.getSendStatus() != null) {
                own.add(message);
                ids.add(message.getMessageId());
            }
        }
        // When none of the messages are the user's own, nothing is deleted and the server is not
        // called.
        if (own.isEmpty()) {
            return;
        }
        deleteMessages(own);
        // The ids go as one comma-joined string, such as "a,b", the form the recall event is split
        // from; no callback is passed.
        activity.apiClient.callApiAsync("chat", "recallMessages", ApiClient.withToken(
                "groupId", String.valueOf(activity.group.groupId), "messageIds", TextUtils.join(",", ids)), null);
    }

    void forwardMessages(final List<MessageObj> messages) {
        pickGroup(target -> {
            for (MessageObj message : messages) {
                // Copies go through the activity's send, which shows them here only when the
                // target is this group.
                activity.send(copy(message, target));
            }
        });
    }

    /** The photos go to the chosen group, followed by the comment the user writes (if any). */
    void forwardPhotosWithComment(final List<MessageObj> messages) {
        // Only photos are forwarded, and other checked kinds are dropped before the group is
        // chosen.
        final List<MessageObj> photos = new ArrayList<>();
        for (MessageObj message : messages) {
            if (message.getMessageType() == MessageObj.MessageType.Photo) {
                photos.add(message);
            }
        }
        pickGroup(target -> {
            final EditText comment = new EditText(activity);
            comment.setHint(R.string.chat_comment_hint);
            AlertDialogFactory.createBuilder(activity).setView(comment).setPositiveButton(R.string.ok, (dialog, which) -> {
                // Photos are queued first and the comment after them, so the comment arrives last.
                // A blank comment is not sent, and Cancel sends nothing.
                for (MessageObj photo : photos) {
                    activity.send(copy(photo, target));
                }
                String text = comment.getText().toString().trim();
                if (!text.isEmpty()) {
                    activity.send(MessageFactory.create(String.valueOf(target.groupId), MessageObj.MessageType.Text, text, 0, null));
                }
            }).setNegativeButton(R.string.cancel_text, null).show();
        });
    }

    void saveToMyDevice(List<MessageObj> messages) {
        for (MessageObj message : messages) {
            // Messages without media are skipped.
            if (attachment(message) != null) {
                download(message);
            }
        }
    }

    /** Copies the attachments into the user's own album. */
    void saveToMyAlbum(final List<MessageObj> messages) {
        // Both the album id lookup and the copy run on networkExecutor, off the UI thread.
        ChatDialogActivity.networkExecutor.execute(() -> copyToAlbum(messages, PhotoListActivity.myAlbumId(activity.apiClient)));
    }

    void saveToGroupAlbum(final List<MessageObj> messages) {
        ChatDialogActivity.networkExecutor.execute(() -> copyToAlbum(messages, activity.group.albumId));
    }

    private void copyToAlbum(List<MessageObj> messages, String albumId) {
        List<String> mediaIds = new ArrayList<>();
        for (MessageObj message : messages) {
            if (attachment(message) != null) {
                // Media ids come from the message's own fields, and messages without media add
                // nothing.
                mediaIds.add(message.getField("mediaId"));
            }
        }
        boolean saved = PhotoListActivity.copyToAlbum(activity.apiClient, mediaIds, albumId);
        // The whole batch gets one notice: saved, or a server error.
        CLUtility.showMessage(activity, activity.getString(saved ? R.string.chat_saved : R.string.error_server_response));
    }

    /** A new message to the target group with the message's kind and content. */
    private static MessageObj copy(MessageObj message, Group target) {
        // Only the kind and the content are copied, with sequence 0 and no notify time, under the
        // target group's id.
        return MessageFactory.create(String.valueOf(target.groupId), message.getMessageType(), message.getContent(), 0, null);
    }

    private interface GroupChoice {
        void onChosen(Group group);
    }

    /** Lets the user choose one of the stored groups. */
    private void pickGroup(final GroupChoice choice) {
        final List<Group> groups = FriendManager.getGroupDao().getGroups();
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).displayName;
        }
        AlertDialogFactory.createBuilder(activity).setTitle(R.string.chat_forward_to)
                .setItems(names, (dialog, which) -> choice.onChosen(groups.get(which))).show();
    }
}
