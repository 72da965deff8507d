package com.torletro.cesar.glfxmanager;

import android.content.Context;
import android.util.Log;

import com.torletro.cesar.glfx.GLFX;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The effect catalogue: every effect of the assets' EffectList.xml, by category and name. Made once
 * with a context (the editing engine's start); later callers pass null.
 */
public class GLFXManager {
    private static final String TAG = "GLFXManager";
    private static GLFXManager sInstance = null;

    private final HashMap<String, HashMap<String, GLFX>> mEffectList = new HashMap<String, HashMap<String, GLFX>>();

    private GLFXManager(Context context) {
        InputStream effectList = null;
        try {
            // On an IOException the catalogue holds only what was loaded before the failure,
            // possibly nothing. The instance is still kept and getEffect returns null for what is
            // missing.
            effectList = context.getAssets().open(EffectListParser.EFFECT_XML);
            EffectListParser.loadEffectListFromXML(context, effectList, mEffectList);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + EffectListParser.EFFECT_XML, e);
        } finally {
            if (effectList != null) {
                try {
                    effectList.close();
                } catch (IOException e) {
                    Log.w(TAG, "close", e);
                }
            }
        }
    }

    /**
     * The catalogue, loaded on the first call that gives a context; null before that.
     */
    public static synchronized GLFXManager getInstance(Context context) {
        // Before the first call that gives a context, this returns null.
        if (sInstance == null && context != null) {
            // The application context is held, so the singleton does not keep an activity alive.
            sInstance = new GLFXManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * A copy of the effect, so that each user sets its parameters apart; null for an effect the
     * catalogue does not hold.
     */
    public GLFX getEffect(String category, String name) {
        HashMap<String, GLFX> effects = mEffectList.get(category);
        GLFX effect = effects != null ? effects.get(name) : null;
        // A copy is handed out so that no user changes the catalogue's own parameters.
        return effect != null ? effect.copy() : null;
    }
}
