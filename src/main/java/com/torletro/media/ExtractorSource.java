package com.torletro.media;

import android.media.MediaExtractor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Where an extractor reads its media from: a path, or a range of an open file. Built by
 * {@link ExtractorSourceBuilder}; each {@link #open()} gives a new extractor on it.
 */
public final class ExtractorSource {
    private final String mPath;
    private final FileDescriptor mFileDescriptor;
    private final long mOffset;
    private final long mLength;

    /**
     * Exactly one of path and file descriptor is set by the builder. Offset and length matter only
     * for the file descriptor.
     */
    ExtractorSource(String path, FileDescriptor fileDescriptor, long offset, long length) {
        mPath = path;
        mFileDescriptor = fileDescriptor;
        mOffset = offset;
        mLength = length;
    }

    /**
     * Each call returns a new extractor that the caller must release. A failed setDataSource
     * releases it first, so no native extractor is left behind.
     */
    MediaExtractor open() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (mPath != null) {
                extractor.setDataSource(mPath);
            } else {
                extractor.setDataSource(mFileDescriptor, mOffset, mLength);
            }
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        return extractor;
    }

    @Override
    public String toString() {
        // Describes a descriptor source by its range, e.g. "<fd> @128+4096".
        return mPath != null ? mPath : mFileDescriptor + " @" + mOffset + "+" + mLength;
    }
}
