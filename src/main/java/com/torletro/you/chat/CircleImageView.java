/*
 * Draws the view's bitmap drawable cropped to a circle whose diameter is the shorter view side
 * rounded down to an even number, placed at the top-left corner. onDraw takes the bitmap, using
 * the current state's bitmap when the drawable is a state list, and asks makeCircleBitmap for a
 * masked copy. It keeps that copy together with its source, so later draws reuse it while the
 * source bitmap and the view size stay the same.
 */
package com.torletro.you.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    /**
     * Last circle produced by onDraw; it is read only when lastSourceBitmap is non-null, because
     * the two are always set together at the end of a fresh draw.
     */
    private Bitmap cachedCircleBitmap;
    private int borderWidth = 5; // default value 5

    private Paint bitmapPaint = new Paint();
    private Paint borderPaint;

    /**
     * Shared by all instances; SRC_IN keeps incoming pixels only where the destination is already
     * opaque, which turns a drawn circle into a mask.
     */
    private static PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * The bitmap cachedCircleBitmap was made from, compared by reference, so a different Bitmap
     * object with equal pixels still rebuilds the circle.
     */
    private Bitmap lastSourceBitmap;

    public CircleImageView(Context context) {
        super(context);
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setHasBorder(boolean hasBorder) {
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // With no drawable or a zero-sized view nothing is drawn at all, not even the default
        // image.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap sourceBitmap;
        if(drawable instanceof StateListDrawable) {
            sourceBitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
        }
        else {
            sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        // Without a bitmap, fall back to ImageView's normal drawing.
        if (sourceBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        if (sourceBitmap.getWidth() == 0 || sourceBitmap.getHeight() == 0) {
            return;
        }

        // A cache hit needs the same source bitmap and a circle that matches the current view size.
        if(lastSourceBitmap != null && lastSourceBitmap == sourceBitmap
                && cachedCircleBitmap.getWidth() == Math.min(getWidth(), getHeight()) / 2 * 2){
            canvas.drawBitmap(cachedCircleBitmap, 0, 0, null);
            return;
        }
        // The radius is half the shorter side under integer division: a 101x80 view gives 40 and
        // an 80x80 circle, which is the size the cache check's min/2*2 compares against.
        int radius ;
        if(getWidth() < getHeight()) {
            radius = getWidth() / 2;
        }
        else {
            radius = getHeight() / 2;
        }

        Bitmap circleBitmap = makeCircleBitmap(sourceBitmap, radius);
        canvas.drawBitmap(circleBitmap, 0, 0, null);
        lastSourceBitmap = sourceBitmap;
        cachedCircleBitmap = circleBitmap;
    }

    /**
     * Centre-crops the source to a square of side min(w, h), scales that square to 2*radius, then
     * masks it to a circle on a transparent ARGB_8888 bitmap. Example: a 200x100 source with
     * radius 40 is cropped to x 50..150, scaled by 0.8 and returned as 80x80.
     */
    public static Bitmap makeCircleBitmap(Bitmap sourceBitmap, int radius) {
        int width = radius*2;
        int height = radius*2;

        // A source that is already a 2r square skips cropping and scaling.
        if(sourceBitmap.getWidth() != width || sourceBitmap.getHeight() != height) {
            boolean java_scale_fit_width = false;
            int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();

            java_scale_fit_width = w < h;
            int stride = java_scale_fit_width ? w : h;

            // Half of dx is the offset that centres the crop along the longer side.
            int dx = Math.abs(w - h);

            float sX, sY;
            if(w < h) {
                float scale = (float)width / w;
                sX = sY = scale;
            }
            else {
                float scale = (float)height / h;
                sX = sY = scale;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(sX, sY);
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, java_scale_fit_width ? 0 : dx / 2, java_scale_fit_width ? dx / 2 : 0, stride, stride, matrix, true);
        }

        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clear to fully transparent so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);
        // The mode is set only after the circle is drawn, so the circle serves as the destination
        // mask and the bitmap lands only inside it.
        paint.setXfermode(srcInXfermode);
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);
        return circleBitmap;
    }
}
