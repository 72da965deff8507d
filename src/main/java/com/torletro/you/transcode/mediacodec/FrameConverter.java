package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.media.video.FrameRendererGLES20;

import java.nio.ByteBuffer;

/**
 * Draws a decoder's YUV 4:2:0 frame (planar, or semi-planar with interleaved U and V) over the
 * whole current GL surface, for decoders that hand out byte buffers instead of rendering. The
 * frame goes into a texture through the engine's FrameRendererGLES20.
 */
public class FrameConverter {
    private final FrameRendererGLES20 mRenderer;
    private final int mProgram;
    // Rows come top first; texture coordinates start at the bottom.
    private final float[] mTexMatrix = new float[16];

    public FrameConverter(int colorFormat, int width, int height) {
        boolean semiPlanar = colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
        mRenderer = FrameRendererGLES20.create(width, height, semiPlanar
                ? CodecCapabilities.COLOR_FormatYUV420SemiPlanar : CodecCapabilities.COLOR_FormatYUV420Planar).createTexture().createColorConverter();
        mProgram = SurfaceOutput.createProgram(false);
        Matrix.setIdentityM(mTexMatrix, 0);
        Matrix.translateM(mTexMatrix, 0, 0, 1, 0);
        Matrix.scaleM(mTexMatrix, 0, 1, -1, 1);
    }

    public void convert(ByteBuffer frame) {
        mRenderer.renderFrame(frame);
        SurfaceOutput.drawTexture(mProgram, GLES20.GL_TEXTURE_2D, mRenderer.getTexture(), mTexMatrix);
    }
}
