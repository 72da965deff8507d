package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.torletro.cesar.glfx.GLFXParamColor;
import com.torletro.cesar.glrenderer.GLRendererObj;
import com.torletro.cesar.glrenderer.GLShape;
import com.torletro.cesar.movie.MediaTitle;
import com.torletro.cesar.util.BitmapUtil.BitmapInfo;

public class TitleAnimationHandler implements AnimationHandler {
	private MediaTitle mTitle; 

	private boolean mIsShadow;
	
	public TitleAnimationHandler(MediaTitle title, boolean isRenderShadow) {
		this.mTitle = title;
		this.mIsShadow = isRenderShadow;
	}
	
	@Override
	public void setProgress(int videoWidth, int videoHeight, GLRendererObj displayObj, float progress) {
		for (int charIndex = 0; charIndex < mTitle.getCharCount(); charIndex++) {
			/*
			 * the values correspond to: translate x and y, scale x and y,
			 * rotation, alpha, and reference width and height
			 */
			float values[] = mTitle.getTransform(charIndex, progress);
			// Values 6 and 7 are the reference width and height the transform was authored at;
			// these ratios rescale it to the video, e.g. 1920 / 960 = 2.
			float ratioWidth = videoWidth / values[6];
			float ratioHeight = videoHeight / values[7];
			// A shadow glyph is drawn at the same transform, shifted by the shadow bitmap's
			// offset.
			if(mIsShadow) {
				BitmapInfo shadowBitmapInfo = mTitle.getBitmapShadow(charIndex);
				values[0] += shadowBitmapInfo.x;
				values[1] += shadowBitmapInfo.y;
			}
			GLShape shape = displayObj.asShapeModifier().shapeAt(charIndex);
			Bitmap bitmap = mTitle.getBitmap(charIndex, mIsShadow);
			int bitmap_width = bitmap.getWidth();
			int bitmap_height = bitmap.getHeight();
			// x is based on bitmap instead
			float translateX = (values[0] + bitmap_width / 2) * ratioWidth;
			float translateY = (values[1] + bitmap_height / 2) * ratioHeight;
			// Both scales divide by the video height because GL units span 2 along the height and
			// 2 * width / height along the width.
			float scaleX = (values[2] * 1.0f) * bitmap_width / videoHeight * ratioWidth;
			float scaleY = (values[3] * 1.0f) * bitmap_height / videoHeight * ratioHeight;
			float rotation = -values[4]; // NOTE: the rotation is clockwise
			float animationMatrix[] = new float[16];
			Matrix.setIdentityM(animationMatrix, 0); // identity matrix as the
														// baseline
			float translateGLX = (-1.0f * videoWidth / videoHeight)
					+ translateX * 2.0f / videoHeight;
			float translateGLY = 1.0f - translateY * 2.0f / videoHeight;
			/*
			 * the matrix operations are applied from the end to the beginning
			 * order
			 */
			Matrix.translateM(animationMatrix, 0, translateGLX, translateGLY,
					0.0f);
			Matrix.rotateM(animationMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
			Matrix.scaleM(animationMatrix, 0, scaleX, scaleY, 1.0f);
			// update the corresponding matrix attached to the shape object
			shape.applyTransformMatrix(animationMatrix);

			// alpha related override
			GLFXParamColor colorParam = (GLFXParamColor) displayObj
					.getGLFX().getParameter("textColor" + charIndex);
			// Alpha is truncated to an int before it reaches the per-character "textColorN"
			// parameter.
			colorParam.setAlpha((int) values[5]);
		}
	}
}
