/*
 * Layout-change listener that places the fast scroller's indicator near the right edge of the view
 * whenever its layout changes.
 */
package com.torletro.you.activity.ulauncher;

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
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        try {
            DisplayMetrics displayMetrics = this.fragment.getResources().getDisplayMetrics();
            // Sizes in dp become pixels: at density 2.0 the indicator is 42 px wide with a 24 px
            // margin. With a right edge of 1080 the bounds are 1014 to 1056.
            int i9 = (int) (21.0f * displayMetrics.density);
            int i10 = (int) (displayMetrics.density * 12.0f);
            // Place the group indicator at the right edge of the list
            if (Build.VERSION.SDK_INT < 18) {
                // i3 is the new right edge. From SDK 18 on, the relative variant is used instead.
                this.fragment.fastScroller.setIndicatorBounds(i3 - i9 - i10, i3 - i10);
            } else {
                this.fragment.fastScroller.setIndicatorBoundsRelative(i3 - i9 - i10, i3 - i10);
            }
        } catch (Exception e) {
            // Any exception, such as from reading resources, is logged, and the indicator keeps
            // its old bounds.
            Log.e("FriendFragment", "onLayoutChange : " + e.getMessage());
        }
    }
}
