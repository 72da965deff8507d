package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a decoder's YUV 4:2:0 frame (planar, or semi-planar with interleaved U and V) over the
 * whole current GL surface, for decoders that hand out byte buffers instead of rendering.
 */
public class FrameConverter {
    private final boolean mSemiPlanar;
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mRgba;
    private final int mTextureId;
    private final int mProgram;
    // Rows come top first; texture coordinates start at the bottom.
    private final float[] mTexMatrix = new float[16];

    public FrameConverter(int colorFormat, int width, int height) {
        mSemiPlanar = colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
        mWidth = width;
        mHeight = height;
        mRgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        mTextureId = SurfaceOutput.createTexture(GLES20.GL_TEXTURE_2D);
        mProgram = SurfaceOutput.createProgram(false);
        Matrix.setIdentityM(mTexMatrix, 0);
        Matrix.translateM(mTexMatrix, 0, 0, 1, 0);
        Matrix.scaleM(mTexMatrix, 0, 1, -1, 1);
    }

    public void convert(ByteBuffer frame) {
        int base = frame.position();
        int lumaSize = mWidth * mHeight;
        mRgba.clear();
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int luma = frame.get(base + y * mWidth + x) & 0xff;
                int chroma = (y / 2) * (mWidth / 2) + x / 2;
                int u, v;
                if (mSemiPlanar) {
                    u = frame.get(base + lumaSize + 2 * chroma) & 0xff;
                    v = frame.get(base + lumaSize + 2 * chroma + 1) & 0xff;
                } else {
                    u = frame.get(base + lumaSize + chroma) & 0xff;
                    v = frame.get(base + lumaSize + lumaSize / 4 + chroma) & 0xff;
                }
                mRgba.put(clamp(luma + 1.402f * (v - 128)));
                mRgba.put(clamp(luma - 0.344f * (u - 128) - 0.714f * (v - 128)));
                mRgba.put(clamp(luma + 1.772f * (u - 128)));
                mRgba.put((byte) 0xff);
            }
        }
        mRgba.flip();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, mRgba);
        SurfaceOutput.drawTexture(mProgram, GLES20.GL_TEXTURE_2D, mTextureId, mTexMatrix);
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
