package com.torletro.cesar.glfx;

import android.content.res.Resources;

import com.torletro.cesar.glrenderer.GLRenderHandlerFxInterface;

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

    public String getName() {
        return mName;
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
        mParameters.put(parameter.getName(), parameter);
    }

    /**
     * A copy with copies of the parameters, so the two can be set apart.
     */
    public GLFX copy() {
        GLFX copy = new GLFX(mName, mId, mCategory, mPackageName, mPackageDir, mResources, mForeignClass,
                mFilePath, mIsSamePackage);
        for (GLFXParameter parameter : mParameters.values()) {
            copy.addParameter(parameter.copy());
        }
        return copy;
    }
}
