package com.torletro.you.bulletin;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.LoadImageUtils;

import java.util.ArrayList;

/**
 * The attachments of a topic being written, in a row: photos (ImageItem), a video (VideoItem), a
 * voice clip (AudioItem) or a sticker (StickerItem), each shown as its picture or, for the voice
 * clip, its length.
 */
public class ExtraMediaAdapter extends ArrayAdapter<Object> {
    /** The width and height given to a video whose thumbnail size can't be read. */
    public static final int DEFAULT_SIZE = 240;

    public enum ItemType {
        TYPE_PHOTO, TYPE_VIDEO, TYPE_AUDIO, TYPE_STICKER
    }

    private LayoutInflater inflater;

    public ExtraMediaAdapter(Context context, int resource, ArrayList<Object> items) {
        super(context, resource, items);
        inflater = LayoutInflater.from(context);
    }

    /** The screen the rows are shown in; they are inflated in its theme. */
    public void setActivity(Activity activity) {
        // Replaces the context's inflater. Call this before rows are drawn for the theme to apply.
        inflater = activity.getLayoutInflater();
    }

    /**
     * Anything that is not a photo, video or voice clip counts as a sticker. getView then casts it
     * to StickerObj, so any other class throws ClassCastException.
     */
    public ItemType getItemType(int position) {
        Object item = getItem(position);
        if (item instanceof ImageItem) {
            return ItemType.TYPE_PHOTO;
        } else if (item instanceof VideoItem) {
            return ItemType.TYPE_VIDEO;
        } else if (item instanceof AudioItem) {
            return ItemType.TYPE_AUDIO;
        }
        return ItemType.TYPE_STICKER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View view;
        switch (getItemType(position)) {
            case TYPE_AUDIO:
                view = inflater.inflate(R.layout.view_item_bulletin_create_topic_audio, parent, false);
                // The voice row shows only the clip's length; its stop control stays hidden.
                view.findViewById(R.id.ChatMessageStopView).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.ChatMessageAudioDuration))
                        .setText(CLUtility.formatDuration(((AudioItem) item).getDuration()));
                break;
            case TYPE_STICKER:
                view = inflater.inflate(R.layout.view_item_bulletin_create_topic_sticker, parent, false);
                LoadImageUtils.loadSticker(getContext(), (StickerObj) item,
                        (ImageView) view.findViewById(R.id.ChatMessageContentStickerView));
                break;
            default:
                // Photos and videos share this layout; both show their thumbnail file.
                view = inflater.inflate(R.layout.view_item_bulletin_create_topic_video, parent, false);
                String thumbnail = item instanceof ImageItem ? ((ImageItem) item).getThumbnailPath()
                        : ((VideoItem) item).getThumbnailPath();
                LoadImageUtils.loadFromFile(thumbnail, (ImageView) view.findViewById(R.id.ChatMessageContentPhotoView));
                break;
        }
        // Every row hides its delete control.
        view.findViewById(R.id.delete).setVisibility(View.GONE);
        return view;
    }
}
