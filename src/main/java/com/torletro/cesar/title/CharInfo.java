package com.torletro.cesar.title;

/**
 * Where one character of a title sits, in reference-view pixels: its box (x, y, w, h), its offset
 * from the title's left edge and its baseline.
 */
public class CharInfo {
    /**
     * An immutable value. TitlePath takes x and y as the character's resting place.
     */
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    public final int left;
    public final int base;

    public CharInfo(int x, int y, int w, int h, int left, int base) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.left = left;
        this.base = base;
    }
}
