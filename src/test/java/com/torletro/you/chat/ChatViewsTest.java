package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatViewsTest {
    /**
     * A plain Activity supplies the context and resources for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void rectangularAvatarIsCroppedToACircle() {
        // 200x100: blue left quarter, red middle, green right quarter
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 50; x++) {
                source.setPixel(x, y, Color.BLUE);
                source.setPixel(199 - x, y, Color.GREEN);
            }
        }
        CircleImageView avatar = new CircleImageView(activity);
        avatar.setImageDrawable(new BitmapDrawable(activity.getResources(), source));
        // 60 wide and 80 high: the circle is 60 across and sits at the top, y 0 to 60.
        avatar.layout(0, 0, 60, 80);
        Bitmap shown = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(shown));

        assertEquals(Color.RED, shown.getPixel(30, 30));   // centre of the 60x60 circle
        assertEquals(Color.RED, shown.getPixel(2, 30));    // its left edge: the middle square, not the blue side
        assertEquals(Color.RED, shown.getPixel(57, 30));
        assertEquals(Color.TRANSPARENT, shown.getPixel(2, 2));   // corners stay clear
        assertEquals(Color.TRANSPARENT, shown.getPixel(57, 57));
        assertEquals(Color.TRANSPARENT, shown.getPixel(30, 70)); // below the circle
    }

    @Test
    public void thumbnailSizes() {
        // 150 dp at density 1: the longer side is 150, neither side under 150 / 2.4
        assertEquals("150x100", measure(600, 400, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // 200x600: the longer side becomes 150, and 200/600 of 150 is 50. That is raised to 150 /
        // 2.4 = 62.5, measured as 62.
        assertEquals("62x150", measure(200, 600, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        assertEquals("150x150", measure(300, 300, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Under an unspecified measure, match_parent sizes like wrap_content.
        assertEquals("150x150", measure(300, 300, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // a fixed layout size of the picture's shape is kept
        assertEquals("90x90", measure(300, 300, 90, 90));
        // A fixed size that is not the picture's shape is not kept: 600x400 gives 150x100 as with
        // wrap_content.
        assertEquals("150x100", measure(600, 400, 90, 90));
    }

    private String measure(int pictureWidth, int pictureHeight, int layoutWidth, int layoutHeight) {
        PhotoThumbImageView thumb = new PhotoThumbImageView(activity);
        thumb.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888)));
        // The thumbnail is given a parent so that it holds layout params when it measures.
        new FrameLayout(activity).addView(thumb, new FrameLayout.LayoutParams(layoutWidth, layoutHeight));
        // MeasureSpec.UNSPECIFIED used as a whole spec is size 0 in unspecified mode.
        thumb.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return thumb.getMeasuredWidth() + "x" + thumb.getMeasuredHeight();
    }
}
