package com.torletro.cesar.util;

import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.CutVirtual;

public class MediaUtil {
    /**
     * Where in its media a cut is read for movie time timeUs (us): -1 to go on with the next
     * sample, when the cut is neither newly loaded nor being prepared or sought; the still frame's
     * time for a virtual cut's picture; else mark-in plus the time into the cut (mark-in for a time
     * before the cut).
     */
    public static long getMediaSeek(Cut cut, long timeUs, boolean isNewOrLoad, boolean isPrepareOrSeeking,
            boolean isVideo) {
        if (!isNewOrLoad && !isPrepareOrSeeking) {
            return -1;
        }
        // Only video reads the still frame. The audio of a virtual cut is read like any other cut.
        if (isVideo && cut instanceof CutVirtual) {
            return ((CutVirtual) cut).getFrameTimeUs();
        }
        // For example, mark-in 2 000 000, start 5 000 000 and timeUs 6 500 000 read at 3 500 000.
        return cut.getMarkInTime() + Math.max(0, timeUs - cut.getStartTime());
    }
}
