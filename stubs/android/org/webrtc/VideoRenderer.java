package org.webrtc;

/** Stand-in for the WebRTC engine's VideoRenderer (see VideoRendererGui): where frames are drawn. */
public class VideoRenderer {
    /**
     * WebRTC's has renderFrame.
     */
    public interface Callbacks {
    }
}
