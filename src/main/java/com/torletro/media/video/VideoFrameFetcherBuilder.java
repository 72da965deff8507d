package com.torletro.media.video;

/**
 * Builder of a {@link VideoFrameFetcher} on a video file.
 */
public class VideoFrameFetcherBuilder
{
    private final String mVideoPath;

    public VideoFrameFetcherBuilder(String videoPath)
    {
        mVideoPath = videoPath;
    }

    /**
     * Each build opens the file anew, so release each fetcher.
     */
    public VideoFrameFetcher build()
    {
        return new VideoFrameFetcher(mVideoPath);
    }
}
