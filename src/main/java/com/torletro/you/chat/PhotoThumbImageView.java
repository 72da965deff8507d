/*
 * Sizes a thumbnail image view from its drawable's aspect ratio instead of from the parent's
 * measure specs. A 150dp thumbnail edge is converted to pixels once, when the class loads.
 * onMeasure uses either a fixed layout size that matches the drawable's shape or a box whose
 * longer side equals that edge, then raises each side to at least 1/2.4 of the edge.
 */
package com.torletro.you.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.torletro.you.Globals;

public class PhotoThumbImageView extends ImageView{
    /**
     * Pixel size of 150dp on the app's display, e.g. 450 at density 3; Globals.getInstance() must
     * return usable resources when this class first loads.
     */
    private static final int thumbSize;
    static {
        DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
        thumbSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, metrics));
    }

    public PhotoThumbImageView(Context context) {
        super(context);
    }

    public PhotoThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoThumbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if(d != null) {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            if(width > 0 && height > 0) {
                int fixedWidth = 0;
                int fixedHeight = 0;
                boolean fixSize = false;
                // Example: a fixed 200x100 layout (2.0) is accepted for a 198x100 drawable (about
                // 1.98) but not for a 150x100 one (1.5).
                float ratio = (float)width/height;
                float layoutRatio = 0;
                if( getLayoutParams() != null && getLayoutParams().width > 0 && getLayoutParams().height > 0 ) {
                    layoutRatio = (float)getLayoutParams().width/getLayoutParams().height;
                    // The layout size is used only when it is fixed and its aspect ratio is within
                    // 0.05 of the drawable's.
                    if(Math.abs(ratio - layoutRatio) <= 0.05f) {
                        fixSize = true;
                    }
                }

                if(fixSize) {
                    fixedWidth = getLayoutParams().width;
                    fixedHeight = getLayoutParams().height;
                }

                // Otherwise scale so the longer side equals thumbSize: a 300x100 drawable with
                // thumbSize 450 gives 450x150.
                if(fixedWidth == 0 || fixedHeight == 0) {
                    int maxLength = width>height? width : height;
                    float scale = (float)thumbSize/maxLength;
                    fixedWidth = (int)(width * scale);
                    fixedHeight = (int)(height * scale);
                }
                // With thumbSize 450 the floor is 187.5, so the 450x150 box becomes 450x187, which
                // changes the aspect ratio.
                float minWidth = thumbSize/2.4f;    // lower bound for each side
                setMeasuredDimension(fixedWidth<minWidth? (int)minWidth: fixedWidth, fixedHeight<minWidth? (int)minWidth:fixedHeight);
                return;
            }
        }
        // Without a drawable of positive intrinsic size, measure as a plain ImageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
