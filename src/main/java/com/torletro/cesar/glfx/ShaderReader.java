/*
 * Reads a text asset, such as shader source, as UTF-8 and keeps up to ten recent results in a
 * static least-recently-used cache keyed by file name, so repeated reads skip the asset manager.
 */
package com.torletro.cesar.glfx;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShaderReader{

    private static final String TAG = "ShaderReader";
    private static final boolean DEBUG_LOG = false;

    private static final int MAX_CACHED_SIZE = 10;

    /**
     * Access-ordered LinkedHashMap: every get moves the entry to the end, so the first entry in
     * iteration order is the least recently used.
     */
    private static Map<String, String> mCachedCode = new LinkedHashMap<String, String>(MAX_CACHED_SIZE, 0.75f, true);

    public static String readFromAsset(Resources resources, String fileName)
    {
        String codeString = mCachedCode.get(fileName);

        // Not in cached.
        if (codeString == null) {
            StringBuilder sb = new StringBuilder();

            try {
                InputStream is = resources.getAssets().open(fileName);
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                BufferedReader bfReader = new BufferedReader(reader);

                String tempString = null;

                // readLine drops line terminators, so each line gets a '\n' back; a file with
                // lines a and b comes back as "a\nb\n".
                while ((tempString = bfReader.readLine()) != null) {
                    sb.append(tempString);
                    sb.append('\n');
                }

                bfReader.close();
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            // If opening or reading throws, the text gathered so far, possibly empty, is returned
            // and cached like a full read.
            codeString = sb.toString();

            // Add into cached
            cacheCode(fileName, codeString);
        }


        return codeString;
    }

    private static void cacheCode(String shaderFile, String shaderCode)
    {
        mCachedCode.put(shaderFile, shaderCode);
        debugLog("cacheCode put:" + shaderFile);

        // The map can exceed the limit by at most one after a put, so removing the first entry is
        // enough; reading an eleventh distinct file evicts the least recently read one.
        if (mCachedCode.size() > MAX_CACHED_SIZE) {
            Iterator iterator = mCachedCode.entrySet().iterator();
            if (iterator.hasNext()) {
                debugLog("cacheCode remove:" + ((Map.Entry)iterator.next()).getKey());
                iterator.remove();
            }
        }
    }

    private static void debugLog(String message)
    {
        if (DEBUG_LOG) {
            android.util.Log.d(TAG, message);
        }
    }

}
