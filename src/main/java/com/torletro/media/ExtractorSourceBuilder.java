package com.torletro.media;

import java.io.FileDescriptor;

/**
 * Builds an {@link ExtractorSource} from a path, or from an open file with an optional offset and
 * length (the whole file by default).
 */
public class ExtractorSourceBuilder {
    private final String mPath;
    private final FileDescriptor mFileDescriptor;
    /**
     * Offset and length apply only to a file descriptor source. A path source ignores them.
     */
    private long mOffset = 0;
    // What MediaExtractor.setDataSource(FileDescriptor) passes for "up to the end".
    private long mLength = 0x7ffffffffffffffL;

    /**
     * Each constructor sets just one source; ExtractorSource.open() picks path or descriptor by
     * which one is set.
     */
    public ExtractorSourceBuilder(String path) {
        mPath = path;
        mFileDescriptor = null;
    }

    public ExtractorSourceBuilder(FileDescriptor fileDescriptor) {
        mPath = null;
        mFileDescriptor = fileDescriptor;
    }

    public ExtractorSourceBuilder setOffset(long offset) {
        mOffset = offset;
        return this;
    }

    public ExtractorSourceBuilder setLength(long length) {
        mLength = length;
        return this;
    }

    public ExtractorSource build() {
        return new ExtractorSource(mPath, mFileDescriptor, mOffset, mLength);
    }
}
