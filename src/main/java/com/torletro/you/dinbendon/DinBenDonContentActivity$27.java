/*
 * Image-loading listener for thumbnails. When a bitmap arrives, it draws it into the activity's
 * lastImageView and passes it as a drawable to showMediaThumbnail. It also makes that view
 * clickable for the given attachment through photoClickListener.
 */
package com.torletro.you.dinbendon;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class DinBenDonContentActivity$27 extends SimpleImageLoadingListener {
    final DinBenDonContentActivity activity;
    final CloudMedia media;
    final BulletinAttachment attachment;

    DinBenDonContentActivity$27(DinBenDonContentActivity activity, CloudMedia media, BulletinAttachment attachment) {
        super();
        this.activity = activity;
        this.media = media;
        this.attachment = attachment;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        // The bitmap goes to lastImageView as that field stands when loading completes, not to the
        // view argument.
        this.activity.lastImageView.setImageBitmap(bitmap);
        BitmapDrawable drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
        this.activity.showMediaThumbnail(this.activity.lastImageView, this.media, drawable, true);
        // The attachment tag lets a click handler reading the view's tag find which attachment was
        // tapped.
        this.activity.lastImageView.setTag(this.attachment);
        this.activity.lastImageView.setOnClickListener(this.activity.photoClickListener);
    }
}
