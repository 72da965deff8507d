/*
 * Moves the side index bar's indicator to a fixed width just inside the right edge each time the
 * observed view lays out.
 */
package com.torletro.you.activity;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

class FriendFragment$3 implements View.OnLayoutChangeListener {
    final FriendFragment fragment;

    FriendFragment$3(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            Resources res = this.fragment.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Sizes are converted from dp to pixels. At density 2.0 the indicator is 42 px wide
            // with a 24 px margin, so with right = 1080 it spans 1014 to 1056.
            int indWidth = (int) (21.0f * dm.density);
            int margin = (int) (12.0f * dm.density);
            // The relative setter is used from API 18 on; older versions use the absolute setter.
            if (Build.VERSION.SDK_INT < 18) {
                this.fragment.sideIndexBar.setIndicatorBounds((right - indWidth) - margin, right - margin);
            } else {
                this.fragment.sideIndexBar.setIndicatorBoundsRelative((right - indWidth) - margin, right - margin);
            }
        } catch (Exception e) {
            // Any failure, such as getResources throwing on a detached fragment, is logged and
            // otherwise ignored.
            Log.e("FriendFragment", "onLayoutChange : " + e.getMessage());
        }
    }
}
