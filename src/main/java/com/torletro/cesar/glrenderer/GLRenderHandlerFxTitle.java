/*
 * Draws a title one character at a time through the base effect renderer. Init builds a set of
 * handlers for each character index. Each draw narrows the shared shape list to one shape and adds
 * that character's handlers to the shared handler map before calling the base draw. Release frees
 * the character handlers and then the base's.
 */
package com.torletro.cesar.glrenderer;

import com.torletro.cesar.glfx.GLFXParameter;
import com.torletro.cesar.glfx.GLSLHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renderer of a title's characters: one shape per character, each drawn with its own character
 * texture and colour, which the effect carries as the parameters "texture" + index and
 * "textColor" + index.
 */
public class GLRenderHandlerFxTitle extends GLRenderHandlerFx {
    /**
     * Entry i holds character i's handlers, keyed by handler so they can be added to and removed
     * from the base map as a group.
     */
    private final List<Map<GLSLHandler, GLFXParameter>> mCharHandlers = new ArrayList<Map<GLSLHandler, GLFXParameter>>();

    public GLRenderHandlerFxTitle(Map<String, Object> param) {
        super(param);
    }

    @Override
    public void init(Map<String, Object> param) {
        super.init(param);
        boolean async = (Boolean) param.get("async");
        // Starts after the sets already built, so a repeated init adds only new indices, and stops
        // at the first index with no texture parameter.
        for (int i = mCharHandlers.size(); mGLFX.getParameter("texture" + i) != null; i++) {
            Map<GLSLHandler, GLFXParameter> handlers = new HashMap<GLSLHandler, GLFXParameter>();
            for (GLFXParameter parameter : new GLFXParameter[] {
                    mGLFX.getParameter("texture" + i), mGLFX.getParameter("textColor" + i)}) {
                GLSLHandler handler = parameter.getGLSLHandler();
                handler.init(async);
                handlers.put(handler, parameter);
            }
            mCharHandlers.add(handlers);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> param) {
        // Snapshot of every shape; the finally block restores it even if a draw throws.
        List<GLShape> shapes = new ArrayList<GLShape>(mGLShapeList);
        // A copy, so switching the render mode below leaves the caller's map unchanged.
        Map<String, Object> charParam = new HashMap<String, Object>(param);
        try {
            // Draws the shorter of the two lists: three shapes and two handler sets draw two
            // characters.
            for (int i = 0; i < shapes.size() && i < mCharHandlers.size(); i++) {
                mGLShapeList.clear();
                mGLShapeList.add(shapes.get(i));
                mHandlerMap.putAll(mCharHandlers.get(i));
                super.drawRenderObj(charParam);
                // Removes this character's handlers so the next pass does not set their uniforms
                // too.
                mHandlerMap.keySet().removeAll(mCharHandlers.get(i).keySet());
                // The next characters draw over this one, into the framebuffer it chose.
                charParam.put("renderMode", GLRendererObj.Mode.RENDER_TO_PARENT.toString());
            }
        } finally {
            mGLShapeList.clear();
            mGLShapeList.addAll(shapes);
        }
    }

    @Override
    public void release() {
        for (Map<GLSLHandler, GLFXParameter> handlers : mCharHandlers) {
            for (GLSLHandler handler : handlers.keySet()) {
                handler.doRelease();
            }
        }
        mCharHandlers.clear();
        super.release();
    }
}
