package com.torletro.media.video;

/**
 * Builder of a {@link VideoFrameFetcher} on a video file.
 */
public class u
{
    private final String mVideoPath;

    public u(String videoPath)
    {
        mVideoPath = videoPath;
    }

    public u a()
    {
        return this;
    }

    public VideoFrameFetcher b()
    {
        return new VideoFrameFetcher(mVideoPath);
    }
}
