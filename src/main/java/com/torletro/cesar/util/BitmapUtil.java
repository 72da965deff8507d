package com.torletro.cesar.util;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.torletro.cesar.movie.MediaTitle;

/**
 * Draws the bitmaps of titles: a text in a font, face and border colours (one colour or a
 * gradient), and its shadow.
 */
public class BitmapUtil {
    /**
     * A bitmap and where it is drawn relative to the one it belongs to.
     */
    public static class BitmapInfo {
        public Bitmap bitmap;
        public int x;
        public int y;

        BitmapInfo(Bitmap bitmap, int x, int y) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The font size scaled to the view, at least 1.
     */
    public static int calcScaledFontSize(String text, String font, int fontSize, int borderWidth, float scale,
            Typeface typeface) {
        // Only fontSize and scale count. For example, 24 at scale 1.5 gives 36, and a size that
        // rounds to 0 becomes 1.
        return Math.max(1, Math.round(fontSize * scale));
    }

    /**
     * The text drawn in its face colours with a border of the given width around it, on a
     * transparent bitmap just large enough. A null face colour draws white; a null border or width
     * 0 draws none.
     */
    public static Bitmap createStringBitmap(String text, String font, int fontSize, MediaTitle.TitleColor face,
            int borderWidth, MediaTitle.TitleColor border, boolean oneBitmap, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface : Typeface.create(font, Typeface.NORMAL));
        paint.setTextSize(fontSize);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The border is added on both sides: text 100 px wide with border 3 gives 106. The result
        // is at least 1, since createBitmap rejects 0.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 2 * borderWidth);
        int height = Math.max(1, metrics.descent - metrics.ascent + 2 * borderWidth);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // ascent is negative, so the baseline sits borderWidth plus the ascent height below the
        // top.
        float baseline = borderWidth - metrics.ascent;
        if (border != null && borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the glyph outline, so twice the width leaves borderWidth
            // outside it. The fill drawn afterwards covers the inner half.
            paint.setStrokeWidth(2 * borderWidth);
            setColor(paint, border, width, height);
            canvas.drawText(text, borderWidth, baseline, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (face != null) {
            setColor(paint, face, width, height);
        } else {
            // Clears any gradient the border colour left on the paint.
            paint.setShader(null);
            paint.setColor(0xffffffff);
        }
        canvas.drawText(text, borderWidth, baseline, paint);
        return bitmap;
    }

    /**
     * One colour, or with two colours a gradient towards the colour's direction.
     */
    private static void setColor(Paint paint, MediaTitle.TitleColor color, int width, int height) {
        paint.setColor(color.color1);
        // colorNum 0 or 1 draws color1 alone. The shader is cleared so an earlier gradient does
        // not linger.
        if (color.colorNum < 2) {
            paint.setShader(null);
            return;
        }
        // Start and end of the gradient per direction: to north, south, west, east, north-west,
        // north-east, south-west, south-east.
        float[][] ends = {
                {0, height, 0, 0}, {0, 0, 0, height}, {width, 0, 0, 0}, {0, 0, width, 0},
                {width, height, 0, 0}, {0, height, width, 0}, {width, 0, 0, height}, {0, 0, width, height}};
        // Out-of-range gradType values are clamped: -1 becomes north, and 9 becomes south-east.
        float[] end = ends[Math.max(0, Math.min(ends.length - 1, color.gradType))];
        paint.setShader(new LinearGradient(end[0], end[1], end[2], end[3], color.color1, color.color2,
                Shader.TileMode.CLAMP));
    }

    /**
     * The bitmap's shape in the shadow colour, blurred by the radius (with fill, the whole shape;
     * without, only the blur around it), moved by the distance towards the direction (the
     * title's shadow directions).
     */
    public static BitmapInfo createShadowBitmap(Bitmap bitmap, int color, int distance, int dirType, int blurRadius,
            boolean fill) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (blurRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius,
                    fill ? BlurMaskFilter.Blur.NORMAL : BlurMaskFilter.Blur.OUTER));
        }
        int[] offset = new int[2];
        // With a blur, the alpha bitmap can be larger than the source. offset, often negative,
        // places its top-left relative to the source.
        Bitmap alpha = bitmap.extractAlpha(paint, offset);
        Bitmap shadow = Bitmap.createBitmap(alpha.getWidth(), alpha.getHeight(), Bitmap.Config.ARGB_8888);
        Paint colorPaint = new Paint();
        colorPaint.setColor(color);
        // An alpha bitmap is drawn in the paint's colour, which tints the shape in the shadow
        // colour.
        new Canvas(shadow).drawBitmap(alpha, 0, 0, colorPaint);
        alpha.recycle();
        // Direction steps: north, south, west, east, north-west, north-east, south-west, south-east.
        int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        // dirType is clamped like gradType. For example, distance 4 to the south-east adds (4, 4)
        // to the blur offset.
        int[] step = steps[Math.max(0, Math.min(steps.length - 1, dirType))];
        return new BitmapInfo(shadow, offset[0] + step[0] * distance, offset[1] + step[1] * distance);
    }
}
