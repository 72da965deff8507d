/*
 * The constructor looks up the three views once and keeps them, so every setter writes straight to
 * them and can be called as often as the upload moves on. Closing runs through Dialog's own cancel
 * listener, so the button and Back reach SelectorListener.onCancel by one route.
 */
package com.torletro.you;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.LoadImageUtils;

/**
 * Shows the progress of an upload: "n / total", the photo or video being sent, and a failure
 * note. Cancel (the button or Back) tells the SelectorListener and closes the dialog.
 */
public class SelectorDialog extends Dialog {
    private final ImageView imageView;
    private final TextView progressText;
    private final TextView failedText;
    private SelectorListener listener;

    public SelectorDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_selector);
        imageView = (ImageView) findViewById(R.id.selectorImage);
        progressText = (TextView) findViewById(R.id.selectorProgressText);
        failedText = (TextView) findViewById(R.id.selectorFailedText);
        // cancel() rather than dismiss(), so the OnCancelListener below fires; dismiss() would
        // close the dialog without telling the listener.
        findViewById(R.id.selectorCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The listener field is read when the cancel happens, so a listener set or replaced after
        // construction is the one told; with none set, cancelling just closes the dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setListener(SelectorListener listener) {
        this.listener = listener;
    }

    public void setSelectorListener(SelectorListener listener) {
        setListener(listener);
    }

    /** current and total are shown as they are, e.g. "1" and "3" give "1 / 3". */
    public void setProgress(String current, String total) {
        progressText.setText(getContext().getString(R.string.selector_progress, current, total));
        // A new count hides the failure note, so a failure shown for one item does not stay up
        // once the next item starts.
        failedText.setVisibility(View.GONE);
    }

    public void setImage(ImageItem item) {
        // The thumbnail is preferred and the full file is loaded only when the thumbnail path is
        // null; item itself must not be null.
        String path = item.getThumbnailPath() != null ? item.getThumbnailPath() : item.getPath();
        LoadImageUtils.loadFromFile(path, imageView);
    }

    public void setVideoThumbnail(String thumbnailPath) {
        if (thumbnailPath != null) {
            LoadImageUtils.loadFromFile(thumbnailPath, imageView);
        } else {
            // With no thumbnail the view is cleared, so the previous item's picture is not left
            // showing.
            imageView.setImageDrawable(null);
        }
    }

    public void showUploadFailed() {
        failedText.setVisibility(View.VISIBLE);
    }

    public void resetProgress() {
        // All three views are emptied at once, e.g. before a new batch starts.
        progressText.setText("");
        imageView.setImageDrawable(null);
        failedText.setVisibility(View.GONE);
    }
}
