package com.torletro.cesar.title;

import android.graphics.RectF;

/**
 * A motion of a title's characters: at progress 1 each character rests in its place; this path,
 * PATH_NOEFFECT, keeps it there all along. Other paths move the characters on the way in
 * ({@link #move}).
 */
public class TitlePath {
    protected int mReferenceWidth;
    protected int mReferenceHeight;
    protected RectF mTitleRect = new RectF();
    /**
     * setCharInfo must fill every index before getCharPathInfo reads it.
     */
    private CharInfo[] mCharInfo = new CharInfo[0];

    /**
     * The size of the view the title is laid out in.
     */
    public void initialize(int referenceWidth, int referenceHeight) {
        mReferenceWidth = referenceWidth;
        mReferenceHeight = referenceHeight;
    }

    /**
     * The rectangle the title's line fills.
     */
    public void setTitleRect(RectF rect, int line) {
        // Copied, so the caller may reuse its rect.
        mTitleRect = new RectF(rect);
    }

    public void setCharNum(int count) {
        // Drops all earlier character infos, so each must be set again.
        mCharInfo = new CharInfo[count];
    }

    public void setCharInfo(int index, CharInfo info) {
        mCharInfo[index] = info;
    }

    /**
     * The character's place at progress 0..1 of the motion.
     */
    public CharPath getCharPathInfo(int line, int charIndex, float progress) {
        CharInfo info = mCharInfo[charIndex];
        CharPath path = new CharPath();
        // Starts at the resting place, and move changes it from there.
        path.x = info.x;
        path.y = info.y;
        // Clamped before move, so subclasses only ever see 0..1.
        move(path, info, Math.max(0f, Math.min(1f, progress)));
        return path;
    }

    /**
     * Changes the resting place for the progress.
     */
    protected void move(CharPath path, CharInfo info, float progress) {
    }

    /**
     * After release, setCharNum is needed before any character can be read.
     */
    public void release() {
        mCharInfo = new CharInfo[0];
    }
}
