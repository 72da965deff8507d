package com.torletro.cesar.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities for locating multimedia encoders and decoders.
 */
public final class CodecUtil {
    private static final String TAG = "CodecUtil";

    // Blacklisted encoders
    private static final Set<String> ENCODER_BLACKLIST = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "OMX.google.h264.encoder"
            )));

    /**
     * Retrieves a list of the multimedia encoders for a given mime type. 
     *
     * @param mimeType format which an encoder can encode
     * @return encoders which can encode the given mime type
     */
    public static List<MediaCodecInfo> getEncodersForType(String mimeType)
    {
        List<MediaCodecInfo> result = new ArrayList<MediaCodecInfo>();
        int count = MediaCodecList.getCodecCount();
        for (int index = 0; index < count; ++index) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(index);
            if (!info.isEncoder()) {
                continue;
            }

            // We want only the implementations provided by OMX.
            if (!info.getName().startsWith("OMX.")) {
                Log.v(TAG, "skipping '" + info.getName() + "'.");
                continue;
            }

            // Skip blacklisted encoders.
            if (ENCODER_BLACKLIST.contains(info.getName())) {
                Log.v(TAG, "skipping '" + info.getName() + "'.");
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type : types) {
                // Mime types compare without case; one match is enough to add the codec once.
                if (type.equalsIgnoreCase(mimeType)) {
                    result.add(info);
                    Log.v(TAG, "Got encoder: " + info.getName());
                    break;
                }
            }
        }

        return result;
    }

    private CodecUtil() {
        // ctor blocked 
    }
}
