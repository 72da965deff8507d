/*
 * Checks GLFXManager against the app's effect assets. Every effect listed in EffectList.xml must
 * load by category and name, and each parameter from its ParameterList.xml must carry the listed
 * type and GLSL name. Each getEffect call must also return an independent copy. The test parses
 * the XML itself with the DOM parser, so apart from the two counts it compares the manager with
 * the assets rather than with fixed values.
 */
package com.torletro.cesar.glfxmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamTexture;
import com.torletro.cesar.glfx.GLFXParameter;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class GLFXManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyListedEffectLoadsWithItsTypedParameters() throws Exception {
        GLFXManager manager = GLFXManager.getInstance(context);
        NodeList effects = elements("EffectList.xml", "effect");
        // The counts of 5 effects and 25 parameters pin the asset lists, so adding or removing one
        // makes the test fail.
        assertEquals(5, effects.getLength());
        int parameterCount = 0;
        for (int i = 0; i < effects.getLength(); i++) {
            String category = text(effects.item(i), "effect_category");
            String name = text(effects.item(i), "effect_name");
            GLFX effect = manager.getEffect(category, name);
            assertNotNull(category + "/" + name, effect);
            NodeList parameters = elements("Effects/" + category + "/" + name + "/ParameterList.xml", "effect_parameter");
            for (int j = 0; j < parameters.getLength(); j++) {
                GLFXParameter parameter = effect.getParameter(text(parameters.item(j), "parameter_name"));
                // Type and GLSL name must equal the text of the matching XML elements.
                assertEquals(text(parameters.item(j), "parameter_type"), parameter.getType());
                assertEquals(text(parameters.item(j), "glsl_name"), parameter.getGLName());
                parameterCount++;
            }
        }
        assertEquals(25, parameterCount);
        // An unknown name gives null rather than an exception.
        assertNull(manager.getEffect("transition", "NoSuchEffect"));
    }

    @Test
    public void anEffectAskedForTwiceComesAsTwoCopies() {
        GLFXManager manager = GLFXManager.getInstance(context);
        GLFX first = manager.getEffect("transition", "CrossFade");
        GLFX second = manager.getEffect("transition", "CrossFade");

        // The two results are different objects, down to each parameter.
        assertNotSame(first, second);
        assertNotSame(first.getParameter("IDS_Tr_Param_Percentage_Name"), second.getParameter("IDS_Tr_Param_Percentage_Name"));
        GLFXParamTexture texture = new GLFXParamTexture(null, "CrossFade");
        texture.setName("BackgroundTexture");
        // A parameter added to one copy must show up neither in the other copy nor in one fetched
        // later, so the stored effect stays untouched.
        first.addParameter(texture);
        assertNull(second.getParameter("BackgroundTexture"));
        assertNull(manager.getEffect("transition", "CrossFade").getParameter("BackgroundTexture"));
    }

    private NodeList elements(String asset, String tag) throws Exception {
        try (InputStream in = context.getAssets().open(asset)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
        }
    }

    private static String text(org.w3c.dom.Node element, String tag) {
        // Text of the first element with this tag under the given one; a missing tag makes item(0)
        // null and throws NullPointerException.
        return ((Element) element).getElementsByTagName(tag).item(0).getTextContent();
    }
}
