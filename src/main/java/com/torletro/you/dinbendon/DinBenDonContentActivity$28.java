/*
 * Image-loading listener that logs each download stage. On success it sets the bitmap on the
 * activity's lastImageView; failures and cancellations are only logged.
 */
package com.torletro.you.dinbendon;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class DinBenDonContentActivity$28 extends SimpleImageLoadingListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$28(DinBenDonContentActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void a(String imageUri, View view) {
        Log.d(DinBenDonContentActivity.TAG, "download start");
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        Log.d(DinBenDonContentActivity.TAG, "download success");
        // The view argument is ignored. The bitmap goes to lastImageView as that field stands when
        // loading completes.
        this.activity.lastImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason reason) {
        // The fail reason is not used, so the image view keeps whatever it showed before.
        Log.d(DinBenDonContentActivity.TAG, "download fail");
    }

    @Override
    public void b(String imageUri, View view) {
        Log.d(DinBenDonContentActivity.TAG, "download cancelled");
    }
}
