/*
 * Holds a text title's text, font, colors, border, shadow, position and motion. It renders each
 * distinct character into a bitmap, with an optional shadow bitmap, lays the characters out in one
 * row, and gives per-character transforms over the clip's time. Setters called directly or through
 * setEffect change this state. setTitle, setShadow and a title from the effect clear the prepared
 * flag, so bitmaps are rebuilt lazily by the next getBitmap, getBitmapShadow, getTransform or
 * preparePath. preparePath must run before getTransform, because it builds the layout and the two
 * title paths that getTransform reads. Public state access is synchronized on the instance.
 */
package com.torletro.cesar.movie;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamFloat;
import com.torletro.cesar.glfx.GLFXParamInt;
import com.torletro.cesar.glfx.GLFXParamSelection;
import com.torletro.cesar.title.CharInfo;
import com.torletro.cesar.title.CharPath;
import com.torletro.cesar.title.TitleManager;
import com.torletro.cesar.title.TitlePath;
import com.torletro.cesar.util.BitmapUtil;
import com.torletro.cesar.util.BitmapUtil.BitmapInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaTitle extends Media {
    private static final String TAG = "MediaTitle";
    private static final boolean DEBUG_DUMP_BMP = false;
    // @formatter:off
    private boolean mBmpPrepared = false;

    private String mTitle;
    /**
     * Fraction of the reference width; preparePath multiplies it out, so 0.25 with a width of 1920
     * places the row at x 480.
     */
    private float mPosX;
    private float mPosY;

    /**
     * Null means no motion; getTransform then holds every character at the end point of the
     * starting path.
     */
    private TitleMotion mTitleMotion;
    private GLFX mTitleGlfx;

    private String mFont;
    private int mFontSize;
    private TitleColor mFontColor;
    public Typeface mTypeface;

    private int mBorderWidth;
    private TitleColor mBorderColor;

    private TitleShadow mShadow;

    /**
     * Keyed by the one-character string, so repeated letters share one bitmap: "book" yields three
     * entries.
     */
    private Map<String, Bitmap> mBmps;
    /**
     * Uses the same keys as mBmps but is filled only when a shadow was set at the last rebuild.
     */
    private Map<String, BitmapInfo> mShadowBmps;

    /**
     * Ratio of the prepared width to the reference width, set by preparePath and read by
     * prepareBitmaps when it sizes the font.
     */
    private float mFontScale;
    private int mPreparedViewWidth;
    private int mPreparedViewHeight;
    private int mReferenceViewWidth;
    private int mReferenceViewHeight;

    /**
     * One entry per character, in title order, built by preparePath; the index is the bmpIndex
     * that getTransform takes.
     */
    private CharInfo[] mCharInfo;
    /**
     * Index 0 holds the starting path and index 1 holds the ending path; both are built by
     * preparePath.
     */
    private TitlePath[] mTitlePaths;

    private final boolean mOneBitmapMode = false;
    /**
     * Used by the constructor, and again by updateFontAttrs, which resets the reference size each
     * time an effect is set.
     */
    private static final int DEFAULT_REFERENCE_VIEW_WIDTH = 1920;
    private static final int DEFAULT_REFERENCE_VIEW_HEIGHT = 1080;

    /**
     * Colors, shadow and motion stay null until a setter or setEffect supplies them.
     */
    public MediaTitle() {
        mTitle = "";
        mFont = "";
        mFontSize = 10;
        mBorderWidth = 0;
        mReferenceViewWidth = DEFAULT_REFERENCE_VIEW_WIDTH;
        mReferenceViewHeight = DEFAULT_REFERENCE_VIEW_HEIGHT;
    }
    
    /**
     * The font size is meant for the reference size; getCalculatedFontSize and prepareBitmaps
     * scale it by the actual width over the reference width. New values reach the bitmaps only
     * when they are next rebuilt.
     */
    public void setFontAttrs(String fontName, int fontSize, int referenceWidth, int referenceHeight) {
        Log.d(TAG, "setFontAttrs: fontName:" + fontName +
                    " fontSize:" + fontSize +
                    " referenceWidth:" + referenceWidth +
                    " referenceHeight:" + referenceHeight);
        mFont = fontName;
        mFontSize = fontSize;
        mReferenceViewWidth = referenceWidth;
        mReferenceViewHeight = referenceHeight;
    }

    public synchronized void setFaceAttrs(int c1, int c2, int colorNum, int gradType, Typeface typeface) {
        Log.d(TAG, "setFontAttrs: color1:" + c1 +
                    " color2:" + c2 +
                    " colorNum:" + colorNum +
                    " gradType:" + gradType);
        // The color is read only when bitmaps are rebuilt, so this alone does not change bitmaps
        // already made.
        mFontColor = new TitleColor(c1, c2, colorNum, gradType);
        mTypeface = typeface;
    }

    public synchronized void setBorderAttrs(int borderWidth, int c1, int c2, int colorNum, int gradType) {
        Log.d(TAG, "setBorderAttrs: borderWidth:" + borderWidth +
                " color1:" + c1 +
                " color2:" + c2 +
                " colorNum:" + colorNum +
                " gradType:" + gradType);
        // The width also enters the scaled font size in prepareBitmaps, not only the border
        // stroke.
        mBorderWidth = borderWidth;
        mBorderColor = new TitleColor(c1, c2, colorNum, gradType);
    }

    /**
     * Passed unchanged to BitmapUtil.createStringBitmap as the face or border color; gradType
     * takes one of the GRADIENT_TO constants below.
     */
    public class TitleColor {
        public static final int GRADIENT_TO_NORTH       = 0;
        public static final int GRADIENT_TO_SOUTH       = 1;
        public static final int GRADIENT_TO_WEST        = 2;
        public static final int GRADIENT_TO_EAST        = 3;
        public static final int GRADIENT_TO_NORTHWEST   = 4;
        public static final int GRADIENT_TO_NORTHEAST   = 5;
        public static final int GRADIENT_TO_SOUTHWEST   = 6;
        public static final int GRADIENT_TO_SOUTHEAST   = 7;

        public int color1;
        public int color2;
        public int colorNum;
        public int gradType;

        public TitleColor(int c1, int c2, int colorNum, int gradType) {
            this.color1 = c1;
            this.color2 = c2;
            this.colorNum = colorNum;
            this.gradType = gradType;
        }
    }

    /**
     * Durations are fractions of the clip length, and setMotion keeps their sum at 1 or less so
     * the two phases never overlap.
     */
    public class TitleMotion {
        public String mStartingPath;
        public float mStartingDuration;
        public String mEndingPath;
        public float mEndingDuration;

        public TitleMotion(String startingPath, float startingDuration, String endingPath, float endingDuration) {
            this.mStartingPath = startingPath;
            this.mStartingDuration = startingDuration;
            this.mEndingPath = endingPath;
            this.mEndingDuration = endingDuration;
        }
    }

    /**
     * The fields are passed unchanged to BitmapUtil.createShadowBitmap; dirType takes one of the
     * DIRECTION_TO constants.
     */
    public class TitleShadow {
        public static final int DIRECTION_TO_NORTH       = 0;
        public static final int DIRECTION_TO_SOUTH       = 1;
        public static final int DIRECTION_TO_WEST        = 2;
        public static final int DIRECTION_TO_EAST        = 3;
        public static final int DIRECTION_TO_NORTHWEST   = 4;
        public static final int DIRECTION_TO_NORTHEAST   = 5;
        public static final int DIRECTION_TO_SOUTHWEST   = 6;
        public static final int DIRECTION_TO_SOUTHEAST   = 7;    	
    	
    	public int color;
    	public int distance;
    	public int dirType;
    	public int blurRadius;
    	public boolean fillShadow;

        public TitleShadow(
        		int color,
            	int distance,
            	int dirType,
            	int blurRadius,
            	boolean fillShadow
            	) {
            this.color = color;
            this.distance = distance;
            this.dirType = dirType;
            this.blurRadius = blurRadius;
            this.fillShadow = fillShadow;
        }
    }

    public synchronized void setPos(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    public synchronized String getTitle() {
        return mTitle;
    }

    public synchronized void setTitle(String str) {
        mBmps = null;  // Note: Make sure to release the old objects
        // The layout and paths from an earlier preparePath stay in place until preparePath runs
        // again for the new text.
        mBmpPrepared = false;
        mTitle = str;
    }

    public synchronized void setMotion(String startingPath, float startingDuration, String endingPath, float endingDuration) {
        // Throws IllegalArgumentException when the phases overlap, for example 0.6 plus 0.5. A
        // null path name falls back to PATH_NOEFFECT when preparePath builds the paths.
        if (startingDuration + endingDuration > 1f) {
            throw new IllegalArgumentException();
        }
        mTitleMotion = new TitleMotion(startingPath, startingDuration, endingPath, endingDuration);
    }

    public synchronized TitleMotion getTitleMotion() {
        return mTitleMotion;
    }

    public synchronized int getCharCount() {
        return mTitle.length();
    }

    public synchronized String getCharAt(int index) {
        // Returns one UTF-16 code unit; an index outside the title throws
        // StringIndexOutOfBoundsException.
        return mTitle.substring(index, index + 1);
    }

    public synchronized Bitmap getBitmap(int index, boolean b) {
        // A true flag selects the shadow bitmap of the character at that index.
        return b ? getBitmapShadow(index).bitmap : getBitmap(index);
    }

    public synchronized Bitmap getBitmap(int index) {
        Bitmap bitmap = null;

        // An index out of range returns null without rebuilding anything. Repeated characters
        // return the same Bitmap instance.
        if (index >= 0 && index < getCharCount()) {
            ensureBitmapPrepared();
            bitmap = mBmps.get(getCharAt(index));
        }
        return bitmap;
    }
 
    public synchronized BitmapInfo getBitmapShadow(int index) {
        BitmapInfo bitmapInfo = null;

        if (index >= 0 && index < getCharCount()) {
            ensureBitmapPrepared();
            // Null when no shadow was set at the last rebuild.
            bitmapInfo = mShadowBmps.get(getCharAt(index));
        }
        return bitmapInfo;
    }

    /**
     * An empty title leaves both maps as they were but still counts as prepared. Nothing is
     * rebuilt until the flag is cleared.
     */
    private void ensureBitmapPrepared() {
        // Only synchronized methods call this, so the check and the rebuild both run under the
        // instance lock.
        if (!mBmpPrepared) {
            prepareBitmaps();
            mBmpPrepared = true;  // Note: Assume no failures for some reason
        }
    }

    public synchronized float[] getTransform(int bmpIndex, float value) {
        // MediaTitle value of 0.0f means beginning of the clip
        // MediaTitle value of 1.0f means ending of the clip
        CharPath c;
        // Eight values: x, y, width ratio, height ratio, degree, alpha, then the prepared view
        // width and height.
        float[] values;

        ensureBitmapPrepared();
        // Without motion, the end point 1.0 of the starting path is used for the whole clip.
        if (mTitleMotion == null) {
            c = mTitlePaths[0].getCharPathInfo(0, bmpIndex, 1.0f);
            values = new float[]{c.x, c.y, c.ratioW, c.ratioH, c.degree, c.alpha, mPreparedViewWidth, mPreparedViewHeight};
        }
        else if (value <= mTitleMotion.mStartingDuration &&
                mTitleMotion.mStartingDuration > 0f) {
            // Rescales the starting phase to 0..1: with a starting duration of 0.2, a value of 0.1
            // gives 0.5. The positive-duration guard keeps this division defined.
            value = value / mTitleMotion.mStartingDuration;
            c = mTitlePaths[0].getCharPathInfo(0, bmpIndex, value);
            values = new float[]{c.x, c.y, c.ratioW, c.ratioH, c.degree, c.alpha, mPreparedViewWidth, mPreparedViewHeight};
        } else if (value <= (1f - mTitleMotion.mEndingDuration)) {
            // Between the two phases, characters rest at the end of the starting path.
            c = mTitlePaths[0].getCharPathInfo(0, bmpIndex, 1.0f);
            values = new float[]{c.x, c.y, c.ratioW, c.ratioH, c.degree, c.alpha, mPreparedViewWidth, mPreparedViewHeight};
        } else {
            // Maps the ending phase onto the ending path, running from 1 down to 0. With an ending
            // duration of 0.3, a value of 0.85 gives (0.85+0.3-1)/0.3 = 0.5 and then 0.5, while
            // 1.0 gives 1 and then 0.
            value = (value + mTitleMotion.mEndingDuration - 1f) / mTitleMotion.mEndingDuration;
            value = 1.0f - value;
            c = mTitlePaths[1].getCharPathInfo(0, bmpIndex, value);
            values = new float[]{c.x, c.y, c.ratioW, c.ratioH, c.degree, c.alpha, mPreparedViewWidth, mPreparedViewHeight};
        }
        return values;
    }


    /**
     * Only distinct characters are rendered. Shadows are made only if a shadow is set at this
     * moment, and a later setShadow marks them to be rebuilt on next use.
     */
    private void prepareBitmaps() {
        // Existing bitmaps are not reused; each call rebuilds both maps from scratch.
        Bitmap bmp;

        if (mTitle.length() > 0) {
            mBmps = new HashMap<String, Bitmap>();
            mShadowBmps = new HashMap<String, BitmapInfo>();
            // One size is computed for the whole title so that every character renders at the same
            // size; it uses mFontScale as preparePath last set it.
            int scaledFontSize = BitmapUtil.calcScaledFontSize(mTitle, mFont, mFontSize, mBorderWidth, mFontScale, mTypeface);
            for (int i = 0; i < getCharCount(); i++) {
                String charStr = getCharAt(i);

                // Skips characters already rendered, so each distinct character is drawn once.
                if (mBmps.containsKey(charStr) == false) {
                    bmp = BitmapUtil.createStringBitmap(
                            charStr,
                            mFont,
                            scaledFontSize,
                            mFontColor,
                            mBorderWidth,
                            mBorderColor,
                            mOneBitmapMode,
                            mTypeface);
                    mBmps.put(charStr, bmp);
                    if (mShadow != null) {
                        // The shadow is derived from the character bitmap just drawn, so it
                        // matches that bitmap's size and shape.
                        BitmapInfo bmpInfo = BitmapUtil.createShadowBitmap(
                                bmp,
                                mShadow.color,
                                mShadow.distance,
                                mShadow.dirType,
                                mShadow.blurRadius,
                                mShadow.fillShadow);
                        mShadowBmps.put(charStr, bmpInfo);
                    }
                }
            }
            
        }
    }

    public synchronized void preparePath(int viewWidth, int viewHeight) {
        // Note: Use the reference view size as prepared view size
        mPreparedViewWidth = mReferenceViewWidth;
        mPreparedViewHeight = mReferenceViewHeight;

        // Because the prepared width equals the reference width above, this scale is 1.0 here.
        mFontScale = ((float) mPreparedViewWidth / mReferenceViewWidth);
        // Layout below reads character sizes from mBmps, so the bitmaps must exist first.
        ensureBitmapPrepared();

        int charCount = getCharCount();

        // An empty title leaves the layout and paths from any earlier call in place.
        if (charCount > 0) {
            mCharInfo = new CharInfo[charCount];

            // leftW is the running x offset of the next character; leftH stays 0, so every
            // character sits on one line.
            int leftW = 0;
            int leftH = 0;

            int padding = 0;

            // Converts the fractional position to pixels: 0.5 and 0.5 at 1920x1080 give 960 and
            // 540.
            int transX = (int) (mPosX * mReferenceViewWidth);
            int transY = (int) (mPosY * mReferenceViewHeight);

            for (int i = 0; i < charCount; i++) {
                String charStr = getCharAt(i);
                Bitmap bmp = mBmps.get(charStr);
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // The last argument is 0.66 of the bitmap height below the character top: h 100 at
                // y 540 gives 606.
                mCharInfo[i] = new CharInfo(
                        transX + leftW,
                        transY + leftH,
                        w,
                        h,
                        leftW,
                        (int) (transY + leftH + 0.66 * h)  // FIXME: base
                        );
                leftW += w;
                leftW += padding;  // FIXME: additional padding
            }

            // For "AB" with widths 40 and 50 starting at x 480, the row ends at 570.
            int endX = transX + leftW - padding;  // FIXME: subtracting excess padding
            int endY = (int) (transY + mCharInfo[0].h);  // FIXME: use first character height

            // An effect's path parameters replace any motion passed to setMotion. The starting
            // name and percentage must be present, because their results are cast and dereferenced
            // without a null check.
            if(mTitleGlfx != null){
    			String newMin = ((GLFXParamSelection) mTitleGlfx.getParameter("startingPathName")).getSelection();
    			float newDur  = ((GLFXParamFloat)mTitleGlfx.getParameter("startingPathPercentage")).getValue();
    			GLFXParamSelection glfxES =((GLFXParamSelection) mTitleGlfx.getParameter("endingPathName"));
                if(glfxES == null){
                	// No ending path: only the starting motion is applied
                	setMotion(newMin, newDur, null, 0);
                }else{
        			String newMout  = glfxES.getSelection();
        			float newDur2 = ((GLFXParamFloat)mTitleGlfx.getParameter("endingPathPercentage")).getValue();
                	setMotion(newMin, newDur, newMout, newDur2);
                }
            }
            
            // Both paths are built even without motion, so getTransform can always index 0 and 1.
            mTitlePaths = new TitlePath[2];

            for (int i = 0; i < mTitlePaths.length; i++) {
            	String pathName;

                if (i == 0 && mTitleMotion != null && mTitleMotion.mStartingPath != null) {
                    pathName = mTitleMotion.mStartingPath;
                }else if (i == 1 && mTitleMotion != null && mTitleMotion.mEndingPath != null) {
                    pathName = mTitleMotion.mEndingPath;
                }else{
                    pathName = "PATH_NOEFFECT";
                }
                TitleManager tm = TitleManager.getInstance();
                // An unknown name yields null from createPath and falls back to the PATH_NOEFFECT
                // path.
                TitlePath path = tm.createPath(pathName);
                if(path == null){
                	path = tm.createPath("PATH_NOEFFECT");
                }
                   
                path.initialize(mReferenceViewWidth, mReferenceViewHeight);
                // Set title rectangle needs to be after initialization
                RectF rectf= new RectF(transX, transY, endX,
                                endY);
                
				// The title rectangle spans the laid-out row, from the first character's top-left
				// to endX and endY.
				path.setTitleRect(rectf, 0);
                path.setCharNum(charCount);
                // Every path gets the same character layout, so a bmpIndex means the same
                // character on either path.
                for (int k = 0; k < charCount; k++) {
                    path.setCharInfo(k, mCharInfo[k]);
                }
                mTitlePaths[i] = path;
            }
        }
    }

    /**
     * Parameters that the effect lacks keep their previous values. The bitmaps are rebuilt on next
     * use when the effect sets a title.
     */
    public synchronized void setEffect(GLFX effect) {
        // The effect is stored even when it is null, so a later preparePath stops taking motion
        // from the old effect.
        mTitleGlfx = effect;
        if (effect != null) {
            updateTitle(effect);
            updatePosition(effect);
            updateFontAttrs(effect);
            updateFaceAttrs(effect);
            updateBorderAttrs(effect);
        }
    }

    private void updateTitle(GLFX effect) {
        // Unlike setTitle, this keeps the old bitmap maps until the rebuild replaces them.
        GLFXParamSelection title = (GLFXParamSelection)effect.getParameter("title");
        if (title != null) {
            mTitle = title.getSelection();
            mBmpPrepared = false;
        }
    }
    
    private void updatePosition(GLFX effect) {
        GLFXParamFloat posX = (GLFXParamFloat)effect.getParameter("positionX");
        GLFXParamFloat posY = (GLFXParamFloat)effect.getParameter("positionY");
        // Each axis is updated on its own, so an effect may set only one of them.
        if (posX != null) {
            mPosX = posX.getValue();
        }
        if (posY != null) {
            mPosY = posY.getValue();
        }
    }
    
    private void updateFontAttrs(GLFX effect) {
        GLFXParamInt fontSize = (GLFXParamInt)effect.getParameter("fontSize");
        if (fontSize != null) {
            mFontSize = fontSize.getValue();
        }
        GLFXParamSelection font = (GLFXParamSelection)effect.getParameter("font");
        if (font != null) {
            mFont = font.getSelection();
        }
        // Runs whatever the effect holds, discarding any reference size given to setFontAttrs.
        mReferenceViewWidth = DEFAULT_REFERENCE_VIEW_WIDTH;
        mReferenceViewHeight = DEFAULT_REFERENCE_VIEW_HEIGHT;
    }
    
    private void updateFaceAttrs(GLFX effect) {
        GLFXParamSelection c1 = (GLFXParamSelection)effect.getParameter("faceColor1");
        GLFXParamSelection c2 = (GLFXParamSelection)effect.getParameter("faceColor2");
        GLFXParamInt colorNum = (GLFXParamInt)effect.getParameter("faceColorNum");
        GLFXParamInt gradType = (GLFXParamInt)effect.getParameter("faceGradType");
        // All four parameters are needed; if any is missing, the previous face color stays.
        // Color.parseColor throws IllegalArgumentException on a color string it cannot parse.
        if (c1 != null && c2 != null && colorNum != null && gradType != null) {
            mFontColor = new TitleColor(
                    Color.parseColor(c1.getSelection()),
                    Color.parseColor(c2.getSelection()),
                    colorNum.getValue(),
                    gradType.getValue());
        }
    }
    
    private void updateBorderAttrs(GLFX effect) {
        GLFXParamInt borderWidth = (GLFXParamInt)effect.getParameter("borderWidth");
        // The width applies even when the border color parameters are missing.
        if (borderWidth != null) {
            mBorderWidth = borderWidth.getValue();
        }
        GLFXParamSelection c1 = (GLFXParamSelection)effect.getParameter("borderColor1");
        GLFXParamSelection c2 = (GLFXParamSelection)effect.getParameter("borderColor2");
        GLFXParamInt colorNum = (GLFXParamInt)effect.getParameter("borderColorNum");
        GLFXParamInt gradType = (GLFXParamInt)effect.getParameter("borderGradType");
        if (c1 != null && c2 != null && colorNum != null && gradType != null) {
            mBorderColor = new TitleColor(
                    Color.parseColor(c1.getSelection()),
                    Color.parseColor(c2.getSelection()),
                    colorNum.getValue(),
                    gradType.getValue());
        }
    }

    public synchronized GLFX getTitleGlfx() {
        return mTitleGlfx;
    }

    public synchronized TitleShadow getShadow() {
        return mShadow;
    }
    
	public synchronized void setShadow(TitleShadow shadow) {
		mShadow = shadow;
		// Clearing the flag rebuilds the shadow map on next use; a null shadow leaves that map
		// empty after the rebuild.
		mBmpPrepared = false;
	}

    public synchronized boolean hasShadow() {
        return mShadow != null;
    }
    
    public synchronized void setShadowAttrs(int color,int distance, int dirType,int radius, boolean fillShadow) {
        // TitleShadow is an inner class, so it needs this instance as its outer object.
        setShadow(this.new TitleShadow(color, distance, dirType, radius, fillShadow));
    }

    public synchronized float getPosX() {
        return mPosX;
    }

    public synchronized float getPosY() {
        return mPosY;
    }

    public synchronized int getFontSize() {
        return mFontSize;
    }

    public synchronized int getCalculatedFontSize(int viewWidth) {
        // Scales from the reference size: a view width of 960 against a reference of 1920 gives a
        // scale of 0.5.
        float scale = ((float) viewWidth / mReferenceViewWidth);
        return BitmapUtil.calcScaledFontSize(mTitle, mFont, mFontSize, mBorderWidth, scale, mTypeface);
    }

    public synchronized TitleColor getFontColor() {
        return mFontColor;
    }

    public synchronized TitleColor getBorderColor() {
        return mBorderColor;
    }

    public synchronized int getBorderWidth() {
        return mBorderWidth;
    }

    public synchronized CharInfo[] getCharInfo() {
        // Returns the internal array, which preparePath replaces rather than changes in place.
        return mCharInfo;
    }

    public synchronized int getReferenceViewWidth() {
        return mReferenceViewWidth;
    }

    public synchronized int getReferenceViewHeight() {
        return mReferenceViewHeight;
    }
    // @formatter:on

    @Override
    public void release() {
        // Only the paths are released, and the field is set to null so a second call does nothing;
        // the bitmap maps are left as they are.
        if (mTitlePaths != null) {
            for (TitlePath path : mTitlePaths) {
                path.release();
            }
            mTitlePaths = null;
        }
    }

}
