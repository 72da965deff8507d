package com.torletro.cesar.title;

/**
 * The title motions by name: PATH_NOEFFECT (still), PATH_FADE (fades in), PATH_SLIDE_UP (each
 * character rises from below the view into its place, one after the other).
 */
public class TitleManager {
    private static final TitleManager sInstance = new TitleManager();

    public static TitleManager getInstance() {
        return sInstance;
    }

    /**
     * A new path of that name, or null for a name there is none of.
     */
    public TitlePath createPath(String name) {
        if ("PATH_NOEFFECT".equals(name)) {
            return new TitlePath();
        } else if ("PATH_FADE".equals(name)) {
            return new TitlePath() {
                @Override
                protected void move(CharPath path, CharInfo info, float progress) {
                    // Only alpha changes: the character stays in place and goes from transparent
                    // to opaque.
                    path.alpha = 255f * progress;
                }
            };
        } else if ("PATH_SLIDE_UP".equals(name)) {
            return new TitlePath() {
                @Override
                protected void move(CharPath path, CharInfo info, float progress) {
                    // Characters start one after the other: each takes the last half of its
                    // share, left to right.
                    float start = 0.5f * (info.x - mTitleRect.left) / Math.max(1f, mTitleRect.width());
                    // The width above is floored at 1, so an empty title rect does not divide by
                    // zero. For example, a character halfway along starts at 0.25 and arrives at
                    // 0.75. The leftmost one runs from 0 to 0.5.
                    float own = Math.max(0f, Math.min(1f, (progress - start) / 0.5f));
                    // At own 0 the character sits at the bottom edge of the view (y is the
                    // reference height); at 1 it is in its place.
                    path.y = info.y + (mReferenceHeight - info.y) * (1f - own);
                    path.alpha = 255f * own;
                }
            };
        }
        // Unknown names and null give null, so callers must check.
        return null;
    }
}
