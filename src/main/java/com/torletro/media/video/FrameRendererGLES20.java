package com.torletro.media.video;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Puts raw decoded frames (a decoder's byte buffers, in its colour format) into a GL 2D texture,
 * converted to RGBA. All calls on the GL thread.
 */
public class FrameRendererGLES20
{
    private final int mWidth;
    private final int mHeight;
    private final int mColorFormat;
    /**
     * -1 marks no texture, both before createTexture and after release.
     */
    private final int[] mTexture = {-1};
    private ColorConverter mConverter;
    private ByteBuffer mRgba;

    private FrameRendererGLES20(int width, int height, int colorFormat)
    {
        mWidth = width;
        mHeight = height;
        mColorFormat = colorFormat;
    }

    /**
     * A renderer of width x height frames in the colour format.
     */
    public static FrameRendererGLES20 create(int width, int height, int colorFormat)
    {
        return new FrameRendererGLES20(width, height, colorFormat);
    }

    /**
     * Makes the texture.
     */
    public FrameRendererGLES20 createTexture()
    {
        // Must run on the thread with the current GL context, before the first renderFrame.
        GLES20.glGenTextures(1, mTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
        // Non-mipmapped filters and edge clamping keep a texture of any size complete in OpenGL ES
        // 2.0. Without them, a non-power-of-two texture is incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return this;
    }

    /**
     * Makes the colour conversion (none for frames already in RGBA).
     */
    public FrameRendererGLES20 createColorConverter()
    {
        // Without a converter, renderFrame uploads the frame as it is, so the frame must already
        // hold width*height RGBA bytes.
        if (mColorFormat != ColorConverter.COLOR_FormatRGBA8888) {
            mConverter = ColorConverter.create(mColorFormat, ColorConverter.COLOR_FormatRGBA8888);
            // At 4 bytes a pixel, 1280x720 takes 3,686,400 bytes.
            mRgba = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        }
        return this;
    }

    /**
     * Puts one frame into the texture.
     */
    public void renderFrame(ByteBuffer frame)
    {
        ByteBuffer pixels = frame;
        if (mConverter != null) {
            // Resets position and limit so the converter can write the whole frame again.
            mRgba.clear();
            mConverter.convert(frame, mRgba, mWidth, mHeight);
            pixels = mRgba;
        }
        // glTexImage2D reads from the buffer's position.
        pixels.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
        // Redefines the whole texture on every frame.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * Releases the conversion and, unless the GL context is already gone, the texture.
     */
    public void release(boolean contextLost)
    {
        // The names of a lost context died with it, so none is deleted. The name is still reset,
        // so a second release deletes nothing.
        if (!contextLost && mTexture[0] != -1) {
            GLES20.glDeleteTextures(1, mTexture, 0);
        }
        mTexture[0] = -1;
        if (mConverter != null) {
            mConverter.release();
            mConverter = null;
        }
    }

    /**
     * The texture's GL name.
     */
    public int getTexture()
    {
        return mTexture[0];
    }
}
