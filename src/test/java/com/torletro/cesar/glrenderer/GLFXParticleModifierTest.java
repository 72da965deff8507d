/*
 * Loads the native snow particle library from java.library.path. It checks that every flake's
 * plane lies lower at time 2500000 than at 2000000, and that asking for time 2000000 again gives
 * the same y as before.
 */
package com.torletro.cesar.glrenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.glfx.GLFXParticleModifier;
import com.torletro.cesar.glfx.GLFXParticleModifier.ParticleType;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In GLShape's package, to read the model matrix each snow flake's plane is given. */
@RunWith(RobolectricTestRunner.class)
public class GLFXParticleModifierTest {
    @Test
    public void snowFlakesMoveDownBetweenTwoTimes() {
        String lib = new File(System.getProperty("java.library.path"),
                System.mapLibraryName("GLFXParticleModifier")).getPath();
        GLFXParticleModifier snow = new GLFXParticleModifier(ParticleType.ParticleSnow, lib);

        List<GLShape> shapes = snow.getShapeListAtTime(2_000_000);
        int count = shapes.size();
        assertTrue(count > 0);
        float[] before = new float[count];
        for (int i = 0; i < count; i++) before[i] = shapes.get(i).mModelMatrix[13]; // y: 1 top, -1 bottom

        shapes = snow.getShapeListAtTime(2_500_000);
        // Flakes may be added over time, but the earlier ones must keep their indexes for the
        // comparison below.
        assertTrue(shapes.size() >= count);
        for (int i = 0; i < count; i++) {
            assertTrue("flake " + i, shapes.get(i).mModelMatrix[13] < before[i]);
        }
        // The same time gives the same y again, so positions depend on the time alone and not on
        // earlier calls.
        assertEquals(before[0], snow.getShapeListAtTime(2_000_000).get(0).mModelMatrix[13], 0);
    }
}
