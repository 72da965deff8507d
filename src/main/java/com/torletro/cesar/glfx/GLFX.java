package com.torletro.cesar.glfx;

import android.content.res.Resources;

import com.torletro.cesar.glrenderer.GLRenderHandlerFxInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An effect of the catalogue: its name, where its files are, the class that renders it and its
 * parameters by name.
 */
public class GLFX {
    private final String mName;
    private final String mId;
    private final String mCategory;
    private final String mPackageName;
    private final String mPackageDir;
    private final Resources mResources;
    private final Class<? extends GLRenderHandlerFxInterface> mForeignClass;
    private final String mFilePath;
    private final boolean mIsSamePackage;
    private final Map<String, GLFXParameter> mParameters = new LinkedHashMap<String, GLFXParameter>();

    /**
     * @param filePath the effect's asset folder, "Effects/category/name"
     * @param isSamePackage whether the effect comes with this program rather than another package
     */
    public GLFX(String name, String id, String category, String packageName, String packageDir, Resources res,
            Class<? extends GLRenderHandlerFxInterface> foreignClass, String filePath, boolean isSamePackage) {
        mName = name;
        mId = id;
        mCategory = category;
        mPackageName = packageName;
        mPackageDir = packageDir;
        mResources = res;
        mForeignClass = foreignClass;
        mFilePath = filePath;
        mIsSamePackage = isSamePackage;
    }

    /**
     * Rebuilds an effect from {@link #toMap()}. The parameters are the same objects as the
     * original's, so what the composer sets on them reaches the renderer built from the map.
     */
    @SuppressWarnings("unchecked")
    public GLFX(Map<String, Object> map) {
        // Each key must hold its own type or the cast throws ClassCastException. A map without
        // "mIsSamePackage" throws NullPointerException when the null is unboxed to boolean.
        this((String) map.get("mName"), (String) map.get("mId"), (String) map.get("mCategory"),
                (String) map.get("mPackageName"), (String) map.get("mPackageDir"),
                (Resources) map.get("mResources"),
                (Class<? extends GLRenderHandlerFxInterface>) map.get("mForeignClass"),
                (String) map.get("mFilePath"), (Boolean) map.get("mIsSamePackage"));
        // A map without "mParameters" makes putAll throw NullPointerException.
        mParameters.putAll((Map<String, GLFXParameter>) map.get("mParameters"));
    }

    /**
     * The fields in a new map, the parameters in a new map of their own.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mName", mName);
        map.put("mId", mId);
        map.put("mCategory", mCategory);
        map.put("mPackageName", mPackageName);
        map.put("mPackageDir", mPackageDir);
        map.put("mResources", mResources);
        map.put("mForeignClass", mForeignClass);
        map.put("mFilePath", mFilePath);
        map.put("mIsSamePackage", mIsSamePackage);
        // The map is new, so adding to it or removing from it leaves this effect's list alone. The
        // parameter objects in it are the same ones, not copies.
        map.put("mParameters", new LinkedHashMap<String, GLFXParameter>(mParameters));
        return map;
    }

    public String getName() {
        return mName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Resources getResources() {
        return mResources;
    }

    public Class<? extends GLRenderHandlerFxInterface> getForeignClass() {
        return mForeignClass;
    }

    /**
     * Whether the effect comes with this program (its renderer class is loaded from the program).
     */
    public boolean isLocalEffect() {
        return mIsSamePackage;
    }

    /**
     * The names of the parameters, in the order they were added.
     */
    public Iterable<String> getParameterList() {
        // This is a snapshot, so parameters added while a caller iterates do not make the loop
        // throw ConcurrentModificationException.
        return new ArrayList<String>(mParameters.keySet());
    }

    public String getVertexShaderCode(String fileName) {
        return readShader(fileName);
    }

    public String getFragmentShaderCode(String fileName) {
        return readShader(fileName);
    }

    /**
     * The text of a shader file in the effect's asset folder.
     */
    private String readShader(String fileName) {
        // The path is filePath + "/" + fileName, e.g. "Effects/category/name/" followed by the
        // file name.
        return ShaderReader.readFromAsset(mResources, mFilePath + "/" + fileName);
    }

    /**
     * The parameter of that name, or null.
     */
    public GLFXParameter getParameter(String name) {
        return mParameters.get(name);
    }

    /**
     * Adds the parameter under its name, in place of one of the same name.
     */
    public void addParameter(GLFXParameter parameter) {
        // Putting an existing name again keeps its first place in the order, because a
        // LinkedHashMap keeps the insertion position of a key it already holds.
        mParameters.put(parameter.getName(), parameter);
    }

    /**
     * A copy with copies of the parameters, so the two can be set apart.
     */
    public GLFX copy() {
        // The resources and the renderer class are shared with the original. Only the parameters
        // are copied.
        GLFX copy = new GLFX(mName, mId, mCategory, mPackageName, mPackageDir, mResources, mForeignClass,
                mFilePath, mIsSamePackage);
        for (GLFXParameter parameter : mParameters.values()) {
            copy.addParameter(parameter.copy());
        }
        return copy;
    }
}
