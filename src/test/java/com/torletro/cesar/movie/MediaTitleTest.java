package com.torletro.cesar.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.glfxmanager.GLFXManager;
import com.torletro.cesar.title.CharInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaTitleTest {
    @Test
    public void aTitleMovesItsCharactersAlongItsPathsOverTime() {
        MediaTitle title = new MediaTitle();
        title.setEffect(GLFXManager.getInstance(RuntimeEnvironment.getApplication()).getEffect("title", "SlideUp"));
        // Character paths are laid out for a 1280x720 view. The character info is read only after
        // this.
        title.preparePath(1280, 720);
        CharInfo[] chars = title.getCharInfo();
        // A new title holds the text "Title", one CharInfo per character.
        assertEquals("Title".length(), chars.length);

        // At rest in the middle: each character in its place, left to right, opaque.
        for (int i = 0; i < chars.length; i++) {
            float[] rest = title.getTransform(i, 0.5f);
            assertEquals(chars[i].x, rest[0], 0);
            assertEquals(chars[i].y, rest[1], 0);
            // Index 5 is the opacity, from 0 to 255.
            assertEquals(255, rest[5], 0);
            assertEquals(1920, rest[6], 0);
            if (i > 0) assertTrue(chars[i].x > chars[i - 1].x);
        }
        // Sliding up in the first 30%: from below the view, the first character ahead of the last.
        float[] start = title.getTransform(0, 0f);
        assertEquals(1080, start[1], 0);
        assertEquals(0, start[5], 0);
        // 0.075 is a quarter of the way through the 0.3 slide-in.
        float[] first = title.getTransform(0, 0.075f);
        float[] last = title.getTransform(chars.length - 1, 0.075f);
        assertTrue(first[1] > chars[0].y && first[1] < 1080);
        // A smaller y is higher up, so the first character leads the last.
        assertTrue(first[1] < last[1]);
        // Fading out in the last 20%.
        assertEquals(127.5f, title.getTransform(0, 0.9f)[5], 0.01f);
        assertEquals(0, title.getTransform(0, 1f)[5], 0);
    }
}
